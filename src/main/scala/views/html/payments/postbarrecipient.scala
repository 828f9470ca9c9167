/*
 * Renders the HTML form fragment for editing a postbar payment recipient, one widget per form
 * field, from the tenant selector through the reference text. Each widget gets its lock state from
 * RecipientForm.isFieldEnabled, using the current user and the editable flag. Each widget may also
 * get a description showing the value stored on the historic four-eyes recipient, whenever the
 * submitted value differs from it. Callers go through apply, or through render or f, which forward
 * to apply.
 */
package views.html.payments

import java.util.Optional

import controllers.Recipients
import models.PostbarPaymentForm.payOffModeOptions
import models._
import play.data.Form
import play.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import views.html.javascript
import views.html.forms.{checkbox, select, tenantSelect, text}
import views.html.helper.FieldConstructor

import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{PaymentRecipient, User}
import de.garvovio.banking.sepa.api.PostbarRecipientData
import play.mvc.Http.Request

/**
 * As a Template6, the object exposes the three explicit parameters plus Request, Messages and
 * FieldConstructor, which render and f pass on to apply.
 */
object postbarrecipient extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.Html, _root_.play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat)
    with _root_.play.twirl.api.Template6[Form[PostbarRecipientForm], java.lang.Boolean, PaymentRecipient, Request, Messages, FieldConstructor, play.twirl.api.Html] {def apply(form: Form[PostbarRecipientForm], editable: java.lang.Boolean, paymentRecipient: PaymentRecipient)
    (implicit request: Request, messages: Messages, implicitField: FieldConstructor): play.twirl.api.Html = {
        // Raw fragments are emitted as written; other values go through HtmlFormat, so message
        // strings placed into descriptions are escaped.
        _display_ {

  def user(implicit request: Request): User = {
    // The username comes from the request attribute under Security.USERNAME, so every call to
    // disabledArg and readonlyArg looks the user up again.
    User.getUser(request.attrs.get(play.mvc.Security.USERNAME))
  }

  // '_a -> false is a harmless placeholder when the field stays enabled
  def disabledArg(fieldName: String)(implicit request: Request) = {
    // Used for the tenant selector, checkboxes and select. Per HTML rules, a disabled control is
    // not sent when the form is submitted, unlike a readonly one.
    if (RecipientForm.isFieldEnabled(fieldName, user, editable)) '_a -> false else 'disabled -> true
  }

  def mandatoryField : Tuple2[Symbol, Any] = {
    // Unboxes the Java editable flag. When it is false, an empty class is passed instead, so the
    // mandatory marker disappears from read-only views.
    if (editable) 'class -> "mandatory" else 'class ->""
  }

  def readonlyArg(fieldName: String)(implicit request: Request) = {
    // Text inputs use readonly rather than disabled, so their values still reach the server on
    // submit.
    if (RecipientForm.isFieldEnabled(fieldName, user, editable)) '_a -> false else 'readonly -> true
  }

  def historicRecipient(): PostbarRecipientData =
      // Each reference to historicRecipient calls Recipients again, because nothing is cached
      // here. A null result becomes an empty PostbarRecipientData, so the getters used below never
      // run on null.
      Optional.ofNullable(Recipients.getHistoricFourEyesPostbarRecipient(paymentRecipient)).orElse(new PostbarRecipientData())

  // Shows the previous value when the form value differs from the historic recipient
  def historicRecipientHelp(field: play.api.data.Field, expected: String)(implicit messages: Messages): String = {
      // A note is produced only for an existing recipient. Example: expected "Graz" and field
      // value "Wien" give the oldValue message with "Graz". Expected null with a present field
      // value gives it with an empty argument. Both null, or equal strings, give "".
      if (paymentRecipient != null && ((expected == null && field.value.isDefined) || (expected != null && !expected.equals(field.value.orNull)))) {
          // The null expected value is replaced by "" before it is placed into the message.
          play.api.i18n.Messages("payment.recipient.oldValue", Optional.ofNullable(expected).orElse(""))
      } else {
          ""
      }
  }

        // The elements are concatenated in sequence order, which fixes the order of the widgets on
        // the page. The postbar payment script is included before any field.
        Seq[Any](format.raw("""
    """), format.raw("""

    """), format.raw("""

    """), format.raw("""

    """), format.raw("""

    """), format.raw("""

    """), format.raw("""

    """), _display_(javascript("payments/postbarpayment.js")), format.raw("""

    """), _display_(tenantSelect(form("tenantId"), args = disabledArg("tenantId"))),format.raw("""

    """), _display_(text(form("displayName"), 'maxlength -> 128,
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.displayName"),
            mandatoryField,
    'description -> historicRecipientHelp(form("displayName"), historicRecipient.getDisplayName()),
    readonlyArg("displayName"),

    )),format.raw("""

    """), _display_(text(form("name"), 'maxlength -> 70,
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name"),
    'description -> historicRecipientHelp(form("name"), historicRecipient.getName()),
    readonlyArg("name"),
    mandatoryField)),format.raw("""

    """), _display_(text(form("address1"), 'maxlength -> PostbarPaymentForm.MAX_LENGTH_ADDRESS_LINE,
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.address"),
    readonlyArg("address1"),
    'description -> historicRecipientHelp(form("address1"), historicRecipient.getAddress1())
    )),format.raw("""

    """), _display_(text(form("address2"), 'maxlength -> PostbarPaymentForm.MAX_LENGTH_ADDRESS_LINE,
    '_label -> "", readonlyArg("address2"),
    'description -> historicRecipientHelp(form("address2"), historicRecipient.getAddress2())
    )),format.raw("""

    """), _display_(text(form("plz"), 'minlength -> PostbarPaymentForm.LENGTH_PLZ, 'maxlength -> PostbarPaymentForm.LENGTH_PLZ,
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.postCode"),
    readonlyArg("plz"),
    mandatoryField,
    'description -> historicRecipientHelp(form("plz"), historicRecipient.getPlz())
    )),format.raw("""

    """), _display_(checkbox(form("noForward"),
            '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.noforward"),
        disabledArg("noForward"),
        'description -> (
          if (paymentRecipient != null && historicRecipient.isForward() == form("noForward").value.getOrElse("false").toBoolean) {
              // noForward is the inverse of forward, so equal values here mean the checkbox
              // changed. A recipient that previously forwarded therefore had noForward unchecked.
              if (historicRecipient.isForward())
                  // The inner message supplies the wording for the old checkbox state, and the
                  // outer oldValue message wraps it.
                  play.api.i18n.Messages("payment.recipient.oldValue", play.api.i18n.Messages("payment.recipient.oldValue.unchecked"))
              else
                  play.api.i18n.Messages("payment.recipient.oldValue", play.api.i18n.Messages("payment.recipient.oldValue.checked"))
          } else {
              // None is passed rather than "", so the checkbox helper gets no description value.
              None
          })
    )),format.raw("""

    """), _display_(checkbox(form("inPerson"),
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.inPerson"),
        disabledArg("inPerson"),
        'description -> (
         if (paymentRecipient != null && historicRecipient.isInPerson() != form("inPerson").value.getOrElse("false").toBoolean) {
             // Unlike noForward, inPerson maps directly to the stored flag, so inequality marks a
             // change. A missing form value counts as false.
             if (historicRecipient.isInPerson())
                 // Previously true means the checkbox was checked before the edit.
                 play.api.i18n.Messages("payment.recipient.oldValue", play.api.i18n.Messages("payment.recipient.oldValue.checked"))
             else
                 // Previously false means the checkbox was unchecked before the edit.
                 play.api.i18n.Messages("payment.recipient.oldValue", play.api.i18n.Messages("payment.recipient.oldValue.unchecked"))
         } else {
             // None is returned when there is no recipient or the value is unchanged.
             None
         })
    )),format.raw("""

    """), _display_(select(form("payOffMode"), options = payOffModeOptions(messages),
        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.payoffMode"),
        disabledArg("payOffMode"),
        'description -> historicRecipientHelp(form("payOffMode"), if (historicRecipient.getPayOffMode() != null) historicRecipient.getPayOffMode().toString else null)
    )),format.raw("""

    """), _display_(text(form("smsNumber"), 'minlength -> PostbarPaymentForm.MIN_LENGTH_SMS_NUMBER, '_label -> "", 'maxlength -> PostbarPaymentForm.MAX_LENGTH_SMS_NUMBER,
        readonlyArg("smsNumber"),
        '_inputgroupaddon -> "+43", 'description -> historicRecipientHelp(form("smsNumber"), historicRecipient.getSmsNumber())
    )),format.raw("""

    """), _display_(text(form("postPlz"), 'minlength -> PostbarPaymentForm.LENGTH_PLZ, '_label -> "", 'maxlength -> PostbarPaymentForm.LENGTH_PLZ,
        readonlyArg("postPlz"),
        '_inputgroupaddon -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.postCode"),
        'description -> historicRecipientHelp(form("postPlz"), historicRecipient.getPostPlz())
    )),format.raw("""

    """), _display_(text(form("purpose"), 'maxlength -> 140,
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose"),
    readonlyArg("purpose"),
    'description -> historicRecipientHelp(form("purpose"), historicRecipient.getPurpose())
    )),format.raw("""

    """), _display_(text(form("postbarReference"), 'maxlength -> 35,
    '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.cashInstructionReference"),
    readonlyArg("postbarReference"),
    'description -> historicRecipientHelp(form("postbarReference"), historicRecipient.getReference())
    )),format.raw("""
"""))}}

    // Takes the implicit arguments explicitly, for callers that use the Template6 interface.
    def render(form:Form[PostbarRecipientForm],editable:java.lang.Boolean,paymentRecipient:PaymentRecipient,request:Request,messages:Messages,implicitField:FieldConstructor): play.twirl.api.Html = apply(form,editable,paymentRecipient)(request,messages,implicitField)

    // Curries the template into an explicit parameter list and an implicit one; every invocation
    // goes through apply.
    def f:((Form[PostbarRecipientForm],java.lang.Boolean,PaymentRecipient) => (Request,Messages,FieldConstructor) => play.twirl.api.Html) = (form,editable,paymentRecipient) => (request,messages,implicitField) => apply(form,editable,paymentRecipient)(request,messages,implicitField)

    // Returns this singleton template object itself.
    def ref: this.type = this

}
