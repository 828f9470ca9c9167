/*
 * Renders one SEPA payment, either a credit transfer or a direct debit, as a four-column PDF table
 * and adds it to a BLDocument. The public printPayment overloads reduce their arguments to a Send
 * and an optional SignedPayment and pass them to the private printPayment. That method picks a
 * heading from the payment kind and fills label/value cell pairs row by row: originator beside
 * recipient, address blocks for foreign payments, mandate data for debits, payment data and, only
 * when a Send is known, order data with state, reject reason and booking. All message lookups and
 * date formats use the locale handed to the superclass. getAddressTableCells flattens an address
 * into alternating label/value strings so it can be laid out two cells at a time.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.GeneralMessages;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.core.GeneralTexts;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.payments.api.BankingPaymentPrinter;
import de.garvovio.banking.transfer.api.SendUtil;
import de.garvovio.format.AddressData;
import de.garvovio.format.sepa.ChequeInstructionData;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.RejectedSEPAOrder;
import de.garvovio.format.sepa.SEPALocalInstrument;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAServiceLevel;
import de.garvovio.iban.IbanUtil;
import de.garvovio.pdf.BLBorder;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.PaymentUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility to create the PDF layout of SEPA-orders
 *
 */
@SuppressWarnings("serial")
public final class SepaPaymentPrinter extends BankingPaymentPrinter
{
	private final String orderType;

	public SepaPaymentPrinter(Locale locale, String orderType) {
		super(locale);
		this.orderType = orderType;
	}

	/**
	 * @deprecated use #printPayment(BLDocument document, SignedPayment signedPayment, SEPAPaymentData payment, String reference)
	 */
	@Deprecated
	public void printPayment(BLDocument document, Send send, SEPAPaymentData payment, String reference) throws PDFException {
		// With no signed payment, the PmtInfId comes from the payment data and the state from the
		// Send alone, and no reject reason or booking lines are printed.
		this.printPayment(document, send, null, payment, reference);
	}

	public void printPayment(BLDocument document, SignedPayment signedPayment, SEPAPaymentData payment, String reference) throws PDFException {
		if (null != signedPayment) {
			// The Send is taken from the signed payment, so the order-data section shows the
			// signed payment's PmtInfId, extended state, reject reason and booking.
			this.printPayment(document, signedPayment.getSend(), signedPayment, payment, reference);
		}
		else {
			// Without a signed payment there is no Send either, so the order info and the whole
			// order-data section are left out.
			this.printPayment(document, null, null, payment, reference);
		}
	}

	/**
	 * The payment must not be null, since its flags are read at once. Cells fill left to right,
	 * four columns per row, and colspans count as columns, so each block must add whole rows or
	 * its labels shift into the wrong columns for everything after it.
	 */
	private void printPayment(BLDocument document, Send send, SignedPayment signedPayment, SEPAPaymentData payment, String reference) throws PDFException
	{
		BLTable<?> table = PDFCreator.getInstance().createTable(4);
		table.setBorder(BLBorder.NO_BORDER);
		table.setWidth(100);
		// The percentages give a narrow label column and a wide value column for each side of the
		// row.
		table.setWidths(new int[] { 17, 33, 17, 33 });

		boolean isCredit = payment.isCredit();
		// Any service level other than the SEPA enum name counts as foreign, including a null one,
		// because equals returns false for null; for example "URGP" makes the payment foreign.
		boolean isForeign = payment.isForeignPayment() || !SEPAServiceLevel.SEPA.name().equals(payment.getServiceLevel());
		boolean isCheque = payment.isChequePayment();

		String text;
		if (isCredit)
		{
			// The checks run in order, so an urgent payment is headed as urgent even if it is also
			// instant, a cheque or foreign.
			if (GeneralSEPAExtractor.URGP.equals(payment.getServiceLevel()))
			{
				text = SepaApiMessages.getString(locale, "printer.urgentcreditpayment");
			}
			else if (payment.isInstantPayment())
			{
				text = SepaApiMessages.getString(locale, "printer.instantcreditpayment");
			}
			else if (isCheque)
			{
				text = BankingApiMessages.getString(locale, "PaymentTypeUtil.chequePaymentXML");
			}
			else if (isForeign)
			{
				text = SepaApiMessages.getString(locale, "printer.foreigncreditpayment");
			}
			else
			{
				text = SepaApiMessages.getString(locale, "printer.creditpayment");
			}
		}
		else
		{
			// Only the B2B local instrument gets its own heading; any other debit type, null
			// included, is headed as a core debit.
			if (SEPALocalInstrument.B2B.name().equals(payment.getDebitType()))
			{
				text = SepaApiMessages.getString(locale, "printer.b2bdebitpayment");
			}
			else
			{
				text = SepaApiMessages.getString(locale, "printer.coredebitpayment");
			}
		}
		this.printHeaderLine(table, text);
		if (send != null)
		{
			// Order info is printed only when a Send is known.
			this.printOrderInfo(table, send, reference);
		}

		//----------------------------------------------------------------------------------------
		//header
		//----------------------------------------------------------------------------------------
		table.setDefaultColspan(2);
		// With a colspan of 2, each heading covers one half of the row.
		table.addCell(this.getTextOriginatorData(isCredit), BOLD_FONT);
		table.addCell(this.getTextRecipientData(isCredit), BOLD_FONT);
		table.setDefaultColspan(1);

		//----------------------------------------------------------------------------------------
		//name
		//----------------------------------------------------------------------------------------
		text = this.getTextName();
		table.addCell(text, FONT);
		table.addCell(payment.getOriginator(), FONT);
		table.addCell(text, FONT);
		table.addCell(payment.getRecipient(), FONT);
		//----------------------------------------------------------------------------------------
		//iban or account/bankCode
		//----------------------------------------------------------------------------------------
		text = this.getTextIban();
		table.addCell(text, FONT);
		table.addCell(IbanUtil.formatIBAN(payment.getOriginatorIban()), FONT);
		if (! isCheque)
		{
			if (isForeign)
			{
				// Foreign recipients get a label that names both account number and IBAN, while
				// domestic ones reuse the originator's IBAN label.
				table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.accountNumberIban"), FONT);
			}
			else
			{
				table.addCell(text, FONT);
			}
			table.addCell(IbanUtil.formatIBAN(payment.getRecipientIban()), FONT);
		}
		else
		{
			// A cheque recipient has no account, so two blank cells keep the row aligned.
			this.addEmptyCells(table, 2);
		}

		//----------------------------------------------------------------------------------------
		//bic or bankCode
		//----------------------------------------------------------------------------------------
		text = this.getTextBic();
		table.addCell(text, FONT);
		table.addCell(payment.getOriginatorBic(), FONT);
		if (! isCheque)
		{
			if (isForeign)
			{
				table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.bankCodeBic"), FONT);
			}
			else
			{
				table.addCell(text, FONT);
			}
			table.addCell(payment.getRecipientBic(), FONT);
		}
		else
		{
			this.addEmptyCells(table, 2);
		}
		//----------------------------------------------------------------------------------------
		//extended for foreign payment
		//----------------------------------------------------------------------------------------
		if (isForeign && !isCheque)
		{
			// Two blank cells under the originator side push the clearing system onto the
			// recipient side of the row.
			this.addEmptyCells(table, 2);
			table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.clearingSystem"), FONT);
			table.addCell(payment.getRecipientClearingSystemId(), FONT);
		}
		//----------------------------------------------------------------------------------------
		//address
		//----------------------------------------------------------------------------------------
		if (isForeign)
		{
			// Two blank full rows set the address block apart from the account rows above.
			this.addEmptyCells(table, 4);
			this.addEmptyCells(table, 4);
			List<String> originatorAddress = this.getAddressTableCells(payment.getOriginatorAddressData());
			List<String> recipientAddress = this.getAddressTableCells(payment.getRecipientAddressData());
			if (isCheque)
			{
				ChequeInstructionData chkData = payment.getChequeInstructionData();
				if (chkData != null)
				{
					List<String> chequeAddress = this.getAddressTableCells(chkData.getDeliverToAddress());
					if (!chequeAddress.isEmpty())
					{
						// Two empty strings form a blank label/value pair, which adds a half-row
						// gap before the delivery address.
						recipientAddress.add("");
						recipientAddress.add("");
						recipientAddress.add(BankingApiMessages.getString(locale, "GeneralMessages.ultimateRecipient"));
						recipientAddress.add(chkData.getDeliverToName());
						recipientAddress.addAll(chequeAddress);
					}
				}
			}
			else
			{
				List<String> bankAddress = this.getAddressTableCells(payment.getRecipientBankAddressData());
				if (!bankAddress.isEmpty())
				{
					recipientAddress.add("");
					recipientAddress.add("");
					recipientAddress.add(BankingApiMessages.getString(locale, "GeneralMessages.bankAddress"));
					// Dropping index 0 removes only the first field's label, so the bank address
					// heading is paired with that field's value; for example [Street, Main St,
					// Town, Paris] is appended as [Bank address, Main St, Town, Paris].
					recipientAddress.addAll(bankAddress.subList(1, bankAddress.size()));
				}
			}

			boolean originatorHasMoreLine = false;
			// Both lists always have even length, because getAddressTableCells adds whole pairs
			// and the additions above keep the length even. max becomes the shorter length, and
			// that many entries are printed side by side.
			int max = originatorAddress.size();
			if (recipientAddress.size() < max)
			{
				max = recipientAddress.size();
				originatorHasMoreLine = true;
			}
			int i;
			// Each pass reads one label/value pair from each list. For example, with 6 originator
			// and 4 recipient entries, two full rows are printed here and the loop leaves i at 4.
			for (i = 0; i < max; i = i + 2)
			{
				table.addCell(originatorAddress.get(i));
				table.addCell(originatorAddress.get(i + 1));
				table.addCell(recipientAddress.get(i));
				table.addCell(recipientAddress.get(i + 1));
			}

			// The remaining pairs of the longer list fill their own side and the other half is
			// left blank. If both lists are the same length, the else loop does not run.
			if (originatorHasMoreLine)
			{
				while (i < originatorAddress.size())
				{
					table.addCell(originatorAddress.get(i));
					table.addCell(originatorAddress.get(i + 1));
					this.addEmptyCells(table, 2);
					i = i + 2;
				}
			}
			else
			{
				while (i < recipientAddress.size())
				{
					this.addEmptyCells(table, 2);
					table.addCell(recipientAddress.get(i));
					table.addCell(recipientAddress.get(i + 1));
					i = i + 2;
				}
			}
			this.addEmptyCells(table, 4);
			this.addEmptyCells(table, 4);
		}

		//----------------------------------------------------------------------------------------
		//debits only
		//----------------------------------------------------------------------------------------
		if (!isCredit)
		{
			// The creditor ID and mandate reference fill one row, while the sign date and sequence
			// type sit in the right half behind two blank cells.
			table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.creditorId"), FONT);
			table.addCell(payment.getCreditorId(), FONT);
			table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.mandateReference"), FONT);
			table.addCell(payment.getMandateId(), FONT);
			this.addEmptyCell(table);
			this.addEmptyCell(table);
			table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.mandateSignDate"), FONT);
			this.printDate(table, payment.getMandateSignDate());
			this.addEmptyCell(table);
			this.addEmptyCell(table);
			table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.sequenceType"), FONT);
			table.addCell(payment.getSequenceType(), FONT);
		}
		//----------------------------------------------------------------------------------------
		//payment data
		//----------------------------------------------------------------------------------------
		table.setDefaultColspan(4);
		// A full-width empty cell makes a gap row before the bold payment-data heading.
		this.addEmptyCell(table);
		table.addCell(this.getTextPaymentData(), BOLD_FONT);
		table.setDefaultColspan(1);
		//amount
		table.addCell(this.getTextAmount(), FONT);
		table.addCell(PaymentUtils.formatAmount(payment.getAmount(), payment.getCurrency(), locale), FONT);
		//date
		if (payment.hasExecutionTime())
		{
			table.addCell(GeneralMessages.getInstance(locale).EXECUTION_TIME, FONT);
			this.printDateTime(table, payment.getExecutionDate());
		}
		else
		{
			table.addCell(this.getTextExecutionDate(payment.isCredit()), FONT);
			this.printDate(table, payment.getExecutionDate());
		}

		if (isForeign)
		{
			// Each optional pair fills half a row, so when one optional pair is skipped the pairs
			// that follow start in the other half of the row.
			table.addCell(this.getTextCurrency());
			table.addCell(payment.getCurrency().getCurrencyCode());
			// The charge bearer and the service level are each printed only when non-empty.
			if (payment.getChargeBearer() != null && !payment.getChargeBearer().isEmpty())
			{
				table.addCell(this.getTextFeeType(), FONT);
				table.addCell(payment.getChargeBearer(), FONT);
			}
			if (payment.getServiceLevel() != null && !payment.getServiceLevel().isEmpty())
			{
				table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.serviceLevel"), FONT);
				table.addCell(payment.getServiceLevel(), FONT);
			}
		}
		if (isCheque)
		{
			// Cheque type and delivery method are printed only when the cheque data exists and the
			// value is non-empty.
			ChequeInstructionData chkData = payment.getChequeInstructionData();
			if (chkData != null)
			{
				if (chkData.getChequeType() != null && !chkData.getChequeType().isEmpty())
				{
					table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.chequeType"), FONT);
					table.addCell(chkData.getChequeType(), FONT);
				}
				if (chkData.getDeliveryMethod() != null && !chkData.getDeliveryMethod().isEmpty())
				{
					table.addCell(BankingApiMessages.getString(locale, "GeneralMessages.deliveryMethod"), FONT);
					table.addCell(chkData.getDeliveryMethod(), FONT);
				}
			}
		}

		//purpose
		table.addCell(this.getTextPurpose(), FONT);
		table.addCell(payment.getPurpose(), FONT);
		//end to end id
		table.addCell(GeneralMessages.getInstance(locale).END_TO_END_REFERENCE, FONT);
		table.addCell(payment.getEndToEndId(), FONT);

		//----------------------------------------------------------------------------------------
		//order data
		//----------------------------------------------------------------------------------------
		if (null != send)
		{
			// As in the payment-data section, a gap row comes first and then a full-width bold
			// heading.
			table.setDefaultColspan(4);
			this.addEmptyCell(table);
			table.addCell(this.getTextOrderData(), BOLD_FONT);
			table.setDefaultColspan(1);
			String sendType = send.getOriginalSendType();
			// The original send type is shown under the order-type label when Util accepts it as
			// an order type, and under the BTF label otherwise.
			if(Util.isOrderType(sendType))
			{
				table.addCell(this.getTextOrderType(), FONT);
				table.addCell(sendType, FONT);
			}
			else
			{
				table.addCell(this.getTextBTF(), FONT);
				table.addCell(sendType, FONT);
			}

			table.addCell(this.getTextOrderNumber(), FONT);
			table.addCell(send.getOrderNumber(), FONT);
			table.addCell(this.getTextMsgId(), FONT);
			table.addCell(send.getMsgId(), FONT);
			table.addCell(this.getTextPmtInfId(), FONT);
			// The signed payment's PmtInfId takes precedence over the one carried in the payment
			// data.
			if (null != signedPayment) {
				table.addCell(signedPayment.getPmtInfId(), FONT);
			} else {
				table.addCell(payment.getPmtInfId(), FONT);
			}
			table.addCell(this.getTextSendTime(), FONT);
			// The sent time uses a long date and a medium time in the printer's locale.
			table.addCell(DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.MEDIUM, locale).format(send.getSent()), FONT);
			//printOrderState
			table.addCell(this.getTextState(), FONT);
			if (null != signedPayment) {
				table.addCell(SendUtil.getExtendedState(signedPayment, locale));
			} else {
				table.addCell(SendUtil.getExtendedState(send, locale));
			}

			// print RejectReason
			if (null != signedPayment && signedPayment.isRejected()) {
				String reason = signedPayment.getStatusReasonInfo();
				if (null != reason) {
					table.addCell(GeneralTexts.DEFAULT.REASON, FONT);
					table.setDefaultColspan(3);
					String description = RejectedSEPAOrder.getDescriptionFromTrxReasonInfo(reason, false, locale);
					String additional = RejectedSEPAOrder.getAdditionalInfoFromTrxReasonInfo(reason);
					// The additional info is appended only if the description does not already
					// contain it, so it is not shown twice.
					if ((null != additional) && !description.contains(additional)) {
						description += " " + additional;
					}
					table.addCell(description);
					table.setDefaultColspan(1);
				}
			}
			// print booking-dates
			if (null != signedPayment && null != signedPayment.getBooking())	{
				CmBooking booking = signedPayment.getBooking();
				table.addCell(GeneralMessages.getInstance(locale).BOOKING_DATE, FONT);
				printDate(table, booking.getBookingDate());
				table.addCell(GeneralMessages.getInstance(locale).VALUE_DATE, FONT);
				printDate(table, booking.getValueDate());
				CmStatement statement = signedPayment.getBooking().getStatement();
				if (statement.getStatementNumberToDisplay() != null) {
					table.addCell(GeneralMessages.getInstance(locale).ACCOUNT_STATEMENT, FONT);
					table.addCell(statement.getStatementNumberToDisplay().toString(), FONT);
				}
			}
		}
		//----------------------------------------------------------------------------------------
		//render table
		//----------------------------------------------------------------------------------------
		document.addTable(table);
	}

	/**
	 * Returns a new mutable list of alternating label/value strings that callers may extend. A
	 * null address gives an empty list. Structured fields are added in a fixed order, each only
	 * when non-empty.
	 */
	private List<String> getAddressTableCells(AddressData address)
	{
		ArrayList<String> list = new ArrayList<String>();
		if (address == null) return list;

		if (address.getDepartment() != null && !address.getDepartment().isEmpty())
		{
			list.add(BankingApiMessages.getString(locale, "GeneralMessages.departement"));
			list.add(address.getDepartment());
		}
		if (address.getSubDepartment() != null && !address.getSubDepartment().isEmpty())
		{
			list.add(BankingApiMessages.getString(locale, "GeneralMessages.subDepartement"));
			list.add(address.getSubDepartment());
		}

		if (address.getStreetName() != null && !address.getStreetName().isEmpty())
		{
			list.add(this.getTextStreet());
			list.add(address.getStreetName());
		}
		if (address.getBuildingNumber() != null && !address.getBuildingNumber().isEmpty())
		{
			list.add(BankingApiMessages.getString(locale, "GeneralMessages.buildingNumber"));
			list.add(address.getBuildingNumber());
		}
		if (address.getPostCode() != null && !address.getPostCode().isEmpty())
		{
			list.add(BankingApiMessages.getString(locale, "GeneralMessages.postCode"));
			list.add(address.getPostCode());
		}
		if (address.getTownName() != null && !address.getTownName().isEmpty())
		{
			list.add(this.getTextTown());
			list.add(address.getTownName());
		}
		if (address.getCountryOfResidence() != null && !address.getCountryOfResidence().isEmpty())
		{
			list.add(BankingApiMessages.getString(locale, "GeneralMessages.subCountry"));
			list.add(address.getCountryOfResidence());
		}

		// The country follows the structured fields only when at least one of them was added. The
		// trailing blank pair separates it from the free-text lines.
		if (!list.isEmpty() && address.getCountry() != null && !address.getCountry().isEmpty())
		{
			list.add(this.getTextCountry());
			list.add(address.getCountry());
			list.add("");
			list.add("");
		}

		boolean firstline = true;
		// The first free-text line is labelled as the address and later lines get an empty label,
		// so they stack under it in the value column. For example, lines A and B give [Address, A,
		// "", B].
		for (String line : address.getAddressLines())
		{
			if (firstline)
			{
				list.add(BankingApiMessages.getString(locale, "GeneralMessages.address"));
				firstline = false;
			}
			else
			{
				list.add("");
			}
			list.add(line);
		}
		// After free-text lines the country is added again, so an address with both structured
		// fields and lines shows the country twice.
		if (!address.getAddressLines().isEmpty() && address.getCountry() != null && !address.getCountry().isEmpty())
		{
			list.add(this.getTextCountry());
			list.add(address.getCountry());
		}
		return list;
	}

}
