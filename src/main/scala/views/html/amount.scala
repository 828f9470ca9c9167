package views.html

import play.api.i18n.MessagesProvider
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template3}
import views.Utils

/**
 * An amount with its currency, formatted for the user's language. A null amount gives an empty
 * text; an empty currency (the sums of a balance list) shows none.
 */
object amount extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[java.math.BigDecimal, Any, MessagesProvider, HtmlFormat.Appendable] {

  def apply(value: java.math.BigDecimal, currency: Any)(implicit messages: MessagesProvider): HtmlFormat.Appendable =
    _display_(if (value == null) "" else Utils.formatAmount(value, if (currency == null || currency.toString.isEmpty) null else currency.toString, messages.messages.lang.locale, true))

  def apply(value: java.math.BigDecimal, currency: Any, messages: MessagesProvider)(implicit d: DummyImplicit): HtmlFormat.Appendable = apply(value, currency)(messages)

  def render(value: java.math.BigDecimal, currency: Any, messages: MessagesProvider): HtmlFormat.Appendable = apply(value, currency)(messages)

  def f: (java.math.BigDecimal, Any) => MessagesProvider => HtmlFormat.Appendable = (value, currency) => messages => apply(value, currency)(messages)

  def ref: this.type = this
}
