/*
 * Renders the shared HTML body of the payment edit and detail page, driven by a form of some
 * PaymentForm subtype and by a PaymentContextType. The helper defs inside apply work out the user,
 * whether the form is editable, the folder list and the periodic flags, and the output is laid out
 * top to bottom from them. It emits the editing script, global errors, an optional mandatory-field
 * hint, folder and periodic controls, a template name field, the subform matched to the form's
 * backed type, and a button row. Because the helpers are defs, they are evaluated again at each
 * reference.
 */
package views.html.payments

import java.lang

import scala.collection.mutable.{Buffer, ListBuffer}

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{PaymentFolder, User}
import models._
import models.payments.{PaymentContextType, PaymentUtils}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data._
import play.i18n.Messages
import play.mvc.{Http, Security}
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.{globalErrors, javascript, submitbutton}
import views.html.forms.{free, mandatoryDescription, select, text}
import views.html.helper.FieldConstructor

/**
 * Twirl template object taking eight inputs, five explicit and three implicit, and producing
 * appendable HTML, so it fits the Template8 interface.
 */
object paymentform extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Form[_ <: PaymentForm],PaymentContextType,lang.Boolean,lang.Boolean,lang.Boolean,Http.Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The closing button row shows a submit button only when editable. In edit mode for open,
   * periodic or template payments it also shows a reject link back to that item's page, keyed by
   * the form's database id. The back link goes to the signed list for signed and
   * signed-to-periodic contexts, the periodic or template list, the sent order details via sentId,
   * or the form's "referer" field for OPEN_FROM_BOOKING; anything else goes to the open payments
   * list. Its label is "back" for signed and sent, and for open, periodic or template outside edit
   * mode; every other case gets "general.abort".
   */
  def apply(form: Form[_ <: PaymentForm], paymentContextType: PaymentContextType, newPayment: java.lang.Boolean, locked: java.lang.Boolean, inEditMode: java.lang.Boolean)(implicit request: Http.Request, messages: Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {


/**
 * Looks up the user named by the Security.USERNAME request attribute; every reference repeats this
 * lookup.
 */
def user = User.getUser(request.attrs().get(Security.USERNAME))

def allowGenericPurpose = PaymentForm.isGenericPurposeAllowed(paymentContextType)
/**
 * Needs the form to carry a bound value, because get() on an empty java.util.Optional throws.
 */
def editable = PaymentForm.isEditable(paymentContextType, form.value().get().getDatabaseId(), user, inEditMode)
/**
 * The false case still yields a pair, under the key '_a, so callers can always pass one argument
 * whether or not the field is disabled.
 */
def disabledArg(condition: java.lang.Boolean): (Symbol, Any) = if (condition) 'disabled -> true else '_a -> false

// The editing script is loaded only for an editable payment that no other user has locked.
def isEditableBlock(editable: Boolean): Boolean = editable && !locked

/**
 * Null in every context except SENT_PAYMENT, and it is read only in the SENT_PAYMENT branch of the
 * back link, so the null never reaches the route.
 */
def sentId: Integer =
  if (paymentContextType == PaymentContextType.SENT_PAYMENT)
    PaymentUtils.getSendId(form.value().get().getDatabaseId())
  else null

/**
 * True for exactly three contexts: PERIODIC_PAYMENT, OPEN_TO_PERIODIC_PAYMENT and
 * SIGNED_TO_PERIODIC_PAYMENT.
 */
def showPeriodicPaymentParameters: Boolean = {
  return paymentContextType == PaymentContextType.PERIODIC_PAYMENT ||
    paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT ||
    paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT
}

/**
 * Maps each of the user's folders to a script parameter only when the user has more than one
 * tenant. For example, folder 7 under tenant 3 gives ("foldertenant_7", "3"). With one tenant or
 * none, it adds nothing to the script parameters.
 */
def folderTenants: Buffer[(String, String)] =
  if (user.getTenants().size > 1)
    PaymentFolder.findAll(user).map { f: PaymentFolder =>
      "foldertenant_" + f.getId() -> f.getTenant.getId.toString
    }
  else ListBuffer.empty

def availableFolders = PaymentUtils.getFolders(user, messages)
/**
 * With one folder or none, the folder select is left out, so targetFolder is not rendered.
 */
def showFolderDropdown: Boolean = availableFolders.size > 1

// The mandatory-field hint needs an editable, non-periodic form, and either a type other than
// Dtazv or Mt101 or the template context. The folder label uses "payment.periodic.targetfolder" in
// the three periodic contexts and otherwise the bank API's folder text. The template name is
// capped at 80 characters. For an existing template outside edit mode it is disabled and loses its
// mandatory class; otherwise it is marked mandatory.
_display_(Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(if (isEditableBlock(editable)) {_display_(Seq[Any](format.raw("""
        """),_display_(javascript("payments/payment_editable.js", "payment_editable_js", params = List("params" -> PaymentForm.loadJsParameters(messages)) ++ folderTenants)),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(globalErrors(form.globalErrors)),format.raw("""

    """),_display_(if (editable && !showPeriodicPaymentParameters && ((form.getBackedType != classOf[DtazvPaymentForm] && form.getBackedType != classOf[Mt101PaymentForm]) || paymentContextType == PaymentContextType.PAYMENT_TEMPLATE)) {_display_(Seq[Any](format.raw("""
        """),_display_(mandatoryDescription()),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(if (showFolderDropdown) {_display_(Seq[Any](format.raw("""
        """),_display_(defining(if (paymentContextType == PaymentContextType.PERIODIC_PAYMENT) "payment.periodic.targetfolder" else if (paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT) "payment.periodic.targetfolder" else if (paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT) "payment.periodic.targetfolder" else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.folder")) { label =>_display_(Seq[Any](format.raw("""
            """),_display_(select(form("targetFolder"), availableFolders, '_label -> label, disabledArg(!editable))),format.raw("""
        """)))}),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(if(showPeriodicPaymentParameters) {_display_(Seq[Any](format.raw("""
        """),_display_(periodicparameterspanel(form, newPayment, editable)),format.raw("""
        """),format.raw("""<br>
    """)))} else {null}),format.raw("""

    """),_display_(if (paymentContextType == PaymentContextType.PAYMENT_TEMPLATE) {_display_(Seq[Any](format.raw("""
        """),_display_(text(form("templateName"), '_label -> "paymenttemplates.name",
    if (!newPayment && !inEditMode) '_class -> "" else '_class -> "mandatory", 'maxlength -> 80, disabledArg(!inEditMode && !newPayment))),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_({
  // Dispatches on the exact runtime class the form is backed by. A subclass of one of these types
  // matches no branch and renders an empty Html.
  val backedType = form.getBackedType
  // SEPA, Postbar, tax office and Austrian foreign subforms receive allowGenericPurpose as their
  // last argument.
  if (backedType == classOf[SepaPaymentForm])
    sepapayment(form.asInstanceOf[Form[SepaPaymentForm]],
                                editable, newPayment, paymentContextType, allowGenericPurpose)
  else if (backedType == classOf[DtazvPaymentForm])
    // Dtazv and Mt101 get true as the last argument in every context except PAYMENT_TEMPLATE,
    // rather than the generic purpose flag.
    dtazvpayment(form.asInstanceOf[Form[DtazvPaymentForm]],
                                editable, newPayment, paymentContextType, (paymentContextType != PaymentContextType.PAYMENT_TEMPLATE))
  else if (backedType == classOf[Mt101PaymentForm])
    mt101payment(form.asInstanceOf[Form[Mt101PaymentForm]],
                                editable, newPayment, paymentContextType, (paymentContextType != PaymentContextType.PAYMENT_TEMPLATE))
  else if (backedType == classOf[PostbarPaymentForm])
    postbarpayment(form.asInstanceOf[Form[PostbarPaymentForm]],
                                editable, newPayment, paymentContextType, allowGenericPurpose)
  else if (backedType == classOf[TaxOfficePaymentForm])
    taxofficepayment(form.asInstanceOf[Form[TaxOfficePaymentForm]],
                                editable, newPayment, paymentContextType, allowGenericPurpose)
  else if (backedType == classOf[AustrianForeignPaymentForm])
    austrianforeignpayment(form.asInstanceOf[Form[AustrianForeignPaymentForm]],
                                          editable, newPayment, paymentContextType, allowGenericPurpose)
  else play.twirl.api.Html("")
}),format.raw("""

    """),_display_(free(Seq(), {_display_(Seq[Any](format.raw("""
        """),_display_(if (editable) {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("paymentform_submit", play.api.i18n.Messages("general.submit"))),format.raw("""
        """)))} else {null}),format.raw("""
        """),_display_(if (inEditMode && (paymentContextType.equals(PaymentContextType.OPEN_PAYMENT) || paymentContextType.equals(PaymentContextType.PERIODIC_PAYMENT) || paymentContextType.equals(PaymentContextType.PAYMENT_TEMPLATE))) {_display_(Seq[Any](format.raw("""
            """),_display_(defining(if (PaymentContextType.PERIODIC_PAYMENT.equals(paymentContextType)) routes.PeriodicPayments.payment(form.value().get().getDatabaseId()) else if (PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContextType)) routes.PaymentTemplates.details(form.value().get().getDatabaseId()) else routes.OpenPayments.payment(form.value().get().getDatabaseId())) { url =>_display_(Seq[Any](format.raw("""
                """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(url),format.raw("""">"""),_display_(play.api.i18n.Messages("bank.edit.reject")),format.raw("""</a>
            """)))}),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(defining(if (PaymentContextType.SIGNED_PAYMENT.equals(paymentContextType)) routes.SignedPayments.index() else if (PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT.equals(paymentContextType)) routes.SignedPayments.index() else if (PaymentContextType.PERIODIC_PAYMENT.equals(paymentContextType)) routes.PeriodicPayments.index() else if (PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContextType)) routes.PaymentTemplates.index() else if (PaymentContextType.SENT_PAYMENT.equals(paymentContextType)) routes.Sent.orderDetails(sentId) else if (PaymentContextType.OPEN_FROM_BOOKING.equals(paymentContextType)) Utils.fieldValue(form, "referer") else routes.OpenPayments.index()) { url =>_display_(Seq[Any](format.raw("""
            """),_display_(defining(if (PaymentContextType.SIGNED_PAYMENT.equals(paymentContextType)) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back") else if (PaymentContextType.SENT_PAYMENT.equals(paymentContextType)) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back") else if (PaymentContextType.OPEN_PAYMENT.equals(paymentContextType)) (if (!inEditMode) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back") else play.api.i18n.Messages("general.abort")) else if (PaymentContextType.PERIODIC_PAYMENT.equals(paymentContextType)) (if (!inEditMode) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back") else play.api.i18n.Messages("general.abort")) else if (PaymentContextType.PAYMENT_TEMPLATE.equals(paymentContextType)) (if (!inEditMode) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back") else play.api.i18n.Messages("general.abort")) else play.api.i18n.Messages("general.abort")) { textKey =>_display_(Seq[Any](format.raw("""
                """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(url),format.raw("""">"""),_display_(textKey),format.raw("""</a>
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))})),format.raw("""
""")))
}

/**
 * Uncurried entry point from Template8, with the implicits passed positionally; it delegates to
 * apply.
 */
def render(form:Form[_ <: PaymentForm],paymentContextType:PaymentContextType,newPayment:java.lang.Boolean,locked:java.lang.Boolean,inEditMode:java.lang.Boolean,request:Http.Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentContextType,newPayment,locked,inEditMode)(request,messages,fieldConstructor)

/**
 * The same template as a curried function: explicit arguments first, then request, messages and
 * field constructor.
 */
def f:((Form[_ <: PaymentForm],PaymentContextType,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean) => (Http.Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentContextType,newPayment,locked,inEditMode) => (request,messages,fieldConstructor) => apply(form,paymentContextType,newPayment,locked,inEditMode)(request,messages,fieldConstructor)

/**
 * Returns this object typed as its own singleton type.
 */
def ref: this.type = this

}
