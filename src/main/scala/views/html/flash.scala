package views.html

import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template2}

import scala.jdk.CollectionConverters._

/**
 * Shows the messages a controller hands to the page it renders directly (the same keys it would
 * otherwise put into the flash scope): success, info, warning and error hold message keys or
 * text, several lines separated by "\n"; the HTML variants hold markup.
 */
object flash extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[java.util.Map[String, String], MessagesProvider, HtmlFormat.Appendable] {

  private val kinds = Seq("success" -> "alert-success", "info" -> "alert-info", "warning" -> "alert-warning", "error" -> "alert-danger")

  def apply(flashMap: java.util.Map[String, String])(implicit messages: MessagesProvider): HtmlFormat.Appendable = {
    val map = if (flashMap == null) Map.empty[String, String] else flashMap.asScala.toMap
    _display_(for ((key, css) <- kinds) yield _display_(Seq[Any](
      _display_(map.get(key).filter(_ != null).map { text =>
        val lines = text.split("\n").toSeq
        _display_(Seq[Any](format.raw("\n<div class=\"alert " + css + "\" role=\"alert\">"),
          _display_(if (lines.size > 1) _display_(Seq[Any](format.raw("<ul>"), _display_(lines.map(l => _display_(Seq[Any](format.raw("<li>"), _display_(Messages(l)), format.raw("</li>"))))), format.raw("</ul>")))
          else _display_(Messages(text))),
          format.raw("</div>\n")))
      }.orNull),
      _display_(map.get("HTML" + key).filter(_ != null).map { markup =>
        _display_(Seq[Any](format.raw("\n<div class=\"alert " + css + "\" role=\"alert\">"), _display_(Html(markup)), format.raw("</div>\n")))
      }.orNull))))
  }

  def render(flashMap: java.util.Map[String, String], messages: MessagesProvider): HtmlFormat.Appendable = apply(flashMap)(messages)

  def f: (java.util.Map[String, String]) => MessagesProvider => HtmlFormat.Appendable = flashMap => messages => apply(flashMap)(messages)

  def ref: this.type = this
}
