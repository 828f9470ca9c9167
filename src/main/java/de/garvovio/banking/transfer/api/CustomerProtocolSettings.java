package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmBank;
import de.garvovio.banking.database.vo.ProtocolSetting;
import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Wraps the persisted customer protocol settings (PTK, PSR or HAC) of one bank. Every setter
 * stores the change at once.
 */
public final class CustomerProtocolSettings {

	private final ProtocolSetting settings;

	/**
	 * A bank without stored settings gets a row with the defaults: active, fetch mode DATE, and HAC
	 * from protocol version H004 on, PTK before.
	 */
	public static CustomerProtocolSettings byBank(BankSettings bank) {
		ProtocolSetting vo = ProtocolSetting.get(bank);
		if (vo == null) {
			vo = new ProtocolSetting();
			vo.setBank(bank);
			vo.setActive(true);
			vo.setFetchMode(CmBank.FetchMode.DATE);
			vo.setFormat(getDefaultProtocolFormat(bank));
			vo.save();
		}
		return new CustomerProtocolSettings(vo);
	}

	private CustomerProtocolSettings(ProtocolSetting settings) {
		this.settings = settings;
	}

	private static ProtocolFormat getDefaultProtocolFormat(BankSettings bank) {
		ProtocolVersion version = BankUtils.getProtocolVersion(bank);
		if (version != null && ProtocolVersion.H004.compareTo(version) <= 0) {
			return ProtocolFormat.HAC;
		}
		return ProtocolFormat.PTK;
	}

	public boolean isProtocolActivated() {
		return settings.isActive();
	}

	public ProtocolFormat getProtocolFormat() {
		ProtocolFormat format = settings.getFormat();
		return format != null ? format : getDefaultProtocolFormat(settings.getBank());
	}

	public List<ProtocolFormat> getSupportedProtocolFormats() {
		return Arrays.asList(ProtocolFormat.values());
	}

	public void set(boolean active) {
		settings.setActive(active);
		settings.save();
	}

	public void set(boolean active, ProtocolFormat format) {
		settings.setActive(active);
		if (format != null) {
			settings.setFormat(format);
		}
		settings.save();
	}

	public CmBank.FetchMode getProtocolFetchMode() {
		return settings.getFetchMode();
	}

	public void setProtocolFetchMode(CmBank.FetchMode mode) {
		settings.setFetchMode(mode);
		settings.save();
	}

	/**
	 * @return the day of the last protocol fetch, or null if none was recorded
	 */
	public Date getLastProtocolFetchDate() {
		return settings.getLastFetch();
	}

	/**
	 * Null clears the stored date.
	 */
	public void setLastProtocolFetchDate(YYMMDD date) {
		settings.setLastFetch(date == null ? null : new java.sql.Date(date.getTime()));
		settings.save();
	}
}
