/*
 * Renders one paragraph holding an asterisk and the localized general.mandatoryfields text, so
 * that forms can explain their starred fields. render and f pass explicit arguments into the
 * implicit-parameter apply, which is the form Twirl's Template2 expects.
 */
package views.html.forms

import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template2}
import views.html.helper.FieldConstructor

/** The note that fields marked with an asterisk must be filled in. */
object mandatoryDescription extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

  def apply()(implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    // The asterisk is fixed raw markup. The message goes through _display_, so it is escaped as
    // text.
    _display_(Seq[Any](format.raw("\n<p class=\"form-text bl-mandatory-description\">* "), _display_(Messages("general.mandatoryfields")), format.raw("</p>\n")))

  def render(fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable = apply()(fieldConstructor, messages)

  def f: () => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable = () => (fieldConstructor, messages) => render(fieldConstructor, messages)

  def ref: this.type = this
}
