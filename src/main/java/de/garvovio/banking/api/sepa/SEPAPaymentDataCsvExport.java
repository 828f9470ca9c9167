/*
 * Writes SEPA payments as CSV rows through the cell helpers of AbstractCsvExport, in one of two
 * layouts chosen at construction: credit transfers or direct debits. writeHeader emits localized
 * column titles and writeItem emits one payment per call, giving 16 columns for credits and 20 for
 * direct debits in both methods. Salary payments can have their amount and currency hidden while
 * the rest of the row is still written.
 */
package de.garvovio.banking.api.sepa;

import de.garvovio.banking.api.AbstractCsvExport;
import de.garvovio.banking.api.GeneralMessages;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.util.Currency;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

public class SEPAPaymentDataCsvExport extends AbstractCsvExport<SEPAPaymentData> {

	private final Locale locale;
	/**
	 * True selects the credit-transfer layout, false the direct-debit layout with creditor ID,
	 * mandate and sequence-type columns; header and rows stay aligned because both methods read
	 * this same field.
	 */
	private final boolean exportCredits;
	/**
	 * When false, the amount and currency cells are left empty for payments that SEPAUtil
	 * classifies as salaries.
	 */
	private final boolean displaySalaries;

	public SEPAPaymentDataCsvExport(Locale locale, boolean exportCredits, boolean displaySalaries) {
		super();
		this.locale = locale;
		this.exportCredits = exportCredits;
		this.displaySalaries = displaySalaries;
	}

	/**
	 * writes the header of the csv file
	 */
	@Override
	protected boolean writeHeader(Writer writer) throws IOException {

		GeneralMessages messages = GeneralMessages.getInstance(this.locale);

		if (this.exportCredits) {
			addCell(writer, messages.ORIGINATOR); // Auftraggeber
			addCell(writer, messages.ULTIMATE_ORIGINATOR);
			addCell(writer, messages.ORIGINATOR_IBAN); // Auftraggeber IBAN
			addCell(writer, messages.ORIGINATOR_BIC); // Auftraggeber BIC
			addCell(writer, messages.RECIPIENT); // Begünstigter
			addCell(writer, messages.ULTIMATE_RECIPIENT);
			addCell(writer, messages.RECIPIENT_IBAN); // Begünstigter IBAN
			addCell(writer, messages.RECIPIENT_BIC); // Begünstigter BIC
		}
		else {  // export direct debit
			addCell(writer, messages.PAYEE); // Begünstigter
			addCell(writer, messages.ULTIMATE_PAYEE);			
			addCell(writer, messages.PAYEE_IBAN); // Begünstigter IBAN
			addCell(writer, messages.PAYEE_BIC); // Begünstigter BIC
			addCell(writer, messages.CREDITOR_ID); // Gläubiger-ID
			addCell(writer, messages.PAYER); // Auftraggeber
			addCell(writer, messages.ULTIMATE_PAYER);
			addCell(writer, messages.PAYER_IBAN); // Auftraggeber IBAN
			addCell(writer, messages.PAYER_BIC); // Auftraggeber BIC
			addCell(writer, messages.MANDATE_REFERENCE); // Mandatcode
			addCell(writer, messages.MANDATE_SIGN_DATE); // Mandatsdatum
			addCell(writer, messages.SEQUENCE_TYPE); // Sequenztyp
		}
		// Written in both layouts between the party columns and the date column, matching the
		// end-to-end ID cell in writeItem.
		addCell(writer, messages.END_TO_END_REFERENCE); // End-to-End Reference als
																										// referenzeinfos
		
		if (this.exportCredits) {
			addCell(writer, messages.EXECUTION_DATE); // Ausführungsdatum
		} else {  // export direct debit
			// Direct debits title the date column as due date, yet writeItem fills it from the
			// execution date in both layouts.
			addCell(writer, messages.EXPIRATION_DATE); // Fälligkeitsdatum
		}
		addCell(writer, messages.AMOUNT); // Betrag
		addCell(writer, messages.CURRENCY); // Währung
		addCell(writer, messages.PURPOSE); // Verwendungszweck
		addCell(writer, messages.PAYMENT_CATEGORY); // Auftragsart
		addCell(writer, messages.PAYMENT_TYPE); // Auftragstyp
		addCell(writer, messages.SINGLE_BOOKING); // Einzelbuchung
		return true;
	}

	/**
	 * writes the data for one object
	 */
	@Override
	protected boolean writeItem(Writer writer, SEPAPaymentData payment) throws IOException {
		
		addCell(writer, payment.getOriginator()); // Auftraggeber
		addCell(writer, payment.getUltimateOriginator());
		addCell(writer, payment.getOriginatorIban()); // Auftraggeber IBAN
		addCell(writer, payment.getOriginatorBic()); // Auftraggeber BIC
		
		// In direct-debit mode the creditor ID becomes the fifth column, after the four originator
		// cells, as in the header.
		if (!this.exportCredits) {  // export direct debit
			addCell(writer, payment.getCreditorId()); // Gläubiger-ID
		}
		
		addCell(writer, payment.getRecipient()); // Begünstigter
		addCell(writer, payment.getUltimateRecipient());
		addCell(writer, payment.getRecipientIban()); // Begünstigter IBAN
		addCell(writer, payment.getRecipientBic()); // Begünstigter BIC

		if (!this.exportCredits) {  // export direct debit
			addCell(writer, payment.getMandateId()); // Mandatscode
			addCell(writer, formatDate(payment.getMandateSignDate(), this.locale)); // Mandatsdatum
			addCell(writer, payment.getSequenceType()); // sequence type
		}
		
		addCell(writer, payment.getEndToEndId()); // End-to-end ID
		addCell(writer, formatDate(payment.getExecutionDate(), this.locale)); // Datum
		
		String category = payment.getPaymentCategory();
		String purposeCode = payment.getPurposeCode();
		// Two null cells replace amount and currency rather than being skipped, so the row keeps
		// the header's column count; salaries are hidden only when displaySalaries is false.
		if (!this.displaySalaries && SEPAUtil.isSalaryPayment(category, purposeCode)) {
			addCell(writer, null);
			addCell(writer, null);
		}
		else
		{
			Currency currency = payment.getCurrency();
			addCell(writer, formatAmount(payment.getAmount(), currency, this.locale), true); // Wert
			addCell(writer, currency.getCurrencyCode()); // Currency
		}
		addCell(writer, payment.getPurpose()); // Verwendungszweck
		addCell(writer, category); // Auftragsart
		addCell(writer, purposeCode); // Auftragstyp
		
		// Written as the flag's text form under the single-booking column.
		addCell(writer, String.valueOf(payment.displayAsSingleBooking())); // Einzelbuchung

		return true;
	}

}
