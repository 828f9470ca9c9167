package models.payments;

import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.GenericPurposeHandler;
import de.garvovio.banking.payments.api.OriginatorData;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PaymentHandler<T> {
    public static final Set<String> USED_TEMPLATE_NAMES = new HashSet<>();

    protected final T payment;
    private String reference;

    /**
     * Gibt einen PaymentHandler für den angegebenen Auftrag zurück.
     * @param pmtType der Auftragstyp
     * @param paymentData die Bytes mit den Auftragsdaten
     * @return der PaymentHandler
     * @throws PaymentException wenn kein PaymentHandler erzeugt werden konnte
     */
    public static PaymentHandler<?> getHandler(PmtType pmtType, byte[] paymentData) throws PaymentException {
        if (pmtType != null) {
            if (SepaPaymentHandler.handlesPmtType(pmtType)) {
                if (PostbarPaymentHandler.handlesPmtType(pmtType)) {
                    return new PostbarPaymentHandler(pmtType, paymentData, 0);
                } else if (TaxOfficePaymentHandler.handlesPmtType(pmtType)) {
                    return new TaxOfficePaymentHandler(pmtType, paymentData, 0);
                } else if (AustrianForeignPaymentHandler.handlesPmtType(pmtType)) {
                    return new AustrianForeignPaymentHandler(pmtType, paymentData, 0);
                } else if (ChequePaymentHandler.handlesPmtType(pmtType)) {
                    return new ChequePaymentHandler(pmtType, paymentData, 0);
                } else if (ATChequePaymentHandler.handlesPmtType(pmtType)){
                    return new ATChequePaymentHandler(pmtType, paymentData, 0);
                } else {
                    return new SepaPaymentHandler(pmtType, paymentData, 0);
                }
            } else if (DtazvPaymentHandler.handlesPmtType(pmtType)) {
                return new DtazvPaymentHandler(pmtType, paymentData, 0);
            } else if (Mt101PaymentHandler.handlesPmtType(pmtType)) {
                return new Mt101PaymentHandler(pmtType, paymentData, 0);
            } else {
                throw new PaymentException("Unknown payment type: " + pmtType.name());
            }
        } else {
            throw new PaymentException("Can not handle, payment type is null.");
        }
    }

    /**
     * Gibt einen PaymentHandler für den angegebenen Zahlungsauftrag zurück.
     * @param payment das SEPAPaymentData-, DTAZVPayment- bzw. MT101-Objekt
     * @param pmtType der Auftragstyp
     * @return der PaymentHandler
     * @throws PaymentException wenn kein PaymentHandler erzeugt werden konnte
     */
    public static PaymentHandler<?> getHandler(Object payment, PmtType pmtType) throws PaymentException {
        if (payment instanceof SEPAPaymentData) {
            if (PostbarPaymentHandler.handlesPmtType(pmtType)) {
                return new PostbarPaymentHandler(pmtType, (SEPAPaymentData) payment, 0);
            } else if (TaxOfficePaymentHandler.handlesPmtType(pmtType)) {
                return new TaxOfficePaymentHandler(pmtType, (SEPAPaymentData) payment, 0);
            } else if (AustrianForeignPaymentHandler.handlesPmtType(pmtType)) {
                return new AustrianForeignPaymentHandler(pmtType, (SEPAPaymentData) payment, 0);
            } else if (ChequePaymentHandler.handlesPmtType(pmtType)) {
                return new ChequePaymentHandler(pmtType, (SEPAPaymentData) payment, 0);
            } else if (ATChequePaymentHandler.handlesPmtType(pmtType)){
                return new ATChequePaymentHandler(pmtType, (SEPAPaymentData) payment, 0);
            } else {
                return new SepaPaymentHandler(pmtType, (SEPAPaymentData) payment, 0);
            }
        } else if (payment instanceof DTAZVPayment) {
            return new DtazvPaymentHandler((DTAZVPayment) payment, 0);
        } else if (payment instanceof MT101PaymentData) {
            return new Mt101PaymentHandler((MT101PaymentData) payment, 0);
        } else {
            throw new PaymentException("Unknown payment type " + payment);
        }
    }

    /**
     * Gibt eine Liste entsprechender PaymentHandler aus dem Datenstrom zurück.
     * @param inputStream der InputStream mit den Auftragsdaten
     * @param defaultPmtType default-Auftragstyp zur Identifikation der Handlerklasse
     * @param bankCountryCode der ISO-Ländercode der Bank
     * @return Liste entsprechender PaymentHandler
     * @throws PaymentException wenn Daten nicht verarbeitet werden konnten
     */
    public static List<? extends PaymentHandler<?>> getHandlers(InputStream inputStream,
            PmtType defaultPmtType, String bankCountryCode) throws PaymentException {
        if (defaultPmtType != null) {
            if (DtazvPaymentHandler.handlesPmtType(defaultPmtType)) {
                return DtazvPaymentHandler.getDtazvHandlers(inputStream);
            } else if (Mt101PaymentHandler.handlesPmtType(defaultPmtType)) {
                return Mt101PaymentHandler.getMt101Handlers(inputStream);
            } else if (SepaPaymentHandler.handlesPmtType(defaultPmtType)) {
                List<PaymentHandler<?>> handlers = new ArrayList<>();
                int sequenceNumber = 1;
                for (SEPAPaymentData paymentData : SepaPaymentHandler.getPaymentDataFromInputStream(
                        inputStream, defaultPmtType)) {
                    PmtType pmtType = SepaApi.getPmtType(paymentData, defaultPmtType, bankCountryCode);
                    if (SepaPaymentHandler.handlesPmtType(pmtType)) {
                        if (PostbarPaymentHandler.handlesPmtType(pmtType)) {
                            handlers.add(new PostbarPaymentHandler(pmtType, paymentData, sequenceNumber++));
                        } else if (TaxOfficePaymentHandler.handlesPmtType(pmtType)) {
                            handlers.add(new TaxOfficePaymentHandler(pmtType, paymentData, sequenceNumber++));
                        } else if (AustrianForeignPaymentHandler.handlesPmtType(pmtType)) {
                            handlers.add(new AustrianForeignPaymentHandler(pmtType, paymentData, sequenceNumber++));
                        } else if (ChequePaymentHandler.handlesPmtType(pmtType)) {
                            handlers.add(new ChequePaymentHandler(pmtType, paymentData, sequenceNumber++));
                        } else if (ATChequePaymentHandler.handlesPmtType(pmtType)) {
                            handlers.add(new ATChequePaymentHandler(pmtType, paymentData, sequenceNumber++));
                        } else {
                            handlers.add(new SepaPaymentHandler(pmtType, paymentData, sequenceNumber++));
                        }
                    }
                }
                return handlers;
            } else {
                throw new PaymentException("Unknown payment type: " + defaultPmtType.name());
            }
        } else {
            throw new PaymentException("Can not handle, payment type is null.");
        }
    }

    /**
     * Überprüft, ob ein PaymentHandler für den Auftragstyp "pmtType" verfügbar ist.
     * @param pmtType der Auftragstyp
     * @return <code>true</code> = ja, <code>false</code> = nein
     */
    public static boolean isHandlerPresent(PmtType pmtType) {
        if (pmtType != null) {
            return SepaPaymentHandler.handlesPmtType(pmtType)
                    || DtazvPaymentHandler.handlesPmtType(pmtType)
                    || Mt101PaymentHandler.handlesPmtType(pmtType);
        } else {
            return false;
        }
    }

    protected PaymentHandler(PmtType pmtType, byte[] rawPaymentData, int sequenceNumber)
            throws PaymentException {
        this.payment = loadPayment(pmtType, rawPaymentData);
        if (this.payment == null) {
            throw new PaymentException("Failed to load payment object for payment type "
                    + pmtType);
        }
        if (sequenceNumber > 0) {
            this.reference = loadReference(sequenceNumber);
        } else {
            this.reference = null;
        }
    }

    protected PaymentHandler(T payment, int sequenceNumber) {
        this.payment = payment;
        if (sequenceNumber > 0) {
            reference = loadReference(sequenceNumber);
        } else {
            reference = null;
        }
    }

    public final T getPayment() {
        return payment;
    }

    /**
     * Setzt die innere Referenz zurück, sofern {@link #internalResetReference()} dies verlangt.
     */
    public final void resetReference() {
        if (internalResetReference()) {
            reference = null;
        }
    }

    public final String getReference() {
        return reference;
    }

    /**
     * Erzeugt ein OpenPayment-Objekt, welches mit der angegebenen Bankverbindung versendet werden kann.
     * @param bankSettings die {@link BankSettings}
     * @param pmtType der Auftragstyp
     * @param paymentFolder der Auftragsordner
     * @param resetReference <code>true</code> wenn die Referenz zurückgesetzt werden soll, sonst
     * <code>false</code>
     * @return das erzeugte OpenPayment
     * @throws PaymentException wenn das Objekt nicht erzeugt werden konnte
     */
    public final OpenPayment createOpenPayment(BankSettings bankSettings, PmtType pmtType,
            PaymentFolder paymentFolder, boolean resetReference) throws PaymentException {
        OpenPayment openPayment = new OpenPayment();
        openPayment.setBank(bankSettings);
        openPayment.setFolder(paymentFolder);
        openPayment.setPmtType(pmtType);
        openPayment.setOrderType(SendParameters.getOrderType(bankSettings, pmtType));
        openPayment.setFileType(SendParameters.getBTF(bankSettings, pmtType));
        if (resetReference) {
            resetReference();
        }
        openPayment.setOriginator(getOriginator());
        updateOpenPayment(openPayment);
        return openPayment;
    }

    /**
     * Aktualisiert das angegebene OpenPayment mit Daten aus dem PaymentHandler.
     * @param openPayment das zu aktualisierende OpenPayment
     * @throws PaymentException
     */
    public final void updateOpenPayment(OpenPayment openPayment) throws PaymentException {
        openPayment.setPmtType(getPaymentType(openPayment.getPmtType()));
        if (openPayment.getAccount() == null) {
            openPayment.setAccount(getOriginatorAccount(openPayment.getBank()));
            if (openPayment.getAccount() == null) {
                throw new PaymentException("Did not find originator account for open payment!");
            }
        }
        openPayment.setCredit(isCredit());
        openPayment.setUrgent(isUrgent(openPayment.getPmtType()));
        openPayment.setRecipient(getRecipient());
        openPayment.setAmount(getAmount());
        openPayment.setAmountCurrency(getCurrencyCode());
        openPayment.setPurpose(getPurpose());
        openPayment.setSalaryPayment(isSalaryPayment());
        if (getExecutionDate() != null) {
            Timestamp newExecutionDate = new Timestamp(getExecutionDate().getTime());
            openPayment.setExecutionDate(newExecutionDate);
        }
        openPayment.setPaymentData(buildPaymentData(openPayment.getBank()));
        openPayment.setOriginator(getOriginator());
        if (openPayment.getFolder() != null && openPayment.getFolder() != PaymentFolder.NULL_FOLDER
                && !openPayment.getFolder().getTenant().equals(openPayment.getAccount().getBank()
                        .getTenant())) {
            openPayment.setFolder(null);
        }
    }

    /**
     * Aktualisiert das angegebene SignedPayment mit Daten aus dem PaymentHandler.
     * @param signedPayment das zu aktualisierende SignedPayment
     * @throws PaymentException
     */
    public void updateSignedPayment(SignedPayment signedPayment) throws PaymentException {
        signedPayment.setPmtType(getPaymentType(signedPayment.getPmtType()));
        if (signedPayment.getAccount() == null) {
            Account account = getOriginatorAccount(signedPayment.getSend().getBank());
            if (account == null) {
                throw new PaymentException("Did not find originator account for signed payment!");
            }
            signedPayment.setAccount(account);
        }
        signedPayment.setCredit(isCredit());
        signedPayment.setUrgent(isUrgent(signedPayment.getSend().getPmtType()));
        signedPayment.setRecipient(getRecipient());
        signedPayment.setAmount(getAmount());
        if (!isSalaryPayment()) {
            signedPayment.setSalaryAmount(getAmount());
            signedPayment.setSalaryPayment(false);
        } else {
            signedPayment.setSalaryPayment(true);
        }
        signedPayment.setAmountCurrency(getCurrencyCode());
        signedPayment.setPurpose(getPurpose());
        if (getExecutionDate() != null) {
            signedPayment.setExecutionDate(new Timestamp(getExecutionDate().getTime()));
        }
        signedPayment.setReference(getReference());
        signedPayment.setPaymentData(buildPaymentData(signedPayment.getSend().getBank()));
        signedPayment.setOriginator(getOriginator());
    }

    /**
     * Erzeugt ein PeriodicPayment-Objekt.
     * @param bankSettings die {@link BankSettings}
     * @param pmtType der Auftragstyp
     * @param paymentFolder der Auftragsordner
     * @param resetReference <code>true</code> wenn die Referenz zurückgesetzt werden soll, sonst
     * <code>false</code>
     * @return das erzeugte PeriodicPayment
     * @throws PaymentException wenn das Objekt nicht erzeugt werden konnte
     */
    public final PeriodicPayment createPeriodicPayment(BankSettings bankSettings,
            PmtType pmtType, PaymentFolder paymentFolder, boolean resetReference)
                    throws PaymentException {
        PeriodicPayment periodicPayment = new PeriodicPayment();
        periodicPayment.setBank(bankSettings);
        periodicPayment.setPmtType(pmtType);
        periodicPayment.setOrderType(SendParameters.getOrderType(bankSettings, pmtType));
        periodicPayment.setFileType(SendParameters.getBTF(bankSettings, pmtType));
        periodicPayment.setFolder(paymentFolder);
        periodicPayment.setFirstExecutionDate(new java.sql.Date(System.currentTimeMillis()));
        if (resetReference) {
            resetReference();
        }
        periodicPayment.setOriginator(getOriginator());
        updatePeriodicPayment(periodicPayment);
        return periodicPayment;
    }

    /**
     * Aktualisiert das angegebene PeriodicPayment mit den Daten des PaymentHandlers.
     * @param periodicPayment das zu aktualisierende PeriodicPayment
     * @throws PaymentException
     */
    public final void updatePeriodicPayment(PeriodicPayment periodicPayment) throws PaymentException {
        if (periodicPayment.getAccount() == null) {
            periodicPayment.setAccount(getOriginatorAccount(periodicPayment.getBank()));
            if (periodicPayment.getAccount() == null) {
                throw new PaymentException("Did not find originator account for periodic payment!");
            }
        }
        periodicPayment.setCredit(isCredit());
        periodicPayment.setUrgent(isUrgent(periodicPayment.getPmtType()));
        periodicPayment.setRecipient(getRecipient());
        periodicPayment.setAmount(getAmount());
        periodicPayment.setAmountCurrency(getCurrencyCode());
        periodicPayment.setSalaryPayment(isSalaryPayment());
        GenericPurposeHandler.getGenericPurposeHandlerForPeriodicPayment(periodicPayment)
                .setGenericPurpose(getPurpose());
        if (periodicPayment.getGenericPurpose() == null) {
            periodicPayment.setPurpose(getPurpose());
        }
        periodicPayment.setPaymentData(buildPaymentData(periodicPayment.getBank()));
        periodicPayment.setOriginator(getOriginator());
    }

    /**
     * Erzeugt ein PaymentTemplate-Objekt.
     * @param bankSettings die {@link BankSettings}
     * @param pmtType der Auftragstyp
     * @param templateName der Vorlagenname
     * @param folder der Ordner
     * @return die erzeugte PaymentTemplate
     * @throws PaymentException wenn das Objekt nicht erzeugt wurde
     */
    public final PaymentTemplate createPaymentTemplate(BankSettings bankSettings,
            PmtType pmtType, String templateName, PaymentFolder folder) throws PaymentException {
        String checkedTemplateName = templateName;
        int count = 1;
        while (USED_TEMPLATE_NAMES.contains(checkedTemplateName) || PaymentTemplate
                .findTemplateByNameAndTenant(checkedTemplateName, bankSettings.getTenant()) != null) {
            checkedTemplateName = templateName + "." + (count++);
        }
        PaymentTemplate paymentTemplate = new PaymentTemplate();
        paymentTemplate.setBank(bankSettings);
        paymentTemplate.setPmtType(pmtType);
        paymentTemplate.setOrderType(SendParameters.getOrderType(bankSettings, pmtType));
        paymentTemplate.setFileType(SendParameters.getBTF(bankSettings, pmtType));
        paymentTemplate.setName(checkedTemplateName);
        paymentTemplate.setFolder(folder);
        paymentTemplate.setOriginator(getOriginator());
        updatePaymentTemplate(paymentTemplate);
        USED_TEMPLATE_NAMES.add(checkedTemplateName);
        return paymentTemplate;
    }

    /**
     * Aktualisiert das angegebene PaymentTemplate mit den Daten des PaymentHandlers.
     * @param paymentTemplate das zu aktualisierende PaymentTemplate
     * @throws PaymentException
     */
    public final void updatePaymentTemplate(PaymentTemplate paymentTemplate) throws PaymentException {
        if (paymentTemplate.getAccount() == null) {
            paymentTemplate.setAccount(getOriginatorAccount(paymentTemplate.getBank()));
            if (paymentTemplate.getAccount() == null) {
                throw new PaymentException("Did not find originator account for payment template!");
            }
        }
        paymentTemplate.setCredit(isCredit());
        PmtType pmtType = getPaymentType(paymentTemplate.getPmtType());
        paymentTemplate.setPmtType(pmtType);
        paymentTemplate.setUrgent(isUrgent(pmtType));
        paymentTemplate.setRecipient(getRecipient());
        paymentTemplate.setAmount(getAmount());
        paymentTemplate.setAmountCurrency(getCurrencyCode());
        paymentTemplate.setSalaryPayment(isSalaryPayment());
        GenericPurposeHandler.getGenericPurposeHandlerForPaymentTemplate(paymentTemplate)
                .setGenericPurpose(getPurpose());
        paymentTemplate.setPaymentData(buildPaymentData(paymentTemplate.getBank()));
        paymentTemplate.setOriginator(getOriginator());
    }

    /**
     * Gibt den Auftraggeber zurück.
     * @return der Auftraggeber
     */
    public abstract String getOriginator();

    /**
     * Setzt den Auftraggeber.
     * @param originator der Auftraggeber
     * @return <code>true</code> bei Erfolg, sonst <code>false</code>
     */
    public abstract boolean setOriginator(PaymentOriginator originator);

    /**
     * Liest die Auftraggeberkonto-Informationen und gibt das passende {@link Account}-Objekt zurück.
     * @param bankSettings die {@link BankSettings}
     * @return das gewünschte Objekt oder <code>null</code>, wenn keines gefunden wurde
     */
    public abstract Account getOriginatorAccount(BankSettings bankSettings);

    /**
     * Gibt das Auftraggeberkonto als String zurück.
     * @return das Auftraggeberkonto
     */
    public abstract String getOriginatorAccount();

    /**
     * Setzt die Kontoinformationen des Auftraggebers in den Daten des Zahlungsauftrags.
     * @param originatorAccount das Auftraggeberkonto
     * @return <code>true</code>, wenn die Kontoinformationen gesetzt werden konnten
     */
    public abstract boolean setOriginatorAccount(Account originatorAccount);

    /**
     * Wandelt das {@link Account}-Objekt in eine String-Repräsentation um.
     * @param account das Konto
     * @return die String-Repräsentation
     */
    public abstract String getAccountRepresentation(Account account);

    /**
     * Überprüft, ob es sich um eine Gehaltszahlung handelt.
     * @return <code>true</code> wenn es sich um eine Gehaltszahlung handelt, sonst <code>false</code>.
     */
    public abstract boolean isSalaryPayment();

    /**
     * Überprüft, ob es sich um eine Einzelbuchung handelt.
     * @return Liefert standardmäßig <code>false</code> zurück.
     */
    public boolean isSingleBooking() {
        return false;
    }

    /**
     * Überprüft, ob es sich um einen Auftragseingang handelt.
     * @return <code>true</code> für einen Auftragseingang, sonst <code>false</code>
     */
    public abstract boolean isCredit();

    /**
     * Überprüft, ob der Zahlungsauftrag eilig ist.
     * @param pmtType der Auftragstyp
     * @return <code>true</code> wenn der Auftrag eilig ist, sonst <code>false</code>
     */
    public abstract boolean isUrgent(PmtType pmtType);

    /**
     * Gibt eine String-Repräsentation des Zahlungsempfängers zurück.
     * @return der Zahlungsempfänger
     */
    public abstract String getRecipient();

    /**
     * Gibt die Kontoinformationen des Zahlungsempfängers zurück.
     * @return das Empfängerkonto
     */
    public abstract String getRecipientAccount();

    public abstract String getRecipientNameAndAccount();

    public abstract String getRecipientAccountNumber();

    public abstract String getRecipientBankcode();

    public abstract String getRecipientCountry();

    /**
     * Gibt den Ausführungstermin des Zahlungsauftrags zurück, sofern vorhanden.
     * @return der Zahlungstermin oder <code>null</code>, wenn kein
     * Ausführungstermin angegeben ist
     */
    public abstract java.util.Date getExecutionDate();

    /**
     * Gibt den Zahlungsbetrag zurück.
     * @return der Betrag des Zahlungsauftrags
     */
    public abstract BigDecimal getAmount();

    /**
     * Gibt den ISO-Code der Zahlungswährung zurück.
     * @return die Währung
     */
    public abstract String getCurrencyCode();

    /**
     * Gibt den Verwendungszweck als String zurück.
     * Es ist sicherzustellen, daß hier alle genutzten Spalten zurückgegeben werden!
     * @return der Verwendungszweck
     */
    public abstract String getPurpose();

    /**
     * Setzt den Verwendungszweck.
     * ACHTUNG: Es ist sicherzustellen, daß hier alle genutzten Spalten verwendet werden!
     * @param purposeLines der Verwendungszweck
     */
    public abstract void setPurpose(List<String> purposeLines);

    /**
     * Ersetzt im Verwendungszweck den String "searchText" durch "replacement".
     * @param searchText der zu suchende Text
     * @param replacement der Ersatz
     * @return <code>true</code> wenn der Verwendungszweck Veränderungen aufweist,
     * sonst <code>false</code>
     */
    public abstract boolean replaceInPurpose(String searchText, String replacement);

    /**
     * Überprüft, ob das angegebene Ausführungsdatum bei Nutzung der im Auftrag
     * abgelegten Bankverbindung überschritten würde.
     * @param properties Eigenschaften des Auftrags
     * @param executionDateText der aktuell gesetzte Ausführungstermin als String
     * @return <code>true</code> wenn das Ausführungsdatum überschritten würde, sonst
     * <code>false</code>
     */
    public abstract boolean isExecutionDateExceeded(PaymentProperties properties, String executionDateText);

    /**
     * Überprüft, ob das hinterlegte Ausführungsdatum bei Nutzung der im Auftrag
     * abgelegten Bankverbindung zu früh sein würde.
     * @param properties Eigenschaften des Auftrags
     * @return <code>true</code> wenn die Ausführungszeit noch nicht erreicht ist, sonst
     * <code>false</code>
     */
    public abstract boolean isExecutionDateTooEarly(PaymentProperties properties);

    /**
     * Liefert eine Korrekturmeldung zum Ausführungstermin zurück.
     * @param properties Eigenschaften des Auftrags
     * @param locale das zu nutzende Locale
     * @return eine Korrekturmeldung
     */
    public abstract String getCorrectionMessage(PaymentProperties properties, Locale locale);

    /**
     * Gibt den Zeitraum in Tagen an, um den das Ausführungsdatum ggf. noch korrigiert werden
     * kann ({@link #correctPayment}).
     * @param properties Eigenschaften des Auftrags
     * @return die maximale Anzahl an Tagen
     */
    public abstract int getMaxExecutionDateOffset(PaymentProperties properties);

    /**
     * Korrigiert den angegebenen Auftrag.
     * @param openPayment Der zu korrigierende Auftrag.
     * @param user User, der den Auftrag bearbeitet
     * @throws PaymentException
     */
    public abstract void correctPayment(OpenPayment openPayment, User user) throws PaymentException;

    /**
     * Generiert einen Druck für den Zahlungsauftrag.
     * @param document in das Dokument schreiben
     * @param userLocale das Benutzerlocale
     * @param fileType der Datentyp des Auftrags
     * @param signedPayment das dazugehörige SignedPayment, sofern vorhanden (oder
     * <code>null</code>)
     * @throws PDFException wenn die Auftragsdaten nicht in ein PDF-Dokument gespeichert werden konnten
     */
    public abstract void print(BLDocument document, Locale userLocale, String fileType,
            SignedPayment signedPayment) throws PDFException;

    /**
     * Setzt das früheste Ausführungsdatum eines Auftrags.
     */
    public abstract void setEarliestExecutionDate(java.util.Date executionDate,
            BankSettings collectionBank, PaymentProperties properties);

    /**
     * Erzeugt die für einen Auftrag erforderlichen Daten aus den im PaymentHandler vorliegenden Daten.
     * @param bankSettings die {@link BankSettings}
     * @return das byte-Array mit den Daten
     * @throws PaymentException
     */
    public abstract byte[] buildPaymentData(BankSettings bankSettings) throws PaymentException;

    /**
     * Erzeugt ein {@link OriginatorData}-Objekt aus den Auftraggeberangaben.
     * @return das Objekt
     */
    public abstract OriginatorData buildOriginator(Tenant tenant) throws PaymentException;

    /**
     * Erzeugt ein {@link RecipientData}-Objekt aus den Empfängerangaben.
     * @param isPain001 <code>true</code> wenn es sich bei dem aktuellen PaymentHandler
     * um ein pain001 (SepaPaymentHandler) handelt, sonst <code>false</code>
     * @param sequenceNumber die Sequenznummer
     * @param paymentType der Auftragstyp
     * @param tenant der Mandant
     * @param bankAccounts die Mandantenliste
     * @param confirm <code>true</code> wenn der neu erzeugte Zahlungsempfänger bestätigt
     * werden soll, sonst <code>false</code>
     * @return das Objekt
     */
    public abstract RecipientData buildRecipient(boolean isPain001,
            Integer sequenceNumber, PaymentType paymentType, Tenant tenant,
            List<Tenant> bankAccounts, boolean confirm) throws PaymentException;

    /**
     * Überprüft, ob der Zahlungsauftrag nach dem Erzeugen aktualisiert werden muss.
     * @return <code>true</code> wenn nach dem Erzeugen aktualisiert werden muss, sonst
     * <code>false</code>.
     */
    public abstract boolean updatePaymentAfterGeneration();

    /**
     * Überprüft das Empfängerkonto.
     * @return <code>true</code>, wenn die Prüfung erfolgreich war, sonst <code>false</code>.
     */
    public abstract boolean checkRecipientAccount();

    /**
     * Liest ggf. den Zahlungsauftragstyp aus dem Zahlungsauftrag.
     * @param pmtType der vom Payment verwendete Auftragstyp
     * @return der Auftragstyp
     */
    public abstract PmtType getPaymentType(PmtType pmtType);

    /**
     * Initialisiert das Zahlungsobjekt.
     * @param pmtType der Auftragstyp
     * @param rawPaymentData die Rohdaten
     * @return das erzeugte Objekt
     * @throws PaymentException wenn das Zahlungsobjekt nicht erzeugt werden konnte
     */
    protected abstract T loadPayment(PmtType pmtType, byte[] rawPaymentData)
            throws PaymentException;

    /**
     * Liest die Zahlungsreferenz.
     * @param sequenceNumber die Sequenznummer
     * @return die Referenz oder <code>null</code>, wenn der Zahlungsauftrag keine Referenz einsetzt
     */
    protected abstract String loadReference(int sequenceNumber);

    /**
     * Aktualisiert die innere Referenz in Form einer Sequenznummer.
     * @return <code>true</code>, wenn die Referenzdaten im Objekt auf <code>null</code> gesetzt werden
     * müssen, sonst <code>false</code>
     */
    protected abstract boolean internalResetReference();

    /**
     * Erzeugt den nötigen OrderType für das Speichern des Auftrags in der Datenbank.
     * Der passende FileType kann mittels {@link #getFileFormat(String, BankSettings)}
     * daraus ermittelt werden.
     * @param pmtTypeName der Name des Auftragstyps des Zahlungsauftrags
     * @param bankSettings die {@link BankSettings}
     * @return der OrderType (opt.)
     */
    protected abstract String getOrderType(String pmtTypeName, BankSettings bankSettings);

    /**
     * Erzeugt ein Dateiformat anhand des Auftragstyps, z.B. einen FileType anhand
     * des OrderTypes.
     * @param orderType Name des Auftragstyps des Zahlungsauftrags
     * @param bankSettings die {@link BankSettings}
     * @return das Dateiformat
     */
    protected abstract String getFileFormat(String orderType, BankSettings bankSettings);
}
