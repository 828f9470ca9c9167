/*
 * Renders the HTML form for an MT101 originator: a tenant select, name and address text fields,
 * sender and receiver BIC fields, and optionally a default account select. Callers pass the form
 * and an editable flag to apply, with the request, messages and field constructor as implicits.
 * Local helpers inside apply build per-field attribute pairs from that flag and from the current
 * user, whom they look up from the request's username attribute. The editable script is included
 * only when editable is true. The account select appears only when the payments preference for
 * account and originator initialization names WITH_FIXED_VALUES.
 */
package views.html.payments

import models.{MT101OriginatorForm, OriginatorForm}
import play.data.Form
import play.i18n.Messages
import play.mvc.{Http, Security}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.twirl.api.TwirlFeatureImports._
import de.garvovio.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.garvovio.banking.api.PermissionsLoader.AccountType
import de.garvovio.banking.database.vo._
import de.garvovio.banking.payments.core.PreferenceConstants
import views.html.{javascript, tenantSelect}
import views.html.forms.{bankCodeField, select, text}
import views.html.helper.FieldConstructor
import models.payments.PaymentUtils

/**
 * Takes five parameters: the form, the editable flag, the request, the messages and the field
 * constructor.
 */
object mt101originator extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[MT101OriginatorForm], java.lang.Boolean, Http.Request, Messages, FieldConstructor, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Curried function value over apply: the first call takes form and editable, and the second
   * takes the three implicits.
   */
  def f:((Form[MT101OriginatorForm],java.lang.Boolean) => (Http.Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editable) => (request,messages,fieldConstructor) =>
    apply(form,editable)(request,messages,fieldConstructor)

  def ref = this

  /**
   * Appends raw whitespace and field markup in a fixed sequence, so fields render in the order
   * they are listed below.
   */
  def apply(form: Form[MT101OriginatorForm], editable: java.lang.Boolean)(implicit request: Http.Request, messages: Messages, fieldConstructor: FieldConstructor): play.twirl.api.HtmlFormat.Appendable = {_display_ {

    /*
    All BICs available to the current user
     */
    def allBics() = MT101OriginatorForm.getAllBics(User.getUser(request.attrs.get(Security.USERNAME)))

    // Gives the pair 'disabled -> true when OriginatorForm reports the field as not enabled for
    // this user and flag; otherwise gives '_a -> false. Either way, callers can pass exactly one
    // pair.
    def disabledArg(fieldName:String) = if(!OriginatorForm.isFieldEnabled(fieldName, user(), editable)) Symbol("disabled") -> true else Symbol("_a") -> false

    // Marks a field with the mandatory class only while editing; read-only views get an empty
    // class.
    def mandatoryField = if(editable) Symbol("_class") -> "mandatory" else Symbol("_class") -> ""

    // Like disabledArg but emits readonly. The text and BIC fields use this, while the tenant and
    // default account selects use disabledArg.
    def readonlyArg(fieldName:String) = if(!OriginatorForm.isFieldEnabled(fieldName, user(), editable)) Symbol("readonly") -> true else Symbol("_a") -> false

    // True only when the stored preference string equals the enum name. A missing or different
    // value gives false because the comparison is made on the constant. Each call opens a new
    // preference store for the user.
    def initializeAccountAndOriginator = PreferenceConstants.InitializationOfAccAndOrig.WITH_FIXED_VALUES.name() == new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user()).getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG)

    // Dropdown entries of the BIC search box, one per BIC of the user
    def bicSelectDropdownItems(idInfix:String) = {
      // With BICs X and Y and idInfix "sender", this yields two items with link ids
      // select_sender_bic_0 and select_sender_bic_1, each carrying its BIC as data.
      if (editable) {
        Symbol("dropdownItems") -> (for( (bic, i) <- allBics().zipWithIndex ) yield Seq(Symbol("_label") -> bic, Symbol("linkId") -> ("select_" + idInfix + "_bic_" + i), Symbol("data") -> Seq(Symbol("bic") -> bic))).toArray
      } else {
        // When not editable, no dropdown is offered, and an inert pair keeps the argument list the
        // same shape.
        Symbol("_a") -> ""
      }
    }

    // Fetches the user anew on each call, so one render may look the user up several times.
    def user() = User.getUser(request.attrs.get(Security.USERNAME))
    
    // For the account select, each (id, name, title) triple becomes ((id, name) -> title). Titles
    // are then passed as option_<id>_title attributes; for example, id 7 gives 'option_7_title.
    Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(if(editable) {_display_(Seq[Any](format.raw("""
        """),_display_(javascript("payments/mt101originator_editable.js")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(tenantSelect(form("tenantId"), args = disabledArg("tenantId"))),format.raw("""

    """),_display_(text(form("name"),Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name"), readonlyArg("name"), mandatoryField)),format.raw("""

    """),_display_(text(form("name2"),Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.address"), readonlyArg("name2"))),format.raw("""

    """),_display_(text(form("street"),Symbol("_label") -> "", readonlyArg("street"))),format.raw("""

    """),_display_(text(form("town"),Symbol("_label") -> "", readonlyArg("town"))),format.raw("""

    """),_display_(bankCodeField(form("senderBic"), Symbol("maxlength") -> views.Utils.BIC_CHAR_LIMIT, Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sendingInstitute"), Symbol("autocomplete") -> "off", mandatoryField, readonlyArg("senderBic"), Symbol("searchboxId") -> "senderbic_search", Symbol("dropdownId") -> "senderbic_dropdown", bicSelectDropdownItems("sender"))),format.raw("""

    """),_display_(bankCodeField(form("receiverBic"), Symbol("maxlength") -> views.Utils.BIC_CHAR_LIMIT, Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.receivingInstitute"), Symbol("autocomplete") -> "off", mandatoryField, readonlyArg("receiverBic"), Symbol("searchboxId") -> "receiverbic_search", Symbol("dropdownId") -> "receiverbic_dropdown", bicSelectDropdownItems("receiver"))),format.raw("""

    """),_display_(if(initializeAccountAndOriginator) {_display_(Seq[Any](format.raw("""
        """),_display_(defining( for( (id, name, title) <- PaymentUtils.getAccountsSeq(user().getName, PaymentTransferType.PmtType.MT101_TRANSFER, AccountType.IBAN_OR_NAT_ACC_NUMBER_AND_BIC, true, false, messages) ) yield ((id, name) -> title) ) { accounts =>_display_(Seq[Any](format.raw("""
            """),_display_(defining( accounts collect{case ((id, name), title) => Symbol("option_" + id + "_title") -> title} ) { accountParams =>_display_(Seq[Any](format.raw("""
                """),_display_(select(form("defaultAccountId"), accounts collect{case((id, name),title) => (id, name)}, (accountParams :+ (Symbol("_label") -> "originators.defaultaccount") :+ disabledArg("defaultAccount")): _*)),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))} else {null} ),format.raw("""
"""))}
  }

  /**
   * Uncurried entry point taking all five parameters explicitly and forwarding them to apply.
   */
  def render(form: Form[MT101OriginatorForm], editable: java.lang.Boolean, request: Http.Request, messages: Messages, fieldConstructor: FieldConstructor): play.twirl.api.HtmlFormat.Appendable =
    apply(form,editable)(request,messages,fieldConstructor)

}
