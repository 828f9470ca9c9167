/*
 * Renders the HTML body of a modal that describes one cheque payment held by an
 * ATChequePaymentHandler. It emits an originator card, a recipient or payer card, an optional
 * ultimate-party card built from the cheque instruction data, and a closing table of amount,
 * purpose, reference, date, delivery method, payment category and single-booking flag. Every label
 * is looked up through BankingApiMessages.getString with the locale of the implicit Messages. The
 * handler's isCredit flag is read again and again to pick the card headers, the date label and the
 * amount's CSS class. Optional rows sit behind null and emptiness checks, so missing address, BIC,
 * country or cheque data leaves those rows out instead of failing.
 */
package views.html.payments

import models.payments.{ATChequePaymentHandler, PaymentUtils}
import de.garvovio.format.sepa.{ChequeDeliveryCode, SEPAPaymentCategory}
import play.core.j.PlayMagicForJava._
import play.twirl.api.TwirlFeatureImports._

/**
 * Because HtmlFormat is the format, values passed to _display_ as plain strings are HTML-escaped,
 * while format.raw and Html fragments are written out verbatim. Template3 types this object as a
 * template over three arguments: handler, request and messages.
 */
object austrianforeignchequepaymentmodalcontent extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[ATChequePaymentHandler,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * All labels, and the country, delivery-code and category descriptions, are resolved with
   * messages.lang.locale. The body is one Seq of fragments in document order, so the order of the
   * HTML follows the order of the cards below.
   */
  def apply(payment:ATChequePaymentHandler)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * Returns an attribute fragment that is spliced inside the opening td tag of the amount row.
 * Credits get class negativeAmount; every other payment gets an empty fragment, which leaves the
 * td without a class.
 */
def amountClass(payment: ATChequePaymentHandler) = {
  // Html is used rather than a String because a String would be escaped: its quotes would turn
  // into entities and the attribute would break.
  if (payment.isCredit()) play.twirl.api.Html("class=\"negativeAmount\"") else play.twirl.api.Html("")
}

// First card. Its header is the originator label for credits; otherwise the message key comes from
// views.Utils.getBranding.originatorLabelForSEPADebit. The name and IBAN rows are printed whatever
// their values, while the address, country and BIC rows are conditional.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""<div class="card mb-3">
    <div class="card-header">
        <h5 class="card-title">"""),_display_(if(payment.isCredit()) {_display_(Seq[Any](format.raw("""
            """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.originator")),format.raw("""
        """)))}else{_display_(Seq[Any](format.raw("""
            """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, views.Utils.getBranding.originatorLabelForSEPADebit)),format.raw("""
        """)))}),format.raw("""</h5>
    </div>
    <div class="card-body">
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name")),format.raw("""</td>
                    <td>"""),_display_(payment.getOriginator()),format.raw("""</td>
                </tr>
                """),_display_(defining(payment.getPayment.getOriginatorAddressData) { originatorAddressData =>
                _display_(Seq[Any](format.raw("""
                    """),_display_(if(originatorAddressData != null && originatorAddressData.getAddressLines != null) {_display_(Seq[Any](format.raw("""
                        """),_display_(for((addressLine, i) <- originatorAddressData.getAddressLines.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
                            """),_display_(if(addressLine.nonEmpty){_display_(Seq[Any](format.raw("""
                                """),format.raw("""<tr>
                                    <td>"""),_display_(if (i == 0) {_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.address"))} else {_display_(Seq[Any](format.raw("""&nbsp;""")))}),format.raw("""</td>
                                    <td>"""),_display_(addressLine),format.raw("""</td>
                                </tr>
                            """)))}),format.raw("""
                        """)))}),format.raw("""
                    """)))}),format.raw("""
                    """),_display_(if(originatorAddressData != null && originatorAddressData.getCountry != null && originatorAddressData.getCountry.nonEmpty) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.country")),format.raw("""</td>
                            <td>"""),_display_(PaymentUtils.getCountry(messages.lang.locale, originatorAddressData.getCountry)),format.raw("""</td>
                        </tr>
                    """)))}),format.raw("""
                """)))}),format.raw("""
                """),format.raw("""<tr>
                    <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.iban")),format.raw("""</td>
                    <td>"""),_display_(payment.getOriginatorAccount),format.raw("""</td>
                </tr>
                """),_display_(defining(payment.getPayment.getOriginatorBic) { originatorBIC =>
                // The BIC row appears only when the originator BIC is non-null and non-empty. The
                // IBAN row above is printed unconditionally.
                _display_(Seq[Any](format.raw("""
                    """),_display_(if(originatorBIC != null && originatorBIC.nonEmpty) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bic")),format.raw("""</td>
                            <td>"""),_display_(originatorBIC),format.raw("""</td>
                        </tr>
                    """)))}),format.raw("""
                """)))}),format.raw("""
            """),format.raw("""</tbody>
        </table>
    </div>
</div>

<div class="card mb-3">
    <div class="card-header">
        <h5 class="card-title">"""),_display_(if(payment.isCredit()) {_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.recipient"))}else {_display_(Seq[Any](format.raw("""
            """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.payer")),format.raw("""
        """)))}),format.raw("""</h5>
    </div>
    <div class="card-body">
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name")),format.raw("""</td>
                    <td>"""),_display_(payment.getRecipient),format.raw("""</td>
                </tr>
                """),_display_(defining(payment.getPayment.getRecipientAddressData) { recipientAddressData =>
                // The recipient address follows the same rules as the originator's: the label only
                // on index 0, empty lines skipped, and a conditional country row. The card header
                // above reads recipient for credits and payer otherwise, and the name comes from
                // payment.getRecipient.
                _display_(Seq[Any](format.raw("""
                    """),_display_(if(recipientAddressData != null && recipientAddressData.getAddressLines != null) {_display_(Seq[Any](format.raw("""
                        """),_display_(for((addressLine, i) <- recipientAddressData.getAddressLines.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
                            """),_display_(if(addressLine.nonEmpty){_display_(Seq[Any](format.raw("""
                                """),format.raw("""<tr>
                                    <td>"""),_display_(if (i == 0) {_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.address"))} else {_display_(Seq[Any](format.raw("""&nbsp;""")))}),format.raw("""</td>
                                    <td>"""),_display_(addressLine),format.raw("""</td>
                                </tr>
                            """)))}),format.raw("""
                        """)))}),format.raw("""
                    """)))}),format.raw("""
                    """),_display_(if(recipientAddressData != null && recipientAddressData.getCountry != null && recipientAddressData.getCountry.nonEmpty) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.country")),format.raw("""</td>
                            <td>"""),_display_(PaymentUtils.getCountry(messages.lang.locale, recipientAddressData.getCountry)),format.raw("""</td>
                        </tr>
                    """)))}),format.raw("""
                """)))}),format.raw("""
            """),format.raw("""</tbody>
        </table>
    </div>
</div>

    """),_display_(defining(payment.getPayment.getChequeInstructionData) { chequeInstructionData =>
    // The ultimate-party card is rendered only when cheque instruction data exists and its
    // deliver-to name is non-null and non-empty. A deliver-to address with no name is therefore
    // never shown. The header reads ultimate recipient for credits and ultimate payer otherwise.
    _display_(Seq[Any](format.raw("""
        """),_display_(if(chequeInstructionData != null && chequeInstructionData.getDeliverToName != null && chequeInstructionData.getDeliverToName.nonEmpty) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card mb-3">
                <div class="card-header">
                    <h5 class="card-title">"""),_display_(if(payment.isCredit()) {_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.ultimateRecipient"))}else {_display_(Seq[Any](format.raw("""
                        """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.ultimatePayer")),format.raw("""
                    """)))}),format.raw("""</h5>
                </div>
                <div class="card-body">
                    <table class="table table-condensed borderless description-table">
                        <tbody>
                            """),_display_(defining(chequeInstructionData.getDeliverToName) { deliverToName =>
        // The enclosing condition already guarantees that the deliver-to name is non-empty, so
        // inside this card the name row always appears.
        _display_(Seq[Any](format.raw("""
                                """),_display_(if(deliverToName != null && deliverToName.nonEmpty) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<tr>
                                        <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name")),format.raw("""</td>
                                        <td>"""),_display_(deliverToName),format.raw("""</td>
                                    </tr>
                                """)))}),format.raw("""
                            """)))}),format.raw("""

                            """),_display_(defining(chequeInstructionData.getDeliverToAddress) { deliverToAddressData =>
        // The deliver-to address uses the same index-0 label and empty-line skipping as the party
        // addresses above. The country row is shown only for a non-null, non-empty country value.
        _display_(Seq[Any](format.raw("""
                                """),_display_(if(deliverToAddressData != null && deliverToAddressData.getAddressLines != null) {_display_(Seq[Any](format.raw("""
                                    """),_display_(for((addressLine, i) <- deliverToAddressData.getAddressLines.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
                                        """),_display_(if(addressLine.nonEmpty){_display_(Seq[Any](format.raw("""
                                            """),format.raw("""<tr>
                                                <td>"""),_display_(if (i == 0) {_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.address"))} else {_display_(Seq[Any](format.raw("""&nbsp;""")))}),format.raw("""</td>
                                                <td>"""),_display_(addressLine),format.raw("""</td>
                                            </tr>
                                        """)))}),format.raw("""
                                    """)))}),format.raw("""
                                """)))}),format.raw("""
                                """),_display_(if(deliverToAddressData != null && deliverToAddressData.getCountry != null && deliverToAddressData.getCountry.nonEmpty) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<tr>
                                        <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.country")),format.raw("""</td>
                                        <td>"""),_display_(PaymentUtils.getCountry(messages.lang.locale, deliverToAddressData.getCountry)),format.raw("""</td>
                                    </tr>
                                """)))}),format.raw("""
                            """)))}),format.raw("""
                        """),format.raw("""</tbody>
                    </table>
                </div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""


"""),format.raw("""<table class="table table-condensed borderless description-table">
    <tbody>
        <tr>
            <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount")),format.raw("""</td>
            <td """),_display_(amountClass(payment)),format.raw(""">"""),_display_(views.html.paymentamount(payment)),format.raw("""</td>
        </tr>
        """),_display_(defining(payment.getPurpose) { purpose =>
      // Summary table. The amount row is always present and is formatted by
      // views.html.paymentamount, with amountClass on its cell. The purpose row appears only for a
      // non-null, non-empty purpose. The end-to-end reference row that follows is always printed.
      // The date row after it labels getExecutionDate as execution date for credits and payment
      // date otherwise, formatted by views.html.date.
      _display_(Seq[Any](format.raw("""
            """),_display_(if(purpose != null && purpose.nonEmpty){_display_(Seq[Any](format.raw("""
                """),format.raw("""<tr>
                    <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose")),format.raw("""</td>
                    <td>"""),_display_(purpose),format.raw("""</td>
                </tr>
            """)))}),format.raw("""
        """)))}),format.raw("""
        """),format.raw("""<tr>
            <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.endToEndReference")),format.raw("""</td>
            <td>"""),_display_(payment.getReference),format.raw("""</td>
        </tr>
        <tr>
            <td>"""),_display_(if(payment.isCredit()) {_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.executionDate"))}else {_display_(Seq[Any](format.raw("""
                """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentDate")),format.raw("""
            """)))}),format.raw("""</td>
            <td>"""),_display_(views.html.date(payment.getExecutionDate)),format.raw("""</td>
        </tr>
        """),_display_(defining(payment.getPayment.getChequeInstructionData) { chequeInstructionData =>
      // The cheque instruction data is fetched again here, apart from the ultimate-party block. So
      // a non-empty delivery method is listed even when no deliver-to name exists, and its text
      // comes from ChequeDeliveryCode.getDescription. Next, the payment category row needs a
      // non-null, non-empty category and is described by SEPAPaymentCategory.getDescription. The
      // single-booking row is always present, shows the yes or no message from
      // displayAsSingleBooking, and carries an info icon whose title is the localized explanation.
      _display_(Seq[Any](format.raw("""
            """),_display_(if(chequeInstructionData != null && chequeInstructionData.getDeliveryMethod != null && chequeInstructionData.getDeliveryMethod.nonEmpty) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<tr>
                    <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.deliveryMethod")),format.raw("""</td>
                    <td>"""),_display_(ChequeDeliveryCode.getDescription(messages.lang.locale, chequeInstructionData.getDeliveryMethod)),format.raw("""</td>
                </tr>
            """)))}),format.raw("""
        """)))}),format.raw("""
        """),_display_(if(payment.getPayment.getPaymentCategory != null && payment.getPayment.getPaymentCategory.nonEmpty) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<tr>
                <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentCategory")),format.raw("""</td>
                <td>"""),_display_(SEPAPaymentCategory.getDescription(payment.getPayment.getPaymentCategory, messages.lang.locale)),format.raw("""</td>
            </tr>
        """)))}),format.raw("""
        """),format.raw("""<tr>
            <td>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.singleBooking")),format.raw("""
                """),format.raw("""<span class="fa fa-circle-info" title=""""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.displayAsSingleBooking")),format.raw("""" aria-hidden="true"></span>
            </td>
            <td>
                """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, if (payment.getPayment.displayAsSingleBooking) "GeneralMessages.yes" else "GeneralMessages.no")),format.raw("""
            """),format.raw("""</td>
        </tr>
    </tbody>
</table>
"""))
      }
    }
  }

  // Non-curried entry point required by Template3. It passes the explicit request and messages
  // into apply's implicit parameter list, so it gives the same output as apply.
  def render(payment:ATChequePaymentHandler,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(payment)(request,messages)

  // Curried function value that takes the handler first, then request and messages. Callers can
  // bind a payment before its rendering context is available, and every call delegates to apply.
  def f:((ATChequePaymentHandler) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (payment) => (request,messages) => apply(payment)(request,messages)

  // Returns the singleton typed as its own singleton type, so callers can pass the template object
  // around as a value.
  def ref: this.type = this

}
