package views.html

import controllers.Banks
import de.garvovio.banking.database.vo.{BankSettings, BankUser, User}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}
import views.Utils
import views.Utils.escapeNullsafe

/**
 * The icon and name of a bank, followed by an optional suffix. Given a user, the name is
 * followed by that user's bank user at this bank with its state.
 */
object bankiconandname extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[BankSettings, User, String, HtmlFormat.Appendable] {

  def apply(bank: BankSettings, user: User = null, suffix: String = null): HtmlFormat.Appendable = {
    _display_(if (bank == null) null else _display_(Seq[Any](
      format.raw("<span class=\"text-nowrap\">"),
      Html(s"""<img class="bl-bank-icon" alt="" src="${escapeNullsafe(Banks.getB64BankIcon(Banks.getBankIcon(bank)))}">&nbsp;"""),
      _display_(bank.getDisplayName),
      _display_(if (user != null) bankUser(bank, user) else null),
      _display_(if (suffix != null) _display_(Seq[Any](format.raw(" "), _display_(suffix))) else null),
      format.raw("</span>"))))
  }

  def render(bank: BankSettings, user: User, suffix: String): HtmlFormat.Appendable = apply(bank, user, suffix)

  def f: (BankSettings, User, String) => HtmlFormat.Appendable = (bank, user, suffix) => apply(bank, user, suffix)

  def ref: this.type = this

  private def bankUser(bank: BankSettings, user: User): Html = {
    val bu: BankUser = BankUser.findBankUser(bank, user)
    if (bu == null) null else Html(" (" + Utils.getBankUserIconAndName(bu).body + ")")
  }
}
