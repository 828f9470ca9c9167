/*
 * Renders a date field in the normal form layout. It writes a script include for datepicker.js,
 * then lets Play's input helper put the date input from datepickerfield.dateInput into the field
 * constructor. render and f adapt Array arguments and explicit implicits to apply.
 */
package views.html.forms

import play.api.data.Field
import play.api.i18n.MessagesProvider
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template8}
import views.html.helper.{FieldConstructor, input}
import views.html.javascript

/** A date field in the form layout, see datepickerfield. */
object datepicker extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Field, java.util.Date, java.util.Date, Boolean, Array[(Symbol, Any)], FieldConstructor, MessagesProvider, Request, HtmlFormat.Appendable] {

  def apply(field: Field, startDate: java.util.Date, endDate: java.util.Date, allowWeekend: Boolean, args: (Symbol, Any)*)
      (implicit fieldConstructor: FieldConstructor, messages: MessagesProvider, request: Request): HtmlFormat.Appendable = {
    // Nulls are dropped first, so the 'value lookups below cannot fail on a null pair.
    val valid = args.filter(_ != null)
    _display_(Seq[Any](
      _display_(javascript("datepicker.js")),
      _display_(input(field, valid.filter(_._1 != 'value): _*) { (id, _, _, htmlArgs) =>
        // The id chosen by input is passed as 'id, so the input's id matches the label's for
        // attribute in the layout.
        datepickerfield.dateInput(field, startDate, endDate, allowWeekend, (htmlArgs ++ Seq('id -> id) ++ valid.filter(_._1 == 'value)).toSeq)
      })))
  }

  /**
   * Takes args as an Array and forwards every implicit explicitly to apply.
   */
  def render(field: Field, startDate: java.util.Date, endDate: java.util.Date, allowWeekend: Boolean, args: Array[(Symbol, Any)],
      fieldConstructor: FieldConstructor, messages: MessagesProvider, request: Request): HtmlFormat.Appendable =
    apply(field, startDate, endDate, allowWeekend, args.toIndexedSeq: _*)(fieldConstructor, messages, request)

  def f: (Field, java.util.Date, java.util.Date, Boolean, Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider, Request) => HtmlFormat.Appendable =
    (field, startDate, endDate, allowWeekend, args) => (fieldConstructor, messages, request) =>
      render(field, startDate, endDate, allowWeekend, args, fieldConstructor, messages, request)

  def ref: this.type = this
}
