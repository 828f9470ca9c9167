/*
 * Renders the page for creating a new payment recipient: the branded main layout holding flash
 * messages, breadcrumbs and a form that posts to Recipients.saveNew with a CSRF token, global
 * errors, a recipient fieldset chosen by payment type, a submit button and an abort link. The
 * payment type selects the fieldset and the form class the generic form is cast to. The mandates
 * flag goes into the list, save and abort routes so the user returns to the same list. render and
 * f expose apply with the request and messages passed explicitly.
 */
package views.html.payments

import controllers.Recipients
import controllers.branding.Branding
import controllers.routes
import de.garvovio.banking.database.vo.PaymentType
import models.payments.PaymentUtils
import models.RecipientForm
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import play.twirl.api.Html
import views.Menu
import views.Utils
import views.html._
import views.html.forms._

/**
 * The seven type arguments of Template7 are apply's five explicit and two implicit parameters in
 * order, so render and f must keep that same order.
 */
object newrecipient extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[Form[_ <: RecipientForm],PaymentType,java.lang.Boolean,Integer,java.util.Map[String, String],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * convertId may be null, which sends abort to the list instead of an edit page; form must have
   * been built for the class that paymentType maps to below.
   */
  def apply(form: Form[_ <: RecipientForm], paymentType: PaymentType, mandates: java.lang.Boolean,
convertId: Integer, flashMap: java.util.Map[String, String])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Declared implicit inside the body so every helper field in the nested markup uses this
 * constructor instead of Play's default.
 */
implicit def implicitFieldConstructor: helper.FieldConstructor = Utils.getFormFieldConstructor(false)

def recipientType = PaymentUtils.getRecipientType(messages, paymentType)

// Abort returns to the converted recipient if there is one, else to the list
def abortUrl = if (convertId != null) routes.Recipients.edit(convertId, mandates) else routes.Recipients.index(mandates)

// Fragments are emitted in sequence order; raw pieces are static markup, while values passed to
// _display_ are HTML-escaped unless they are already Html.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(
    Branding.getBranding.getEditRecipientTitle(paymentType, true, messages),
    PaymentUtils.getLeadingTextRecipient(paymentType, true, messages),
    Menu.Recipients,
    Recipients.editPageHelpUrl(paymentType)
) {_display_(Seq[Any](format.raw("""

    """),_display_(flash(flashMap)),format.raw("""

    """),_display_(breadcrumbs(Seq(
        (if (mandates) "mandates" else "recipients") -> List('link -> routes.Recipients.index(mandates)),
        Branding.getBranding.getEditRecipientTitle(paymentType, true, messages) -> List('dropdownItems -> (for ((t, l) <- PaymentUtils.getRecipientTypes(messages)) yield List(
            '_label -> l,
            'link -> routes.Recipients.create(t, false)
        )).toArray),
    ))),format.raw("""

    """),_display_(helper.form(action = routes.Recipients.saveNew(paymentType.name(), mandates)) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors)),format.raw("""

        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                """),_display_(cardheaderinfo(
                    Branding.getBranding.getEditRecipientTitle(paymentType, true, messages),
                    PaymentUtils.getLeadingTextRecipient(paymentType, true, messages)
                )),format.raw("""

                """),format.raw("""<div class="card-body">

                    """),_display_(mandatoryDescription()),format.raw("""

                    """),_display_(if(PaymentType.DTAZV == paymentType) {
                    // The cast is unchecked because of type erasure, so a form of the wrong class
                    // fails only when the fieldset reads its fields.
                    dtazvrecipient(form.asInstanceOf[Form[models.DtazvRecipientForm]], true, null)
                    } else if(PaymentType.SEPA == paymentType || PaymentType.AUSTRIAN_TAX_OFFICE == paymentType) {
                    // SEPA and Austrian tax office recipients share one fieldset; paymentType is
                    // passed on so it can tell the two apart.
                    separecipient(form.asInstanceOf[Form[models.SepaRecipientForm]], paymentType, false, true, null)
                    } else if(PaymentType.MANDATE == paymentType) {
                    // Mandates use their own fieldset and SepaMandateForm rather than the SEPA
                    // recipient one.
                    sepamandate(form.asInstanceOf[Form[models.SepaMandateForm]], true, null)
                    } else if(PaymentType.MT101 == paymentType) {
                    mt101recipient(form.asInstanceOf[Form[models.MT101RecipientForm]], true, null)
                    } else if(PaymentType.AUSTRIAN_POSTBAR == paymentType) {
                    postbarrecipient(form.asInstanceOf[Form[models.PostbarRecipientForm]], true, null)
                    } else if(PaymentType.SEPA_FOREIGN == paymentType) {
                    // SEPA_FOREIGN is matched by its own branch, so it never reaches the SEPA
                    // fieldset above.
                    sepaforeignrecipient(form.asInstanceOf[Form[models.SepaForeignRecipientForm]], true, null)
                    } else if(PaymentType.CHEQUE == paymentType) {
                    chequerecipient(form.asInstanceOf[Form[models.ChequeRecipientForm]], true, null)
                    } else {
                    // Any other payment type renders no fields, leaving just the card header,
                    // mandatory-field note and buttons.
                    Html("")
                    }),format.raw("""

                """),format.raw("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(submitbutton("create_recipient_submit", Messages("general.submit"))),format.raw("""
                    """),format.raw("""<a href=""""),_display_(abortUrl),format.raw("""" class="btn btn-secondary" role="button">
                    """),_display_(Messages("general.abort")),format.raw("""
                    """),format.raw("""</a>
                </div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Same output as apply, for callers holding the request and messages as plain values rather than
  // implicits.
  def render(form:Form[_ <: RecipientForm],paymentType:PaymentType,mandates:java.lang.Boolean,convertId:Integer,flashMap:java.util.Map[String, String],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentType,mandates,convertId,flashMap)(request,messages)

  // Curried function form of apply: the five page arguments first, then request and messages.
  def f:((Form[_ <: RecipientForm],PaymentType,java.lang.Boolean,Integer,java.util.Map[String, String]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentType,mandates,convertId,flashMap) => (request,messages) => apply(form,paymentType,mandates,convertId,flashMap)(request,messages)

  // Returns this singleton so it can be passed around as a value of its own type.
  def ref: this.type = this

}
