/*
 * Renders the second step of a CSV payment import, where the file's columns are assigned to
 * payment fields before payments are created. The page sits in the main layout with breadcrumbs
 * and a script that gets a WebSocket URL and the uploaded file's id. Its form posts to
 * importCsvPayment, and every import setting travels in that route (bank, payment type, folder,
 * template name, schedule, save flags, converter format, file id, encoding), so the settings
 * chosen in the first step reach the server unchanged. Where paymentContext is null, each route
 * and the menu fall back to OPEN_PAYMENT or to no menu. render and f only forward to apply.
 */
package views.html.payments

import controllers.routes
import controllers.util.CsvImport
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType
import models.payments.PaymentContextType
import play.core.j.PlayMagicForJava._
import play.data.{DynamicForm, Form}
import play.mvc.Http
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template19}

/**
 * Importing payments from a CSV file: the columns of the file are assigned to the payment fields
 * and the payments are created as open payments, standing orders or templates (importCsvPayment).
 */
object paymentcsvimport extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template19[Form[DynamicForm.Dynamic], PaymentContextType, java.util.List[CsvImport.Field], Array[Array[String]], Integer, PmtType, Integer, String, String, String, String, String, Boolean, Boolean, Integer, String, String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * content holds the parsed CSV rows, which go only to csvcolumnfields. A null pmtType is passed
   * to the route as a null name instead of failing on .name.
   */
  def apply(form: Form[DynamicForm.Dynamic], paymentContext: PaymentContextType, columnFields: java.util.List[CsvImport.Field], content: Array[Array[String]], bankId: Integer, pmtType: PmtType, folderId: Integer, templateName: String, firstExecution: String, nextExecution: String, lastExecution: String, executionInterval: String, saveRecipient: Boolean, saveOriginator: Boolean, converterFormatId: Integer, fileId: String, encoding: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Resolves keys through the Scala Messages API, using the implicit conversion from the Java
    // messages that PlayMagicForJava provides.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Looked up once so that the page title and the first breadcrumb show the same text in the
    // request's locale.
    val title = BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentImport")
    // With a null paymentContext the layout gets a null menu, while the links on the page still
    // use the OPEN_PAYMENT context.
    _display_(main(title, m("payment.importcsv.lead"), if (paymentContext != null) paymentContext.getMenu else null) {
      // The first breadcrumb links back to the upload form of the same context, and the second
      // names the current step without a link. The script receives the form id so it can work with
      // payment_csv_form.
      _display_(Seq[Any](
        breadcrumbs(title -> List('link -> routes.Payments.importForm(if (paymentContext != null) paymentContext.name else PaymentContextType.OPEN_PAYMENT.name)), m("payment.importcsv.columns") -> null),
        javascript("csvimport.js", "csvimport_js", "wsurl" -> views.Utils.webSocketUrl(routes.Payments.csvImportController(), request), "fileid" -> fileId, "form" -> "payment_csv_form"),
        helperForm(routes.Payments.importCsvPayment(if (paymentContext != null) paymentContext.name else PaymentContextType.OPEN_PAYMENT.name, bankId, if (pmtType != null) pmtType.name else null, folderId, templateName,
            firstExecution, nextExecution, lastExecution, executionInterval, saveRecipient, saveOriginator, converterFormatId, fileId, encoding), 'id -> "payment_csv_form") {
          // The CSRF token must be inside the form or the POST is rejected. The abort control is a
          // plain anchor to importForm, so it leaves the page by GET without submitting the column
          // assignment.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            csvcolumnfields(form, columnFields, content),
            submitbutton("payment_csv_submit", m("general.import"), 'icon -> "fa-file-import"),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Payments.importForm(if (paymentContext != null) paymentContext.name else PaymentContextType.OPEN_PAYMENT.name).url), format.raw("\">"),
            _display_(m("general.abort")), format.raw("</a>")))
        }))
    })
  }

  /**
   * Positional entry point for the Template19 interface, which passes the request and messages
   * explicitly instead of implicitly.
   */
  def render(form: Form[DynamicForm.Dynamic], paymentContext: PaymentContextType, columnFields: java.util.List[CsvImport.Field], content: Array[Array[String]], bankId: Integer, pmtType: PmtType, folderId: Integer, templateName: String, firstExecution: String, nextExecution: String, lastExecution: String, executionInterval: String, saveRecipient: Boolean, saveOriginator: Boolean, converterFormatId: Integer, fileId: String, encoding: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, paymentContext, columnFields, content, bankId, pmtType, folderId, templateName, firstExecution, nextExecution, lastExecution, executionInterval, saveRecipient, saveOriginator, converterFormatId, fileId, encoding)(request, messages)

  /**
   * Curried form of apply: the template arguments first, then the request and messages.
   */
  def f: (Form[DynamicForm.Dynamic], PaymentContextType, java.util.List[CsvImport.Field], Array[Array[String]], Integer, PmtType, Integer, String, String, String, String, String, Boolean, Boolean, Integer, String, String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, paymentContext, columnFields, content, bankId, pmtType, folderId, templateName, firstExecution, nextExecution, lastExecution, executionInterval, saveRecipient, saveOriginator, converterFormatId, fileId, encoding) => (request, messages) => apply(form, paymentContext, columnFields, content, bankId, pmtType, folderId, templateName, firstExecution, nextExecution, lastExecution, executionInterval, saveRecipient, saveOriginator, converterFormatId, fileId, encoding)(request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
