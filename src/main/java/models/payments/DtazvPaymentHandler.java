/*
 * Turns DTAZV foreign-payment files into items for the generic PaymentHandler contract, one
 * handler per transaction. getDtazvHandlers splits a parsed file so that each handler's
 * DTAZVPayment carries the file header plus a single transaction, and nearly every accessor reads
 * only the first transaction. The getters and setters move originator, account, recipient and
 * purpose data between that transaction, the payment header and the stored originator, account and
 * recipient records. buildPaymentData and loadPayment convert to and from the DTA byte format, and
 * the date checks keep execution between 15 days ahead and one day past.
 */
package models.payments;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.CountriesLoader;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.dta.api.DtazvOriginatorData;
import de.garvovio.banking.dta.api.DtazvPaymentPrinter;
import de.garvovio.banking.dta.api.DtazvRecipientData;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.format.dta.DTAReader;
import de.garvovio.format.dta.DTAWriter;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.DTAZVTransaction;
import de.garvovio.iban.IbanUtil;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import models.DtazvPaymentForm;

public final class DtazvPaymentHandler extends PaymentHandler<DTAZVPayment> {
	static boolean handlesPmtType(PaymentTransferType.PmtType pmtType) {
		return DtazvApi.isDtazvPmtType(pmtType);
	}
	/**
	 * Reads payment records until DTAZVPayment.readFrom returns null. The sequence number runs
	 * across the whole stream and does not restart per record, so two records with 2 and 3
	 * transactions yield handlers numbered 1 to 5. An IOException at any point discards the
	 * handlers built so far and is rethrown as a PaymentException.
	 */
	static List<DtazvPaymentHandler> getDtazvHandlers(InputStream inputStream) throws PaymentException {
		List<DtazvPaymentHandler> result = new ArrayList<DtazvPaymentHandler>();
		DTAZVPayment payment;
		try {
			DTAReader reader = new DTAReader(inputStream);
			int sequenceNumber = 1;
			do {
				payment = DTAZVPayment.readFrom(reader);
				if (payment != null) {
					for (DTAZVTransaction transaction : payment.getTransactions()) {
						// Each copy repeats the header fields but takes only one transaction; the
						// transaction object itself is added, not copied.
						DTAZVPayment toAdd = new DTAZVPayment();
						toAdd.setCreationDate(payment.getCreationDate());
						toAdd.setExecutionDate(payment.getExecutionDate());
						toAdd.setOriginator(payment.getOriginator());
						toAdd.setOriginator2(payment.getOriginator2());
						toAdd.setOriginator3(payment.getOriginator3());
						toAdd.setOriginator4(payment.getOriginator4());
						toAdd.setSequentialNumber(payment.getSequentialNumber());
						toAdd.setBlz(payment.getBlz());
						toAdd.setCustomerNumber(payment.getCustomerNumber());
						toAdd.getTransactions().add(transaction);
						result.add(new DtazvPaymentHandler(toAdd, sequenceNumber++));
					}
				}
			} while (payment != null);
			return result;
		} catch (IOException e) {
			throw new PaymentException("Failed to parse DTAZV payments from input stream!", e);
		}
	}
	DtazvPaymentHandler(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData, int sequenceNumber) throws PaymentException {
		super(pmtType, rawPaymentData, sequenceNumber);
	}
	/**
	 * Wraps an already built payment, as produced by getDtazvHandlers.
	 */
	DtazvPaymentHandler(DTAZVPayment payment, int sequenceNumber) {
		super(payment, sequenceNumber);
	}

	@Override
	public String getOriginator() {
		return payment.getOriginator();
	}
	@Override
	public boolean setOriginator(PaymentOriginator paymentOriginator) {
		if ((paymentOriginator != null) && (paymentOriginator.getPaymentType() == PaymentType.DTAZV)) {
			DtazvOriginatorData dtazvOriginator = new DtazvOriginatorData();
			try {
				dtazvOriginator.setPaymentOriginator(paymentOriginator);
				payment.setOriginator(dtazvOriginator.getName());
				payment.setOriginator2(dtazvOriginator.getName2());
				payment.setOriginator3(dtazvOriginator.getStreet());
				payment.setOriginator4(dtazvOriginator.getTown());
				payment.getTransactions().get(0).setContact(dtazvOriginator.getContact());
				return true;
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to load DTAZV originator information for originator " + paymentOriginator.getId() + "!", e);
			}
		}
		return false;
	}
	@Override
	public Account getOriginatorAccount(BankSettings bankSettings) {
		DTAZVTransaction transaction = payment.getTransactions().get(0);
		String accountCurrency = (transaction.getAccountCurrency() != null) ? transaction.getAccountCurrency() : transaction.getCurrency();
		Account account = Account.findGermanAccount(bankSettings, String.valueOf(transaction.getBlz()), String.valueOf(transaction.getAccount()),
				accountCurrency);
		if (account == null) {
			account = Account.findGermanAccount(bankSettings, String.valueOf(transaction.getBlz()), String.valueOf(transaction.getAccount()), null);
		}
		return account;
	}
	@Override
	public String getOriginatorAccount() {
		DTAZVTransaction transaction = payment.getTransactions().get(0);
		return Account.getGermanDisplayName(String.valueOf(payment.getBlz()), String.valueOf(transaction.getAccount()), transaction.getAccountCurrency(),
				null, false, false);
	}
	@Override
	public boolean setOriginatorAccount(Account account) {
		// Both the German account number and bank code must be present. They are parsed as
		// numbers, so a non-numeric value throws NumberFormatException. The bank code is stored on
		// the header and on the transaction so both readers see the same value.
		if ((account != null) && (account.getGermanAccountNumber() != null) && (account.getGermanBankCode() != null)) {
			payment.setBlz(Integer.parseInt(account.getGermanBankCode()));
			payment.getTransactions().get(0).setAccount(Long.parseLong(account.getGermanAccountNumber()));
			payment.getTransactions().get(0).setBlz(payment.getBlz());
			payment.getTransactions().get(0).setAccountCurrency(account.getCurrency());
			return true;
		}
		return false;
	}
	@Override
	public String getAccountRepresentation(Account account) {
		if (account != null) {
			return Account.getGermanDisplayName(account, true, false);
		} else {
			// With no account given, a temporary Account is built from the payment's own account
			// number and header bank code, only to format it.
			Account dummyAccount = new Account();
			dummyAccount.setGermanAccountNumber(String.valueOf(payment.getTransactions().get(0).getAccount()));
			dummyAccount.setGermanBankCode(String.valueOf(payment.getBlz()));
			return Account.getGermanDisplayName(dummyAccount, false, false);
		}
	}

	@Override
	public String getRecipientAccountNumber() {
		return payment.getTransactions().get(0).getIban();
	}
	@Override
	public String getRecipientNameAndAccount() {
		String iban = payment.getTransactions().get(0).getIban();
		// A leading slash on the IBAN field is dropped before formatting. A null IBAN gives empty
		// parentheses, e.g. "Name ()".
		if ((iban != null) && iban.startsWith("/")) {
			iban = iban.substring(1);
		}
		return payment.getTransactions().get(0).getRecipient() + " (" + ((iban != null) ? IbanUtil.formatIfIBAN(iban) : "") + ")";
	}
	@Override
	public String getRecipientBankcode() {
		return payment.getTransactions().get(0).getBic();
	}
	@Override
	public String getRecipientAccount() {
		Account account = new Account();
		DTAZVTransaction transaction = payment.getTransactions().get(0);
		// Strips the same leading slash; an empty IBAN is passed on unchanged.
		if ((transaction.getIban() != null) && !transaction.getIban().isEmpty() && (transaction.getIban().charAt(0) == '/')) {
			account.setIban(transaction.getIban().substring(1));
		} else {
			account.setIban(transaction.getIban());
		}
		account.setBic(transaction.getBic());
		return Account.getDefaultDisplayName(account);
	}

	@Override
	public boolean isSalaryPayment() {
		return false;
	}
	@Override
	public boolean isCredit() {
		return true;
	}
	@Override
	public boolean isUrgent(PaymentTransferType.PmtType pmtType) {
		return false;
	}
	@Override
	public Date getExecutionDate() {
		return payment.getExecutionDate();
	}
	@Override
	public String getRecipient() {
		return payment.getTransactions().get(0).getRecipient();
	}
	@Override
	public BigDecimal getAmount() {
		return payment.getTransactions().get(0).getAmount();
	}
	@Override
	public String getRecipientCountry() {
		return payment.getTransactions().get(0).getRecipientCountry();
	}
	@Override
	public String getCurrencyCode() {
		DTAZVTransaction transaction = payment.getTransactions().get(0);
		// When the fourth instruction code is 91 the currency is reported as EUR, whatever the
		// transaction's currency field holds.
		if (transaction.getInstructionCode4() == 91) {
			return "EUR";
		} else {
			return payment.getTransactions().get(0).getCurrency();
		}
	}
	@Override
	public String getPurpose() {
		return payment.getTransactions().get(0).getPurpose();
	}
	@Override
	public void setPurpose(List<String> purpose) {
		DTAZVTransaction transaction = payment.getTransactions().get(0);
		if ((purpose != null) && !purpose.isEmpty()) {
			transaction.setPurpose(purpose.get(0));
			if (purpose.size() > 1) {
				transaction.setPurpose2(purpose.get(1));
			} else {
				transaction.setPurpose2(null);
			}
			if (purpose.size() > 2) {
				transaction.setPurpose3(purpose.get(2));
			} else {
				transaction.setPurpose3(null);
			}
			if (purpose.size() > 3) {
				transaction.setPurpose4(purpose.get(3));
			} else {
				transaction.setPurpose4(null);
			}
		} else {
			transaction.setPurpose(null);
			transaction.setPurpose2(null);
			transaction.setPurpose3(null);
			transaction.setPurpose4(null);
		}
	}
	@Override
	public boolean replaceInPurpose(String what, String by) {
		int maxLineLength = 35;
		int maxLineCount = 4;
		if (by == null) {
			by = "";
		}
		by = DtazvPaymentForm.convertToDtazvStringFormat(by, maxLineLength * maxLineCount);
		DTAZVTransaction transaction = payment.getTransactions().getFirst();
		if ((what == null) || what.isEmpty()) {
			String[] newPurpose = PaymentUtils.createDtazvPurposeLines(by);
			if (newPurpose.length > 0) {
				transaction.setPurpose(newPurpose[0]);
			} else {
				transaction.setPurpose("");
			}
			if (newPurpose.length > 1) {
				transaction.setPurpose2(newPurpose[1]);
			} else {
				transaction.setPurpose2("");
			}
			if (newPurpose.length > 2) {
				transaction.setPurpose3(newPurpose[2]);
			} else {
				transaction.setPurpose3("");
			}
			if (newPurpose.length > 3) {
				transaction.setPurpose4(newPurpose[3]);
			} else {
				transaction.setPurpose4("");
			}
			return true;
		} else {
			boolean modified = false;
			if (transaction.getPurpose() != null) {
				String replace = transaction.getPurpose().replace(what, by);
				// Each line is cut to 35 characters after replacing, and the overflow is dropped
				// rather than moved to the next line. For example, replacing "12" in "Invoice 12"
				// with a 40-character text keeps only the first 35 characters.
				replace = replace.substring(0, Math.min(replace.length(), 35));
				if (!replace.equals(transaction.getPurpose())) {
					transaction.setPurpose(replace);
					modified = true;
				}
			}
			if (transaction.getPurpose2() != null) {
				String replace = transaction.getPurpose2().replace(what, by);
				replace = replace.substring(0, Math.min(replace.length(), 35));
				if (!replace.equals(transaction.getPurpose2())) {
					transaction.setPurpose2(replace);
					modified = true;
				}
			}
			if (transaction.getPurpose3() != null) {
				String replace = transaction.getPurpose3().replace(what, by);
				replace = replace.substring(0, Math.min(replace.length(), 35));
				if (!replace.equals(transaction.getPurpose3())) {
					transaction.setPurpose3(replace);
					modified = true;
				}
			}
			if (transaction.getPurpose4() != null) {
				String replace = transaction.getPurpose4().replace(what, by);
				replace = replace.substring(0, Math.min(replace.length(), 35));
				if (!replace.equals(transaction.getPurpose4())) {
					transaction.setPurpose4(replace);
					modified = true;
				}
			}
			return modified;
		}
	}
	@Override
	protected String getOrderType(String orderOrFileType, BankSettings bank) {
		// For H005 or newer protocols the order type is fixed to BTU and the given type becomes
		// the file format; older protocols use the given type as the order type and report no file
		// format.
		if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
			return "BTU";
		} else {
			return orderOrFileType;
		}
	}
	@Override
	protected String getFileFormat(String orderOrFileType, BankSettings bank) {
		if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
			return orderOrFileType;
		} else {
			return null;
		}
	}
	@Override
	public void print(BLDocument document, Locale locale, String orderType, SignedPayment signedPayment) throws PDFException {
		// With no signed payment the printer gets a null Send.
		Send send = (signedPayment != null) ? signedPayment.getSend() : null;
		(new DtazvPaymentPrinter(locale, CountriesLoader.getInstance(locale), orderType, send)).printPayment(document, payment, null);
	}
	@Override
	public void setEarliestExecutionDate(Date executionDate, BankSettings bank, PaymentProperties paymentProperties) {
		// Header and transaction dates are set together so that they stay equal; the bank settings
		// and properties are not consulted.
		payment.setExecutionDate(executionDate);
		payment.getTransactions().get(0).setExecutionDate(executionDate);
	}
	@Override
	public boolean isExecutionDateExceeded(PaymentProperties paymentProperties, String orderOrFileType) {
		// The date counts as exceeded once the current time passes the execution date plus one
		// day. For example, an execution date of the 10th at 00:00 is exceeded from the 11th at
		// 00:00. A missing date is never exceeded.
		if (payment.getExecutionDate() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(payment.getExecutionDate());
			cal.add(Calendar.DATE, 1);
			return (new Date()).after(cal.getTime());
		} else {
			return false;
		}
	}
	@Override
	public boolean isExecutionDateTooEarly(PaymentProperties paymentProperties) {
		// The date is too early while the current time is before the execution date minus 15 days,
		// the same offset getMaxExecutionDateOffset reports. For example, an execution date of the
		// 30th is too early until the 15th. A missing date is never too early.
		if (payment.getExecutionDate() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(payment.getExecutionDate());
			cal.add(Calendar.DATE, -15);
			return (new Date()).before(cal.getTime());
		} else {
			return false;
		}
	}
	@Override
	public String getCorrectionMessage(PaymentProperties paymentProperties, Locale locale) {
		return null;
	}
	@Override
	public int getMaxExecutionDateOffset(PaymentProperties paymentProperties) {
		return 15;
	}
	@Override
	public void correctPayment(OpenPayment vo, User user) {
		// nothing to do
	}
	@Override
	public DtazvOriginatorData buildOriginator(Tenant tenant) throws PaymentException {
		// Looks up the originator by name within the tenant. If there is none, a new one with
		// type, name and tenant is built in memory; this method does not store it. Contact, second
		// name, street and town are then taken from the file, overriding whatever the stored
		// originator supplied.
		PaymentOriginator paymentOriginator = PaymentOriginator.findOriginatorByName(PaymentType.DTAZV, payment.getOriginator(), tenant);
		if (paymentOriginator == null) {
			paymentOriginator = new PaymentOriginator();
			paymentOriginator.setPaymentType(PaymentType.DTAZV);
			paymentOriginator.setName(payment.getOriginator());
			paymentOriginator.setTenant(tenant);
		}
		DtazvOriginatorData dtazvOriginatorData = new DtazvOriginatorData();
		DTAZVTransaction transaction = payment.getTransactions().get(0);
		try {
			dtazvOriginatorData.setPaymentOriginator(paymentOriginator);
		} catch (IOException e) {
			throw new PaymentException("Failed to load DTAZV originator info!", e);
		}
		dtazvOriginatorData.setContact(transaction.getContact());
		dtazvOriginatorData.setName2(payment.getOriginator2());
		dtazvOriginatorData.setStreet(payment.getOriginator3());
		dtazvOriginatorData.setTown(payment.getOriginator4());
		return dtazvOriginatorData;
	}
	@Override
	public DtazvRecipientData buildRecipient(boolean forceNewRecipient, Integer recipientId, PaymentType paymentType, Tenant tenant,
			List<Tenant> admissibleTenants, boolean allowRecipientModification) throws PaymentException {
		if (paymentType != PaymentType.DTAZV) {
			throw new PaymentException("Invalid payment type for DTAZV recipients: " + paymentType.name());
		}
		DTAZVTransaction transaction = payment.getTransactions().get(0);
		PaymentRecipient paymentRecipient = null;
		// Unless a new recipient is forced, the recipient is looked up first by id within the
		// admissible tenants, then by name, account and BIC.
		if (!forceNewRecipient) {
			if (recipientId != null) {
				paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
			}
			if (paymentRecipient == null) {
				paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(Collections.singletonList(PaymentType.DTAZV), transaction.getRecipient(),
						getRecipientAccount(), transaction.getBic(), admissibleTenants);
			}
		}
		// An existing recipient that may not be modified produces null instead of recipient data.
		if (!allowRecipientModification && (paymentRecipient != null)) {
			return null;
		}
		// A new recipient gets the tenant and a display name that is unique for DTAZV recipients
		// of that tenant.
		if (paymentRecipient == null) {
			paymentRecipient = new PaymentRecipient();
			paymentRecipient.setTenant(tenant);
			paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(transaction.getRecipient(), PaymentType.DTAZV, tenant));
		}
		// Both new and existing recipients have these fields overwritten from the transaction.
		paymentRecipient.setPaymentType(PaymentType.DTAZV);
		paymentRecipient.setName(transaction.getRecipient());
		paymentRecipient.setAccountNumber(getRecipientAccount());
		paymentRecipient.setBankCode(transaction.getBic());
		paymentRecipient.setBankName(transaction.getBank());
		DtazvRecipientData dtazvRecipient = new DtazvRecipientData();
		try {
			dtazvRecipient.setPaymentRecipient(paymentRecipient);
		} catch (IOException e) {
			throw new PaymentException("Failed to load DTAZV recipient info!", e);
		}
		dtazvRecipient.setName2(transaction.getRecipient2());
		dtazvRecipient.setStreet(transaction.getRecipient3());
		dtazvRecipient.setTown(transaction.getRecipient4());
		dtazvRecipient.setCountry(transaction.getRecipientCountry());
		dtazvRecipient.setBankName2(transaction.getBank2());
		dtazvRecipient.setBankStreet(transaction.getBank3());
		dtazvRecipient.setBankTown(transaction.getBank4());
		dtazvRecipient.setBankCountry(transaction.getBankCountry());
		dtazvRecipient.setPurpose1(transaction.getPurpose());
		dtazvRecipient.setPurpose2(transaction.getPurpose2());
		dtazvRecipient.setPurpose3(transaction.getPurpose3());
		dtazvRecipient.setPurpose4(transaction.getPurpose4());
		// The fee type byte is stored as its decimal text, e.g. 0 becomes "0".
		dtazvRecipient.setFeeType(Byte.toString(transaction.getFeeType()));
		return dtazvRecipient;
	}
	@Override
	public byte[] buildPaymentData(BankSettings bank) throws PaymentException {
        // The stream is closed in finally. Reading the bytes afterwards still works, since closing
        // a ByteArrayOutputStream has no effect on its content.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
			payment.writeTo(new DTAWriter(baos));
		} catch (IOException e) {
			throw new PaymentException("Failed to write DTAZV payment information: " + e.getLocalizedMessage(), e);
		} finally {
	        try {
				baos.close();
			} catch (IOException e) {
				BLLoggerPlay.getLogger().logError("Failed to close stream!", e);
			}
		}
		return baos.toByteArray();
	}
	@Override
	public boolean updatePaymentAfterGeneration() {
		return false;
	}

	@Override
	public boolean checkRecipientAccount() {
		return true;
	}
	@Override
	protected DTAZVPayment loadPayment(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData) throws PaymentException {
		// Reads only the first payment record from the bytes, and gives null if there is none, as
		// readFrom does at the end of input.
		InputStream bais = new ByteArrayInputStream(rawPaymentData);
		try {
			return DTAZVPayment.readFrom(new DTAReader(bais));
		} catch (IOException e) {
			throw new PaymentException("Failed to read DTAZV payment data: " + e.getLocalizedMessage(), e);
		} finally {
			try {
				bais.close();
			} catch (IOException e) {
				BLLoggerPlay.getLogger().logError("Failed to close stream!", e);
			}
		}
	}
	@Override
	protected String loadReference(int sequenceNumber) {
		// Joins the file's sequential number with this handler's sequence number, e.g. 7 and 3
		// give "7/3".
		return payment.getSequentialNumber() + "/" + sequenceNumber;
	}

	@Override
	protected boolean internalResetReference() {
		return true;
	}
	@Override
	public PaymentTransferType.PmtType getPaymentType(PaymentTransferType.PmtType defaultType) {
		// Ignores the default type and always reports the DTAZV payment type.
		return DtazvApi.getPmtType();
	}
}
