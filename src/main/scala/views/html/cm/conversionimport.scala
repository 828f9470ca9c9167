/*
 * Renders the page for importing conversions from a file as HTML, wrapped in the main layout under
 * the Conversions menu with breadcrumbs. The page holds one multipart form that posts to
 * Conversions.importFile and carries a CSRF field, the form's global errors, a tenant select bound
 * to "tenantId", a required file input bound to "import_file", a submit button and an abort link
 * back to Conversions.index. The apply method does all the rendering, while render and f are other
 * ways in that pass their arguments on to apply.
 */
package views.html.cm

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import views.html._
import views.html.forms._

/**
 * Implementing Template3 lets this object be called generically with three arguments: the form,
 * the request and the messages, in that order.
 */
object conversionimport extends play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[play.data.DynamicForm,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.Html] {

  import helper._

  /**
   * The form is passed explicitly, while request and messages are implicit so the nested helpers
   * called below can pick them up.
   */
  def apply/*1.2*/(form: play.data.DynamicForm)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
// Field constructor used by the form helpers below
implicit def implicitFieldConstructor: helper.FieldConstructor = views.Utils.getFormFieldConstructor(false)

// The page is built as a sequence of raw markup pieces and rendered values, which are joined in
// order into one Html result.
Seq[Any](format.raw/*1.118*/("""

"""),format.raw/*5.1*/("""
"""),_display_(/*6.2*/main(/*6.7*/Messages("conversions.import"), /*6.37*/Messages("conversions.import.lead"), /*6.71*/views/*6.76*/.Menu.Conversions, "statements/conversions")/*6.120*/ {_display_(Seq[Any](format.raw/*6.122*/("""

    """),_display_(/*8.6*/breadcrumbs(Seq("conversions.header" -> List('link -> routes.Conversions.index()), "conversions.import" -> null))),format.raw/*8.107*/("""

    """),_display_(/*10.6*/helper.form(routes.Conversions.importFile, 'enctype -> "multipart/form-data")/*10.76*/ {_display_(Seq[Any](format.raw/*10.78*/("""
        """),_display_(/*11.10*/helper/*11.16*/.CSRF.formField),format.raw/*11.30*/("""

        """),_display_(/*13.10*/globalErrors(form.globalErrors)),format.raw/*13.41*/("""

        """),_display_(/*15.10*/free()/*15.16*/ {_display_(Seq[Any](format.raw/*15.18*/("""
            """),format.raw/*16.13*/("""<div class="card">
                """),_display_(/*17.18*/cardheaderinfo(Messages("conversions.import"), Messages("conversions.import.lead"))),format.raw/*17.101*/("""
                """),format.raw/*18.17*/("""<div class="card-body">
                    """),_display_(/*19.22*/forms/*19.28*/.tenantSelect(form("tenantId"))),format.raw/*19.59*/("""
                    """),_display_(/*20.22*/file(form("import_file"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.file"), 'required -> true)),format.raw/*20.220*/("""
                """),format.raw/*21.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*24.22*/submitbutton("conversions_import_submit", Messages("general.import"), 'labelWorking -> Messages("general.importing"), 'icon -> "fa-file-import")),format.raw/*24.168*/("""
                    """),format.raw/*25.21*/("""<a class="btn btn-secondary" role="button" href=""""),_display_(/*25.71*/routes/*25.77*/.Conversions.index),format.raw/*25.95*/("""">"""),_display_(/*25.98*/Messages("general.abort")),format.raw/*25.123*/("""</a>
                </div>
            </div>

        """)))}),format.raw/*28.11*/("""
    """)))}),format.raw/*29.6*/("""
""")))}),format.raw/*30.2*/("""
"""))}
    }
  }

    // Takes all three values in one plain parameter list and passes the last two to apply's
    // implicit list explicitly.
    def render(form:play.data.DynamicForm,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

    // Curried version of apply: first give the form, then the request and the messages, and get
    // back the rendered HTML.
    def f:((play.data.DynamicForm) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

    // Returns this same singleton object, typed as its own type.
    def ref: this.type = this

}
