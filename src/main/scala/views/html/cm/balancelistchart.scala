package views.html.cm

import de.garvovio.banking.mt940.api.{EclipseFreeHelper, ValueBalancesDataProvider}
import de.garvovio.banking.database.vo.Account
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

/**
 * The balances of the balance list as a line chart: one line per account over the days of the
 * list (value balances, or booking balances when valueBalances is false).
 */
object balancelistchart extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Array[ValueBalancesDataProvider#Data], String, Boolean, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(data: Array[ValueBalancesDataProvider#Data], title: String, valueBalances: Boolean)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    val series = data.toSeq.filter(d => d.account != null && d.balances != null).map { d =>
      Account.getDefaultDisplayName(d.account) -> d.balances.toSeq.filter(b => b != null && b.getVauleDate != null).map(b => (b.getVauleDate: java.util.Date) -> EclipseFreeHelper.getBalance(b, valueBalances, false)) }
    balanceschart.chart(series, title)
  }

  def render(data: Array[ValueBalancesDataProvider#Data], title: String, valueBalances: Boolean, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(data, title, valueBalances)(messages)

  def f: (Array[ValueBalancesDataProvider#Data], String, Boolean) => (play.i18n.Messages) => HtmlFormat.Appendable =
    (data, title, valueBalances) => (messages) => apply(data, title, valueBalances)(messages)

  def ref: this.type = this
}
