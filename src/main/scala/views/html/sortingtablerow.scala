/*
 * Row is a case class that is itself Html: its body is rendered by row at construction. Every
 * apply overload only fills some of Row's fields. Row's own apply methods return copies with added
 * cells or a new sorting, and each copy renders again, so the value is a complete row at every
 * step. row borrows ordered, flag, option, cssClass and content from sortingtable, so the cells
 * come out in the same order and with the same visibility as that table's headers.
 */
package views.html

import controllers.util.SortingHandler
import play.mvc.Call
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template10}
import views.Utils.escapeNullsafe

/**
 * One row of a sortingtable. The cells are given as column id and options ('_label, 'class,
 * 'tooltip, 'noBreak, 'colspan, '_hidden) and are put into the order of the table's header. The
 * row starts with its selection checkbox, whose value is rowId; withCheckbox false leaves that
 * cell empty, selected checks it, disabled disables it and invisible hides it. A link opens when
 * the row is clicked; further attributes go to the tr element.
 *
 * The pages give the arguments in several forms: all in one list, or the sorting and the cells in
 * further lists. A row is Html, and applying it to the sorting or to cells gives the completed row.
 */
object sortingtablerow extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template10[String, Any, Call, Boolean, Boolean, Boolean, Boolean, Array[(Symbol, Any)], SortingHandler, Array[(Int, Seq[(Symbol, Any)])], HtmlFormat.Appendable] {

  /**
   * A column id with that cell's options.
   */
  type Cell = (Int, Seq[(Symbol, Any)])

  /**
   * body is computed once, in the constructor, from these fields. A Row with no cells therefore
   * renders just the tr and its checkbox cell, until a copy with cells replaces it.
   */
  case class Row(tableId: String, rowId: Any, link: Call = null, withCheckbox: Boolean = true, selected: Boolean = false,
      disabled: Boolean = false, invisible: Boolean = false, attributes: Seq[(Symbol, Any)] = Nil, sorting: SortingHandler = null,
      cells: Seq[Cell] = Nil) extends Html(row(tableId, rowId, link, withCheckbox, selected, disabled, invisible, attributes, sorting, cells).body)
      with ShownAsHtml {

    /**
     * Appends after the existing cells, so Row("t", 1)(a)(b) holds the cells a, b in that order
     * before sorting reorders them.
     */
    def apply(more: Cell*): Row = copy(cells = cells ++ more)

    /**
     * Replaces the sorting; the new copy puts its cells in that table's column order.
     */
    def apply(sorting: SortingHandler): Row = copy(sorting = sorting)

    /**
     * With clickable false the link is dropped, so the row gets neither data-href nor
     * bl-clickable-row. withCheckbox, selected and cells stay as they were.
     */
    def apply(link: Call, clickable: Boolean, disabled: Boolean, invisible: Boolean, attributes: Seq[(Symbol, Any)], sorting: SortingHandler): Row =
      copy(link = if (clickable) link else null, disabled = disabled, invisible = invisible, attributes = attributes, sorting = sorting)
  }

  def apply(tableId: String, rowId: Any): Row = Row(tableId, rowId)

  def apply(tableId: String, rowId: Any, link: Call): Row = Row(tableId, rowId, link)

  def apply(tableId: String, rowId: Any, link: Call, withCheckbox: Boolean): Row = Row(tableId, rowId, link, withCheckbox)

  /**
   * The cells as varargs; the checkbox stays on and selected stays off.
   */
  def apply(tableId: String, rowId: Any, link: Call, sorting: SortingHandler, columns: Cell*): Row =
    Row(tableId, rowId, link, sorting = sorting, cells = columns)

  /**
   * When rowId is statically a String, this overload is more specific than the next one, so the
   * Boolean is read as selected and withCheckbox stays true.
   */
  def apply(tableId: String, rowId: String, link: Call, selected: Boolean, sorting: SortingHandler, columns: Cell*): Row =
    Row(tableId, rowId, link, selected = selected, sorting = sorting, cells = columns)

  def apply(tableId: String, rowId: Any, link: Call, withCheckbox: Boolean, sorting: SortingHandler, columns: Cell*): Row =
    Row(tableId, rowId, link, withCheckbox, sorting = sorting, cells = columns)

  /**
   * Takes a general collection Seq and converts it with toSeq.
   */
  def apply(tableId: String, rowId: Any, link: Call, withCheckbox: Boolean, sorting: SortingHandler, columns: scala.collection.Seq[Cell]): Row =
    Row(tableId, rowId, link, withCheckbox, sorting = sorting, cells = columns.toSeq)

  def apply(tableId: String, rowId: Any, link: Call, selected: Boolean, sortingHandler: SortingHandler): Row =
    Row(tableId, rowId, link, selected = selected, sorting = sortingHandler)

  /**
   * Unboxes withCheckbox with booleanValue, so it must not be null.
   */
  def apply(tableId: String, rowId: Any, link: Call, withCheckbox: java.lang.Boolean, sort: SortingHandler): Row =
    Row(tableId, rowId, link, withCheckbox.booleanValue, sorting = sort)

  def apply(tableId: String, rowId: Any, link: Call, withCheckbox: Boolean, attributes: Seq[(Symbol, Any)], sort: SortingHandler): Row =
    Row(tableId, rowId, link, withCheckbox, attributes = attributes, sorting = sort)

  /**
   * Builds a row without sorting or cells; these come later by applying the result.
   */
  def apply(tableId: String, rowId: Any, link: Call, clickable: Boolean, disabled: Boolean, invisible: Boolean, attributes: Seq[(Symbol, Any)]): Row =
    Row(tableId, rowId, if (clickable) link else null, disabled = disabled, invisible = invisible, attributes = attributes)

  def apply(tableId: String, rowId: Any, link: Call, clickable: Boolean, disabled: Boolean, invisible: Boolean, attributes: Seq[(Symbol, Any)],
      sorting: SortingHandler, columns: Cell*): Row =
    Row(tableId, rowId, if (clickable) link else null, disabled = disabled, invisible = invisible, attributes = attributes, sorting = sorting, cells = columns)

  /** A row that can be deleted (withDeleteButton) is selectable, so it gets its checkbox. */
  def apply(tableId: String, rowId: Any, link: Call, withDeleteButton: Boolean, withCheckbox: Boolean, addTemplate: Boolean,
      attributes: scala.collection.Seq[(Symbol, Any)], sort: SortingHandler, columns: Cell*): Row =
    Row(tableId, rowId, link, withCheckbox || withDeleteButton, attributes = attributes.toSeq, sorting = sort, cells = columns)

  /**
   * Converts the arrays of the Template10 signature to IndexedSeq. The Row is returned directly
   * because it is already Html.
   */
  def render(tableId: String, rowId: Any, link: Call, withCheckbox: Boolean, selected: Boolean, disabled: Boolean, invisible: Boolean,
      attributes: Array[(Symbol, Any)], sorting: SortingHandler, cells: Array[Cell]): HtmlFormat.Appendable =
    Row(tableId, rowId, link, withCheckbox, selected, disabled, invisible, attributes.toIndexedSeq, sorting, cells.toIndexedSeq)

  /**
   * The same rendering as a function of all ten arguments.
   */
  def f: (String, Any, Call, Boolean, Boolean, Boolean, Boolean, Array[(Symbol, Any)], SortingHandler, Array[Cell]) => HtmlFormat.Appendable =
    (tableId, rowId, link, withCheckbox, selected, disabled, invisible, attributes, sorting, cells) =>
      render(tableId, rowId, link, withCheckbox, selected, disabled, invisible, attributes, sorting, cells)

  def ref: this.type = this

  /**
   * Writes the tr and its cells into a StringBuilder, escaping every interpolated value with
   * escapeNullsafe.
   */
  private def row(tableId: String, rowId: Any, link: Call, withCheckbox: Boolean, selected: Boolean, disabled: Boolean, invisible: Boolean,
      attributes: Seq[(Symbol, Any)], sorting: SortingHandler, cells: Seq[Cell]): Html = {
    import sortingtable.{content, cssClass, flag, option, ordered}
    // Drops null pairs and pairs whose value is null or Unit, so an attribute given as 'title ->
    // null is omitted entirely.
    val attrs = Option(attributes).getOrElse(Nil).filter(a => a != null && a._2 != null && a._2 != ())
    // Joins bl-clickable-row, which is present only with a link, with every 'class attribute,
    // dropping empty strings.
    val rowClass = (Seq(if (link != null) "bl-clickable-row" else null) ++ attrs.filter(_._1 == 'class).map(_._2.toString)).filter(c => c != null && c.nonEmpty)
    val sb = new StringBuilder("\n<tr")
    // For example, tableId "acc" and rowId 42 give id="acc_row_42" data-id="42". Without rowId the
    // row has no id and no checkbox.
    if (rowId != null) sb.append(s""" id="${escapeNullsafe(tableId)}_row_${escapeNullsafe(rowId)}" data-id="${escapeNullsafe(rowId)}"""")
    if (link != null) sb.append(s""" data-href="${escapeNullsafe(link.url)}"""")
    if (rowClass.nonEmpty) sb.append(s""" class="${escapeNullsafe(rowClass.mkString(" "))}"""")
    // Names that start with "data", and role and title, are kept. Any other name gets a "data-"
    // prefix, so 'foo -> 1 becomes data-foo="1". 'class is skipped because it was merged above.
    for ((k, v) <- attrs if k != 'class) sb.append(s""" ${escapeNullsafe(if (k.name.startsWith("data") || k.name == "role" || k.name == "title") k.name else "data-" + k.name)}="${escapeNullsafe(v)}"""")
    // The checkbox cell is always written, so the cells stay aligned with the header's first
    // column.
    sb.append(">\n    <td class=\"bl-checkbox-cell\">")
    // A checkbox needs both withCheckbox and a rowId, since rowId is its value.
    if (withCheckbox && rowId != null) {
      // Every row of a table uses the name tableId_selection, so the checked rows post as several
      // values of one name. invisible adds the class invisible instead of leaving out the input.
      sb.append(s"""<input type="checkbox" class="form-check-input bl-row-checkbox${if (invisible) " invisible" else ""}" name="${escapeNullsafe(tableId)}_selection" value="${escapeNullsafe(rowId)}" aria-label="${escapeNullsafe(rowId)}"""")
      if (selected) sb.append(" checked")
      if (disabled) sb.append(" disabled")
      sb.append(">")
    }
    sb.append("</td>\n")
    // Filters and reorders the cells the same way the header does, then skips cells flagged
    // '_hidden.
    for ((_, opts) <- ordered(sorting, Option(cells).getOrElse(Nil)) if !flag(opts, '_hidden)) {
      sb.append("    <td").append(cssClass(opts).body)
      val colspan = option(opts, 'colspan)
      // colspan is written as given, with no check that it is a number.
      if (colspan != null) sb.append(s""" colspan="${escapeNullsafe(colspan)}"""")
      val tooltip = option(opts, 'tooltip)
      // Renders the tooltip through content, strips tags and escapes the result for the title
      // attribute. For example, Html("<b>Due</b>") becomes title="Due".
      if (tooltip != null) sb.append(s""" data-bs-toggle="tooltip" title="${escapeNullsafe(content(tooltip).body.replaceAll("<[^>]*>", ""))}"""")
      // content passes Html through unchanged, renders a NodeSeq as its string and escapes
      // anything else. A String label here is printed as text, whereas the header translates a
      // String label as a message key.
      sb.append(">").append(content(option(opts, '_label)).body).append("</td>\n")
    }
    sb.append("</tr>\n")
    Html(sb.toString)
  }
}
