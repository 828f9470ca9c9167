/*
 * Renders an HTML confirmation page for deleting one or more bank accounts, posting the chosen ids
 * back to Accounts.delete. apply wraps everything in main, then shows flash messages and
 * breadcrumbs, then a form with a CSRF field. A hidden "text" input in the form carries the
 * comma-joined ids. Each account becomes a list item with its delete message and, when it has info
 * strings, a nested list of them. The helpers ids, firstAccount and info supply values to apply,
 * while render and f only forward to apply.
 */
package views.html.settings

import controllers.Accounts
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.Account
import play.core.j.PlayMagicForJava.{`list asScalaBuffer`, javaRequestHeader2ScalaRequestHeader}
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.{Format, Html, HtmlFormat}
import views.{Menu, Utils}
import views.html.{breadcrumbs, cardheaderinfo, flash, main, submitbutton}
import views.html.forms.free
import views.html.helper.{CSRF, form}

/**
 * Template6's type arguments fix the order render takes its values in: accounts, accountInfo,
 * inDetails, flashMap, request, messages. Building on BaseScalaTemplate with HtmlFormat makes
 * format.raw and _display_ produce HTML.
 */
object deleteAccountQuestion extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[java.util.List[Account],java.util.Map[Account,java.util.List[String]],java.lang.Boolean,java.util.Map[String,String],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  import Utils._

  /**
   * Form helpers such as form and submitbutton that need an implicit FieldConstructor resolve it
   * here, built by Utils.getFormFieldConstructor with false. Because this is a def, a new
   * constructor is made at each lookup.
   */
  private implicit def implicitField: views.html.helper.FieldConstructor = getFormFieldConstructor(false)

  /**
   * The for comprehension runs over a java.util.List through the imported `list asScalaBuffer`
   * conversion, so ids come back in list order. Joined with commas for the hidden input, accounts
   * with ids 4 and 9 give "4,9", and an empty list gives an empty value.
   */
  private def ids(accounts: java.util.List[Account]) = {
    for (account <- accounts) yield account.getId
  }

  /**
   * get(0) throws IndexOutOfBoundsException on an empty list. It is only reached when inDetails is
   * true, for the middle breadcrumb and the cancel link, so that case needs at least one account.
   */
  private def firstAccount(accounts: java.util.List[Account]): Account = accounts.get(0)
  /**
   * Map.get returns null when the account has no entry. Every caller checks for null before
   * isEmpty, so a missing entry and an empty list both render only the plain delete message with
   * an empty nested list.
   */
  private def info(account: Account, accountInfo: java.util.Map[Account, java.util.List[String]]): java.util.List[String] = accountInfo.get(account)

  /**
   * inDetails must not be null, because `if(inDetails)` unboxes it. The title receives accounts.size,
   * so its wording can follow the number of accounts being deleted.
   */
  def apply/*1.6*/(accounts: java.util.List[Account], accountInfo: java.util.Map[Account, java.util.List[String]], inDetails: java.lang.Boolean, flashMap: java.util.Map[String,String])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the pieces of the Seq in order into one Appendable. Nested Seqs from the if
    // branches and the account loop are flattened the same way. The else branch that yields null
    // for accounts without info adds nothing to the output.
    _display_ {

      {


// The account name is escaped before use because Html inserts its argument without further escaping.
// The deleteIncludingData text is appended raw and only shown when the account has info entries.
// The info strings themselves go through the template's normal escaping. Cancel returns to the
// account view when inDetails is true, and to Banks.index otherwise.
Seq[Any](format.raw/*1.263*/("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw/*10.2*/("""

"""),_display_(/*14.2*/main(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.deleteAccountTitle", accounts.size()), null, Menu.Accounts, "settings/accounts/overview")/*14.166*/ {_display_(Seq[Any](format.raw("""

    """),_display_(/*16.6*/flash(flashMap)),format.raw("""

    """),_display_(/*18.6*/if(inDetails)/*18.19*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*19.10*/breadcrumbs(
            BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accounts") -> List('link -> controllers.routes.Accounts.index()),
            firstAccount(accounts).getName -> List('link -> controllers.routes.Accounts.view(firstAccount(accounts).getId, Accounts.EditContext.ACCOUNT_LIST.name)),
            BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.deleteAccountTitle", accounts.size) -> null
        )),format.raw("""
    """)))}/*24.7*/ else {_display_(Seq[Any](format.raw("""
        """),_display_(/*25.10*/breadcrumbs(
            BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accounts") -> List('link -> controllers.routes.Accounts.index()),
            BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.deleteAccountTitle", accounts.size) -> null
        )),format.raw("""
    """)))}),format.raw("""

    """),_display_(/*29.6*/form(routes.Accounts.delete())/*29.36*/{_display_(Seq[Any](format.raw("""
        """),_display_(/*30.10*/CSRF/*30.14*/.formField),format.raw("""
        """),_display_(/*31.10*/free()/*31.16*/ {_display_(Seq[Any](format.raw("""
            """),format.raw("""<input type="hidden" id="text" name="text" value=""""),_display_(/*32.59*/ids(accounts).mkString(",")),format.raw("""">
            <div class="card">
                """),_display_(/*34.18*/cardheaderinfo(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.deleteAccountTitle", accounts.size), null, "card-header text-white bg-danger mb-3")),format.raw("""

                """),format.raw("""<ul class="list-group list-group-flush">
                """),_display_(/*37.18*/for( account <- accounts) yield /*37.45*/ {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<li class="list-group-item">
                        """),_display_(/*39.26*/if(info(account, accountInfo) != null && ! info(account, accountInfo).isEmpty)/*39.92*/ {_display_(Seq[Any](format.raw("""
                            """),_display_(/*40.30*/Html(BankingApiMessages.getStringWithBoldPos1(messages.lang().locale, "GeneralMessages.deleteAccount", HtmlFormat.escape(account.getName).toString) + "<br>" +
                            BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.deleteIncludingData"))),format.raw("""
                        """)))}/*42.27*/else/*42.32*/{_display_(Seq[Any](format.raw("""
                            """),_display_(/*43.30*/Html(BankingApiMessages.getStringWithBoldPos1(messages.lang().locale, "GeneralMessages.deleteAccount", HtmlFormat.escape(account.getName).toString))),format.raw("""
                        """)))}),format.raw("""
                    """),format.raw("""<ul class="card-text">
                    """),_display_(/*45.22*/if(info(account, accountInfo) != null && ! info(account, accountInfo).isEmpty)/*45.88*/ {_display_(Seq[Any](format.raw("""
                        """),_display_(/*46.26*/for( i <- info(account, accountInfo)) yield /*46.65*/ {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<li>"""),_display_(/*47.35*/i),format.raw("""</li>
                        """)))}),format.raw("""
                    """)))} else {null} ),format.raw("""
                    """),format.raw("""</ul>
                    </li>
                """)))}),format.raw("""
                """),format.raw("""</ul>

                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*55.22*/submitbutton("delete_account_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
                    """),_display_(/*56.22*/if(inDetails)/*56.35*/ {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a href=""""),_display_(/*57.35*/controllers/*57.46*/.routes.Accounts.view(firstAccount(accounts).getId, Accounts.EditContext.ACCOUNT_LIST.name)),format.raw("""" class="btn btn-secondary" role="button">
                        """),_display_(/*58.26*/play.api.i18n.Messages("general.abort")),format.raw("""
                        """),format.raw("""</a>
                    """)))}/*60.23*/else/*60.28*/{_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a href=""""),_display_(/*61.35*/controllers/*61.46*/.routes.Banks.index()),format.raw("""" class="btn btn-secondary" role="button">
                        """),_display_(/*62.26*/play.api.i18n.Messages("general.abort")),format.raw("""
                        """),format.raw("""</a>
                    """)))}),format.raw("""
                """),format.raw("""</div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // render implements Template6's six-argument method by handing request and messages to apply's
  // implicit parameter list explicitly, so its output is the same as apply's.
  def render(accounts:java.util.List[Account],accountInfo:java.util.Map[Account, java.util.List[String]],inDetails:java.lang.Boolean,flashMap:java.util.Map[String,String],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(accounts,accountInfo,inDetails,flashMap)(request,messages)

  // f exposes apply as a curried function: the four page values first, then request and messages.
  // Each full application renders the page anew.
  def f:((java.util.List[Account],java.util.Map[Account, java.util.List[String]],java.lang.Boolean,java.util.Map[String,String]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (accounts,accountInfo,inDetails,flashMap) => (request,messages) => apply(accounts,accountInfo,inDetails,flashMap)(request,messages)

  // ref returns this object under its singleton type, so callers can pass the template around as a
  // value.
  def ref: this.type = this

}
