/*
 * Renders the page shown after logging off, inside the main layout: the branding masthead if it is
 * not hidden, a success alert, and a button back to the login index. The page title comes from
 * BankingApiMessages in the locale of the messages, while the body texts use Play's message
 * lookup.
 */
package views.html

import controllers.branding.Branding
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import play.mvc.Http
import play.core.j.PlayMagicForJava._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template2}

/**
 * The page shown after logging off, with the way back to the login.
 */
object logoff extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply()(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    _display_(main(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.logoff"), null, null, null, false) {
      // The masthead is shown unless the branding hides it on the login and logoff pages. An
      // absent masthead becomes null, which _display_ renders as nothing.
      _display_(Seq[Any](
        _display_(if (!Branding.getBranding.hideMastheadOnLoginAndLogoff) Branding.getBranding.getMasthead(messages).orElse(null) else null),
        format.raw("\n<div class=\"alert alert-success\" role=\"alert\" id=\"logoff_message\">"), _display_(play.api.i18n.Messages("logoff.message")),
        format.raw("</div>\n<a class=\"btn btn-primary\" role=\"button\" id=\"login_again\" href=\""), _display_(routes.Logins.index().url), format.raw("\">"),
        _display_(play.api.i18n.Messages("logoff.loginagain")), format.raw("</a>\n")))
    })
  }

  def render(request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply()(request, messages)

  def f: () => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    () => (request, messages) => apply()(request, messages)

  def ref: this.type = this
}
