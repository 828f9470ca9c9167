/*
 * The output is only two <tr> elements, so the caller must place it inside a table body. One local
 * helper builds both rows. It takes the labels from BankingApiMessages in the user's locale and
 * formats the values with the shared date and amount templates.
 */
package views.html.cm

import de.garvovio.banking.api.BankingApiMessages
import views.Utils
import views.html.{amount, date}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template7}

/**
 * Two rows of a statement's detail table: the opening balance and the closing balance, each with
 * its date and amount (coloured by sign unless colorize is false).
 */
object stmtdetailsbalancegroup extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[String, java.util.Date, java.math.BigDecimal, java.util.Date, java.math.BigDecimal, Boolean, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * colorize defaults to true, so callers that leave it out get colour classes on non-null
   * balances.
   */
  def apply(currency: String, openingDate: java.util.Date, openingBalance: java.math.BigDecimal, closingDate: java.util.Date, closingBalance: java.math.BigDecimal, colorize: Boolean = true)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Labels come from BankingApiMessages for the locale of the Java messages, not from Play's
    // messages files.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    // A null balance leaves the amount cell empty and adds no colour class, leaving the class as
    // "text-end ". A null date prints nothing, because the date template returns empty text for
    // null. For example, with colorize true and a balance of -12.50, the cell gets the class from
    // Utils.amountColor(-12.50).
    def row(label: String, d: java.util.Date, b: java.math.BigDecimal) = _display_(Seq[Any](
      format.raw("<tr><td>"), _display_(label), format.raw("</td><td>"), _display_(date(d)), format.raw("</td><td class=\"text-end "),
      _display_(if (colorize && b != null) Utils.amountColor(b) else ""), format.raw("\">"), _display_(if (b != null) amount(b, currency) else null), format.raw("</td></tr>")))
    // The opening row always comes first, then the closing row.
    _display_(Seq[Any](row(api("GeneralMessages.openingBalance"), openingDate, openingBalance), row(api("GeneralMessages.closingBalance"), closingDate, closingBalance)))
  }

  def render(currency: String, openingDate: java.util.Date, openingBalance: java.math.BigDecimal, closingDate: java.util.Date, closingBalance: java.math.BigDecimal, colorize: Boolean, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(currency, openingDate, openingBalance, closingDate, closingBalance, colorize)(messages)

  def f: (String, java.util.Date, java.math.BigDecimal, java.util.Date, java.math.BigDecimal, Boolean) => (play.i18n.Messages) => HtmlFormat.Appendable =
    (currency, openingDate, openingBalance, closingDate, closingBalance, colorize) => (messages) => apply(currency, openingDate, openingBalance, closingDate, closingBalance, colorize)(messages)

  def ref: this.type = this
}
