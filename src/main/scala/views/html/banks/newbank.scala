/*
 * Renders the HTML page for creating a new bank connection: a form, posted to the Banks
 * controller's saveNewBank route, with a known-bank picker, three tabs (access data, details and
 * users) and submit and abort controls. The apply method first defines local helpers that read the
 * request's user and the open-tab number. It then builds the markup as one Seq of raw strings and
 * displayed values. The helpers that look up the user are defs, so each use performs the lookup
 * again. render and f only forward to apply with the same arguments.
 */
package views.html.banks

import controllers.Banks
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.NewBankForm
import play.api.i18n.Messages
import play.api.templates.PlayMagic._
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{Format, Html}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.html.{breadcrumbs, globalErrors, javascript, main, submitbutton}
import views.html.forms.{checkbox, free, mandatoryDescription, select, tenantSelect, text}
import views.html.helper.{CSRF, input}

/**
 * Template5 fixes the five parameters in the order form, ignoreHevError, request, messages and
 * openTab, and render and f follow that order.
 */
object newbank extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[NewBankForm],java.lang.Boolean,Request,play.i18n.Messages,Integer,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * ignoreHevError defaults to false and openTab to 0, so a first render shows the determine
   * button and opens the access data tab. The locale for every BankingApiMessages lookup comes
   * from messages.lang().
   */
  def apply(form: Form[NewBankForm], ignoreHevError: java.lang.Boolean = false)(implicit request: Request, messages: play.i18n.Messages, openTab: Integer = 0):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Builds one tab button whose id is id plus "-tab" and whose data-bs-target and aria-controls name
 * the pane with that id. It gets the active class only when number equals openTab, so
 * tabHeader(..., "tab_details", 1) with openTab 1 renders that button active.
 */
def tabHeader(label: String, id: String, number: Int) = {_display_(Seq[Any](format.raw("""
    """),format.raw("""<li class="nav-item" role="presentation">
        <button class="nav-link """),_display_(if(number==openTab) {_display_(Seq[Any](format.raw("""active""")))} else {null} ),format.raw(""" """),format.raw("""" id=""""),_display_(id),format.raw("""-tab" data-bs-toggle="tab"
        data-bs-target="#"""),_display_(id),format.raw("""" type="button"
        role="tab" aria-controls=""""),_display_(id),format.raw("""" aria-selected="true">
        """),_display_(label),format.raw("""
        """),format.raw("""</button>
    </li>
""")))}

/**
 * Reads the user name stored under Security.USERNAME in the request attributes and looks that user
 * up; because this is a def, the lookup runs again at each reference below.
 */
def user = User.getUser(request.attrs().get(play.mvc.Security.USERNAME))

/**
 * Lists the users of all tenants the current user may manage, passing the admin flag along; the
 * users tab renders one checkbox for each of them.
 */
def allUsers = User.getAllForTenants(user.getManageableTenants, user.isAdmin)

/**
 * Supplies the field constructor that the input helper for protocolVersion picks up implicitly.
 */
implicit def implicitField: views.html.helper.FieldConstructor = views.Utils.getFormFieldConstructor(false)

def tenantIds = user.getManageableTenants.map(_.getId)

/**
 * Maps each manageable tenant to a pair keyed "tenant-" plus its id, holding its user ids joined
 * by commas; tenant 3 with users 7 and 9 yields ("tenant-3" -> "7,9"). Together with the "tenants"
 * entry, these pairs are handed to the javascript helper.
 */
def tenantUsers = user.getManageableTenants.map(t => ("tenant-"+t.getId) -> t.getUsers.map(_.getId).mkString(","))

/**
 * Returns a class attribute for the entry whose number matches openTab, or empty Html otherwise.
 */
def activeTabHead(i:Integer) = {
    openTab match {
        // With openTab null, only a null argument matches.
        case null => if (i==null) {Html("""class = "active"""")} else {Html("")}
        // equals compares the boxed values, so openTab 2 and activeTabHead(2) give class =
        // "active" even when the two Integer objects differ.
        case _ => if (openTab.equals(i)) Html("""class = "active"""") else Html("");
    }
}

/**
 * Gives the CSS classes that make a tab pane visible; with the default openTab 0, activeTab(0)
 * returns "show active" and the other panes get the empty string, so they stay hidden.
 */
def activeTab(i:Integer) = {
    openTab match {
        case null => if (i==null) """show active""" else ""
        case _ => if (openTab.equals(i)) """show active""" else "";
    }
}

/**
 * Takes the field name as given to the form and returns "is-invalid" when that field has errors;
 * the protocol version wrapper div and select both use it, so the error styling covers the whole
 * input group.
 */
def invalidClass(fieldHtmlId: String): String = if (form(fieldHtmlId).hasErrors) "is-invalid" else ""

// The page body, inside the main layout. The known-bank field offers a first entry with empty
// name, host, hash and url data, then one entry per Banks.getKnownBanks carrying its data and a
// base64 icon. The startIni checkbox appears only for users that are not local. The
// protocolVersion select marks an option selected when the form value equals its key. The
// determine button posts to determineProtocolVersion through formaction and appears only while
// ignoreHevError is false, and the hidden ignoreHevError input sends the flag back. Each user
// checkbox is bound to users[id].
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newBankConnection"), Messages("ini.createBank.lead"), Menu.Banks, "settings/banks/bank-connection") {_display_(Seq[Any](format.raw("""
    """),_display_(javascript("banks/newbank.js", "newbank_js", tenantUsers.toSeq :+ ("tenants" -> tenantIds.mkString(",")):_*)),format.raw("""

    """),_display_(breadcrumbs("banks" -> Seq('link -> controllers.routes.Banks.index()), BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newBankConnection") -> null)),format.raw("""

    """),_display_(views.html.helper.form(action = controllers.routes.Banks.saveNewBank(), 'id -> "newBankForm") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors())),format.raw("""

        """),_display_(text(form("knownBank"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.knownBanks"), 'placeholder -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newBankConnection"), 'readonly -> true, 'dropdownItems -> (Array(Seq('linkId -> "select_bank_link_newBank", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newBankConnection"), 'data -> Seq('displayname -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newBankConnection"), 'name -> "", 'hostid -> "", 'icon -> "BL.ico", 'e001hash -> "", 'x001hash -> "", 'e002hash -> "", 'x002hash -> "", 'url -> ""))) ++ Banks.getKnownBanks.map(b => Seq('linkId -> ("select_bank_link_" + b.hostId), '_label -> b.bankname, 'data -> Seq('displayname -> b.bankname, 'name -> b.bankname, 'hostid -> b.hostId, 'icon -> b.icon, 'e002cert -> b.e002Cert, 'x002cert -> b.x002Cert, 'e002hash -> b.e002Hash, 'x002hash -> b.x002Hash, 'url -> b.url, 'countrycode -> b.countryCode), 'image -> Banks.getB64BankIcon(Banks.getIcon(b.icon))))))),format.raw("""

        """),format.raw("""<ul class="nav nav-tabs" role="tablist">
            """),_display_(tabHeader(Messages("ini.tab1"), "tab_access_data", 0)),format.raw("""
            """),_display_(tabHeader(Messages("despaymentdetails.descriptiontype.details"), "tab_details", 1)),format.raw("""
            """),_display_(tabHeader(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.users"), "tab_users", 2)),format.raw("""
        """),format.raw("""</ul>

        <div class="tab-content">
            <div id="tab_access_data" class="tab-pane fade """),_display_(activeTab(0)),format.raw("""" role="tabpanel"
            aria-labelledby="tab_access_data-tab">
                """),_display_(mandatoryDescription()),format.raw("""
                """),_display_(tenantSelect(form("tenantId"), true, mandatory = true)),format.raw("""
                """),_display_(bankiconselection(true, form("icon"), Seq(), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.icon"))),format.raw("""
                """),format.raw("""<input type="hidden" id="defaultIcon" value=""""),_display_(Banks.defaultIcon),format.raw("""">
                    """),_display_(text(form("bankname"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank"), 'placeholder -> Messages("ini.bankname.placeholder"), '_class -> "mandatory", 'maxlength -> 64)),format.raw("""
                    """),_display_(text(form("url"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.url"), 'placeholder -> Messages("ini.url.placeholder"), '_class -> "mandatory", 'maxlength -> 256)),format.raw("""
                    """),_display_(text(form("hostId"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.hostID"), 'placeholder -> Messages("ini.hostId.placeholder"), '_class -> "mandatory", 'maxlength -> 35)),format.raw("""
                    """),_display_(text(form("customerId"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.customerID"), 'placeholder -> Messages("ini.customerId.placeholder"), '_class -> "mandatory", 'maxlength -> 35)),format.raw("""
                    """),_display_(select(form("countryCode"), Banks.getBankCountries(messages.lang().locale), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.country"))),format.raw("""
                    """),_display_(if(!user.isLocalUser()) {_display_(Seq[Any](format.raw("""
                        """),_display_(checkbox(form("startIni"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.doIni"))),format.raw("""
                    """)))} else {null} ),format.raw("""
                    """),_display_(checkbox(form("createFetchSchedule"), '_label -> Messages("bank.createFetchSchedule"))),format.raw("""
            """),format.raw("""</div>
            <div id="tab_details" class="tab-pane fade """),_display_(activeTab(1)),format.raw("""" role="tabpanel" aria-labelledby="tab_details-tab">
                """),_display_(mandatoryDescription()),format.raw("""
                """),format.raw("""<input type="hidden" id="ignoreHevError" name="ignoreHevError" value=""""),_display_(ignoreHevError),format.raw("""">
                """),_display_(input(form("protocolVersion"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.protocolVersion"), '_id -> "protocolVersion_group") { (id, name, value, args) =>_display_(Seq[Any](format.raw("""
                    """),format.raw("""<div class="input-group """),_display_(invalidClass("protocolVersion")),format.raw("""">
                        <select id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" class="form-control form-select """),_display_(invalidClass("protocolVersion")),format.raw("""" """),_display_(toHtmlArgs(args)),format.raw(""">
                        """),_display_(for((k, v) <- Banks.protocolVersions(true)) yield {_display_(Seq[Any](format.raw("""
                            """),_display_(defining(if(value.isDefined && value.get.equals(k)) "selected" else ()) { selected =>_display_(Seq[Any](format.raw("""
                                """),format.raw("""<option value=""""),_display_(k),format.raw("""" """),_display_(selected),format.raw(""">"""),_display_(v),format.raw("""</option>
                            """)))}),format.raw("""
                        """)))}),format.raw("""
                        """),format.raw("""</select>
                        """),_display_(if(!ignoreHevError) {_display_(Seq[Any](format.raw(""" """),format.raw("""
                            """),_display_(submitbutton("determineProtocol", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.determine"), 'formaction -> controllers.routes.Banks.determineProtocolVersion(), '_class -> "btn btn-secondary")),format.raw("""
                        """)))} else {null} ),format.raw("""
                    """),format.raw("""</div>
                """)))}),format.raw("""
                """),_display_(text(form("e002Hash"), '_label -> "ini.e002Hash", 'placeholder -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.e002hashTooltip"), 'maxlength -> 64)),format.raw("""
                """),_display_(text(form("x002Hash"), '_label -> "ini.x002Hash", 'placeholder -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.x002hashTooltip"), 'maxlength -> 64)),format.raw("""
            """),format.raw("""</div>
            <div id="tab_users" class="tab-pane fade """),_display_(activeTab(2)),format.raw("""" role="tabpanel" aria-labelledby="tab_users-tab">
            """),_display_(for(u <- allUsers) yield {_display_(Seq[Any](format.raw("""
                """),_display_(checkbox(form("users[" + u.getId() + "]"), '_text -> u.getName(), '_label -> "")),format.raw("""
            """)))}),format.raw("""
            """),format.raw("""</div>
        </div>
        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("submitButton", Messages("general.submit"))),format.raw("""
            """),format.raw("""<a href=""""),_display_(controllers.routes.Banks.index()),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(Messages("general.abort")),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Positional entry point required by Template5; it passes the last three arguments explicitly
  // into apply's implicit parameter list.
  def render(form:Form[NewBankForm],ignoreHevError:java.lang.Boolean,request:Request,messages:play.i18n.Messages,openTab:Integer): play.twirl.api.HtmlFormat.Appendable = apply(form,ignoreHevError)(request,messages,openTab)

  // The same rendering as a curried function, with the explicit arguments first, then the ones
  // apply takes implicitly.
  def f:((Form[NewBankForm],java.lang.Boolean) => (Request,play.i18n.Messages,Integer) => play.twirl.api.HtmlFormat.Appendable) = (form,ignoreHevError) => (request,messages,openTab) => apply(form,ignoreHevError)(request,messages,openTab)

  // Returns this object itself, typed as its singleton type.
  def ref: this.type = this

}
