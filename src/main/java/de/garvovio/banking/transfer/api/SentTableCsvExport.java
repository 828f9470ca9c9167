/*
 * Writes a CSV export of sent orders through the AbstractCsvExport cell helpers: one header row,
 * then one row per Send. The eight header cells line up in order with the eight cells that
 * writeItem writes: bank, order type, original file name, sent time, sender, amount, currency and
 * extended state. Both writeHeader and writeItem return true.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.AbstractCsvExport;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.util.Currency;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * Exports the overview of sent orders, one row per order.
 */
public class SentTableCsvExport extends AbstractCsvExport<Send> {

	private final Locale locale;
	private final boolean useSentStateLabel;

	public SentTableCsvExport(Locale locale, boolean useSentStateLabel) {
		this.locale = locale;
		this.useSentStateLabel = useSentStateLabel;
	}

	@Override
	protected boolean writeHeader(Writer writer) throws IOException {
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.bank"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.orderType"));
		addCell(writer, BankingApiMessages.getString(locale, "SendUtil.state.origfilename"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.submissionTime"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.sender"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.amount"));
		addCell(writer, BankingApiMessages.getString(locale, "GeneralMessages.currency"));
		// The flag changes only the caption of the last column; its cells always come from
		// SendUtil.getExtendedState.
		addCell(writer, useSentStateLabel ? TransferApiMessages.getString(locale, "SentTableCsvExport.sentState")
				: BankingApiMessages.getString(locale, "GeneralMessages.state"));
		return true;
	}

	@Override
	protected boolean writeItem(Writer writer, Send send) throws IOException {
		addCell(writer, send.getBank() != null ? send.getBank().getDisplayName() : null);
		// The file type or BTF is shown when present, and the plain order type is the fallback
		// when it is null.
		addCell(writer, send.getFileTypeOrBTF() != null ? send.getFileTypeOrBTF() : send.getOrderType());
		addCell(writer, send.getOrigFileName());
		addCell(writer, formatDate(send.getSent(), locale));
		addCell(writer, send.getSender());
		String currencyCode = send.getCurrency();
		Currency currency = null;
		// When the code is null or unknown, currency stays null and the amount is formatted
		// without it, while the raw code still fills the next column.
		try {
			currency = currencyCode == null ? null : Currency.getInstance(currencyCode);
		} catch (RuntimeException e) {
			// unknown currency code: default fraction digits
		}
		addCell(writer, formatAmount(send.getAmount(), currency, locale), true);
		addCell(writer, currencyCode);
		addCell(writer, SendUtil.getExtendedState(send, locale));
		return true;
	}
}
