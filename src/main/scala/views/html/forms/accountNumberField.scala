/*
 * Renders the account-number field as a text control through text.control. The caller's 'class
 * arguments are taken out of the argument list and merged into one class entry that starts with
 * the field's own marker classes. render and f accept the arguments as an Array and route them
 * back through apply, so every entry point gives the same markup.
 */
package views.html.forms

import play.api.data.Field
import play.api.i18n.MessagesProvider
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template4}
import views.html.helper.FieldConstructor

/**
 * A field for an IBAN or account number, shown in groups of four as the user types it.
 */
object accountNumberField extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Field, Array[(Symbol, Any)], FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

  def apply(field: Field, args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    // The caller's 'class pairs are dropped here and come back merged by classes, so text.control
    // gets a single 'class entry instead of several.
    text.control(field, "text", args.filter(a => a == null || a._1 != 'class) , classes(args))

  def render(field: Field, args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    apply(field, args.toIndexedSeq: _*)(fieldConstructor, messages)

  def f: (Field, Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable =
    (field, args) => (fieldConstructor, messages) => render(field, args, fieldConstructor, messages)

  def ref: this.type = this

  /**
   * Example: 'class -> "w-50" yields 'class -> "bl-iban-field text-uppercase w-50". With no caller
   * class, the own pair alone is returned. Empty strings are filtered out before joining.
   */
  private def classes(args: Seq[(Symbol, Any)]): Seq[(Symbol, Any)] = {
    val own: Seq[(Symbol, Any)] = Seq('class -> "bl-iban-field text-uppercase")
    val given = args.filter(a => a != null && a._1 == 'class).map(_._2.toString)
    val all = (own.map(_._2.toString) ++ given).filter(_.nonEmpty)
    if (all.isEmpty) Nil else Seq('class -> all.mkString(" "))
  }
}
