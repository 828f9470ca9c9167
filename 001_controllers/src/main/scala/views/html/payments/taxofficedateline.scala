package views.html.payments

import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.format.sepa.at.AustrianFeeMessage
import de.garvovio.format.sepa.at.AustrianFeeTypeProvider.DateType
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
 * month, quarter, year or date, the fee type of that kind of period and the amount. The row with index "XXXX" is the
 * template from which taxofficepayment.js adds new rows.
 */
object taxofficedateline extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[String, Form[TaxOfficePaymentForm], Option[AustrianFeeMessage], Boolean, Array[(Symbol, Any)], FieldConstructor, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(index: String, form: Form[TaxOfficePaymentForm], feeMessage: Option[AustrianFeeMessage], editable: Boolean, args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = getString(messages.lang.locale, key)
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'disabled -> true
    def f(name: String) = form("datelines[" + index + "]." + name)
    _display_(Seq[Any](
      format.raw("<div class=\"card mb-2 bl-taxoffice-dateline"), format.raw(if (index == "XXXX") " d-none bl-dateline-template" else ""), format.raw("\" data-dateline-index=\""), _display_(index), format.raw("\"><div class=\"card-body\">"),
      select(f("datetype"), TaxOfficePaymentForm.dateTypeOptions(messages), ('_label -> api("GeneralMessages.period")) +: args :+ lock: _*),
      select(f("month1"), TaxOfficePaymentForm.monthOptions(messages), '_label -> api("GeneralMessages.month"), lock),
      select(f("month2"), TaxOfficePaymentForm.monthOptions(messages), '_label -> "", lock),
      select(f("quarter"), TaxOfficePaymentForm.quarterOptions(messages), '_label -> api("GeneralMessages.quarter"), lock),
      number(f("year"), '_label -> api("GeneralMessages.year"), 'min -> 2000, 'max -> 2100, lock),
      text(f("date"), '_label -> api("GeneralMessages.date"), lock),
      // one fee type field per kind of period, named as the form reads it (feetype_<kind>); taxofficepayment.js
      // shows the one of the period's kind
      _display_(for (dt <- DateType.values.toSeq) yield select(form("datelines[" + index + "].feelines[0].feetype_" + dt.name),
        TaxOfficePaymentForm.feeTypeOptions(dt), '_label -> api("GeneralMessages.feeType"), '_class -> ("bl-feetype bl-feetype-" + dt.name),
        '_hidden -> (dt.name != f("datetype").value.getOrElse(DateType.values.head.name)), lock)),
      text(form("datelines[" + index + "].feelines[0].amount"), '_label -> api("GeneralMessages.amount"), lock, 'class -> "text-end"),
      format.raw("</div></div>")))
  }

  def render(index: String, form: Form[TaxOfficePaymentForm], feeMessage: Option[AustrianFeeMessage], editable: Boolean, args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(index, form, feeMessage, editable, args.toIndexedSeq: _*)(fieldConstructor, request, messages)

  def f: (String, Form[TaxOfficePaymentForm], Option[AustrianFeeMessage], Boolean, Array[(Symbol, Any)]) => (FieldConstructor, Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (index, form, feeMessage, editable, args) => (fieldConstructor, request, messages) => apply(index, form, feeMessage, editable, args.toIndexedSeq: _*)(fieldConstructor, request, messages)

  def ref: this.type = this
}
