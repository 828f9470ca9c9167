/*
 * Builds the HTML fields for a cheque payment recipient: a tenant select, display name, name, a
 * collapsible address block running from department to country, and a purpose. Local helpers
 * decide whether each field is locked, using RecipientForm.isFieldEnabled with the current user
 * and the editable flag. The same helpers add a mandatory CSS class only while editable and attach
 * a hint with the old value when a historic recipient differs from the form value. When editable,
 * a script include built from PaymentForm.loadJsParameters comes before the fields. Callers pass
 * the form, the flag and an optional historic recipient, plus request, messages and field
 * constructor implicitly.
 */
package views.html.payments

import de.garvovio.banking.api
import play.data.Form
import models.{ChequeRecipientForm, PaymentForm, RecipientForm}

import de.garvovio.banking.database.vo.{PaymentRecipient, User}
import play.core.j.PlayFormsMagicForJava._
import play.mvc.Security
import play.mvc.Http.Request
import play.i18n.Messages
import models.payments.PaymentUtils._
import views.html.javascript
import views.html.forms.{select, tenantSelect, text}

import java.util.Optional;

/**
 * Implements Template6, so the three explicit and three implicit parameters of apply are also
 * reachable through render and f.
 */
object chequerecipient extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[Form[ChequeRecipientForm],java.lang.Boolean,PaymentRecipient,Request,Messages,views.html.helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Cheque Recipient data
   */
  def apply/*1.2*/(form: Form[ChequeRecipientForm], editable:java.lang.Boolean, historicRecipient:PaymentRecipient)(implicit request: Request, messages: Messages, implicitField: views.html.helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // The helpers below are local defs re-evaluated on every use, so each disabledArg or
    // readonlyArg call looks the user up again rather than once per render.
    _display_ {
  def /*4.2*/user/*4.6*/ = {{
    // Relies on the authenticated username that Security stored in the request attributes; the
    // resulting User feeds every field-enabled check.
    User.getUser(request.attrs().get(Security.USERNAME))
  }}


  def /*9.2*/historicRecipientNotNull/*9.26*/ = {{
        // An empty PaymentRecipient stands in when there is no historic recipient, so the getter
        // calls in the field arguments never dereference null; no hint appears then, because
        // historicRecipientHelp tests the original parameter.
        Optional.ofNullable(historicRecipient).orElse(new PaymentRecipient())
  }}

  def /*42.2*/mandatoryField/*42.16*/ = {{
        // Always yields a _class pair so the argument lists stay the same; on read-only views the
        // class is empty, so only editable forms show the mandatory marker.
        if(editable) Symbol("_class") -> "mandatory" else Symbol("_class") -> ""
  }}

  /**
   * Returns a String used as the field's description: the localized old-value hint, or empty text.
   */
  def /*44.2*/historicRecipientHelp/*44.22*/(field:play.api.data.Field, expected:String) = {{

        // Shows the hint only when a historic recipient exists and its value differs from the
        // form. Example: expected "Foo" with an empty field gives orNull null, "Foo".equals(null)
        // is false, so the hint reads Foo; expected null with a field value gives a hint with "" ;
        // equal values give "".
        if(
            historicRecipient != null &&
            (expected == null && field.value.isDefined || expected != null && !expected.equals(field.value.orNull))
        ) play.api.i18n.Messages("payment.recipient.oldValue", Optional.ofNullable(expected).orElse(""))
        else ""
  }}

  // The "false" case uses a dummy attribute so that no disabled/readonly attribute is rendered at all
  def /*35.2*/disabledArg/*35.13*/(fieldName:String) = {{
    // Used for the select controls (tenant, country); under standard HTML rules a disabled control
    // is left out of form submission.
    if(!RecipientForm.isFieldEnabled(fieldName, user, editable)) 'disabled -> true else '_a -> false
  }}

  /**
   * Used for the text inputs, which stay visible and are still submitted but cannot be changed
   * when the field is not enabled for this user or the form is not editable.
   */
  def /*38.2*/readonlyArg/*38.13*/(fieldName:String) = {{
    // Same rule as disabledArg, so a field is locked exactly when isFieldEnabled returns false for
    // this user and editable flag.
    if(!RecipientForm.isFieldEnabled(fieldName, user, editable)) 'readonly -> true else '_a -> false
  }}

// Only display name, name and country get mandatoryField, and only country is also marked
// required; historic hints appear on display name, name and purpose but not on the address fields.
Seq[Any](format.raw/*1.117*/("""
"""),format.raw/*3.46*/("""

"""),format.raw/*8.46*/("""

"""),format.raw/*37.46*/("""

"""),format.raw/*40.46*/("""

"""),format.raw/*42.50*/("""

"""),format.raw/*44.50*/("""

"""),_display_(/*46.2*/if(editable)/*46.14*/ {_display_(Seq[Any](format.raw/*46.16*/("""
    """),_display_(/*47.6*/javascript("payments/payment_editable.js", "payment_editable_js", "params" -> PaymentForm.loadJsParameters(messages))),format.raw/*47.136*/("""
""")))} else null),format.raw/*48.2*/("""

"""),_display_(/*50.2*/tenantSelect(form("tenantId"), disabledArg("tenantId"))),format.raw/*50.84*/("""

"""),_display_(/*52.2*/text(form("displayName"), 
			'maxlength -> 128, 
			'_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.displayName"), 
			readonlyArg("displayName"), 
			'description -> historicRecipientHelp(form("displayName"), historicRecipientNotNull.getDisplayName), 
			mandatoryField		
		)),format.raw/*58.4*/("""

"""),_display_(/*60.2*/text(form("name"), 
			'maxlength -> 70,
			'_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"),
			mandatoryField, 
			'description -> historicRecipientHelp(form("name"), historicRecipientNotNull.getName), 
			readonlyArg("name")
		)),format.raw/*66.4*/("""

<div class="accordion mb-3" id="recipient_address-accordion">
    <div class="accordion-item">
        <h2 class="accordion-header" id="recipient_address-header">
            <button class="accordion-button collapsed" type="button" data-bs-toggle="collapse"
            data-bs-target="#recipient_address-collapse" aria-expanded="true"
            aria-controls="recipient_address-collapse">
            """),_display_(/*73.14*/play.api.i18n.Messages("sepaforeignrecipient.recipientaddress")),format.raw/*73.63*/("""
            """),format.raw/*74.13*/("""</button>
        </h2>
        <div id="recipient_address-collapse" class="accordion-collapse collapse show"
        aria-labelledby="recipient_address-header" data-bs-parent="#recipient_address-accordion">
            <div class="accordion-body">
                """),_display_(/*79.18*/text(form("dept"), 
                    'maxlength -> 70,
                    readonlyArg("dept"), 
                    '_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.departement"))),format.raw/*81.22*/("""
                """),_display_(/*82.18*/text(form("subdept"), 
                    'maxlength -> 70,
                    readonlyArg("subdept"), 
                    '_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.subDepartement"))),format.raw/*85.22*/("""
                """),_display_(/*86.18*/text(form("street"), 
                    'maxlength -> 70,
                    readonlyArg("street"), 
                    '_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.street"))),format.raw/*88.22*/("""
                """),_display_(/*89.18*/text(form("buildingnumber"),
                    'maxlength -> 16,
                    readonlyArg("buildingnumber"), 
                    '_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.buildingNumber"))),format.raw/*91.22*/("""
                """),_display_(/*92.18*/text(form("buildingname"), 
                    'maxlength -> 35,
                    readonlyArg("buildingname"), 
                    '_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.buildingName"))),format.raw/*94.22*/("""
                """),_display_(/*95.18*/text(form("floor"), 
                    'maxlength -> 70, 
                    readonlyArg("floor"), 
                    '_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.floor"))),format.raw/*97.22*/("""
                """),_display_(/*98.18*/text(form("town"), 
                    'maxlength -> 35,
                    readonlyArg("town"), 
                    '_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.town"))),format.raw/*100.22*/("""
                """),_display_(/*101.18*/text(form("postcode"), 
                    'maxlength -> 16,
                    readonlyArg("postcode"), 
                    '_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.postCode"))),format.raw/*103.22*/("""
                """),_display_(/*104.18*/text(form("subcountry"), 
                    'maxlength -> 35,
                    readonlyArg("subcountry"), 
                    '_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.subCountry"))),format.raw/*106.22*/("""
                """),_display_(/*107.18*/select(form("country"), 
                    options = getCountries(messages.lang().locale, true), 
                    '_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.country"),
                    disabledArg("country"),
                    mandatoryField,
                    'required->"true")),format.raw/*111.22*/("""
            """),format.raw/*112.13*/("""</div>
        </div>
    </div>
</div>


"""),_display_(/*117.2*/text(form("purpose"), 
		'maxlength -> 140, 
		'_label -> api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose"),
		'description -> historicRecipientHelp(form("purpose"), historicRecipientNotNull.getPurpose),
		readonlyArg("purpose"))),format.raw/*120.38*/("""
"""))}
    }
    
    // Takes all six parameters explicitly and forwards them to apply, for callers that cannot
    // supply implicits.
    def render(form:Form[ChequeRecipientForm],editable:java.lang.Boolean,historicRecipient:PaymentRecipient,request:Request,messages:Messages,implicitField:views.html.helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,editable,historicRecipient)(request,messages,implicitField)
    
    // Curried form of apply: first the form, flag and historic recipient, then request, messages
    // and field constructor.
    def f:((Form[ChequeRecipientForm],java.lang.Boolean,PaymentRecipient) => (Request,Messages,views.html.helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editable,historicRecipient) => (request,messages,implicitField) => apply(form,editable,historicRecipient)(request,messages,implicitField)
    
    // Returns the singleton template itself, typed as its own singleton type.
    def ref: this.type = this

}
