/*
 * Renders the password confirmation dialog as HTML for an order or bank operation, choosing the
 * title, button text, colour and icon from the PasswordOperation. apply first defines local
 * helpers that look up the signed-in user and that user's signing preference, and that build
 * element ids prefixed with the given id. It then emits a script include carrying the WebAuthn
 * parameters and a show flag, followed by a modal. The modal body holds the password field,
 * optional one-time-password inputs, error text and hint text, and its footer holds the submit and
 * abort buttons. When action is Some, the whole modal is wrapped in a form with a CSRF field;
 * otherwise it is emitted bare. render and f both forward to apply.
 */
package views.html

import controllers.Setup
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.api.DatabasePreferenceStore
import de.garvovio.banking.database.vo.Preference
import de.garvovio.banking.database.vo.User
import de.garvovio.banking.database.vo.Yubikey
import de.garvovio.banking.database.vo.Yubikey.SecurityType
import de.garvovio.banking.preferences.PreferenceConstants
import models.PasswordForm
import models.PasswordForm.PasswordOperation
import models.WebAuthnData
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http
import play.twirl.api.TwirlFeatureImports._
import views.html.forms.checkbox
import views.html.forms.password

/**
 * Template8 fixes the argument list at six template parameters followed by the request and
 * messages, in the same order that apply, render and f take them.
 */
object passwordmodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Form[_ <: models.PasswordForm],Option[play.api.mvc.Call],String,models.PasswordForm.PasswordOperation,WebAuthnData,Boolean,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * show defaults to false; the user shown in the dialog comes from the USERNAME attribute of the
   * implicit request, and every translated string uses the locale of the implicit messages.
   */
  def apply/*1.2*/(passwordForm: Form[_ <: PasswordForm], action: Option[play.api.mvc.Call], id: String, operation: PasswordOperation, webAuthnData: WebAuthnData, show: Boolean = false)(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // The password and checkbox helpers below pick up this implicit field constructor to lay
        // out their inputs.
        implicit def implicitField: helper.FieldConstructor = views.Utils.getFormFieldConstructor(true)
        // Because this is a def, User.getUser runs again at each reference: once for the hidden
        // name field and again in each key-type check.
        def user = User.getUser(request.attrs().get(play.mvc.Security.USERNAME))
        // Reads this user's boolean banking preference USE_2FA_FOR_SIGING on each use. The
        // one-time-password input appears only when this is true, or the operation is SYNC or INI,
        // and the user also has a key of type YUBIKEY or OATH. The useOtp checkbox additionally
        // requires a WEBAUTHN key.
        def use2FA = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.USE_2FA_FOR_SIGING)
        // Prefixes a key with the modal id so that several dialogs can share a page, e.g. id "pay"
        // and key "otp" give "pay_otp". A null or empty id yields the bare key "otp".
        def fieldId(key: String): String = {
          if (id != null && id.nonEmpty) {
            id + "_" + key
          } else {
            key
          }
        }

        // Both cancel operations share one label. INI, SYNC, SHARE_BANK and any unlisted operation
        // read Play messages, while the rest read BankingApiMessages in the current messages
        // locale. The result is used both as the button text and as labelWorking.
        def submitButtonLabel = {
          operation match {
            case PasswordOperation.CANCEL => BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.cancel")
            case PasswordOperation.CANCEL_FROM_SENT => BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.cancel")
            case PasswordOperation.INI => play.api.i18n.Messages("ini.initialize")
            case PasswordOperation.LOCK => BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.lock")
            case PasswordOperation.RENEW_KEYS => BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.renewKeys")
            case PasswordOperation.SIGN => BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sign")
            case PasswordOperation.VOP_SUBMIT => BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.submit")
            case PasswordOperation.SYNC => play.api.i18n.Messages("syncwithapp.start")
            case PasswordOperation.SHARE_BANK => play.api.i18n.Messages("bank.copykeys.header")
            case _ => play.api.i18n.Messages("general.enterpassword.title")
          }
        }

        // Bootstrap button classes: red for both cancels and LOCK, green for SIGN, info for
        // VOP_SUBMIT, and primary for everything else, including unlisted operations.
        def submitButtonClass = {
          operation match {
            case PasswordOperation.CANCEL => "btn btn-danger"
            case PasswordOperation.CANCEL_FROM_SENT => "btn btn-danger"
            case PasswordOperation.INI => "btn btn-primary"
            case PasswordOperation.LOCK => "btn btn-danger"
            case PasswordOperation.RENEW_KEYS => "btn btn-primary"
            case PasswordOperation.SIGN => "btn btn-success"
            case PasswordOperation.VOP_SUBMIT => "btn btn-info"
            case PasswordOperation.SYNC => "btn btn-primary"
            case PasswordOperation.SHARE_BANK => "btn btn-primary"
            case _ => "btn btn-primary"
          }
        }

        // Font Awesome icon names per operation; an unlisted operation passes null as the icon to
        // submitbutton.
        def submitButtonIcon = {
          operation match {
            case PasswordOperation.CANCEL => "fa-remove"
            case PasswordOperation.CANCEL_FROM_SENT => "fa-remove"
            case PasswordOperation.INI => "fa-repeat"
            case PasswordOperation.LOCK => "fa-lock"
            case PasswordOperation.RENEW_KEYS => "fa-key"
            case PasswordOperation.SIGN => "fa-check"
            case PasswordOperation.VOP_SUBMIT => "fa-check"
            case PasswordOperation.SYNC => "fa-mobile-alt"
            case PasswordOperation.SHARE_BANK => "fa-key"
            case _ => null
          }
        }

        // When Setup.DISABLE_LOGIN_AUTOCOMPLETE is set, the password input gets autocomplete off.
        // Otherwise a '_a attribute with a null value is passed in its place, so the argument list
        // keeps the same shape.
        def passwordAutocomplete = {
          if (Setup.DISABLE_LOGIN_AUTOCOMPLETE) 'autocomplete -> "off" else '_a -> null
        }

        // Global form errors are listed only when an action call was supplied, which is the same
        // case in which the modal is wrapped in a form.
        def showGlobalErrors = action != null && action.nonEmpty
        // A non-null webAuthnData has three effects: it shows the WebAuthn error alert, it makes
        // the OTP field not required, and it adds the four hidden assertion inputs after the
        // footer.
        def showWebAuthnError = webAuthnData != null

        // The pieces are written out in sequence. The script's show parameter becomes the string
        // "true" if show is set or if the password or otp field carries an error, so a submission
        // rejected with field errors renders with the flag on.
        Seq[Any](format.raw/*24.6*/("""
    """), format.raw/*31.6*/("""

    """), format.raw/*35.6*/("""

    """), format.raw/*41.6*/("""

    """), format.raw/*47.6*/("""

    """), format.raw/*53.6*/("""

    """), format.raw/*61.6*/("""

    """), format.raw/*66.6*/("""

    """), format.raw/*70.6*/("""

    """), format.raw/*77.6*/("""

    """), format.raw("""

    """), _display_(/*78.6*/javascript("passwordmodal.js", id + "_passwordmodal_js", "params" -> WebAuthnData.loadJsParameters(webAuthnData), "show" -> String.valueOf(show || passwordForm("password").error.isDefined || passwordForm("otp").error.isDefined))),format.raw/*78.252*/("""

    """),_display_(/*80.6*/defining {_display_(Seq[Any](format.raw("""
        """),_display_(/*81.10*/modal(
        operation match{
            // Selects the modal title for each operation. Some arms return a message key as it
            // stands, while INI, LOCK and RENEW_KEYS return text already translated by
            // BankingApiMessages.
            case PasswordOperation.CANCEL => "general.cancelorder"
            case PasswordOperation.CANCEL_FROM_SENT => "general.cancelorder"
            case PasswordOperation.INI => BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.doIni")
            case PasswordOperation.LOCK => BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.lockBankConnection")
            case PasswordOperation.RENEW_KEYS => BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.renewKeys")
            case PasswordOperation.SIGN => "general.signorder"
            case PasswordOperation.VOP_SUBMIT => "general.submitorder"
            case PasswordOperation.SYNC => "syncwithapp"
            case PasswordOperation.SHARE_BANK => "bank.copyKeys"
            case _ =>    "general.enterpassword.title"
        }, 'id -> id
    )/*92.6*/ {_display_(Seq[Any](format.raw/*92.8*/("""
            """),format.raw/*98.13*/("""<p id=""""),_display_(/*98.21*/fieldId("info")),format.raw/*98.36*/("""">"""),_display_(/*98.39*/play.twirl.api.HtmlFormat.escape(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.enterPassword"))),format.raw/*98.80*/("""</p>

            """),_display_(/*100.14*/if(showGlobalErrors)/*100.34*/ {_display_(Seq[Any](format.raw/*100.36*/("""
                """),_display_(/*101.18*/globalErrors(passwordForm.globalErrors(), messages)),format.raw/*101.90*/("""
            """)))}),format.raw/*102.14*/("""

            """),format.raw/*105.48*/("""<input type="hidden" value=""""),_display_(/*105.77*/user/*105.81*/.getName),format.raw/*105.89*/("""" name="hiddenUsernameForFirefoxPasswordManager" id=""""),_display_(/*105.144*/fieldId("hiddenUsernameForFirefoxPasswordManager")),format.raw/*105.194*/("""">
            """),_display_(/*106.14*/password(passwordForm("password"),
                'id -> fieldId("password"), passwordAutocomplete, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.password"))),format.raw/*107.218*/("""

            """),_display_(/*109.14*/if( (use2FA || PasswordOperation.SYNC.equals(operation) || (PasswordOperation.INI eq operation)) && Yubikey.hasKeyOfType(user, SecurityType.YUBIKEY, SecurityType.OATH))/*109.189*/ {_display_(Seq[Any](format.raw/*109.191*/("""
                """),_display_(/*110.18*/if(Yubikey.hasKeyOfType(user, SecurityType.WEBAUTHN))/*110.71*/ {_display_(Seq[Any](format.raw/*110.73*/("""
                    """),_display_(/*111.22*/checkbox(passwordForm("useOtp"), '_text -> "yubikey.useotp", 'id -> fieldId("useOtp"), '_label -> "")),format.raw/*111.162*/("""
                """)))}),format.raw/*112.18*/("""
                """),_display_(/*113.18*/password(
                    passwordForm("otp"),
                    '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.oneTimePassword"),
                    'required -> !showWebAuthnError,
                    'id -> fieldId("otp")
                )),format.raw/*118.18*/("""
            """)))}),format.raw/*119.14*/("""

            """),_display_(/*121.14*/if( showWebAuthnError)/*121.36*/ {_display_(Seq[Any](format.raw/*121.38*/("""
                """),format.raw/*122.17*/("""<div id=""""),_display_(/*122.27*/id + "errorMsg"),format.raw/*122.29*/("""" class="alert alert-danger" role="alert">
                """),_display_(/*123.18*/play.api.i18n.Messages("yubikeys.addWebauthnError")),format.raw/*123.54*/("""
                """),format.raw/*124.17*/("""</div>
            """)))}),format.raw/*125.14*/("""

            """),_display_(/*127.14*/if(operation == PasswordOperation.VOP_SUBMIT || operation == PasswordOperation.SIGN)/*127.106*/ {_display_(Seq[Any](format.raw/*127.108*/("""
                """),format.raw/*128.17*/("""<p id=""""),_display_(/*128.25*/s"${id}_vopHint"),format.raw/*128.41*/("""" """),_display_(/*128.44*/if(operation == PasswordOperation.SIGN)/*128.88*/ {_display_(Seq[Any](format.raw/*128.90*/("""hidden=""""")))}),format.raw/*128.101*/(""">
                    """),_display_(/*129.22*/play.twirl.api.HtmlFormat.escape(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.vopPasswordModalHint"))),format.raw/*129.118*/("""
                """),format.raw/*130.17*/("""</p>
            """)))}),format.raw/*131.14*/("""
        """)))} {_display_(Seq[Any](format.raw/*132.10*/("""
            """),_display_(/*134.10*/submitbutton(
            id + "-submit",
            submitButtonLabel,
            'labelWorking -> submitButtonLabel, 'icon -> submitButtonIcon, '_class -> submitButtonClass
        )),format.raw/*157.10*/("""
            """),format.raw/*158.9*/("""<button type="button" class="btn btn-secondary" id=""""),_display_(/*158.63*/id),format.raw/*158.65*/("""-cancel" data-bs-dismiss="modal">
            """),_display_(/*159.14*/play.api.i18n.Messages("general.abort")),format.raw/*159.38*/("""</button>
        """)))}),format.raw/*161.6*/("""
        """),_display_(/*163.6*/if(webAuthnData != null)/*163.30*/ {_display_(Seq[Any](format.raw/*163.32*/("""
            """),format.raw/*164.9*/("""<input type="hidden" name="credentialId" id=""""),_display_(/*164.56*/id),format.raw/*164.58*/("""_credentialId"/>
            <input type="hidden" name="authenticatorData" id=""""),_display_(/*165.60*/id),format.raw/*165.62*/("""_authenticatorData"/>
            <input type="hidden" name="clientDataJSON" id=""""),_display_(/*166.57*/id),format.raw/*166.59*/("""_clientDataJSON"/>
            <input type="hidden" name="signature" id=""""),_display_(/*167.52*/id),format.raw/*167.54*/("""_signature"/>
        """)))}),format.raw/*168.6*/("""
    """)))} { content => _display_(Seq[Any](format.raw("""
        """),_display_(action match {
            // With an action, the modal becomes the body of a form that posts to that call, with
            // id "<id>_form". The CSRF token field is placed ahead of the content.
            case Some(a) => {_display_(Seq[Any](format.raw("""
                """),_display_(helper.form(a, 'id -> (id + "_form")) {_display_(Seq[Any](format.raw("""
                    """),_display_(helper.CSRF.formField),format.raw("""
                    """),_display_(content),format.raw("""
                """)))}),format.raw("""
            """)))}
            // Without an action, the content is emitted with no form and no CSRF field, and
            // showGlobalErrors is false, so no global errors are listed.
            case None => {_display_(Seq[Any](format.raw("""
                """),_display_(content),format.raw("""
            """)))}
        }),format.raw("""
    """)))}),format.raw/*169.2*/("""
"""))
      }
    }
  }

  /**
   * Takes the request and messages as ordinary arguments and hands them to apply as its implicit
   * parameters; show must be passed explicitly here.
   */
  def render(passwordForm:Form[_ <: PasswordForm],action:Option[play.api.mvc.Call],id:String,operation:PasswordOperation,webAuthnData:WebAuthnData,show:Boolean,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(passwordForm,action,id,operation,webAuthnData,show)(request,messages)
      
  /**
   * Curried form of apply: the six template arguments first, then a function awaiting the request
   * and messages.
   */
  def f:((Form[_ <: PasswordForm],Option[play.api.mvc.Call],String,PasswordOperation,WebAuthnData,Boolean) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (passwordForm,action,id,operation,webAuthnData,show) => (request,messages) => apply(passwordForm,action,id,operation,webAuthnData,show)(request,messages)
      
  /**
   * Returns this template object itself.
   */
  def ref: this.type = this

}
