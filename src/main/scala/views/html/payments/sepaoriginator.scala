/*
 * Renders the HTML form for a SEPA originator: a tenant select, name, creditor id and tax number
 * fields, a collapsible address panel, and, depending on a stored preference, a default-account
 * select. The editable flag decides whether the page scripts and the address-from-bank dropdown
 * appear and whether name is marked mandatory. Together with the current user, it also decides
 * through OriginatorForm.isFieldEnabled whether each field gets a disabled or readonly attribute.
 * The user is resolved from the request by the private helpers, each of which calls user again
 * rather than sharing one result. The render and f entry points only forward to apply.
 */
package views.html.payments
import models.SepaOriginatorForm
import models.payments.PaymentUtils
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.api.PermissionsLoader
import de.garvovio.banking.database.vo.PaymentTransferType
import play.data.Form
import play.mvc.Security
import play.core.j.PlayFormsMagicForJava._
import play.twirl.api.TwirlFeatureImports._
import views.html._
import views.html.forms.{tenantSelect => _, _}

/**
 * As a Template5 the template takes five arguments: form, editable, request, messages and field
 * constructor. Its output is HtmlFormat, so values passed through _display_ are HTML-escaped while
 * format.raw text is written as is.
 */
object sepaoriginator extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[play.data.Form[models.SepaOriginatorForm],java.lang.Boolean,play.mvc.Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  import play.core.j.PlayMagicForJava._
      // Reads the username stored under Security.USERNAME in the request attributes and passes it
      // to User.getUser; every helper below calls this again per field, so one page render
      // performs many lookups.
      private def user(request: play.mvc.Http.Request): de.garvovio.banking.database.vo.User = {
        de.garvovio.banking.database.vo.User.getUser(request.attrs().get(Security.USERNAME))
      }

      // Decides whether the default-account select is rendered at the bottom of the form.
      private def initializeAccountAndOriginator(request: play.mvc.Http.Request): Boolean ={
        import de.garvovio.banking.database.vo.Preference.ApplicationId
        import de.garvovio.banking.api.DatabasePreferenceStore
        // True unless the payments preference for this user equals the name of NONE; if getString
        // yields null, Scala's != still compares without throwing and gives true, so the select is
        // shown.
        de.garvovio.banking.payments.core.PreferenceConstants.InitializationOfAccAndOrig.NONE.name() != new DatabasePreferenceStore(ApplicationId.PAYMENTS, user(request))
          .getString(de.garvovio.banking.payments.core.PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG)
      }

      // Returns one attribute pair for a helper call; when the field is enabled the pair '_a ->
      // false starts with an underscore, which Play helpers treat as a meta argument rather than
      // an HTML attribute, so nothing is added. Used for select controls, where a disabled
      // control's value is not submitted by the browser.
      private def disabledArg(fieldName: String, editable: java.lang.Boolean)(implicit request: play.mvc.Http.Request) = {
        if(models.OriginatorForm.isFieldEnabled(fieldName, user(request), editable)){'_a -> false} else{'disabled -> true}
      }


      // Same decision as disabledArg but yields readonly, used for text inputs so a locked value
      // is still posted with the form.
      private def readonlyArg(fieldName: String, editable: java.lang.Boolean)(implicit request: play.mvc.Http.Request) = {
        if(models.OriginatorForm.isFieldEnabled(fieldName, user(request), editable)){'_a -> false} else{'readonly -> true}
      }

      // editable true gives '_class -> "mandatory", false gives an empty class; editable must not
      // be null, because the if converts it to a Scala Boolean.
      private def mandatoryField(editable: java.lang.Boolean) = if(editable) '_class -> "mandatory" else '_class -> ""

      // Opens the address panel when validation failed or the bound value has an address; ||
      // short-circuits, so on errors value() is not read, otherwise it must hold a value or get()
      // throws.
      private def addressAccordionExpanded(form: play.data.Form[models.SepaOriginatorForm]) = form.hasErrors || form.value().get().hasAddress()

  /**
   * Output order is scripts (editable only), tenant select, name, creditorId, taxNumber, the
   * address accordion, then the optional account select. The implicit request feeds disabledArg,
   * readonlyArg and user, messages supplies the locale for labels, and fieldConstructor is used by
   * the text and select helpers.
   */
  def apply/*1.2*/(form: Form[SepaOriginatorForm], editable:java.lang.Boolean)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages, fieldConstructor: views.html.helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// addressAccordionExpanded is evaluated three times below, and the three results must agree. When
// it is true the button drops "collapsed", aria-expanded becomes "true" and the panel gets "show".
// The bank-address dropdown is built only when editable. It makes one item per entry from
// getBankAddressFromHTD, each carrying street, postcode, city, region and country as data
// attributes. Address maxlengths are 70 for dept, subdept, street and floor, 16 for buildingnumber
// and postcode, and 35 for buildingname, town and subcountry. For accounts, each (id, name, title)
// triple becomes ((id, name), title); options are id -> name, and each title becomes an
// option_<id>_title argument, so id 7 with title "Main" yields 'option_7_title -> "Main".
_display_(Seq[Any](format.raw/*1.70*/("""

"""),format.raw/*4.1*/("""

"""),format.raw/*6.1*/("""

"""),format.raw/*11.1*/("""

"""),format.raw/*13.1*/("""

"""),format.raw/*15.2*/("""
"""),_display_(if(editable)/*16.14*/ {_display_(Seq[Any](format.raw/*16.16*/("""
    """),_display_(/*17.6*/javascript("payments/taxofficepayment.js")),format.raw/*17.48*/("""
    """),_display_(/*18.6*/javascript("payments/sepaoriginator.js")),format.raw/*18.46*/("""
""")))}),format.raw/*19.2*/("""

"""),_display_(/*21.2*/tenantSelect(form("tenantId"), disabledArg("tenantId", editable))),format.raw/*21.73*/("""

"""),_display_(/*23.2*/text(form("name"), '_label-> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name"), readonlyArg("name", editable), mandatoryField(editable))),format.raw/*23.174*/("""

"""),_display_(/*25.2*/text(form("creditorId"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.creditorId"), readonlyArg("creditorId", editable))),format.raw/*25.177*/("""

"""),_display_(/*27.2*/text(form("taxNumber"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.taxNumber"), readonlyArg("taxNumber", editable))),format.raw/*27.177*/("""

"""),format.raw/*29.1*/("""<div class="accordion mb-3" id="recipient_address-accordion">
    <div class="accordion-item">
        <h2 class="accordion-header" id="recipient_address-header">
            <button class="accordion-button """),_display_(if(!addressAccordionExpanded(form))/*32.76*/{_display_(Seq[Any](format.raw/*32.77*/("""collapsed""")))}),format.raw/*32.86*/("""" type="button" data-bs-toggle="collapse"
            data-bs-target="#recipient_address-collapse" aria-expanded=""""),_display_(if(addressAccordionExpanded(form))/*33.74*/{_display_(Seq[Any](format.raw/*33.75*/("""true""")))}else{_display_(Seq[Any](format.raw/*33.81*/("""false""")))}),format.raw/*33.87*/(""""
            aria-controls="recipient_address-collapse">
            """),_display_(/*35.14*/play/*35.18*/.api.i18n.Messages("sepaforeignrecipient.originatoraddress")),format.raw/*35.78*/("""
            """),format.raw/*36.13*/("""</button>
        </h2>
        <div id="recipient_address-collapse" class="accordion-collapse collapse """),_display_(if(addressAccordionExpanded(form))/*38.84*/{_display_(Seq[Any](format.raw/*38.85*/("""show""")))}),format.raw/*38.90*/(""""
        aria-labelledby="recipient_address-header" data-bs-parent="#recipient_address-accordion">
            <div class="accordion-body">
                """),_display_(if(editable)/*41.34*/ {_display_(Seq[Any](format.raw/*41.36*/("""
                    """),_display_(/*42.22*/free()/*42.28*/ {_display_(Seq[Any](format.raw/*42.30*/("""
                        """),format.raw/*43.25*/("""<button type="button" class="btn btn-secondary dropdown-toggle dropdown-toggle" id="bankHtd"
                        data-bs-toggle="dropdown" aria-haspopup="true" aria-expanded="false">
                        """),_display_(/*45.26*/play/*45.30*/.api.i18n.Messages("originators.addressfromhtd")),format.raw/*45.78*/("""
                        """),format.raw/*46.25*/("""</button>
                        <ul class="dropdown-menu">
                        """),_display_(/*48.26*/for(htdinfo <- PaymentUtils.getBankAddressFromHTD(user(request))) yield /*48.91*/ {_display_(Seq[Any](format.raw/*48.93*/("""
                            """),format.raw/*49.29*/("""<li class="dropdown-item">
                                <a class="dropdown-item" id="select_bank_link_"""),_display_(/*50.80*/htdinfo/*50.87*/.getBankUser().getBank().getDisplayName()),format.raw/*50.128*/("""" role="button"
                                data-street=""""),_display_(/*51.47*/htdinfo/*51.54*/.getStreet()),format.raw/*51.66*/("""" data-postcode=""""),_display_(/*51.84*/htdinfo/*51.91*/.getPostCode()),format.raw/*51.104*/(""""
                                data-city=""""),_display_(/*52.45*/htdinfo/*52.52*/.getCity()),format.raw/*52.62*/("""" data-region=""""),_display_(/*52.78*/htdinfo/*52.85*/.getRegion()),format.raw/*52.97*/("""" data-country=""""),_display_(/*52.113*/htdinfo/*52.120*/.getCountry()),format.raw/*52.133*/("""">
                                """),_display_(/*53.34*/htdinfo/*53.41*/.getBankUser().getBank().getDisplayName()),format.raw/*53.82*/("""
                                """),format.raw/*54.33*/("""</a>
                            </li>
                        """)))}),format.raw/*56.26*/("""
                        """),format.raw/*57.25*/("""</ul>
                    """)))}),format.raw/*58.22*/("""
                """)))}),format.raw/*59.18*/("""
                """),_display_(/*60.18*/text(form("dept"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.departement"), 'maxlength -> 70, readonlyArg("dept", editable))),format.raw/*60.178*/("""
                """),_display_(/*61.18*/text(form("subdept"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.subDepartement"), 'maxlength -> 70, readonlyArg("subdept", editable))),format.raw/*61.188*/("""
                """),_display_(/*62.18*/text(form("street"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.street"), 'maxlength -> 70, readonlyArg("street", editable))),format.raw/*62.180*/("""
                """),_display_(/*63.18*/text(form("buildingnumber"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.buildingNumber"), 'maxlength -> 16, readonlyArg("buildingnumber", editable))),format.raw/*63.187*/("""
                """),_display_(/*64.18*/text(form("buildingname"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.buildingName"), 'maxlength -> 35, readonlyArg("buildingname", editable))),format.raw/*64.181*/("""
                """),_display_(/*65.18*/text(form("floor"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.floor"), 'maxlength -> 70, readonlyArg("floor", editable))),format.raw/*65.174*/("""
                """),_display_(/*66.18*/text(form("town"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.town"), 'maxlength -> 35, readonlyArg("town", editable))),format.raw/*66.166*/("""
                """),_display_(/*67.18*/text(form("postcode"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.postCode"), 'maxlength -> 16, readonlyArg("postcode", editable))),format.raw/*67.180*/("""
                """),_display_(/*68.18*/text(form("subcountry"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.subCountry"), 'maxlength -> 35, readonlyArg("subcountry", editable))),format.raw/*68.195*/("""
                """),_display_(/*69.18*/select(form("country"), PaymentUtils.getCountries(messages.lang().locale, true), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.country"), disabledArg("country", editable))),format.raw/*69.206*/("""
            """),format.raw/*70.13*/("""</div>
        </div>
    </div>
</div>

"""),_display_(if(initializeAccountAndOriginator(request))/*75.50*/ {_display_(Seq[Any](format.raw/*75.52*/("""
    """),_display_(/*76.6*/defining(for((id, name, title) <- PaymentUtils.getAccountsSeq(user(request).getName, PaymentTransferType.PmtType.SEPA_TRANSFER, PermissionsLoader.AccountType.IBAN, true, false, messages)) yield (id, name) -> title) { accounts =>_display_(Seq[Any](format.raw/*76.188*/("""
        """),_display_(/*77.10*/defining(for(((id, name), title) <- accounts) yield Symbol("option_" + id + "_title") -> title) { accountParams =>_display_(Seq[Any](format.raw/*77.118*/("""
            """),_display_(/*78.14*/select(
                form("defaultAccountId"), options = (for(((id, name), title) <- accounts) yield id -> name),
                (accountParams ++ List('_label -> "originators.defaultaccount", disabledArg("defaultAccount", editable))):_*
            )),format.raw/*81.14*/("""
        """)))}),format.raw/*82.10*/("""
    """)))}),format.raw/*83.6*/("""
""")))}),format.raw/*84.2*/("""
""")))}
    }
  }

  // Uncurried form of apply with all five arguments in one list, for callers that cannot supply
  // implicits, such as Java code; it only forwards to apply.
  def render(form:Form[SepaOriginatorForm],editable:java.lang.Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:views.html.helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,editable)(request,messages,fieldConstructor)

  // Exposes apply as a curried function, first taking form and editable, then request, messages
  // and field constructor, so callers can fix the first pair early.
  def f:((Form[SepaOriginatorForm],java.lang.Boolean) => (play.mvc.Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editable) => (request,messages,fieldConstructor) => apply(form,editable)(request,messages,fieldConstructor)

  // Returns this object, typed as its own singleton type.
  def ref: this.type = this

}
