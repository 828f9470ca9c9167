/*
 * Renders the change-password page, which posts to routes.UserSetup.changePassword(firstChange)
 * and sits inside the main layout and the free wrapper. The form body holds the CSRF token field
 * and an instruction paragraph chosen by firstChange. It then shows the password rules, the form's
 * global errors, and three password inputs bound to "password", "newPassword" and
 * "confirmNewPassword". A submit button follows, plus a reset-user link when the branding allows
 * it. The render, f and ref members only expose apply in other calling shapes.
 */
package views.html.login

import controllers.{Setup, routes}
import de.garvovio.banking.api.BankingApiMessages
import models.ChangePasswordForm
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.mvc.Http.Request
import views.Utils
import views.html.{globalErrors, helper, javascript, main, submitbutton}
import views.html.forms.{free, mandatoryDescription, password, passwordrequirements}

/**
 * Template4 fixes the four inputs (form, flag, request, messages), and HtmlFormat is the output
 * format that dynamic values passed through _display_ are written in.
 */
object changeFirstPassword extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[play.data.Form[ChangePasswordForm],Boolean,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * firstChange does two jobs: it picks the instruction text, and it is passed into the form's
   * target route, so the POST carries the same flag back. The implicit request and messages are
   * what the CSRF field and message lookups below draw on.
   */
  def apply(form: play.data.Form[ChangePasswordForm], firstChange:Boolean)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The implicit field constructor is in scope for the field helpers below. Only the
    // old-password input follows Setup.DISABLE_LOGIN_AUTOCOMPLETE through passwordAutocomplete.
    // The new and confirm inputs pass autocomplete "off" whatever that setting is.
    _display_ {
      // '_a is an underscore argument, so no autocomplete attribute is rendered when autocomplete stays enabled
      implicit def implicitField = {Utils.getFormFieldConstructor(false)};def passwordAutocomplete = {{if(Setup.DISABLE_LOGIN_AUTOCOMPLETE) 'autocomplete->"off" else '_a->null}};
      

// The page title and the card heading come from BankingApiMessages for messages.lang.locale, while
// the lead and button texts come from play.api.i18n.Messages. The reset-user link is added only
// when Utils.getBranding().showResetPasswordInSendLogs() is true, and the else branch adds no
// link.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.changePassword"), play.api.i18n.Messages("login.changePassword.lead"), null, null, false) {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("login/changeFirstPassword.js")),format.raw("""
    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),_display_(helper.form(routes.UserSetup.changePassword(firstChange)) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                <div class="card-header bg-info text-white">
                    <h4 class="card-title">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.changePassword")),format.raw("""</h4>
                </div>
                <div class="card-body">
                    """),_display_(helper.CSRF.formField),format.raw("""
                    """),_display_(if(firstChange) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<p>"""),_display_(play.api.i18n.Messages("login.changefirstPassword.instruction")),format.raw("""</p>
                    """)))} else {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<p>"""),_display_(play.api.i18n.Messages("login.changePasswordExpired.instruction")),format.raw("""</p>
                    """)))}),format.raw("""
                    """),_display_(passwordrequirements()),format.raw("""
                    """),_display_(globalErrors(form.globalErrors)),format.raw("""
                    """),_display_(mandatoryDescription()),format.raw("""
                    """),_display_(password(form("password"), passwordAutocomplete, '_class -> "mandatory", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.oldPassword"))),format.raw("""
                    """),_display_(password(form("newPassword"), 'autocomplete -> "off", '_class -> "mandatory", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.newPassword"))),format.raw("""
                    """),_display_(password(form("confirmNewPassword"), 'autocomplete -> "off", '_class -> "mandatory", '_label -> "preferences.changepassword.confirm")),format.raw("""
                """),format.raw("""</div>

                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(submitbutton("change_password_submit", play.api.i18n.Messages("general.submit"))),format.raw("""
                    """),_display_(if(Utils.getBranding().showResetPasswordInSendLogs()) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a href=""""),_display_(routes.GevaSetup.resetUser()),format.raw("""" class="btn btn-secondary" role="button">
                        """),_display_(play.api.i18n.Messages("geva.resetuser")),format.raw("""
                        """),format.raw("""</a>
                    """)))} else {null}),format.raw("""
                """),format.raw("""</div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  // Takes all four inputs as plain parameters and hands request and messages to apply explicitly,
  // so it renders the same page as apply.
  def render(form:play.data.Form[ChangePasswordForm],firstChange:Boolean,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,firstChange)(request,messages)

  // Curried form of apply: first form and firstChange, then request and messages, returning the
  // rendered page.
  def f:((play.data.Form[ChangePasswordForm],Boolean) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,firstChange) => (request,messages) => apply(form,firstChange)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
