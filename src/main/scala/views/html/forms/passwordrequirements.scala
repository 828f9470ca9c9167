/*
 * Shows the configured password rules as an info alert with a localized heading and one list item
 * per rule, described in the locale of the current messages. Nothing is rendered when there is no
 * description list or the list is empty.
 */
package views.html.forms

import de.garvovio.banking.api.PasswordRequirement
import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template1}

import scala.jdk.CollectionConverters._

/** The rules a new password must meet, as configured, shown above the password fields. */
object passwordrequirements extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template1[MessagesProvider, HtmlFormat.Appendable] {

  def apply()(implicit messages: MessagesProvider): HtmlFormat.Appendable = {
    val rules = PasswordRequirement.getRequirement.getDescription(messages.messages.lang.locale)
    // A null description is treated like an empty list.
    val list = if (rules == null) Nil else rules.asScala.toSeq
    // Each rule string is escaped by _display_ inside its own li element.
    _display_(if (list.isEmpty) null else _display_(Seq[Any](
      format.raw("\n<div class=\"alert alert-info bl-password-requirements\">"), _display_(Messages("general.password.requirements")),
      format.raw("<ul class=\"mb-0\">"), _display_(list.map(r => _display_(Seq[Any](format.raw("<li>"), _display_(r), format.raw("</li>"))))),
      format.raw("</ul></div>\n"))))
  }

  def render(messages: MessagesProvider): HtmlFormat.Appendable = apply()(messages)

  def f: () => MessagesProvider => HtmlFormat.Appendable = () => messages => render(messages)

  def ref: this.type = this
}
