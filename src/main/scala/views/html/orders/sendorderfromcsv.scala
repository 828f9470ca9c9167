/*
 * Page for mapping CSV columns to payment fields. apply renders breadcrumbs, an optional warning
 * that lists earlier sends, and one form whose action URL carries the upload's context: bank,
 * payment type name, order or file type, converter format, md5, file id, encoding and original
 * name. The column assignment comes from csvcolumnfields, fed with the form, the field list and
 * the parsed rows, so the post holds only the mapping and the CSRF token. render and f forward to
 * apply.
 */
package views.html.orders

import controllers.routes
import controllers.util.CsvImport
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.Send
import play.core.j.PlayMagicForJava._
import play.data.{DynamicForm, Form}
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template14}

/**
 * Sending payments from a CSV file: the columns of the file are assigned to the payment fields,
 * then the orders are built and prepared for signing (prepareSendFromCsvOrder). A file sent before
 * with the same content is pointed out.
 */
object sendorderfromcsv extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template14[Form[DynamicForm.Dynamic], java.util.List[CsvImport.Field], Array[Array[String]], Integer, String, String, Integer, String, String, java.util.Map[String, Send], String, String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * importData holds the parsed file as rows of cells. existingOrders maps a name, shown first in
   * each warning line, to an earlier Send; a null map and an empty map both mean no warning.
   */
  def apply(form: Form[DynamicForm.Dynamic], columnFields: java.util.List[CsvImport.Field], importData: Array[Array[String]], bankId: Integer, pmtTypeName: String, orderOrFileType: String, converterFormatId: Integer, md5: String, originalFileName: String, existingOrders: java.util.Map[String, Send], fileId: String, encoding: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    _display_(main(m("sent.sendcsv.title"), m("sent.sendcsv.lead"), Menu.Sent) {
      // The warning block appears only for a non-null, non-empty map, and each entry becomes one
      // list item. Its message receives, in this order, the key, the send time, the original send
      // type, the order number and the bank's display name. Otherwise null is displayed, which
      // adds nothing to the page.
      _display_(Seq[Any](
        breadcrumbs("sent.title" -> List('link -> routes.Sent.index()), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sendFile") -> List('link -> routes.Sent.sendFileForm()), m("sent.sendcsv.title") -> null),
        _display_(if (existingOrders != null && !existingOrders.isEmpty) _display_(Seq[Any](format.raw("<div class=\"alert alert-warning\" role=\"alert\" id=\"already_sent\"><ul class=\"mb-0\">"),
          _display_(for ((file, order) <- existingOrders.asScala.toSeq) yield _display_(Seq[Any](format.raw("<li>"),
            _display_(m("signorder.alreadysent.info.item", file, order.getSent, order.getOriginalSendType, order.getOrderNumber, order.getBank.getDisplayName)), format.raw("</li>")))),
          format.raw("</ul></div>"))) else null),
        helperForm(routes.Sent.prepareSendFromCsvOrder(bankId, pmtTypeName, orderOrFileType, converterFormatId, md5, fileId, encoding, originalFileName), 'id -> "send_csv_form") {
          // Abort leaves without posting and returns to the file upload form.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            csvcolumnfields(form, columnFields, importData),
            submitbutton("send_csv_submit", m("general.next"), 'icon -> "fa-chevron-right"),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Sent.sendFileForm().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>")))
        }))
    })
  }

  /**
   * Template14 entry point that takes request and messages as plain parameters and calls apply.
   */
  def render(form: Form[DynamicForm.Dynamic], columnFields: java.util.List[CsvImport.Field], importData: Array[Array[String]], bankId: Integer, pmtTypeName: String, orderOrFileType: String, converterFormatId: Integer, md5: String, originalFileName: String, existingOrders: java.util.Map[String, Send], fileId: String, encoding: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, columnFields, importData, bankId, pmtTypeName, orderOrFileType, converterFormatId, md5, originalFileName, existingOrders, fileId, encoding)(request, messages)

  /**
   * Curried form of apply: the twelve page arguments first, then request and messages.
   */
  def f: (Form[DynamicForm.Dynamic], java.util.List[CsvImport.Field], Array[Array[String]], Integer, String, String, Integer, String, String, java.util.Map[String, Send], String, String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, columnFields, importData, bankId, pmtTypeName, orderOrFileType, converterFormatId, md5, originalFileName, existingOrders, fileId, encoding) => (request, messages) => apply(form, columnFields, importData, bankId, pmtTypeName, orderOrFileType, converterFormatId, md5, originalFileName, existingOrders, fileId, encoding)(request, messages)

  def ref: this.type = this
}
