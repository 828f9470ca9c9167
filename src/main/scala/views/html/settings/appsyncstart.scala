/*
 * Renders the app sync page inside main as one form posting to AppSync.execute. The form holds a
 * checkbox per bank user's bank, the QR code option and a start button of type button, which opens
 * the password modal rendered at the end of the form instead of submitting. Checkbox names are
 * AppSyncForm.BANK_PREFIX plus the bank id, and checked reads that same name back from the form's
 * raw data, so a re-rendered form keeps the earlier choices.
 */
package views.html.settings

import controllers.routes
import de.garvovio.banking.database.vo.BankUser
import models.{AppSyncForm, PasswordForm, WebAuthnData}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * Transfers bank accesses to the mobile app: the ready bank accesses to take along and whether
 * to show a QR code; the EBICS password confirms it in the password dialog.
 */
object appsyncstart extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[AppSyncForm], java.util.List[BankUser], WebAuthnData, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * webAuthnData is only passed on to the password modal.
   */
  def apply(form: Form[AppSyncForm], bankUsers: java.util.List[BankUser], webAuthnData: WebAuthnData)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // A bank counts as chosen only when its raw value is exactly "true", which is the value the
    // checkbox posts. A missing key gives None and any other string leaves the box unchecked.
    def checked(b: BankUser) = Option(form.rawData.get(AppSyncForm.BANK_PREFIX + b.getBank.getBankId)).contains("true")
    _display_(main(m("syncwithapp"), m("syncwithapp.lead"), Menu.SyncWithApp, "settings/synchronize-app") {
      _display_(Seq[Any](
        helperForm(routes.AppSync.execute(), 'id -> "passwordModal_form") {
          // An empty bankUsers list shows a notice but still renders the QR option and the start
          // button. Each checkbox uses its prefixed name as id and label target as well.
          // passwordmodal receives the form and form.hasErrors.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            format.raw("<div class=\"card\">"), cardheaderinfo(m("syncwithapp"), m("syncwithapp.lead")), format.raw("<div class=\"card-body\">"),
            _display_(if (bankUsers.isEmpty) _display_(Seq[Any](format.raw("<p>"), _display_(m("syncwithapp.nobanks")), format.raw("</p>"))) else null),
            _display_(for (b <- bankUsers.asScala.toSeq) yield _display_(Seq[Any](format.raw("<div class=\"form-check\"><input type=\"checkbox\" class=\"form-check-input\" value=\"true\" id=\""),
              _display_(AppSyncForm.BANK_PREFIX + b.getBank.getBankId), format.raw("\" name=\""), _display_(AppSyncForm.BANK_PREFIX + b.getBank.getBankId), format.raw("\""),
              format.raw(if (checked(b)) " checked" else ""), format.raw("><label class=\"form-check-label\" for=\""), _display_(AppSyncForm.BANK_PREFIX + b.getBank.getBankId),
              format.raw("\">"), bankiconandname(b.getBank), format.raw("</label></div>")))),
            checkbox(form("useQrCode"), '_label -> "", '_text -> "syncwithapp.useqrcode"),
            format.raw("</div><div class=\"card-footer\"><button class=\"btn btn-primary\" type=\"button\" data-bs-toggle=\"modal\" data-bs-target=\"#passwordModal\"><span class=\"fa fa-mobile-alt bl-button-icon\"></span>"),
            _display_(m("syncwithapp.start")), format.raw("</button></div></div>"),
            passwordmodal(form, None, "passwordModal", PasswordForm.PasswordOperation.SYNC, webAuthnData, form.hasErrors)))
        }))
    })
  }

  /**
   * Positional form that passes request and messages to apply explicitly.
   */
  def render(form: Form[AppSyncForm], bankUsers: java.util.List[BankUser], webAuthnData: WebAuthnData, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, bankUsers, webAuthnData)(request, messages)

  /**
   * Curried form of apply: form, bank users and WebAuthn data first, then the implicits.
   */
  def f: (Form[AppSyncForm], java.util.List[BankUser], WebAuthnData) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, bankUsers, webAuthnData) => (request, messages) => apply(form, bankUsers, webAuthnData)(request, messages)

  def ref: this.type = this
}
