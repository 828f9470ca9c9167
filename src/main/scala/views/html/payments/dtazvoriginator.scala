/*
 * Renders the HTML fragment for editing a DTAZV originator from a Play form: a tenant selector,
 * text inputs for name, second name, street, town and contact, and, only under one payments
 * preference, a default-account dropdown. Whether each input is locked comes from
 * OriginatorForm.isFieldEnabled, given the field name, the editable flag and the current user
 * resolved from the request's username attribute. render and f both forward to apply, so apply
 * holds all the markup logic.
 */
package views.html.payments

import _root_.de.garvovio.banking.api.{BankingApiMessages, DatabasePreferenceStore, PermissionsLoader}
import _root_.de.garvovio.banking.database.vo.PaymentTransferType.PmtType
import _root_.de.garvovio.banking.database.vo.{Preference, User}
import _root_.de.garvovio.banking.payments.core.PreferenceConstants.{INITIALIZATION_OF_ACC_AND_ORIG, InitializationOfAccAndOrig}
import _root_.play.core.j.PlayFormsMagicForJava._
import _root_.play.twirl.api.TwirlFeatureImports.defining
import models.{DtazvOriginatorForm, OriginatorForm}
import models.payments.PaymentUtils
import play.i18n.Messages
import play.mvc.Http.Request
import views.html.forms.{select, text}
import views.html.helper.FieldConstructor
import views.html.tenantSelect

object dtazvoriginator extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[play.data.Form[DtazvOriginatorForm],Boolean,Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  def apply(form: play.data.Form[DtazvOriginatorForm], editable: Boolean)(implicit request: Request, messages: Messages, fc: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      // The tenant selector is locked through the "disabled" attribute, while the text fields use
      // "readonly". The name field alone gets the mandatory class.
      Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""
    """),format.raw("""

    """),format.raw("""
    """),format.raw("""

    """),_display_(tenantSelect( form("tenantId"),
        args = disabledArg("tenantId", editable))),format.raw("""

    """),_display_(text( form("name"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"),
        readonlyArg("name", editable),
        mandatoryField(editable))),format.raw("""

    """),_display_(text( form("name2"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name2"),
        readonlyArg("name2", editable))),format.raw("""

    """),_display_(text( form("street"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.street"),
        readonlyArg("street", editable))),format.raw("""

    """),_display_(text( form("town"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.city"),
        readonlyArg("town", editable))),format.raw("""

    """),_display_(text( form("contact"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.originatorContact"),
        readonlyArg("contact", editable))),format.raw("""

    """),_display_(if(initializeAccountAndOriginator(request)) {_display_(Seq[Any](format.raw("""
        """),_display_(defining(for ((id, name, title) <- PaymentUtils.getAccountsSeq(user.getName,
            PmtType.DTAZV_TRANSFER, PermissionsLoader.AccountType.GERMAN, true, false, messages)) yield (id, name) -> title) { accounts =>_display_(Seq[Any](format.raw("""
            """),_display_(defining(for (((id, _), title) <- accounts) yield Symbol("option_" + id + "_title") -> title) { accountParams =>_display_(Seq[Any](format.raw("""
                """),_display_(select( form("defaultAccountId"), for (((id, name), _) <- accounts) yield id -> name, accountParams ++ Seq('_label->"originators.defaultaccount", disabledArg("defaultAccount", editable)): _*)),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))} else {null}),format.raw("""
"""))}
  }

  /**
   * Uncurried entry point taking every parameter explicitly; it only delegates to apply.
   */
  def render(form:play.data.Form[DtazvOriginatorForm],editable:Boolean,request:Request,messages:Messages,fc:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,editable)(request,messages,fc)

  /**
   * Curried function form of apply, with the explicit and implicit parameter groups kept separate.
   */
  def f:((play.data.Form[DtazvOriginatorForm],Boolean) => (Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editable) => (request,messages,fc) => apply(form,editable)(request,messages,fc)

  def ref: this.type = this

  /**
   * Resolves the user from the request's USERNAME attribute; each helper that needs the user calls
   * this again rather than sharing one lookup.
   */
  private def user(implicit request: Request):User = User.getUser(request.attrs().get(play.mvc.Security.USERNAME))

  /**
   * Returns a single attribute pair for a field helper: disabled -> true when the field is not
   * enabled. Otherwise it returns "_a" -> false, so the call site always gets a pair to pass.
   */
  private def disabledArg(fieldName: String, editable: Boolean)(implicit request: Request) = {
    if(!OriginatorForm.isFieldEnabled(fieldName, user, editable)) Symbol("disabled") -> true else Symbol("_a") -> false
  }

  /**
   * Editable forms mark the field with the "mandatory" CSS class; read-only ones get an empty
   * class.
   */
  private def mandatoryField(editable: Boolean) = if (editable) Symbol("_class") -> "mandatory" else Symbol("_class") -> ""

  /**
   * Same decision as disabledArg, but locks the input with readonly -> true, so the input stays
   * visible and not editable.
   */
  private def readonlyArg(fieldName: String, editable: Boolean)(implicit request: Request) = {
    if(!OriginatorForm.isFieldEnabled(fieldName, user, editable)) Symbol("readonly") -> true else Symbol("_a") -> false
  }

  /**
   * True only when the user's payments preference for account and originator initialization equals
   * the WITH_FIXED_VALUES name. If the lookup yields null, Scala's == returns false, and the
   * default-account select is not rendered.
   */
  private def initializeAccountAndOriginator(implicit request: Request): Boolean = {
    InitializationOfAccAndOrig.WITH_FIXED_VALUES.name == new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getString(INITIALIZATION_OF_ACC_AND_ORIG)
  }
}
