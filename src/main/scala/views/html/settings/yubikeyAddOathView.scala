/*
 * Renders the page where a user adds an authenticator-app token for the user in keyUser. apply
 * wraps the content in the shared main layout and adds breadcrumbs and a card holding a
 * CSRF-protected form. The form posts to routes.Yubikeys.addOath and carries privateKey,
 * uriEncrypted and the user id in the route, not as hidden fields. Inside the card, a QR image
 * comes from routes.Application.qrCode(uriEncrypted) and the formatted private key is shown
 * read-only. The input fields newTokenOTP and description are bound to the form, and render and f
 * both delegate to apply.
 */
package views.html.settings

import controllers.routes
import controllers.Yubikeys._
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.YubikeyForm
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import views.Menu

/**
 * Template6 counts six parameters: the four explicit ones plus the implicit request and messages.
 * Values written through _display_ are escaped by HtmlFormat, while format.raw chunks are written
 * unchanged.
 */
object yubikeyAddOathView extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[play.data.Form[YubikeyForm],String,String,User,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import views.Utils._
  import views.html._
  import views.html.forms._
  import views.html.helper.{CSRF, FieldConstructor}

  /**
   * The request is needed implicitly by CSRF.formField to read the token. Labels come from two
   * sources: Messages(...) keys are resolved through the implicit play.i18n.Messages, bridged by
   * PlayMagicForJava, and BankingApiMessages.getString uses messages.lang.locale.
   */
  def apply/*1.45*/(form: play.data.Form[YubikeyForm], privateKey: String, uriEncrypted: String, keyUser: User)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * Every text and free helper below picks this constructor up implicitly, so changing it changes
 * how every field on the page is wrapped.
 */
implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)


// The chunks are appended in this order to form the page. The last breadcrumb gets null for its
// link, unlike the one leading back to the key list. The abort button targets the same
// Yubikeys.index(keyUser.getId) route as that breadcrumb.
Seq(format.raw/*1.216*/("""

"""),format.raw/*4.1*/("""

"""),_display_(/*6.2*/main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken"), Messages("yubikeys.addOath.lead"), Menu.Yubikeys, "settings/authenticator-app")/*6.191*/ {_display_(Seq(format.raw/*6.193*/("""

    """),_display_(/*8.6*/breadcrumbs(Seq("yubikeys" -> List('link -> routes.Yubikeys.index(keyUser.getId)), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken") -> null))),format.raw/*8.225*/("""

    """),_display_(/*10.6*/free()/*10.12*/ {_display_(Seq(format.raw/*10.14*/("""
        """),_display_(/*11.10*/helper.form(routes.Yubikeys.addOath(privateKey, uriEncrypted, keyUser.getId))/*11.80*/ {_display_(Seq(format.raw/*11.82*/("""
            """),_display_(/*12.14*/CSRF.formField),format.raw/*12.27*/("""
            """),format.raw/*13.13*/("""<div class="card mb-3 border-info">
                """),_display_(/*14.18*/cardheaderinfo(title = BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken"), lead = Messages("yubikeys.addOath.lead"))),format.raw/*14.156*/("""
                """),format.raw/*15.17*/("""<div class="card-body">
                    <div class="mb-3">"""),_display_(/*16.40*/BankingApiMessages/*16.58*/.getString(messages.lang.locale, "GeneralMessages.addOathMessage")),format.raw/*16.124*/("""</div>
                    """),_display_(/*17.22*/globalErrors(form.globalErrors, messages)),format.raw/*17.63*/("""

                    """),format.raw/*19.21*/("""<div class="d-flex justify-content-center">
                        <img src="""""),_display_(/*20.37*/routes/*20.43*/.Application.qrCode(uriEncrypted)),format.raw/*20.76*/("""" alt=""""),_display_(/*20.84*/Messages("syncwithapp.qrcodefailed")),format.raw/*20.120*/("""">
                    </div>

                    """),_display_(/*23.22*/free('_label -> "yubikeys.addOath.privateKey")/*23.70*/ {_display_(Seq(format.raw/*23.72*/("""
                        """),_display_(/*24.26*/formatPrivateKey(privateKey)),format.raw/*24.54*/("""
                    """)))}),format.raw/*25.22*/("""
                    """),_display_(/*26.22*/text(form("newTokenOTP"), '_label -> "yubikeys.newTokenOTP", 'required -> "true", 'autofocus -> "true")),format.raw/*26.126*/("""
                    """),_display_(/*27.22*/text(form("description"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.description"), 'maxlength -> 255)),format.raw/*27.158*/("""
                """),format.raw/*28.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*31.22*/submitbutton("yubikey_addOath_submit", Messages("general.submit"))),format.raw/*31.87*/("""
                    """),format.raw/*32.21*/("""<a role="button" class="btn btn-secondary" href=""""),_display_(/*32.71*/routes/*32.77*/.Yubikeys.index(keyUser.getId)),format.raw/*32.106*/("""">
                    """),_display_(/*33.22*/Messages("general.abort")),format.raw/*33.47*/("""
                    """),format.raw/*34.21*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*37.10*/("""
    """)))}),format.raw/*38.6*/("""
""")))}),format.raw/*39.2*/("""
"""))
      }
    }
  }

  // This is the entry point for Template6 callers, who pass request and messages as ordinary
  // arguments instead of implicits.
  def render(form:play.data.Form[YubikeyForm],privateKey:String,uriEncrypted:String,keyUser:User,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,privateKey,uriEncrypted,keyUser)(request,messages)

  // This is a curried form of apply: first the four page arguments, then request and messages.
  def f:((play.data.Form[YubikeyForm],String,String,User) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,privateKey,uriEncrypted,keyUser) => (request,messages) => apply(form,privateKey,uriEncrypted,keyUser)(request,messages)

  // Returns this object itself.
  def ref: this.type = this
}
