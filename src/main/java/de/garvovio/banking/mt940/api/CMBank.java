/*
 * Reads and writes one bank's cash-management fetch settings through a CmBank record. For
 * statements, advices, credit advices, camt.054 batched transactions, BKA and BKI it keeps whether
 * fetching is active, the fetch type, the fetch mode and the last fetch date. Instances come only
 * from get, which creates and saves a default record for a bank without one. Setters change only
 * the wrapped record, and nothing is persisted until save. Formats are stored as enum names. A
 * blank stored fetch type is replaced by a default derived from format, protocol level and
 * country.
 */
package de.garvovio.banking.mt940.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.FetchParameterUtil;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBank;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.util.StringUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Wraps the persisted cash-management settings of one bank: which statement, advice, credit
 * advice, camt.054, BKA and BKI files are fetched, in which format, with which fetch type, fetch
 * mode and last fetch date. Changes are stored by {@link #save()}.
 * <p>
 * A fetch type that is not stored, or is blank, falls back to the default for the format, the
 * bank's protocol level and its country.
 */
public final class CMBank {

	/**
	 * The constant names are stored as text and also passed to CmStatement.Type.valueOf by
	 * getStatementType, so each name here must exist in CmStatement.Type.
	 */
	public enum StatementFormat {
		MT940, CAMT053, CFONB120
	}

	public enum AdviceFormat {
		MT942, CAMT052
	}

	/**
	 * Static and volatile: one value for all banks, seen by every thread after a set. It decides
	 * the format of a German bank when its record is created, and whenever its stored format is
	 * null.
	 */
	private static volatile StatementFormat germanDefaultStatementFormat = StatementFormat.CAMT053;

	/**
	 * The persisted record that every getter and setter reads or writes.
	 */
	private final CmBank settings;

	/**
	 * A bank without stored settings gets a row with the defaults: statements active in the
	 * country's default format, everything else inactive, fetch modes DATE.
	 */
	public static CMBank get(BankSettings bank) {
		// Looks up the stored record. Only when none exists are the defaults below created and
		// saved at once, so the next call finds that row.
		CmBank vo = CmBank.get(bank);
		if (vo == null) {
			vo = new CmBank();
			vo.setBank(bank);
			vo.setStatementFetchActivated(true);
			vo.setStatementFormat(getDefaultStatementFormat(bank).name());
			vo.setAdviceFormat(AdviceFormat.CAMT052.name());
			vo.setStaFetchMode(CmBank.FetchMode.DATE);
			vo.setVmkFetchMode(CmBank.FetchMode.DATE);
			vo.setCreditAdviceFetchMode(CmBank.FetchMode.DATE);
			vo.setC54FetchMode(CmBank.FetchMode.DATE);
			vo.setBkaFetchMode(CmBank.FetchMode.DATE);
			vo.setBkiFetchMode(CmBank.FetchMode.DATE);
			vo.save();
		}
		return new CMBank(vo);
	}

	private CMBank(CmBank settings) {
		this.settings = settings;
	}

	/**
	 * Sets the statement format that new German banks get (a branding may prefer MT940).
	 */
	public static void setGermanDefaultStatementFormat(StatementFormat format) {
		germanDefaultStatementFormat = format;
	}

	/**
	 * The French check comes before the country check. A German bank gets the configurable
	 * default, and any other country gets CAMT053.
	 */
	private static StatementFormat getDefaultStatementFormat(BankSettings bank) {
		if (bank.isFrenchBank()) {
			return StatementFormat.CFONB120;
		}
		if ("DE".equals(bank.getCountryCode())) {
			return germanDefaultStatementFormat;
		}
		return StatementFormat.CAMT053;
	}

	public void save() {
		settings.save();
	}

	public BankSettings getBank() {
		return settings.getBank();
	}

	/**
	 * Computed on each call from the bank's protocol version, so fetch types follow a protocol
	 * change without being stored again.
	 */
	private boolean isEbics30OrNewer() {
		return BankUtils.isProtocolH005OrNewer(BankUtils.getProtocolVersion(getBank()));
	}

	/**
	 * A null or blank stored value falls back to the default for the given type, protocol level
	 * and country. A non-blank value is trimmed and passed with protocol level and country to
	 * getProperFetchType, whose result is returned.
	 */
	private String fetchType(String stored, FetchParameterUtil.StatementType type) {
		String s = StringUtils.checkNullAndTrim(stored);
		if (s.length() > 0) {
			return BankUtils.getProperFetchType(isEbics30OrNewer(), s, getBank().getCountryCode());
		}
		return FetchParameterUtil.getDefaultFetchParameter(type, isEbics30OrNewer(), getBank().getCountryCode());
	}

	/**
	 * Converts to a plain java.util.Date with the same milliseconds; null stays null.
	 */
	private static Date toDate(java.sql.Date d) {
		return d == null ? null : new Date(d.getTime());
	}

	/**
	 * Converts to a java.sql.Date with the same milliseconds for storage; null stays null and
	 * clears the stored date.
	 */
	private static java.sql.Date toSqlDate(YYMMDD d) {
		return d == null ? null : new java.sql.Date(d.getTime());
	}

	// statement format and type

	public static FetchParameterUtil.StatementType getStatementType(StatementFormat format) {
		// CAMT053 is handled by the default branch.
		switch (format) {
			case MT940:
				return FetchParameterUtil.StatementType.mt940;
			case CFONB120:
				return FetchParameterUtil.StatementType.cfonb120;
			default:
				return FetchParameterUtil.StatementType.camt053;
		}
	}

	public static FetchParameterUtil.StatementType getStatementType(AdviceFormat format) {
		// Any value but MT942, including null, maps to camt052.
		return format == AdviceFormat.MT942 ? FetchParameterUtil.StatementType.mt942 : FetchParameterUtil.StatementType.camt052;
	}

	public List<StatementFormat> getSupportedStatementFormats() {
		// Every format is offered for every bank; the returned list has a fixed size.
		return Arrays.asList(StatementFormat.values());
	}

	public List<AdviceFormat> getSupportedAdviceFormats() {
		return Arrays.asList(AdviceFormat.values());
	}

	public StatementFormat getStatementFormat() {
		String f = settings.getStatementFormat();
		// A null stored format falls back to the bank's default. A stored name that is not a
		// constant makes valueOf throw IllegalArgumentException.
		return f == null ? getDefaultStatementFormat(getBank()) : StatementFormat.valueOf(f);
	}

	public void setStatementFormat(StatementFormat format) {
		// Null clears the stored format, so the country default applies again.
		settings.setStatementFormat(format == null ? null : format.name());
	}

	public AdviceFormat getAdviceFormat() {
		String f = settings.getAdviceFormat();
		// Null falls back to CAMT052, the same value get gives new records.
		return f == null ? AdviceFormat.CAMT052 : AdviceFormat.valueOf(f);
	}

	public void setAdviceFormat(AdviceFormat format) {
		settings.setAdviceFormat(format == null ? null : format.name());
	}

	/** @return the statement type of statements in the bank's statement format */
	public CmStatement.Type getStatementType() {
		// Relies on each StatementFormat name also being a CmStatement.Type constant; for example,
		// MT940 becomes CmStatement.Type.MT940.
		return CmStatement.Type.valueOf(getStatementFormat().name());
	}

	/** @return the statement type of advices in the bank's advice format */
	public CmStatement.Type getAdviceType() {
		return CmStatement.Type.valueOf(getAdviceFormat().name());
	}

	// statements

	public boolean isStatementFetchActivated() {
		return settings.isStatementFetchActivated();
	}

	public void setStatementFetchActivated(boolean activated) {
		settings.setStatementFetchActivated(activated);
	}

	public String getStatementFetchType() {
		// The fallback type follows the current statement format, so changing the format changes
		// the fetch type of a bank with no stored type.
		return fetchType(settings.getStatementFetchType(), getStatementType(getStatementFormat()));
	}

	public void setStatementFetchType(String fetchType) {
		settings.setStatementFetchType(fetchType);
	}

	public Date getLastStaFetchDate() {
		return toDate(settings.getLastStaFetch());
	}

	public void setLastStaFetchDate(YYMMDD date) {
		settings.setLastStaFetch(toSqlDate(date));
	}

	public CmBank.FetchMode getStaFetchMode() {
		return settings.getStaFetchMode();
	}

	public void setStaFetchMode(CmBank.FetchMode mode) {
		settings.setStaFetchMode(mode);
	}

	// advices

	public boolean isAdviceFetchActivated() {
		return settings.isAdviceFetchActivated();
	}

	public void setAdviceFetchActivated(boolean activated) {
		settings.setAdviceFetchActivated(activated);
	}

	public String getAdviceFetchType() {
		// The fallback type follows the current advice format, MT942 or camt.052.
		return fetchType(settings.getAdviceFetchType(), getStatementType(getAdviceFormat()));
	}

	public void setAdviceFetchType(String fetchType) {
		settings.setAdviceFetchType(fetchType);
	}

	public Date getLastVmkFetchDate() {
		return toDate(settings.getLastVmkFetch());
	}

	public void setLastVmkFetchDate(YYMMDD date) {
		settings.setLastVmkFetch(toSqlDate(date));
	}

	public CmBank.FetchMode getVmkFetchMode() {
		return settings.getVmkFetchMode();
	}

	public void setVmkFetchMode(CmBank.FetchMode mode) {
		settings.setVmkFetchMode(mode);
	}

	/** Whether each advice holds all bookings of the day so far, replacing the earlier ones. */
	public boolean getCumulativeAdviceProvision() {
		return settings.isCumulativeAdviceProvision();
	}

	public void setCumulativeAdviceProvision(boolean cumulative) {
		settings.setCumulativeAdviceProvision(cumulative);
	}

	/** Whether a booking advised on several days is repeated in each day's advice. */
	public boolean getMultidaysAdviceRepeated() {
		return settings.isMultidaysAdviceRepeated();
	}

	public void setMultidaysAdviceRepeated(boolean repeated) {
		settings.setMultidaysAdviceRepeated(repeated);
	}

	// credit advices (camt.054 for instant credit transfers)

	public boolean isCreditAdviceFetchActivated() {
		return settings.isCreditAdviceFetchActivated();
	}

	public void setCreditAdviceFetchActivated(boolean activated) {
		settings.setCreditAdviceFetchActivated(activated);
	}

	public String getCreditAdviceFetchType() {
		// The fallback is always the camt.054 credit-advice type, independent of the advice
		// format.
		return fetchType(settings.getCreditAdviceFetchType(), FetchParameterUtil.StatementType.camt054CreditAdvice);
	}

	public void setCreditAdviceFetchType(String fetchType) {
		settings.setCreditAdviceFetchType(fetchType);
	}

	public Date getLastCreditAdviceFetchDate() {
		return toDate(settings.getLastCreditAdviceFetch());
	}

	public void setLastCreditAdviceFetchDate(YYMMDD date) {
		settings.setLastCreditAdviceFetch(toSqlDate(date));
	}

	public CmBank.FetchMode getCreditAdviceFetchMode() {
		return settings.getCreditAdviceFetchMode();
	}

	public void setCreditAdviceFetchMode(CmBank.FetchMode mode) {
		settings.setCreditAdviceFetchMode(mode);
	}

	/** Whether credit advices count for the value balances. */
	public boolean vbCalculationWithCreditAdvices() {
		return settings.isVbCalculationWithCreditAdvices();
	}

	public void setVbCalculationWithCreditAdvices(boolean with) {
		settings.setVbCalculationWithCreditAdvices(with);
	}

	// camt.054 batched transactions

	public boolean isC54FetchActivated() {
		return settings.isC54FetchActivated();
	}

	public void setC54FetchActivated(boolean activated) {
		settings.setC54FetchActivated(activated);
	}

	public String getC54FetchType() {
		// The fallback is the plain camt.054 type, distinct from the credit-advice one above.
		return fetchType(settings.getC54FetchType(), FetchParameterUtil.StatementType.camt054);
	}

	public void setC54FetchType(String fetchType) {
		settings.setC54FetchType(fetchType);
	}

	public Date getLastC54FetchDate() {
		return toDate(settings.getLastC54Fetch());
	}

	public void setLastC54FetchDate(YYMMDD date) {
		settings.setLastC54Fetch(toSqlDate(date));
	}

	public CmBank.FetchMode getC54FetchMode() {
		return settings.getC54FetchMode();
	}

	public void setC54FetchMode(CmBank.FetchMode mode) {
		settings.setC54FetchMode(mode);
	}

	// BKA (PDF statements)

	public boolean isBkaFetchActivated() {
		return settings.isBkaFetchActivated();
	}

	public void setBkaFetchActivated(boolean activated) {
		settings.setBkaFetchActivated(activated);
	}

	public String getDefaultBkaFetchType() {
		// Gives the default alone, ignoring any stored type, unlike getBkaFetchType.
		return FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pdfStatement, isEbics30OrNewer(), getBank().getCountryCode());
	}

	public String getBkaFetchType() {
		// Returns the stored type when set, otherwise the same value getDefaultBkaFetchType gives.
		return fetchType(settings.getBkaFetchType(), FetchParameterUtil.StatementType.pdfStatement);
	}

	/** Null stores "use the default". */
	public void setBkaFetchType(String fetchType) {
		settings.setBkaFetchType(fetchType);
	}

	public Date getLastBkaFetchDate() {
		return toDate(settings.getLastBkaFetch());
	}

	public void setLastBkaFetchDate(YYMMDD date) {
		settings.setLastBkaFetch(toSqlDate(date));
	}

	public CmBank.FetchMode getBkaFetchMode() {
		return settings.getBkaFetchMode();
	}

	public void setBkaFetchMode(CmBank.FetchMode mode) {
		settings.setBkaFetchMode(mode);
	}

	// BKI (other PDF documents)

	public boolean isBkiFetchActivated() {
		return settings.isBkiFetchActivated();
	}

	public void setBkiFetchActivated(boolean activated) {
		settings.setBkiFetchActivated(activated);
	}

	public String getDefaultBkiFetchType() {
		// Gives the default alone, ignoring any stored type, unlike getBkiFetchType.
		return FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.otherPdfDocument, isEbics30OrNewer(), getBank().getCountryCode());
	}

	public String getBkiFetchType() {
		// Returns the stored type when set, otherwise the same value getDefaultBkiFetchType gives.
		return fetchType(settings.getBkiFetchType(), FetchParameterUtil.StatementType.otherPdfDocument);
	}

	/** Null stores "use the default". */
	public void setBkiFetchType(String fetchType) {
		settings.setBkiFetchType(fetchType);
	}

	public Date getLastBkiFetchDate() {
		return toDate(settings.getLastBkiFetch());
	}

	public void setLastBkiFetchDate(YYMMDD date) {
		// A null date clears the stored last BKI fetch date.
		settings.setLastBkiFetch(toSqlDate(date));
	}

	public CmBank.FetchMode getBkiFetchMode() {
		return settings.getBkiFetchMode();
	}

	public void setBkiFetchMode(CmBank.FetchMode mode) {
		settings.setBkiFetchMode(mode);
	}
}
