/*
 * Builds a Bootstrap breadcrumb list from pairs of label and options. Both apply overloads and
 * render funnel into trail, which drops null pairs, turns each option value into a symbol map with
 * options, and renders each label with label. An entry with dropdownItems becomes a dropdown, one
 * with a non-null link becomes a link, and any other entry is plain text.
 */
package views.html

import de.garvovio.banking.api.BankingApiMessages
import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template2}
import views.Utils.escapeNullsafe

/**
 * The breadcrumb trail above a page. Each entry is a label and its options: 'link makes it a
 * link, 'dropdownItems (an array of option lists with '_label, 'link, 'image and 'class) turns it
 * into a dropdown, and no options (null) marks the current page. A label is a message key; keys
 * starting with "GeneralMessages." come from the banking messages, as in the main menu.
 */
object breadcrumbs extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[Array[(Any, Any)], MessagesProvider, HtmlFormat.Appendable] {

  def apply(items: (Any, Any)*)(implicit messages: MessagesProvider): HtmlFormat.Appendable = trail(items)

  def apply(items: scala.collection.Seq[(Any, Any)])(implicit messages: MessagesProvider): HtmlFormat.Appendable = trail(items.toSeq)

  def render(items: Array[(Any, Any)], messages: MessagesProvider): HtmlFormat.Appendable = trail(items.toIndexedSeq)(messages)

  def f: (Array[(Any, Any)]) => MessagesProvider => HtmlFormat.Appendable = items => messages => render(items, messages)

  def ref: this.type = this

  /**
   * Html labels pass through unescaped, while strings go through a message lookup and are escaped.
   * Play's Messages falls back to the key itself when no message exists, so plain names such as a
   * bank's display name show as given.
   */
  private def label(key: Any)(implicit messages: MessagesProvider): Html = key match {
    case null => Html("")
    case h: Html => h
    case s: String if s.startsWith("GeneralMessages.") =>
      HtmlFormat.escape(BankingApiMessages.getString(messages.messages.lang.locale, s))
    case s => HtmlFormat.escape(Messages(s.toString))
  }

  /**
   * Keeps only pairs whose key is a Symbol; e.g. List('link -> "/x", "a" -> 1) gives Map('link ->
   * "/x"). With a repeated key, toMap keeps the last value.
   */
  private def options(value: Any): Map[Symbol, Any] = value match {
    case null => Map.empty
    case a: Array[_] => options(a.toSeq)
    case s: scala.collection.Iterable[_] => s.collect { case (k: Symbol, v) => k -> v }.toMap
    case _ => Map.empty
  }

  private def trail(items: Seq[(Any, Any)])(implicit messages: MessagesProvider): HtmlFormat.Appendable = {
    // Nulls are removed before indexing, so the last non-null entry counts as the last one.
    val entries = items.filter(_ != null)
    _display_(Seq[Any](format.raw("\n<nav aria-label=\"breadcrumb\">\n    <ol class=\"breadcrumb\">\n"),
      _display_(for (((key, value), index) <- entries.zipWithIndex) yield {
        val opts = options(value)
        // An entry is active when it has no options or is last, but it gets aria-current only when
        // it has no options. A last entry with a link therefore stays a link that is marked
        // active.
        val last = index == entries.size - 1
        _display_(Seq[Any](
          format.raw("        <li class=\"breadcrumb-item"),
          _display_(if (opts.isEmpty || last) Html(" active") else null),
          format.raw("\""), _display_(if (opts.isEmpty) Html(" aria-current=\"page\"") else null), format.raw(">"),
          _display_(opts.get('dropdownItems) match {
            // The dropdown check comes before the link check, so an entry with both shows as a
            // dropdown. A dropdownItems value that is not an array yields an empty menu.
            case Some(dropdown) if dropdown != null => _display_(Seq[Any](
              format.raw("<span class=\"dropdown\"><a class=\"dropdown-toggle\" href=\"#\" role=\"button\" data-bs-toggle=\"dropdown\" aria-expanded=\"false\">"),
              _display_(label(key)), format.raw("</a><ul class=\"dropdown-menu\">"),
              _display_(dropdown match {
                case a: Array[_] => a.toSeq.map(options).map { item =>
                  // A Unit class value is treated like a missing one, and a missing link falls
                  // back to "#".
                  _display_(Seq[Any](format.raw("<li><a class=\"dropdown-item "), _display_(escapeNullsafe(item.getOrElse('class, null) match { case () => null; case o => o })),
                    format.raw("\" href=\""), _display_(escapeNullsafe(item.getOrElse('link, "#"))), format.raw("\">"),
                    _display_(item.get('image).filter(_ != null).map(i => Html(s"""<img src="${escapeNullsafe(i)}" alt="" class="bl-bank-icon"> """)).orNull),
                    _display_(label(item.getOrElse('_label, null))), format.raw("</a></li>")))
                }
                case _ => null
              }),
              format.raw("</ul></span>")))
            // A null link falls through to a plain label.
            case _ if opts.contains('link) && opts('link) != null => _display_(Seq[Any](
              format.raw("<a href=\""), _display_(escapeNullsafe(opts('link))), format.raw("\">"), _display_(label(key)), format.raw("</a>")))
            case _ => label(key)
          }),
          format.raw("</li>\n")))
      }),
      format.raw("    </ol>\n</nav>\n")))
  }
}
