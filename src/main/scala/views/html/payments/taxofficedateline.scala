package views.html.payments

import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.format.sepa.at.{AustrianFeeItem, AustrianFeeMessage}
import de.garvovio.format.sepa.at.AustrianFeeTypeProvider.DateType
import de.garvovio.util.PaymentUtils
import java.text.SimpleDateFormat
import scala.jdk.CollectionConverters._
import models.TaxOfficePaymentForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}

/**
 * One period of an Austrian tax office payment (datelines[index]): the kind of period, its
 * month, quarter, year or date, and per fee its type (of that kind of period), amount and credit or arrear. The row with
 * index "XXXX" is the template from which taxofficepayment.js adds new rows. A period already entered or stored comes as
 * feeMessage (the form model keeps no datelines after validating): its fields are shown from it.
 */
object taxofficedateline extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[String, Form[TaxOfficePaymentForm], Option[AustrianFeeMessage], Boolean, Array[(Symbol, Any)], FieldConstructor, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(index: String, form: Form[TaxOfficePaymentForm], feeMessage: Option[AustrianFeeMessage], editable: Boolean, args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = getString(messages.lang.locale, key)
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'disabled -> true
    def f(name: String) = form("datelines[" + index + "]." + name)
    val period = feeMessage.map(periodFields(_, messages.lang.locale)).getOrElse(Map.empty[String, String])
    def v(name: String): (Symbol, Any) = 'value -> period.getOrElse(name, null)
    val datetype = period.get("datetype").orElse(f("datetype").value).getOrElse(DateType.values.head.name)
    val items: Seq[AustrianFeeItem] = feeMessage.map(_.getFeeItems.asScala.toSeq).getOrElse(Seq(null))
    _display_(Seq[Any](
      format.raw("<div class=\"card mb-2 bl-taxoffice-dateline"), format.raw(if (index == "XXXX") " d-none bl-dateline-template" else ""), format.raw("\" data-dateline-index=\""), _display_(index), format.raw("\"><div class=\"card-body\">"),
      select(f("datetype"), TaxOfficePaymentForm.dateTypeOptions(messages), ('_label -> api("GeneralMessages.period")) +: args :+ lock :+ v("datetype"): _*),
      select(f("month1"), TaxOfficePaymentForm.monthOptions(messages), '_label -> api("GeneralMessages.month"), lock, v("month1")),
      select(f("month2"), TaxOfficePaymentForm.monthOptions(messages), '_label -> "", lock, v("month2")),
      select(f("quarter"), TaxOfficePaymentForm.quarterOptions(messages), '_label -> api("GeneralMessages.quarter"), lock, v("quarter")),
      number(f("year"), '_label -> api("GeneralMessages.year"), 'min -> 2000, 'max -> 2100, lock, v("year")),
      text(f("date"), '_label -> api("GeneralMessages.date"), lock, v("date")),
      _display_(for ((item, j) <- items.zipWithIndex) yield {
        def fee(name: String) = form("datelines[" + index + "].feelines[" + j + "]." + name)
        _display_(Seq[Any](format.raw("<div class=\"bl-taxoffice-feeline\">"),
          // one fee type field per kind of period, named as the form reads it (feetype_<kind>); taxofficepayment.js
          // shows the one of the period's kind
          _display_(for (dt <- DateType.values.toSeq) yield select(fee("feetype_" + dt.name),
            TaxOfficePaymentForm.feeTypeOptions(dt), '_label -> api("GeneralMessages.feeType"), '_class -> ("bl-feetype bl-feetype-" + dt.name),
            '_hidden -> (dt.name != datetype), lock, 'value -> (if (item != null && dt.name == datetype) item.getFeeType.getCode else null))),
          text(fee("amount"), '_label -> api("GeneralMessages.amount"), lock, 'class -> "text-end",
            'value -> (if (item != null) PaymentUtils.formatBigDecimal(item.getSignedAmount.abs, messages.lang.locale, 2) else null)),
          select(fee("creditordebit"), Seq("debit" -> messages.at("taxofficepayment.arrear"), "credit" -> messages.at("taxofficepayment.credit")),
            '_label -> "", lock, 'value -> (if (item != null) (if (item.getSignedAmount.signum < 0) "credit" else "debit") else null)),
          format.raw("</div>")))
      }),
      format.raw("</div></div>")))
  }

  private val Year = """(\d{4})""".r
  private val Month = """(\d{4})/(\d\d)""".r
  private val Range = """(\d{4})/(\d\d)-(\d\d)""".r
  private val Day = """\d\d\.\d\d\.\d{4}""".r

  /**
   * The fields of a period read back from its text as FeeMessageDate writes it ("2024", "2024/01", "2024/01-03",
   * "2024/01-12", "31.01.2024"). A range is the months of a year or a quarter where its fee types are declared for
   * that kind, else an interval; each writes the same text again.
   */
  private def periodFields(message: AustrianFeeMessage, locale: java.util.Locale): Map[String, String] = {
    def declared(dt: DateType) = message.getFeeItems.asScala.forall(i => TaxOfficePaymentForm.FEE_TYPE_PROVIDER.getFeeType(i.getFeeType.getCode, dt) != null)
    message.getDateInfo match {
      case Year(y) => Map("datetype" -> "YEAR", "year" -> y)
      case Month(y, m) => Map("datetype" -> "MONTH", "year" -> y, "month1" -> m)
      case Range(y, "01", "12") if declared(DateType.YEAR_01_12) => Map("datetype" -> "YEAR_01_12", "year" -> y)
      case Range(y, m1, m2) if m1.toInt % 3 == 1 && m2.toInt == m1.toInt + 2 && declared(DateType.QUARTER) =>
        Map("datetype" -> "QUARTER", "year" -> y, "quarter" -> (m1 + "/" + m2))
      case Range(y, m1, m2) => Map("datetype" -> "INTERVAL", "year" -> y, "month1" -> m1, "month2" -> m2)
      case d @ Day() => Map("datetype" -> "DATE", "date" -> _root_.views.Utils.getJavaDatePickerFormat(locale).format(new SimpleDateFormat("dd.MM.yyyy").parse(d)))
      case _ => Map.empty
    }
  }

  def render(index: String, form: Form[TaxOfficePaymentForm], feeMessage: Option[AustrianFeeMessage], editable: Boolean, args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(index, form, feeMessage, editable, args.toIndexedSeq: _*)(fieldConstructor, request, messages)

  def f: (String, Form[TaxOfficePaymentForm], Option[AustrianFeeMessage], Boolean, Array[(Symbol, Any)]) => (FieldConstructor, Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (index, form, feeMessage, editable, args) => (fieldConstructor, request, messages) => apply(index, form, feeMessage, editable, args.toIndexedSeq: _*)(fieldConstructor, request, messages)

  def ref: this.type = this
}
