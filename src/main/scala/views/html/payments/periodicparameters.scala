/*
 * Renders the HTML fragment for a periodic payment's schedule: first execution date, interval,
 * last execution, execution count, previous and next execution dates. Three flags (newPayment,
 * inEditMode, markMandatoryFields) feed local helper functions that decide which fields are
 * read-only, disabled or marked mandatory. In edit mode it also loads a script and gives it a
 * findPeriods URL under the key findperiodsurl. render and f forward to apply.
 */
package views.html.payments

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.twirl.api.HtmlFormat
import play.twirl.api.TwirlFeatureImports._
import play.core.j.PlayFormsMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http
import views.html.helper.FieldConstructor
import views.html.javascript
import views.html.forms.datepicker
import views.html.forms.hidden
import views.html.forms.mandatoryDescription
import views.html.forms.number
import views.html.forms.select
import views.html.forms.text

object periodicparameters extends BaseScalaTemplate[play.twirl.api.Html,Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[Form[_],java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,Http.Request,Messages,FieldConstructor,play.twirl.api.Html] {

  /**
   * markMandatoryFields defaults to true. Labels are looked up in BankingApiMessages for the
   * request's locale.
   */
  def apply(
    form: Form[_],
    newPayment: java.lang.Boolean,
    inEditMode: java.lang.Boolean,
    markMandatoryFields: java.lang.Boolean = true,
  )
    (implicit request: Http.Request, messages: Messages, implicitField: FieldConstructor):play.twirl.api.Html = {
      _display_ {
        import de.garvovio.banking.api.BankingApiMessages
        import models.payments.PaymentUtils

/**
 * Returns 'disabled -> true when condition holds, otherwise a harmless '_a -> false pair, so
 * callers can always pass the result as an argument.
 */
def disabledArg(condition: java.lang.Boolean) = {{
  if (condition) ('disabled -> true) else ('_a -> false)
}}

/**
 * The class is "mandatory" only when both markMandatoryFields and inEditMode are true; in every
 * other case it is empty.
 */
def mandatoryField = {{
   if (markMandatoryFields && inEditMode) ('_class -> "mandatory") else ('_class -> "")
 }}

/**
 * Checks the field for null before reading it. The result is true only when previousExecution
 * holds a value.
 */
def hasBeenExecutedAlready: Boolean = {{
    form("previousExecution") != null && form("previousExecution").value.isPresent()
}}

/**
 * && binds tighter than ||, so this is newPayment || (inEditMode && !executed). A new payment is
 * always editable; an existing one in edit mode stays editable only until its first run.
 */
def firstExecutionEditable: Boolean = {{
    newPayment || inEditMode && !hasBeenExecutedAlready
}}

/**
 * Never true together with firstExecutionEditable. Example: an existing, already executed payment
 * in edit mode gives first=false, next=true.
 */
def nextExecutionEditable: Boolean = {{
    inEditMode && !firstExecutionEditable
}}

// Outside edit mode the interval and count inputs are disabled. lastExecution is always read-only.
// previousExecution is a hidden field for new payments and a read-only text field otherwise. The
// findPeriods call gets 999 and !nextExecutionEditable as arguments.
Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(if (inEditMode) {_display_(Seq[Any](format.raw("""
        """),_display_(javascript("payments/periodicparameters.js", "periodicparameters_js")(
        "findperiodsurl"->controllers.routes.PeriodicPayments.findPeriods("FIRST", "PREVIOUS", "NEXT", "INTERVAL", 999, !nextExecutionEditable).toString)),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(if (markMandatoryFields && inEditMode) {_display_(Seq[Any](format.raw("""
        """),_display_(mandatoryDescription()),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(datepicker(form("firstExecution", messages.lang), new java.util.Date(), null, false, 'maxlength -> 10, 'readonly -> (!firstExecutionEditable), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.firstExecutionDate"), mandatoryField, 'required -> true)),format.raw("""

    """),_display_(select(form("executionInterval"),
          options = PaymentUtils.getPeriodicPaymentIntervals(messages),
          '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.executionInterval"), mandatoryField, disabledArg(!inEditMode), 'required -> true)),format.raw("""

    """),_display_(text(form("lastExecution", messages.lang), 'readonly -> true, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.lastExecutionDate"))),format.raw("""

    """),_display_(number(form("executionCount"), 'min -> 0, disabledArg(!inEditMode), 'required -> true, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.executionNumber"))),format.raw("""

    """),_display_(if (newPayment) {_display_(Seq[Any](format.raw("""
        """),_display_(hidden(form("previousExecution", messages.lang))),format.raw("""
    """)))} else {_display_(Seq[Any](format.raw("""
        """),_display_(text(form("previousExecution", messages.lang), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.previousExecutionDate"), 'readonly -> true)),format.raw("""
    """)))}),format.raw("""

    """),_display_(datepicker(form("nextExecution", messages.lang), new java.util.Date(), null, false, 'maxlength -> 10, 'readonly -> (!nextExecutionEditable), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.nextExecutionDate"), mandatoryField, disabledArg(!inEditMode))),format.raw("""

"""))
      }
  }

  // Uncurried entry point taking every parameter explicitly, implicits included.
  def render(form:Form[_],newPayment:java.lang.Boolean,inEditMode:java.lang.Boolean,markMandatoryFields:java.lang.Boolean,request:Http.Request,messages:Messages,implicitField:FieldConstructor): play.twirl.api.Html = apply(form,newPayment,inEditMode,markMandatoryFields)(request,messages,implicitField)

  // Curried function form: explicit arguments first, then the implicit ones.
  def f:((Form[_],java.lang.Boolean,java.lang.Boolean,java.lang.Boolean) => (Http.Request,Messages,FieldConstructor) => play.twirl.api.Html) = (form,newPayment,inEditMode,markMandatoryFields) => (request,messages,implicitField) => apply(form,newPayment,inEditMode,markMandatoryFields)(request,messages,implicitField)

  def ref: this.type = this

}
