/*
 * Builds the HTML page that confirms switching a bank's EBICS protocol version up or down. From
 * the bank, the current and target versions, an optional bound form and whether the page was
 * opened from the bank details view, apply works out three things: the cancel link, whether this
 * is an upgrade, and the POST route. It then lays out breadcrumbs, a CSRF-protected form,
 * instruction text and, for upgrades, two hash fields inside the main layout. render and f are
 * other call shapes for the same apply.
 */
package views.html.banks

import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.BankSettings
import de.garvovio.ebics.schema.types.ProtocolVersion
import models.BankDetailsForm.Tab
import models.ProtocolVersionForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.Html
import play.twirl.api.HtmlFormat
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.breadcrumbs
import views.html.forms.free
import views.html.forms.text
import views.html.globalErrors
import views.html.helper
import views.html.helper.FieldConstructor
import views.html.main

/**
 * A Twirl template with eight parameters; request and messages come last because apply takes them
 * as implicits.
 */
object protocolversion extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[BankSettings,ProtocolVersion,ProtocolVersion,Form[ProtocolVersionForm],Boolean,String,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
    * Formular zum Wechsel der EBICS-Protokollversion.
    */
  def apply/*1.2*/(bank: BankSettings, currentVersion: ProtocolVersion, newVersion: ProtocolVersion, form: Form[ProtocolVersionForm], inDetails: Boolean, openTab: String)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the sequence of fragments below into a single HtmlFormat.Appendable.
    _display_ {
      {

/**
 * The text(...) field helpers in the body pick up this FieldConstructor implicitly, so they are
 * built with getFormFieldConstructor(false).
 */
implicit def implicitField: FieldConstructor = getFormFieldConstructor(false);

/**
 * Target of the abort button. From the details view it passes bank id and openTab back to
 * BankDetails.index; otherwise it goes to the plain bank list.
 */
def /*21.2*/backLink/*21.10*/ = {{
  if (inDetails) {
    controllers.routes.BankDetails.index(bank.getBankId, openTab)
  } else {
    controllers.routes.Banks.index()
  } 
}}

/**
 * Decided by ProtocolVersion's own ordering: only a current version sorting before the new one
 * counts as an upgrade. Equal versions (compareTo returns 0) take the downgrade branch everywhere.
 */
def /*29.2*/protocolUpgrade/*29.17*/ = {{ currentVersion.compareTo(newVersion) < 0 }}

/**
 * Chooses one of four POST routes from inDetails and protocolUpgrade. Only the details routes
 * carry openTab, and every route takes newVersion.getValue rather than the version object.
 * Example: inDetails false with an upgrade gives Banks.upgradeProtocolVersionPost(bankId,
 * newVersion value).
 */
def /*33.2*/formAction/*33.11*/ = {{
  if (inDetails) {
    if (protocolUpgrade) {
      controllers.routes.BankDetails.upgradeProtocolVersionPost(bank.getBankId, newVersion.getValue, openTab)
    } else {
      controllers.routes.BankDetails.downgradeProtocolVersionPost(bank.getBankId, newVersion.getValue, openTab)
    } 
  } else {
    if (protocolUpgrade) {
      controllers.routes.Banks.upgradeProtocolVersionPost(bank.getBankId, newVersion.getValue)
    } else {
      controllers.routes.Banks.downgradeProtocolVersionPost(bank.getBankId, newVersion.getValue)
    } 
  }
}}


// A null form is accepted: the global errors and the encHash/authHash fields are then left out, so
// an upgrade shows only its instruction. The bank name and the versions are escaped with
// HtmlFormat.escape before they go into the localized instruction, which is then wrapped in Html.
// The message's own markup renders, while the substituted values appear as literal text. In the
// details view the breadcrumbs add the bank name, linked to its BANK tab.
Seq[Any](format.raw/*4.1*/("""
"""),format.raw/*17.2*/("""

"""),format.raw/*24.1*/("""

"""),format.raw/*31.1*/("""

"""),format.raw/*32.1*/("""

"""),_display_(/*36.2*/main(play.api.i18n.Messages("bank.protocolversion.title"), null, Menu.Banks, "settings/banks/switch-protocol")/*36.129*/{_display_(Seq[Any](format.raw/*36.130*/("""
    """),_display_(/*37.6*/if(inDetails)/*37.19*/ {_display_(Seq[Any](format.raw/*37.21*/("""
        """),_display_(/*38.10*/breadcrumbs(
            "banks" -> Seq(Symbol("link") -> controllers.routes.Banks.index()),
            bank.getDisplayName -> Seq(Symbol("link") -> controllers.routes.BankDetails.index(bank.getBankId, Tab.BANK.label)),
            "bank.protocolversion.change" -> null)
        ),format.raw/*41.10*/("""
    """)))}/*42.7*/else/*42.12*/{_display_(Seq[Any](format.raw/*42.13*/("""
        """),_display_(/*43.10*/breadcrumbs(
            "banks" -> Seq(Symbol("link") -> controllers.routes.Banks.index()),
            "bank.protocolversion.change" -> null
        )),format.raw/*46.10*/("""
    """)))}),format.raw/*47.6*/("""

    """),_display_(/*49.6*/helper.form(formAction)/*49.100*/ {_display_(Seq[Any](format.raw/*49.102*/("""
        """),_display_(/*50.10*/helper/*50.16*/.CSRF.formField),format.raw/*50.31*/("""
        """),_display_(/*51.10*/if(form != null)/*51.26*/ {_display_(Seq[Any](format.raw/*51.28*/("""
            """),_display_(/*52.14*/globalErrors(form.globalErrors)),format.raw/*52.45*/("""
        """)))}),format.raw/*53.10*/("""

        """),_display_(/*55.10*/free()/*55.75*/ {_display_(Seq[Any](format.raw/*55.77*/("""
            """),format.raw/*56.13*/("""<div class="card">
                """),_display_(/*57.18*/views/*57.23*/.html.cardheaderinfo(play.api.i18n.Messages("bank.protocolversion.title"), null)),format.raw/*57.82*/("""
                """),format.raw/*58.17*/("""<div class="card-body">
                """),_display_(/*59.18*/if(protocolUpgrade)/*59.37*/ {_display_(Seq[Any](format.raw/*59.39*/("""
                    """),format.raw/*60.21*/("""<p>
                    """),_display_(/*61.22*/Html(play.api.i18n.Messages("bank.protocolversion.upgrade.instruction", HtmlFormat.escape(bank.getDisplayName()), HtmlFormat.escape(currentVersion.getValue()), HtmlFormat.escape(newVersion.getValue())))),format.raw/*61.143*/("""
                    """),format.raw/*62.21*/("""</p>

                    """),_display_(/*64.22*/if(form != null)/*64.38*/ {_display_(Seq[Any](format.raw/*64.40*/("""
                        """),_display_(/*65.26*/text(form("encHash"), Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.e002hash"))),format.raw/*65.148*/("""
                        """),_display_(/*66.26*/text(form("authHash"), Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.x002hash"))),format.raw/*66.149*/("""
                    """)))}),format.raw/*67.22*/("""
                """)))}/*68.19*/else/*68.24*/{_display_(Seq[Any](format.raw/*68.25*/("""
                    """),format.raw/*69.21*/("""<p>
                    """),_display_(/*70.22*/Html(play.api.i18n.Messages("bank.protocolversion.downgrade.instruction", HtmlFormat.escape(bank.getDisplayName()), HtmlFormat.escape(currentVersion.getValue()), HtmlFormat.escape(newVersion.getValue())))),format.raw/*70.145*/("""
                    """),format.raw/*71.21*/("""</p>
                """)))}),format.raw/*72.18*/("""
                """),format.raw/*73.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*76.22*/views/*76.27*/.html.submitbutton("change_protocolversion_submit", play.api.i18n.Messages("general.submit"))),format.raw/*76.107*/("""
                    """),format.raw/*77.21*/("""<a href=""""),_display_(/*77.31*/backLink),format.raw/*77.39*/("""" class="btn btn-secondary" role="button">"""),_display_(/*77.82*/play.api.i18n.Messages("general.abort")),format.raw/*77.107*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*79.10*/("""
    """)))}),format.raw/*80.6*/("""
""")))}),format.raw/*81.2*/("""
"""))
      }
    }
  }

  // Uncurried entry point required by Template8; it takes the implicits as ordinary arguments and
  // hands them to apply.
  def render(bank:BankSettings,currentVersion:ProtocolVersion,newVersion:ProtocolVersion,form:Form[ProtocolVersionForm],inDetails:Boolean,openTab:String,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(bank,currentVersion,newVersion,form,inDetails,openTab)(request,messages)

  // Curried function value: the six page arguments first, then request and messages.
  def f:((BankSettings,ProtocolVersion,ProtocolVersion,Form[ProtocolVersionForm],Boolean,String) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (bank,currentVersion,newVersion,form,inDetails,openTab) => (request,messages) => apply(bank,currentVersion,newVersion,form,inDetails,openTab)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
