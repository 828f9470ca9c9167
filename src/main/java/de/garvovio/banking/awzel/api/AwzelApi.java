package de.garvovio.banking.awzel.api;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.AwzelDikaEntry;
import de.garvovio.banking.database.vo.AwzelDirInvEntry;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;
import de.garvovio.banking.database.vo.AwzelTransitEntry;
import de.garvovio.banking.database.vo.PaymentExchangeRate;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.util.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Rules of AWV entries (foreign-trade reporting to the Deutsche Bundesbank): input patterns,
 * conversion to euros, completeness and cancellation.
 */
public final class AwzelApi {

	/** Payments above this amount in euros are to be reported. */
	public static final BigDecimal REPORTING_LIMIT = new BigDecimal("12500");

	public static final Pattern PHONE_PATTERN = Pattern.compile("^\\+?[0-9][0-9 /()\\-]{2,34}$");
	public static final Pattern SIMPLE_MAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	public static final Pattern EXTRANET_ID_PATTERN = Pattern.compile("^[A-Za-z0-9]{4,20}$");
	/** two letters (country), nine letters or digits, one check digit */
	public static final Pattern ISIN_PATTERN = Pattern.compile("^[A-Z]{2}[A-Z0-9]{9}[0-9]$");

	private AwzelApi() {
	}

	/**
	 * @return the amount in euros, converted with the stored exchange rate (units per euro), or
	 *         null without amount, currency or rate
	 */
	public static BigDecimal getAmountInEuro(BigDecimal amount, Currency currency) {
		if (amount == null || currency == null) {
			return null;
		}
		if ("EUR".equals(currency.getCurrencyCode())) {
			return amount;
		}
		PaymentExchangeRate rate = DB.find(PaymentExchangeRate.class).where().eq("currencyCode", currency.getCurrencyCode()).setMaxRows(1).findOne();
		if (rate == null || rate.getExchangeRate() == null) {
			return null;
		}
		BigDecimal factor = new BigDecimal(String.valueOf(rate.getExchangeRate()));
		if (factor.signum() == 0) {
			return null;
		}
		return amount.divide(factor, 2, RoundingMode.HALF_UP);
	}

	/**
	 * An entry is complete with type, month, reporter, category and a service code of three
	 * digits, and the data of its type: amount and country, and purpose (services and capital),
	 * ware code (transit) or ISIN (direct investment) for every position.
	 */
	public static boolean isEntryValid(AwzelEntry entry) {
		if (entry.getType() == null || entry.getReportMonth() == null || entry.getEntryReporter() == null || entry.getCategory() == null
				|| entry.getServiceCode() == null || !entry.getServiceCode().matches("\\d{3}")) {
			return false;
		}
		switch (entry.getType()) {
			case DIKA:
				AwzelDikaEntry dika = entry.getDikaEntry();
				return dika != null && dika.getAmountInEurDouble() != null && notEmpty(dika.getCountryCode()) && notEmpty(dika.getPurpose());
			case TRANSIT:
				if (entry.getTransitEntries() == null || entry.getTransitEntries().isEmpty()) {
					return false;
				}
				for (AwzelTransitEntry t : entry.getTransitEntries()) {
					if (t.getAmountInEurDouble() == null || !notEmpty(t.getCountryCode()) || !notEmpty(t.getWareCode())) {
						return false;
					}
				}
				return true;
			case DIRINV:
				if (entry.getDirInvEntries() == null || entry.getDirInvEntries().isEmpty()) {
					return false;
				}
				for (AwzelDirInvEntry d : entry.getDirInvEntries()) {
					if (d.getAmountInEurDouble() == null || !notEmpty(d.getCountryCode()) || d.getIsin() == null || !ISIN_PATTERN.matcher(d.getIsin()).matches()) {
						return false;
					}
				}
				return true;
			default:
				return false;
		}
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/**
	 * Only an exported entry that is no cancellation itself can be cancelled.
	 */
	public static boolean isEntryCancelable(AwzelEntry entry) {
		return entry.isExported() && !entry.isCancellation();
	}

	/**
	 * Stores a cancellation of the entry: a copy with the same data, marked as cancellation and not
	 * exported yet.
	 */
	public static AwzelEntry createCancellationFromAwzelEntry(AwzelEntry entry) {
		AwzelEntry c = new AwzelEntry();
		c.setType(entry.getType());
		c.setTenant(entry.getTenant());
		c.setReportMonth(entry.getReportMonth());
		c.setEntryReporter(entry.getEntryReporter());
		c.setCategory(entry.getCategory());
		c.setServiceCode(entry.getServiceCode());
		c.setComment(entry.getComment());
		c.setReportReference(entry.getReportReference());
		c.setCancellation(true);
		if (entry.getDikaEntry() != null) {
			AwzelDikaEntry d = entry.getDikaEntry();
			AwzelDikaEntry copy = new AwzelDikaEntry();
			copy.setAbstractEntry(c);
			copy.setPurpose(d.getPurpose());
			copy.setAmountInEur(d.getAmountInEurDouble());
			copy.setCountryCode(d.getCountryCode());
			copy.setReferenceAmount(d.getReferenceAmount());
			copy.setSettlementKey(d.getSettlementKey());
			c.setDikaEntry(copy);
		}
		if (entry.getTransitEntries() != null) {
			List<AwzelTransitEntry> copies = new ArrayList<>();
			for (AwzelTransitEntry t : entry.getTransitEntries()) {
				AwzelTransitEntry copy = new AwzelTransitEntry();
				copy.setAbstractEntry(c);
				copy.setWareCode(t.getWareCode());
				copy.setWareName(t.getWareName());
				copy.setAmountInEur(t.getAmountInEurDouble());
				copy.setCountryCode(t.getCountryCode());
				copy.setReferenceAmount(t.getReferenceAmount());
				copy.setSettlementKey(t.getSettlementKey());
				copies.add(copy);
			}
			c.setTransitEntries(copies);
		}
		if (entry.getDirInvEntries() != null) {
			List<AwzelDirInvEntry> copies = new ArrayList<>();
			for (AwzelDirInvEntry d : entry.getDirInvEntries()) {
				AwzelDirInvEntry copy = new AwzelDirInvEntry();
				copy.setAbstractEntry(c);
				copy.setIsin(d.getIsin());
				copy.setLabel(d.getLabel());
				copy.setStockNumber(d.getStockNumber());
				copy.setAmountInEur(d.getAmountInEurDouble());
				copy.setCountryCode(d.getCountryCode());
				copy.setReferenceAmount(d.getReferenceAmount());
				copy.setSettlementKey(d.getSettlementKey());
				copies.add(copy);
			}
			c.setDirInvEntries(copies);
		}
		c.save();
		return c;
	}

	/**
	 * @return the first participant of the tenant, who reports collected entries, or null
	 */
	static AwzelParticipantContactPerson getDefaultReporter(Tenant tenant) {
		return DB.find(AwzelParticipantContactPerson.class).where().eq("company.tenant", tenant).orderBy("id").setMaxRows(1).findOne();
	}

	/**
	 * A new services entry (category 1 for incoming, 2 for outgoing payments) of the month, without
	 * service code, for the user to complete.
	 */
	static AwzelEntry newDikaEntry(Tenant tenant, java.util.Date date, boolean incoming, BigDecimal amountInEuro, String country, String purpose,
			String reference) {
		AwzelEntry entry = new AwzelEntry();
		entry.setType(AwzelEntry.EntryType.DIKA);
		entry.setTenant(tenant);
		java.util.Calendar c = java.util.Calendar.getInstance();
		if (date != null) {
			c.setTime(date);
		}
		entry.setReportMonth(String.format("%1$04d%2$02d", c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1));
		entry.setEntryReporter(getDefaultReporter(tenant));
		entry.setCategory(incoming ? 1 : 2);
		entry.setCancellation(false);
		AwzelDikaEntry dika = new AwzelDikaEntry();
		dika.setAbstractEntry(entry);
		dika.setAmountInEur(amountInEuro == null ? null : amountInEuro.abs().doubleValue());
		dika.setCountryCode(country);
		dika.setPurpose(purpose == null ? null : purpose.length() > 140 ? purpose.substring(0, 140) : purpose);
		dika.setReferenceAmount(reference == null ? null : reference.length() > 35 ? reference.substring(0, 35) : reference);
		entry.setDikaEntry(dika);
		return entry;
	}

	/**
	 * @return the country of an IBAN, or of a BIC (characters 5 and 6), or null
	 */
	static String countryOf(String accountOrBic) {
		if (accountOrBic == null) {
			return null;
		}
		String s = accountOrBic.replace(" ", "").toUpperCase();
		if (s.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]+")) {
			return s.substring(0, 2);
		}
		if (s.matches("[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?")) {
			return s.substring(4, 6);
		}
		return null;
	}
}
