/*
 * Renders the HTML for the change-password modal dialog. `apply` fills the modal body with the
 * password requirements, the form's global errors and fields for the old, new and confirmed
 * password. It adds an OTP field only when the signed-in user has a key of type YUBIKEY or OATH.
 * It adds WebAuthn hidden inputs and an error alert only when `webAuthnData` is non-null. `render`
 * and `f` forward to `apply`, so all three produce the same markup.
 */
package views.html.settings

import controllers.Setup
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{User, Yubikey}
import models.{ChangePasswordForm, WebAuthnData}
import play.i18n.Messages
import play.core.j.PlayFormsMagicForJava
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.TwirlFeatureImports.defining
import views.html.{globalErrors, modal, submitbutton}
import views.html.forms.{password, passwordrequirements}
import views.html.helper.FieldConstructor

/**
 * The four template parameters are the form, the WebAuthn data, the request and the messages,
 * matching `apply`'s two parameter lists.
 */
object changePasswordModal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[Form[ChangePasswordForm],WebAuthnData,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The user for the OTP check comes from the request attribute `Security.USERNAME`, so the
   * request must carry it. Every label except the confirm field's is looked up through
   * `BankingApiMessages` with the locale of `messages`.
   */
  def apply/*1.42*/(passwordForm: Form[ChangePasswordForm], webAuthnData: WebAuthnData)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Each `password(...)` call picks up this implicit constructor to lay out its field, so the
    // fields are wrapped the same way.
    implicit def implicitFieldConstructor: FieldConstructor = views.Utils.getFormFieldConstructor(true)
    // autocomplete is only switched off when configured; otherwise a placeholder attribute without value is passed
    def passwordAutocomplete: (Symbol,Any) = if(Setup.DISABLE_LOGIN_AUTOCOMPLETE) 'autocomplete -> "off" else '_a -> null
    // Any branch that evaluates to `null` adds nothing to the output. For example, a `null`
    // `webAuthnData` drops both the hidden inputs and the error alert. With WebAuthn data,
    // `defining("pwdChange")` builds the hidden input ids by suffixing, such as
    // "pwdChange_credentialId" and "pwdChange_signature". The alert id "pwdChangeerrorMsg" shares
    // the same prefix, so the ids must stay aligned if the prefix changes. The second block given
    // to `modal` holds the submit and abort buttons, and the abort button closes the dialog
    // through `data-bs-dismiss`.
    _display_(

      Seq[Any](format.raw/*1.105*/("""

"""),format.raw/*3.1*/("""

"""),format.raw/*5.1*/("""
"""),_display_(/*6.2*/modal(BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.changePassword"), 'id -> "changepassword-modal")/*6.121*/ {_display_(Seq[Any](format.raw/*6.123*/("""
    """),_display_(/*7.6*/if(webAuthnData != null)/*7.30*/ {_display_(Seq[Any](format.raw/*7.32*/("""
        """),_display_(/*8.10*/defining("pwdChange")/*8.32*/ { id =>_display_(Seq[Any](format.raw/*8.40*/("""
            """),format.raw/*9.13*/("""<input type="hidden" name="credentialId" id=""""),_display_(/*9.59*/{id+"_credentialId"}),format.raw/*9.78*/(""""/>
            <input type="hidden" name="authenticatorData" id=""""),_display_(/*10.64*/{id+"_authenticatorData"}),format.raw/*10.89*/(""""/>
            <input type="hidden" name="clientDataJSON" id=""""),_display_(/*11.61*/{id+"_clientDataJSON"}),format.raw/*11.83*/(""""/>
            <input type="hidden" name="signature" id=""""),_display_(/*12.56*/{id+"_signature"}),format.raw/*12.72*/(""""/>
        """)))}),format.raw/*13.10*/("""
    """)))} else {null} ),format.raw/*14.6*/("""
    """),format.raw/*15.5*/("""<p>"""),_display_(/*15.9*/BankingApiMessages/*15.27*/.getString(messages.lang().locale,"GeneralMessages.changePasswordInfo")),format.raw/*15.101*/("""</p>
    """),_display_(/*16.6*/passwordrequirements()),format.raw/*16.27*/("""
    """),_display_(/*17.6*/globalErrors(passwordForm.globalErrors())),format.raw/*17.47*/("""
    """),_display_(/*18.6*/password(PlayFormsMagicForJava.javaFieldtoScalaField(passwordForm("password")), passwordAutocomplete,
        '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.oldPassword"),
        '_class -> "mandatory")),format.raw/*20.29*/("""
    """),_display_(/*21.6*/password(PlayFormsMagicForJava.javaFieldtoScalaField(passwordForm("newPassword")),
        'autocomplete -> "off",
        '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newPassword"),
        '_class -> "mandatory")),format.raw/*24.29*/("""
    """),_display_(/*25.6*/password(PlayFormsMagicForJava.javaFieldtoScalaField(passwordForm("confirmNewPassword")),
        'autocomplete -> "off",
        '_label -> "preferences.changepassword.confirm",
        '_class -> "mandatory")),format.raw/*28.29*/("""

    """),_display_(/*30.6*/if(Yubikey.hasKeyOfType(User.getUser(request.attrs.get(Security.USERNAME)), Yubikey.SecurityType.YUBIKEY, Yubikey.SecurityType.OATH))/*30.141*/ {_display_(Seq[Any](format.raw/*30.143*/("""
        """),_display_(/*31.10*/password(PlayFormsMagicForJava.javaFieldtoScalaField(passwordForm("otp")),
            'autocomplete -> "off",
            'required -> "true",
            '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.oneTimePassword"))),format.raw/*34.17*/("""
    """)))} else {null} ),format.raw/*35.6*/("""
    """),_display_(/*36.6*/if(webAuthnData != null)/*36.30*/ {_display_(Seq[Any](format.raw/*36.32*/("""
        """),format.raw/*37.9*/("""<div id="pwdChangeerrorMsg" class="alert alert-danger invisible" role="alert">
        """),_display_(/*38.10*/play.api.i18n.Messages("yubikeys.addWebauthnError")),format.raw/*38.47*/("""
        """),format.raw/*39.9*/("""</div>
    """)))} else {null} ),format.raw/*40.6*/("""
""")))}/*41.2*/ {_display_(Seq[Any](format.raw/*41.3*/("""
    """),_display_(/*42.6*/submitbutton("change_password_submit", play.api.i18n.Messages("general.submit"))),format.raw/*42.71*/("""
    """),format.raw/*43.5*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*43.78*/play.api.i18n.Messages("general.abort")),format.raw/*43.103*/("""</button>
""")))}),format.raw/*44.2*/("""
""")))
  }

  /**
   * Takes all four values as plain arguments and passes the last two as `apply`'s implicit list,
   * so no implicits need to be in scope.
   */
  def render(passwordForm:Form[ChangePasswordForm],webAuthnData:WebAuthnData,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(passwordForm,webAuthnData)(request,messages)

  /**
   * Same as `render`, but curried into two steps: the form and WebAuthn data first, then the
   * request and messages.
   */
  def f:((Form[ChangePasswordForm],WebAuthnData) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (passwordForm,webAuthnData) => (request,messages) => apply(passwordForm,webAuthnData)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
