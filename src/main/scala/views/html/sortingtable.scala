package views.html

import controllers.util.SortingHandler
import play.mvc.Call
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template9}
import views.Utils
import views.Utils.escapeNullsafe

/**
 * A table whose column headers sort it. Each column is its id and its options: '_label (a message key, or Html as given),
 * '_noSort (no sorting link), '_sortAscending (the direction of the first click), '_hidden, and
 * 'class. For a table registered with SortingHandler.TableHandler, the columns follow the user's
 * order and visibility, exactly as sortingtablerow orders the cells of each row. Every row starts
 * with the cell of its selection checkbox; without hasCheckbox that column is hidden.
 */
object sortingtable extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template9[String, Call, SortingHandler, Boolean, Boolean, Boolean, Array[(Int, Seq[(Symbol, Any)])], Html, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(tableId: String, sortingUrl: Call, sorting: SortingHandler, hasCheckbox: Boolean = true, stickyTop: Boolean = true,
      horizontalScrolling: Boolean = false)(columns: (Int, Seq[(Symbol, Any)])*)(content: Html)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    val visible = ordered(sorting, columns).filter { case (_, opts) => !flag(opts, '_hidden) }
    _display_(Seq[Any](
      format.raw("\n<div class=\""), format.raw(if (horizontalScrolling) "table-responsive" else "bl-table-container"), format.raw("\">\n"),
      format.raw("<table class=\"table table-hover table-sm bl-sorting-table"), format.raw(if (hasCheckbox) "" else " bl-no-checkbox"),
      format.raw("\" id=\""), _display_(escapeNullsafe(tableId)), format.raw("\">\n    <thead"), format.raw(if (stickyTop) " class=\"bl-sticky-top\"" else ""),
      format.raw(">\n        <tr>\n            <th class=\"bl-checkbox-cell\">"),
      format.raw(if (hasCheckbox) "<input type=\"checkbox\" class=\"form-check-input bl-select-all\" aria-label=\"all\">" else ""),
      format.raw("</th>\n"),
      _display_(for ((id, opts) <- visible) yield _display_(Seq[Any](
        format.raw("            <th"), _display_(cssClass(opts)), format.raw(" data-column=\""), _display_(id), format.raw("\">"),
        _display_(header(sortingUrl, sorting, id, opts)), format.raw("</th>\n")))),
      format.raw("        </tr>\n    </thead>\n    <tbody>\n"),
      _display_(content),
      format.raw("\n    </tbody>\n</table>\n</div>\n")))
  }

  def render(tableId: String, sortingUrl: Call, sorting: SortingHandler, hasCheckbox: Boolean, stickyTop: Boolean, horizontalScrolling: Boolean,
      columns: Array[(Int, Seq[(Symbol, Any)])], content: Html, messages: play.i18n.Messages): HtmlFormat.Appendable =
    apply(tableId, sortingUrl, sorting, hasCheckbox, stickyTop, horizontalScrolling)(columns.toIndexedSeq: _*)(content)(messages)

  def f: (String, Call, SortingHandler, Boolean, Boolean, Boolean) => (Array[(Int, Seq[(Symbol, Any)])]) => Html => play.i18n.Messages => HtmlFormat.Appendable =
    (tableId, sortingUrl, sorting, hasCheckbox, stickyTop, horizontalScrolling) => columns => content => messages =>
      render(tableId, sortingUrl, sorting, hasCheckbox, stickyTop, horizontalScrolling, columns, content, messages)

  def ref: this.type = this

  /** True when the option is set to true (a Boolean or the text "true"). */
  private[html] def flag(opts: Seq[(Symbol, Any)], key: Symbol): Boolean =
    opts != null && opts.exists(o => o != null && o._1 == key && (o._2 match {
      case b: Boolean => b
      case b: java.lang.Boolean => b.booleanValue
      case s: String => s.toBoolean
      case _ => false
    }))

  private[html] def option(opts: Seq[(Symbol, Any)], key: Symbol): Any =
    if (opts == null) null else opts.find(o => o != null && o._1 == key).map(_._2).orNull

  /** The columns in the order the user chose for a registered table, without the hidden ones. */
  private[html] def ordered[T](sorting: SortingHandler, columns: Seq[(Int, T)]): Seq[(Int, T)] = {
    if (sorting == null || sorting.getSorting == null || SortingHandler.TableHandler.getHandler(sorting.getSorting.getTable) == null) columns
    else columns.filter(c => sorting.isColumnDisplayed(c._1)).sortBy(c => sorting.getPositionForColumn(c._1))
  }

  private[html] def cssClass(opts: Seq[(Symbol, Any)]): Html = {
    val classes = Seq(option(opts, 'class), if (flag(opts, 'noBreak)) "text-nowrap" else null).filter(c => c != null && c.toString.nonEmpty)
    if (classes.isEmpty) Html("") else Html(s""" class="${escapeNullsafe(classes.mkString(" "))}"""")
  }

  private[html] def content(value: Any): Html = value match {
    case null => Html("")
    case h: Html => h
    case x: scala.xml.NodeSeq => Html(x.toString)
    case o => HtmlFormat.escape(o.toString)
  }

  private def header(sortingUrl: Call, sorting: SortingHandler, id: Int, opts: Seq[(Symbol, Any)])(implicit messages: play.i18n.Messages): Html = {
    val label = option(opts, '_label) match { case key: String => HtmlFormat.escape(messages.at(key)); case other => content(other) }
    if (sortingUrl == null || sorting == null || flag(opts, '_noSort)) label
    else {
      val current = sorting.getSortingColumn == id
      val ascending = if (current) !sorting.isSortingAscending
        else option(opts, '_sortAscending) match { case b: Boolean => b; case b: java.lang.Boolean => b.booleanValue; case _ => true }
      val icon = if (!current) "" else if (sorting.isSortingAscending) " <span class=\"fa fa-sort-up\"></span>" else " <span class=\"fa fa-sort-down\"></span>"
      Html(s"""<a class="bl-sort-link" href="${escapeNullsafe(Utils.getSortingLink(sortingUrl, id, ascending))}">${label.body}$icon</a>""")
    }
  }
}
