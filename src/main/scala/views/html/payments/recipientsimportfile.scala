/*
 * Renders step one of the CSV import of recipients or SEPA mandates, a multipart form that posts
 * to importFileConfig. Its fields are the file, the tenant, the recipient type, the column
 * separator, the encoding and the headline flag. Form field markup comes from an implicit field
 * constructor, which the form helpers pick up. Labels come from two message sources: m for the
 * application's keys and api for BankingApiMessages in the request's locale. Some fields are shown
 * or hidden depending on the user's tenants and on the mandates flag.
 */
package views.html.payments

import controllers.routes
import controllers.util.TenantUtils
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.payments.PaymentUtils
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.{DynamicForm, Form}
import play.mvc.{Http, Security}
import views.{Menu, Utils}
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

/**
 * Importing recipients (or SEPA mandates) from a CSV file, step one: the file, its tenant, the
 * type of the recipients, column separator, encoding and whether it starts with a headline.
 */
object recipientsimportfile extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Form[DynamicForm.Dynamic], Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[DynamicForm.Dynamic], mandates: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Implicit FieldConstructor from Utils.getFormFieldConstructor(false); the file, select,
    // hidden and checkbox helpers below use it to lay out each field.
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)
    // Looks the user up by the username that the security layer stored in the request attributes;
    // as a def it runs the lookup again each time it is used.
    def user: User = User.getUser(request.attrs.get(Security.USERNAME))
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Banking-API texts in the locale of the request's language, used for the field labels.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    val title = m(if (mandates) "mandates.import" else "recipients.import")
    // The mandates flag picks the title key and the active menu entry; the lead text is the same
    // for both imports.
    _display_(main(title, m("recipients.import.lead"), if (mandates) Menu.SepaMandates else Menu.Recipients) {
      _display_(Seq[Any](
        breadcrumbs((if (mandates) "mandates" else "recipients") -> List('link -> routes.Recipients.index(mandates)), title -> null),
        helperForm(routes.Recipients.importFileConfig(mandates), 'id -> "recipients_import_form", 'enctype -> "multipart/form-data") {
          // The multipart enctype set on the form is what lets the browser upload the file's
          // contents. With exactly one tenant (or none) the tenantId field is still sent, as a
          // hidden field. Mandates carry no recipient type choice, so paymentType stays hidden for
          // them.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            mandatoryDescription(),
            file(form("import_recipient_file"), '_label -> api("GeneralMessages.file"), '_class -> "mandatory", 'accept -> ".csv,.txt"),
            _display_(if (user.getTenants.size > 1) select(form("tenantId"), TenantUtils.getTenantOptions(user, false, null, false, messages), '_label -> api("GeneralMessages.tenant")) else hidden(form("tenantId"))),
            _display_(if (mandates) hidden(form("paymentType")) else select(form("paymentType"), PaymentUtils.getRecipientTypes(messages), '_label -> api("GeneralMessages.paymentType"))),
            select(form("separator"), Utils.getCsvColumnSeparators(messages.lang.locale), '_label -> api("GeneralMessages.csvSeparator")),
            select(form("encoding"), Utils.getEncodings(false), '_label -> api("GeneralMessages.csvEncoding")),
            checkbox(form("hasHeadline"), '_label -> "", '_text -> "csv.hasheadline"),
            free() { _display_(Seq[Any](submitbutton("recipients_import_submit", m("general.next"), 'icon -> "fa-chevron-right"),
              format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Recipients.index(mandates).url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>"))) }))
        }))
    })
  }

  /**
   * Twirl's render entry point, passing request and messages explicitly.
   */
  def render(form: Form[DynamicForm.Dynamic], mandates: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, mandates)(request, messages)

  /**
   * Curried form of apply: form and mandates first, then the request and messages.
   */
  def f: (Form[DynamicForm.Dynamic], Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, mandates) => (request, messages) => apply(form, mandates)(request, messages)

  def ref: this.type = this
}
