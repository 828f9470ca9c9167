/*
 * Renders the same statistics rows as stmtdetailscreditanddebittable, always stacked: eight rows,
 * the four credit figures before the four debit figures. It has no layout parameter of its own. It
 * calls the other template's package-private rows, so any change to those rows shows up here as
 * well.
 */
package views.html.cm

import de.garvovio.banking.api.BankingApiMessages
import views.Utils
import views.html.amount
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template11}

/**
 * Rows of a statement's detail table with the number, sum, largest and smallest amount of its
 * credits and of its debits. With usePositiveDebits the debit amounts are shown without sign.
 */
object stmtdetailscreditdebitgroup extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template11[String, Int, java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, Int, java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, Boolean, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(currency: String, countCredit: Int, sumCredit: java.math.BigDecimal, maxCredit: java.math.BigDecimal, minCredit: java.math.BigDecimal, countDebit: Int, sumDebit: java.math.BigDecimal, maxDebit: java.math.BigDecimal, minDebit: java.math.BigDecimal, usePositiveDebits: Boolean)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // false fixes the stacked layout; null amounts and usePositiveDebits are handled inside rows
    // exactly as for the other template.
    _display_(stmtdetailscreditanddebittable.rows(currency, countCredit, sumCredit, maxCredit, minCredit, countDebit, sumDebit, maxDebit, minDebit, usePositiveDebits, false))
  }

  /**
   * Template11 entry point taking every argument in one list; it only forwards to apply.
   */
  def render(currency: String, countCredit: Int, sumCredit: java.math.BigDecimal, maxCredit: java.math.BigDecimal, minCredit: java.math.BigDecimal, countDebit: Int, sumDebit: java.math.BigDecimal, maxDebit: java.math.BigDecimal, minDebit: java.math.BigDecimal, usePositiveDebits: Boolean, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(currency, countCredit, sumCredit, maxCredit, minCredit, countDebit, sumDebit, maxDebit, minDebit, usePositiveDebits)(messages)

  /**
   * Curried form of apply: the ten figures and flags first, then the messages.
   */
  def f: (String, Int, java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, Int, java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, Boolean) => (play.i18n.Messages) => HtmlFormat.Appendable =
    (currency, countCredit, sumCredit, maxCredit, minCredit, countDebit, sumDebit, maxDebit, minDebit, usePositiveDebits) => (messages) => apply(currency, countCredit, sumCredit, maxCredit, minCredit, countDebit, sumDebit, maxDebit, minDebit, usePositiveDebits)(messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
