/*
 * Shows a read-only value in the layout of a form field: a label column and a plaintext paragraph
 * in the control column. The field may be null, in which case the id comes from 'id or is empty
 * and no errors are shown. When the field has errors they appear below the value, translated with
 * their arguments. render and f adapt Array arguments.
 */
package views.html.forms

import play.api.data.Field
import play.api.i18n.MessagesProvider
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}
import views.Utils.escapeNullsafe
import views.html.helper.FieldConstructor

/**
 * A value shown as text in the layout of a form field, for example in a confirmation. The field
 * may be null; then 'id names the element. 'bankicon puts a bank's icon in front of the text.
 */
object formtext extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Field, Array[(Symbol, Any)], Any, FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

  /**
   * The value comes in a separate parameter list after the arguments, so callers can pass it as a
   * block.
   */
  def apply(field: Field, args: (Symbol, Any)*)(value: Any)(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable = {
    // The first non-null pair with the key wins. A missing key gives null.
    def arg(key: Symbol): Any = args.find(a => a != null && a._1 == key).map(_._2).orNull
    // Order: 'id, then the field's id, then "" when there is neither. The same id goes on both the
    // label's for attribute and the paragraph.
    val id = Option(arg('id)).map(_.toString).getOrElse(if (field != null) field.id else "")
    val labelArg = arg('_label)
    val mandatory = Option(arg('_class)).exists(_.toString.contains("mandatory"))
    // An HTML value is inserted as given. Any other value is escaped. Null shows nothing.
    val text = value match {
      case null => Html("")
      case h: Html => h
      case o => HtmlFormat.escape(o.toString)
    }
    // The icon is built from the 'bankicon value through controllers.Banks and put before the text
    // followed by a non-breaking space. Its src is escaped into the attribute.
    val icon = Option(arg('bankicon)).map(i => Html(s"""<img class="bl-bank-icon" alt="" src="${escapeNullsafe(controllers.Banks.getB64BankIcon(i.toString))}">&nbsp;""")).orNull
    // The label is written only when '_label is given, even for a mandatory row. Each error
    // message key is resolved together with its arguments through the current messages.
    _display_(Seq[Any](
      format.raw("\n<div class=\"mb-3 row bl-form-text"), _display_(escapeNullsafe(Option(arg('class)).map(" " + _).orNull)), format.raw("\">\n    <label class=\"col-form-label col-sm-4 col-lg-3"),
      format.raw(if (mandatory) " bl-mandatory" else ""), format.raw("\" for=\""), _display_(id), format.raw("\">"),
      _display_(if (labelArg != null) defaultFormFieldConstructor.labelText(labelArg)(messages.messages) else null),
      format.raw("</label>\n    <div class=\"col-sm-8 col-lg-9\"><p class=\"form-control-plaintext\" id=\""), _display_(id), format.raw("\">"),
      _display_(icon), _display_(text), format.raw("</p>"),
      _display_(if (field != null && field.hasErrors) _display_(field.errors.map(e => _display_(Seq[Any](format.raw("<div class=\"invalid-feedback d-block\">"),
        _display_(messages.messages(e.message, e.args: _*)), format.raw("</div>"))))) else null),
      format.raw("</div>\n</div>\n")))
  }

  /**
   * Forwards the Array arguments and the value to apply, with the implicits passed explicitly.
   */
  def render(field: Field, args: Array[(Symbol, Any)], value: Any, fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    apply(field, args.toIndexedSeq: _*)(value)(fieldConstructor, messages)

  def f: (Field, Array[(Symbol, Any)]) => Any => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable =
    (field, args) => value => (fieldConstructor, messages) => render(field, args, value, fieldConstructor, messages)

  def ref: this.type = this
}
