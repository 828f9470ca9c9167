package views.html

import play.api.data.Field
import play.api.i18n.{Messages, MessagesProvider}
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template8}
import views.html.forms.buildArgs
import views.html.helper.{FieldConstructor, input}

/**
 * The order type of a fetch: a three-letter EBICS order type or, for EBICS 3.0 banks, a BTF
 * string, which the button next to the field composes in the BTF dialog (btfmodal). bankField
 * names the field of the bank, whose protocol decides what is allowed. Without editable the
 * field is read-only.
 */
object fetchordertypefield extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Field, String, String, Boolean, Boolean, FieldConstructor, Request, MessagesProvider, HtmlFormat.Appendable] {

  def apply(field: Field, label: String, bankField: String, editable: Boolean, readonly: Boolean = false)
      (implicit fieldConstructor: FieldConstructor, request: Request, messages: MessagesProvider): HtmlFormat.Appendable = {
    val prefix = field.name.toLowerCase match { case n if n.contains("orderorfiletype") || n == "ordertype" => "fetchordertype"; case n => n }
    typeField(field, label, bankField, editable, readonly, prefix)
  }

  /** The field with the button that opens the BTF dialog prefix + "_btf_modal"; shared with sendordertypefield. */
  private[html] def typeField(field: Field, label: String, bankField: String, editable: Boolean, readonly: Boolean, prefix: String)
      (implicit fieldConstructor: FieldConstructor, request: Request, messages: MessagesProvider): HtmlFormat.Appendable = {
    val locked = !editable || readonly
    _display_(input(field, '_label -> label, '_class -> (if (locked) "" else "mandatory"), 'maxlength -> 255, 'readonly -> locked, 'autocomplete -> "off") { (id, name, value, htmlArgs) =>
      _display_(Seq[Any](format.raw("<div class=\"input-group\"><input type=\"text\" id=\""), _display_(id), format.raw("\" name=\""), _display_(name),
        format.raw("\" value=\""), _display_(value.getOrElse("")), format.raw("\" data-bank-field=\""), _display_(bankField), format.raw("\" "),
        _display_(buildArgs(field, htmlArgs.filter(_._1 != 'maxlength) ++ Seq('class -> "text-uppercase"))), format.raw(">"),
        _display_(if (locked) null else _display_(Seq[Any](format.raw("<button type=\"button\" class=\"btn btn-secondary\" id=\""), _display_(prefix),
          format.raw("_btf_modify_button\" data-bs-toggle=\"modal\" data-bs-target=\"#"), _display_(prefix), format.raw("_btf_modal\">"),
          _display_(Messages("btf.modify")), format.raw("</button>")))),
        format.raw("</div>")))
    })
  }

  def render(field: Field, label: String, bankField: String, editable: Boolean, readonly: Boolean, fieldConstructor: FieldConstructor,
      request: Request, messages: MessagesProvider): HtmlFormat.Appendable =
    apply(field, label, bankField, editable, readonly)(fieldConstructor, request, messages)

  def f: (Field, String, String, Boolean, Boolean) => (FieldConstructor, Request, MessagesProvider) => HtmlFormat.Appendable =
    (field, label, bankField, editable, readonly) => (fieldConstructor, request, messages) =>
      render(field, label, bankField, editable, readonly, fieldConstructor, request, messages)

  def ref: this.type = this
}
