/*
 * Renders a span that holds an optional bank icon and the account's default display name. The icon
 * is an inline image built from the bank's icon. The wrapping span's class depends on noBreak.
 */
package views.html

import controllers.Banks
import de.garvovio.banking.database.vo.Account
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}
import views.Utils.escapeNullsafe

/**
 * The icon of an account's bank and the account's display name. With withIcon false only the
 * name is shown; noBreak keeps both on one line.
 */
object bankiconandaccount extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[Account, Boolean, Boolean, HtmlFormat.Appendable] {

  def apply(account: Account, withIcon: Boolean = true, noBreak: Boolean = false): HtmlFormat.Appendable = {
    // A null account renders nothing. If the account has no bank, or withIcon is false, only the
    // name appears. The &nbsp; sits inside the icon HTML, so the name then has no leading space.
    _display_(if (account == null) null else _display_(Seq[Any](
      format.raw(if (noBreak) "<span class=\"text-nowrap\">" else "<span>"),
      _display_(if (withIcon && account.getBank != null)
        Html(s"""<img class="bl-bank-icon" alt="" title="${escapeNullsafe(account.getBank.getDisplayName)}" src="${escapeNullsafe(Banks.getB64BankIcon(Banks.getBankIcon(account.getBank)))}">&nbsp;""")
      else null),
      _display_(Account.getDefaultDisplayName(account)),
      format.raw("</span>"))))
  }

  /**
   * Unlike apply, render and f take all three arguments, with no defaults.
   */
  def render(account: Account, withIcon: Boolean, noBreak: Boolean): HtmlFormat.Appendable = apply(account, withIcon, noBreak)

  def f: (Account, Boolean, Boolean) => HtmlFormat.Appendable = (account, withIcon, noBreak) => apply(account, withIcon, noBreak)

  def ref: this.type = this
}
