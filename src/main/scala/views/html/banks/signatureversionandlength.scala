/*
 * Renders the form fields for choosing a signature version and a signature key length, preceded by
 * the script include for banks/signatureversionandlength.js. The version options come from
 * signatureVersions, which uses the key-renewal list for a ready bank user and otherwise the
 * re-initialisation list for the bank. defaultSigKeyLengths turns those same options into one data
 * attribute per version on the length input. When mandatory is true, both fields also get the
 * mandatory CSS class; the rest of the markup is the same in either branch. render and f only
 * forward to apply.
 */
package views.html.banks

import de.garvovio.banking.api.{BankUtils, BankingApiMessages}
import de.garvovio.banking.database.vo.{BankUser, BankSettings}
import models.{ReIniForm, RenewKeysForm}
import play.twirl.api._
import play.data.Form
import play.core.j.PlayFormsMagicForJava._
import play.api.i18n.Messages
import play.mvc.Http
import views.html.{helper, javascript}
import views.html.forms.{number, select}

object signatureversionandlength extends BaseScalaTemplate[Html,Format[Html]](HtmlFormat) with Template7[Form[_],BankSettings,BankUser,java.lang.Boolean,Messages,Http.Request,helper.FieldConstructor,Html] {

  /**
   * bank and bankUser default to null; with a null bankUser the version options are taken from
   * bank alone.
   */
  def apply/*5.2*/(form: Form[_], bank: BankSettings = null, bankUser: BankUser = null, mandatory: java.lang.Boolean = false)(implicit messages: Messages, request:Http.Request,fieldConstructor: helper.FieldConstructor):Html = {
    _display_ {

      {Seq[Any](format.raw/*5.129*/("""
    """),format.raw/*7.5*/("""

    """),format.raw/*9.5*/("""

    """),_display_(/*11.6*/javascript("banks/signatureversionandlength.js")),format.raw/*11.53*/("""
    """),_display_(if(mandatory) /*12.15*/ {_display_(Seq[Any](format.raw/*12.17*/("""
        """),_display_(/*13.10*/select(form("signatureVersion"), options = signatureVersions(bankUser, bank), args = '_class -> "mandatory", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signatureVersion"))/*13.216*/),format.raw/*13.218*/("""
        """),_display_(/*14.10*/number(form("sigKeyLength"),
        (List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.lengthSignatureKey"),
        '_class -> "mandatory", 'min -> 2048, 'max -> 4096) ++
            defaultSigKeyLengths(bankUser,bank)) : _*)),format.raw/*17.13*/("""
    """)))} else /*18.7*/{_display_(Seq[Any](format.raw/*18.9*/("""
        """),_display_(/*19.10*/select(form("signatureVersion"), options = signatureVersions(bankUser, bank), args = '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signatureVersion"))/*19.191*/),format.raw/*19.193*/("""
        """),_display_(/*20.10*/number(form("sigKeyLength"),
        (List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.lengthSignatureKey"),
            'min -> 2048, 'max -> 4096) ++
            defaultSigKeyLengths(bankUser,bank)) : _*)),format.raw/*23.13*/("""
    """)))}),format.raw/*24.7*/("""
"""))}
    }
  }

  /**
   * render takes the implicit parameters explicitly and passes them on to apply unchanged.
   */
  def render(form:Form[_],bank:BankSettings,bankUser:BankUser,mandatory:java.lang.Boolean,messages:Messages,request:Http.Request,fieldConstructor:helper.FieldConstructor): Html = apply(form,bank,bankUser,mandatory)(messages,request,fieldConstructor)

  def f:((Form[_],BankSettings,BankUser,java.lang.Boolean) => (Messages,Http.Request,helper.FieldConstructor) => Html) = (form,bank,bankUser,mandatory) => (messages,request,fieldConstructor) => apply(form,bank,bankUser,mandatory)(messages,request,fieldConstructor)

  def ref: this.type = this

  private def signatureVersions(bankUser:BankUser,bank:BankSettings) = {
    // The null check runs first, so BankUtils.isReady is never called with a null user; a user
    // that is not ready falls back to the bank's versions.
    if (bankUser != null && BankUtils.isReady(bankUser)) RenewKeysForm.signatureVersions(bankUser)
    else ReIniForm.signatureVersions(bank)
  }

  /**
   * Each attribute is named after the lowercased version code, so an option code A006 yields
   * data-sigkeylength-a006 -> 2048; every branch, unknown codes included, gives 2048.
   */
  private def defaultSigKeyLengths(bankUser:BankUser,bank:BankSettings) = this.signatureVersions(bankUser, bank).map(l => Symbol("data-sigkeylength-" + l._1.toLowerCase) -> {l._1 match {
    case "A005" => 2048
    case "A006" => 2048
    case _ => 2048 // 2048 also for unknown versions
  }})
}
