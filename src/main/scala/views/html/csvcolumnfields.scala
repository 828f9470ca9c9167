/*
 * Renders the CSV import mapping as one block per field, in list order, followed by a preview
 * table. Separator entries render as a plain rule. The number of column choices comes from the
 * widest row of importData, and the first row supplies the headings shown in the option labels.
 * Selections and fixed values are read back from the form, so a form re-rendered after failed
 * validation keeps the user's choices and shows each field's error under it. The preview shows at
 * most the first ten rows, padding short or null rows with empty cells.
 */
package views.html

import controllers.util.CsvImport
import play.api.i18n.MessagesProvider
import play.core.j.PlayMagicForJava._
import play.data.Form
import scala.jdk.CollectionConverters._
import views.Utils.escapeNullsafe
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

/**
 * The assignment of CSV columns to the fields of an import: for each field the column holding
 * it (field id = column index from 0) or, when no column is chosen, a fixed value (field id +
 * "_fix"); below, the first rows of the file as a preview.
 */
object csvcolumnfields extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Form[_], java.util.List[CsvImport.Field], Array[Array[String]], MessagesProvider, HtmlFormat.Appendable] {

  def apply(form: Form[_], fields: java.util.List[CsvImport.Field], importData: Array[Array[String]])(implicit messages: MessagesProvider): HtmlFormat.Appendable = {
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The widest row sets the column count, and null rows count as 0. For example, rows of lengths
    // 3, 5 and null give 5. With null data the count is 0, so each column select offers only the
    // fixed-value option.
    val columns = if (importData == null) 0 else importData.map(r => if (r == null) 0 else r.length).foldLeft(0)(math.max)
    // The first row only labels the options; it is still listed in the preview as an ordinary row.
    val headline = if (importData != null && importData.nonEmpty && importData(0) != null) importData(0).toSeq else Nil
    // Through the field: a form filled with the defaults has its values there, not in rawData.
    def value(name: String) = form.field(name).value.orElse("")
    // The error message key is resolved and then escaped, because it is concatenated into raw
    // Html. d-block forces Bootstrap's invalid-feedback to show even though the select carries no
    // invalid state.
    def error(name: String) = if (form.error(name).isPresent) Html("<div class=\"invalid-feedback d-block\">" + escapeNullsafe(m(form.error(name).get.message)) + "</div>") else Html("")
    // Column numbers are shown from 1, with the heading appended when it is non-empty. For
    // example, index 0 with heading "Date" gives "1 (Date)", and index 4 beyond the headline gives
    // "5". The result is an argument to the csv.column message.
    def columnLabel(i: Int) = (i + 1).toString + (if (i < headline.size && headline(i) != null && headline(i).nonEmpty) " (" + headline(i) + ")" else "")
    _display_(Seq[Any](
      format.raw("<div class=\"bl-csv-columns\">"),
      _display_(for (f <- fields.asScala.toSeq) yield _display_(f.getType match {
        // A separator has no id and no inputs, only the rule.
        case CsvImport.FieldType.SEPARATOR => format.raw("<hr>")
        // The field type t is kept to choose the fixed-value control further down.
        case t =>
          // id is both the id and the name of the column select. Each option's value is the column
          // index, and an option is preselected when the form value equals it, so "2" selects the
          // third column. The empty first option means a fixed value is used, sent under id +
          // "_fix".
          val id = f.getFieldId
          // Mandatory fields get the bl-mandatory class and an asterisk. The label text comes from
          // BankingApiMessages in the user's locale.
          _display_(Seq[Any](format.raw("<div class=\"mb-3 row\"><label class=\"col-form-label col-sm-4 col-lg-3"), format.raw(if (f.isMandatory) " bl-mandatory" else ""),
            format.raw("\" for=\""), _display_(id), format.raw("\">"), _display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.messages.lang.locale, f.getTextKey)), format.raw(if (f.isMandatory) " *" else ""),
            format.raw("</label><div class=\"col-sm-8 col-lg-9\"><div class=\"input-group\"><select class=\"form-select bl-csv-column\" id=\""), _display_(id),
            format.raw("\" name=\""), _display_(id), format.raw("\"><option value=\"\">"), _display_(m("csv.fixedvalue")), format.raw("</option>"),
            _display_(for (i <- 0 until columns) yield _display_(Seq[Any](format.raw("<option value=\""), _display_(i), format.raw("\""),
              format.raw(if (value(id) == i.toString) " selected" else ""), format.raw(">"), _display_(m("csv.column", columnLabel(i))), format.raw("</option>")))),
            format.raw("</select>"),
            _display_(t match {
              // The options are pairs of value and label. Null options give an empty select, and
              // an option is preselected when the stored fixed value equals its value.
              case CsvImport.FieldType.COMBO => _display_(Seq[Any](format.raw("<select class=\"form-select bl-csv-fix\" name=\""), _display_(id + "_fix"), format.raw("\">"),
                _display_(Option(f.getOptions).map(_.toSeq).getOrElse(Nil).map { case (v, l) => _display_(Seq[Any](format.raw("<option value=\""), _display_(v), format.raw("\""),
                  format.raw(if (value(id + "_fix") == v) " selected" else ""), format.raw(">"), _display_(l), format.raw("</option>"))) }),
                format.raw("</select>")))
              // Offers empty, true and false; the empty choice stays selected unless the stored
              // fixed value is exactly "true" or "false".
              case CsvImport.FieldType.BOOLEAN => _display_(Seq[Any](format.raw("<select class=\"form-select bl-csv-fix\" name=\""), _display_(id + "_fix"), format.raw("\"><option value=\"\"></option><option value=\"true\""),
                format.raw(if (value(id + "_fix") == "true") " selected" else ""), format.raw(">"), _display_(m("general.yes")), format.raw("</option><option value=\"false\""),
                format.raw(if (value(id + "_fix") == "false") " selected" else ""), format.raw(">"), _display_(m("general.no")), format.raw("</option></select>")))
              // Any other type gets a free text input prefilled with the stored fixed value.
              case _ => _display_(Seq[Any](format.raw("<input type=\"text\" class=\"form-control bl-csv-fix\" name=\""), _display_(id + "_fix"), format.raw("\" value=\""),
                _display_(value(id + "_fix")), format.raw("\" placeholder=\""), _display_(m("csv.fixedvalue")), format.raw("\">")))
            }),
            format.raw("</div>"), error(id), format.raw("</div></div>")))
      })),
      format.raw("</div>"),
      _display_(if (importData != null && importData.nonEmpty) _display_(Seq[Any](format.raw("<h5 class=\"mt-3\">"), _display_(m("csv.preview")),
        format.raw("</h5><div class=\"table-responsive\"><table class=\"table table-sm table-bordered bl-csv-preview\"><thead><tr>"),
        _display_(for (i <- 0 until columns) yield _display_(Seq[Any](format.raw("<th>"), _display_(i + 1), format.raw("</th>")))),
        format.raw("</tr></thead><tbody>"),
        _display_(for (r <- importData.take(10).toSeq) yield _display_(Seq[Any](format.raw("<tr>"),
          _display_(for (i <- 0 until columns) yield _display_(Seq[Any](format.raw("<td>"), _display_(if (r != null && i < r.length) r(i) else ""), format.raw("</td>")))),
          format.raw("</tr>")))),
        format.raw("</tbody></table></div>"))) else null)))
  }

  /**
   * Template4 entry point taking every argument in one list; it only forwards to apply.
   */
  def render(form: Form[_], fields: java.util.List[CsvImport.Field], importData: Array[Array[String]], messages: MessagesProvider): HtmlFormat.Appendable = apply(form, fields, importData)(messages)

  /**
   * Curried form of apply: the form, fields and data first, then the messages provider.
   */
  def f: (Form[_], java.util.List[CsvImport.Field], Array[Array[String]]) => (MessagesProvider) => HtmlFormat.Appendable =
    (form, fields, importData) => (messages) => apply(form, fields, importData)(messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
