/*
 * Renders the HTML for the payment-template modals as two forms: one that asks how many open
 * payments to generate from a template, and a second, nearly empty form for duplicating. `apply`
 * builds both forms. It picks per-payment or general routes depending on whether `paymentId` is
 * null. It also looks up the logged-in user from the request to decide whether a folder is chosen
 * from a select or sent as a hidden field. `render` and `f` both delegate to `apply`.
 */
package views.html.payments

import _root_.controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{PaymentFolder, User}
import models.GenerateOpenPaymentFromTemplateForm
import models.payments.PaymentUtils
import play.mvc.Http.Request
import play.i18n.Messages
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader

import play.data.Form

object paymenttemplatesmodals extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[Form[GenerateOpenPaymentFromTemplateForm],Integer,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  import views.html.helper._
  import views.html._
  import views.html.forms.{hidden, number, select}

  /**
   * Implicit field constructor picked up by the `number`, `select` and `hidden` helpers below, so
   * every field in the modal shares the same markup.
   */
  implicit private def implicitField: FieldConstructor = views.Utils.getFormFieldConstructor(true)
  /**
   * Resolves the user from the username attribute stored on the request; `apply` calls this once
   * for the folder check and again when it builds the folder list.
   */
  private def user(request: Request): User = User.getUser(request.attrs().get(play.mvc.Security.USERNAME))
  /**
   * A null `paymentId` selects the general `generate()` route; for example, `paymentId` 5 yields
   * `generatePayment(5)`.
   */
  private def generateLink(paymentId: Integer) = {
    if (paymentId != null) {
      routes.PaymentTemplates.generatePayment(paymentId)
    }
    else {
      routes.PaymentTemplates.generate()
    }
  }
  /**
   * Uses the same null rule as `generateLink`, but for the duplicate route.
   */
  private def duplicateLink(paymentId: Integer) = {
    if (paymentId != null) {
      routes.PaymentTemplates.duplicatePayment(paymentId)
    }
    else {
      routes.PaymentTemplates.duplicate()
    }
  }

  /**
   * The request is needed for both the CSRF token and the user lookup; messages supplies the
   * locale for labels and the folder list.
   */
  def apply(generateForm: Form[GenerateOpenPaymentFromTemplateForm], paymentId: Integer)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {import play.core.j.PlayFormsMagicForJava._;

      // The count field requires at least 1. Users without folders submit a hidden folder id of
      // "-2" instead of a select. The duplicate form carries only a CSRF token, so its target
      // route alone identifies the action.
      Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(form(generateLink(paymentId), 'id -> "generate_payment_form") {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField(request.asScala)),format.raw("""
    """),_display_(modal(play.api.i18n.Messages("paymenttemplates.generate", 2), 'id -> "payment_template_generate_modal", 'titleId -> "payment_template_generate_modal_title") {_display_(Seq[Any](format.raw("""
        """),_display_(globalErrors(generateForm.globalErrors())),format.raw("""
        """),format.raw("""<p id="payment_template_generate_modal_text1">"""),_display_(play.api.i18n.Messages("paymenttemplates.generate.number")),format.raw("""</p>
        """),_display_(number(generateForm("generateNumber"), '_label -> "paymenttemplates.generate.number.label", 'min -> "1")),format.raw("""
        """),_display_(if (PaymentFolder.hasFolders(user(request))) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<p id="payment_template_generate_modal_text">"""),_display_(play.api.i18n.Messages("paymenttemplates.generate.selectfolder", 2)),format.raw("""</p>
            """),_display_(select(generateForm("generateFolderId"), PaymentUtils.getFolders(user(request), messages), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.folder"))),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(hidden(generateForm("generateFolderId"), 'value -> "-2")),format.raw("""
        """)))}),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(submitbutton("generate_payments_modal", play.api.i18n.Messages("paymenttemplates.generate", 2), 'icon -> "fa-edit")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(form(duplicateLink(paymentId), 'id -> "paymenttemplates_duplicate_form") {helper.CSRF.formField(request.asScala)}),format.raw("""

"""))}
    }
  }

  /**
   * Uncurried entry point that passes the request and messages explicitly to `apply`.
   */
  def render(generateForm:Form[GenerateOpenPaymentFromTemplateForm],paymentId:Integer,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(generateForm,paymentId)(request,messages)

  /**
   * Curried function form of `apply`.
   */
  def f:((Form[GenerateOpenPaymentFromTemplateForm],Integer) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (generateForm,paymentId) => (request,messages) => apply(generateForm,paymentId)(request,messages)

  def ref: this.type = this

}
