package de.garvovio.banking.mt101.api;

import de.garvovio.banking.api.AbstractLicenseHandler;
import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.payments.api.AbstractBankOrder;
import de.garvovio.banking.payments.api.BankOrderCallback;
import de.garvovio.banking.payments.api.BankOrderPayment;
import de.garvovio.banking.payments.api.FileNumberHandler;
import de.garvovio.format.swift.mt101.MT101LogicalFile;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.io.CountingFilterOutputStream;
import de.garvovio.util.StringUtils;
import de.garvovio.util.SystemUtils;
import de.garvovio.zkasecurity.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds SWIFT MT101 order files and reads their settings: property lookups with defaults, sender
 * references, and encrypted order files holding one or more logical files.
 */
public class MT101Api {

    /**
     * order type for payments in SWIFT MT101 format.
     */
    public static final String RFT = "RFT";

    /**
     * BTF for payments in SWIFT MT101 format for protocol H005 or newer.
     */
    private static final String RFT_BTF = "RFT_mt101";

    /**
     * Supported order types for creating and uploading MT101 files.
     */
    public static final String[] ORDER_TYPES = { RFT, RFT_BTF };

    /**
     * Default value for the MT101 one logical file per order property
     */
    public static final boolean DEFAULT_ONE_LOGICAL_FILE_PER_ORDER = true;

    /**
     * Default value for the save MT101 account currency property
     */
    public static final boolean DEFAULT_SAVE_ACCOUNT_CURRENCY = false;

    /**
     * First sender reference to be used for an order
     */
    public static final int MIN_SENDER_REFERENCE = 1;

    /**
     * Last sender reference to be used for an order
     */
    public static final int MAX_SENDER_REFERENCE = 9999;

    /**
     * Lists the PaymentTransfer types for MT101 orders.
     * 
     * @return <code>PmtType.MT101_TRANSFER</code>
     */
    public static PaymentTransferType.PmtType getPmtType() {
        return PaymentTransferType.PmtType.MT101_TRANSFER;
    }

    /**
     * Returns whether the logical files should be merged into one order for MT101. <br>
     * The returned value is just the opposite of
     * <code>PaymentProperties.getMT101OneLogicalFilePerOrder()</code>.
     * 
     * @param bank
     *            the bank to check the property for
     * @return the opposite of the value of the property MT101OneLogicalFilePerOrder
     */
    public static boolean doMergeLogicalFiles(BankSettings bank) {
        // A bank without this property falls back to one logical file per order, so merging is off
        // by default.
        Boolean oneLogicalFilePerOrder = PaymentProperties.findForBank(bank).getMT101OneLogicalFilePerOrder();
        if (oneLogicalFilePerOrder == null) {
            oneLogicalFilePerOrder = DEFAULT_ONE_LOGICAL_FILE_PER_ORDER;
        }
        return !oneLogicalFilePerOrder.booleanValue();
    }

    /**
     * Returns whether the account currency is to be saved for MT101. <br>
     * 
     * @param bank
     *            the bank to check the property for
     * @return the value of the property SaveMt101AccountCurrency
     */
    public static boolean doSaveAccountCurrency(BankSettings bank) {
        // An unset property means false.
        Boolean saveCurrency = PaymentProperties.findForBank(bank).getSaveMt101AccountCurrency();
        if (saveCurrency == null) {
            saveCurrency = DEFAULT_SAVE_ACCOUNT_CURRENCY;
        }
        return saveCurrency.booleanValue();
    }

    /**
     * Returns whether pmtType is a PaymentTransfer type for MT101 orders.
     * 
     * @param pmtType
     *            the payment transfer type
     * @return true if the FormatType is mt101.
     */
    public static boolean isMt101PmtType(PaymentTransferType.PmtType pmtType) {
        // A null pmtType throws NullPointerException.
        return PaymentTransferType.FormatType.mt101.equals(pmtType.getFormatType());
    }

    /**
     * Returns whether orderType is a type for MT101 orders.
     * 
     * @param orderType
     *            the order type
     * @return true if the order type is one of the MT101 order types.
     */
    public static boolean isMt101OrderType(String orderType) {
        return StringUtils.isContainedInArray(orderType, ORDER_TYPES);
    }

    /**
     * The sender reference for the bankUser. It is different for every bankUser.
     * 
     * @param bankUser
     *            the BankUser
     * @return the unique MT101 sender reference as a String
     */
    public static String getSenderReference(BankUser bankUser) {
        return String.valueOf(getSenderReferenceAsInt(bankUser));
    }

    /**
     * The sender reference for the bankUser. It is different for every bankUser.
     * 
     * @param bankUser
     *            the BankUser
     * @return the relative unique MT101 sender reference as an integer
     */
    private static int getSenderReferenceAsInt(BankUser bankUser) {
        // Offset and counter add up without overlap while the counter stays within
        // MIN_SENDER_REFERENCE..MAX_SENDER_REFERENCE, below the offset's step of 10000. For
        // example, offset 530000 gives references 530001 to 539999.
        return getSenderReferenceOffset(bankUser) + getRelativeSenderReference(bankUser);
    }

    /**
     * The relative sender reference for the bankUser, a counter between MIN_SENDER_REFERENCE and MAX_SENDER_REFERENCE.
     * 
     * @param bankUser
     *            the BankUser
     * @return the relative unique MT101 sender reference as an integer
     */
    public static int getRelativeSenderReference(BankUser bankUser) {
        return FileNumberHandler.getNumber(bankUser, FileNumberHandler.FileNumber.MT101_SENDER_REFERENCE, MIN_SENDER_REFERENCE,
                MAX_SENDER_REFERENCE);
    }

    /**
     * Returns the offset for the relative sender reference, derived from the first character of the order number.
     * 
     * @param bankUser
     *            the BankUser
     * @return the offset
     */
    public static int getSenderReferenceOffset(BankUser bankUser) {
        char orderNumberFirstChar;
        // A stored order number is used first. Otherwise the ORDER_NUMBER license property is used
        // and saved on the bank user, so later calls skip the license lookup. 'A' is the fallback.
        if (bankUser.getOrderNumber() != null && bankUser.getOrderNumber().length() > 0) {
            orderNumberFirstChar = bankUser.getOrderNumber().charAt(0);
        } else if (bankUser.getUser().getLicense() != null && bankUser.getUser().getLicense().getContent() != null) {
            AbstractLicenseHandler licenseHandler = AbstractLicenseHandler.getInstance();
            String orderNumber = null;
            if (licenseHandler != null) {
                // An IOException while reading the license is rethrown unchecked.
                try {
                    orderNumber = AbstractLicenseHandler.getInstance().getLicenseProperties(bankUser.getUser()).getProperty("ORDER_NUMBER");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            if (orderNumber != null && orderNumber.length() > 0) {
                orderNumberFirstChar = orderNumber.charAt(0);
                bankUser.setOrderNumber(orderNumber);
                bankUser.save();
            } else {
                orderNumberFirstChar = 'A';
            }
        } else {
            orderNumberFirstChar = 'A';
        }
        // numeric value of the character ('A' counts as 10) shifted into the offset range
        int orderNumberFirstDigit = Character.getNumericValue(orderNumberFirstChar) - 9 + 52;
        // 'A' gives 10 - 9 + 52 = 53, an offset of 530000. '1' gives 1 - 9 + 52 = 44, so 440000.
        // 'Z' gives 78, so 780000. A character with no numeric value (-1) gives 42.
        int senderReferenceOffset = orderNumberFirstDigit * 10000;
        return senderReferenceOffset;
    }

    /**
     * Creates encrypted order files which can be used via EncryptData.openInputStream() and
     * EncryptData.openOutputStream().
     * 
     * @param <BankOrderType>
     *            the sepecific type of BankOrder
     * @param bankUser
     *            the bank user
     * @param orderType
     *            the order type
     * @param paymentsIterator
     *            the parsed SWIFT MT101 payments
     * @param bankOrderCallback
     *            payed as constructor parameter for every created order, in most cases a constructor for a subclass of BankOrder
     * @return the map of created BankOrder objects and the payments therein
     * @throws InvalidPasswordException
     *             if the password could not be created or is wrong
     * @throws KnownFormatException
     *             if the format of the data in paymentsIterator is not known
     * @throws IOException
     *             if the order file could not be created
     * @throws DisplayFileException
     *             if the information for the report file could not be created
     */
    @Deprecated
    public static <BankOrderType extends AbstractBankOrder> Map<BankOrderType, List<OpenPayment>> createBankOrder(BankUser bankUser, String orderType,
            Iterator<BankOrderPayment<MT101PaymentData>> paymentsIterator, BankOrderCallback<BankOrderType> bankOrderCallback)
            throws InvalidPasswordException, KnownFormatException, DisplayFileException, IOException {
        // Every payment becomes its own single-element list, so each payment is its own logical
        // file. A HashSet does not keep the iterator's order, and a list equal to one already
        // added is not added again.
        Collection<List<BankOrderPayment<MT101PaymentData>>> logicalFilesLists = new HashSet<List<BankOrderPayment<MT101PaymentData>>>();
        while (paymentsIterator.hasNext()) {
            // put every payment into its own List...
            List<BankOrderPayment<MT101PaymentData>> individualPaymentList = new ArrayList<BankOrderPayment<MT101PaymentData>>();
            individualPaymentList.add(paymentsIterator.next());
            logicalFilesLists.add(individualPaymentList);
        }
        Iterator<List<BankOrderPayment<MT101PaymentData>>> logicalFilesIterator = logicalFilesLists.iterator();
        Map<BankOrderType, List<OpenPayment>> orders = new HashMap<BankOrderType, List<OpenPayment>>();
        // Merging writes all logical files into one order mapped to every open payment. Otherwise
        // each logical file becomes its own order.
        if (doMergeLogicalFiles(bankUser.getBank())) {
            List<List<MT101PaymentData>> mt101LogicalFiles = new ArrayList<List<MT101PaymentData>>();
            List<OpenPayment> allOpenPayments = new ArrayList<OpenPayment>();
            while (logicalFilesIterator.hasNext()) {
                List<BankOrderPayment<MT101PaymentData>> payments = logicalFilesIterator.next();
                List<MT101PaymentData> mt101Payments = new ArrayList<MT101PaymentData>(payments.size());
                for (BankOrderPayment<MT101PaymentData> payment : payments) {
                    mt101Payments.add(payment.getPaymentData());
                    allOpenPayments.add(payment.getOpenPayment());
                }
                mt101LogicalFiles.add(mt101Payments);
            }
            BankOrderType bankOrder;
            bankOrder = createOrderFileFromLogicalFiles(bankUser, orderType, mt101LogicalFiles, bankOrderCallback);
            orders.put(bankOrder, allOpenPayments);
        } else {
            while (logicalFilesIterator.hasNext()) {
                List<BankOrderPayment<MT101PaymentData>> payments = logicalFilesIterator.next();
                List<MT101PaymentData> paymentDataList = new ArrayList<MT101PaymentData>(payments.size());
                List<OpenPayment> openPayments = new ArrayList<OpenPayment>(payments.size());
                for (BankOrderPayment<MT101PaymentData> bankOrderPayment : payments) {
                    paymentDataList.add(bankOrderPayment.getPaymentData());
                    openPayments.add(bankOrderPayment.getOpenPayment());
                }
                orders.put(createOrderFile(bankUser, orderType, paymentDataList, bankOrderCallback), openPayments);
            }
        }
        return orders;
    }

    /**
     * Creates an encrypted order file which can be used via EncryptData.openInputStream() and
     * EncryptData.openOutputStream().
     * 
     * @param <BankOrderType>
     *            the sepecific type of BankOrder
     * @param bankUser
     *            the bank user
     * @param orderType
     *            the order type
     * @param mt101Payments
     *            the parsed SWIFT MT101 payments
     * @param bankOrderCallback
     *            payed as constructor parameter for every created order, in most cases a constructor for a subclass of BankOrder
     * @return the created order
     * @throws InvalidPasswordException
     *             if the password could not be created or is wrong
     * @throws KnownFormatException
     *             if the format of the data in mt101Payments is not known
     * @throws IOException
     *             if the order file could not be created
     * @throws DisplayFileException
     *             if the information for the report file could not be created
     */
    public static <BankOrderType extends AbstractBankOrder> BankOrderType createOrderFile(BankUser bankUser, String orderType,
            List<MT101PaymentData> mt101Payments, BankOrderCallback<BankOrderType> bankOrderCallback) throws IOException, InvalidPasswordException,
            KnownFormatException, DisplayFileException {
        CountingFilterOutputStream out = null;
        File orderFile;
        BankSettings bank = bankUser.getBank();
        try {
            orderFile = AbstractBankOrder.createOrderFile(bank.getUniqueKey(), orderType, null);
            out = new CountingFilterOutputStream(EncryptData.getInstance().openOutputStream(orderFile));
            // mt101Payments must not be empty, because get(0) throws on an empty list. One sender
            // reference is drawn per call and used for the whole logical file.
            MT101PaymentData firstPayment = mt101Payments.get(0);
            int senderReference = getSenderReferenceAsInt(bankUser);
            firstPayment.setSenderReference(String.valueOf(senderReference));
            String transactionReference = firstPayment.getTransactionReference();
            // Blank transaction references are numbered by position, so sender reference 530007
            // yields "530007-1", "530007-2" and so on. References already given are kept.
            if (transactionReference == null || transactionReference.trim().length() == 0) {
                firstPayment.setTransactionReference(senderReference + "-1");
            }
            MT101LogicalFile logicalFile = new MT101LogicalFile(firstPayment);
            for (int i = 1; i < mt101Payments.size(); i++) {
                MT101PaymentData payment = mt101Payments.get(i);
                transactionReference = payment.getTransactionReference();
                if (transactionReference == null || transactionReference.trim().length() == 0) {
                    payment.setTransactionReference(senderReference + "-" + (i + 1));
                }
                logicalFile.getPayments().add(payment);
            }
            PaymentProperties p = PaymentProperties.findForBank(bank);
            logicalFile.save(out, p.getMT101SwiftHeader(), doSaveAccountCurrency(bank), senderReference, senderReference);
        } finally {
            // The stream is closed before the callback, so the written byte count is final when
            // passed on.
            SystemUtils.close(out);
        }
        return bankOrderCallback.createBankOrder(bank, getPmtType(), orderType, orderFile, out.getWritten());
    }

    /**
     * Creates an encrypted order file which can be used via EncryptData.openInputStream() and
     * EncryptData.openOutputStream().
     * 
     * @param <BankOrderType>
     *            the sepecific type of BankOrder
     * @param bankUser
     *            the bank user
     * @param orderType
     *            the order type
     * @param logicalFiles
     *            the SWIFT MT101 logical files
     * @param bankOrderCallback
     *            payed as constructor parameter for every created order, in most cases a constructor for a subclass of BankOrder
     * @return the information about the created order
     * @throws InvalidPasswordException
     *             if the password could not be created or is wrong
     * @throws KnownFormatException
     *             if the format of the data in logicalFiles is not known
     * @throws IOException
     *             if the order file could not be created
     * @throws DisplayFileException
     *             if the information about the order for the display file could not be created
     */
    public static <BankOrderType extends AbstractBankOrder> BankOrderType createOrderFileFromLogicalFiles(BankUser bankUser, String orderType,
            Collection<List<MT101PaymentData>> logicalFiles, BankOrderCallback<BankOrderType> bankOrderCallback) throws IOException,
            InvalidPasswordException, KnownFormatException, DisplayFileException {
        CountingFilterOutputStream out = null;
        File orderFile;
        BankSettings bank = bankUser.getBank();
        try {
            // All logical files go into this one order file.
            orderFile = AbstractBankOrder.createOrderFile(bank.getUniqueKey(), orderType, null);
            out = new CountingFilterOutputStream(EncryptData.getInstance().openOutputStream(orderFile));
            Iterator<List<MT101PaymentData>> logicalFilesIter = logicalFiles.iterator();
            while (logicalFilesIter.hasNext()) {
                List<MT101PaymentData> mt101Payments = logicalFilesIter.next();
                MT101PaymentData firstPayment = mt101Payments.get(0);
                // Each logical file draws its own sender reference, which is also the base of its
                // default transaction references.
                int senderReference = getSenderReferenceAsInt(bankUser);
                firstPayment.setSenderReference(String.valueOf(senderReference));
                String transactionReference = firstPayment.getTransactionReference();
                if (transactionReference == null || transactionReference.trim().length() == 0) {
                    firstPayment.setTransactionReference(senderReference + "-1");
                }
                MT101LogicalFile logicalFile = new MT101LogicalFile(firstPayment);
                for (int i = 1; i < mt101Payments.size(); i++) {
                    MT101PaymentData payment = mt101Payments.get(i);
                    transactionReference = payment.getTransactionReference();
                    if (transactionReference == null || transactionReference.trim().length() == 0) {
                        payment.setTransactionReference(senderReference + "-" + (i + 1));
                    }
                    logicalFile.getPayments().add(payment);
                }
                PaymentProperties p = PaymentProperties.findForBank(bank);
                logicalFile.save(out, p.getMT101SwiftHeader(), doSaveAccountCurrency(bank), senderReference, senderReference);
            }
        } finally {
            SystemUtils.close(out);
        }
        return bankOrderCallback.createBankOrder(bank, getPmtType(), orderType, orderFile, out.getWritten());
    }
}
