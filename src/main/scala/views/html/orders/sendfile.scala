/*
 * Renders the page for uploading a file to send to a bank, built from the shared main layout.
 * Inside it come two page scripts, breadcrumbs, an order-type modal, flash messages and a
 * multipart form that posts to routes.Sent.prepareSendFile. The form has a CSRF token, selects for
 * file type, bank, order type, payment type and encoding, and a file input. apply produces the
 * markup, render and f are other ways of calling apply, and the logged-in user is looked up from
 * the request wherever the page needs it.
 */
package views.html.orders

import controllers.routes
import controllers.util.GeneralUtils
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format}
import views.Utils
import views.html._
import views.html.forms.{file, free, select}
import views.html.helper.FieldConstructor

/**
 * A singleton HTML template: HtmlFormat sets the output type, and Template4 fixes the four inputs
 * as form, flash map, request and messages.
 */
object sendfile extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Form[models.SendFileForm],java.util.Map[String, String],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The first parameter list carries the page data. Request and messages are implicit so that
   * nested helpers and Messages lookups can pick them up without passing them on.
   */
  def apply/*1.2*/(form:Form[models.SendFileForm], flashMap: java.util.Map[String, String])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins every piece of the sequence into one HtmlFormat value in order; format.raw
    // text goes out unescaped, while values passed to _display_ are escaped as HTML.
    _display_ {
      {


        /* Helper */
        implicit def implicitFieldConstructor: FieldConstructor = Utils.getFormFieldConstructor(false)
        /* User logged in with this request */
        def user = User.getUser(request.attrs.get(Security.USERNAME))

        // Output order equals sequence order. The user def runs User.getUser again at each of its
        // four uses (JS parameters, file types, ready banks, payment types), since it is a def and
        // not a val. The multipart enctype is what lets the browser upload the file. The
        // order-type field is given the name "bankId" so it can refer to the bank select. Some
        // labels are Messages keys and others are text already resolved through BankingApiMessages
        // for the current locale. The last breadcrumb has a null link because it is the current
        // page.
        Seq[Any](format.raw/*11.1*/("""
"""),format.raw/*15.1*/("""

"""),format.raw/*17.1*/("""

"""),_display_(/*19.2*/main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sendFile"), Messages("sent.sendfile.lead"),views.Menu.Sent,"orders/send-file")/*19.162*/ {_display_(Seq[Any](format.raw/*19.164*/("""

    """),_display_(/*21.6*/javascript("orders/sendfile.js", "send_file_js", "params" -> models.SendFileForm.loadJsParameters(user))),format.raw/*21.149*/("""
    """),_display_(/*22.6*/javascript("btfmodal.js", "btf_modal_js", "params" -> models.SendFileForm.loadBtfModalJsParameters("sendordertype_btf_modal","orderOrFileType", "sendordertype_btf_modify_button" ))),format.raw/*22.167*/("""

    """),_display_(/*24.6*/breadcrumbs("sent.title" -> List('link -> routes.Sent.index), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sendFile") -> null)),format.raw/*24.109*/("""

    """),_display_(/*26.6*/btfmodal(BankingApiMessages.getString(messages.lang.locale, "Btf.enter"), "sendordertype_btf_modal", false, true)),format.raw/*26.77*/("""

    """),_display_(/*28.6*/flash(flashMap)),format.raw/*28.20*/("""

    """),_display_(/*30.6*/helper/*30.12*/.form(routes.Sent.prepareSendFile,'enctype -> "multipart/form-data")/* 30.78*/ {_display_(Seq[Any](format.raw/*30.80*/("""
        """),_display_(/*32.10*/helper/*32.16*/.CSRF.formField),format.raw/*32.30*/("""
        """),_display_(/*33.10*/globalErrors(form.globalErrors)),format.raw/*33.41*/("""
        """),_display_(/*35.10*/free(fieldElements = Nil)/*35.35*/ {_display_(Seq[Any](format.raw/*35.37*/("""
            """),format.raw/*36.13*/("""<div class="card">
                """),_display_(/*37.18*/views/*37.23*/.html.cardheaderinfo(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sendFile"), Messages("sent.sendfile.lead"))),format.raw/*37.108*/("""
                """),format.raw/*38.17*/("""<div class="card-body">
                    """),_display_(/*39.22*/forms/*39.27*/.mandatoryDescription()),format.raw/*39.50*/("""
                    """),_display_(/*40.22*/select(form("sendFileType"), models.SendFileForm.getFileFormatTypes(messages, user), '_label -> "sent.filetype", '_class -> "mandatory")),format.raw/*40.120*/("""
                    """),_display_(/*41.22*/select(form("bankId"), GeneralUtils.getReadyBanks(user.getName, false, false), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"), '_class -> "mandatory", 'required -> true)),format.raw/*41.213*/("""
                    """),_display_(/*42.22*/sendordertypefield(form("orderOrFileType"), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.orderType"), "bankId", true)),format.raw/*42.99*/("""
                    """),_display_(/*44.22*/select(form("pmtTypeName"), PaymentUtils.getPaymentTypesForSending(messages, user.getName), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentType"), '_class -> "mandatory")),format.raw/*44.171*/("""
                    """),_display_(/*45.22*/select(form("encoding"), Utils.getEncodings(true), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.csvEncoding"))),format.raw/*45.107*/("""
                    """),_display_(/*47.22*/file(form("send_order_file", messages.lang), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.file"), '_class -> "multiple", 'required -> true, '_class -> "mandatory")),format.raw/*47.168*/("""
                """),format.raw/*48.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*51.22*/submitbutton(buttonHtmlId = "send_file_submit", label = BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.send"), 'icon -> "fa-upload" )),format.raw/*51.122*/("""
                    """),format.raw/*52.21*/("""<a href=""""),_display_(/*52.31*/routes/*52.37*/.Sent.index),format.raw/*52.48*/("""" class="btn btn-secondary" role="button">"""),_display_(/*52.90*/Messages("general.abort")),format.raw/*52.115*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*55.10*/("""
    """)))}),format.raw/*56.6*/("""
""")))}),format.raw/*57.2*/("""
"""))
      }
    }
  }

  /**
   * Takes all four inputs in one flat list and hands request and messages to apply's implicit list
   * explicitly, as Template4 requires.
   */
  def render(form:Form[models.SendFileForm],flashMap:java.util.Map[String, String],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,flashMap)(request,messages)

  /**
   * The same call in curried form: page data first, then request and messages, ending in apply.
   */
  def f:((Form[models.SendFileForm],java.util.Map[String, String]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,flashMap) => (request,messages) => apply(form,flashMap)(request,messages)

  /**
   * Returns this singleton, so callers can hold the template itself as a value.
   */
  def ref: this.type = this

}
