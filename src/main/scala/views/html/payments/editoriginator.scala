/*
 * Page for one originator. apply renders breadcrumbs, flash messages, the duplicate and delete
 * modals from originatormodals, an action bar, and a form that posts to Originators.update.
 * paymentType picks the sub-template that draws the fields. editMode decides whether the edit
 * button is shown and whether submit and abort buttons are added. render and f forward to apply.
 */
package views.html.payments

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.PaymentType
import models._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.{Menu, Utils}
import views.html._
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * An originator, read-only or in edit mode; it can be duplicated to another tenant or deleted.
 */
object editoriginator extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Form[_ <: OriginatorForm], Int, PaymentType, Form[TenantSelectForm], java.lang.Boolean, java.util.Map[String, String], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[_ <: OriginatorForm], originatorId: Int, paymentType: PaymentType, tenantSelectForm: Form[TenantSelectForm], editMode: java.lang.Boolean, flashMap: java.util.Map[String, String])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Every form helper inside the sub-templates picks up this constructor implicitly.
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    // The key is built from the enum name, so PaymentType.DTAZV gives originators.edit.DTAZV. It
    // serves as both the page title and the last breadcrumb.
    def title = play.api.i18n.Messages("originators.edit." + paymentType.name)
    _display_(main(title, null, Menu.Originators, "payments/originators") {
      _display_(Seq[Any](
        breadcrumbs("originators" -> List('link -> routes.Originators.index()), title -> null),
        flash(flashMap),
        originatormodals(tenantSelectForm, originatorId),
        _display_(navbar('id -> "originator_actions_menu", 'class -> "bl-action-menu") {
          // Duplicate and delete open modals by id; those modals are rendered just above by
          // originatormodals with tenantSelectForm and originatorId.
          _display_(Seq[Any](
            _display_(if (!editMode) navbarbutton(api("GeneralMessages.edit"), "fa fa-pen", 'link -> routes.Originators.editMode(originatorId), 'id -> "edit_button") else null),
            navbarbutton("general.duplicate", "fa fa-clone", 'modal -> "originators_duplicate_modal", 'id -> "duplicate_button"),
            navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'class -> "btn-danger", 'modal -> "delete_prepare_question_modal", 'id -> "delete_button")))
        }),
        helperForm(routes.Originators.update(originatorId), 'id -> "edit_originator_form") {
          // The casts below are unchecked because of erasure, so the caller must pass a form whose
          // type matches paymentType. In edit mode, abort links to Originators.edit for this id
          // without posting.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            _display_(paymentType match {
              // The DTAZV sub-template gets the unboxed flag; the other two receive the
              // java.lang.Boolean as it is.
              case PaymentType.DTAZV => dtazvoriginator(form.asInstanceOf[Form[DtazvOriginatorForm]], editMode.booleanValue)
              case PaymentType.MT101 => mt101originator(form.asInstanceOf[Form[MT101OriginatorForm]], editMode)
              // Any type other than DTAZV and MT101 falls back to the SEPA originator fields.
              case _ => sepaoriginator(form.asInstanceOf[Form[SepaOriginatorForm]], editMode)
            }),
            _display_(if (editMode) views.html.forms.free() { _display_(Seq[Any](submitbutton("edit_originator_submit", play.api.i18n.Messages("general.submit")),
              format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Originators.edit(originatorId).url), format.raw("\">"),
              _display_(play.api.i18n.Messages("general.abort")), format.raw("</a>"))) } else null)))
        }))
    })
  }

  /**
   * Template8 entry point that takes request and messages as plain parameters and calls apply.
   */
  def render(form: Form[_ <: OriginatorForm], originatorId: Int, paymentType: PaymentType, tenantSelectForm: Form[TenantSelectForm], editMode: java.lang.Boolean, flashMap: java.util.Map[String, String], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, originatorId, paymentType, tenantSelectForm, editMode, flashMap)(request, messages)

  /**
   * Curried form of apply: page arguments first, then request and messages.
   */
  def f: (Form[_ <: OriginatorForm], Int, PaymentType, Form[TenantSelectForm], java.lang.Boolean, java.util.Map[String, String]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, originatorId, paymentType, tenantSelectForm, editMode, flashMap) => (request, messages) => apply(form, originatorId, paymentType, tenantSelectForm, editMode, flashMap)(request, messages)

  def ref: this.type = this
}
