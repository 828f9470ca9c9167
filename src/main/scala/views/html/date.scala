package views.html

import play.api.i18n.MessagesProvider
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template2}
import views.Utils

/**
 * A Date in the pattern of the user's language, the same date pattern the date pickers use.
 * A null date gives an empty text.
 */
object date extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[java.util.Date, MessagesProvider, HtmlFormat.Appendable] {

  def apply(value: java.util.Date)(implicit messages: MessagesProvider): HtmlFormat.Appendable = {
    _display_(if (value == null) "" else {
      val locale = messages.messages.lang.locale
      new java.text.SimpleDateFormat(Utils.getJavaDatePickerFormat(locale).toPattern + "", locale).format(value)
    })
  }

  def apply(value: java.util.Date, messages: MessagesProvider)(implicit d: DummyImplicit): HtmlFormat.Appendable = apply(value)(messages)

  def render(value: java.util.Date, messages: MessagesProvider): HtmlFormat.Appendable = apply(value)(messages)

  def f: (java.util.Date) => MessagesProvider => HtmlFormat.Appendable = value => messages => apply(value)(messages)

  def ref: this.type = this
}
