/*
 * Renders the page for importing statement files as a Play template. The form posts as multipart
 * data to the importStatements route with a bank choice, a file format choice, one or more files
 * and two checkboxes, then a submit button and an abort link back to the account overview. The
 * bank options depend on the user looked up from the request, and the format options depend on the
 * messages locale. The render and f methods only pass their arguments on to apply.
 */
package views.html.cm

import controllers.routes
import models._
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import play.api.i18n
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.mvc.Security
import views.Menu
import views.Utils
import views.html.{breadcrumbs, cardheaderinfo, globalErrors, helper, javascript, main, submitbutton}
import views.html.forms.{checkbox, file, free, mandatoryDescription, select}

object importstatementsform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[ImportStatementsForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  import helper.CSRF

  /**
   * The bound form supplies the current field values and errors, so the same page can be re-shown
   * after a failed submit with the user's choices kept.
   */
  def apply/*1.2*/(form: Form[ImportStatementsForm])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * The select, file and checkbox helpers below pick this up implicitly, so every field is laid out
 * by the constructor from Utils.getFormFieldConstructor(false).
 */
implicit def /*3.9*/implicitFieldConstructor/*3.33*/ = {{ Utils.getFormFieldConstructor(false) }};
/**
 * As a def this is evaluated where it is used, which here is only once, for the bank options. The
 * user is found by the username stored in the request attributes under Security.USERNAME.
 */
def /*14.2*/user/*14.6*/ = {{
    User.getUser(request.attrs.get(Security.USERNAME))
}};

// The raw markup and the rendered parts are joined in this sequence's order, which is the order
// they appear on the page.
Seq[Any](format.raw/*1.93*/("""
"""),format.raw/*3.35*/("""

"""),format.raw/*5.99*/("""

"""),_display_(/*7.2*/main(i18n.Messages("cm.import.title"), i18n.Messages("cm.import.lead"), Menu.CmAccountoverview, "statements/import-statements")/*7.139*/ {_display_(Seq[Any](format.raw/*7.141*/("""

    """),_display_(/*9.6*/javascript("cm/importstatementsform.js")),format.raw/*9.46*/("""

    """),_display_(/*11.6*/breadcrumbs(Seq(("GeneralMessages.accountOverview" -> List(Symbol("link") -> routes.CmAccountOverview.index())), ("cm.import.title" -> null)))),format.raw/*11.134*/("""

    """),_display_(/*13.6*/helper.form(routes.CmAccountOverview.importStatements, Symbol("enctype") -> "multipart/form-data")/*13.97*/ {_display_(Seq[Any](format.raw/*13.99*/("""
        """),_display_(/*15.10*/CSRF/*15.14*/.formField),format.raw/*15.24*/("""
        """),_display_(/*16.10*/globalErrors(form.globalErrors)),format.raw/*16.41*/("""

        """),_display_(/*18.10*/free(Nil:_*)/*18.22*/ {_display_(Seq[Any](format.raw/*18.24*/("""
            """),format.raw/*19.13*/("""<div class="card">
                """),_display_(/*20.18*/cardheaderinfo(i18n.Messages("cm.import.title"), i18n.Messages("cm.import.lead"))),format.raw/*20.97*/("""
                """),format.raw/*21.17*/("""<div class="card-body">
                    """),_display_(/*22.22*/mandatoryDescription()),format.raw/*22.41*/("""
                    """),_display_(/*23.22*/select(field = form("bankId"), options = ImportStatementsForm.banksList(user), Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"), Symbol("_class") -> "mandatory")),format.raw/*23.191*/("""
                    """),_display_(/*24.22*/select(field = form("format"), options = ImportStatementsForm.formatList(messages.lang.toLocale), Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fileType"), Symbol("_class") -> "mandatory")),format.raw/*24.197*/("""

                    """),_display_(/*26.22*/file(field = form("importFiles"), Symbol("_label") -> "cm.import.file", Symbol("multiple") -> "multiple", Symbol("_class") -> "mandatory")),format.raw/*26.163*/("""
                    """),_display_(/*27.22*/checkbox(field = form("doAutomaticExports"), Symbol("_label") -> "cm.import.doAutomaticExports")),format.raw/*27.118*/("""
                    """),_display_(/*28.22*/checkbox(field = form("marksAsNew"), Symbol("_label") -> "cm.import.marksAsNew")),format.raw/*28.101*/("""
                    """),_display_(/*29.22*/free(Nil:_*)/*29.34*/ {_display_(Seq[Any](format.raw/*29.36*/("""
                        """),format.raw/*30.25*/("""<ul id="file-names"></ul>
                    """)))}),format.raw/*31.22*/("""
                """),format.raw/*32.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*35.22*/submitbutton("import_statements_submit", i18n.Messages("general.import"), Symbol("labelWorking") -> i18n.Messages("general.importing"), Symbol("icon") -> "fa-file-import")),format.raw/*35.178*/("""
                    """),format.raw/*36.21*/("""<a href=""""),_display_(/*36.31*/routes/*36.37*/.CmAccountOverview.index),format.raw/*36.60*/("""" class="btn btn-secondary" role="button">
                    """),_display_(/*37.22*/i18n/*37.26*/.Messages("general.abort")),format.raw/*37.52*/("""
                    """),format.raw/*38.21*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*41.10*/("""
    """)))}),format.raw/*42.6*/("""
""")))}),format.raw/*43.2*/("""
"""))
      }
    }
  }

  // This takes the same arguments in one parameter list instead of a curried one and passes them
  // to apply unchanged.
  def render(form:Form[ImportStatementsForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // This gives apply as a curried function value: the form first, then the request and messages.
  def f:((Form[ImportStatementsForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  // This returns the template object itself.
  def ref: this.type = this

}
