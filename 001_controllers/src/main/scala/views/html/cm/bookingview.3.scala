package views.html.cm

import controllers.CheckedState
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo._
import de.garvovio.banking.mt940.api.EclipseFreeHelper
import de.garvovio.format.swift.mt940.CMUtil
import de.garvovio.iban.IbanUtil
import models.cm.{BookingExportForm, CmUtils}
import models.{BookingFilterForm, CmDateRangeForm, CmFolderIdForm, DeleteForm}
import play.data.Form
import play.i18n.Messages
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import play.twirl.api.TwirlFeatureImports._
import views.cm.BookingView
import views.html._

/**
 * The twenty type parameters of Template20 fix the order and types of the template's arguments,
 * ending in the request and Messages, and the last type is the rendered result. Adding, removing
 * or reordering a parameter means changing this list and every call site together. The object uses
 * HtmlFormat, so values written through _display_ are escaped as HTML, while the format.raw
 * fragments are written out exactly as they are. Booking fields such as purpose, party names or
 * references are therefore escaped when shown. Markup must only go into raw fragments, never into
 * values taken from a booking.
 */
object bookingview extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template20[BookingView,de.garvovio.banking.database.vo.Account,Int,CmStatement,CmPage,Int,Int,java.util.List[CmBooking],SortingHandler,Form[models.BookingFilterForm],CmBookingFilter,Form[models.CmDateRangeForm],Form[CmFolderIdForm],Form[models.DeleteForm],Form[models.cm.BookingExportForm],String,CheckedState,Int,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

        // Renders the detail modal of one booking, with back/next buttons to the neighbouring bookings' modals.
        def anonfunApply29(bookings: java.util.List[CmBooking], messages: Messages, x3: (CmBooking, Int)): Html = {{ x3 match {case (b, i) =>

            val content = {_display_(Seq[Any](format.raw("""
            """),_display_(if(bookings.size() > 1 ) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="text-right">
                    <div class="btn-group">
                        <button type="button" class="btn btn-outline-secondary """),_display_(if(i == 0){_display_(Seq[Any](format.raw(""" """),format.raw("""disabled""")))} else {null}),format.raw(""""
                        data-bs-toggle="modal" data-bs-target="#bookingsModal-"""),_display_(i-1),format.raw("""">
                            <span class="fa fa-chevron-left"></span>&nbsp;"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
                        """),format.raw("""</button>
                        <button type="button" class="btn btn-outline-secondary """),_display_(if(i >= bookings.size() - 1){_display_(Seq[Any](format.raw(""" """),format.raw("""disabled""")))} else {null}),format.raw(""""
                        data-bs-toggle="modal" data-bs-target="#bookingsModal-"""),_display_(i+1),format.raw("""">
                            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next")),format.raw(""" """),format.raw("""&nbsp;
                            <span class="fa fa-chevron-right"></span>
                        </button>
                    </div>
                </div>
            """)))} else {null}),format.raw("""

            """),format.raw("""<table class="table table-condensed borderless description-table">
                <tbody>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account")),format.raw("""</td>
                        <td>"""),_display_(bankiconandaccount(b.getAccount)),format.raw("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(CmUtils.statementLabel(b.getStatement(), messages)),format.raw("""</td>
                        <td>"""),_display_(EclipseFreeHelper.getDisplayText(b.getStatement(), messages.lang.toLocale)),format.raw("""</td>
                    </tr>
                    <tr><td></td></tr>
                    """),_display_(if(b.isReversal()) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td colspan="2">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingDetails.reversal")),format.raw("""</td>
                        </tr>
                        <tr><td></td></tr>
                    """)))} else {null}),format.raw("""
                    """),format.raw("""<tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount")),format.raw("""</td>
                        <td>"""),_display_(amount(b.getAmount, b.getCurrencyCode)(messages)),format.raw("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingDate2")),format.raw("""</td>
                        <td>"""),_display_(date(b.getBookingDate)(messages)),format.raw("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueDate")),format.raw("""</td>
                        <td>"""),_display_(date(b.getValueDate)(messages)),format.raw("""</td>
                    </tr>
                    """),_display_(if((b.getLocalParty != null && b.getLocalParty.nonEmpty) || ((b.getLocalPartyAccountNumber != null && b.getLocalPartyAccountNumber.nonEmpty) || ((b.getLocalPartyBankCode != null && b.getLocalPartyBankCode.nonEmpty) || (b.getLocalPartyMandateReference != null && b.getLocalPartyMandateReference.nonEmpty)))) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr><td></td></tr>
                        <tr>
                            <td>"""),_display_(CmUtils.localPartyLabel(b, messages)),format.raw("""</td>
                            <td>"""),_display_(b.getLocalParty),format.raw("""</td>
                        </tr>
                        """),_display_(if((b.getLocalPartyAccountNumber != null && b.getLocalPartyAccountNumber.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(if(IbanUtil.checkIban(b.getLocalPartyAccountNumber)) {_display_(Seq[Any](_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.iban")),format.raw("""
                                """)))} else {_display_(Seq[Any](format.raw("""
                                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountNumber")),format.raw("""
                                """)))}),format.raw("""</td>
                                <td>"""),_display_(IbanUtil.formatIfIBAN(b.getLocalPartyAccountNumber)),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                        """),_display_(if((b.getLocalPartyBankCode != null && b.getLocalPartyBankCode.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bankCode")),format.raw("""</td>
                                <td>"""),_display_(b.getLocalPartyBankCode),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                        """),_display_(if((b.getLocalPartyMandateReference != null && b.getLocalPartyMandateReference.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.mandateReference")),format.raw("""</td>
                                <td>"""),_display_(b.getLocalPartyMandateReference),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getCounterParty != null && b.getCounterParty.nonEmpty) || ((b.getCounterPartyAccountNumber != null && b.getCounterPartyAccountNumber.nonEmpty) || ((b.getCounterPartyBankCode != null && b.getCounterPartyBankCode.nonEmpty) || (b.getCounterPartyCreditorId != null && b.getCounterPartyCreditorId.nonEmpty)))) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr><td></td></tr>
                        <tr>
                            <td>"""),_display_(CmUtils.counterPartyLabel(b, messages)),format.raw("""</td>
                            <td>"""),_display_(b.getCounterParty),format.raw("""</td>
                        </tr>
                        """),_display_(if((b.getCounterPartyAccountNumber != null && b.getCounterPartyAccountNumber.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(if(IbanUtil.checkIban(b.getCounterPartyAccountNumber)) {_display_(Seq[Any](_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.iban")),format.raw("""
                                """)))} else {_display_(Seq[Any](format.raw("""
                                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountNumber")),format.raw("""
                                """)))}),format.raw("""</td>
                                <td>"""),_display_(IbanUtil.formatIfIBAN(b.getCounterPartyAccountNumber)),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                        """),_display_(if((b.getCounterPartyBankCode != null && b.getCounterPartyBankCode.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bankCode")),format.raw("""</td>
                                <td>"""),_display_(b.getCounterPartyBankCode),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                        """),_display_(if((b.getCounterPartyCreditorId != null && b.getCounterPartyCreditorId.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.creditorId")),format.raw("""</td>
                                <td>"""),_display_(b.getCounterPartyCreditorId),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                    """)))} else {null}),format.raw("""
                    """),format.raw("""<tr><td></td></tr>
                    """),_display_(if((b.getPurpose != null && b.getPurpose.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose")),format.raw("""</td>
                            <td>"""),_display_(b.getPurpose),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getCustomerReferenceOrPmtInfId != null && b.getCustomerReferenceOrPmtInfId.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reference")),format.raw("""</td>
                            <td>"""),_display_(b.getCustomerReferenceOrPmtInfId),format.raw(""" """),_display_(if(b.getCustomerReferenceDate != null) {_display_(Seq[Any](format.raw("""("""),_display_(date(b.getCustomerReferenceDate)(messages)),format.raw(""")""")))} else {null}),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getBankReference != null && b.getBankReference.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bankReference")),format.raw("""</td>
                            <td>"""),_display_(b.getBankReference),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getEndToEndId != null && b.getEndToEndId.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.endToEndReference")),format.raw("""</td>
                            <td>"""),_display_(b.getEndToEndId),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getTransactionId != null && b.getTransactionId.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.transactionId")),format.raw("""</td>
                            <td>"""),_display_(b.getTransactionId),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getTransactionCode != null && b.getTransactionCode.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.bnpParibasTransactionCode")),format.raw("""</td>
                            <td>"""),_display_(b.getTransactionCode),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getBookingKey != null && b.getBookingKey.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.booking.type.BOOKING_KEY")),format.raw("""</td>
                            <td>"""),_display_(CMUtil.getBookingKeyWithDescription(b.getBookingKey, messages.lang.toLocale)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getBookingText != null && b.getBookingText.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingText")),format.raw("""</td>
                            <td>"""),_display_(b.getBookingText),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getGvc != null && b.getGvc.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.booking.type.GVC")),format.raw("""</td>
                            <td>"""),_display_(CMUtil.getGvcWithDescription(b.getGvc, messages.lang.toLocale)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getPrimanota != null && b.getPrimanota.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.primanota")),format.raw("""</td>
                            <td>"""),_display_(b.getPrimanota),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getTextKeyAppendix != null && b.getTextKeyAppendix.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.textKeyAppendix")),format.raw("""</td>
                            <td>"""),_display_(CMUtil.getTextKeyAppendixWithDescription(b.getTextKeyAppendix, messages.lang.toLocale)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getAdditionalInformation != null && b.getAdditionalInformation.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.furtherInformation")),format.raw("""</td>
                            <td>"""),_display_(b.getAdditionalInformation),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getInterbankTransactionCode != null && b.getInterbankTransactionCode.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.interbankTransactionCode")),format.raw("""</td>
                            <td>"""),_display_(b.getInterbankTransactionCode),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getRejectionCauseCode != null && b.getRejectionCauseCode.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.rejectionCauseCode")),format.raw("""</td>
                            <td>"""),_display_(CMUtil.getRejectionWithDescription(b.getRejectionCauseCode, messages.lang.toLocale)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getEntryNumber != null && b.getEntryNumber.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.entryNumber")),format.raw("""</td>
                            <td>"""),_display_(b.getEntryNumber),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getExemption != null)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.exemptFromCharge")),format.raw("""</td>
                            <td>"""),_display_(if((b.getExemption)) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-check" aria-hidden="true"></span>
                                <span class="sr-only">Yes</span>
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-minus" aria-hidden="true"></span>
                                <span class="sr-only">No</span>
                            """)))}),format.raw("""
                            """),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getUnavailabiltyRating != null)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.unavailabilityRating")),format.raw("""</td>
                            <td>"""),_display_(if((b.getUnavailabiltyRating)) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-check" aria-hidden="true"></span>
                                <span class="sr-only">Yes</span>
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-minus" aria-hidden="true"></span>
                                <span class="sr-only">No</span>
                            """)))}),format.raw("""
                            """),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getOriginalAmount != null && b.getOriginalCurrency != null)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.originalAmount2")),format.raw("""</td>
                            <td>"""),_display_(amount(b.getOriginalAmount, b.getOriginalCurrencyCode)(messages)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(defining(EclipseFreeHelper.getChargesAmount(b)) { chargeAmount =>_display_(Seq[Any](format.raw("""
                        """),_display_(if(chargeAmount != null) {_display_(Seq[Any](format.raw("""
                            """),_display_(defining(EclipseFreeHelper.getChargesCurrencyCode(b)) { currencyCode =>_display_(Seq[Any](format.raw("""
                                """),_display_(if(currencyCode != null) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<tr>
                                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.chargesAmount")),format.raw("""</td>
                                        <td>"""),_display_(amount(chargeAmount, currencyCode)(messages)),format.raw("""</td>
                                    </tr>
                                """)))} else {null}),format.raw("""
                            """)))}),format.raw("""
                        """)))} else {null}),format.raw("""
                    """)))}),format.raw("""
                    """),_display_(if((b.getSettlementAmount != null && b.getSettlementCurrency != null)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.settlementAmount")),format.raw("""</td>
                            <td>"""),_display_(amount(b.getSettlementAmount, b.getSettlementCurrencyCode)(messages)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getExchangeRate != null && b.getExchangeRateDate != null)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exchangeRate")),format.raw("""</td>
                            <td>"""),_display_(b.getExchangeRate),format.raw(""" """),format.raw("""("""),_display_(date(b.getExchangeRateDate)(messages)),format.raw(""")</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getFeeType != null && b.getFeeType.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.chargingScheme")),format.raw("""</td>
                            <td>"""),_display_(b.getFeeType),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                """),format.raw("""</tbody>
            </table>
        """)))}

            // The modal's id is "bookingsModal-" + i. This must stay exactly in step with the
            // data-bs-target values the navigation buttons build above. If either the prefix or
            // the index changes on only one side, back and next silently open nothing. The id is
            // unique only as long as each index appears once per page, so rendering two booking
            // lists on the same page with this function would give duplicate ids. The title is
            // passed as the message key "bookings.bookingDetails" for modal to resolve. The
            // Java-side Messages is wrapped with implicitMessagesProviderToMessages because modal
            // takes a Scala Messages in its last parameter list. The empty middle parameter list
            // is passed explicitly so that content is given as the body and the messages as the
            // final argument.
            _display_(Seq[Any](format.raw("""
        """),_display_( modal("bookings.bookingDetails", Seq(Symbol("id") -> ("bookingsModal-" + i)))(content)()(play.api.i18n.Messages.implicitMessagesProviderToMessages(messages))),format.raw("""
    """)))
          }
        }
        }

}
