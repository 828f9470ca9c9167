/*
 * Renders step two of importing recipients or SEPA mandates from a CSV file, where the user
 * assigns the file's columns to recipient fields. The page's form posts to importFileStore, with
 * the payment type, tenant, file id and mandates flag in the target route. csvcolumnfields builds
 * the column choices from the given fields and the parsed rows in importData. The csvimport.js
 * script gets a websocket URL for csvImportController, the file id and the form's id, so that it
 * can work on this form for the same file. render and f only forward to apply.
 */
package views.html.payments

import controllers.routes
import controllers.util.CsvImport
import play.core.j.PlayMagicForJava._
import play.data.{DynamicForm, Form}
import play.mvc.Http
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template9}

/**
 * Importing recipients, step two: the columns of the file are assigned to the recipient fields
 * and the recipients are stored (importFileStore).
 */
object recipientsimportcolumns extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template9[Form[DynamicForm.Dynamic], Integer, String, String, java.util.List[CsvImport.Field], Array[Array[String]], Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[DynamicForm.Dynamic], tenantId: Integer, paymentType: String, fileId: String, columnFields: java.util.List[CsvImport.Field], importData: Array[Array[String]], mandates: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // m resolves a key through Play's Scala Messages, reached from the implicit Java Messages
    // through the PlayMagicForJava implicit conversion; it is used for this application's own
    // keys.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    val title = m(if (mandates) "mandates.import" else "recipients.import")
    // The mandates flag picks the title key, the active menu entry and, below, the first
    // breadcrumb and the abort link, so one template serves both imports.
    _display_(main(title, m("recipients.import.columns.lead"), if (mandates) Menu.SepaMandates else Menu.Recipients) {
      _display_(Seq[Any](
        breadcrumbs((if (mandates) "mandates" else "recipients") -> List('link -> routes.Recipients.index(mandates)), title -> List('link -> routes.Recipients.importFile(mandates)), m("recipients.import.columns") -> null),
        javascript("csvimport.js", "csvimport_js", "wsurl" -> views.Utils.webSocketUrl(routes.Recipients.csvImportController(), request), "fileid" -> fileId, "form" -> "recipients_columns_form"),
        helperForm(routes.Recipients.importFileStore(paymentType, tenantId, fileId, mandates), 'id -> "recipients_columns_form") {
          // The form id "recipients_columns_form" is the same value that is handed to csvimport.js
          // as "form", so the two must be changed together; the abort link leaves the import and
          // goes back to the recipient or mandate list.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            csvcolumnfields(form, columnFields, importData),
            submitbutton("recipients_columns_submit", m("general.import"), 'icon -> "fa-file-import"),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Recipients.index(mandates).url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>")))
        }))
    })
  }

  /**
   * Twirl's render entry point, taking the implicit request and messages as plain parameters.
   */
  def render(form: Form[DynamicForm.Dynamic], tenantId: Integer, paymentType: String, fileId: String, columnFields: java.util.List[CsvImport.Field], importData: Array[Array[String]], mandates: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, tenantId, paymentType, fileId, columnFields, importData, mandates)(request, messages)

  /**
   * The same template as a curried function, first the data and then the implicits.
   */
  def f: (Form[DynamicForm.Dynamic], Integer, String, String, java.util.List[CsvImport.Field], Array[Array[String]], Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, tenantId, paymentType, fileId, columnFields, importData, mandates) => (request, messages) => apply(form, tenantId, paymentType, fileId, columnFields, importData, mandates)(request, messages)

  def ref: this.type = this
}
