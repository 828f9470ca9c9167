/*
 * Renders the confirmation page for removing one second-factor key (a Yubikey record) that belongs
 * to keyUser, as HTML inside the shared main layout with breadcrumbs. apply works out two helpers,
 * ownKey and loggedInUser, from the request, then builds a CSRF-protected form that posts to
 * Yubikeys.removeToken with the token and owner ids. Which fields appear depends on whether the
 * key belongs to the logged-in user and on which key types that logged-in user (not keyUser) has:
 * WebAuthn adds a script and hidden signature fields, and YUBIKEY or OATH adds an OTP field.
 * render and f expose the same apply in other calling shapes.
 */
package views.html.settings

import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{User, Yubikey}
import de.garvovio.banking.database.vo.Yubikey.SecurityType
import models.{WebAuthnData, YubikeyForm}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.Utils
import views.html._
import views.html.forms._
import views.html.helper.{CSRF, FieldConstructor}

/**
 * Fixes the template to five inputs, a Yubikey, a YubikeyForm form, a User, the Request and
 * Messages, and to HtmlFormat output, so raw fragments are emitted unescaped while each _display_
 * value is escaped as HTML.
 */
object yubikeyRemoveView extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[Yubikey,play.data.Form[YubikeyForm],User,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The first parameter list holds the page data; request and messages are implicit so the nested
   * helpers and the field constructor can use them. keyUser owns the key and supplies the ids for
   * the form target, the breadcrumb and the cancel link, whereas the logged-in user is read
   * separately from the request.
   */
  def apply/*1.2*/(tokenToDelete: Yubikey, form: play.data.Form[YubikeyForm], keyUser: User)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// Field constructor used by all form helpers of this page
implicit def implicitField: FieldConstructor = {
  // Made implicit so that formtext, checkbox and text below all pick up this constructor without
  // passing it.
  Utils.getFormFieldConstructor(false)
}

/**
 * Compares with User.equals, so the result depends on how User defines equality. When true, the
 * user-name row is hidden and the own-key confirmation text is shown; when false, the owner's name
 * is shown and the other-key text appears only if the logged-in user has any keys.
 */
def /*13.2*/ownKey/*13.8*/(): Boolean = {
  loggedInUser().equals(keyUser)
}

/**
 * Looks up the user named by the Security.USERNAME request attribute. Nothing is cached: ownKey
 * and each key-type check below call User.getUser again.
 */
def /*17.2*/loggedInUser/*17.14*/(): User = {
  User.getUser(request.attrs().get(play.mvc.Security.USERNAME))
}

// The description row is shown only for a non-null, non-empty description, so "" hides it.
// Example: if the logged-in user has WEBAUTHN and OATH keys, the page gets passwordmodal.js with
// WebAuthnData parameters, the four hidden inputs credentialId, authenticatorData, clientDataJSON
// and signature, the useOtp checkbox, and a required, autofocused existingTokenOTP field. With
// only a YUBIKEY key it gets just the OTP field and no checkbox, and with no such keys it gets
// neither. Global form errors are rendered after the confirmation text, and Abort links back to
// Yubikeys.index for keyUser.
Seq[Any](format.raw/*1.175*/("""
"""),format.raw/*5.40*/("""

"""),format.raw/*11.2*/("""

"""),format.raw/*15.2*/("""

"""),_display_(/*47.2*/main(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.removeTwoFactorAuthentication"), null, Menu.Yubikeys, "settings/two-factor-auth.html")/*48.147*/ {_display_(Seq[Any](format.raw/*48.149*/("""

    """),_display_(/*50.6*/breadcrumbs(
        "yubikeys" -> Seq('link -> controllers.routes.Yubikeys.index(keyUser.getId)),
        BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.removeTwoFactorAuthentication") -> null
    )),format.raw/*53.6*/("""

    """),_display_(/*55.6*/free(Seq())/*55.17*/{_display_(Seq[Any](format.raw/*55.18*/("""
        """),_display_(/*56.10*/helper.form(controllers.routes.Yubikeys.removeToken(tokenToDelete.getId, keyUser.getId), 'id -> "yubikey_remove_form")/*56.120*/ {_display_(Seq[Any](format.raw/*56.122*/("""
            """),_display_(/*57.14*/CSRF/*57.18*/.formField),format.raw/*57.28*/("""
            """),format.raw/*58.13*/("""<div class="card">
                """),_display_(/*59.18*/cardheaderinfo(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.removeTwoFactorAuthentication"), null, "card-header text-white bg-danger mb-3")),format.raw/*59.152*/("""
                     """),format.raw/*60.22*/("""<div class="card-body">
                    <div class="mb-3">"""),_display_(/*61.39*/play.api.i18n.Messages("yubikeys.removeToken.confirm")),format.raw/*61.79*/("""</div>
                    """),format.raw/*62.21*/("""
                    """),_display_(/*63.22*/if(!ownKey())/*63.35*/ {_display_(Seq[Any](format.raw/*63.37*/("""
                        """),_display_(/*64.26*/formtext(form("user"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.user"))(keyUser.getName)),format.raw/*64.128*/("""
                    """)))}),format.raw/*66.22*/("""
                    """),format.raw/*67.21*/("""
                    """),_display_(/*68.22*/defining(tokenToDelete.getDescription) { description =>_display_(Seq[Any](format.raw/*68.78*/("""
                        """),_display_(/*69.26*/if(description != null && description.nonEmpty)/*69.73*/ {_display_(Seq[Any](format.raw/*69.75*/("""
                            """),_display_(/*70.30*/formtext(form("description"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.description"))(description)),format.raw/*70.146*/("""
                        """)))}),format.raw/*71.26*/("""
                    """)))}),format.raw/*72.22*/("""
                    """),format.raw/*73.21*/("""
                    """),_display_(/*74.22*/formtext(form("publicid"), '_label -> "yubikeys.publicId")(tokenToDelete.getDisplayString)),format.raw/*74.118*/("""
                    """),format.raw/*75.21*/("""
                    """),_display_(/*76.22*/if(ownKey())/*76.34*/ {_display_(Seq[Any](format.raw/*76.36*/("""
                        """),format.raw/*77.25*/("""<div class="mb-3">"""),_display_(/*77.44*/play.api.i18n.Messages("yubikeys.removeToken.confirm.ownKey")),format.raw/*77.91*/("""</div>
                    """)))}/*78.23*/else/*78.28*/{_display_(Seq[Any](format.raw/*78.29*/("""
                        """),_display_(/*79.26*/if(Yubikey.hasAnyKeys(loggedInUser()))/*79.64*/ {_display_(Seq[Any](format.raw/*79.66*/("""
                            """),format.raw/*80.29*/("""<div class="mb-3">"""),_display_(/*80.48*/play.api.i18n.Messages("yubikeys.removeToken.confirm.otherKey")),format.raw/*80.97*/("""</div>
                        """)))}),format.raw/*81.26*/("""
                    """)))}),format.raw/*82.22*/("""
                    """),_display_(/*83.22*/views/*83.27*/.html.globalErrors(form.globalErrors)),format.raw/*83.64*/("""
                    """),_display_(/*84.22*/if(Yubikey.hasKeyOfType(loggedInUser(), SecurityType.WEBAUTHN))/*84.97*/ {_display_(Seq[Any](format.raw/*84.99*/("""
                        """),_display_(/*85.26*/javascript(
                            "passwordmodal.js",
                            "yubikey_remove_passwordmodal_js",
                            "params" -> WebAuthnData.loadJsParameters(WebAuthnData.build(loggedInUser())))),format.raw/*88.113*/("""
                        """),format.raw/*89.25*/("""<input type="hidden" id="yubikey_remove_credentialId" name="credentialId">
                        <input type="hidden" id="yubikey_remove_authenticatorData" name="authenticatorData">
                        <input type="hidden" id="yubikey_remove_clientDataJSON" name="clientDataJSON">
                        <input type="hidden" id="yubikey_remove_signature" name="signature">
                        """)))}),format.raw/*92.26*/("""
                    """),_display_(/*94.22*/if(Yubikey.hasKeyOfType(loggedInUser(), SecurityType.YUBIKEY, SecurityType.OATH))/*94.113*/ {_display_(Seq[Any](format.raw/*94.115*/("""
                        """),_display_(/*95.26*/if(Yubikey.hasKeyOfType(loggedInUser(), SecurityType.WEBAUTHN))/*95.102*/ {_display_(Seq[Any](format.raw/*95.104*/("""
                            """),_display_(/*96.30*/checkbox(form("useOtp"), 'id -> "yubikey_remove_useOtp", '_text -> "yubikey.useotp", '_label -> "")),format.raw/*96.129*/("""
                        """)))}),format.raw/*97.26*/("""
                        """),_display_(/*98.26*/text(form("existingTokenOTP"), 'id -> "yubikey_remove_otp", '_label -> "yubikeys.existingTokenOTP", 'required -> true, 'autofocus -> true)),format.raw/*98.170*/("""
                    """)))}),format.raw/*99.22*/("""
                """),format.raw/*100.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*103.22*/submitbutton("remove_yubikey_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw/*103.171*/("""
                    """),format.raw/*104.21*/("""<a role="button" class="btn btn-secondary" href=""""),_display_(/*104.72*/controllers/*104.83*/.routes.Yubikeys.index(keyUser.getId)),format.raw/*104.120*/("""">
                    """),_display_(/*105.22*/play.api.i18n.Messages("general.abort")),format.raw/*105.47*/("""
                    """),format.raw/*106.21*/("""</a>
                </div>
            </div>
        """)))}/*108.10*/ ),format.raw/*108.12*/("""
    """)))}/*109.6*/ ),format.raw/*109.8*/("""
""")))}/*110.2*/ ),format.raw/*110.4*/("""
"""))
      }
    }
  }

  // Takes all five arguments in one list and hands them straight to apply, with request and
  // messages passed explicitly.
  def render(tokenToDelete:Yubikey,form:play.data.Form[YubikeyForm],keyUser:User,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(tokenToDelete,form,keyUser)(request,messages)

  // Curried form of apply: the data arguments come first and the request and messages second,
  // giving the same HTML.
  def f:((Yubikey,play.data.Form[YubikeyForm],User) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (tokenToDelete,form,keyUser) => (request,messages) => apply(tokenToDelete,form,keyUser)(request,messages)

  // Returns this same template object.
  def ref: this.type = this

}
