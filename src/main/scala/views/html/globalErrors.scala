package views.html

import play.api.i18n.{Messages, MessagesProvider}
import play.data.validation.ValidationError
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template2}

import scala.jdk.CollectionConverters._

/**
 * The errors of a form that belong to no field, as one alert. Each error is a message key with
 * its arguments; the texts are HTML (the EBICS errors come as web text). Nothing is shown when there are none.
 */
object globalErrors extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[java.util.List[ValidationError], MessagesProvider, HtmlFormat.Appendable] {

  def apply(errors: java.util.List[ValidationError])(implicit messages: MessagesProvider): HtmlFormat.Appendable = {
    val list = if (errors == null) Nil else errors.asScala.toSeq
    _display_(if (list.isEmpty) null else _display_(Seq[Any](
      format.raw("\n<div class=\"alert alert-danger bl-global-errors\" role=\"alert\">\n"),
      _display_(if (list.size == 1) _display_(Seq[Any](format.raw(message(list.head))))
      else _display_(Seq[Any](format.raw("<ul>"), _display_(list.map(e => _display_(Seq[Any](format.raw("<li>"), format.raw(message(e)), format.raw("</li>"))))), format.raw("</ul>")))),
      format.raw("\n</div>\n"))))
  }

  def apply(errors: java.util.List[ValidationError], messages: MessagesProvider)(implicit d: DummyImplicit): HtmlFormat.Appendable = apply(errors)(messages)

  def render(errors: java.util.List[ValidationError], messages: MessagesProvider): HtmlFormat.Appendable = apply(errors)(messages)

  def f: (java.util.List[ValidationError]) => MessagesProvider => HtmlFormat.Appendable = errors => messages => apply(errors)(messages)

  def ref: this.type = this

  private def message(error: ValidationError)(implicit messages: MessagesProvider): String =
    if (error.messages.isEmpty) "" else Messages(error.messages.asScala.toSeq, error.arguments.asScala.toSeq: _*)
}
