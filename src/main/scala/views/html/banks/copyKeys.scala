/*
 * Renders the page where a bank user copies the keys of their bank to another user, inside the
 * main layout with Banks as the menu entry. The form posts to the bank-details copy action and
 * holds a user select, a password field and any global errors. Its card button does not submit but
 * opens a password modal, rendered after the card for the share-bank operation and given the same
 * form and WebAuthn data. inDetails picks the breadcrumbs and the abort link, while openTab is
 * carried into both the post URL and the details back link. render and f are other ways to call
 * apply.
 */
package views.html.banks

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.api.KeyUtil
import de.garvovio.banking.database.vo.BankSettings
import de.garvovio.ebics.schema.types.ProtocolVersion
import models._
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.twirl.api._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms._
import views.html.helper.FieldConstructor

/**
 * The type parameters list the five page inputs, then the request and messages, then the HTML
 * result.
 */
object copyKeys extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[de.garvovio.banking.database.vo.BankUser,Form[CopyKeysForm],WebAuthnData,Boolean,String,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the page as one HtmlFormat value from a sequence of raw markup and displayed helper
   * outputs, with request and messages passed on implicitly to the helpers.
   */
  def apply(bankUser: de.garvovio.banking.database.vo.BankUser, form: Form[CopyKeysForm], webAuthnData: WebAuthnData, inDetails: Boolean, openTab: String)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // Implicit constructor, taken from getFormFieldConstructor(false), that the select and
        // password helpers below use to lay out their fields.
        implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
        // Reads bankUser.getBank afresh on each call; the title, lead, breadcrumbs and both links
        // all go through it.
        def bank(): BankSettings = bankUser.getBank
        // Copying is posted to the bank details action, in details mode or not
        def link(): play.api.mvc.Call = {
          routes.BankDetails.copyBankPost(bank().getBankId, openTab)
        }
        def backLink(): play.api.mvc.Call = {
          // With inDetails true and openTab "bank", abort returns to that bank's details page on
          // the same tab; with false it returns to the bank list.
          if (inDetails) routes.BankDetails.index(bank().getBankId, openTab) else routes.Banks.index()
        }
        // Creates a new KeyUtil each time it is read, from the protocol version instance that
        // matches the bank's stored protocol version.
        def keyUtil: KeyUtil = new KeyUtil(ProtocolVersion.getInstance(bank().getProtocolVersion))


// In details mode the bank breadcrumb always points at the BANK tab rather than openTab. The final
// breadcrumb of each trail gets a null link. The form id passwordModal_form and the button's
// data-bs-target #passwordModal tie the card to the modal, so the copy is only sent through that
// modal.
Seq[Any](format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(Messages("bank.copykeys.header", bank.getDisplayName), Messages("bank.copykeys.lead", bank.getDisplayName), Menu.Banks) {_display_(Seq[Any](format.raw("""

    """),_display_(if(inDetails) {_display_(Seq[Any](format.raw("""
        """),_display_(breadcrumbs("banks" -> List('link -> routes.Banks.index), bank.getDisplayName -> List('link -> routes.BankDetails.index(bank.getBankId, BankDetailsForm.Tab.BANK.label)), Messages("bank.copykeys.header") -> null)),format.raw("""
    """)))} else {_display_(Seq[Any](format.raw("""
        """),_display_(breadcrumbs("banks" -> List('link -> routes.Banks.index), Messages("bank.copyKeys") -> null)),format.raw("""
    """)))}),format.raw("""

    """),_display_(helper.form(link(), 'id -> "passwordModal_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors)),format.raw("""

        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                """),_display_(cardheaderinfo(Messages("bank.copykeys.header", bank.getDisplayName), null)),format.raw("""
                """),format.raw("""<div class="card-body">
                    <p class="card-text">"""),_display_(Messages("bank.copykeys.lead", bank.getDisplayName)),format.raw("""</p>
                    """),_display_(mandatoryDescription()),format.raw("""
                    """),_display_(select(form("userIdCopyTo"), CopyKeysForm.getUserList(bankUser, messages), '_class -> "mandatory", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.user"))),format.raw("""
                    """),_display_(password(form("passwordCopyTo"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.password"), '_class -> "mandatory", 'autocomplete -> "off")),format.raw("""
                    """),format.raw("""<p class="card-text">"""),_display_(Messages("bank.copyKeys.description")),format.raw("""</p>
                </div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    <button class="btn btn-primary" type="button" data-bs-toggle="modal" data-bs-target="#passwordModal">
                        <span class="fa fa-key bl-button-icon"></span>
                        """),_display_(Messages("bank.copykeys.header")),format.raw("""
                    """),format.raw("""</button>
                    <a href=""""),_display_(backLink()),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(Messages("general.abort")),format.raw("""</a>
                </div>
            </div>
        """)))}),format.raw("""
        """),_display_(passwordmodal(form, None, "passwordModal", PasswordForm.PasswordOperation.SHARE_BANK, webAuthnData)),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Same page as apply, but with request and messages given as plain arguments.
  def render(bankUser:de.garvovio.banking.database.vo.BankUser,form:Form[CopyKeysForm],webAuthnData:WebAuthnData,inDetails:Boolean,openTab:String,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(bankUser,form,webAuthnData,inDetails,openTab)(request,messages)

  // Curried form of apply: the five page inputs first, then request and messages.
  def f:((de.garvovio.banking.database.vo.BankUser,Form[CopyKeysForm],WebAuthnData,Boolean,String) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (bankUser,form,webAuthnData,inDetails,openTab) => (request,messages) => apply(bankUser,form,webAuthnData,inDetails,openTab)(request,messages)

  // Returns this template object.
  def ref: this.type = this

}
