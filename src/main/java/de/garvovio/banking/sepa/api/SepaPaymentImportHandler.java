package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.PaymentTypeUtil;
import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.SepaChecker;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PaymentImportHandler;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;
import de.garvovio.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

/**
 * Import payments from SEPA payment files. All accepted payments are passed to
 * createPayment(BankSettings, PaymentTransferType.PmtType,
 * SEPAPaymentData). The import files may contain
 * some transactions which can't be sent (e.g. foreign
 * currencies). These are filtered out before.
 */
public abstract class SepaPaymentImportHandler extends PaymentImportHandler {

	/**
	 * Creates a handler to import payments from SEPA files.
	 *
	 * @param logger
	 *            Used for logging
	 * @deprecated Use {@link #SepaPaymentImportHandler(BLLogger, Locale, boolean)}
	 *             instead
	 */
	@Deprecated
	public SepaPaymentImportHandler(final BLLogger logger) {
		super(logger, Locale.getDefault(), true);
	}

	/**
	 * Creates a handler to import payments from SEPA files.
	 *
	 * @param logger
	 *            Used for logging
	 * @param locale
	 *            Used for messages
	 *
	 * @deprecated Use {@link #SepaPaymentImportHandler(BLLogger, Locale, boolean)}
	 *             instead
	 */
	@Deprecated
	public SepaPaymentImportHandler(final BLLogger logger, final Locale locale) {
		super(logger, locale, true);
	}

	/**
	 * Creates a handler to import payments from SEPA files.
	 *
	 * @param logger
	 *            Used for logging
	 * @param locale
	 *            Used for messages
	 * @param importRecipient
	 *            Whether recipients are imported
	 */
	public SepaPaymentImportHandler(final BLLogger logger, final Locale locale, final boolean importRecipient) {
		super(logger, locale, importRecipient);
	}

	/**
	 * Reads the source from the passed input stream.
	 *
	 * @param source
	 *            Stream that contains the data source.
	 * @param bank
	 *            Used to load the accounts
	 * @param user
	 *            Logged in user.
	 * @throws SepaPaymentImportException
	 *             Error while importing.
	 */
	public final void readFrom(final InputStream source, final BankSettings bank,
			final PmtType pmtType, final User user)
					throws SepaPaymentImportException, SAXException, IOException {
		readFrom(source, bank, pmtType, user, false);
	}

	/**
	 * Reads the source from the passed input stream.
	 *
	 * @param source
	 *            Stream that contains the data source.
	 * @param bank
	 *            Used to load the accounts
	 * @param user
	 *            Logged in user.
	 * @param allowContainerFileImport
	 *            Defines if container files are allowed or not
	 * @throws SepaPaymentImportException
	 *             Error while importing.
	 */
	public final void readFrom(final InputStream source, final BankSettings bank,
			final PmtType pmtType, final User user, final boolean allowContainerFileImport)
					throws SepaPaymentImportException, SAXException, IOException {
		// Accounts are loaded before extraction, and loadBank matches every payment against this
		// list. An empty list rejects all payments as unknown originators.
		this.accounts = loadAccounts(user, bank, pmtType, PermissionsLoader.AccountType.IBAN);
		if (SepaApi.isCreditPmtType(pmtType)) {
			importPayments(GeneralSEPAExtractor.getPaymentsFromCCT(source, allowContainerFileImport), pmtType, user);
		} else {
			importPayments(GeneralSEPAExtractor.getDebitPayments(source, allowContainerFileImport), pmtType, user);
		}
	}

	protected abstract Account checkForReplaceAccount(List<Account> accounts, String bic, String iban);

	protected abstract void createPayment(BankSettings bank, PmtType pmtType, SEPAPaymentData paymentData)
			throws SepaPaymentImportException;

	/** Returns true, if all SEPA payments should be displayed as single bookings. */
	protected abstract boolean isDisplayAsSingleBooking();

	/** Returns true, if the salaries should be imported. */
	protected abstract boolean isImportSalaries();

	/**
	 * Checks if import of salary payments should be override; tests if import of
	 * salary payments is allowed or not
	 */
	protected abstract boolean checkForOverrideImportSalaries();

	private void importPayments(final List<SEPAPaymentData> paymentFile, final PmtType selectedPmtType,
			final User user) throws SepaPaymentImportException {
		final boolean allowUnrestrictedRecipientRecording = PreferenceUtil
				.allowUnrestrictedRecipientRecording(user);
		final boolean useMandateAdministration = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
				.getBoolean(PreferenceConstants.USE_MANDATE_ADMISTRATION);
		final boolean displayAsSingleBooking = isDisplayAsSingleBooking();
		// This is not final. Once the override check allows salaries, later salary payments in the
		// same file pass without asking again. While the check refuses, it is asked again for each
		// salary payment.
		boolean importSalaries = isImportSalaries();
		final String selectedPmtTypeName = PaymentTypeUtil.getUniquePaymentName(this.locale, selectedPmtType);
		for (final SEPAPaymentData payment : paymentFile) {
			// The bank must be resolved first, because every preference read below is scoped to
			// its tenant.
			final BankSettings bankData = loadBank(payment);
			if (bankData == null) {
				this.logger.logInfo("Originator account not found - IBAN: " + payment.getOriginatorIban());
				addIgnoredPayment(
						BankingApiMessages.getString(this.locale, "GeneralMessages.unknownOriginatorAccount", //$NON-NLS-1$
								IbanUtil.formatIfIBAN(payment.getOriginatorIban())));
				continue;
			}
			// The type derived from the payment can differ from the selection. It decides
			// permissions and the FCT service-level rule, but createPayment still receives the
			// selected type.
			final PmtType pmtType = SepaApi.getPmtType(payment, selectedPmtType, bankData.getCountryCode());
			if (!isSuitablePmtType(pmtType, payment, selectedPmtType, selectedPmtTypeName)) {
				continue;
			}
			final Tenant tenant = bankData.getTenant();
			final DatabasePreferenceStore paymentsPreferences = new DatabasePreferenceStore(
					Preference.ApplicationId.PAYMENTS, user, tenant);
			final boolean allowOriginatorRecording = paymentsPreferences.getBoolean(
					de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
			final boolean checkPermissions = paymentsPreferences.getBoolean(
					de.garvovio.banking.payments.core.PreferenceConstants.CHECK_PERMISSION_FOR_PAYMENT_RECORDING);
			final DatabasePreferenceStore sepaPreferences = new DatabasePreferenceStore(
					Preference.ApplicationId.SEPA, user, tenant);
			final boolean allowForeignCurrencies = sepaPreferences
					.getBoolean(PreferenceConstants.ALLOW_FOREIGN_CURRENCIES);
			if (checkPermissions) {
				final Account originatorAccount = loadOriginatorAccount(bankData, payment.getOriginatorIban(),
						payment.getCurrency().getCurrencyCode());
				// Banks on H005 or newer are checked by BTF, older ones by order type.
				final String orderTypeOrBtf = BankUtils.isProtocolH005OrNewer(bankData.getProtocolVersion())
						? SendParameters.getBTF(bankData, pmtType)
						: SendParameters.getOrderType(bankData, pmtType);
				// The payment is dropped if no originator account is found or no permitted order
				// type exists for it.
				if ((originatorAccount == null) || new PermissionsLoader(user)
						.getAccountOrderTypes(originatorAccount, new String[] { orderTypeOrBtf }).isEmpty()) {
					final String iban = IbanUtil.formatIfIBAN(payment.getOriginatorIban());
					this.logger.logInfo(
							"No permission for originator account " + iban + " or for order type " + orderTypeOrBtf);
					addIgnoredPayment(
							BankingApiMessages.getString(this.locale, "GeneralMessages.noPermissionForAccountOrOrderType", //$NON-NLS-1$
									orderTypeOrBtf, iban));
					continue;
				}
			}
			// Currency filtering, single booking and the expected service level depend on the
			// default type of the selection, not on the derived type.
			final PmtType defaultPmtType = SendParameters.getDefaultPmtType(selectedPmtType);
			// Only for these default types are non-EUR payments dropped, unless the preference
			// allows foreign currencies. Single booking is applied only for these types too.
			if (PmtType.SEPA_TRANSFER.equals(defaultPmtType)
					|| PmtType.SEPA_URGENT_TRANSFER.equals(defaultPmtType)
					|| PmtType.SEPA_INSTANT_TRANSFER.equals(defaultPmtType)
					|| PmtType.SEPA_CORE_DIRECT_DEBIT.equals(defaultPmtType)
					|| PmtType.SEPA_B2B_DIRECT_DEBIT.equals(defaultPmtType)) {
				// SEPA payments with foreign currencies are only imported if allowed by preference
				if (!allowForeignCurrencies && !"EUR".equals(payment.getCurrency().getCurrencyCode())) {
					addIgnoredPayment(SepaApiMessages.getString(this.locale, "import.onlyineur",
							payment.getCurrency().getCurrencyCode()));
					this.logger.logInfo(
							"No import of SEPA payment with currency = " + payment.getCurrency().getCurrencyCode());
					continue;
				}
				if (displayAsSingleBooking) {
					payment.setDisplayAsSingleBooking(true);
				}
			}
			if (!importSalaries
					&& SEPAUtil.isSalaryPayment(payment.getPaymentCategory(), payment.getPurposeCode())) {
				importSalaries = checkForOverrideImportSalaries();
				if (!importSalaries) {
					addIgnoredPayment(SepaApiMessages.getString(this.locale, "import.nosalarypayments"));
					this.logger.logInfo(
							"Found salary payment in import file, ignored it because import of salary payments is deactivated!");
					continue;
				}
			}
			// A derived FCT type always ends with no service level. Other types get the level
			// expected for the selection's default type. Where no level is expected, the payment's
			// own level is left unchanged.
			if (PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(pmtType)) {
				// FCT payments carry no service level
				if (payment.getServiceLevel() != null) {
					this.logger.logInfo("Corrected service level for payment of type " + pmtType
							+ " from '" + payment.getServiceLevel() + "' to NULL");
					payment.setServiceLevel(null);
				}
			} else {
				// Correct service level to the one expected for the payment type
				final String expectedServiceLevel = SepaChecker.getExpectedServiceLevel(defaultPmtType);
				if ((expectedServiceLevel != null) && !expectedServiceLevel.equals(payment.getServiceLevel())) {
					this.logger.logInfo("Corrected service level for payment of type " + defaultPmtType
							+ " from '" + payment.getServiceLevel() + "' to " + expectedServiceLevel);
					payment.setServiceLevel(expectedServiceLevel);
				}
			}
			// The mandate comparison runs only for debits under mandate administration, and only
			// when recipients are not imported with the payment.
			if (!payment.isCredit() && useMandateAdministration) {
				// Check if a mandate with the same mandate ID but different data is already registered
				if (!this.importRecipient && mandateWithDifferentDataExists(payment, bankData)) {
					continue;
				}
			}
			if (!allowUnrestrictedRecipientRecording) {
				// Debits under mandate administration must match a known mandate recipient. All
				// other payments must match a SEPA recipient.
				final PaymentType paymentType = (useMandateAdministration && !payment.isCredit())
						? PaymentType.MANDATE
						: PaymentType.SEPA;
				final PaymentRecipient recipient = PaymentRecipient.findRecipientByAccountInfo(paymentType,
						payment.getRecipient(), payment.getRecipientIban(), payment.getRecipientBic(),
						bankData.getTenant());
				if (recipient == null) {
					addIgnoredPayment(BankingApiMessages.getString(this.locale,
							"GeneralMessages.unknownRecipient", payment.getRecipient())); //$NON-NLS-1$
					this.logger.logInfo("Ignored SEPA payment as the recipient " + payment.getRecipient()
							+ "is unknown!");
					continue;
				}
			}
			if (!allowOriginatorRecording) {
				final PaymentType paymentType = (useMandateAdministration && !payment.isCredit())
						? PaymentType.MANDATE
						: PaymentType.SEPA;
				final PaymentOriginator originator = PaymentOriginator.findOriginatorByName(paymentType,
						payment.getOriginator(), bankData.getTenant());
				if (originator == null) {
					addIgnoredPayment(BankingApiMessages.getString(this.locale,
							"GeneralMessages.unknownOriginator", payment.getOriginator())); //$NON-NLS-1$
					this.logger.logInfo("Ignored SEPA payment as the originator " + payment.getOriginator()
							+ "is unknown!");
					continue;
				}
			}
			// Reached only after every check above passed. The payment may have been altered on
			// the way: BIC, IBAN, account currency, service level or single booking.
			createPayment(bankData, selectedPmtType, payment);
		}
	}

	/**
	 * Checks if all data of the mandate is equal with the import payment data
	 *
	 * @param payment
	 *            The payment data from the import file
	 * @param bankData
	 *            The bank data of the importing data
	 * @return true if for the mandate ID an entry was found with
	 *         different mandate data
	 */
	private boolean mandateWithDifferentDataExists(final SEPAPaymentData payment, final BankSettings bankData) {
		// A blank or null mandate ID counts as no conflict, and so does the absence of a
		// non-historic mandate with that ID.
		final String id = StringUtils.checkNullAndTrim(payment.getMandateId());
		if (id.length() > 0) {
			// 01) Find the non-historic mandate with this mandate ID
			final PaymentRecipient recipient = PaymentRecipient.findNonHistoricSepaMandateByMandateId(id,
					bankData.getTenant());
			if (recipient != null) {
				try {
					// 02) Compare the stored mandate data with the payment data
					final SepaMandateData mandateData = new SepaMandateData();
					mandateData.setPaymentRecipient(recipient);
					final String mandateInDb = mandateData.getMandateRepresentation();
					final String mandate = SepaMandateData.getMandateRepresentation(payment);
					// Mandates are compared by their full string representation, so any single
					// differing field rejects the payment.
					if (!mandateInDb.equals(mandate)) {
						final String debtor = StringUtils.checkNullAndTrim(payment.getRecipient());
						final String msg1 = "Direct debit with debtor " + debtor + " and mandateId " + id //$NON-NLS-1$//$NON-NLS-2$
								+ " was not imported: "; //$NON-NLS-1$
						final String msg2 = "Mandate in payment " + mandate + " differs from existing mandate " //$NON-NLS-1$ //$NON-NLS-2$
								+ mandateInDb;
						final String msg = msg1 + msg2;
						addIgnoredPayment(msg);
						this.logger.logInfo(msg);
						return true;
					}
				} catch (final Exception e) {
					// A mandate that fails to load is only logged and treated as no conflict, so
					// the payment is still imported.
					this.logger.logError("Mandate with ID " + id //$NON-NLS-1$
							+ " and pmt_recipient.id = " + recipient.getId() //$NON-NLS-1$
							+ " cound not be loaded", e); //$NON-NLS-1$
				}
			}
		}
		return false;
	}

	private boolean isSuitablePmtType(final PmtType pmtType, final SEPAPaymentData payment,
			final PmtType selectedPmtType, final String selectedPmtTypeName) {
		// The derived type is accepted if it equals the selection. It is also accepted if the
		// selection is its own default type and the derived type maps to it as default. A selected
		// non-default type accepts only an exact match.
		final boolean isSelectedDefaultPmtType = selectedPmtType
				.equals(SendParameters.getDefaultPmtType(selectedPmtType));
		if (!selectedPmtType.equals(pmtType)
				&& (!isSelectedDefaultPmtType
						|| !selectedPmtType.equals(SendParameters.getDefaultPmtType(pmtType)))) {
			final String bundleKey = SepaApi.isDebitPmtType(selectedPmtType)
					? "import.noSuitableDebitPmtType" //$NON-NLS-1$
					: "import.noSuitableCreditPmtType"; //$NON-NLS-1$
			final String msg = SepaApiMessages.getString(this.locale, bundleKey, payment.getRecipient(),
					PaymentTypeUtil.getUniquePaymentName(this.locale, pmtType), selectedPmtTypeName);
			this.logger.logInfo(msg);
			addIgnoredPayment(msg);
			return false;
		}
		return true;
	}

	private BankSettings loadBank(final SEPAPaymentData payment) {
		// With no accounts loaded, the replacement check is skipped as well.
		if ((this.accounts == null) || this.accounts.isEmpty()) {
			return null;
		}
		for (final Account account : this.accounts) {
			// The first account with exactly this IBAN wins, and its BIC overwrites the one in the
			// payment.
			if ((account.getIban() != null) && account.getIban().equals(payment.getOriginatorIban())) {
				payment.setOriginatorBic(account.getBic());
				return account.getBank();
			}
		}
		// No account found, so check for a replacement account
		final Account replaceAccount = checkForReplaceAccount(this.accounts, payment.getOriginatorBic(),
				payment.getOriginatorIban());
		// A replacement account rewrites the payment's BIC, IBAN and account currency. Every later
		// check and createPayment see the replacement values.
		if (replaceAccount != null) {
			payment.setOriginatorBic(replaceAccount.getBic());
			payment.setOriginatorIban(replaceAccount.getIban());
			payment.setAccountCurrency(Currency.getInstance(replaceAccount.getCurrency()));
			return replaceAccount.getBank();
		}
		return null;
	}

	/**
	 * Loads an account of the given bank by its IBAN. It first
	 * looks for an account with the given currency and
	 * second, if no account was found, for an account with the IBAN
	 * regardless of the currency.
	 *
	 * @param bankData
	 *            BankSettings of the account which should be loaded.
	 * @param iban
	 *            IBAN of the account.
	 * @param currency
	 *            Currency code of the account.
	 * @return Account if one could be found, null else.
	 */
	private Account loadOriginatorAccount(final BankSettings bankData, final String iban, final String currency) {
		Account account = Account.findAccountByIban(bankData, iban, currency);
		if (account == null) {
			// Try again without currency
			account = Account.findAccountByIban(bankData, iban, null);
		}
		return account;
	}

}
