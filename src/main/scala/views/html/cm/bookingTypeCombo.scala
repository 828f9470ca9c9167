/*
 * Renders a booking-type select and a free text input side by side in one input group, wrapped by
 * Play's input helper for the select field. The options come from Utils.getBookingTypes for the
 * current locale. The text input is written directly from its own field.
 */
package views.html.cm

import play.data.Form
import views.Utils
import views.html.forms.{FieldContext, buildArgs, fieldOf}
import views.html.helper.input
import play.api.i18n.MessagesProvider
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

/**
 * The booking-type filter of the bookings: which kind of booking to show in the field selectkey
 * (the ordinal of CmBookingFilter.BookingType) and, for the kinds that need one, the text in
 * selectkey + "Text".
 */
object bookingTypeCombo extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Form[_], String, Array[(Symbol, Any)], FieldContext, HtmlFormat.Appendable] {

  def apply(form: Form[_], selectkey: String, args: (Symbol, Any)*)(implicit context: FieldContext): HtmlFormat.Appendable = {
    implicit val fieldConstructor = context.fieldConstructor
    implicit val messages: MessagesProvider = context.messages
    // Arguments from the call come before those of the context, and null entries are dropped.
    val all = (args ++ context.args).filter(_ != null)
    val field = fieldOf(form, selectkey)
    // The text field's name is derived: selectkey bookingType gives bookingTypeText.
    val textField = fieldOf(form, selectkey + "Text")
    val options = Utils.getBookingTypes(messages.messages.lang.locale)
    // The helper supplies the id, name and current value of the select. An option is selected when
    // that value equals its value. The text input takes its own id, name and value, empty when
    // unset.
    _display_(input(field, all: _*) { (id, name, value, htmlArgs) =>
      _display_(Seq[Any](format.raw("<div class=\"input-group\"><select class=\"form-select w-50\" id=\""), _display_(id), format.raw("\" name=\""), _display_(name), format.raw("\">"),
        _display_(options.map { case (v, t) => _display_(Seq[Any](format.raw("<option value=\""), _display_(v), format.raw("\""),
          format.raw(if (value.contains(v)) " selected" else ""), format.raw(">"), _display_(t), format.raw("</option>"))) }),
        format.raw("</select><input type=\"text\" class=\"form-control\" id=\""), _display_(textField.id), format.raw("\" name=\""), _display_(textField.name),
        format.raw("\" value=\""), _display_(textField.value.getOrElse("")), format.raw("\" maxlength=\"255\"></div>")))
    })
  }

  def render(form: Form[_], selectkey: String, args: Array[(Symbol, Any)], context: FieldContext): HtmlFormat.Appendable = apply(form, selectkey, args.toIndexedSeq: _*)(context)

  def f: (Form[_], String, Array[(Symbol, Any)]) => (FieldContext) => HtmlFormat.Appendable =
    (form, selectkey, args) => (context) => apply(form, selectkey, args.toIndexedSeq: _*)(context)

  def ref: this.type = this
}
