package views.html.forms

import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template1}
import views.html.helper.FieldElements

/**
 * Lays out one form field inside a modal dialog, where the label takes a wider share of the
 * narrower space; otherwise as defaultFormFieldConstructor.
 */
object modalFormFieldConstructor extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template1[FieldElements, HtmlFormat.Appendable] {

  def apply(elements: FieldElements): HtmlFormat.Appendable = defaultFormFieldConstructor.layout(elements, "col-sm-4", "col-sm-8")

  def render(elements: FieldElements): HtmlFormat.Appendable = apply(elements)

  def f: (FieldElements) => HtmlFormat.Appendable = elements => apply(elements)

  def ref: this.type = this
}
