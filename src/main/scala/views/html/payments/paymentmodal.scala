/*
 * Renders one Bootstrap modal with the details of a single payment in an order, with id
 * payment_modal_<orderIndex>_<paymentIndex>. The header shows a 1-based position, and the footer
 * offers buttons that open the neighbouring payment's modal of the same order. Example: with
 * paymentCount 3 and paymentIndex 0 the title reads "1 / 3" and only a next button appears, aimed
 * at #payment_modal_<order>_1. At index 2 only a previous button appears, and with a count of 1
 * neither does. The caller renders one modal per payment so that these targets exist.
 */
package views.html.payments

import de.garvovio.banking.api.BankingApiMessages
import models.payments.PaymentHandler
import views.html.{amount, date}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * The details of one payment of an order to be signed (modal payment_modal_<order>_<payment>),
 * with buttons to the previous and next payment of the same order.
 */
object paymentmodal extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[PaymentHandler[_], Int, Int, Int, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(payment: PaymentHandler[_], orderIndex: Int, paymentIndex: Int, paymentCount: Int)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Field labels come from BankingApiMessages in the locale of the given messages, not from the
    // Play message files.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // One table row. Label and value go through _display_, so they are HTML-escaped, and a null
    // value renders as an empty cell.
    def row(label: String, value: Any) = _display_(Seq[Any](format.raw("<tr><th class=\"w-25\">"), _display_(label), format.raw("</th><td>"), _display_(value), format.raw("</td></tr>")))
    // Builds the selector of another payment's modal in the same order. It must match the id
    // pattern written at the top of the modal.
    def target(j: Int) = "#payment_modal_" + orderIndex + "_" + j
    // The amount is formatted only when present and is otherwise an empty string. The previous and
    // next buttons yield null when out of range, which renders as nothing.
    _display_(Seq[Any](
      format.raw("<div class=\"modal\" tabindex=\"-1\" id=\"payment_modal_"), _display_(orderIndex), format.raw("_"), _display_(paymentIndex), format.raw("\"><div class=\"modal-dialog modal-lg\"><div class=\"modal-content\"><div class=\"modal-header\"><h5 class=\"modal-title\">"),
      _display_(api("GeneralMessages.payment")), format.raw(" "), _display_(paymentIndex + 1), format.raw(" / "), _display_(paymentCount),
      format.raw("</h5><button type=\"button\" class=\"btn-close\" data-bs-dismiss=\"modal\"></button></div><div class=\"modal-body\"><table class=\"table table-sm\"><tbody>"),
      row(api("GeneralMessages.originator"), payment.getOriginator),
      row(api("GeneralMessages.account"), payment.getOriginatorAccount),
      row(api("GeneralMessages.recipient"), payment.getRecipient),
      row(api("GeneralMessages.accountNumberIban"), payment.getRecipientAccount),
      row(api("GeneralMessages.bankCodeBic"), payment.getRecipientBankcode),
      row(api("GeneralMessages.country"), payment.getRecipientCountry),
      row(api("GeneralMessages.executionDate"), date(payment.getExecutionDate)),
      row(api("GeneralMessages.amount"), if (payment.getAmount != null) amount(payment.getAmount, payment.getCurrencyCode) else ""),
      row(api("GeneralMessages.purpose"), payment.getPurpose),
      row(api("GeneralMessages.reference"), payment.getReference),
      format.raw("</tbody></table></div><div class=\"modal-footer\">"),
      _display_(if (paymentIndex > 0) _display_(Seq[Any](format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-toggle=\"modal\" data-bs-target=\""), _display_(target(paymentIndex - 1)), format.raw("\">"), _display_(m("general.previous")), format.raw("</button>"))) else null),
      _display_(if (paymentIndex < paymentCount - 1) _display_(Seq[Any](format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-toggle=\"modal\" data-bs-target=\""), _display_(target(paymentIndex + 1)), format.raw("\">"), _display_(m("general.next")), format.raw("</button>"))) else null),
      format.raw("<button type=\"button\" class=\"btn btn-primary\" data-bs-dismiss=\"modal\">"), _display_(m("general.close")), format.raw("</button></div></div></div></div>")))
  }

  /**
   * Positional entry point for Template5, passing messages explicitly.
   */
  def render(payment: PaymentHandler[_], orderIndex: Int, paymentIndex: Int, paymentCount: Int, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(payment, orderIndex, paymentIndex, paymentCount)(messages)

  /**
   * Curried form of apply, with messages supplied last.
   */
  def f: (PaymentHandler[_], Int, Int, Int) => (play.i18n.Messages) => HtmlFormat.Appendable =
    (payment, orderIndex, paymentIndex, paymentCount) => (messages) => apply(payment, orderIndex, paymentIndex, paymentCount)(messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
