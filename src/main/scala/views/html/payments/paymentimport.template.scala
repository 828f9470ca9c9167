/*
 * Renders the payment import page as HTML, including a multipart form that posts to the payment
 * import route. The apply method takes the bound form and a payment context type, plus the request
 * and messages implicitly. Local helpers derive these from the context type: the breadcrumb
 * target, the cancel link and the active menu entry. The user is resolved from the request's
 * username attribute and drives bank, folder, payment type and preference lookups. The helpers
 * also build tenant data attributes for users with more than one tenant, and render and f both
 * delegate to apply.
 */
package views.html.payments

import de.garvovio.banking.api.{BankingApiMessages => api}
import de.garvovio.banking.payments.core.PreferenceConstants
import de.garvovio.banking.payments.api.PreferenceUtil
import de.garvovio.banking.api.DatabasePreferenceStore

import play.data.Form

import play.core.j.PlayFormsMagicForJava._
import controllers.util.GeneralUtils
import de.garvovio.banking.database.vo.{BankUser, PaymentFolder, Preference, User}
import models.PaymentImportForm
import models.payments.{PaymentUtils, PaymentContextType}
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.mvc.{Http, Security}
import controllers.routes
import views.Menu
import views.html._

/**
 * A Twirl template object with four parameters: the import form, the payment context type, the
 * HTTP request and the i18n messages, producing appendable HTML.
 */
object paymentimport extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Form[models.PaymentImportForm],models.payments.PaymentContextType,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

/**@param form: Form[PaymentImportForm]
  * @param paymentContextType: PaymentContextType
  */
  def apply/*4.2*/(form : Form[PaymentImportForm], paymentContextType:PaymentContextType)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Everything below is evaluated on each call to apply, so all lookups run again for each page
    // render.
    _display_ {
      {import helper.{form => _, _}
import views.html.forms.{checkbox, file, free, mandatoryDescription, select, text}

  // Made implicit so that every helper field below (select, text, checkbox, file) picks up this
  // field constructor without passing it explicitly.
  implicit def implicitField: helper.FieldConstructor = views.Utils.getFormFieldConstructor(false)

  // This is a def, not a val, so User.getUser runs again each time user is referenced below, which
  // happens several times per render.
  def user = { User.getUser(request.attrs.get(Security.USERNAME)) }

  // Preferences are scoped to the payments application and the current user, and are read only to
  // decide whether the remember-originator checkbox is shown.
  def preferenceStore = { new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user) }

  // data attributes mapping each bank to its tenant, only needed for users with several tenants
  def bankTenants: scala.collection.mutable.Buffer[(String, String)] = {
    // With one tenant or none, no tenant attributes are emitted and the script receives only what
    // folderTenants adds.
    if (user.getTenants.size() > 1) {
      // Only bank links in READY state contribute. For example, a ready bank with id 12 under
      // tenant 3 yields the pair ("banktenant_12", "3").
      for (bu <- BankUser.findActiveBanksForUser(user); if (bu.getState() == BankUser.UserState.READY))
        yield ("banktenant_"+bu.getBank.getBankId) -> bu.getBank.getTenant.getId.toString
    } else {
      // An empty ListBuffer keeps the declared Buffer type for both branches.
      scala.collection.mutable.ListBuffer.empty
    }
  }

  // data attributes mapping each payment folder to its tenant, only needed for users with several tenants
  def folderTenants: scala.collection.mutable.Buffer[(String, String)] = {
    // Unlike bankTenants, this branch does not filter by state, so every folder returned by
    // findAll for the user is included.
    if (user.getTenants.size() > 1) {
      // Each folder yields its key "foldertenant_" plus the folder id, mapped to its tenant id as
      // a string.
      for (f <- PaymentFolder.findAll(user))
        yield ("foldertenant_"+f.getId) -> f.getTenant.getId.toString
    } else {
      // An empty ListBuffer keeps the declared Buffer type for both branches.
      scala.collection.mutable.ListBuffer.empty
    }
  }

  // isTemplate and isPeriodicPayment are checked in that order below; any other context type falls
  // through to open payments.
  def isTemplate = { paymentContextType == PaymentContextType.PAYMENT_TEMPLATE }

  def isPeriodicPayment = { paymentContextType == PaymentContextType.PERIODIC_PAYMENT }

  // Returns a pair of breadcrumb label and index route. The label is used as the first breadcrumb,
  // and the route serves both as that breadcrumb's link and as the cancel button's href. The
  // open-payments label comes from branding rather than a fixed key.
  def redirectTo = {
    // In the template case the first element is the key "paymenttemplates", which is passed to
    // breadcrumbs as is.
    if (isTemplate) Tuple2("paymenttemplates", routes.PaymentTemplates.index())
    else if (isPeriodicPayment) Tuple2("GeneralMessages.periodicPayments", routes.PeriodicPayments.index())
    else Tuple2(views.Utils.getBranding.getOpenPaymentsLabel, routes.OpenPayments.index())
  }

  // Chooses the menu entry handed to the main layout, following the same context-type order as
  // redirectTo.
  def menu = {
    if (isTemplate) Menu.PaymentTemplates
    else if (isPeriodicPayment) Menu.PeriodicPayments
    else Menu.OpenPayments
  }

// Builds the page body inside the main layout. The script tag gets the bank and folder tenant
// pairs as data attributes, followed by breadcrumbs, global errors and a generic error alert
// whenever the form has any errors. The form is multipart because the file field accepts multiple
// files. The folder select appears only if the user has folders, and the originator and recipient
// checkboxes appear only when their preference checks pass.
Seq[Any](format.raw/*4.74*/("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(/*20.18*/main(api.getString(messages.lang.locale, "GeneralMessages.paymentImport"), Messages("payment.import.lead"), menu, "payments/import-payment")/*20.242*/{_display_(Seq[Any](format.raw/*20.243*/("""

        """),_display_(/*22.10*/javascript("payments/paymentimport.js", "paymentimport_js",
            data = bankTenants.toSeq ++ folderTenants
        )),format.raw/*24.10*/("""

        """),_display_(/*26.10*/breadcrumbs(redirectTo._1 -> List('link -> redirectTo._2), api.getString(messages.lang.locale, "GeneralMessages.paymentImport") -> null)),format.raw/*26.205*/("""

        """),_display_(/*28.10*/globalErrors(form.globalErrors)),format.raw/*28.41*/("""

        """),_display_(/*29.10*/if(form.hasErrors)/*29.28*/{_display_(Seq[Any](format.raw/*29.29*/("""
            """),format.raw/*30.13*/("""<div class="alert alert-danger">"""),_display_(/*30.46*/Messages("general.formerror")),format.raw/*30.75*/("""</div>
        """)))} else {null} ),format.raw/*31.10*/("""

        """),_display_(/*33.10*/helper.form(routes.Payments.importPayment, 'enctype -> "multipart/form-data")/*33.80*/ {_display_(Seq[Any](format.raw/*33.82*/("""
            """),_display_(/*34.14*/CSRF/*34.18*/.formField),format.raw/*34.28*/("""

            """),_display_(/*36.14*/mandatoryDescription()),format.raw/*36.33*/("""

            """),_display_(/*38.14*/select(form("paymentContextTypeName"), PaymentImportForm.getSelectablePaymentContextTypes(messages), '_label -> "general.importAs")),format.raw/*38.133*/("""

            """),_display_(/*39.14*/text(form("templateName"), '_label -> "paymenttemplates.name", '_class -> "mandatory", 'maxlength -> 80)),format.raw/*39.117*/("""

            """),_display_(/*41.14*/checkbox(form("readPeriodicParametersFromFile"), '_label -> "periodicpayments.import.readParametersFromFile")),format.raw/*41.122*/("""

            """),_display_(/*42.14*/periodicparameterspanel(form, true, true)),format.raw/*42.55*/("""

            """),_display_(/*44.14*/select(form("bankId"), GeneralUtils.getActiveBanks(user.getName, true), '_label -> api.getString(messages.lang.locale, "GeneralMessages.bank"))),format.raw/*44.155*/("""

            """),_display_(/*45.14*/if(PaymentFolder.hasFolders(user))/*45.48*/ {_display_(Seq[Any](format.raw/*45.50*/("""
                """),_display_(/*46.18*/select(form("folderId"), PaymentUtils.getFolders(user, messages), '_label -> api.getString(messages.lang.locale, "GeneralMessages.folder"))),format.raw/*46.150*/("""
            """)))} else {null} ),format.raw/*47.14*/("""

            """),_display_(/*49.14*/select(form("fileFormat"), PaymentImportForm.getFileFormatTypes(messages), '_label -> "sent.filetype", '_class -> "mandatory")),format.raw/*49.129*/("""

            """),_display_(/*51.14*/select(form("pmtTypeName"), PaymentUtils.getPaymentTypesForImport(messages, user.getName, false), '_label -> api.getString(messages.lang.locale, "GeneralMessages.paymentType"), '_class -> "mandatory")),format.raw/*51.261*/("""

            """),_display_(/*52.14*/select(form("pmtTypeNameCsv"), PaymentUtils.getPaymentTypesForImport(messages, user.getName, true), '_label -> api.getString(messages.lang.locale, "GeneralMessages.paymentType"), '_class -> "mandatory")),format.raw/*52.260*/("""

            """),_display_(/*54.14*/file(form("import_payment_file"), '_label -> api.getString(messages.lang.locale, "GeneralMessages.file"), 'multiple -> "multiple", 'required -> true, '_class -> "mandatory")),format.raw/*54.172*/("""

            """),_display_(/*56.14*/select(form("encoding"), views.Utils.getEncodings(true), '_label -> api.getString(messages.lang.locale, "GeneralMessages.csvEncoding"), '_help -> "csv.encoding.help")),format.raw/*56.171*/("""

            """),_display_(/*58.14*/if(preferenceStore.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING))/*58.93*/ {_display_(Seq[Any](format.raw/*58.95*/("""
                """),_display_(/*59.18*/checkbox(form("saveOriginator"), '_label -> "payment.rememberoriginator")),format.raw/*59.90*/("""
            """)))} else {null} ),format.raw/*60.14*/("""

            """),_display_(/*62.14*/if(PreferenceUtil.allowUnrestrictedRecipientRecording(user))/*62.74*/ {_display_(Seq[Any](format.raw/*62.76*/("""
                """),_display_(/*63.18*/checkbox(form("saveRecipient"), '_label -> api.getString(messages.lang.locale, "GeneralMessages.saveRecipient"))),format.raw/*63.125*/("""
            """)))} else {null} ),format.raw/*64.14*/("""

            """),_display_(/*66.14*/checkbox(form("sepaSingleBooking"), '_label -> api.getString(messages.lang.locale, "GeneralMessages.displayAsSingleBookingOnlySEPA"))),format.raw/*66.141*/("""

            """),_display_(/*68.14*/free()/*68.19*/ {_display_(Seq[Any](format.raw/*68.21*/("""
                """),_display_(/*69.18*/submitbutton("payment_import_submit", Messages("general.import"), 'labelWorking -> Messages("general.importing"), 'icon -> "fa-file-import")),format.raw/*69.147*/("""
                """),format.raw/*70.17*/("""<a href=""""),_display_(/*70.27*/redirectTo._2),format.raw/*70.59*/("""" class="btn btn-secondary" role="button">
                """),_display_(/*71.18*/Messages("general.abort")),format.raw/*71.43*/("""
                """),format.raw/*72.17*/("""</a>
            """)))}),format.raw/*73.14*/("""
        """)))}),format.raw/*74.10*/("""
    """)))}),format.raw/*75.6*/("""
"""))
      }
    }
  }

  // Uncurried entry point that takes all four arguments explicitly and forwards them to apply.
  def render(form:Form[PaymentImportForm],paymentContextType:PaymentContextType,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentContextType)(request,messages)

  // Exposes apply as a curried function value: first the form and context type, then the request
  // and messages.
  def f:((Form[PaymentImportForm],PaymentContextType) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentContextType) => (request,messages) => apply(form,paymentContextType)(request,messages)

  // Returns this same template object, typed as its singleton type.
  def ref: this.type = this

}
