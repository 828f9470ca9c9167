/*
 * Accumulates amounts and counts per currency and writes them as total rows into a PDF table, one
 * label cell and one amount cell per currency.
 */
package de.garvovio.banking.api;

import de.garvovio.pdf.Alignment;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.Currency;
import de.garvovio.util.PaymentUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

public class AmountsSum {

	private final HashMap<Currency, BigDecimal> sums = new HashMap<Currency, BigDecimal>();
	private final HashMap<Currency, Integer> counts = new HashMap<Currency, Integer>();

	public void addAmount(final BigDecimal amount, final Currency currency) {
		BigDecimal sum = sums.get(currency);
		if( sum==null )
			sum = BigDecimal.ZERO;
		sums.put(currency, sum.add(amount));
		Integer i = counts.get(currency);
		if( i==null )
			i = 0;
		counts.put(currency, i+1);
	}

	public BLTable<?> addSumCells(final BLTable<?> table, final int colNumber, final Locale locale) throws PDFException {
		return addSumCells(table, colNumber, BLFont.FONT_BOLD, locale);
	}

	public BLTable<?> addSumCells(final BLTable<?> table, final int colNumber, final BLFont font, final Locale locale) throws PDFException {
		if( !sums.isEmpty() ) {
			// The label spans colNumber-1 columns when colNumber exceeds 2; for example, 5 columns
			// give a 4-column label and a 1-column amount cell. The label names the currency only
			// when several currencies are present. HashMap iteration leaves the row order
			// unspecified, and right alignment stays set on the table afterwards.
			for( Currency c : sums.keySet() ) {
				if (colNumber>2)
					table.setDefaultColspan(colNumber-1);
				table.setHorizontalAlignment(Alignment.ALIGN_RIGHT);
				final Integer count = counts.get(c);
				if( sums.size()>1 )
					table.addCell(BankingApiMessages.getString(locale, "AmountSums.sum.currency", count, c), font);
				else
					table.addCell(BankingApiMessages.getString(locale, "AmountSums.sum", count), font);
				table.setDefaultColspan(1);
				table.addCell(PaymentUtils.formatAmount(sums.get(c), c, locale), font);
			}
		}
		return table;
	}
}
