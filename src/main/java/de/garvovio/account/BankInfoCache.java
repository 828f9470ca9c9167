package de.garvovio.account;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.iban4j.CountryCode;
import org.iban4j.Iban;
import org.iban4j.Iban4jException;

import de.garvovio.account.iban.SEPABankConnection;

/**
 * The German bank code table in memory. It reads the fixed-width file format of the Deutsche
 * Bundesbank (ISO-8859-1, one record a line): bank code (columns 1-8), feature 1 for the main
 * record of a bank code (9), name (10-67), postcode (68-72), town (73-107), short name (108-134),
 * PAN (135-139), BIC (140-150), check method (151-152), record number (153-158), change flag
 * (159), deletion flag (160), successor bank code (161-168). Only the main record of each bank
 * code is kept.
 */
public class BankInfoCache {

	private final Map<String, BankInfo> banks = new LinkedHashMap<>();

	public BankInfoCache(List<BankInfo> infos) {
		for (BankInfo info : infos) {
			banks.putIfAbsent(info.getBankCode(), info);
		}
	}

	/**
	 * Reads and closes the stream.
	 *
	 * @throws IOException if the stream can't be read or a record has the wrong form
	 */
	public BankInfoCache(InputStream in) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1))) {
			String line;
			int lineNo = 0;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				if (line.isBlank()) {
					continue;
				}
				if (line.length() < 152 || !line.substring(0, 8).matches("[0-9]{8}")) {
					throw new IOException("Invalid bank code record in line " + lineNo);
				}
				if (line.charAt(8) != '1') {
					continue;
				}
				String bic = line.substring(139, 150).trim();
				banks.putIfAbsent(line.substring(0, 8),
						new BankInfo(line.substring(0, 8), line.substring(9, 67).trim(), bic.isEmpty() ? null : bic,
								line.substring(150, 152)));
			}
		}
	}

	/**
	 * @return the bank, or null if the code is unknown
	 */
	public BankInfo findByBankCode(String bankCode) {
		return bankCode == null ? null : banks.get(bankCode.trim());
	}

	public List<BankInfo> getAllBankInfos() {
		return Collections.unmodifiableList(new ArrayList<>(banks.values()));
	}

	/**
	 * @return the IBAN of the account, or null if the bank is unknown or the account number is
	 *         invalid
	 */
	public String getIban(String bankCode, String accountNumber) {
		SEPABankConnection connection = getSEPABankConnection(bankCode, accountNumber);
		return connection == null ? null : connection.getIban();
	}

	/**
	 * @return IBAN and BIC of the account, or null if the bank is unknown, the account number isn't
	 *         one to ten digits or its check digit is wrong
	 */
	public SEPABankConnection getSEPABankConnection(String bankCode, String accountNumber) {
		BankInfo info = findByBankCode(bankCode);
		if (info == null || accountNumber == null || !accountNumber.trim().matches("[0-9]{1,10}")) {
			return null;
		}
		String account = accountNumber.trim();
		AccountCheckAlgorithm algorithm = AccountCheckAlgorithm.get(info.getCheckDigit());
		if (algorithm != null && algorithm.check(account, info.getBankCode()) == Result.INVALID) {
			return null;
		}
		try {
			Iban iban = new Iban.Builder().countryCode(CountryCode.DE).bankCode(info.getBankCode())
					.accountNumber(algorithm == null ? String.format("%10s", account).replace(' ', '0')
							: algorithm.addLeadingZeroes(account))
					.build();
			return new SEPABankConnection(iban.toString(), info.getBicCode());
		} catch (Iban4jException | IllegalArgumentException e) {
			return null;
		}
	}
}
