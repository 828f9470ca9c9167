/*
 * Turns a statement's credit and debit figures into table rows. apply only delegates to rows,
 * which is package-private so that stmtdetailscreditdebitgroup can reuse it. Each figure becomes a
 * pair of a label and a value. Without sideBySide the pairs come out as eight rows, credits first.
 * With sideBySide, credits are zipped with debits into four rows of four cells.
 */
package views.html.cm

import de.garvovio.banking.api.BankingApiMessages
import views.Utils
import views.html.amount
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template12}

/**
 * The credit and debit figures of a statement (number, sum, largest, smallest) as table rows, the
 * debits below the credits or, with sideBySide, credits and debits in one row each.
 */
object stmtdetailscreditanddebittable extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template12[String, Int, java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, Int, java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, Boolean, Boolean, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * sideBySide defaults to false, giving the stacked layout of eight rows.
   */
  def apply(currency: String, countCredit: Int, sumCredit: java.math.BigDecimal, maxCredit: java.math.BigDecimal, minCredit: java.math.BigDecimal, countDebit: Int, sumDebit: java.math.BigDecimal, maxDebit: java.math.BigDecimal, minDebit: java.math.BigDecimal, usePositiveDebits: Boolean, sideBySide: Boolean = false)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    _display_(rows(currency, countCredit, sumCredit, maxCredit, minCredit, countDebit, sumDebit, maxDebit, minDebit, usePositiveDebits, sideBySide))
  }

  def render(currency: String, countCredit: Int, sumCredit: java.math.BigDecimal, maxCredit: java.math.BigDecimal, minCredit: java.math.BigDecimal, countDebit: Int, sumDebit: java.math.BigDecimal, maxDebit: java.math.BigDecimal, minDebit: java.math.BigDecimal, usePositiveDebits: Boolean, sideBySide: Boolean, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(currency, countCredit, sumCredit, maxCredit, minCredit, countDebit, sumDebit, maxDebit, minDebit, usePositiveDebits, sideBySide)(messages)

  /**
   * Does all the rendering for both templates, so a change here changes
   * stmtdetailscreditdebitgroup too.
   */
  private[cm] def rows(currency: String, countCredit: Int, sumCredit: java.math.BigDecimal, maxCredit: java.math.BigDecimal, minCredit: java.math.BigDecimal, countDebit: Int, sumDebit: java.math.BigDecimal, maxDebit: java.math.BigDecimal, minDebit: java.math.BigDecimal, usePositiveDebits: Boolean, sideBySide: Boolean)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    // Only debit amounts pass through here: with usePositiveDebits, -250.00 becomes 250.00. null
    // stays null, and credits are never altered.
    def debit(b: java.math.BigDecimal) = if (b != null && usePositiveDebits) b.abs else b
    // A null amount renders nothing, leaving its cell blank. Otherwise the colour class comes from
    // the value actually shown, so with usePositiveDebits a debit is coloured by its absolute
    // value.
    def money(b: java.math.BigDecimal): HtmlFormat.Appendable = if (b == null) HtmlFormat.empty else
      _display_(Seq[Any](format.raw("<span class=\""), _display_(Utils.amountColor(b)), format.raw("\">"), _display_(amount(b, currency)), format.raw("</span>")))
    // The counts are plain Ints, shown without colour or currency. The order count, sum, largest,
    // smallest must match the debits list, because the side-by-side layout pairs entries by
    // position.
    val credits = Seq[(String, Any)](api("GeneralMessages.stmt.countCredits") -> countCredit, api("GeneralMessages.stmt.sumCredits") -> money(sumCredit),
      api("GeneralMessages.stmt.maxCredit") -> money(maxCredit), api("GeneralMessages.stmt.minCredit") -> money(minCredit))
    val debits = Seq[(String, Any)](api("GeneralMessages.stmt.countDebits") -> countDebit, api("GeneralMessages.stmt.sumDebits") -> money(debit(sumDebit)),
      api("GeneralMessages.stmt.maxDebit") -> money(debit(maxDebit)), api("GeneralMessages.stmt.minDebit") -> money(debit(minDebit)))
    // Two cells per pair: the label, then the value aligned right.
    def cells(c: (String, Any)) = Seq[Any](format.raw("<td>"), _display_(c._1), format.raw("</td><td class=\"text-end\">"), _display_(c._2), format.raw("</td>"))
    // Both lists have four entries, so zip loses nothing. For example, the first row holds the
    // credit count and then the debit count. The stacked branch lists all credits before all
    // debits.
    if (sideBySide) _display_(credits.zip(debits).map { case (c, d) => _display_(Seq[Any](format.raw("<tr>")) ++ cells(c) ++ cells(d) ++ Seq[Any](format.raw("</tr>"))) })
    else _display_((credits ++ debits).map(c => _display_(Seq[Any](format.raw("<tr>")) ++ cells(c) ++ Seq[Any](format.raw("</tr>")))))
  }

  def f: (String, Int, java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, Int, java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, Boolean, Boolean) => (play.i18n.Messages) => HtmlFormat.Appendable =
    (currency, countCredit, sumCredit, maxCredit, minCredit, countDebit, sumDebit, maxDebit, minDebit, usePositiveDebits, sideBySide) => (messages) => apply(currency, countCredit, sumCredit, maxCredit, minCredit, countDebit, sumDebit, maxDebit, minDebit, usePositiveDebits, sideBySide)(messages)

  def ref: this.type = this
}
