package views.html

import controllers.Banks
import de.garvovio.banking.database.vo.BankSettings
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}
import views.Utils.escapeNullsafe

/**
 * The icon of a bank followed by a text. With iconOnly the bank's name is left out of the text
 * and only given as the icon's tooltip; otherwise the name precedes the text.
 */
object bankicon extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[BankSettings, Boolean, Html, HtmlFormat.Appendable] {

  def apply(bank: BankSettings, iconOnly: Boolean, text: Html): HtmlFormat.Appendable = {
    val name = if (bank == null) "" else bank.getDisplayName
    _display_(Seq[Any](
      _display_(if (bank != null) Html(s"""<img class="bl-bank-icon" alt="" title="${escapeNullsafe(name)}" src="${escapeNullsafe(Banks.getB64BankIcon(Banks.getBankIcon(bank)))}">""") else null),
      _display_(if (!iconOnly && name != null && name.nonEmpty) _display_(Seq[Any](format.raw("&nbsp;"), _display_(name))) else null),
      _display_(if (text != null && text.body.nonEmpty) _display_(Seq[Any](format.raw("&nbsp;"), _display_(text))) else null)))
  }

  def render(bank: BankSettings, iconOnly: Boolean, text: Html): HtmlFormat.Appendable = apply(bank, iconOnly, text)

  def f: (BankSettings, Boolean, Html) => HtmlFormat.Appendable = (bank, iconOnly, text) => apply(bank, iconOnly, text)

  def ref: this.type = this
}
