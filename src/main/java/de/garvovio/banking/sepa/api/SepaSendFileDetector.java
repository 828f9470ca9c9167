/*
 * Decides which of a user's banks a SEPA file can be sent through and with which transfer type.
 * detect parses the file once into logical files, keeps the user's ready banks whose account IBANs
 * cover every originator IBAN in the file, then maps each such bank's set of payment types to
 * transfer type strings. A bank is returned only when that mapping yields exactly one transfer
 * type. The doVopCheck flag, set before detect, makes the VOP variant of the transfer type
 * eligible without further conditions. Failures surface as SendFileAutoDetectException subclasses
 * with localized messages.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.VopUtil;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.transfer.api.SendFileAutoDetectException;
import de.garvovio.banking.transfer.api.SendFileDetector;
import de.garvovio.banking.transfer.api.SendUtil;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPALogicalFile;
import de.garvovio.format.sepa.SEPAPaymentData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

public class SepaSendFileDetector implements SendFileDetector {

    /**
     * Instance state that persists across detect calls on the same detector until reset.
     */
    private boolean doVopCheck = false;

    @Override
    public void doVopCheck(boolean doVopCheck) {
        this.doVopCheck = doVopCheck;
    }

    @Override
    public Result detect(final File f, final User user) throws SendFileAutoDetectException {
        Map<BankSettings, String> bankTransferTypeMap = new HashMap<>();
        // The parsed logical files are shared by bank lookup, payment type collection and transfer
        // type selection.
        List<SEPALogicalFile> logicalFiles = getLogicalfiles(f);
        List<BankSettings> banks = getBanks(logicalFiles, user);
        if (banks.isEmpty()) {
            throw new NoBankFoundException();
        }

        for (final BankSettings bank : banks) {
            // Payment types are derived per bank because SepaApi.getPmtType depends on the bank's
            // country code.
            Set<PaymentTransferType.PmtType> pmtTypes = getPmtTypes(logicalFiles, bank.getCountryCode());
            Set<String> transferTypes = getTransferTypes(user, bank, pmtTypes, logicalFiles);

            // A bank whose payment types map to two or more transfer types, e.g. a file mixing two
            // kinds of payment, is skipped rather than rejected outright.
            if (transferTypes.size() == 1) {
                bankTransferTypeMap.put(bank, transferTypes.iterator().next());
            }
        }
        // Only when every matching bank was skipped does detection fail.
        if (bankTransferTypeMap.isEmpty()) {
            throw new DifferentOrderTypeException();
        }

        return new SendFileDetector.Result(bankTransferTypeMap);
    }

    private Set<String> getTransferTypes(final User user, final BankSettings bank, Set<PaymentTransferType.PmtType> pmtTypes, List<SEPALogicalFile> logicalFiles)
            throws SendFileAutoDetectException {

        Set<String> transferTypes = new HashSet<>();
        for (PaymentTransferType.PmtType pmtType : pmtTypes) {

            // For Austrian banks a SEPA foreign currency transfer is looked up as
            // AUSTRIAN_FOREIGN.
            if ("AT".equalsIgnoreCase(bank.getCountryCode())
                    && PaymentTransferType.PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(pmtType)) {
                pmtType = PaymentTransferType.PmtType.AUSTRIAN_FOREIGN;
            }

            // The VOP type requires the VOP date to have passed, VOP activated at the bank and
            // user permission, plus either the doVopCheck flag or a bank that mandates VOP and a
            // file of exactly one logical file holding one transaction; one logical file with
            // three transactions and the flag off takes the regular type.
            if(!SendUtil.isBeforeVopDate() && bank.isVopActivated()
                    && VopUtil.hasVopPermission(user, bank, pmtType)
                    && (doVopCheck || (bank.isVopMandatory() && logicalFiles.size() == 1 && logicalFiles.getFirst().getNbOfTxs() == 1))) {
                // Because a set is used, payment types mapping to the same string count as one
                // transfer type.
                transferTypes.add(SendParameters.getTransferTypeVopByBank(bank, pmtType));
            } else {
                transferTypes.add(SendParameters.getTransferTypeByBank(bank, pmtType));
            }
        }

        return transferTypes;
    }

    private List<SEPALogicalFile> getLogicalfiles(File f) throws SendFileAutoDetectException {

        // The stream is closed by try-with-resources, and IO and XML parse failures are both
        // wrapped in GeneralException.
        try (final InputStream in = new FileInputStream(f)) {
            return GeneralSEPAExtractor.getLogicalFiles(in);
        } catch (final IOException | SAXException e) {
            throw new GeneralException(e);
        }
    }

    private Set<PaymentTransferType.PmtType> getPmtTypes(final List<SEPALogicalFile> logicalFiles, final String bankCountryCode) {
        Set<PaymentTransferType.PmtType> pmtTypes = new HashSet<>();
        for (final SEPALogicalFile logicalFile : logicalFiles) {
            final List<SEPAPaymentData> transactions = logicalFile.getTransactions();
            for (final SEPAPaymentData paymentData : transactions) {
                pmtTypes.add(SepaApi.getPmtType(paymentData, bankCountryCode));
            }
        }

        return pmtTypes;
    }

    private List<BankSettings> getBanks(final List<SEPALogicalFile> logicalFiles, final User user) throws SendFileAutoDetectException {
        List<BankSettings> fileBanks = new ArrayList<>();
        final Set<String> ibans = getIBANsFromLogicalFileList(logicalFiles);
        // An empty set here means the file contained no transactions, which is reported before any
        // bank lookup.
        if (ibans == null || ibans.isEmpty()) {
            throw new NoSepaPaymentDataFoundException();
        }
        List<BankUser> usersBanks = BankUser.findBanksForUser(user);
        for (BankUser bankUser : usersBanks) {
            // Banks whose user is not ready are ignored entirely.
            if (BankUtils.isReady(bankUser)) {
                List<Account> accounts = Account.findAccountsForBank(bankUser.getBank());
                HashSet<String> accountIbans = new HashSet<>();
                for (Account account : accounts) {
                    // Accounts without an IBAN and cash management accounts do not count towards
                    // matching.
                    if (account.getIban() != null
                            && !Account.Type.CASH_MANAGEMENT.equals(account.getType())) {
                        accountIbans.add(account.getIban());
                    }
                }
                // The bank matches only if it holds every originator IBAN of the file; with two
                // IBANs in the file and only one of them at this bank, it is left out.
                if (accountIbans.containsAll(ibans)) {
                    fileBanks.add(bankUser.getBank());
                }
            }
        }
        return fileBanks;
    }

    private Set<String> getIBANsFromLogicalFileList(final List<SEPALogicalFile> logicalFileList)
            throws DifferentOrderTypeException {
        HashSet<String> ibans = new HashSet<String>();
        List<SEPAPaymentData> trxs = null;
        for (final SEPALogicalFile lgFile : logicalFileList) {
            trxs = lgFile.getTransactions();
            for (final SEPAPaymentData sepaData : trxs) {
                // Duplicate originator IBANs across transactions collapse into one entry.
                ibans.add(sepaData.getOriginatorIban());
            }
        }
        return ibans;
    }

    private final class DifferentOrderTypeException extends SendFileAutoDetectException {
        private static final long serialVersionUID = 2465038316320613071L;

        @Override
        public String getMessage(Locale locale) {
            return SepaApiMessages.getString(locale, "sendFileAutoDetect.differentOrderTypesFound");
        }

        @Override
        public String getMessage() {
            return getMessage(Locale.getDefault());
        }
    }

    private final class NoSepaPaymentDataFoundException extends SendFileAutoDetectException {
        private static final long serialVersionUID = -4976667795999396387L;

        @Override
        public String getMessage(Locale locale) {
            return SepaApiMessages.getString(locale, "sendFileAutoDetect.noSepaPaymentDataFound");
        }

        @Override
        public String getMessage() {
            return getMessage(Locale.getDefault());
        }
    }

    public final class NoBankFoundException extends SendFileAutoDetectException {
        private static final long serialVersionUID = 1236014028225229638L;

        @Override
        public String getMessage(Locale locale) {
            return SepaApiMessages.getString(locale, "sendFileAutoDetect.noBankCouldBeFound");
        }

        @Override
        public String getMessage() {
            return getMessage(Locale.getDefault());
        }
    }

    private final class GeneralException extends SendFileAutoDetectException {
        private static final long serialVersionUID = -8719472773391215019L;

        public GeneralException(final Throwable cause) {
            super(cause);
        }

        @Override
        public String getMessage(Locale locale) {
            // The localized message is the cause's own message, so it is not translated; without a
            // cause it falls back to the superclass message.
            if (getCause() != null) {
                return getCause().getMessage();
            }
            return super.getMessage();
        }
    }
}
