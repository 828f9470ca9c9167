/*
 * Renders a Play form field as a group of radio buttons, one per bank icon, each labelled with the
 * icon's picture. The list is Banks.icons() followed by the names in more. The input helper wraps
 * the group and supplies the id, name and current value. The radio whose name equals the current
 * value, or Banks.defaultIcon() when there is none, is checked. render and f are alternative entry
 * points that forward to apply.
 */
package views.html.banks

import controllers.Banks
import play.api.data.Field
import play.api.i18n.MessagesProvider
import scala.jdk.CollectionConverters._
import views.html.helper.{FieldConstructor, input}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * The icon of a bank: one radio button per known bank icon (plus the names in more), each shown
 * as its picture; the value is the icon's name. Read-only without editable.
 */
object bankiconselection extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Boolean, Field, Seq[String], Array[(Symbol, Any)], FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

  def apply(editable: Boolean, field: Field, more: Seq[String], args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable = {
    // distinct keeps the first occurrence, so a name in more that is already a known icon gets no
    // second radio. For example, icons a,b plus more b,c give a,b,c.
    val icons = (Banks.icons().asScala.toSeq ++ more).distinct
    // The fourth argument of the input callback is not used here.
    _display_(input(field, args: _*) { (id, name, value, _) =>
      // An empty string counts as no value, so the default icon is checked. If the default is not
      // among the icons, no radio is checked.
      val current = value.filter(_.nonEmpty).getOrElse(Banks.defaultIcon())
      // Each radio gets the id field id plus "_" plus its index, and its label's for attribute
      // uses the same id. Disabled radios are not submitted by browsers, so a read-only group
      // posts no icon.
      _display_(Seq[Any](format.raw("<div class=\"d-flex flex-wrap gap-2 bl-bank-icon-selection\" id=\""), _display_(id), format.raw("\">"),
        _display_(for ((icon, i) <- icons.zipWithIndex) yield _display_(Seq[Any](
          format.raw("<div class=\"form-check form-check-inline\"><input class=\"form-check-input\" type=\"radio\" name=\""), _display_(name), format.raw("\" id=\""),
          _display_(id + "_" + i), format.raw("\" value=\""), _display_(icon), format.raw("\""), format.raw(if (icon == current) " checked" else ""), format.raw(if (editable) "" else " disabled"),
          format.raw("><label class=\"form-check-label\" for=\""), _display_(id + "_" + i), format.raw("\"><img class=\"bl-bank-icon\" alt=\""), _display_(icon), format.raw("\" title=\""), _display_(icon),
          format.raw("\" src=\""), _display_(Banks.getB64BankIcon(icon)), format.raw("\"></label></div>")))),
        format.raw("</div>")))
    })
  }

  /**
   * Positional form required by Template6; the attribute array is spread into apply's varargs.
   */
  def render(editable: Boolean, field: Field, more: Seq[String], args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable = apply(editable, field, more, args.toIndexedSeq: _*)(fieldConstructor, messages)

  /**
   * Curried function form of apply, with the same array-to-varargs conversion as render.
   */
  def f: (Boolean, Field, Seq[String], Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable =
    (editable, field, more, args) => (fieldConstructor, messages) => apply(editable, field, more, args.toIndexedSeq: _*)(fieldConstructor, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
