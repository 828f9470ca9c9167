package views.html

import controllers.routes
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}
import views.Utils.escapeNullsafe

/**
 * Script tag for a file under public/javascripts. The parameters of the page script travel as
 * data attributes of the tag: a pair ("params", x) becomes data-params="x". A script finds its
 * own tag through document.currentScript or through the id.
 *
 * The pages pass the parameters in several forms: as further pairs after the id, in a second
 * argument list, or by name (args, params, jsParams, dataAttributes, data) as one pair or a
 * sequence of pairs. Every form ends in the same tag. A tag is Html, and applying it to more
 * pairs gives the tag with those pairs added.
 */
object javascript extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[String, String, Array[(Any, Any)], HtmlFormat.Appendable] {

  /** The rendered tag; applying it to pairs adds them as data attributes. */
  class ScriptTag(file: String, id: String, params: Seq[(Any, Any)]) extends Html(tag(file, id, params)) with ShownAsHtml {
    def apply(more: (Any, Any)*): Html = new ScriptTag(file, id, params ++ more)
  }

  def apply(file: String): ScriptTag = new ScriptTag(file, null, Nil)

  def apply(file: String, id: String): ScriptTag = new ScriptTag(file, id, Nil)

  def apply(file: String, id: String, params: (Any, Any)*): ScriptTag = new ScriptTag(file, id, params.filter(_ != null))

  def apply(file: String, id: String, params: scala.collection.Seq[(Any, Any)]): ScriptTag = new ScriptTag(file, id, pairs(params))

  def apply(file: String, id: String, args: (Any, Any)): ScriptTag = new ScriptTag(file, id, pairs(args))

  def apply(file: String, id: String, jsParams: Product2[Any, Any]): ScriptTag = new ScriptTag(file, id, Seq(jsParams._1 -> jsParams._2))

  def apply(file: String, id: String, dataAttributes: Iterable[(Any, Any)]): ScriptTag = new ScriptTag(file, id, pairs(dataAttributes))

  def apply(file: String, id: String, data: Any): ScriptTag = new ScriptTag(file, id, pairs(data))

  def render(file: String, id: String, args: Array[(Any, Any)]): HtmlFormat.Appendable = apply(file, id, args.toIndexedSeq: _*)

  def f: (String, String, Array[(Any, Any)]) => HtmlFormat.Appendable = (file, id, args) => render(file, id, args)

  def ref: this.type = this

  private def pairs(value: Any): Seq[(Any, Any)] = value match {
    case null => Nil
    case p: (_, _) => Seq(p)
    case m: java.util.Map[_, _] =>
      import scala.jdk.CollectionConverters._
      m.asScala.toSeq
    case s: scala.collection.Iterable[_] => s.toSeq.flatMap(pairs)
    case other => Seq("params" -> other)
  }

  private def key(k: Any): String = k match {
    case s: Symbol => s.name
    case other => String.valueOf(other)
  }

  private def tag(file: String, id: String, params: Seq[(Any, Any)]): String = {
    val sb = new StringBuilder("<script src=\"")
    sb.append(escapeNullsafe(routes.Assets.versioned("javascripts/" + file).url))
    sb.append('"')
    if (id != null) sb.append(" id=\"").append(escapeNullsafe(id)).append('"')
    for ((k, v) <- params if k != null) {
      sb.append(" data-").append(escapeNullsafe(key(k))).append("=\"").append(escapeNullsafe(v)).append('"')
    }
    sb.append("></script>")
    sb.toString
  }
}

/**
 * Html of a subclass that a template shows unescaped. Twirl's _display_ passes only instances of
 * exactly Html through as markup and escapes any other object's text, but shows a Seq by its
 * elements: as a Seq of its own markup, the subclass is shown as markup wherever it is displayed.
 */
trait ShownAsHtml extends scala.collection.immutable.Seq[Html] { this: Html =>
  def apply(i: Int): Html = Html(body)
  def length: Int = 1
  def iterator: Iterator[Html] = Iterator(Html(body))
  override def toString: String = body
}
