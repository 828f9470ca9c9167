/*
 * Renders the HTML page on which a user picks a bank, an order or file type, a fetch mode and a
 * date range, then posts them to the Fetched.fetchFile route. apply builds the page inside the
 * main layout. It loads scripts whose parameters are computed from the current user, adds a
 * breadcrumb back to the Fetched index and a modal, and emits a CSRF-protected form bound to the
 * given Form[FetchFileForm], so submitted values and validation errors are shown again. render and
 * f give the same output through other call shapes by forwarding to apply. The request supplies
 * the username and messages supplies the locale for the labels.
 */
package views.html.orders

import controllers.Fetched
import controllers.util.GeneralUtils
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.FetchFileForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import views.Menu
import views.html._
import views.html.forms.{datepickerfield, free}

/**
 * Literal markup passed through format.raw is appended as HTML unchanged, while other values
 * passed to _display_ are rendered through HtmlFormat. Template3 fixes the argument order as form,
 * request, messages.
 */
object fetchfile extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[FetchFileForm],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * request and messages are implicit so that nested templates such as main, helper.form and
   * helper.CSRF.formField receive them without being passed explicitly.
   */
  def apply/*1.2*/(form: Form[FetchFileForm])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the Seq of fragments below, in order, into one HtmlFormat.Appendable.
    _display_ {
      {

/**
 * Implicit field constructor that helper.input and forms.select use to wrap their fields in
 * surrounding markup.
 */
implicit def implicitFieldConstructor = views.Utils.getFormFieldConstructor(false)
/**
 * Being a def, this looks up the user again on each call. It is called only for the fetchfile.js
 * parameters, keyed by the username stored under Security.USERNAME in the request attributes.
 */
def user() = User.getUser(request.attrs.get(Security.USERNAME))
/**
 * Returns "is-invalid" if either date field has an error, otherwise an empty string. It is placed
 * on the input-group div that wraps both pickers, so an error in either date marks the whole
 * range. The feedback block further down prints only the toDate error text.
 */
def invalidDateClass():String = {
    if (form("fromDate").hasErrors || form("toDate").hasErrors) "is-invalid" else ""
}

// The order of the page is: the scripts, then the breadcrumbs, then the modal, then the form. The
// link of the last breadcrumb is null. The modal id fetchordertype_btf_modal, the field name
// orderOrFileType and the button id fetchordertype_btf_modify_button are passed to btfmodal.js and
// must match the elements rendered here. The bank list comes from GeneralUtils.getReadyBanks for
// the request's username. fetchordertypefield receives the field name "bankId", linking it to the
// bank select. The date pickers take form(name, messages.lang) so their values use the request
// language, and withTime adds a time part. The abort link returns to Fetched.index without
// submitting.
Seq[Any](format.raw/*1.46*/("""
"""),format.raw/*6.1*/("""

"""),format.raw/*8.1*/("""

"""),format.raw/*10.1*/("""

"""),_display_(/*12.2*/main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fetchFile"), play.api.i18n.Messages("fetched.fetchfile.lead"), Menu.Fetched, "orders/retrieve-file") /*12.235*/ {_display_(Seq[Any](format.raw/*12.237*/("""
    """),_display_(/*13.6*/javascript("orders/fetchfile.js", "fetch_file_js", params = "params" -> FetchFileForm.loadJsParameters(user()))),format.raw/*13.105*/("""
    """),_display_(/*14.6*/javascript("btfmodal.js", "btf_modal_js", params = "params" -> FetchFileForm.loadBtfModalJsParameters("fetchordertype_btf_modal", "orderOrFileType", "fetchordertype_btf_modify_button"))),format.raw/*14.181*/("""
    """),_display_(/*15.6*/javascript("datepicker.js")),format.raw/*15.33*/("""

    """),_display_(/*17.6*/breadcrumbs(Seq(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fetchedFiles") -> List('link -> controllers.routes.Fetched.index),
        BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fetchFile") -> null)
    )),format.raw/*20.6*/("""

    """),_display_(/*22.6*/btfmodal(BankingApiMessages.getString(messages.lang.locale, "Btf.enter"), "fetchordertype_btf_modal", modalAutoShow = false, fadeInOut = false)),format.raw/*22.144*/("""

    """),_display_(/*24.6*/helper/*24.12*/.form(action = controllers.routes.Fetched.fetchFile)/*24.57*/ {_display_(Seq[Any](format.raw/*24.59*/("""
        """),_display_(/*25.10*/helper/*25.16*/.CSRF.formField),format.raw/*25.30*/("""
        """),_display_(/*26.10*/globalErrors(form.globalErrors)),format.raw/*26.41*/("""

        """),_display_(/*28.10*/free()/*28.16*/ {_display_(Seq[Any](format.raw/*28.18*/("""
            """),format.raw/*29.13*/("""<div class="card">
                """),_display_(/*30.18*/cardheaderinfo(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fetchFile"), play.api.i18n.Messages("fetched.fetchfile.lead"))),format.raw/*30.150*/("""
                """),format.raw/*31.17*/("""<div class="card-body">
                    """),_display_(/*32.22*/forms/*32.27*/.mandatoryDescription()),format.raw/*32.50*/("""
                    """),_display_(/*33.22*/forms/*33.27*/.select(form("bankId"),
                        options = GeneralUtils.getReadyBanks(request.attrs.get(Security.USERNAME), false, false),
                        'label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"), 'class -> "mandatory")),format.raw/*35.147*/("""
                    """),_display_(/*36.22*/fetchordertypefield(form("orderOrFileType"),
                        BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.orderType"),
                        "bankId", true
                    )),format.raw/*39.22*/("""
                    """),_display_(/*40.22*/forms/*40.27*/.select(form("fromToFetch"), options = Fetched.getFetchModes(messages),
                        'label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fetchStrategy"), 'class -> "mandatory"
                    )),format.raw/*42.22*/("""
                    """),_display_(/*43.22*/helper/*43.28*/.input(form("fromDate"), '_label -> "")/*43.73*/ { (id, name, value, params) =>_display_(Seq[Any](format.raw/*43.107*/("""
                        """),format.raw/*44.25*/("""<div class="input-group """),_display_(/*44.50*/invalidDateClass),format.raw/*44.65*/("""">
                            """),_display_(/*45.30*/datepickerfield(form("fromDate", messages.lang), label = null, labelFor = null, withTime = true, attributes = Nil)),format.raw/*45.170*/("""
                        """),format.raw/*46.25*/("""<div class="input-group-text">"""),_display_(/*46.56*/BankingApiMessages/*46.74*/.getString(messages.lang.locale, "GeneralMessages.to")),format.raw/*46.128*/("""</div>
                            """),_display_(/*47.30*/datepickerfield(form("toDate", messages.lang), label = null, labelFor = null, withTime = true, attributes = Nil)),format.raw/*47.164*/("""
                        """),format.raw/*48.25*/("""</div>
                        """),format.raw/*49.25*/("""
                        """),_display_(/*50.26*/if(form("toDate").hasErrors)/*50.54*/ {_display_(Seq[Any](format.raw/*50.56*/("""
                            """),format.raw/*51.29*/("""<div id="toDate-feedback" class="invalid-feedback">"""),_display_(/*51.81*/play/*51.85*/.api.i18n.Messages(form("toDate").error.get.messages)),format.raw/*51.138*/("""</div>
                        """)))}),format.raw/*53.26*/("""
                    """)))}),format.raw/*54.21*/("""
                """),format.raw/*55.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*58.22*/submitbutton("fetch_file_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fetch"), 'icon -> "fa-download")),format.raw/*58.161*/("""
                    """),format.raw/*59.21*/("""<a href=""""),_display_(/*59.31*/controllers/*59.42*/.routes.Fetched.index),format.raw/*59.63*/("""" class="btn btn-secondary" role="button">"""),_display_(/*59.106*/play/*59.110*/.api.i18n.Messages("general.abort")),format.raw/*59.145*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*62.10*/("""
    """)))}),format.raw/*63.6*/("""
""")))}),format.raw/*64.2*/("""
"""))
      }
    }
  }
    
    // Same result as apply, but with all three arguments explicit and uncurried.
    def render(form:Form[FetchFileForm],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)
    
    // Function value with form in the first argument list and request and messages in the second;
    // each full application calls apply once.
    def f:((Form[FetchFileForm]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)
    
    // Returns this template object itself.
    def ref: this.type = this

}
