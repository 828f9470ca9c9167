/*
 * Adapts one SEPA payment record, held in the inherited payment field, to the generic
 * PaymentHandler contract for both credit transfers and direct debits. The static methods parse an
 * uploaded stream into records and wrap each one with a running sequence number. The byte-array
 * constructor instead passes stored bytes to the superclass, and loadPayment decodes such bytes by
 * credit or debit type. Getters read from the record and setters or correction methods write into
 * it. buildPaymentData serialises the record's current state back into SEPA bytes, so edits must
 * happen before that call to appear in the output. Three flags fixed at construction steer country
 * lookup, account checks and order-type choices.
 */
package models.payments;

import controllers.Recipients;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.sepa.SepaDebitType;
import de.garvovio.banking.api.sepa.SepaSchemeHandler;
import de.garvovio.banking.api.sepa.SepaSequenceType;
import de.garvovio.banking.cfonb.api.CfonbApi;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PaymentApiMessages;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.sepa.api.ChequeRecipientData;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.sepa.api.SepaForeignRecipientData;
import de.garvovio.banking.sepa.api.SepaMandateData;
import de.garvovio.banking.sepa.api.SepaOriginatorData;
import de.garvovio.banking.sepa.api.SepaPaymentPrinter;
import de.garvovio.banking.sepa.api.SepaRecipientData;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.format.sepa.SepaCountry;
import de.garvovio.iban.IbanUtil;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.Currency;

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

import org.xml.sax.SAXException;

/**
 * Wraps the SEPAPaymentData and provides access to the SEPA data, for both SEPA and French payments.
 */
@SuppressWarnings("unused")
public class SepaPaymentHandler extends PaymentHandler<SEPAPaymentData>
{
    /**
     * True for CFONB payment types; below H005 it makes getOrderType return "FUL" and
     * getFileFormat pass the caller's type through.
     */
    private final boolean isFrench;
    /**
     * When set, getRecipientCountry prefers the recipient address country, and
     * checkRecipientAccount only requires a non-empty IBAN instead of a valid SEPA IBAN.
     */
    private final boolean isForeignSepa;
    /**
     * When set, checkRecipientAccount accepts the recipient only if it has no IBAN at all.
     */
    private final boolean isCheque;

    /**
     * @param pmtType the payment type
     * @return true if the class supports the given pmtType or false if it does not
     */
    protected static boolean handlesPmtType(PaymentTransferType.PmtType pmtType)
    {
        // A type is accepted as soon as SepaApi classifies it as either a credit or a debit type.
        return SepaApi.isCreditPmtType(pmtType) || SepaApi.isDebitPmtType(pmtType);
    }

    /**
     * Extracts SEPA payments from an input stream.
     *
     * @param inputStream the input stream, e.g. from an uploaded file
     * @param pmtType     the expected payment type
     * @return list of constructed SepaPaymentHandler objects
     * @throws PaymentException if the input has invalid format, or if the payment type is unknown
     */
    protected static List<SepaPaymentHandler> getSepaHandlers(InputStream inputStream, PaymentTransferType.PmtType pmtType) throws PaymentException
    {
        List<SepaPaymentHandler> result = new ArrayList<>();
        // Numbers start at 1 and rise by one per payment in stream order; loadReference builds a
        // reference only for numbers above zero.
        int sequenceNumber = 1;

        // The whole stream is parsed before any handler is built, so a parse failure throws and no
        // partial list is returned.
        for (SEPAPaymentData payment : getPaymentDataFromInputStream(inputStream, pmtType))
        {
            result.add(new SepaPaymentHandler(pmtType, payment, sequenceNumber++));
        }

        return result;
    }

    protected static List<SEPAPaymentData> getPaymentDataFromInputStream(InputStream inputStream, PaymentTransferType.PmtType pmtType) throws PaymentException
    {
        try
        {
            // The debit test runs first, and its result selects the parser flag: true for debits,
            // false for credits.
            if (SepaApi.isDebitPmtType(pmtType))
            {
                return SepaApi.getPaymentData(true, inputStream);
            }
            else if (SepaApi.isCreditPmtType(pmtType))
            {
                return SepaApi.getPaymentData(false, inputStream);
            }
            else
            {
                // This exception is thrown inside the try but is not caught, because the catch
                // only handles SAXException and IOException.
                throw new PaymentException("Unknown payment type: " + pmtType.name());
            }
        }
        catch (SAXException | IOException e)
        {
            // XML and stream errors are both wrapped into one PaymentException that keeps the
            // original cause.
            throw new PaymentException("Failed to parse SEPA payments from input stream!", e);
        }
    }

    /**
     * Used for payments stored as bytes; the superclass gets the raw data, and loadPayment decodes
     * it from its own pmtType argument, not from the flags set here.
     */
    protected SepaPaymentHandler(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData, int sequenceNumber) throws PaymentException
    {
        super(pmtType, rawPaymentData, sequenceNumber);

        isFrench = CfonbApi.isCfonbPmtType(pmtType);
        isForeignSepa = SepaApi.isForeignPayment(pmtType);
        isCheque = SepaApi.isChequePayment(pmtType);
    }

    /**
     * Used for records already parsed from a stream; pmtType only feeds the three flags and is not
     * passed to the superclass.
     */
    protected SepaPaymentHandler(PaymentTransferType.PmtType pmtType, SEPAPaymentData payment, int sequenceNumber)
    {
        super(payment, sequenceNumber);

        isFrench = CfonbApi.isCfonbPmtType(pmtType);
        isForeignSepa = SepaApi.isForeignPayment(pmtType);
        isCheque = SepaApi.isChequePayment(pmtType);
    }

    @Override
    public String getOriginator()
    {
        return payment.getOriginator();
    }

    @Override
    public boolean setOriginator(PaymentOriginator paymentOriginator)
    {
        // Only SEPA or MANDATE originators are accepted; a null originator or any other type
        // returns false and leaves the record unchanged.
        if (paymentOriginator != null && (paymentOriginator.getPaymentType() == PaymentType.SEPA ||
                paymentOriginator.getPaymentType() == PaymentType.MANDATE))
        {
            SepaOriginatorData sepaOriginator = new SepaOriginatorData();
            try
            {
                // Loading the originator can throw IOException before any record field is written,
                // so a failure is logged and returns false without a partial update.
                sepaOriginator.setPaymentOriginator(paymentOriginator);

                // The same name fills both the originator and the initiating party.
                payment.setOriginator(sepaOriginator.getName());
                payment.setInitiatingParty(sepaOriginator.getName());

                // A creditor id is copied only for debits; for credit transfers the record's
                // existing creditor id stays unchanged.
                if (!isCredit())
                {
                    payment.setCreditorId(sepaOriginator.getCreditorId());
                }

                payment.setOriginatorAddressData(sepaOriginator.getAddress());

                return true;
            }
            catch (IOException e)
            {
                BLLoggerPlay.error("Failed to load SEPA originator information for originator " +
                        paymentOriginator.getId() + "!", e);
            }
        }

        return false;
    }

    @Override
    public Account getOriginatorAccount(BankSettings bankSettings)
    {
        // The account currency is preferred, with the payment currency as fallback. The lookup
        // first tries IBAN plus currency and then IBAN alone with a null currency. Example:
        // account currency unset and payment in EUR gives a lookup of the IBAN with "EUR"; if that
        // finds nothing, the IBAN is retried with no currency.
        Currency accountCurrency = payment.getAccountCurrency() != null ? payment.getAccountCurrency() : payment.getCurrency();
        Account account = Account.findAccountByIban(bankSettings, payment.getOriginatorIban(),
                accountCurrency.getCurrencyCode());

        if (account == null)
        {
            return Account.findAccountByIban(bankSettings, payment.getOriginatorIban(), null);
        }
        return account;
    }

    @Override
    public String getOriginatorAccount()
    {
        // The label is built from the originator BIC and IBAN together with the payment currency,
        // not the account currency.
        return Account.getInternationalDisplayName(
                payment.getOriginatorBic(), payment.getOriginatorIban(),
                payment.getCurrency().getCurrencyCode(), null, false, false, false);
    }

    @Override
    public boolean setOriginatorAccount(Account account)
    {
        // An account without an IBAN is rejected and the record is untouched. Otherwise the BIC is
        // copied even if null, and the account's currency becomes the account currency that
        // getOriginatorAccount(BankSettings) prefers.
        if (account != null && account.getIban() != null)
        {
            payment.setOriginatorIban(account.getIban());
            payment.setOriginatorBic(account.getBic());
            payment.setAccountCurrency(Currency.getInstance(account.getCurrency()));

            return true;
        }

        return false;
    }

    @Override
    public String getRecipientAccountNumber()
    {
        return payment.getRecipientIban();
    }

    @Override
    public String getRecipientBankcode()
    {
        return payment.getRecipientBic();
    }

    @Override
    public String getAccountRepresentation(Account account)
    {
        if (account != null)
        {
            return Account.getInternationalDisplayName(account, false, false, false);
        }
        else
        {
            // With no account given, a temporary unsaved Account is filled from the record's
            // originator IBAN and BIC so the same display formatter can be used; the currency is
            // set only if the payment has one.
            Account dummyAccount = new Account();
            dummyAccount.setIban(payment.getOriginatorIban());
            dummyAccount.setBic(payment.getOriginatorBic());

            if (payment.getCurrency() != null)
            {
                dummyAccount.setCurrency(payment.getCurrency().getCurrencyCode());
            }

            return Account.getInternationalDisplayName(dummyAccount, false, false, false);
        }
    }

    @Override
    public boolean isSalaryPayment()
    {
        // Payment category and purpose code are judged together by SEPAUtil.
        return SEPAUtil.isSalaryPayment(payment.getPaymentCategory(), payment.getPurposeCode());
    }

    @Override
    public boolean isCredit()
    {
        return payment.isCredit();
    }

    @Override
    public boolean isUrgent(PaymentTransferType.PmtType pmtType)
    {
        // Urgency comes from the pmtType passed in, not from the record.
        return SepaApi.isUrgent(pmtType);
    }

    @Override
    public String getRecipientAccount()
    {
        // This Account exists only to format the recipient IBAN and BIC for display.
        Account account = new Account();
        account.setIban(payment.getRecipientIban());
        account.setBic(payment.getRecipientBic());
        return Account.getInternationalDisplayName(account, false, false, false);
    }

    @Override
    public String getRecipientNameAndAccount()
    {
        Account account = new Account();
        account.setIban(payment.getRecipientIban());
        account.setBic(payment.getRecipientBic());
        String accountNumber = Account.getInternationalDisplayName(account, false, false, false);
        // The result is the recipient name followed by the account display in parentheses, after
        // it passes through IbanUtil.formatIfIBAN.
        return payment.getRecipient() + " (" + IbanUtil.formatIfIBAN(accountNumber) + ")";
    }

    @Override
    public String getRecipient()
    {
        return payment.getRecipient();
    }

    @Override
    public String getRecipientCountry()
    {
        // The country is resolved in order: the address country for foreign payments, then the
        // first two IBAN characters, then BIC characters five and six, else null. Example: IBAN
        // "DE89…" gives "DE"; with no IBAN, BIC "ABCDFRPP" gives "FR". A foreign payment without
        // address data falls through to the IBAN.
        if (isForeignSepa && payment.getRecipientAddressData() != null)
        {
            return payment.getRecipientAddressData().getCountry();
        }
        else if (payment.getRecipientIban() != null && payment.getRecipientIban().length() >= 2)
        {
            return payment.getRecipientIban().substring(0, 2);
        }
        else if (payment.getRecipientBic() != null && payment.getRecipientBic().length() >= 6)
        {
            return payment.getRecipientBic().substring(4, 6);
        }
        else
        {
            return null;
        }
    }

    @Override
    public Date getExecutionDate()
    {
        return payment.getExecutionDate();
    }

    @Override
    public BigDecimal getAmount()
    {
        return payment.getAmount();
    }

    @Override
    public String getCurrencyCode()
    {
        // A missing currency falls back to the code of SEPAPaymentData.EUR.
        if (payment.getCurrency() != null)
        {
            return payment.getCurrency().getCurrencyCode();
        }

        return SEPAPaymentData.EUR.getCurrencyCode();
    }

    @Override
    public String getPurpose()
    {
        return payment.getPurpose();
    }

    @Override
    public void setPurpose(List<String> purpose)
    {
        // Only the first line is kept and is cut to 140 characters, so a 150-character line keeps
        // its first 140; any further lines are dropped. A null or empty list clears the purpose.
        if (purpose != null && !purpose.isEmpty())
        {
            String purposeLine = purpose.getFirst();

            if (purposeLine.length() > 140)
            {
                payment.setPurpose(purposeLine.substring(0, 140));
            }
            else
            {
                payment.setPurpose(purposeLine);
            }
        }
        else
        {
            payment.setPurpose(null);
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean isSingleBooking()
    {
        return payment.displayAsSingleBooking();
    }

    @Override
    public boolean replaceInPurpose(String what, String by)
    {
        // This is the same 140-character limit that setPurpose applies.
        int maxPurposeLength = 140;

        // A null replacement counts as empty, so matches are deleted.
        if (by == null)
        {
            by = "";
        }

        // With search text, every occurrence is replaced and the result is cut to 140 characters.
        // It returns true only if the purpose really changed; a null or empty purpose returns
        // false.
        if (what != null && !what.isEmpty())
        {
            if (payment.getPurpose() != null && !payment.getPurpose().isEmpty())
            {
                String replace = payment.getPurpose().replace(what, by);
                replace = replace.substring(0, Math.min(replace.length(), maxPurposeLength));

                if (!replace.equals(payment.getPurpose()))
                {
                    payment.setPurpose(replace);
                    return true;
                }
            }
        }
        else
        {
            by = by.substring(0, Math.min(by.length(), maxPurposeLength));

            // With no search text, the whole purpose is replaced by the cut replacement. Example:
            // what and by both null and purpose null gives by "", which differs from null, so the
            // purpose becomes "" and the method returns true.
            if (!by.equals(payment.getPurpose()))
            {
                payment.setPurpose(by);
                return true;
            }
        }

        return false;
    }

    @Override
    protected String getOrderType(String orderOrFileType, BankSettings bank)
    {
        // The protocol check wins over the French flag: H005 or newer always gives "BTU", then
        // French gives "FUL", and otherwise the caller's type is used unchanged.
        if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()))
        {
            return "BTU";
        }
        else if (isFrench)
        {
            return "FUL";
        }
        else
        {
            return orderOrFileType;
        }
    }

    @Override
    protected String getFileFormat(String orderOrFileType, BankSettings bank)
    {
        // This mirrors getOrderType: a file format is returned only where the order type was
        // replaced by "BTU" or "FUL", and otherwise it is null.
        if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()))
        {
            return orderOrFileType;
        }
        else if (isFrench)
        {
            return orderOrFileType;
        }
        else
        {
            return null;
        }
    }

    @Override
    public void print(BLDocument document, Locale locale, String orderOrFileType, SignedPayment signedPayment) throws PDFException
    {
        // The printer is built from locale and order type and prints the signed payment with the
        // record; the last argument is passed as null.
        new SepaPaymentPrinter(locale, orderOrFileType).printPayment(document, signedPayment, payment, null);
    }

    @Override
    public void setEarliestExecutionDate(Date executionDate, BankSettings bank, PaymentProperties paymentProperties)
    {
        // The SEPA version comes from the bank and a pmtType derived from the record and the
        // bank's country. SEPAUtil then moves the requested date to a valid one using direction,
        // debit and sequence types, and the debit lead time. The result always overwrites the
        // stored date.
        Date earliestExecutionDate = SEPAUtil.getValidExecutionDate(
                SepaSchemeHandler.getSepaVersion(bank, SepaApi.getPmtType(payment, bank.getCountryCode())),
                isCredit(),
                payment.getDebitType(),
                payment.getSequenceType(),
                executionDate,
                SepaApi.getLeadTimeForDebits(paymentProperties)
        );

        payment.setExecutionDate(earliestExecutionDate);
    }

    @Override
    public boolean isExecutionDateExceeded(PaymentProperties paymentProperties, String orderOrFileType)
    {
        // A missing execution date is never treated as exceeded. Null properties or a null bank
        // are allowed here and give a null country code.
        if (payment.getExecutionDate() != null)
        {
            BankSettings bank = paymentProperties == null ? null : paymentProperties.getBank();
            String countryCode = bank == null ? null : bank.getCountryCode();

            return SEPAUtil.isExecutionDateTooOld(
                    SepaSchemeHandler.getSepaVersion(bank, SepaApi.getPmtType(payment, countryCode)),
                    payment.isCredit(),
                    payment.getDebitType(),
                    payment.getSequenceType(),
                    payment.getExecutionDate(),
                    SepaApi.getLeadTimeForDebits(paymentProperties)
            );
        }

        return false;
    }

    @Override
    public boolean isExecutionDateTooEarly(PaymentProperties paymentProperties)
    {
        if (payment.getExecutionDate() != null)
        {
            // The date is too early when today lies before the execution date minus the maximum
            // offset in days. Example: a date 40 days ahead with a maximum of 30 shifts to 10 days
            // ahead, which is after now, so it returns true. Unlike isExecutionDateExceeded,
            // paymentProperties must be non-null here.
            Calendar cal = Calendar.getInstance();
            cal.setTime(payment.getExecutionDate());
            cal.add(Calendar.DATE, -paymentProperties.getSepaMaxExecDate());
            return new Date().before(cal.getTime());
        }

        return false;
    }

    @Override
    public String getCorrectionMessage(PaymentProperties paymentProperties, Locale locale)
    {
        // A message is produced only for debits of type COR1 when the bank's SEPA version is 3.0
        // or newer. Short-circuiting skips valueOf for credits, but for debits the stored debit
        // type must exactly match a SepaDebitType constant name.
        if (paymentProperties != null && !payment.isCredit() && SepaDebitType.COR1 == SepaDebitType.valueOf(payment.getDebitType()))
        {
            BankSettings bank = paymentProperties.getBank();

            if (GeneralSEPAWriter.isVersion30orNewer(
                    SepaSchemeHandler.getSepaVersion(bank, SepaApi.getPmtType(payment, bank.getCountryCode()))))
            {
                return PaymentApiMessages.getString(locale, "OpenPayments.conversion.sepaCor1ToCore");
            }
        }

        return null;
    }

    @Override
    public int getMaxExecutionDateOffset(PaymentProperties paymentProperties)
    {
        // This reads the same property that isExecutionDateTooEarly uses as its day offset.
        return paymentProperties.getSepaMaxExecDate();
    }

    @Override
    public void correctPayment(OpenPayment vo, User user) throws PaymentException
    {
        // The debit type must change first, because the pmtType and the serialised bytes below are
        // both derived from the updated record; after that the open payment is saved.
        payment.setDebitType(SepaDebitType.CORE.name());

        vo.setOrderType("CDD");
        vo.setPmtType(SepaApi.getPmtType(payment, vo.getBank().getCountryCode()));
        vo.setPaymentData(buildPaymentData(vo.getBank()));

        vo.save(user, false);
    }

    @Override
    public SepaOriginatorData buildOriginator(Tenant tenant) throws PaymentException
    {
        // The originator is looked up by name within the tenant; if none exists, a new unsaved
        // SEPA originator is built from the record's name.
        PaymentOriginator paymentOriginator = PaymentOriginator.findOriginatorByName(
                PaymentType.SEPA, payment.getOriginator(), tenant);

        if (paymentOriginator == null)
        {
            paymentOriginator = new PaymentOriginator();
            paymentOriginator.setPaymentType(PaymentType.SEPA);
            paymentOriginator.setName(payment.getOriginator());
            paymentOriginator.setTenant(tenant);
        }

        SepaOriginatorData sepaOriginator = new SepaOriginatorData();
        try
        {
            sepaOriginator.setPaymentOriginator(paymentOriginator);
            sepaOriginator.addAddress(payment.getOriginatorAddressData());
        }
        catch (IOException e)
        {
            throw new PaymentException("Failed to load SEPA originator info!", e);
        }

        // This is set after loading, so the record's creditor id overrides any value loaded from
        // the originator.
        sepaOriginator.setCreditorId(payment.getCreditorId());

        return sepaOriginator;
    }

    @Override
    public RecipientData buildRecipient(boolean forceNewRecipient, Integer recipientId, PaymentType paymentType,
                                        Tenant tenant, List<Tenant> admissibleTenants, boolean allowRecipientModification)
            throws PaymentException
    {
        PaymentRecipient paymentRecipient = null;

        // Unless a new recipient is forced, the lookup tries the id within the admissible tenants
        // first, then a match on name and IBAN. SEPA lookups also search MANDATE recipients.
        if (!forceNewRecipient)
        {
            if (recipientId != null)
            {
                paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
            }

            if (paymentRecipient == null)
            {
                List<PaymentType> paymentTypeList;
                if (paymentType == PaymentType.SEPA)
                {
                    paymentTypeList = List.of(PaymentType.SEPA, PaymentType.MANDATE);
                }
                else
                {
                    paymentTypeList = Collections.singletonList(paymentType);
                }

                paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(paymentTypeList,
                        payment.getRecipient(), payment.getRecipientIban(), null, admissibleTenants);
            }
        }

        // If an existing recipient is found while modification is not allowed, null is returned
        // and nothing is built.
        if (!allowRecipientModification && paymentRecipient != null)
        {
            return null;
        }

        // A new recipient gets the tenant, the type and a display name made unique by
        // RecipientData.
        if (paymentRecipient == null)
        {
            paymentRecipient = new PaymentRecipient();
            paymentRecipient.setTenant(tenant);
            paymentRecipient.setPaymentType(paymentType);
            paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(payment.getRecipient(),
                    paymentType, tenant));
        }

        // Both change flags are computed before the fields are overwritten; comparing afterwards
        // would always find them equal.
        boolean recipientNameChanged = !payment.getRecipient().equals(paymentRecipient.getName());
        paymentRecipient.setName(payment.getRecipient());
        boolean recipientIbanChanged = !payment.getRecipientIban().equals(paymentRecipient.getAccountNumber());
        paymentRecipient.setAccountNumber(payment.getRecipientIban());
        paymentRecipient.setBankCode(payment.getRecipientBic());
        // The mandate id is copied for every payment type, not only mandates.
        paymentRecipient.setSepaMandateId(payment.getMandateId());

        try
        {
            // Each payment type wraps the same recipient in its own data class. Only the SEPA
            // branch passes the name and IBAN change flags to Recipients for the VOP status.
            if (paymentType == PaymentType.SEPA)
            {
                SepaRecipientData recipientData = new SepaRecipientData();
                recipientData.setPaymentRecipient(paymentRecipient);
                recipientData.setAddress(payment.getRecipientAddressData());
                recipientData.setMandateSignDate(payment.getMandateSignDate());
                recipientData.setSequenceType(payment.getSequenceType());
                recipientData.setPurpose(payment.getPurpose());
                recipientData.setLeiNumber(payment.getRecipientLei());

                // Updates the VOP status depending on whether the recipient IBAN or name have changed.
                Recipients.updateVopStatusAfterRecipientChanged(recipientData, recipientIbanChanged, recipientNameChanged);

                return recipientData;
            }
            else if (paymentType == PaymentType.MANDATE)
            {
                SepaMandateData recipientData = new SepaMandateData();
                recipientData.setPaymentRecipient(paymentRecipient);
                recipientData.setAddress(payment.getRecipientAddressData());
                recipientData.setMandateSignDate(payment.getMandateSignDate());
                // Mandate data takes sequence and debit types converted to enums, whereas the SEPA
                // branch keeps the raw sequence string.
                recipientData.setSequenceType(SepaSequenceType.getByName(payment.getSequenceType()));
                recipientData.setMandateType(SepaDebitType.getByName(payment.getDebitType()));
                recipientData.setCreditorId(payment.getCreditorId());
                recipientData.setCreditor(payment.getOriginator());
                recipientData.setPurpose(payment.getPurpose());
                recipientData.setLeiNumber(payment.getRecipientLei());

                return recipientData;
            }
            else if (paymentType == PaymentType.SEPA_FOREIGN)
            {
                SepaForeignRecipientData recipientData = new SepaForeignRecipientData();
                recipientData.setPaymentRecipient(paymentRecipient);
                recipientData.setName(payment.getRecipient());
                recipientData.addAddress(payment.getRecipientAddressData());
                recipientData.setClearingSystemId(payment.getRecipientClearingSystemId());
                recipientData.setBankName(payment.getRecipientBankName());
                recipientData.addBankAddress(payment.getRecipientBankAddressData());
                recipientData.setPurpose(payment.getPurpose());
                recipientData.setFeeType(payment.getChargeBearer());
                recipientData.setLeiNumber(payment.getRecipientLei());

                return recipientData;
            }
            else if (paymentType == PaymentType.CHEQUE)
            {
                ChequeRecipientData recipientData = new ChequeRecipientData();
                recipientData.setPaymentRecipient(paymentRecipient);
                recipientData.setName(payment.getRecipient());
                recipientData.addAddress(payment.getRecipientAddressData());
                recipientData.setPurpose(payment.getPurpose());
                recipientData.setFeeType(payment.getChargeBearer());

                return recipientData;
            }
            else
            {
                // Any other payment type is rejected, and IOExceptions from loading addresses are
                // wrapped below.
                throw new PaymentException("Invalid payment type for SEPA recipients: " + paymentType.name());
            }
        }
        catch (IOException e)
        {
            throw new PaymentException("Failed to load SEPA recipient info!", e);
        }
    }

    @Override
    public byte[] buildPaymentData(BankSettings bank) throws PaymentException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            // A version already stored on the record wins; only when it is missing does SepaApi
            // pick one from the payment and bank.
            GeneralSEPAWriter.Version sepaVersion = payment.getSepaVersion();
            if (sepaVersion == null)
            {
                sepaVersion = SepaApi.getSEPAVersionForPayment(payment, bank);
            }

            GeneralSEPAWriter.write(sepaVersion, payment, baos);
        }
        catch (IOException e)
        {
            throw new PaymentException("Failed to write SEPA payment information: " + e.getLocalizedMessage(), e);
        }
        finally
        {
            try
            {
                baos.close();
            }
            catch (IOException e)
            {
                BLLoggerPlay.getLogger().logError("Failed to close stream!", e);
            }
        }

        // The bytes are read after close; closing a ByteArrayOutputStream has no effect, so its
        // contents remain available.
        return baos.toByteArray();
    }

    @Override
    public boolean updatePaymentAfterGeneration()
    {
        // Once a modified mandate has been written, the original creditor, mandate and account
        // fields and both change flags are cleared. True tells the caller that the record changed.
        if (payment.hasModifiedMandate())
        {
            payment.setOriginalCreditor(null);
            payment.setOriginalCreditorId(null);
            payment.setOriginalMandateId(null);
            payment.setOriginalRecipientIban(null);
            payment.setOriginalRecipientBic(null);
            payment.setRecipientAccountHasChanged(false);
            payment.setRecipientBankHasChanged(false);

            return true;
        }

        return false;
    }

    @Override
    public boolean checkRecipientAccount()
    {
        // Cheques are valid only without an IBAN. Foreign payments need any non-empty IBAN. All
        // others need a checksum-valid IBAN whose first two characters name a SEPA country, and
        // short-circuiting runs substring only after checkIban passes.
        if (isCheque)
        {
            return payment.getRecipientIban() == null || payment.getRecipientIban().isEmpty();
        }
        else if (isForeignSepa)
        {
            return payment.getRecipientIban() != null &&
                    !payment.getRecipientIban().isEmpty();
        }
        else
        {
            return payment.getRecipientIban() != null &&
                    IbanUtil.checkIban(payment.getRecipientIban()) &&
                    SepaCountry.isSepaCountry(payment.getRecipientIban().substring(0, 2));
        }
    }

    @Override
    protected SEPAPaymentData loadPayment(PaymentTransferType.PmtType pmtType, byte[] paymentData) throws PaymentException
    {
        // The credit parser is tried before the debit parser, and every exception is wrapped into
        // a PaymentException.
        InputStream bais = new ByteArrayInputStream(paymentData);

        try
        {
            if (SepaApi.isCreditPmtType(pmtType))
            {
                return GeneralSEPAExtractor.getPaymentFromCCT(bais);
            }
            else if (SepaApi.isDebitPmtType(pmtType))
            {
                return GeneralSEPAExtractor.getDebitPayment(bais);
            }
        }
        catch (Exception e)
        {
            throw new PaymentException("Failed to load SEPA payment: " + e.getLocalizedMessage(), e);
        }
        finally
        {
            try
            {
                bais.close();
            }
            catch (IOException e)
            {
                BLLoggerPlay.getLogger().logError("Failed to close stream!", e);
            }
        }

        // Reached only when pmtType is neither a credit nor a debit type.
        return null;
    }

    @Override
    protected String loadReference(int sequenceNumber)
    {
        // Zero or negative sequence numbers yield no reference.
        if (sequenceNumber > 0)
        {
            return SepaApi.getPaymentReference(payment, sequenceNumber);
        }

        return null;
    }

    @Override
    protected boolean internalResetReference()
    {
        // Only the end-to-end id is cleared, and the method reports success unconditionally.
        payment.setEndToEndId(null);
        return true;
    }

    @Override
    public PaymentTransferType.PmtType getPaymentType(PaymentTransferType.PmtType defaultType)
    {
        // The type is derived from the record, with defaultType passed on to SepaApi.
        return SepaApi.getPmtType(payment, defaultType);
    }

    @Override
    public void updateSignedPayment(SignedPayment signedPayment) throws PaymentException
    {
        // The base fields are updated first, then the record's payment information id is added.
        super.updateSignedPayment(signedPayment);
        signedPayment.setPmtInfId(payment.getPmtInfId());
    }


    public String getOriginatorAddressLine1()
    {
        // The address lines come from PaymentUtils with a null second argument, which it accepts.
        return PaymentUtils.getDKAddressLine1(payment.getOriginatorAddressData(), null);
    }

    public String getOriginatorAddressLine2()
    {
        return PaymentUtils.getDKAddressLine2(payment.getOriginatorAddressData(), null);
    }

    public String getOriginatorAddressCountry()
    {
        // The address data is read without a null check, so this expects originator address data
        // to be present.
        return payment.getOriginatorAddressData().getCountry();
    }

    // Foreign Payments
    public String getRecipientAddressLine1()
    {
        return PaymentUtils.getDKAddressLine1(payment.getRecipientAddressData(), null);
    }

    public String getRecipientAddressLine2()
    {
        return PaymentUtils.getDKAddressLine2(payment.getRecipientAddressData(), null);
    }

    public String getRecipientAddressCountry()
    {
        // Like the originator version, this expects recipient address data to be present.
        return payment.getRecipientAddressData().getCountry();
    }
}
