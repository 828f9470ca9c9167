/*
 * Each of the three entry points turns the tenant list into a Seq and hands it to button, which
 * renders the dropdown. An "all tenants" item comes first, followed by one item per pair. Items
 * are marked active by comparing the selected tenant's name with each entry's name.
 */
package views.html

import de.garvovio.banking.database.vo.Tenant
import play.api.i18n.{Messages, MessagesProvider}
import play.mvc.Call
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template4}
import views.Utils.escapeNullsafe

/**
 * A dropdown that limits a list to one tenant. allCall shows the list for every tenant; each
 * entry is the name of a tenant and the call that shows its part of the list.
 */
object tenantSelectButton extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Tenant, Call, Array[(String, Call)], MessagesProvider, HtmlFormat.Appendable] {

  /**
   * Varargs form for templates that list the entries inline.
   */
  def apply(selected: Tenant, allCall: Call, tenants: (String, Call)*)(implicit messages: MessagesProvider): HtmlFormat.Appendable =
    button(selected, allCall, tenants)

  /**
   * Takes a general collection Seq and converts it with toSeq.
   */
  def apply(selected: Tenant, allCall: Call, tenants: scala.collection.Seq[(String, Call)])(implicit messages: MessagesProvider): HtmlFormat.Appendable =
    button(selected, allCall, tenants.toSeq)

  /**
   * The Template4 entry point, taking an array and explicit messages.
   */
  def render(selected: Tenant, allCall: Call, tenants: Array[(String, Call)], messages: MessagesProvider): HtmlFormat.Appendable =
    button(selected, allCall, tenants.toIndexedSeq)(messages)

  def f: (Tenant, Call, Array[(String, Call)]) => MessagesProvider => HtmlFormat.Appendable =
    (selected, allCall, tenants) => messages => render(selected, allCall, tenants, messages)

  def ref: this.type = this

  /**
   * The button label shows the selected tenant's name, or the "all" text when none is selected.
   */
  private def button(selected: Tenant, allCall: Call, tenants: Seq[(String, Call)])(implicit messages: MessagesProvider): HtmlFormat.Appendable = {
    // Nothing is rendered when there are fewer than two entries and no tenant is selected. One
    // entry with no selection gives nothing, but a selection shows the dropdown even with no
    // entries, so the user can return to allCall. Two entries that share the selected name are
    // both marked active.
    _display_(if (tenants.size < 2 && selected == null) null else _display_(Seq[Any](
      format.raw("\n<div class=\"dropdown d-inline-block bl-tenant-select\">\n    <button class=\"btn btn-secondary dropdown-toggle\" type=\"button\" data-bs-toggle=\"dropdown\" aria-expanded=\"false\"><span class=\"fa fa-building bl-button-icon\"></span>"),
      _display_(if (selected != null) selected.getName else Messages("tenants.select.all")),
      format.raw("</button>\n    <ul class=\"dropdown-menu\">\n        <li><a class=\"dropdown-item"), _display_(if (selected == null) " active" else ""),
      format.raw("\" href=\""), _display_(escapeNullsafe(allCall)), format.raw("\">"), _display_(Messages("tenants.select.all")), format.raw("</a></li>\n"),
      _display_(for ((name, call) <- tenants) yield _display_(Seq[Any](
        format.raw("        <li><a class=\"dropdown-item"), _display_(if (selected != null && selected.getName == name) " active" else ""),
        format.raw("\" href=\""), _display_(escapeNullsafe(call)), format.raw("\">"), _display_(name), format.raw("</a></li>\n")))),
      format.raw("    </ul>\n</div>\n"))))
  }
}
