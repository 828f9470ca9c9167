/*
 * Produces a text input for a date that the datepicker script enhances. The placeholder and
 * data-date-format follow the user's locale, and optional start and end dates plus a weekend flag
 * become data attributes. All entry points end in dateInput, which datepicker also calls after the
 * layout wrapper is built. The remaining arguments go through buildArgs with the class
 * bl-datepicker added.
 */
package views.html.forms

import play.api.data.Field
import play.api.i18n.MessagesProvider
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}
import views.Utils
import views.Utils.escapeNullsafe
import views.html.helper.FieldConstructor

/**
 * The input of a date: a text field in the date pattern of the user's language (the pattern the
 * controllers parse), which datepicker.js completes with a calendar. startDate and endDate limit
 * the dates that can be chosen; without allowWeekend, Saturdays and Sundays cannot be chosen.
 * Further arguments become attributes of the input.
 */
object datepickerfield extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Field, java.util.Date, java.util.Date, java.lang.Boolean, Array[(Symbol, Any)], FieldConstructor, MessagesProvider, Request, HtmlFormat.Appendable] {

  /**
   * A null allowWeekend counts as allowing weekends, as in render.
   */
  def apply(field: Field, startDate: java.util.Date, endDate: java.util.Date, allowWeekend: java.lang.Boolean, args: (Symbol, Any)*)
      (implicit fieldConstructor: FieldConstructor, messages: MessagesProvider, request: Request): HtmlFormat.Appendable =
    dateInput(field, startDate, endDate, allowWeekend == null || allowWeekend.booleanValue, args)

  /**
   * This overload does not read label, labelFor or withTime. It renders with no date limits and
   * with weekends allowed.
   */
  def apply(field: Field, label: Any, labelFor: Any, withTime: Boolean, attributes: Seq[(Symbol, Any)] = Nil)
      (implicit fieldConstructor: FieldConstructor, messages: MessagesProvider, request: Request): HtmlFormat.Appendable =
    dateInput(field, null, null, true, attributes)

  /**
   * Calls dateInput directly with only the messages, since dateInput needs no other implicit.
   */
  def render(field: Field, startDate: java.util.Date, endDate: java.util.Date, allowWeekend: java.lang.Boolean, args: Array[(Symbol, Any)],
      fieldConstructor: FieldConstructor, messages: MessagesProvider, request: Request): HtmlFormat.Appendable =
    dateInput(field, startDate, endDate, allowWeekend == null || allowWeekend.booleanValue, args.toIndexedSeq)(messages)

  def f: (Field, java.util.Date, java.util.Date, java.lang.Boolean, Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider, Request) => HtmlFormat.Appendable =
    (field, startDate, endDate, allowWeekend, args) => (fieldConstructor, messages, request) =>
      render(field, startDate, endDate, allowWeekend, args, fieldConstructor, messages, request)

  def ref: this.type = this

  /**
   * Writes the bare input without any field-constructor layout; the caller supplies that when it
   * wants it.
   */
  private[forms] def dateInput(field: Field, startDate: java.util.Date, endDate: java.util.Date, allowWeekend: Boolean, arguments: Seq[(Symbol, Any)])
      (implicit messages: MessagesProvider): HtmlFormat.Appendable = {
    // A null argument list counts as empty, and null pairs are removed before any lookup.
    val args = Option(arguments).getOrElse(Nil).filter(_ != null)
    def arg(key: Symbol): Option[Any] = args.find(_._1 == key).map(_._2)
    val locale = messages.messages.lang.locale
    // An explicit 'id wins, so the id can match the one a layout wrapper has already chosen.
    val id = arg('id).map(_.toString).getOrElse(field.id)
    // Precedence: 'value, where a null value gives ""; then the field's value; then "". For
    // example, 'value -> null shows an empty input even when the field holds a date.
    val value = arg('value).map(v => if (v == null) "" else v.toString).orElse(field.value).getOrElse("")
    // id and value are written directly, so they are kept out of the attributes that buildArgs
    // writes.
    val attributes = args.filter(a => a._1 != 'id && a._1 != 'value)
    // The start and end attributes appear only for non-null dates, formatted for the locale and
    // escaped. data-date-no-weekend is written only when weekends are not allowed. bl-datepicker
    // goes in front of caller classes in a single 'class, and buildArgs adds form-control and, on
    // errors, is-invalid.
    _display_(Seq[Any](
      format.raw("<input type=\"text\" id=\""), _display_(id), format.raw("\" name=\""), _display_(field.name), format.raw("\" value=\""), _display_(value),
      format.raw("\" autocomplete=\"off\" placeholder=\""), _display_(Utils.getJavaDatePickerFormat(locale).toPattern),
      format.raw("\" data-date-format=\""), _display_(Utils.getBootstrapDatePickerFormat(locale)), format.raw("\""),
      _display_(if (startDate != null) Html(s""" data-date-start-date="${escapeNullsafe(Utils.getDatePickerFormattedDate(locale, startDate))}"""") else null),
      _display_(if (endDate != null) Html(s""" data-date-end-date="${escapeNullsafe(Utils.getDatePickerFormattedDate(locale, endDate))}"""") else null),
      format.raw(if (allowWeekend) "" else " data-date-no-weekend=\"true\""), format.raw(" "),
      _display_(buildArgs(field, attributes.filter(_._1 != 'class) ++ Seq('class -> (Seq("bl-datepicker") ++ attributes.filter(_._1 == 'class).map(_._2.toString)).mkString(" ")))),
      format.raw(">")))
  }
}
