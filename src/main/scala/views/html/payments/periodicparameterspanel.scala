/*
 * Places the standing-order schedule fields of periodicparameters inside a card carrying the
 * bl-periodic-parameters class. The implicits arrive here in the order field constructor, request,
 * messages, but periodicparameters takes request, messages, field constructor. For that reason
 * they are passed explicitly, in its order, instead of being left to implicit resolution.
 */
package views.html.payments

import play.data.Form
import play.mvc.Http
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template6}

/**
 * The schedule of a standing order (first, next and last execution, the interval and the number
 * of executions) in a card: the fields and page script of periodicparameters.
 */
object periodicparameterspanel extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Form[_], java.lang.Boolean, java.lang.Boolean, FieldConstructor, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[_], isNew: java.lang.Boolean, editable: java.lang.Boolean)(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Only the card wrapper is added here. All fields and their editable and isNew handling stay
    // in periodicparameters.
    _display_(Seq[Any](
      format.raw("<div class=\"card mb-3 bl-periodic-parameters\"><div class=\"card-body\">"),
      periodicparameters(form, isNew, editable)(request, messages, fieldConstructor),
      format.raw("</div></div>")))
  }

  /**
   * Positional entry point for Template6, forwarding all three implicits explicitly.
   */
  def render(form: Form[_], isNew: java.lang.Boolean, editable: java.lang.Boolean, fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, isNew, editable)(fieldConstructor, request, messages)

  def f: (Form[_], java.lang.Boolean, java.lang.Boolean) => (FieldConstructor, Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, isNew, editable) => (fieldConstructor, request, messages) => apply(form, isNew, editable)(fieldConstructor, request, messages)

  def ref: this.type = this
}
