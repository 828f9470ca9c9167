/*
 * Holds the editable settings of one bank connection as public fields and moves them between the
 * form and the stored settings objects. fillForm reads BankSettings, the operator's BankUser,
 * CMBank, CustomerProtocolSettings, NotificationSettings, SendParameters, PaymentProperties and
 * DsBank into a new instance. validate trims and checks the submitted values, and saveForm writes
 * each field back only where isFieldEnabled allows it, then records admin log events. Static
 * helpers build the option pairs for the page's selects and the base64-encoded JSON its scripts
 * read. validate should run before saveForm, because saveForm stores the trimmed and upper-cased
 * values that validate produces.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.BankDetails;
import controllers.Banks;
import controllers.routes;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.FetchParameterUtil;
import de.garvovio.banking.api.PaymentTypeUtil;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.sepa.SepaSchemeHandler;
import de.garvovio.banking.bank.DatabaseToken;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmBank;
import de.garvovio.banking.database.vo.DsBank;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.mt940.api.ValueBalanceCalculator;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.transfer.api.CustomerProtocolSettings;
import de.garvovio.banking.transfer.api.NotificationSettings;
import de.garvovio.banking.transfer.api.ProtocolFormat;
import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.security.SignatureHandler;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import models.payments.PaymentUtils;

import play.data.validation.Constraints;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

public class BankDetailsForm {

  /**
   * 86,400,000 ms; keyCertInfo subtracts it from the endless certificate expiry to get a tolerance
   * of one day.
   */
  private static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000L;

  /**
   * Tabs of the bank details page. Each constant carries a lowercase label, hyphenated where the
   * constant name has an underscore, e.g. SEND_PARAMETERS has the label send-parameters.
   */
  public static enum Tab {
    BANK("bank"),
    PROTOCOL("protocol"),
    STATEMENTS("statements"),
    BKA("bka"),
    SEND_PARAMETERS("send-parameters"),
    PAYMENTS("payments"),
    DES("des"),
    GENERAL("general"),
    ORDERS("orders"),
    ACCOUNTS("accounts"),
    PERMISSIONS("permissions"),
    USERS("users"),
    NOTIFICATIONS("notifications");
    
    public final String label;
    
    private Tab(String label){
      this.label = label;
    }
    
  }

  /**
   * Tenant id of the bank, set by fillForm; saveForm does not write it back.
   */
  public Integer tenant;

  @Constraints.Required
  public String name;

  @Constraints.Required
  public String url;

  @Constraints.Required
  public String hostId;

  @Constraints.Required
  public String customerId;

  /**
   * Default user of the operator's bank user; saveForm leaves the stored one unchanged when this
   * is null or empty after trimming.
   */
  public String userId;

  public String icon;

  /**
   * Order number of the operator's bank user. validate trims and upper-cases it, and fillForm
   * leaves it null when no bank user is given.
   */
  public String orderNumber;

  public String countryCode;

  /**
   * fillForm sets this to the bank's stored country, the same value countryCode starts with.
   */
  public String oldCountryCode;

  /**
   * Expected hash of the bank's encryption key. fillForm takes the E001 or E002 digest depending
   * on the bank's protocol version, and validate upper-cases it and strips all whitespace.
   */
  public String encHash;

  /**
   * Expected hash of the bank's authentication key, read from the X001 or X002 digest by the same
   * protocol rule as encHash and normalised the same way.
   */
  public String authHash;
  
  /**
   * Maps each user id of the bank's tenant to an activation state name (ACTIVATED, DEACTIVATED or
   * REMOVED). saveForm compares it with freshly computed states to decide which bank users to
   * create, flag or delete.
   */
  public Map<Integer, String> users = new HashMap<>();
  
  public boolean statementActive;
  
  public String statementFormat;
  
  public String statementFetchType;
  
  /**
   * Last fetch dates are written back only when non-null, converted to YYMMDD from their
   * millisecond time; the protocol date is the one exception and can be cleared.
   */
  public Date statementLastFetch;
  
  /**
   * Fetch modes hold CmBank.FetchMode names and start as DATE. saveForm maps the exact text NEW to
   * NEW and any other value, null included, to DATE.
   */
  public String statementFetchMode = CmBank.FetchMode.DATE.name();

  public boolean adviceActive;
  
  public String adviceFormat;
  
  public String adviceFetchType;

  public Date adviceLastFetch;
  
  public String adviceFetchMode = CmBank.FetchMode.DATE.name();

  public boolean adviceCumulative;

  public boolean adviceMultipleBooking;

  /**
   * Credit advices for instant transfers always show the format CAMT054, set by fillForm; saveForm
   * never stores this format field.
   */
  public boolean creditAdvicesForSepaInstantCreditTransfersActive;

  public String creditAdvicesForSepaInstantCreditTransfersFormat;
  
  public String creditAdvicesForSepaInstantCreditTransfersFetchType;

  public Date creditAdvicesForSepaInstantCreditTransfersLastFetch;
  
  public String creditAdvicesForSepaInstantCreditTransfersFetchMode = CmBank.FetchMode.DATE.name();

  /**
   * When this submitted value differs from the stored one while credit-advice fetching is active,
   * saveForm triggers a value-balance recalculation.
   */
  public boolean vbCalculationWithCreditAdvices;

  /**
   * Batched transaction files also always show the format CAMT054, and saveForm stores only their
   * flag, fetch type, date and mode.
   */
  public boolean batchedTransactionFilesActive;
  
  public String batchedTransactionFilesFormat;
  
  public String batchedTransactionFilesFetchType;

  public Date batchedTransactionFilesLastFetch;
  
  public String batchedTransactionFilesFetchMode = CmBank.FetchMode.DATE.name();
  
  public boolean bkaActive;
  
  /**
   * If this is empty after trimming or equals the bank's default BKA fetch type, saveForm stores
   * null instead of it.
   */
  public String bkaFetchType;

  public Date bkaLastFetch;
  
  public String bkaFetchMode = CmBank.FetchMode.DATE.name();
  
  public boolean bkiActive;
  
  public String bkiFetchType;

  public Date bkiLastFetch;
  
  public String bkiFetchMode = CmBank.FetchMode.DATE.name();

  public boolean protocolActive;

  public String protocolFormat;

  public Date protocolLastFetch;

  public String protocolFetchMode = CmBank.FetchMode.DATE.name();
  
  public boolean notificationsActive;
  
  public Date notificationsLastFetch;
  
  public String notificationsFetchMode = CmBank.FetchMode.DATE.name();
  
  public boolean notificationsSepaTransferActive;
  
  public String notificationsSepaTransferFetchType;
  
  public boolean notificationsSepaInstantTransferActive;
  
  public String notificationsSepaInstantTransferFetchType;
  
  public boolean notificationsSepaDebitActive;
  
  public String notificationsSepaDebitFetchType;
  
  public boolean notificationsSepaCallbackActive;
  
  public String notificationsSepaCallbackFetchType;
  
  public boolean notificationsSepaForeignActive;
  
  public String notificationsSepaForeignFetchType;
  
  public boolean notificationsVopActive;
  
  public String notificationsVopFetchType;

  /**
   * Per payment type, the order type and BTF string with their VOP variants plus the scheme name.
   * fillForm fills only the types the bank supports, and validate and saveForm iterate the entries
   * that were submitted.
   */
  public Map<PaymentTransferType.PmtType, SendparameterInputs> sendParameters;

  public boolean dtazvOneLogicalFile;

  public boolean mt101OneLogicalFile;

  public boolean mt101SwiftHeader;

  public boolean vopActivated;

  public boolean vopMandatory;
  
  /**
   * SEPA limits, where null means unset. fillForm and saveForm both replace null with 15, 1 and 0
   * respectively for this field and the next two.
   */
  public Integer maxExecutionDate = null;

  public Integer leadTimeForDebits = null;

  public Integer urgentPaymentNumberPerFile = null;
  
  public boolean desActive;

  public boolean desHvz;
  
  public boolean transportOnly;
  
  /**
   * Returns three strings, for the signature, encryption and authentication keys. Each holds the
   * version and key length and, when certificates can be read, the validity of the first
   * certificate. The encryption and authentication versions follow the bank's protocol: H002 or
   * H003 give E001 and X001, any other version gives E002 and X002. If
   * SignatureVersion.getInstance returns null, all three strings stay empty. A security or I/O
   * failure while loading the token is logged, and the strings keep just version and length.
   */
  public static String[] getKeyInfo(BankUser bankUser, Messages messages) {
    StringBuilder sbSig = new StringBuilder();
    StringBuilder sbEnc = new StringBuilder();
    StringBuilder sbAuth = new StringBuilder();
    SignatureVersion sigVersion = SignatureVersion.getInstance(bankUser.getSignatureVersion());
    if (sigVersion != null) {
      sbSig.append(keyVersionAndLength(sigVersion.getValue(), bankUser.getSigKeyLength(), messages));
      ProtocolVersion protocolVersion = ProtocolVersion.getInstance(bankUser.getBank().getProtocolVersion());
      // depending on protocol of the bank
      boolean isOldProtocol = ProtocolVersion.H002.equals(protocolVersion) || ProtocolVersion.H003.equals(protocolVersion);
      String encVersion = isOldProtocol ? "E001" : "E002";
      sbEnc.append(keyVersionAndLength(encVersion, bankUser.getEncrKeyLength(), messages));
      String authVersion = isOldProtocol ? "X001" : "X002";
      sbAuth.append(keyVersionAndLength(authVersion, bankUser.getAuthKeyLength(), messages));
      
      // get additional details from the certificates
      try {
        DatabaseToken token = DatabaseToken.getInstance(bankUser, null);
        sbSig.append(keyCertInfo(token.getSigCerts(), messages));
        sbEnc.append(keyCertInfo(token.getEncrCerts(), messages));
        sbAuth.append(keyCertInfo(token.getAuthCerts(), messages));
      }
      catch (GeneralSecurityException | IOException e) {
        BLLoggerPlay.getLogger().logError(e.getMessage(), e);
      }
    }
    return new String[] {sbSig.toString(), sbEnc.toString(), sbAuth.toString()};
  }
  
  /**
   * Joins the localized version text and length text with a comma, e.g. version first, then
   * length.
   */
  private static String keyVersionAndLength(String version, int length, Messages messages) {
    return messages.at("bankdetails.keyversion", version) + ", " + messages.at("bankdetails.keylength", length);
  }

  /**
   * Builds a suffix that starts with a comma, from the first certificate in the list only. A null
   * or empty list, or a certificate without a start date, gives an empty string. Dates are
   * formatted in the MEDIUM style of the message language's locale.
   */
  private static String keyCertInfo(List<X509Certificate> certs, Messages messages) {
    StringBuilder result = new StringBuilder();
    if (certs != null && !certs.isEmpty()) {
      X509Certificate certificate = certs.getFirst();
      Date fromDate = certificate.getNotBefore();
      Date toDate = certificate.getNotAfter();
      if (fromDate != null) {
        result.append(", ");
        String from = DateFormat.getDateInstance(DateFormat.MEDIUM, messages.lang().locale()).format(fromDate);
        // certificates expiring within a day of the endless expiration are shown without end date
        if (toDate == null || toDate.getTime() >= SignatureHandler.ENDLESS_CERT_EXPIRATION - ONE_DAY_IN_MS) {
          result.append(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.validFrom", from));
        }
        else {
          // Otherwise both dates, formatted the same way, go into the validFromTo message as its
          // two arguments.
          String to = DateFormat.getDateInstance(DateFormat.MEDIUM, messages.lang().locale()).format(toDate);
          result.append(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.validFromTo", new Object[] { from, to }));
        }
      }
    }
    return result.toString();
  }
  
  /**
   * Option pairs of (enum name, display label), in the order the bank reports its supported
   * statement formats. Only CAMT053 gets a different label, camt.053; every other format shows its
   * own name.
   */
  public static Seq<Tuple2<String, String>> statementFormats(CMBank cmBank) {
    List<Tuple2<String, String>> toReturn = new ArrayList<>();
    for (CMBank.StatementFormat format : cmBank.getSupportedStatementFormats()) {
      if (CMBank.StatementFormat.CAMT053.equals(format)) {
        toReturn.add(new Tuple2<>(format.name(), "camt.053"));
      }
      else {
        toReturn.add(new Tuple2<String, String>(format.name(), format.name()));
      }
    }
    return Scala.toSeq(toReturn);
  }

  /**
   * Same shape as statementFormats for advice formats. Only CAMT052 is relabelled, as camt.052.
   */
  public static Seq<Tuple2<String, String>> adviceFormats(CMBank cmBank) {
    List<Tuple2<String, String>> toReturn = new ArrayList<>();
    for (CMBank.AdviceFormat format : cmBank.getSupportedAdviceFormats()) {
      if (CMBank.AdviceFormat.CAMT052.equals(format)) {
        toReturn.add(new Tuple2<>(format.name(), "camt.052"));
      }
      else {
        toReturn.add(new Tuple2<String, String>(format.name(), format.name()));
      }
    }
    return Scala.toSeq(toReturn);
  }

  /**
   * A single fixed option for camt.054. Its key CAMT054 matches the format value fillForm sets for
   * credit advices and batched transaction files.
   */
  public static Seq<Tuple2<String, String>> dtiFormats() {
    List<Tuple2<String, String>> toReturn = new ArrayList<>();
    toReturn.add(new Tuple2<String, String>("CAMT054", "camt.054"));
    return Scala.toSeq(toReturn);
  }
  
  /**
   * Lists the supported protocol formats as (name, name) pairs. HAC is dropped unless the bank's
   * protocol version compares at or above H004.
   */
  public static Seq<Tuple2<String, String>> protocolFormats(CustomerProtocolSettings settings, ProtocolVersion protocolVersion) {
    List<Tuple2<String, String>> toReturn = new ArrayList<>();
    for (ProtocolFormat format : settings.getSupportedProtocolFormats()) {
      if (ProtocolFormat.HAC.equals(format)) {
        if (ProtocolVersion.H004.compareTo(protocolVersion) <= 0) {
          toReturn.add(new Tuple2<String, String>(format.name(), format.name()));
        }
      }
      else {
        toReturn.add(new Tuple2<String, String>(format.name(), format.name()));
      }
    }
    return Scala.toSeq(toReturn);
  }
  
  /**
   * Two fetch-mode options: NEW labelled with the localized supply text and DATE with the from-to
   * text. The keys are the exact strings saveForm checks for.
   */
  public static Seq<Tuple2<String, String>> fetchModes(Messages messages) {
    List<Tuple2<String, String>> toReturn = new ArrayList<>();
    toReturn.add(new Tuple2<String, String>(CmBank.FetchMode.NEW.name(), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.supply")));
    toReturn.add(new Tuple2<String, String>(CmBank.FetchMode.DATE.name(), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.fromTo")));
    return Scala.toSeq(toReturn);
  }
  
  /**
   * Credit transfer SEPA versions from newest to oldest, V30 down to V24Iso, each keyed by enum
   * name and labelled with the credit-transfer text from SepaApi.
   */
  public static Seq<Tuple2<String, String>> sepaCreditVersions() {
    List<Tuple2<String, String>> toReturn = new ArrayList<>();
    toReturn.add(new Tuple2<String, String>(GeneralSEPAWriter.Version.V30.name(), SepaApi.getCreditTextForSEPAVersion(GeneralSEPAWriter.Version.V30)));
    toReturn.add(new Tuple2<String, String>(GeneralSEPAWriter.Version.V27.name(), SepaApi.getCreditTextForSEPAVersion(GeneralSEPAWriter.Version.V27)));
    toReturn.add(new Tuple2<String, String>(GeneralSEPAWriter.Version.V25Iso.name(), SepaApi.getCreditTextForSEPAVersion(GeneralSEPAWriter.Version.V25Iso)));
    toReturn.add(new Tuple2<String, String>(GeneralSEPAWriter.Version.V24Iso.name(), SepaApi.getCreditTextForSEPAVersion(GeneralSEPAWriter.Version.V24Iso)));
    return Scala.toSeq(toReturn);
  }
  
  /**
   * The same four versions in the same order, labelled with the direct-debit text from SepaApi.
   */
  public static Seq<Tuple2<String, String>> sepaDebitVersions() {
    List<Tuple2<String, String>> toReturn = new ArrayList<>();
    toReturn.add(new Tuple2<String, String>(GeneralSEPAWriter.Version.V30.name(), SepaApi.getDebitTextForSEPAVersion(GeneralSEPAWriter.Version.V30)));
    toReturn.add(new Tuple2<String, String>(GeneralSEPAWriter.Version.V27.name(), SepaApi.getDebitTextForSEPAVersion(GeneralSEPAWriter.Version.V27)));
    toReturn.add(new Tuple2<String, String>(GeneralSEPAWriter.Version.V25Iso.name(), SepaApi.getDebitTextForSEPAVersion(GeneralSEPAWriter.Version.V25Iso)));
    toReturn.add(new Tuple2<String, String>(GeneralSEPAWriter.Version.V24Iso.name(), SepaApi.getDebitTextForSEPAVersion(GeneralSEPAWriter.Version.V24Iso)));
    return Scala.toSeq(toReturn);
  }
  
  /**
   * Lists the schemes SepaSchemeHandler gives for the payment type as (name, display name) pairs;
   * a null scheme array yields an empty list.
   */
  public static Seq<Tuple2<String, String>> sepaSchemaVersions(PaymentTransferType.PmtType pmtType) {
    List<Tuple2<String, String>> toReturn = new ArrayList<>();
    PaymentTransferType.Scheme[] schemesForPmtType = SepaSchemeHandler.getSchemes(pmtType);
    if (schemesForPmtType != null) {
      for (PaymentTransferType.Scheme scheme : schemesForPmtType) {
        toReturn.add(new Tuple2<String, String>(scheme.name(), SepaSchemeHandler.getSchemeName(scheme)));
      }
    }
    return Scala.toSeq(toReturn);
  }
  
  /**
   * Unlike the other option lists, these pairs are (label, enum name), sorted by the localized
   * label, so their order changes with the locale. COR1 is included only when the bank supports
   * it, and salary types follow Util.displayOpenSalaries for the user. Returns a Java List rather
   * than a Scala Seq.
   */
  public static List<Tuple2<String, String>> getPmtTypes(User user, BankSettings bankSettings, Locale locale) {
    List<Tuple2<String, String>> result = new ArrayList<>();
    boolean includeCOR1 = PaymentUtils.isCOR1SupportedByBank(bankSettings);
    for (PaymentTransferType.PmtType pmtType : PaymentUtils.getSupportedPaymentTypes(includeCOR1, 
                                                                                     Util.displayOpenSalaries(user), 
                                                                                     true)) {
      String label = PaymentTypeUtil.getUniquePaymentName(locale, pmtType);
      String pmtTypeName = pmtType.name();
      result.add(new Tuple2<>(label, pmtTypeName));
    }
    result.sort(Comparator.comparing(o -> o._1));
    return result;
  }

  /**
   * Builds the configuration object for the page's script and returns it as base64 of its ASCII
   * JSON text. For each of four country codes it carries the default fetch types per format. It
   * also carries localized day messages, the edit-mode flag, action URLs for this bank, the
   * payment type names, and the ids of users whose bank user has active EBICS keys.
   */
  public static String loadJsParameters(User user, BankSettings bank, boolean inEditMode, Messages messages) {
    CustomerProtocolSettings.byBank(bank);
    // The default fetch parameters depend on whether the bank uses H005 or newer, so this one flag
    // feeds every lookup below.
    boolean isEbics30OrNewer = BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion());
    ObjectNode resultJson = Json.newObject();
    resultJson.put("bankId", bank.getBankId().toString());
    // countryCode for BTF format
    for (String countryCode : new String[]{"DE", "FR", "CH", "AT"}) {
      // Each country gets its own subtree, e.g. DE.statementDefaultFetchType.CAMT053 holds the
      // default for camt.053 statements under country DE.
      ObjectNode countryNode = resultJson.putObject(countryCode);
      //statements
      ObjectNode statementDefaultFetchTypeNode = countryNode.putObject("statementDefaultFetchType");
      // Every statement format gets an entry, not only the ones this bank supports, and the advice
      // loop below does the same.
      for (CMBank.StatementFormat statementFormat : CMBank.StatementFormat.values()) {
        statementDefaultFetchTypeNode.put(statementFormat.name(), FetchParameterUtil.getDefaultFetchParameter(CMBank.getStatementType(statementFormat), isEbics30OrNewer, countryCode));
      }
      //advices
      ObjectNode adviceDefaultFetchTypeNode = countryNode.putObject("adviceDefaultFetchType");
      for (CMBank.AdviceFormat adviceFormat : CMBank.AdviceFormat.values()) {
        adviceDefaultFetchTypeNode.put(adviceFormat.name(), FetchParameterUtil.getDefaultFetchParameter(CMBank.getStatementType(adviceFormat), isEbics30OrNewer, countryCode));
      }
      // Credit advices and batched transaction files both use the key CAMT054 but different
      // statement types: camt054CreditAdvice versus plain camt054.
      ObjectNode creditAdvicesNode = countryNode.putObject("creditAdvicesForSepaInstantCreditTransfersDefaultFetchType");
      creditAdvicesNode.put("CAMT054", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.camt054CreditAdvice, isEbics30OrNewer, countryCode));
      ObjectNode batchedTransactionNode = countryNode.putObject("batchedTransactionFilesDefaultFetchType");
      batchedTransactionNode.put("CAMT054", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.camt054, isEbics30OrNewer, countryCode));
      //bka
      ObjectNode bkaNode = countryNode.putObject("bkaDefaultFetchType");
      bkaNode.put("BKA", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pdfStatement, isEbics30OrNewer, countryCode));
      //bki
      ObjectNode bkiNode = countryNode.putObject("bkiDefaultFetchType");
      bkiNode.put("BKI", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.otherPdfDocument, isEbics30OrNewer, countryCode));
      //notifications
      ObjectNode notificationsSepaTransferNode = countryNode.putObject("notificationsSepaTransferDefaultFetchType");
      notificationsSepaTransferNode.put("CRZ", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSCT, isEbics30OrNewer, countryCode));
      ObjectNode notificationsSepaInstantTransferNode = countryNode.putObject("notificationsSepaInstantTransferDefaultFetchType");
      notificationsSepaInstantTransferNode.put("CIZ", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSCI, isEbics30OrNewer, countryCode));
      ObjectNode notificationsSepaDebitNode = countryNode.putObject("notificationsSepaDebitDefaultFetchType");
      notificationsSepaDebitNode.put("CDZ", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSDD, isEbics30OrNewer, countryCode));
      ObjectNode notificationsSepaCallbackNode = countryNode.putObject("notificationsSepaCallbackDefaultFetchType");
      notificationsSepaCallbackNode.put("C29", FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.camt029Report, isEbics30OrNewer, countryCode));
    }
    //send parameters
    ObjectNode daysInFutureMessageNode = resultJson.putObject("daysInFutureMessage");
    // Each day message is rendered once with argument 1, stored under single, and once with 0,
    // stored under multiple.
    daysInFutureMessageNode.put("single", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.daysInFuture", 1));
    daysInFutureMessageNode.put("multiple", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.daysInFuture", 0));
    ObjectNode daysMessageNode = resultJson.putObject("daysMessage");
    // An HTML info icon whose title is the localized tooltip text; it is appended to both
    // daysMessage variants.
    String tooltip = "&nbsp; <span class=\"fa fa-circle-info\" title=\"" + BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.daysAddToSubmissionDeadlineTooltip") + "\"></span>";
    daysMessageNode.put("single", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.daysAddToSubmissionDeadline", 1) + tooltip);
    daysMessageNode.put("multiple", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.daysAddToSubmissionDeadline", 0) + tooltip);
    resultJson.put("inEditMode", inEditMode);
    //urls
    resultJson.put("getEditModeUrl", routes.BankDetails.indexEditMode(bank.getBankId(), "TAB").toString());
    resultJson.put("getRefreshUrl", routes.BankDetails.runHTDUpdate(bank.getBankId().intValue(), "TAB").toString());
    resultJson.put("getIniUrl", routes.BankDetails.reIniGet(bank.getBankId().intValue(), "TAB").toString());
    resultJson.put("getRenewKeysUrl", routes.BankDetails.changeSignatureVersionGet(bank.getBankId().intValue(), "TAB").toString());
    resultJson.put("getShowIniUrl", routes.BankDetails.showIniLetter(bank.getBankId().intValue(), "TAB").toString());
    resultJson.put("getLockUrl", routes.BankDetails.lockBankGet(bank.getBankId().intValue(), "TAB").toString());
    resultJson.put("getUpdateProtocolUrl", routes.BankDetails.updateProtocolVersionGet(bank.getBankId().intValue(), "TAB").toString());
    resultJson.put("getDowngradeProtocolUrl", routes.BankDetails.changeProtocolVersionGet(bank.getBankId().intValue(), "H004", "TAB").toString());
    resultJson.put("getEditUrl", routes.BankDetails.index(bank.getBankId(), "TAB").toString());
    resultJson.put("getDefaultSendParamsUrl", routes.BtfUtils.getDefaultSendParams().toString());
    resultJson.put("changeDefaultSendParamsUrl", routes.BtfUtils.changeDefaultSendParams().toString());

    //list of pmtTypes to identify sendParameters_<pmtType> key as prefix
    ArrayNode pmtTypesNode = resultJson.putArray("sendParameters");
    // Only the enum name of each pair is used, but the label sorting in getPmtTypes still sets the
    // array order.
    for (Tuple2<String, String> entry : getPmtTypes(user, bank, messages.lang().locale())) {
      String pmtTypeName = entry._2;
      pmtTypesNode.addObject().put("pmtTypeName", pmtTypeName);
    }
    //list of bank users with active EBICS keys
    ArrayNode usersNode = resultJson.putArray("activeBankUsersWithKeys");
    // Writes one string id per bank user of this bank whose EBICS keys are active.
    for (BankUser bankUser : BankUser.findAllBankUsersForBank(bank)) {
      if(bankUser.hasActiveEBICSKeys()) {
        usersNode.addObject().put("loginUserId", String.valueOf(bankUser.getUser().getId()));
      }
    }
    //base 64 encoded JSON
    return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Builds the base64 JSON the BTF dialog reads: two route URLs, the dialog's HTML id, and a list
   * linking each BTF text field to its modify button and the name sent for it. Every payment type
   * adds a plain entry and a VOP entry. Fixed entries follow for the statement, advice, credit
   * advice, batched, BKA, BKI and notification fetch-type fields.
   */
  public static String loadBtfModalJsParameters(String btfModalHtmlID, User user, BankSettings bank, Messages messages) {
    ObjectNode resultJson = Json.newObject();

    //url
    resultJson.put("createBtfStringUrl", routes.BtfUtils.mergeBtfString("SERVICE_NAME", "SERVICE_OPTION", "SCOPE", "CONTAINER",
        "MESSAGE", "VARIANT", "VERSION", "FORMAT", "EMPTY_ALLOWED").toString());
    resultJson.put("splitBtfStringUrl", routes.BtfUtils.splitBtfString("BTF_STRING", "PMT_TYPE_NAME", bank.getBankId()).toString());
    resultJson.put("modalHtmlID", btfModalHtmlID);

    //link html elements and elements names
    ArrayNode pmtTypesNode = resultJson.putArray("btfElements");
    for (Tuple2<String, String> entry : getPmtTypes(user, bank, messages.lang().locale())) {
      String pmtTypeName = entry._2;
      // For payment type name P the ids are sendParameters_P_btf and P_modify_button. The VOP
      // entry uses sendParametersVop_P_btf_vop and P_vop_modify_button, with the name P_VOP.
      ObjectNode btfElement = pmtTypesNode.addObject();
      btfElement.put("textFieldHtmlID", "sendParameters_" + pmtTypeName + "_btf");
      btfElement.put("buttonHtmlID", pmtTypeName + "_modify_button");
      btfElement.put("fetchTypeOrPmtTypeName", pmtTypeName);
      ObjectNode btfVopElement = pmtTypesNode.addObject();
      btfVopElement.put("textFieldHtmlID", "sendParametersVop_" + pmtTypeName + "_btf_vop");
      btfVopElement.put("buttonHtmlID", pmtTypeName + "_vop_modify_button");
      btfVopElement.put("fetchTypeOrPmtTypeName", pmtTypeName + "_VOP");
    }
    // The fixed entries use this class's fetch-type field names, such as statementFetchType, as
    // their text field ids.
    ObjectNode btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "statementFetchType");
    btfElement.put("buttonHtmlID", "statementFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "statements");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "adviceFetchType");
    btfElement.put("buttonHtmlID", "adviceFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "advices");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "creditAdvicesForSepaInstantCreditTransfersFetchType");
    btfElement.put("buttonHtmlID", "creditAdvicesForSepaInstantCreditTransfersFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "creditAdvicesForInstantTransfers");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "batchedTransactionFilesFetchType");
    btfElement.put("buttonHtmlID", "batchedTransactionFilesFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "batchedTransactions");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "bkaFetchType");
    btfElement.put("buttonHtmlID", "bkaFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "bka");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "bkiFetchType");
    btfElement.put("buttonHtmlID", "bkiFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "bki");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "notificationsSepaTransferFetchType");
    btfElement.put("buttonHtmlID", "notificationsSepaTransferFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "notificationsSepa");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "notificationsSepaInstantTransferFetchType");
    btfElement.put("buttonHtmlID", "notificationsSepaInstantTransferFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "notificationsSepaInstant");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "notificationsSepaDebitFetchType");
    btfElement.put("buttonHtmlID", "notificationsSepaDebitFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "notificationsSepaDEBIT");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "notificationsSepaCallbackFetchType");
    btfElement.put("buttonHtmlID", "notificationsSepaCallbackFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "notificationsSepaCallback");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "notificationsSepaForeignFetchType");
    btfElement.put("buttonHtmlID", "notificationsSepaForeignFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "notificationsSepaForeign");
    btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", "notificationsVopFetchType");
    btfElement.put("buttonHtmlID", "notificationsVopFetchType_modify_button");
    btfElement.put("fetchTypeOrPmtTypeName", "notificationsVop");
    //base 64 encoded JSON
    return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
  }
  
  /**
   * Decides for each field name whether the logged-in user may change it. A null user, or one
   * without modify rights on the bank, gets false for everything. The two hash fields also need
   * the bank to carry expected hash values. transportOnly and users need an admin or a manager of
   * the bank's tenant. Every other name, including names not listed here, is enabled.
   */
  public static boolean isFieldEnabled(String fieldName, BankSettings bank, User loggedInUser) {
    if (loggedInUser == null || !Banks.canUserModifyBank(loggedInUser, bank)) {
      return false;
    }
    
    if ("authHash".equals(fieldName) || "encHash".equals(fieldName)) {
      return BankUtils.hasExpectedHashValues(bank);
    }
    
    if ("transportOnly".equals(fieldName) || "users".equals(fieldName)) {
      return loggedInUser.isAdmin() || loggedInUser.getManagedTenants().contains(bank.getTenant());
    }
    
    return true;
  }
  
  /**
   * Creates a form prefilled from the stored bank state. bankUser may be null; then the order
   * number and user id stay null and salary payment types are included. Missing fetch modes keep
   * the DATE default. Null payment flags fall back to one logical file per order for DTAZV and
   * MT101 and no SWIFT header, and null limits fall back to 15, 1 and 0.
   */
  public static BankDetailsForm fillForm(BankSettings bank, BankUser bankUser) {
    BankDetailsForm result = new BankDetailsForm();
    result.tenant = bank.getTenant().getId();
    result.name = bank.getDisplayName();
    result.url = bank.getUrl();
    result.hostId = bank.getHostId();
    result.customerId = bank.getCustomerId();
    result.countryCode = bank.getCountryCode();
    result.oldCountryCode = bank.getCountryCode();
    result.icon = Banks.getBankIcon(bank);
    result.vopActivated = bank.isVopActivated();
    result.vopMandatory = bank.isVopMandatory();
    // The stored transportOnly is an object value; when it is null the primitive field stays
    // false.
    if (bank.getTransportOnly() != null) {
      result.transportOnly = bank.getTransportOnly();
    }
    
    if (bankUser != null) {
      result.orderNumber = bankUser.getOrderNumber();
      result.userId = bankUser.getDefaultUser();
    }
    
    ProtocolVersion protocolVersion = ProtocolVersion.getInstance(bank.getProtocolVersion());
    // Protocol versions up to H002 show the E001 and X001 digests; later versions show E002 and
    // X002.
    if (protocolVersion.compareTo(ProtocolVersion.H002) <= 0) {
      result.encHash = bank.getExpectedDigestE001();
      result.authHash = bank.getExpectedDigestX001();
    }
    else {
      result.encHash = bank.getExpectedDigestE002();
      result.authHash = bank.getExpectedDigestX002();
    }
    
    // users gets an entry for every user of the bank's tenant, not only for users that have a bank
    // user.
    fillUserMap(result.users, bank);
    
    CMBank cmBank = CMBank.get(bank);
    result.statementActive = cmBank.isStatementFetchActivated();
    if (cmBank.getStatementFormat() != null) {
      result.statementFormat = cmBank.getStatementFormat().name();
    }
    result.statementFetchType = cmBank.getStatementFetchType();
    result.statementLastFetch = cmBank.getLastStaFetchDate();
    if (cmBank.getStaFetchMode() != null) {
      result.statementFetchMode = cmBank.getStaFetchMode().name();
    }

    result.adviceActive = cmBank.isAdviceFetchActivated();
    if (cmBank.getAdviceFormat() != null) {
      result.adviceFormat = cmBank.getAdviceFormat().name();
    }
    result.adviceFetchType = cmBank.getAdviceFetchType();
    result.adviceLastFetch = cmBank.getLastVmkFetchDate();
    if (cmBank.getVmkFetchMode() != null) {
      result.adviceFetchMode = cmBank.getVmkFetchMode().name();
    }
    result.adviceCumulative = cmBank.getCumulativeAdviceProvision();
    result.adviceMultipleBooking = cmBank.getMultidaysAdviceRepeated();

    result.creditAdvicesForSepaInstantCreditTransfersActive = cmBank.isCreditAdviceFetchActivated();
    // The format is fixed to CAMT054 rather than read from CMBank.
    result.creditAdvicesForSepaInstantCreditTransfersFormat = "CAMT054";
    result.creditAdvicesForSepaInstantCreditTransfersFetchType = cmBank.getCreditAdviceFetchType();
    result.creditAdvicesForSepaInstantCreditTransfersLastFetch = cmBank.getLastCreditAdviceFetchDate();
    if (cmBank.getCreditAdviceFetchMode() != null) {
      result.creditAdvicesForSepaInstantCreditTransfersFetchMode = cmBank.getCreditAdviceFetchMode().name();
    }
    result.vbCalculationWithCreditAdvices = cmBank.vbCalculationWithCreditAdvices();

    result.batchedTransactionFilesActive = cmBank.isC54FetchActivated();
    result.batchedTransactionFilesFormat = "CAMT054";
    result.batchedTransactionFilesFetchType = cmBank.getC54FetchType();
    result.batchedTransactionFilesLastFetch = cmBank.getLastC54FetchDate();
    if (cmBank.getC54FetchMode() != null) {
      result.batchedTransactionFilesFetchMode = cmBank.getC54FetchMode().name();
    }
    
    result.bkaActive = cmBank.isBkaFetchActivated();
    result.bkaFetchType = cmBank.getBkaFetchType();
    result.bkaLastFetch = cmBank.getLastBkaFetchDate();
    if (cmBank.getBkaFetchMode() != null) {
      result.bkaFetchMode = cmBank.getBkaFetchMode().name();
    }

    result.bkiActive = cmBank.isBkiFetchActivated();
    result.bkiFetchType = cmBank.getBkiFetchType();
    result.bkiLastFetch = cmBank.getLastBkiFetchDate();
    if (cmBank.getBkiFetchMode() != null) {
      result.bkiFetchMode = cmBank.getBkiFetchMode().name();
    }

    // PROTOCOL
    CustomerProtocolSettings protocolHandler = CustomerProtocolSettings.byBank(bank);
    result.protocolActive = protocolHandler.isProtocolActivated();
    if (protocolHandler.getProtocolFormat() != null) {
      result.protocolFormat = protocolHandler.getProtocolFormat().name();
    }
    result.protocolLastFetch = protocolHandler.getLastProtocolFetchDate();
    if (protocolHandler.getProtocolFetchMode() != null) {
      result.protocolFetchMode = protocolHandler.getProtocolFetchMode().name();
    }
    
    // NOTIFICATIONS
    NotificationSettings notificationsHandler = NotificationSettings.getForBank(bank);
    result.notificationsActive = notificationsHandler.isActivated();
    result.notificationsLastFetch = notificationsHandler.getLastFetchDate();
    result.notificationsFetchMode = notificationsHandler.getFetchMode().name();
    result.notificationsSepaTransferActive = notificationsHandler.fetchCreditNotifications();
    result.notificationsSepaTransferFetchType = notificationsHandler.getFetchTypeForCreditNotifications();
    result.notificationsSepaInstantTransferActive = notificationsHandler.fetchInstantNotifications();
    result.notificationsSepaInstantTransferFetchType = notificationsHandler.getFetchTypeForInstantNotifications();
    result.notificationsSepaDebitActive = notificationsHandler.fetchDebitNotifications();
    result.notificationsSepaDebitFetchType = notificationsHandler.getFetchTypeForDebitNotifications();
    result.notificationsSepaCallbackActive = notificationsHandler.fetchCallbackNotifications();
    result.notificationsSepaCallbackFetchType = notificationsHandler.getFetchTypeForCallbackNotifications();
    result.notificationsSepaForeignActive = notificationsHandler.fetchForeignNotifications();
    result.notificationsSepaForeignFetchType = notificationsHandler.getFetchTypeForForeignNotifications();
    result.notificationsVopActive = notificationsHandler.fetchVopNotifications();
    result.notificationsVopFetchType = notificationsHandler.getFetchTypeForVopNotifications();
    
    // PAYMENT TYPES
    result.sendParameters = new HashMap<>();
    boolean includeCOR1 = PaymentUtils.isCOR1SupportedByBank(bank);
    // Salary types are included when no bank user is given; otherwise displayOpenSalaries decides
    // for that bank user's user.
    boolean includeSalaryPmtType = (bankUser == null || Util.displayOpenSalaries(bankUser.getUser()));
    List<PaymentTransferType.PmtType> pmtTypes = PaymentUtils.getSupportedPaymentTypes(includeCOR1, includeSalaryPmtType, true);
    for (SendParameters s : SendParameters.getSendParametersForPmtTypes(bank, pmtTypes)) {
      // A missing scheme is carried as an empty string, which saveForm turns back into null.
      String scheme = s.getScheme() == null ? "" : s.getScheme().name();
      result.sendParameters.put(s.getPmtType(), new SendparameterInputs(s.getOrderType(),
                                                                        s.getOrderTypeVop(),
                                                                        s.getBtf(),
                                                                        s.getBtfVop(),
                                                                        scheme));
    }

    PaymentProperties paymentProperties = PaymentProperties.findForBank(bank);
    // Null stored flags fall back to true, true and false respectively.
    result.dtazvOneLogicalFile = paymentProperties.getDtazvOneLogicalFilePerOrder() != null ? paymentProperties.getDtazvOneLogicalFilePerOrder() : true;
    result.mt101OneLogicalFile = paymentProperties.getMT101OneLogicalFilePerOrder() != null ? paymentProperties.getMT101OneLogicalFilePerOrder() : true;
    result.mt101SwiftHeader = paymentProperties.getMT101SwiftHeader() != null ? paymentProperties.getMT101SwiftHeader() : false;
    result.maxExecutionDate = paymentProperties.getSepaMaxExecDate();
    result.leadTimeForDebits = paymentProperties.getSepaLeadTimeForDebits();
    result.urgentPaymentNumberPerFile = paymentProperties.getSepaMaxUrgentPaymentsPerFile();

    if (result.maxExecutionDate == null) result.maxExecutionDate = 15;
    if (result.leadTimeForDebits == null) result.leadTimeForDebits = 1;
    if (result.urgentPaymentNumberPerFile == null) result.urgentPaymentNumberPerFile = 0;
    
    // DES
    DsBank dsBank = DsBank.get(bank);
    result.desActive = dsBank.isActivated();
    result.desHvz = dsBank.isHvz();
    
    return result;
  }

  /**
   * Fills the map with every user of the bank's tenant. A user is REMOVED when they have no bank
   * user for this bank, DEACTIVATED when their bank user is deactivated, and ACTIVATED otherwise.
   * Existing keys are overwritten with the state name.
   */
  private static void fillUserMap(Map<Integer, String> userMap, BankSettings forBank) {
    List<User> allUsers = User.getAllForTenants(Collections.singletonList(forBank.getTenant()), true);
    for (User user : allUsers) {
      BankUser bankUser = BankUser.findBankUser(forBank, user);
      BankDetails.USER_ACTIVATION_OPTION state = BankDetails.USER_ACTIVATION_OPTION.REMOVED;
      if (bankUser != null) {
        if (BankUtils.isDeactivated(bankUser)) {
          state = BankDetails.USER_ACTIVATION_OPTION.DEACTIVATED;
        }
        else {
          state = BankDetails.USER_ACTIVATION_OPTION.ACTIVATED;
        }
      }
      userMap.put(user.getId(), state.name());
    }
  }
  
  /**
   * Normalises the submitted fields in place, then collects errors keyed by field name. It returns
   * null rather than an empty list when nothing failed. Null or empty ids, hashes and fetch types
   * are not checked. Each sendParameters entry has its order type and BTF string checked every
   * time, and its VOP variants only when they are non-null.
   */
  public List<ValidationError> validate(Messages messages) {
    name = StringUtils.trim(name);
    url = StringUtils.trim(url);
    hostId = StringUtils.trim(hostId);
    customerId = StringUtils.trim(customerId);
    userId = StringUtils.trim(userId);
    // Hashes are upper-cased and stripped of all whitespace, e.g. " ab 12 cd " becomes "AB12CD",
    // before saveForm compares them with the stored digests.
    encHash = StringUtils.trimAndUpperCase(encHash);
    encHash = StringUtils.removeAllWhitespace(encHash);
    authHash = StringUtils.trimAndUpperCase(authHash);
    authHash = StringUtils.removeAllWhitespace(authHash);
    orderNumber = StringUtils.trimAndUpperCase(orderNumber);

    List<ValidationError> errors = new ArrayList<>();
    // The URL must parse as a URI and convert to a URL whose protocol is https, compared without
    // regard to case. Any exception while parsing, including for a null url, yields invalidUrl
    // instead.
    try {
      URL u = new URI(url).toURL();
      if (!u.getProtocol().equalsIgnoreCase("https")) {
        errors.add(new ValidationError("url", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.urlNoHttps")));
      }
    }
    catch (Exception mal) {
      errors.add(new ValidationError("url", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidUrl")));
    }
    
    // validate hostId
    if (hostId != null && !hostId.isEmpty() && !StringUtils.check(hostId, RegularExpressions.EBICS_V24_HOST_ID)) {
      errors.add(new ValidationError("hostId", "bankdetails.hostid.invalid"));
    }
    
    // validate customerId
    if (customerId != null && !customerId.isEmpty() && !StringUtils.check(customerId, RegularExpressions.EBICS_V24_PARTNER_ID)) {
      errors.add(new ValidationError("customerId", "general.error.invalidCharacters"));
    }
    
    // validate userId
    if (userId != null && !userId.isEmpty() && !StringUtils.check(userId, RegularExpressions.EBICS_V24_USER_ID)) {
      errors.add(new ValidationError("userId", "general.error.invalidCharacters"));
    }
    
    // validate bank keys
    if (encHash != null && !encHash.isEmpty()) {
      if (!StringUtils.check(encHash, RegularExpressions.HEX_STRING)) {
        errors.add(new ValidationError("encHash", "bankdetails.hash.hexValue"));
      }
      
      // More than 64 characters fails even when the value is valid hex. Non-hex and too-long
      // values each add their own error, so one hash can produce two errors.
      if (encHash.length() > 64) {
        errors.add(new ValidationError("encHash", "bankdetails.hash.invalid"));
      }
    }
    
    if (authHash != null && !authHash.isEmpty()) {
      if (!StringUtils.check(authHash, RegularExpressions.HEX_STRING)) {
        errors.add(new ValidationError("authHash", "bankdetails.hash.hexValue"));
      }
      
      if (authHash.length() > 64) {
        errors.add(new ValidationError("authHash", "bankdetails.hash.invalid"));
      }
    }
    // A fetch type passes if it matches any of the order-type, BTF service or French file type
    // patterns; the BKA check below accepts only the first two.
    if (statementFetchType != null && !statementFetchType.isEmpty() &&
        !StringUtils.check(statementFetchType, RegularExpressions.ORDER_TYPE) &&
        !StringUtils.check(statementFetchType, RegularExpressions.BTF_SERVICE_PATTERN) &&
        !StringUtils.check(statementFetchType, RegularExpressions.FRENCH_FILE_TYPE)) {
      errors.add(new ValidationError("statementFetchType", "bankdetails.fetchType.invalid"));
    }
    if (adviceFetchType != null && !adviceFetchType.isEmpty() &&
        !StringUtils.check(adviceFetchType, RegularExpressions.ORDER_TYPE) &&
        !StringUtils.check(adviceFetchType, RegularExpressions.BTF_SERVICE_PATTERN) &&
        !StringUtils.check(adviceFetchType, RegularExpressions.FRENCH_FILE_TYPE)) {
      errors.add(new ValidationError("adviceFetchType", "bankdetails.fetchType.invalid"));
    }
    if (creditAdvicesForSepaInstantCreditTransfersFetchType != null && !creditAdvicesForSepaInstantCreditTransfersFetchType.isEmpty() &&
        !StringUtils.check(creditAdvicesForSepaInstantCreditTransfersFetchType, RegularExpressions.ORDER_TYPE) &&
        !StringUtils.check(creditAdvicesForSepaInstantCreditTransfersFetchType, RegularExpressions.BTF_SERVICE_PATTERN) &&
        !StringUtils.check(creditAdvicesForSepaInstantCreditTransfersFetchType, RegularExpressions.FRENCH_FILE_TYPE)) {
      errors.add(new ValidationError("creditAdvicesForSepaInstantCreditTransfersFetchType", "bankdetails.fetchType.invalid"));
    }
    if (batchedTransactionFilesFetchType != null && !batchedTransactionFilesFetchType.isEmpty() &&
        !StringUtils.check(batchedTransactionFilesFetchType, RegularExpressions.ORDER_TYPE) &&
        !StringUtils.check(batchedTransactionFilesFetchType, RegularExpressions.BTF_SERVICE_PATTERN) &&
        !StringUtils.check(batchedTransactionFilesFetchType, RegularExpressions.FRENCH_FILE_TYPE)) {
      errors.add(new ValidationError("batchedTransactionFilesFetchType", "bankdetails.fetchType.invalid"));
    }
    if (bkaFetchType != null && !bkaFetchType.isEmpty() &&
            !StringUtils.check(bkaFetchType, RegularExpressions.ORDER_TYPE) &&
            !StringUtils.check(bkaFetchType, RegularExpressions.BTF_SERVICE_PATTERN)) {
      errors.add(new ValidationError("bkaFetchType", "bankdetails.fetchType.invalid"));
    }

    // Error keys name the map entry, e.g. sendParameters[X].orderType for payment type X, so each
    // message belongs to that entry's input.
    for (Map.Entry<PaymentTransferType.PmtType, SendparameterInputs> entry : sendParameters.entrySet()) {
      String pmtTypeName = entry.getKey().name();
      SendparameterInputs sendParameter = entry.getValue();
      if (!StringUtils.check(sendParameter.orderType, RegularExpressions.ORDER_TYPE)) {
        String errorKey = String.format("sendParameters[%s].orderType", pmtTypeName);
        errors.add(new ValidationError(errorKey, "bankdetails.sendParameters.invalid.orderType"));
      }
      if (sendParameter.orderTypeVop != null && !StringUtils.check(sendParameter.orderTypeVop, RegularExpressions.ORDER_TYPE)) {
        String errorKey = String.format("sendParameters[%s].orderTypeVop", pmtTypeName);
        errors.add(new ValidationError(errorKey, "bankdetails.sendParameters.invalid.orderType"));
      }
      if (!StringUtils.check(sendParameter.btf, RegularExpressions.BTF_SERVICE_PATTERN)) {
        String errorKey = String.format("sendParameters[%s].btf", pmtTypeName);
        errors.add(new ValidationError(errorKey, "bankdetails.sendParameters.invalid.btf"));
      }
      if (sendParameter.btfVop != null && !StringUtils.check(sendParameter.btfVop, RegularExpressions.BTF_SERVICE_PATTERN)) {
        String errorKey = String.format("sendParameters[%s].btfVop", pmtTypeName);
        errors.add(new ValidationError(errorKey, "bankdetails.sendParameters.invalid.btf"));
      }
    }
    
    return errors.isEmpty() ? null : errors;
  }

  /**
   * Writes the form back in stages. It sets the bank settings, bank users and digests, then calls
   * bank.save. Next come the country follow-up, the admin log events and the operator's order
   * number. Then it writes the fetch settings in CMBank, followed by the protocol, notification,
   * send parameter, payment and DES settings, each saved separately. A setting is written only
   * when isFieldEnabled allows it for operatingUser, and change flags for logging are computed
   * only in that case.
   */
  public void saveForm(User operatingUser, BankSettings bank, BankUser operatorBankUser) {
    AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
    // Turns true whenever a specific event is logged; it suppresses the generic modified event at
    // the end.
    boolean detailsLogged = false;
    
    String oldName = bank.getDisplayName();
    boolean nameChanged = false;
    if (isFieldEnabled("name", bank, operatingUser)) {
      // Change flags compare the stored value with the submitted one before the setter runs, e.g.
      // stored name A and submitted A leave nameChanged false, and no rename is logged.
      nameChanged = !Objects.equals(oldName, name);
      bank.setDisplayName(name);
    }
    
    String oldUrl = bank.getUrl();
    boolean urlChanged = false;
    if (isFieldEnabled("url", bank, operatingUser)) {
      urlChanged = !Objects.equals(oldUrl, url);
      bank.setUrl(url);
    }
    
    String oldHostId = bank.getHostId();
    boolean hostIdChanged = false;
    if (isFieldEnabled("hostId", bank, operatingUser)) {
      hostIdChanged = !Objects.equals(oldHostId, hostId);
      bank.setHostId(hostId);
    }
    
    String oldCustomerId = bank.getCustomerId();
    boolean customerIdChanged = false;
    if (isFieldEnabled("customerId", bank, operatingUser)) {
      customerIdChanged = !Objects.equals(oldCustomerId, customerId);
      bank.setCustomerId(customerId);
    }
    
    String oldCountry = bank.getCountryCode();
    boolean countryChanged = false;
    if (isFieldEnabled("countryCode", bank, operatingUser)) {
      // oldCountry is kept for the payment table update and the log entry, both of which run after
      // bank.save.
      countryChanged = !Objects.equals(countryCode, bank.getCountryCode());
      bank.setCountryCode(countryCode);
    }

    boolean transportOnlyChanged = false;
    if (isFieldEnabled("transportOnly", bank, operatingUser)) {
      transportOnlyChanged = !Objects.equals(transportOnly, bank.getTransportOnly());
      bank.setTransportOnly(transportOnly);
    }

    boolean vopActivatedChanged = false;
    if (isFieldEnabled("vopActivated", bank, operatingUser)) {
      vopActivatedChanged = !Objects.equals(this.vopActivated, bank.isVopActivated());
      bank.setVopActivated(this.vopActivated);
    }

    boolean vopMandatoryChanged = false;
    if (isFieldEnabled("vopMandatory", bank, operatingUser)) {
      vopMandatoryChanged = !Objects.equals(this.vopMandatory, bank.isVopMandatory());
      bank.setVopMandatory(this.vopMandatory);
    }
    
    // The operator's default user id is updated only for a non-empty id that differs from the
    // current one.
    if (operatorBankUser != null) {
      String oldUserId = operatorBankUser.getDefaultUser();
      boolean userIdChanged = (userId != null) && !userId.isEmpty() && !Objects.equals(oldUserId, userId);
      if (userIdChanged) {
        BankUtils.updateBankUser(operatorBankUser, userId, BLLoggerPlay.getLogger());
      }
    }
    
    // The icon is written without an isFieldEnabled check.
    Banks.setBankIcon(bank, icon);
    
    Set<User> addedBankUsers = new HashSet<>();
    Set<User> removedBankUsers = new HashSet<>();
    // States from fillUserMap are the baseline. For each tenant user whose submitted state
    // differs, the bank user is created, flagged or deleted, and users that were created or
    // deleted are collected for logging after bank.save.
    if (isFieldEnabled("users", bank, operatingUser)) {
      Map<Integer, String> oldUserStates = new HashMap<>();
      fillUserMap(oldUserStates, bank);
      for (Integer userId : oldUserStates.keySet()) {
        User user = DB.find(User.class).where().eq("id", userId).findOne();
        if (user == null) {
          BLLoggerPlay.warning("Could not find user with ID " + userId);
          continue;
        }
        
        BankUser bankUser = BankUser.findBankUser(bank, user);
        
        // Both sides hold USER_ACTIVATION_OPTION names, and users is expected to hold an entry for
        // every id in oldUserStates.
        BankDetails.USER_ACTIVATION_OPTION oldState = BankDetails.USER_ACTIVATION_OPTION.valueOf(oldUserStates.get(userId));
        BankDetails.USER_ACTIVATION_OPTION newState = BankDetails.USER_ACTIVATION_OPTION.valueOf(users.get(userId));
        if (oldState == newState) {
          continue;
        }
        
        switch (newState) {
        case ACTIVATED:
        case DEACTIVATED:
          // create if necessary
          if (bankUser == null) {
            bankUser = BankUser.createBankUser(bank, user);
            for (OrderType o : OrderType.findSendOrderTypesForBank(bank)) {
              UserPermission userPermission = new UserPermission();
              userPermission.setBankUser(bankUser);
              userPermission.setOrderType(o);
              userPermission.save();
            }
            
            addedBankUsers.add(user);
          }
          
          // assert deactivated value
          bankUser.setDeactivated(newState == BankDetails.USER_ACTIVATION_OPTION.DEACTIVATED);
          bankUser.save();
          
          break;
        case REMOVED:
          // delete bank user if it exists
          if (bankUser != null) {
            bankUser.delete();
            removedBankUsers.add(user);
          }
          
          break;
        }
      }
    }
    
    String eHashChanged = null; 
    String xHashChanged = null;
    // Digest fields follow the protocol: exactly H002 writes E001 and X001, and any other version
    // writes E002 and X002. An empty submitted hash leaves the stored digest untouched. A
    // different hash records the digest name for the log.
    ProtocolVersion protocolVersion = ProtocolVersion.getInstance(bank.getProtocolVersion());
    if (ProtocolVersion.H002.equals(protocolVersion)) {
      if (isFieldEnabled("encHash", bank, operatingUser) && encHash != null && !encHash.isEmpty()) {
        if (!Objects.equals(bank.getExpectedDigestE001(), encHash)) {
          eHashChanged = "E001";
        }
        bank.setExpectedDigestE001(encHash);
      }
      
      if (isFieldEnabled("authHash", bank, operatingUser) && authHash != null && !authHash.isEmpty()) {
        if (!Objects.equals(bank.getExpectedDigestX001(), authHash)) {
          xHashChanged = "X001";
        }
        bank.setExpectedDigestX001(authHash);
      }
    }
    else {
      if (isFieldEnabled("encHash", bank, operatingUser) && encHash != null && !encHash.isEmpty()) {
        if (!Objects.equals(bank.getExpectedDigestE002(), encHash)) {
          eHashChanged = "E002";
        }
        bank.setExpectedDigestE002(encHash);
      }
      
      if (isFieldEnabled("authHash", bank, operatingUser) && authHash != null && !authHash.isEmpty()) {
        if (!Objects.equals(bank.getExpectedDigestX002(), authHash)) {
          xHashChanged = "X002";
        }
        bank.setExpectedDigestX002(authHash);
      }
    }
    
    bank.save();
    
    // Runs after bank.save and passes the previous country to the payment table update.
    if (countryChanged) {
      SendParameters.updateDefaultTransferTypesInPaymentTables(bank, oldCountry);
    }
    
    
    // Each change flag produces its own log event, carrying the old value where the logger method
    // takes one.
    if (nameChanged) {
      logger.logBankRenamed(operatingUser, bank, oldName);
      detailsLogged = true;
    }
    
    if (urlChanged) {
      logger.logBankUrlChanged(operatingUser, bank, oldUrl);
      detailsLogged = true;
    }
    
    if (hostIdChanged) {
      logger.logBankHostIdChanged(operatingUser, bank, oldHostId);
      detailsLogged = true;
    }
    
    if (customerIdChanged) {
      logger.logBankCustomerIdChanged(operatingUser, bank, oldCustomerId);
      detailsLogged = true;
    }

    if (transportOnlyChanged) {
      logger.logBankTransportOnlyChanged(operatingUser, bank);
      detailsLogged = true;
    }
    
    if (vopActivatedChanged) {
      logger.logBankVopActivatedChanged(operatingUser, bank);
      detailsLogged = true;
    }
    
    if (vopMandatoryChanged) {
      logger.logBankVopMandatoryChanged(operatingUser, bank);
      detailsLogged = true;
    }
    
    if (countryChanged) {
      logger.logBankCountryChanged(operatingUser, bank, oldCountry);
      detailsLogged = true;
    }
    
    if (eHashChanged != null) {
      logger.logBankDigestModified(operatingUser, eHashChanged, bank, encHash);
      detailsLogged = true;
    }
    
    if (xHashChanged != null) {
      logger.logBankDigestModified(operatingUser, xHashChanged, bank, authHash);
      detailsLogged = true;
    }
    
    // The order number is stored for the operator's bank user whenever one is given, with no
    // isFieldEnabled check.
    if (operatorBankUser != null) {
      operatorBankUser.setOrderNumber(orderNumber);
      operatorBankUser.save();
    }

    for (User user : addedBankUsers) {
      logger.logBankAddedUser(operatingUser, user, bank);
      detailsLogged = true;
    }

    for (User user : removedBankUsers) {
      logger.logBankRemovedUser(operatingUser, user, bank);
      detailsLogged = true;
    }
    
    // Each fetch kind follows one pattern from here. First the active flag is updated if enabled.
    // Then format, fetch type, last fetch date and mode are written only while the kind is active
    // after that update. An inactive kind keeps its stored settings.
    CMBank cmBank = CMBank.get(bank);
    if (isFieldEnabled("statementActive", bank, operatingUser)) {
      cmBank.setStatementFetchActivated(statementActive);
    }
    
    if (cmBank.isStatementFetchActivated()) {
      if (isFieldEnabled("statementFormat", bank, operatingUser)) {
        // An unknown format name leaves the stored statement format unchanged.
        switch (statementFormat) {
          case "MT940":
            cmBank.setStatementFormat(CMBank.StatementFormat.MT940);
            break;
          case "CFONB120":
            cmBank.setStatementFormat(CMBank.StatementFormat.CFONB120);
            break;
          case "CAMT053":
            cmBank.setStatementFormat(CMBank.StatementFormat.CAMT053);
            break;
          default:
            // ignore
        }
      }
      if (isFieldEnabled("statementFetchType", bank, operatingUser)) {
        cmBank.setStatementFetchType(statementFetchType);
      }
      // A date is stored only when one was submitted; an empty field keeps the old date.
      if (isFieldEnabled("statementLastFetch", bank, operatingUser) && statementLastFetch != null) {
        cmBank.setLastStaFetchDate(new YYMMDD(statementLastFetch.getTime()));
      }
      if (isFieldEnabled("statementFetchMode", bank, operatingUser)) {
        // Only the exact text NEW selects NEW; anything else, null included, selects DATE.
        if (CmBank.FetchMode.NEW.name().equals(statementFetchMode))
          cmBank.setStaFetchMode(CmBank.FetchMode.NEW);
        else 
          cmBank.setStaFetchMode(CmBank.FetchMode.DATE); 
      }
    }

    if (isFieldEnabled("adviceActive", bank, operatingUser)) {
      cmBank.setAdviceFetchActivated(adviceActive);
    }
    // Set when advice or credit-advice settings that feed the value balances change; the
    // recalculation then runs once, after cmBank.save.
    boolean updateVB = false;
    if (cmBank.isAdviceFetchActivated()) {
      if (isFieldEnabled("adviceFormat", bank, operatingUser)) {
        switch (adviceFormat) {
          case "MT942":
            cmBank.setAdviceFormat(CMBank.AdviceFormat.MT942);
            break;
          case "CAMT052":
            cmBank.setAdviceFormat(CMBank.AdviceFormat.CAMT052);
            break;
          default:
            // ignore
        }
      }
      if (isFieldEnabled("adviceFetchType", bank, operatingUser)) {
        cmBank.setAdviceFetchType(adviceFetchType);
        // The advice last fetch date is written under the adviceFetchType check rather than a
        // check of its own.
        if (adviceLastFetch != null) {
          cmBank.setLastVmkFetchDate(new YYMMDD(adviceLastFetch.getTime())); 
        }
      }
      if (isFieldEnabled("adviceFetchMode", bank, operatingUser)) {
        if (CmBank.FetchMode.NEW.name().equals(adviceFetchMode))
          cmBank.setVmkFetchMode(CmBank.FetchMode.NEW);
        else 
          cmBank.setVmkFetchMode(CmBank.FetchMode.DATE);
      }
      // Old values are read before the setters so they can be compared with the submitted flags; a
      // difference in either one requests the recalculation.
      boolean oldValue = cmBank.getCumulativeAdviceProvision();
      boolean oldValue2 = cmBank.getMultidaysAdviceRepeated();
      if (isFieldEnabled("adviceCumulative", bank, operatingUser)) {
        cmBank.setCumulativeAdviceProvision(adviceCumulative);
      }
      if (isFieldEnabled("adviceMultipleBooking", bank, operatingUser)) {
        cmBank.setMultidaysAdviceRepeated(adviceMultipleBooking);
      }
      if (oldValue != adviceCumulative || oldValue2 != adviceMultipleBooking) {
        updateVB = true;
      }
    }

    if (isFieldEnabled("creditAdvicesForSepaInstantCreditTransfersActive", bank, operatingUser)) {
      cmBank.setCreditAdviceFetchActivated(creditAdvicesForSepaInstantCreditTransfersActive);
    }
    if (cmBank.isCreditAdviceFetchActivated()) {
      if (isFieldEnabled("creditAdvicesForSepaInstantCreditTransfersFetchType", bank, operatingUser)) {
        cmBank.setCreditAdviceFetchType(creditAdvicesForSepaInstantCreditTransfersFetchType);
       if (creditAdvicesForSepaInstantCreditTransfersLastFetch != null) {
          cmBank.setLastCreditAdviceFetchDate(new YYMMDD(creditAdvicesForSepaInstantCreditTransfersLastFetch.getTime()));
        }
      }
      if (isFieldEnabled("creditAdvicesForSepaInstantCreditTransfersFetchMode", bank, operatingUser)) {
        if (CmBank.FetchMode.NEW.name().equals(creditAdvicesForSepaInstantCreditTransfersFetchMode))
          cmBank.setCreditAdviceFetchMode(CmBank.FetchMode.NEW);
        else 
          cmBank.setCreditAdviceFetchMode(CmBank.FetchMode.DATE);
      }
      // Same pattern as for advices: the stored value is read before the setter and compared with
      // the submitted flag.
      boolean oldValue = cmBank.vbCalculationWithCreditAdvices();
      if (isFieldEnabled("vbCalculationWithCreditAdvices", bank, operatingUser)) {
        cmBank.setVbCalculationWithCreditAdvices(vbCalculationWithCreditAdvices);
      }
      if (oldValue != vbCalculationWithCreditAdvices) {
        updateVB = true;
      }
    }
      
    if (isFieldEnabled("batchedTransactionFilesActive", bank, operatingUser)) {
      cmBank.setC54FetchActivated(batchedTransactionFilesActive);
    }
    if (cmBank.isC54FetchActivated()) {
      if (isFieldEnabled("batchedTransactionFilesFetchType", bank, operatingUser)) {
        cmBank.setC54FetchType(batchedTransactionFilesFetchType);
       if (batchedTransactionFilesLastFetch != null) {
          cmBank.setLastC54FetchDate(new YYMMDD(batchedTransactionFilesLastFetch.getTime()));
        }
      }
      if (isFieldEnabled("batchedTransactionFilesFetchMode", bank, operatingUser)) {
        if (CmBank.FetchMode.NEW.name().equals(batchedTransactionFilesFetchMode))
          cmBank.setC54FetchMode(CmBank.FetchMode.NEW);
        else 
          cmBank.setC54FetchMode(CmBank.FetchMode.DATE);
      }
    }
    
    // Holds the flag that applies after this save: the submitted one when the field is enabled,
    // otherwise the stored one.
    boolean bkaActiveNew = cmBank.isBkaFetchActivated();
    if (isFieldEnabled("bkaActive", bank, operatingUser)) {
      bkaActiveNew = bkaActive;
      cmBank.setBkaFetchActivated(bkaActive);
    }
    if (bkaActiveNew) {
      if (isFieldEnabled("bkaLastFetch", bank, operatingUser) && bkaLastFetch != null) {
        cmBank.setLastBkaFetchDate(new YYMMDD(bkaLastFetch.getTime()));
      }
      if (isFieldEnabled("bkaFetchType", bank, operatingUser)) {
        // The fetch type is trimmed, and an empty value or the bank's default is stored as null.
        // For example, with default D, input " D " stores null while E stores E.
        String fetchType = bkaFetchType.trim();
        if (!fetchType.isEmpty() && !cmBank.getDefaultBkaFetchType().equals(fetchType)) {
          cmBank.setBkaFetchType(fetchType);
        } else {
          cmBank.setBkaFetchType(null);
        }
      }
      if (isFieldEnabled("bkaFetchMode", bank, operatingUser)) {
        if (CmBank.FetchMode.NEW.name().equals(bkaFetchMode))
          cmBank.setBkaFetchMode(CmBank.FetchMode.NEW);
        else 
          cmBank.setBkaFetchMode(CmBank.FetchMode.DATE);
      }
    }

    // BKI mirrors the BKA block above, including storing null for an empty or default fetch type.
    boolean bkiActiveNew = cmBank.isBkiFetchActivated();
    if (isFieldEnabled("bkiActive", bank, operatingUser)) {
      bkiActiveNew = bkiActive;
      cmBank.setBkiFetchActivated(bkiActive);
    }
    if (bkiActiveNew) {
      if (isFieldEnabled("bkiLastFetch", bank, operatingUser) && bkiLastFetch != null) {
        cmBank.setLastBkiFetchDate(new YYMMDD(bkiLastFetch.getTime()));
      }
      if (isFieldEnabled("bkiFetchType", bank, operatingUser)) {
        String fetchType = bkiFetchType.trim();
        if (!fetchType.isEmpty() && !cmBank.getDefaultBkiFetchType().equals(fetchType)) {
          cmBank.setBkiFetchType(fetchType);
        } else {
          cmBank.setBkiFetchType(null);
        }
      }
      if (isFieldEnabled("bkiFetchMode", bank, operatingUser)) {
        if (CmBank.FetchMode.NEW.name().equals(bkiFetchMode))
          cmBank.setBkiFetchMode(CmBank.FetchMode.NEW);
        else
          cmBank.setBkiFetchMode(CmBank.FetchMode.DATE);
      }
    }

    // Saves all fetch settings at once, before the value-balance recalculation runs.
    cmBank.save();
    
    if (updateVB) {
      ValueBalanceCalculator.updateVBwithAdvicesForBank(cmBank.getBank());
    }
    
    // PROTOCOL
    CustomerProtocolSettings protocolHandler = CustomerProtocolSettings.byBank(bank);
    // Format and active flag start from the stored values and are replaced by submitted ones only
    // where enabled, because set takes both together. protocolFormat must be an exact
    // ProtocolFormat name.
    ProtocolFormat newProtocolFormat = protocolHandler.getProtocolFormat();
    if (isFieldEnabled("protocolFormat", bank, operatingUser)) {
      newProtocolFormat = ProtocolFormat.valueOf(protocolFormat);
    }
    boolean newProtocolActive = protocolHandler.isProtocolActivated();
    if (isFieldEnabled("protocolActive", bank, operatingUser)) {
      newProtocolActive = protocolActive;
    }
    protocolHandler.set(newProtocolActive, newProtocolFormat);
    
    if (isFieldEnabled("protocolFetchMode", bank, operatingUser)) {
      if (CmBank.FetchMode.NEW.name().equals(protocolFetchMode))
        protocolHandler.setProtocolFetchMode(CmBank.FetchMode.NEW);
      else 
        protocolHandler.setProtocolFetchMode(CmBank.FetchMode.DATE);
    }
    if (isFieldEnabled("protocolLastFetch", bank, operatingUser)) {
      // Unlike the other dates, a null submitted protocol date clears the stored one.
      protocolHandler.setLastProtocolFetchDate(protocolLastFetch != null ? new YYMMDD(protocolLastFetch.getTime()) : null);
    }
    
    // NOTIFICATIONS
    NotificationSettings notificationsHandler = NotificationSettings.getForBank(bank);
    
    // Notification sub-settings are written only while notifications are active after this save;
    // notificationsHandler.save runs either way.
    boolean notificationsActiveNew = notificationsHandler.isActivated();
    if (isFieldEnabled("notificationsActive", bank, operatingUser)) {
      notificationsActiveNew = notificationsActive;
      notificationsHandler.setIsActivated(notificationsActive);
    }
    if (notificationsActiveNew) {
      if (isFieldEnabled("notificationsLastFetch", bank, operatingUser) && notificationsLastFetch != null) {
        notificationsHandler.setLastFetchDate(new YYMMDD(notificationsLastFetch.getTime()));
      }
      if (isFieldEnabled("notificationsFetchMode", bank, operatingUser)) {
        if (CmBank.FetchMode.NEW.name().equals(notificationsFetchMode)) {
          notificationsHandler.setFetchMode(CmBank.FetchMode.NEW);
        }
        else {
          notificationsHandler.setFetchMode(CmBank.FetchMode.DATE);
        }
      }
      if (isFieldEnabled("notificationsSepaTransferActive", bank, operatingUser)) {
        notificationsHandler.setFetchCreditNotifications(notificationsSepaTransferActive);
      }
      if (isFieldEnabled("notificationsSepaTransferFetchType", bank, operatingUser)) {
        notificationsHandler.setFetchTypeForCreditNotifications(notificationsSepaTransferFetchType);
      }
      if (isFieldEnabled("notificationsSepaInstantTransferActive", bank, operatingUser)) {
        notificationsHandler.setFetchInstantNotifications(notificationsSepaInstantTransferActive);
      }
      if (isFieldEnabled("notificationsSepaInstantTransferFetchType", bank, operatingUser)) {
        notificationsHandler.setFetchTypeForInstantNotifications(notificationsSepaInstantTransferFetchType);
      }
      if (isFieldEnabled("notificationsSepaDebitActive", bank, operatingUser)) {
        notificationsHandler.setFetchDebitNotifications(notificationsSepaDebitActive);
      }
      if (isFieldEnabled("notificationsSepaDebitFetchType", bank, operatingUser)) {
        notificationsHandler.setFetchTypeForDebitNotifications(notificationsSepaDebitFetchType);
      }
      if (isFieldEnabled("notificationsSepaCallbackActive", bank, operatingUser)) {
        notificationsHandler.setFetchCallbackNotifications(notificationsSepaCallbackActive);
      }
      if (isFieldEnabled("notificationsSepaCallbackFetchType", bank, operatingUser)) {
        notificationsHandler.setFetchTypeForCallbackNotifications(notificationsSepaCallbackFetchType);
      }
      if (isFieldEnabled("notificationsSepaForeignAcive", bank, operatingUser)) {
        notificationsHandler.setFetchForeignNotifications(notificationsSepaForeignActive);
      }
      if (isFieldEnabled("notificationsSepaForeignFetchType", bank, operatingUser)) {
        notificationsHandler.setFetchTypeForForeignNotifications(notificationsSepaForeignFetchType);
      }
      if (isFieldEnabled("notificationsVopActive", bank, operatingUser)) {
        notificationsHandler.setFetchVopNotifications(notificationsVopActive);
      }
      if (isFieldEnabled("notificationsVopFetchType", bank, operatingUser)) {
        notificationsHandler.setFetchTypeForVopNotifications(notificationsVopFetchType);
      }
    }
    
    notificationsHandler.save();
    
    // Records are looked up only for the payment types present in the submitted map, and each one
    // is updated from its entry and saved with the bank.
    if (isFieldEnabled("sendParameters", bank, operatingUser)) {
      List<PaymentTransferType.PmtType> pmtTypes = new ArrayList<PaymentTransferType.PmtType>(sendParameters.keySet());
      for (SendParameters s : SendParameters.getSendParametersForPmtTypes(bank, pmtTypes)) {
        SendparameterInputs value = sendParameters.get(s.getPmtType());
        s.setOrderType(value.orderType);
        s.setOrderTypeVop(value.orderTypeVop);
        s.setBtf(value.btf);
        s.setBtfVop(value.btfVop);
        // A null or empty scheme is stored as null. Any other text must be an exact Scheme constant
        // name, or valueOf throws.
        PaymentTransferType.Scheme scheme = value.scheme == null || value.scheme.isEmpty() ? null : PaymentTransferType.Scheme.valueOf(value.scheme);
        s.setScheme(scheme);
        s.save(bank);
      }
    }
    
    PaymentProperties paymentProperties = PaymentProperties.findForBank(bank);
    if (isFieldEnabled("dtazvOneLogicalFile", bank, operatingUser)) {
      paymentProperties.setDtazvOneLogicalFilePerOrder(dtazvOneLogicalFile);
    }
    
    if (isFieldEnabled("mt101OneLogicalFile", bank, operatingUser)) {
      paymentProperties.setMT101OneLogicalFilePerOrder(mt101OneLogicalFile);
    }

    if (isFieldEnabled("mt101SwiftHeader", bank, operatingUser)) {
      paymentProperties.setMT101SwiftHeader(mt101SwiftHeader);
    }

    if (isFieldEnabled("maxExecutionDate", bank, operatingUser)) {
      // Null limits are replaced by 15, 1 and 0 as in fillForm, and the replacement also stays in
      // this form's fields.
      if (maxExecutionDate == null) maxExecutionDate = 15;
      paymentProperties.setSepaMaxExecDate(maxExecutionDate);
    }

    if (isFieldEnabled("leadTimeForDebits", bank, operatingUser)) {
      if (leadTimeForDebits == null) leadTimeForDebits = 1;
      paymentProperties.setSepaLeadTimeForDebits(leadTimeForDebits);
    }

    if (isFieldEnabled("urgentPaymentNumberPerFile", bank, operatingUser)) {
      if (urgentPaymentNumberPerFile == null) urgentPaymentNumberPerFile = 0;
      paymentProperties.setSepaMaxUrgentPaymentsPerFile(urgentPaymentNumberPerFile);
    }
    
    paymentProperties.save();
    
    // DES
    DsBank dsBank = DsBank.get(bank);
    // The two DES flags are set independently and saved together.
    if (isFieldEnabled("desActive", bank, operatingUser)) {
      dsBank.setActivated(desActive);
    }
    if (isFieldEnabled("desHvz", bank, operatingUser)) {
      dsBank.setHvz(desHvz);
    }
    dsBank.save();
    
    // A generic event is written only when none of the specific events above fired, so each
    // completed save leaves at least one log entry.
    if (!detailsLogged) {
      logger.logBankModified(operatingUser, bank);
    }
  }

  /**
   * Holds the send parameters of one payment type and converts them to and from one line of five
   * space-separated fields: order type, VOP order type, BTF, VOP BTF and scheme.
   */
  public static class SendparameterInputs {
    private final static char LIMITER = ' ';
    public String orderType, orderTypeVop, btf, btfVop, scheme;
    public SendparameterInputs(){}
    public SendparameterInputs(String orderType, String orderTypeVop, String btf, String btfVop, String scheme) {
      this.orderType = orderType;
      this.orderTypeVop = orderTypeVop;
      this.btf = btf;
      this.btfVop = btfVop;
      this.scheme = scheme;
    }
    
    /**
     * Splits at the first four spaces, and the scheme is everything after the fourth. It expects
     * the layout toString writes and returns null for null or empty input. Empty fields come back
     * as empty strings, not null, e.g. "CCT  XY  " gives orderType CCT and btf XY, with the other
     * three fields empty.
     */
    public static SendparameterInputs fromString(String str) {
      if (str != null && !str.isEmpty()) {
        int posLimiter1 = str.indexOf(LIMITER);
        int posLimiter2 = str.indexOf(LIMITER, posLimiter1+1);
        int posLimiter3 = str.indexOf(LIMITER, posLimiter2+1);
        int posLimiter4 = str.indexOf(LIMITER, posLimiter3+1);
        String orderType = str.substring(0, posLimiter1);
        String orderTypeVop = str.substring(posLimiter1+1, posLimiter2);
        String btf = str.substring(posLimiter2+1, posLimiter3);
        String btfVop = str.substring(posLimiter3+1, posLimiter4);
        String scheme = str.substring(posLimiter4+1);
        return new SendparameterInputs(orderType, orderTypeVop, btf, btfVop, scheme);
      }
      return null;
    }
    
    @Override
    public String toString () {
      // All spaces are removed from the first four fields so none of them can contain the
      // separator. The scheme is only trimmed, and fromString accepts that because it reads the
      // scheme from after the fourth space to the end.
      String orderTypeNonNull = orderType == null ? "" : orderType.replace(" ", "");
      String orderTypeVopNonNull = orderTypeVop == null ? "" : orderTypeVop.replace(" ", "");
      String btfNonNull = btf == null ? "" : btf.replace(" ", "");
      String btfVopNonNull = btfVop == null ? "" : btfVop.replace(" ", "");
      String schemeNonNull = scheme == null ? "" : scheme;
      // For example, orderType "CCT" and btf "X Y" with the other fields null give "CCT  XY  ".
      return orderTypeNonNull.trim() + LIMITER + orderTypeVopNonNull.trim() + LIMITER + btfNonNull.trim() + LIMITER + btfVopNonNull.trim() + LIMITER + schemeNonNull.trim();
    }
  }

}
