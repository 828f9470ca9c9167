package views.html

import play.api.data.Field
import play.api.i18n.MessagesProvider
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template7}
import views.html.helper.FieldConstructor

/**
 * The order type of a file to send: a three-letter EBICS order type or, for EBICS 3.0 banks, a BTF
 * string composed in the BTF dialog (sendordertype_btf_modal). bankField names the field of the
 * bank. Without editable the field is read-only.
 */
object sendordertypefield extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[Field, String, String, Boolean, FieldConstructor, Request, MessagesProvider, HtmlFormat.Appendable] {

  def apply(field: Field, label: String, bankField: String, editable: Boolean)
      (implicit fieldConstructor: FieldConstructor, request: Request, messages: MessagesProvider): HtmlFormat.Appendable =
    fetchordertypefield.typeField(field, label, bankField, editable, false, "sendordertype")

  def render(field: Field, label: String, bankField: String, editable: Boolean, fieldConstructor: FieldConstructor,
      request: Request, messages: MessagesProvider): HtmlFormat.Appendable =
    apply(field, label, bankField, editable)(fieldConstructor, request, messages)

  def f: (Field, String, String, Boolean) => (FieldConstructor, Request, MessagesProvider) => HtmlFormat.Appendable =
    (field, label, bankField, editable) => (fieldConstructor, request, messages) => render(field, label, bankField, editable, fieldConstructor, request, messages)

  def ref: this.type = this
}
