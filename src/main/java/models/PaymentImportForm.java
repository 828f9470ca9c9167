/*
 * Holds the payment-file import form bound from a request and carries one import from checking to
 * saving. validate parses the context and payment types, resolves the bank (by id or, for SEPA
 * types, by detecting it from the file), the target folder and the periodic parameters, and stores
 * derived state such as pmtType, paymentFolder and the address-book flags in fields.
 * importPaymentFile then opens the file, read directly or decrypted when orderIds is set, and
 * passes it to a format-specific inner import handler (SEPA, foreign SEPA, DTAZV, MT101, or the
 * periodic zip import). The handler callbacks turn each record into an open payment, template or
 * periodic payment, and collect recipients, originators, skip messages and a skip count in shared
 * fields. savePayment writes the collected payments and address data in one transaction, while
 * prepareForCsv only picks a conversion handler and converter format for CSV uploads.
 */
package models;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.sepa.SepaSchemeHandler;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.ConverterFormat.Type;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.PeriodicPayment.ExecutionInterval;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.dta.api.DtazvImportHandler;
import de.garvovio.banking.dta.api.DtazvPaymentConversionHandler;
import de.garvovio.banking.mt101.api.MT101Api;
import de.garvovio.banking.mt101.api.MT101PaymentConversionHandler;
import de.garvovio.banking.mt101.api.MT101PaymentImportHandler;
import de.garvovio.banking.payments.api.PaymentConversionHandler;
import de.garvovio.banking.payments.api.PaymentConversionHandler2;
import de.garvovio.banking.payments.api.PeriodicPaymentImport;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.sepa.api.SepaPaymentConversionHandler;
import de.garvovio.banking.sepa.api.SepaPaymentConversionHandler2;
import de.garvovio.banking.sepa.api.SepaPaymentImportException;
import de.garvovio.banking.sepa.api.SepaPaymentImportHandler;
import de.garvovio.banking.sepa.api.SepaSendFileDetector;
import de.garvovio.banking.transfer.api.SendFileAutoDetectException;
import de.garvovio.banking.transfer.api.SendFileDetector;
import de.garvovio.banking.transfer.api.SendFileDetector.Result;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPALocalInstrument;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.util.BLLogger;

import io.ebean.Transaction;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import models.payments.DtazvPaymentHandler;
import models.payments.Mt101PaymentHandler;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentImportOriginatorAndRecipientHandler;
import models.payments.SepaPaymentHandler;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Form class for importing payment files.
 */
public final class PaymentImportForm {

    /** Constant for general file type. */
    public static final String FILE_TYPE_GENERAL = "GENERAL_FILE";
    /** Constant for CSV file type. */
    public static final String FILE_TYPE_CSV = "CSV_FILE";

    /** Bank id: a negative value means automatic bank detection for SEPA files */
    @Constraints.Required
    public Integer bankId;

    /** Name of the payment type for general files */
    public String pmtTypeName;
    /**
     * Payment type name used instead of pmtTypeName when fileFormat is FILE_TYPE_CSV; validate
     * parses whichever field matches the chosen format into pmtType.
     */
    public String pmtTypeNameCsv;
    /** Possible context types for saving imported payments */
    public String paymentContextTypeName;
    /** Flag for reading periodic payment parameters from file */
    public boolean readPeriodicParametersFromFile;

    /** Id of the folder to save new payments to */
    public Integer folderId;
    /** File type (general or CSV file) */
    public String fileFormat = FILE_TYPE_GENERAL;
    /** Encoding for CSV file */
    public String encoding;
    /** Save recipient data in address book */
    public boolean saveRecipient;
    /** Save originator in address book */
    public boolean saveOriginator;
    /** Display SEPA payments as single booking */
    public boolean sepaSingleBooking;
    /** Template name: only required when saving payment as template */
    public String templateName;
    /** Properties of periodic payment with interval */
    public Date firstExecution = new Date();
    /**
     * Previous, next and last execution and the interval are copied onto each periodic payment
     * built by the file-format handlers through setPeriodicParameters. validate checks
     * nextExecution and executionInterval only for the periodic context with
     * readPeriodicParametersFromFile off. The interval defaults to the MONTHLY constant name and
     * must stay a valid ExecutionInterval name.
     */
    public Date previousExecution;
    public Date nextExecution;
    public Date lastExecution;
    public String executionInterval = ExecutionInterval.MONTHLY.name();
    public Integer executionCount = 0;

    /**
     * One instance per form, so its duplicate checks cover all records of one import; the entries
     * collected here are persisted only by savePayment.
     */
    private final PaymentImportOriginatorAndRecipientHandler originatorAndRecipientHandler = new PaymentImportOriginatorAndRecipientHandler();
    /**
     * Incremented for every skipped record, including those without a message, so it can exceed
     * the number of entries in importErrors; nothing in this class resets it.
     */
    private int ignoredPayments;
    /**
     * Only the list for the chosen context type is filled, and each is created on first use, so
     * null means no payment of that kind was produced.
     */
    private List<OpenPayment> openPayments;
    private List<PaymentTemplate> paymentTemplates;
    private List<PeriodicPayment> periodicPayments;
    /**
     * Older and newer conversion handler interfaces; importPaymentFile and prepareForCsv set one
     * or the other depending on the payment type, and callers read them through the getters.
     */
    private PaymentConversionHandler<?> paymentConversionHandler;
    private PaymentConversionHandler2<?> paymentConversionHandler2;
    /**
     * Filled by prepareForCsv from the first handler that reports it can handle the file; stays
     * null otherwise.
     */
    private ConverterFormat converterFormat;
    /** Order ids: if given, the file is read as encrypted file */
    public String orderIds;
    /**
     * Assigned only in validate, so imported payments go into a folder only when validate ran on
     * this same instance before importPaymentFile.
     */
    private PaymentFolder paymentFolder;
    /**
     * Set of skip messages created on first use; identical messages are kept once.
     * importPaymentFile copies it into the caller's set.
     */
    private Set<String> importErrors;

    /**
     * Set by validate from pmtTypeName or pmtTypeNameCsv, or replaced by the override passed to
     * importPaymentFile; it drives both bank detection and the choice of import branch.
     */
    private PmtType pmtType;

    /**
     * Get the displayable list of the payment context types.
     * @param messages   Messages for UI.
     * @return   Context types.
     */
    @SuppressWarnings("unchecked")
    public static Seq<Tuple2<String, String>> getSelectablePaymentContextTypes(Messages messages) {
        // Each pair holds the enum constant name, which the form posts back and validate parses
        // with valueOf, and the label looked up under "payment.contexttype." plus that name, for
        // example "payment.contexttype.OPEN_PAYMENT".
        List<Tuple2<String, String>> result = new ArrayList<>();
        result.add(new Tuple2<>(PaymentContextType.OPEN_PAYMENT.name(), messages.at("payment.contexttype." + PaymentContextType.OPEN_PAYMENT.name())));
        result.add(new Tuple2<>(PaymentContextType.PAYMENT_TEMPLATE.name(), messages.at("payment.contexttype." + PaymentContextType.PAYMENT_TEMPLATE.name())));
        result.add(new Tuple2<>(PaymentContextType.PERIODIC_PAYMENT.name(), messages.at("payment.contexttype." + PaymentContextType.PERIODIC_PAYMENT.name())));
        return Scala.toSeq(result);
    }

    /**
     * Get the displayable list of the file types.
     * @param messages   Messages for UI.
     * @return   File types.
     */
    public static Seq<Tuple2<String, String>> getFileFormatTypes(Messages messages) {
        // Keys are the two file type constants that validate compares against fileFormat; labels
        // come from the message bundle.
        List<Tuple2<String, String>> result = new ArrayList<>();
        result.add(Scala.Tuple(FILE_TYPE_GENERAL, messages.at("openpayments.import.file")));
        result.add(Scala.Tuple(FILE_TYPE_CSV, messages.at("openpayments.import.csv")));
        return Scala.toSeq(result);
    }

    /**
     * Validate form.
     * @param form       Payment import form.
     * @param messages   Messages for UI.
     * @param file       File to import.
     * @param user       The current user.
     * @return   Payment import form (valid or invalid).
     */
    public Form<PaymentImportForm> validate(Form<PaymentImportForm> form, Messages messages, File file, User user) {
        PaymentContextType paymentContextType;
        try {
            // An unknown name becomes a field error instead of an exception; every later check
            // depends on the parsed context type.
            paymentContextType = PaymentContextType.valueOf(paymentContextTypeName);
        }
        catch (IllegalArgumentException e) {
            return form.withError("paymentContextTypeName", messages.at("error.invalid"));
        }
        final boolean isCsv = FILE_TYPE_CSV.equals(fileFormat);
        // With orderIds set the file is read as encrypted, so neither the payment type nor the
        // uploaded file is checked here and pmtType keeps whatever value it already had.
        if (orderIds == null || orderIds.isEmpty()) {
            try {
                // The CSV upload posts its own payment-type field, so the field read depends on
                // fileFormat; an invalid value is reported on pmtTypeName in both cases.
                if (isCsv) {
                    pmtType = PmtType.valueOf(pmtTypeNameCsv);
                }
                else {
                    pmtType = PmtType.valueOf(pmtTypeName);
                }
            }
            catch (IllegalArgumentException e) {
                return form.withError("pmtTypeName", messages.at("error.invalid"));
            }
        }
        // Without orderIds the upload must exist, be a regular file and contain at least one byte.
        if ((orderIds == null || orderIds.isEmpty()) && (file == null || !file.isFile() || file.length() == 0)) {
            return form.withError("import_payment_file", messages.at("error.required"));
        }
        BankSettings bank;
        // A null or negative bankId requests automatic detection, which is attempted only for SEPA
        // credit, debit and foreign types; for any other type bank stays null and no error is
        // raised.
        if (bankId == null || bankId < 0) {
            bank = null;
            final boolean isSepaFile = SepaApi.isCreditPmtType(pmtType) || SepaApi.isDebitPmtType(pmtType) || SepaApi.isForeignPayment(pmtType);
            if (isSepaFile) {
                try {
                    final SendFileDetector sepaFileDetector = new SepaSendFileDetector();
                    // Detection maps each candidate bank to transfer types; a null or empty map
                    // means no configured bank fits the file.
                    final Result detectionResult = sepaFileDetector.detect(file, user);
                    final var bankTransferTypeMap = detectionResult.getBankTransferTypeMap();
                    if (bankTransferTypeMap == null || bankTransferTypeMap.isEmpty()) {
                        BLLoggerPlay.error("No bank detected!");
                        return form.withError("bankId", messages.at("general.invalidbank"));
                    }
                    final List<BankSettings> possibleBanks = new ArrayList<BankSettings>(bankTransferTypeMap.keySet());
                    // Only a single match is accepted; with two or more candidates the form
                    // returns the hint asking the user to select the bank explicitly.
                    if (possibleBanks.size() > 1) {
                        return form.withError("bankId", messages.at("sent.send.selectbank.info"));
                    }
                    bank = possibleBanks.getFirst();
                }
                catch (SendFileAutoDetectException e) {
                    BLLoggerPlay.error("Failed to take over uploaded file from user " + user.getName(), e);
                }
            }
        }
        else {
            // The bank is looked up among those of this user; an unknown id, or one belonging to
            // someone else, yields null and a field error.
            bank = BankSettings.getByIdAndUser(bankId, user);
            if (bank == null) {
                return form.withError("bankId", messages.at("general.invalidbank"));
            }
        }
        // Folder errors are added without returning, so later checks still run and may add more
        // errors. A folder that exists but belongs to another tenant than the bank is rejected;
        // with no bank the tenant comparison is skipped.
        if (folderId != null && folderId >= 0) {
            paymentFolder = PaymentFolder.findById(folderId, user);
            if (paymentFolder == null) {
                form = form.withError("folderId", messages.at("error.invalid"));
            }
            else if (bank != null && !bank.getTenant().equals(paymentFolder.getTenant())) {
                form = form.withError("folderId", messages.at("error.invalid"));
            }
        }
        if (paymentContextType == PaymentContextType.PAYMENT_TEMPLATE) {
            if (templateName == null || templateName.isEmpty()) {
                return form.withError("templateName", messages.at("error.required"));
            }
            // template names are limited to 80 characters
            if (templateName.length() > 80) {
                // The message argument is the excess length: a 95-character name reports 15.
                return form.withError("templateName", messages.at("error.tooLong", templateName.length() - 80));
            }
        }
        // Periodic parameters come from the form only when they are not read from the file, so
        // only then are they checked here.
        if (paymentContextType == PaymentContextType.PERIODIC_PAYMENT && !readPeriodicParametersFromFile) {
            if (firstExecution == null) {
                form = form.withError("firstExecution", "error.required");
            }
            // The calendar is set to midnight today, so a next execution dated today passes and
            // one dated yesterday gets error.invalid.
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (nextExecution == null) {
                form = form.withError("nextExecution", "error.required");
            }
            else if (nextExecution.before(cal.getTime())) {
                form = form.withError("nextExecution", "error.invalid");
            }
            if (executionInterval == null) {
                form = form.withError("executionInterval", "error.required");
            }
            else {
                PeriodicPayment.ExecutionInterval.valueOf(executionInterval);
            }
        }
        // Originator recording stays on only if both the checkbox and the payments preference
        // allow it.
        final DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
        saveOriginator &= preferenceStore.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
        // When recipient recording is disabled the flag is forced off; otherwise the user's choice
        // is stored as a preference for later imports.
        if (PreferenceUtil.disableRecipientRecording(user)) {
            saveRecipient = false;
        }
        else {
            new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).setValue(PreferenceConstants.SAVE_RECIPIENT, saveRecipient);
        }
        // The returned form carries any accumulated field errors; the caller has to inspect it for
        // errors.
        return form;
    }

    /**
     * Import file with open payments.
     * @param messages      Messages for UI.
     * @param file          File to import.
     * @param user          User to import.
     * @param paymentTypeFromEDS   Payment type overriding the form value, may be null.
     * @param bankIdFromEDS        Bank id overriding the form value, may be null.
     * @param errorMessages        Receives the import errors.
     * @throws Exception If the import fails.
     */
    public void importPaymentFile(Messages messages, File file, User user, PmtType paymentTypeFromEDS, Integer bankIdFromEDS, Set<String> errorMessages) throws Exception {
        // The context type is parsed again here, so a name that failed validate throws at this
        // point. Overrides from the caller replace pmtType and bankId on this instance before
        // anything below reads them.
        final PaymentContextType paymentContextType = PaymentContextType.valueOf(paymentContextTypeName);
        if (paymentTypeFromEDS != null) {
            this.pmtType = paymentTypeFromEDS;
        }
        if (bankIdFromEDS != null) {
            this.bankId = bankIdFromEDS;
        }

        // Unlike validate, no detection result is kept: a null or negative id leaves bank null for
        // the whole import.
        final BankSettings bank;
        if (bankId != null && bankId >= 0) {
            bank = BankSettings.getByIdAndUser(bankId, user);
        }
        else {
            bank = null;
        }
        final InputStream fileInputStream;
        // Without orderIds the upload is read directly; with them the file is opened through
        // EncryptData. The finally block closes the stream whichever branch runs or throws.
        if (orderIds == null || orderIds.isEmpty()) {
            fileInputStream = Files.newInputStream(file.toPath());
        }
        else {
            fileInputStream = EncryptData.getInstance().openInputStream(file);
        }
        try {
        final boolean isSepaFile = SepaApi.isCreditPmtType(pmtType) || SepaApi.isDebitPmtType(pmtType) || SepaApi.isForeignPayment(pmtType);
        // For SEPA types without a bank, detection runs only to reject files matching no bank or
        // several banks with a localized exception; bank itself stays null. A detection exception
        // is only logged.
        if (isSepaFile && bank == null) {
            try {
                final SendFileDetector sepaFileDetector = new SepaSendFileDetector();
                final Result detectionResult = sepaFileDetector.detect(file, user);
                final var bankTransferTypeMap = detectionResult.getBankTransferTypeMap();
                if (bankTransferTypeMap == null || bankTransferTypeMap.isEmpty()) {
                    BLLoggerPlay.error("No bank detected!");
                    throw new Exception(messages.at("general.invalidbank"));
                }
                final List<BankSettings> possibleBanks = new ArrayList<BankSettings>(bankTransferTypeMap.keySet());
                if (possibleBanks.size() > 1) {
                    throw new Exception(messages.at("sent.send.selectbank.info.error"));
                }
            }
            catch (SendFileAutoDetectException e) {
                BLLoggerPlay.error("Failed to take over uploaded file from user " + user.getName(), e);
            }
        }
        // Branch order matters: reading periodic parameters from the file takes precedence over
        // the payment type, and foreign SEPA is tested before plain credit or debit so it gets the
        // international handler and the foreign flag.
        if (paymentContextType == PaymentContextType.PERIODIC_PAYMENT && readPeriodicParametersFromFile) {
            final MyPeriodicPaymentImport periodicPaymentImport = new MyPeriodicPaymentImport(BLLoggerPlay.getLogger(), user);
            // This import reads the file by itself instead of the opened stream and fills
            // periodicPayments through storePayments.
            periodicPaymentImport.importFromZipFile(file);
        }
        else if (SepaApi.isForeignPayment(pmtType)) {
            // The conversion handler is only stored for retrieval through the getter; the records
            // are read by the inner handler, whose callbacks fill this form's lists and counters.
            paymentConversionHandler2 = new SepaPaymentConversionHandler2(SepaSchemeHandler.getSepaVersion(bank, pmtType),
                    Type.PAIN_001_INTERNATIONAL, BLLoggerPlay.getLogger(), file);
            new MySepaPaymentImportHandler(user, paymentContextType, messages, true).readFrom(fileInputStream, bank, pmtType, user);
        }
        else if (SepaApi.isCreditPmtType(pmtType) || SepaApi.isDebitPmtType(pmtType)) {
            // Credit versus debit sets the direction passed to the conversion handler; the inner
            // handler is created without the foreign flag.
            final boolean isCredit = SepaApi.isCreditPmtType(pmtType);
            paymentConversionHandler = new SepaPaymentConversionHandler(SepaSchemeHandler.getSepaVersion(bank, pmtType),
                    isCredit, BLLoggerPlay.getLogger(), file);
            new MySepaPaymentImportHandler(user, paymentContextType, messages, false).readFrom(fileInputStream, bank, pmtType, user);
        }
        else if (DtazvApi.isDtazvPmtType(pmtType)) {
            paymentConversionHandler = new DtazvPaymentConversionHandler(BLLoggerPlay.getLogger(), file);
            new MyDtazvPaymentImportHandler(paymentContextType, messages).readFrom(fileInputStream, bank, pmtType, user);
        }
        else if (MT101Api.isMt101PmtType(pmtType)) {
            paymentConversionHandler2 = new MT101PaymentConversionHandler(BLLoggerPlay.getLogger(), file);
            new MyMt101PaymentImportHandler(paymentContextType, messages).readFrom(fileInputStream, bank, pmtType, user);
        }
        else {
            // Any payment type outside SEPA, DTAZV and MT101 aborts with the localized invalid
            // message.
            throw new Exception(messages.at("error.invalid"));
        }
        //errors
        if (this.importErrors != null) {
            errorMessages.addAll(this.importErrors);
        }
        }
        finally {
            if (fileInputStream != null) fileInputStream.close();
        }
    }

    /**
     * Determine the converter format for CSV files.
     * @param file    File to import.
     * @param user    User to import.
     */
    public void prepareForCsv(File file, User user) {
        // Same bank lookup as the import: a null or negative id gives no bank, which is then
        // passed to the SEPA version lookup.
        final BankSettings bank;
        if (bankId != null && bankId >= 0) {
            bank = BankSettings.getByIdAndUser(bankId, user);
        }
        else {
            bank = null;
        }
        // Each SEPA variant uses the newer handler with a matching converter type, foreign first;
        // DTAZV is the only type set on the older handler interface.
        if (SepaApi.isForeignPayment(pmtType)) {
            paymentConversionHandler2 = new SepaPaymentConversionHandler2(SepaSchemeHandler.getSepaVersion(bank, pmtType),
                    Type.PAIN_001_INTERNATIONAL, BLLoggerPlay.getLogger(), file);
        }
        else if (SepaApi.isCreditPmtType(pmtType)) {
            paymentConversionHandler2 = new SepaPaymentConversionHandler2(SepaSchemeHandler.getSepaVersion(bank, pmtType),
                    Type.SEPA_CREDIT, BLLoggerPlay.getLogger(), file);
        }
        else if (SepaApi.isDebitPmtType(pmtType)) {
            paymentConversionHandler2 = new SepaPaymentConversionHandler2(SepaSchemeHandler.getSepaVersion(bank, pmtType),
                    Type.SEPA_DEBIT, BLLoggerPlay.getLogger(), file);
        }
        else    // DTAZV
        if (DtazvApi.isDtazvPmtType(pmtType)) {
            paymentConversionHandler = new DtazvPaymentConversionHandler(BLLoggerPlay.getLogger(), file);
        }
        else if (MT101Api.isMt101PmtType(pmtType)) {
            paymentConversionHandler2 = new MT101PaymentConversionHandler(BLLoggerPlay.getLogger(), file);
        }
        // The older handler wins when it is set and can handle the file; if neither handler can,
        // converterFormat keeps its previous value.
        if (paymentConversionHandler != null && paymentConversionHandler.canHandle()) {
            converterFormat = paymentConversionHandler.getConverterFormat(user);
        }
        else if (paymentConversionHandler2 != null && paymentConversionHandler2.canHandle()) {
            converterFormat = paymentConversionHandler2.getConverterFormat(user);
        }
    }

    /**
     * Save payments and referenced originator and recipient data.
     * @param user  User to save for.
     * @return   Number of saved payments.
     */
    public int savePayment(User user) {
        // All saves share one transaction; if a save throws before commit, closing the resource
        // ends the transaction without committing any of them.
        try (final Transaction t = DB.beginTransaction()) {
            int result = 0;
            // Only the first non-null list, in the order open payments, templates, periodic
            // payments, is saved. The result counts saved payments, so three imported open
            // payments return 3; address-book entries are not counted.
            if (openPayments != null) {
                for (OpenPayment openPayment : openPayments) {
                    openPayment.save(user, false);
                    result++;
                }
            }
            else if (paymentTemplates != null) {
                for (PaymentTemplate paymentTemplate : paymentTemplates) {
                    paymentTemplate.save();
                    result++;
                }
            }
            else if (periodicPayments != null) {
                for (PeriodicPayment periodicPayment : periodicPayments) {
                    periodicPayment.save(user, false);
                    result++;
                }
            }
            // Recipients and originators collected during the import are written in the same
            // transaction as the payments.
            originatorAndRecipientHandler.save(user);
            t.commit();
            return result;
        }
    }

    /**
     * Get the number of ignored payments during import.
     * @return   Number of ignored payments.
     */
    public int getIgnoredPayments() {
        return ignoredPayments;
    }

    /**
     * Get the payment conversion handler.
     * @return   Payment conversion handler.
     */
    public PaymentConversionHandler<?> getPaymentConversionHandler() {
        return paymentConversionHandler;
    }

    /**
     * Get the payment conversion handler.
     * @return   Payment conversion handler.
     */
    public PaymentConversionHandler2<?> getPaymentConversionHandler2() {
        return paymentConversionHandler2;
    }

    /**
     * Get the current converter format.
     * @return   Converter format.
     */
    public ConverterFormat getConverterFormat() {
        return converterFormat;
    }

    /**
     * Get the PmtType.
     * @return   Payment type.
     */
    public PmtType getPmtType() {
        return pmtType;
    }

    /**
     * Set the periodic payment parameters from the current form.
     * @param periodicPayment   Payment to set parameters.
     */
    private void setPeriodicParameters(PeriodicPayment periodicPayment) {
        // Form dates are converted to SQL dates, and a null form date leaves the payment's own
        // value untouched. The interval is always set, so executionInterval must name an
        // ExecutionInterval constant.
        if (firstExecution != null) periodicPayment.setFirstExecutionDate(new java.sql.Date(firstExecution.getTime()));
        if (previousExecution != null) periodicPayment.setPreviousExecutionDate(new java.sql.Date(previousExecution.getTime()));
        if (nextExecution != null) periodicPayment.setNextExecutionDate(new java.sql.Date(nextExecution.getTime()));
        if (lastExecution != null) periodicPayment.setLastExecutionDate(new java.sql.Date(lastExecution.getTime()));
        periodicPayment.setExecutionInterval(ExecutionInterval.valueOf(executionInterval));
    }

    /**
     * SEPA import callback that writes straight into the enclosing form's payment lists, error set
     * and counter; importPaymentFile creates one per call, with the foreign flag selecting the
     * foreign SEPA variant.
     */
    private final class MySepaPaymentImportHandler extends SepaPaymentImportHandler {

        private final User user;
        private final PaymentContextType paymentContextType;
        private final boolean useMandates;
        private final boolean isForeignSepa;

        public MySepaPaymentImportHandler(final User user, final PaymentContextType paymentContextType, final Messages messages, boolean isForeignSepa) {
            super(BLLoggerPlay.getLogger(), messages.lang().locale(), true);
            this.user = user;
            this.paymentContextType = paymentContextType;
            // The mandate administration preference is read once here and decides the recipient
            // address-book type for debits.
            this.useMandates = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);
            this.isForeignSepa = isForeignSepa;
        }

        @Override
        protected void addIgnoredPayment(String message) {
            // A null message still counts as ignored but adds no text; the error set is created on
            // first use.
            if (message != null) {
                if (importErrors == null) {
                    importErrors = new HashSet<String>();
                }
                importErrors.add(message);
            }
            ignoredPayments++;
        }

        /**
         * Never offers a replacement originator account and never overrides salary import.
         */
        @Override
        protected Account checkForReplaceAccount(List<Account> accounts, String originatorBic, String originatorIban) {
            return null;
        }

        @Override
        protected boolean checkForOverrideImportSalaries() {
            return false;
        }

        @Override
        protected void createPayment(BankSettings bankSettings, PmtType pmtType, SEPAPaymentData sepaPayment)
                throws SepaPaymentImportException {
            try {
                // Instant credit types get the INST local instrument. Urgent types get service
                // level URGP; otherwise domestic credits get SEPA, while foreign payments and
                // debits keep the level read from the file, so a non-urgent foreign credit keeps
                // its original service level.
                if (SepaApi.isInstantCreditPaymentType(pmtType)) {
                    sepaPayment.setLocalInstrument(SEPALocalInstrument.INST.name());
                }
                if (SepaApi.isUrgent(pmtType)) {
                    sepaPayment.setServiceLevel(GeneralSEPAExtractor.URGP);
                }
                // do not set other service level for foreign
                else if (!isForeignSepa && SepaApi.isCreditPmtType(pmtType)) {
                    sepaPayment.setServiceLevel(GeneralSEPAExtractor.SEPA);
                }

                // The handler wraps the parsed record; which object it builds depends on the
                // context type fixed at construction.
                final PaymentHandler<?> handler = PaymentHandler.getHandler(sepaPayment, pmtType);
                if (paymentContextType == PaymentContextType.OPEN_PAYMENT) {
                    if (openPayments == null) {
                        openPayments = new ArrayList<>();
                    }
                    openPayments.add(handler.createOpenPayment(bankSettings, pmtType, paymentFolder, false));
                }
                else if (paymentContextType == PaymentContextType.PAYMENT_TEMPLATE) {
                    if (paymentTemplates == null) {
                        paymentTemplates = new ArrayList<>();
                    }
                    paymentTemplates.add(handler.createPaymentTemplate(bankSettings, pmtType, templateName, paymentFolder));
                }
                else if (paymentContextType == PaymentContextType.PERIODIC_PAYMENT) {
                    if (periodicPayments == null) {
                        periodicPayments = new ArrayList<>();
                    }
                    final PeriodicPayment periodicPayment = handler.createPeriodicPayment(bankSettings, pmtType, paymentFolder, false);
                    periodicPayments.add(periodicPayment);
                    // Form dates that are set and the form interval replace the values the handler
                    // put on the new periodic payment.
                    setPeriodicParameters(periodicPayment);
                }
                // A recipient is added only when the flag is on and no matching entry exists for
                // this name, IBAN, BIC, type and tenant; a build failure is only logged, so the
                // payment itself is still kept.
                if (saveRecipient && !originatorAndRecipientHandler.checkForRecipient(sepaPayment.getRecipient(), sepaPayment.getRecipientIban(), sepaPayment.getRecipientBic(), getRecipientPaymentType(sepaPayment.isCredit()), bankSettings.getTenant())) {
                    try {
                        originatorAndRecipientHandler.addRecipient(handler.buildRecipient(false, null, getRecipientPaymentType(sepaPayment.isCredit()), bankSettings.getTenant(), user.getTenants(), true));
                    }
                    catch (PaymentException e) {
                        BLLoggerPlay.warning("Failed to build SEPA recipient info!", e);
                    }
                }
                // Originators follow the same pattern but are always checked with type SEPA, even
                // for foreign or mandate payments.
                if (saveOriginator && !originatorAndRecipientHandler.checkForOriginator(sepaPayment.getOriginator(), PaymentType.SEPA, bankSettings.getTenant())) {
                    try {
                        originatorAndRecipientHandler.addOriginator(handler.buildOriginator(bankSettings.getTenant()));
                    }
                    catch (PaymentException e) {
                        BLLoggerPlay.warning("Failed to build SEPA originator info!", e);
                    }
                }
            }
            catch (PaymentException e) {
                // A PaymentException while building the payment objects is rethrown as a SEPA
                // import exception with the original as cause.
                throw new SepaPaymentImportException("Failed to create SEPA payment from import data!", e);
            }
        }

        @Override
        protected boolean isImportSalaries() {
            // Whether salary payments may be imported is decided by Util from the user's settings.
            return Util.importSalaries(user);
        }

        @Override
        protected boolean isDisplayAsSingleBooking() {
            if (isForeignSepa) return true;  // always display foreign as single booking
            return sepaSingleBooking;
        }

        /**
         * Debit with mandate administration on gives MANDATE; otherwise a foreign payment gives
         * SEPA_FOREIGN, and a domestic credit, or a debit with mandates off, gives SEPA.
         */
        private PaymentType getRecipientPaymentType(boolean isCredit) {
            if (!isCredit && useMandates) {
                return PaymentType.MANDATE;
            }
            else if (isForeignSepa) {
                return PaymentType.SEPA_FOREIGN;
            }
            else {
                return PaymentType.SEPA;
            }
        }
    }

    /**
     * DTAZV import callback sharing the same form state; unlike the SEPA callback it checks the
     * originator account itself and rethrows every PaymentException unchecked.
     */
    private class MyDtazvPaymentImportHandler extends DtazvImportHandler {

        private final PaymentContextType paymentContextType;
        private final Messages messages;

        public MyDtazvPaymentImportHandler(final PaymentContextType paymentContextType, final Messages messages) {
            super(BLLoggerPlay.getLogger(), messages.lang().locale());
            this.paymentContextType = paymentContextType;
            this.messages = messages;
        }

        @Override
        protected void addIgnoredPayment(String message) {
            if (message != null) {
                if (importErrors == null) {
                    importErrors = new HashSet<String>();
                }
                importErrors.add(message);
            }
            ignoredPayments++;
        }

        @Override
        protected void createPayment(BankSettings bankSettings, PmtType pmtType, DTAZVPayment dtazvPayment) {
            try {
                final PaymentHandler<?> handler = PaymentHandler.getHandler(dtazvPayment, pmtType);
                final Account account = handler.getOriginatorAccount(bankSettings);
                // A record whose originator account is not found at the bank counts as ignored,
                // with a localized message naming the account, and produces no payment.
                if (account == null) {
                    addIgnoredPayment(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.unknownOriginatorAccount", handler.getOriginatorAccount()));
                    return;
                }
                if (paymentContextType == PaymentContextType.OPEN_PAYMENT) {
                    if (openPayments == null) {
                        openPayments = new ArrayList<>();
                    }
                    openPayments.add(handler.createOpenPayment(bankSettings, pmtType, paymentFolder, false));
                }
                else if (paymentContextType == PaymentContextType.PAYMENT_TEMPLATE) {
                    if (paymentTemplates == null) {
                        paymentTemplates = new ArrayList<>();
                    }
                    paymentTemplates.add(handler.createPaymentTemplate(bankSettings, pmtType, templateName, paymentFolder));
                }
                else if (paymentContextType == PaymentContextType.PERIODIC_PAYMENT) {
                    if (periodicPayments == null) {
                        periodicPayments = new ArrayList<>();
                    }
                    final PeriodicPayment periodicPayment = handler.createPeriodicPayment(bankSettings, pmtType, paymentFolder, false);
                    periodicPayments.add(periodicPayment);
                    setPeriodicParameters(periodicPayment);
                }
                // The recipient check uses account number and bank code; the new entry is given
                // only the bank's tenant, whereas the SEPA callback passes all tenants of the
                // user.
                if (saveRecipient && !originatorAndRecipientHandler.checkForRecipient(handler.getRecipient(), handler.getRecipientAccountNumber(), handler.getRecipientBankcode(), PaymentType.DTAZV, bankSettings.getTenant())) {
                    try {
                        originatorAndRecipientHandler.addRecipient(handler.buildRecipient(false, null, PaymentType.DTAZV, bankSettings.getTenant(), Collections.singletonList(bankSettings.getTenant()), true));
                    }
                    catch (PaymentException e) {
                        BLLoggerPlay.warning("Failed to build DTAZV recipient info!", e);
                    }
                }
                if (saveOriginator && !originatorAndRecipientHandler.checkForOriginator(dtazvPayment.getOriginator(), PaymentType.DTAZV, bankSettings.getTenant())) {
                    try {
                        originatorAndRecipientHandler.addOriginator(handler.buildOriginator(bankSettings.getTenant()));
                    }
                    catch (PaymentException e) {
                        BLLoggerPlay.warning("Failed to build DTAZV originator info!", e);
                    }
                }
            }
            catch (PaymentException e) {
                // Conversion failures are rethrown unchecked rather than counted as ignored
                // payments.
                throw new RuntimeException(e);
            }
        }

        @Override
        protected Account checkForReplaceAccount(List<Account> accounts, int blz, long accountNumber) {
            return null;
        }

        /**
         * Any exception the base reader reports is rethrown unchecked.
         */
        @Override
        protected void handleException(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * MT101 import callback following the DTAZV pattern: unknown originator accounts are skipped
     * with a message, and address data is registered with only the bank's tenant.
     */
    private final class MyMt101PaymentImportHandler extends MT101PaymentImportHandler {

        private final PaymentContextType paymentContextType;
        private final Messages messages;

        public MyMt101PaymentImportHandler(final PaymentContextType paymentContextType, final Messages messages) {
            super(BLLoggerPlay.getLogger(), messages.lang().locale());
            this.paymentContextType = paymentContextType;
            this.messages = messages;
        }

        @Override
        protected void createPayment(BankSettings bankSettings, PmtType pmtType, MT101PaymentData mt101Payment) {
            try {
                final PaymentHandler<?> handler = PaymentHandler.getHandler(mt101Payment, pmtType);
                final Account account = handler.getOriginatorAccount(bankSettings);
                if (account == null) {
                    addIgnoredPayment(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.unknownOriginatorAccount", handler.getOriginatorAccount()));
                    return;
                }
                if (paymentContextType == PaymentContextType.OPEN_PAYMENT) {
                    if (openPayments == null) {
                        openPayments = new ArrayList<>();
                    }
                    openPayments.add(handler.createOpenPayment(bankSettings, pmtType, paymentFolder, false));
                }
                else if (paymentContextType == PaymentContextType.PAYMENT_TEMPLATE) {
                    if (paymentTemplates == null) {
                        paymentTemplates = new ArrayList<>();
                    }
                    paymentTemplates.add(handler.createPaymentTemplate(bankSettings, pmtType, templateName, paymentFolder));
                }
                else if (paymentContextType == PaymentContextType.PERIODIC_PAYMENT) {
                    if (periodicPayments == null) {
                        periodicPayments = new ArrayList<>();
                    }
                    final PeriodicPayment periodicPayment = handler.createPeriodicPayment(bankSettings, pmtType, paymentFolder, false);
                    periodicPayments.add(periodicPayment);
                    setPeriodicParameters(periodicPayment);
                }
                if (saveRecipient && !originatorAndRecipientHandler.checkForRecipient(handler.getRecipient(), handler.getRecipientAccountNumber(), handler.getRecipientBankcode(), PaymentType.MT101, bankSettings.getTenant())) {
                    try {
                        originatorAndRecipientHandler.addRecipient(handler.buildRecipient(false, null, PaymentType.MT101, bankSettings.getTenant(), Collections.singletonList(bankSettings.getTenant()), true));
                    }
                    catch (PaymentException e) {
                        BLLoggerPlay.warning("Failed to build MT101 recipient info!", e);
                    }
                }
                // The originator is matched by the name in the MT101 record rather than by a value
                // from the handler.
                if (saveOriginator && !originatorAndRecipientHandler.checkForOriginator(mt101Payment.getOriginatorName(), PaymentType.MT101, bankSettings.getTenant())) {
                    try {
                        originatorAndRecipientHandler.addOriginator(handler.buildOriginator(bankSettings.getTenant()));
                    }
                    catch (PaymentException e) {
                        BLLoggerPlay.warning("Failed to build MT101 originator info!", e);
                    }
                }
            }
            catch (PaymentException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected Account checkForReplaceAccount(List<Account> accounts, String bic, String accountNumber) {
            return null;
        }

        @Override
        protected void addIgnoredPayment(String message) {
            if (message != null) {
                if (importErrors == null) {
                    importErrors = new HashSet<String>();
                }
                importErrors.add(message);
            }
            ignoredPayments++;
        }
    }

    /**
     * Per-entry data for the periodic zip import; the constructor parses the entry, finds its
     * account and, as a side effect, registers recipient and originator before storePayments runs.
     */
    private final class PeriodicPaymentImportData {

        private final PmtType pmtType;
        private final PaymentHandler<?> paymentHandler;
        private final Account account;

        public PeriodicPaymentImportData(final InputStream inputStream, final PmtType pmtType, final User user) throws PaymentException {
            this.pmtType = pmtType;
            final List<? extends PaymentHandler<?>> payments = PaymentHandler.getHandlers(inputStream, pmtType, null);
            // Exactly one payment per entry is accepted: an entry with two payments fails
            // reporting 2, and a null list reports -1.
            if (payments == null || payments.size() != 1) throw new PaymentException("Found unexpected number of periodic payments in imported file: " + (payments == null ? -1 : payments.size()));
            this.paymentHandler = payments.getFirst();
            this.account = findAccount(paymentHandler, user);
            if (this.account == null) throw new PaymentException("Did not find account for periodic payment!");
            // The tenant for address data comes from the bank of the found account;
            // PaymentExceptions from these checks propagate to loadPaymentFromStream.
            checkRecipient(paymentHandler, user, account.getBank().getTenant());
            checkOriginator(paymentHandler, account.getBank().getTenant());
        }

        public PmtType getPmtType() {
            return pmtType;
        }

        public PaymentHandler<?> getPaymentHandler() {
            return paymentHandler;
        }

        public Account getAccount() {
            return account;
        }
    }

    /**
     * Fills a periodic payment from one parsed zip entry. The single-booking flag is set on the
     * parsed SEPA payment before the payment data is built at the end of this method.
     */
    private void createPeriodicPayment(PeriodicPayment periodicPayment, PaymentHandler<?> paymentHandler, Account account, PmtType pmtType) throws PaymentException {
        if (sepaSingleBooking && paymentHandler instanceof SepaPaymentHandler) {
            ((SepaPaymentHandler) paymentHandler).getPayment().setDisplayAsSingleBooking(true);
        }
        // For banks on protocol H005 or newer the transfer type becomes the file type under order
        // type BTU, for French banks under FUL, and otherwise it is the order type with no file
        // type. The protocol test comes first, so a French bank on H005 or newer gets BTU.
        final String orderOrFileType = SendParameters.getTransferTypeByAccount(account, pmtType);
        final BankSettings bank = account.getBank();
        periodicPayment.setBank(bank);
        periodicPayment.setAccount(account);
        if (BankUtils.isProtocolH005OrNewer(account.getBank().getProtocolVersion())) {
            periodicPayment.setOrderType("BTU");
            periodicPayment.setFileType(orderOrFileType);
        }
        else if (bank.isFrenchBank()) {
            periodicPayment.setOrderType("FUL");
            periodicPayment.setFileType(orderOrFileType);
        }
        else {
            periodicPayment.setOrderType(orderOrFileType);
            periodicPayment.setFileType(null);
        }
        periodicPayment.setPmtType(paymentHandler.getPaymentType(pmtType));
        periodicPayment.setCredit(paymentHandler.isCredit());
        periodicPayment.setUrgent(paymentHandler.isUrgent(pmtType));
        periodicPayment.setRecipient(paymentHandler.getRecipient());
        periodicPayment.setAmount(paymentHandler.getAmount());
        periodicPayment.setAmountCurrency(paymentHandler.getCurrencyCode());
        periodicPayment.setPurpose(paymentHandler.getPurpose());
        if (paymentFolder != null) periodicPayment.setFolder(paymentFolder);
        // Reads back the bank set above, so setBank must stay before this call.
        periodicPayment.setPaymentData(paymentHandler.buildPaymentData(periodicPayment.getBank()));
        periodicPayment.setSalaryPayment(paymentHandler.isSalaryPayment());
        periodicPayment.setOriginator(paymentHandler.getOriginator());
    }

    /**
     * With an explicit bankId only that bank is searched; otherwise the user's banks are tried in
     * the returned order and the first matching originator account wins, null if none matches.
     */
    private Account findAccount(PaymentHandler<?> paymentHandler, User user) {
        if (bankId != null && bankId >= 0) {
            return paymentHandler.getOriginatorAccount(BankSettings.getByIdAndUser(bankId, user));
        }
        for (BankSettings bank : BankSettings.findBanksForUser(user)) {
            Account account = paymentHandler.getOriginatorAccount(bank);
            if (account != null) return account;
        }
        return null;
    }

    /**
     * The recipient type depends on the handler class: SEPA uses MANDATE when mandate
     * administration is on, else SEPA; DTAZV and MT101 use fixed types; other or null handlers add
     * nothing. Build failures propagate as PaymentException instead of being logged, and entries
     * get all tenants of the user.
     */
    private void checkRecipient(PaymentHandler<?> paymentHandler, User user, Tenant tenant) throws PaymentException {
        final PaymentType paymentType;
        switch (paymentHandler) {
            case SepaPaymentHandler ignored -> {
                paymentType = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
                        .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION) ? PaymentType.MANDATE : PaymentType.SEPA;

                if (saveRecipient && !originatorAndRecipientHandler.checkForRecipient(
                        paymentHandler.getRecipient(), paymentHandler.getRecipientAccountNumber(),
                        paymentHandler.getRecipientBankcode(), paymentType, tenant
                )) {
                    originatorAndRecipientHandler.addRecipient(paymentHandler.buildRecipient(
                            false, null, paymentType, tenant, user.getTenants(), true));
                }
            }
            case DtazvPaymentHandler ignored -> {
                paymentType = PaymentType.DTAZV;
                if (saveRecipient && !originatorAndRecipientHandler.checkForRecipient(
                        paymentHandler.getRecipient(), paymentHandler.getRecipientAccountNumber(),
                        paymentHandler.getRecipientBankcode(), paymentType, tenant)) {
                    originatorAndRecipientHandler.addRecipient(paymentHandler.buildRecipient(
                            false, null, paymentType, tenant, user.getTenants(), true));
                }
            }
            case Mt101PaymentHandler ignored -> {
                paymentType = PaymentType.MT101;
                if (saveRecipient && !originatorAndRecipientHandler.checkForRecipient(
                        paymentHandler.getRecipient(), paymentHandler.getRecipientAccountNumber(),
                        paymentHandler.getRecipientBankcode(), paymentType, tenant)) {
                    originatorAndRecipientHandler.addRecipient(paymentHandler.buildRecipient(
                            false, null, paymentType, tenant, user.getTenants(), true));
                }
            }
            case null, default -> {
            }
        }
    }

    /**
     * Originator type by handler class, SEPA handlers always using SEPA; unknown or null handlers
     * return early without any check.
     */
    private void checkOriginator(PaymentHandler<?> paymentHandler, Tenant tenant) throws PaymentException {
        final PaymentType paymentType;
        switch (paymentHandler) {
            case SepaPaymentHandler ignored -> paymentType = PaymentType.SEPA;
            case DtazvPaymentHandler ignored -> paymentType = PaymentType.DTAZV;
            case Mt101PaymentHandler ignored -> paymentType = PaymentType.MT101;
            case null, default -> {
                return;
            }
        }
        if (saveOriginator && !originatorAndRecipientHandler.checkForOriginator(
                paymentHandler.getOriginator(), paymentType, tenant)) {
            originatorAndRecipientHandler.addOriginator(paymentHandler.buildOriginator(tenant));
        }
    }

    /**
     * Adapter for the base periodic zip import: each entry is loaded into
     * PeriodicPaymentImportData, and storePayments completes the periodic payments and adds them
     * to the form's list.
     */
    private final class MyPeriodicPaymentImport extends PeriodicPaymentImport<PeriodicPaymentImportData> {

        private final User user;

        public MyPeriodicPaymentImport(BLLogger logger, User user) {
            super(logger);
            this.user = user;
        }

        @Override
        protected PeriodicPaymentImportData loadPaymentFromStream(InputStream inputStream, PmtType pmtType) {
            try {
                return new PeriodicPaymentImportData(inputStream, pmtType, user);
            }
            catch (PaymentException e) {
                BLLoggerPlay.error("Failed to load payment data for import file!", e);
                return null;
            }
        }

        @Override
        protected int storePayments(Map<PeriodicPayment, PeriodicPaymentImportData> payments) {
            if (periodicPayments == null) {
                periodicPayments = new ArrayList<>();
            }
            for (PeriodicPayment periodicPayment : payments.keySet()) {
                final PeriodicPaymentImportData payment = payments.get(periodicPayment);
                try {
                    createPeriodicPayment(periodicPayment, payment.getPaymentHandler(), payment.getAccount(), payment.getPmtType());
                }
                catch (PaymentException e) {
                    BLLoggerPlay.error("Failed to create imported periodic payment!", e);
                    return -1;
                }
                periodicPayments.add(periodicPayment);
            }
            return payments.size();
        }
    }
}
