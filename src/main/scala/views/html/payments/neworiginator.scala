/*
 * Renders the page for creating an originator: breadcrumbs back to the originator list, flash
 * messages, and one CSRF-protected form posted to Originators.saveNew with the payment type's
 * name. The type decides which originator field set is embedded in the form. The form ends with a
 * submit button and an abort link back to the list.
 */
package views.html.payments

import controllers.routes
import controllers.branding.Branding
import de.garvovio.banking.database.vo.PaymentType
import models._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.{Menu, Utils}
import views.html._
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * A new originator of the given payment type (SEPA, DTAZV, MT101), posted to saveNew.
 */
object neworiginator extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[_ <: OriginatorForm], PaymentType, java.util.Map[String, String], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[_ <: OriginatorForm], paymentType: PaymentType, flashMap: java.util.Map[String, String])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Made implicit so the field helpers used in this template's scope pick up
    // getFormFieldConstructor(false).
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)
    // Message key built from the type name, so PaymentType.DTAZV gives "originators.new.DTAZV". It
    // serves as both page title and last breadcrumb.
    def title = play.api.i18n.Messages("originators.new." + paymentType.name)
    _display_(main(title, null, Menu.Originators, "payments/originators") {
      _display_(Seq[Any](
        breadcrumbs("originators" -> List('link -> routes.Originators.index()), title -> null),
        flash(flashMap),
        helperForm(routes.Originators.saveNew(paymentType.name), 'id -> "new_originator_form") {
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            _display_(paymentType match {
              // The form is cast to the subclass that the chosen field set expects. Because of
              // type erasure the cast is not checked at runtime, so the caller must pass a form of
              // the matching type.
              case PaymentType.DTAZV => dtazvoriginator(form.asInstanceOf[Form[DtazvOriginatorForm]], true)
              case PaymentType.MT101 => mt101originator(form.asInstanceOf[Form[MT101OriginatorForm]], true)
              // Every type other than DTAZV and MT101, SEPA among them, gets the SEPA field set.
              case _ => sepaoriginator(form.asInstanceOf[Form[SepaOriginatorForm]], true)
            }),
            views.html.forms.free() { _display_(Seq[Any](submitbutton("new_originator_submit", play.api.i18n.Messages("general.submit")),
              format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Originators.index().url), format.raw("\">"),
              _display_(play.api.i18n.Messages("general.abort")), format.raw("</a>"))) }))
        }))
    })
  }

  /**
   * Positional form of apply, with the request and messages passed last.
   */
  def render(form: Form[_ <: OriginatorForm], paymentType: PaymentType, flashMap: java.util.Map[String, String], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, paymentType, flashMap)(request, messages)

  /**
   * Curried form: form, payment type and flash map first, then the request and messages.
   */
  def f: (Form[_ <: OriginatorForm], PaymentType, java.util.Map[String, String]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, paymentType, flashMap) => (request, messages) => apply(form, paymentType, flashMap)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
