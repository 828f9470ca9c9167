/*
 * Renders the form that posts a message to the support, with a way to be contacted, to
 * SendLogs.sendLogs. The active branding supplies the page title and the submit button label. It
 * also decides whether the category field appears and whether the comment is marked mandatory. The
 * privacy policy consent always carries the mandatory class, and global errors of a rejected post
 * show above the fields.
 */
package views.html.settings

import controllers.routes
import controllers.branding.Branding
import models.SendLogsForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}

/**
 * Sends the log file and the user's EBICS traces with a message to the support: the message,
 * how to be contacted, the category and the consent to the privacy policy.
 */
object sendlogs extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[Form[SendLogsForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[SendLogsForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The page title is the branding's button label, so the page is named like the button that
    // leads to it.
    _display_(main(Branding.getBranding.sendLogsButtonLabel(messages), m("sendlogs.lead"), Menu.SendTraces, "settings/send-logs") {
      _display_(Seq[Any](
        helperForm(routes.SendLogs.sendLogs(), 'id -> "sendlogs_form") {
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            _display_(if (Branding.getBranding.showCategoryInSendLogs) text(form("category"), '_label -> "sendlogs.category", 'maxlength -> 255) else null),
            area(form("comment"), '_label -> "sendlogs.comment", '_class -> (if (Branding.getBranding.isSendLogsCommentMandatory) "mandatory" else ""), 'maxlength -> 4000),
            text(form("callMe"), '_label -> "sendlogs.callme", 'maxlength -> 255),
            text(form("mailMe"), '_label -> "sendlogs.mailme", 'maxlength -> 255),
            checkbox(form("acceptPrivacyPolicy"), '_label -> "", '_text -> "sendlogs.acceptprivacypolicy", '_class -> "mandatory"),
            free() { submitbutton("sendlogs_submit", Branding.getBranding.sendLogsSubmitButtonLabel(messages), 'icon -> "fa-paper-plane") }))
        }))
    })
  }

  /**
   * Positional form of apply for Twirl's generic call.
   */
  def render(form: Form[SendLogsForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form)(request, messages)

  def f: (Form[SendLogsForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form) => (request, messages) => apply(form)(request, messages)

  def ref: this.type = this
}
