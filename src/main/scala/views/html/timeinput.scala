/*
 * Wraps two select elements in Play's input helper, which is bound to the hours field. The row's
 * label and messages therefore follow the hours field and the row arguments. dropdown builds each
 * select, takes its id and value from that select's own arguments or from its field, and
 * preselects the matching number.
 */
package views.html

import play.api.data.Field
import play.api.i18n.MessagesProvider
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}
import views.Utils.escapeNullsafe
import views.html.forms.buildArgs
import views.html.helper.{FieldConstructor, input}

/**
 * A time of day as two dropdowns, hours and minutes, each bound to its own field. The third
 * argument list holds the options of the row, such as '_label and '_class.
 */
object timeinput extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Field, Array[(Symbol, Any)], Field, Array[(Symbol, Any)], Array[(Symbol, Any)], FieldConstructor, Request, MessagesProvider, HtmlFormat.Appendable] {

  /**
   * hourArgs and minuteArgs apply to each select; args apply to the surrounding row.
   */
  def apply(hours: Field, hourArgs: (Symbol, Any)*)(minutes: Field, minuteArgs: (Symbol, Any)*)(args: (Symbol, Any)*)
      (implicit fieldConstructor: FieldConstructor, request: Request, messages: MessagesProvider): HtmlFormat.Appendable = {
    // Null entries are removed from the row arguments. The id, name, value and arguments that
    // input passes to the body are ignored, because each select takes its own from dropdown.
    _display_(input(hours, args.filter(_ != null): _*) { (_, _, _, _) =>
      _display_(Seq[Any](format.raw("<div class=\"input-group bl-timeinput\">"),
        dropdown(hours, 0 until 24, hourArgs), format.raw("<span class=\"input-group-text\">:</span>"), dropdown(minutes, 0 until 60, minuteArgs),
        format.raw("</div>")))
    })
  }

  /**
   * Converts the three argument arrays and passes the implicits explicitly.
   */
  def render(hours: Field, hourArgs: Array[(Symbol, Any)], minutes: Field, minuteArgs: Array[(Symbol, Any)], args: Array[(Symbol, Any)],
      fieldConstructor: FieldConstructor, request: Request, messages: MessagesProvider): HtmlFormat.Appendable =
    apply(hours, hourArgs.toIndexedSeq: _*)(minutes, minuteArgs.toIndexedSeq: _*)(args.toIndexedSeq: _*)(fieldConstructor, request, messages)

  /**
   * Curried form: the fields and arguments first, then the implicits.
   */
  def f: (Field, Array[(Symbol, Any)], Field, Array[(Symbol, Any)], Array[(Symbol, Any)]) => (FieldConstructor, Request, MessagesProvider) => HtmlFormat.Appendable =
    (hours, hourArgs, minutes, minuteArgs, args) => (fieldConstructor, request, messages) =>
      render(hours, hourArgs, minutes, minuteArgs, args, fieldConstructor, request, messages)

  def ref: this.type = this

  private def dropdown(field: Field, range: Range, arguments: Seq[(Symbol, Any)]): Html = {
    // Drops null pairs and null values before any option is read.
    val args = arguments.filter(a => a != null && a._2 != null)
    // An 'id argument overrides the field's id. The name always comes from the field.
    val id = args.find(_._1 == 'id).map(_._2.toString).getOrElse(field.id)
    // A 'value argument overrides the field's value; with neither, the value is empty.
    val value = args.find(_._1 == 'value).map(_._2.toString).orElse(field.value).getOrElse("")
    // Parses the trimmed value, so " 7" selects 7. An empty or non-numeric value leaves no option
    // selected, and the browser shows the first one.
    val selected = scala.util.Try(value.trim.toInt).toOption
    // 'id and 'value are consumed here. The rest go to buildArgs along with noformcontrol and the
    // form-select class.
    val attrs = args.filter(a => a._1 != 'id && a._1 != 'value)
    // Option values are unpadded and the visible text is padded to two digits, so 5 is value "5"
    // and shows as "05". The ranges are 0 to 23 for hours and 0 to 59 for minutes.
    Html(s"""<select id="${escapeNullsafe(id)}" name="${escapeNullsafe(field.name)}" ${buildArgs(field, attrs ++ Seq('noformcontrol -> true, 'class -> "form-select")).body}>""" +
      range.map(i => s"""<option value="$i"${if (selected.contains(i)) " selected" else ""}>${"%02d".format(i)}</option>""").mkString + "</select>")
  }
}
