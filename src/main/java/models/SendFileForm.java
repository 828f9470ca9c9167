/*
 * Checks and prepares a form for sending files to a bank. The public fields receive the submitted
 * values. validate checks them against the uploaded files and the user's access to the chosen
 * bank, and prepareForCsv picks a payment converter for a CSV upload. validate stores the matching
 * BankUser as a side effect, so getBankUser returns it only after validate has run for a non-SEPA
 * upload whose bank was found. prepareForCsv fills one of the two handler fields and the converter
 * format, which the getters expose, and it relies on pmtTypeName having passed validate. The
 * static helpers build the file-type choices and Base64-encoded JSON parameter strings for page
 * scripts.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.sepa.SepaSchemeHandler;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.dta.api.DtazvPaymentConversionHandler;
import de.garvovio.banking.mt101.api.MT101Api;
import de.garvovio.banking.mt101.api.MT101PaymentConversionHandler;
import de.garvovio.banking.payments.api.PaymentConversionHandler;
import de.garvovio.banking.payments.api.PaymentConversionHandler2;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.sepa.api.SepaPaymentConversionHandler2;
import de.garvovio.ebics.client.BTFTranslator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import play.data.Form;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Model and validation for the send file form.
 * 
 *
 */
public final class SendFileForm {

  /**
   * sendFileType is compared against these keys by isSepaFile and isCSVPaymentFile. Any value
   * other than the SEPA or CSV key goes through the order-type rules in validate.
   */
  public static final String FILE_TYPE_GENERAL = "GENERAL_FILE";
  public static final String FILE_TYPE_SEPA = "SEPA_FILE";
  public static final String FILE_TYPE_CSV = "CSV_FILE";
  
  public String sendFileType;
  public Integer bankId;
  public String orderOrFileType;
  public String pmtTypeName;
  public String encoding;
  
  /**
   * Filled by validate once the selected bank is found. It stays null for SEPA uploads, which
   * return before the bank lookup.
   */
  private BankUser bankUser;
  /**
   * Each prepareForCsv call assigns at most one of the two handler fields. DTAZV types use this
   * one; the SEPA foreign, credit, debit and MT101 types use paymentConversionHandler2.
   */
  private PaymentConversionHandler<?> paymentConversionHandler;
  private PaymentConversionHandler2<?> paymentConversionHandler2;
  /**
   * Stays null until prepareForCsv finds an assigned handler whose canHandle() is true.
   */
  private ConverterFormat converterFormat;
  
  /**
   * Returns (key, localized label) pairs in the order SEPA, CSV, general. When the branding limits
   * the user to CSV, only the CSV entry is returned. The keys are the FILE_TYPE constants, so the
   * selected option binds directly into sendFileType.
   */
  public static Seq<Tuple2<String, String>> getFileFormatTypes(Messages messages, User user) {
    List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
    boolean onlyCSV = Branding.getBranding().allowOnlyCSVForSending(user);
    if (!onlyCSV) {
      result.add(Scala.Tuple(FILE_TYPE_SEPA, messages.at("sent.filetype.sepa")));
    }
    result.add(Scala.Tuple(FILE_TYPE_CSV, messages.at("sent.filetype.csv")));
    if (!onlyCSV) {
      result.add(Scala.Tuple(FILE_TYPE_GENERAL, messages.at("sent.filetype.general")));
    }
    return Scala.toSeq(result);
  }

  /**
   * Produces Base64 of JSON shaped as {"ebics3Banks":[...]}, where each array item is the first
   * element of a tuple returned by getReadyBanks for the user's name. asciiStringify escapes
   * non-ASCII characters, so encoding the text as US-ASCII loses nothing.
   */
  public static String loadJsParameters(User user) {    
    ObjectNode resultJson = Json.newObject();
    ArrayNode ebics3BanksNode = resultJson.putArray("ebics3Banks");
    
    Seq<Tuple2<String, String>> readyEbics3Banks = GeneralUtils.getReadyBanks(user.getName(), false, true);
    readyEbics3Banks.foreach(tuple -> ebics3BanksNode.add(tuple._1));
    
    return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
  }
  
  /**
   * Uses the same Base64 JSON wrapping. The two reverse-routed URLs are built with the fixed
   * uppercase token strings shown, plus -1 for the integer argument. A one-element btfElements
   * array ties the text field ID to the button ID next to the modal ID.
   */
  public static String loadBtfModalJsParameters(String btfModalHtmlID,
      String btfTextFieldHtmlID,
      String btfButtonHtmlID) {
    
    ObjectNode resultJson = Json.newObject();
    resultJson.put("createBtfStringUrl",
                   routes.BtfUtils.mergeBtfString("SERVICE_NAME", "SERVICE_OPTION", "SCOPE", "CONTAINER", 
                                                  "MESSAGE", "VARIANT", "VERSION", "FORMAT", "false").toString());
    resultJson.put("splitBtfStringUrl",
                   routes.BtfUtils.splitBtfString("BTF_STRING", "PMT_TYPE_NAME", Integer.valueOf(-1)).toString());
    resultJson.put("modalHtmlID", btfModalHtmlID);
    
    ArrayNode pmtTypesNode = resultJson.putArray("btfElements");
    
    ObjectNode btfElement = pmtTypesNode.addObject();
    btfElement.put("textFieldHtmlID", btfTextFieldHtmlID);
    btfElement.put("buttonHtmlID", btfButtonHtmlID);
    
    return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
  }
  
  /**
   * withError returns a new form, so each result must be reassigned, and errors pile up without
   * stopping the checks. The exceptions are the first insecure file name, which returns at once,
   * and SEPA uploads, which return right after the name check. So the bank, payment-type and
   * order-type rules apply only to CSV and general uploads.
   */
  public Form<SendFileForm> validate(Form<SendFileForm> form, User user, List<File> files,
      List<String> originalFileNames) {      
    if (files.isEmpty()) {
      form = form.withError("send_order_file", "error.required");
    }
    
    for (String originalFileName : originalFileNames) {
      if (!GeneralUtils.checkUploadFile(originalFileName, isCSVPaymentFile())) {
        form = form.withError("send_order_file", "general.upload.error.insecure");
        return form;
      }
    }
    
    if (isSepaFile()) {
      return form;
    }
    
    // A missing bankId adds an error but validation goes on with bank null. In that case the plain
    // three-character order-type rule is applied.
    if (bankId == null) {
      form = form.withError("bankId", "error.required");
    }

    boolean isFrenchBank = false;
    BankSettings bank = null;
    if (bankId != null) {
      bank = BankSettings.getById(bankId);

      if (bank == null) {
        form = form.withError("bankId", "fetched.fetch.error.nobank");
      } else {
        // The BankUser is stored even when its state is not READY, and an error is added in that
        // case.
        bankUser = BankUser.findBankUser(bank, user);
        if (bankUser == null || bankUser.getState() != BankUser.UserState.READY) {
          form = form.withError("bankId", "fetched.fetch.error.nobankaccess");
        }
        
        // Read even when access failed, so the order-type leniency below depends only on the bank.
        isFrenchBank = bank.isFrenchBank();
      }
    }
    
    // A CSV upload must be a single file and must name an existing PmtType constant. valueOf only
    // tests the name; an unknown one throws IllegalArgumentException, which becomes an error that
    // carries the rejected name as its message argument.
    if (isCSVPaymentFile()) {
      if (files.size() > 1) {
        form = form.withError("send_order_file", "sent.send.error.onlyonefile");
      }
      
      if (pmtTypeName == null || pmtTypeName.isEmpty()) { 
        form = form.withError("pmtTypeName", "error.required");
      } else {
        try {
          PaymentTransferType.PmtType.valueOf(pmtTypeName);
        } catch (IllegalArgumentException e) {
          form = form.withError("pmtTypeName", "payment.error.unknownpaymenttype", Collections.singletonList(pmtTypeName));
        }
      }
    } else {
      if (orderOrFileType == null || orderOrFileType.isEmpty()) {
        form = form.withError("orderOrFileType", "error.required");
      } else if (bank != null && BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
        if (!(orderOrFileType.matches("[A-Z0-9]{3}") || BTFTranslator.isBTFString(orderOrFileType))) {
          form = form.withError("orderOrFileType", "fetched.fetch.error.invalidordertype");
        }
      } else if (isFrenchBank) {
        // French banks accept any order type
      } else if (!orderOrFileType.matches("[A-Z0-9]{3}")) {
        form = form.withError("orderOrFileType", "fetched.fetch.error.invalidordertype");
      }
    }
    return form;
  }

  public BankUser getBankUser() {
    return bankUser;
  }

  /**
   * Precondition: pmtTypeName must be a valid PmtType name, as validate ensures, otherwise valueOf
   * throws. A null or negative bankId leaves bank null when it is passed to getSepaVersion.
   */
  public void prepareForCsv(File file, User user) {
    PaymentTransferType.PmtType pmtType = PaymentTransferType.PmtType.valueOf(pmtTypeName);
    
    BankSettings bank = null;
    if (bankId != null && bankId >= 0) {
      bank = BankSettings.getByIdAndUser(bankId, user);
    }
    
    // When a type passes more than one test, the order of the tests decides the handler, and the
    // foreign-payment test wins over credit and debit. If no test matches, both handler fields
    // keep their earlier values, which are null on a fresh form.
    if (SepaApi.isForeignPayment(pmtType)) {
      paymentConversionHandler2 = new SepaPaymentConversionHandler2(SepaSchemeHandler.getSepaVersion(bank, pmtType),
          ConverterFormat.Type.PAIN_001_INTERNATIONAL, BLLoggerPlay.getLogger(), file);
    } else if (SepaApi.isCreditPmtType(pmtType)) {
      paymentConversionHandler2 = new SepaPaymentConversionHandler2(SepaSchemeHandler.getSepaVersion(bank, pmtType),
          ConverterFormat.Type.SEPA_CREDIT, BLLoggerPlay.getLogger(), file);
    } else if (SepaApi.isDebitPmtType(pmtType)) {
      paymentConversionHandler2 = new SepaPaymentConversionHandler2(SepaSchemeHandler.getSepaVersion(bank, pmtType),
          ConverterFormat.Type.SEPA_DEBIT, BLLoggerPlay.getLogger(), file);
    } else if (DtazvApi.isDtazvPmtType(pmtType)) {
      paymentConversionHandler = new DtazvPaymentConversionHandler(BLLoggerPlay.getLogger(), file);
    } else if (MT101Api.isMt101PmtType(pmtType)) {
      paymentConversionHandler2 = new MT101PaymentConversionHandler(BLLoggerPlay.getLogger(), file);
    }
    
    // The DTAZV handler is checked first. The format comes from whichever assigned handler reports
    // canHandle, and it is left unchanged when neither does.
    if (paymentConversionHandler != null && paymentConversionHandler.canHandle()) {
      converterFormat = paymentConversionHandler.getConverterFormat(user);
    } else if (paymentConversionHandler2 != null && paymentConversionHandler2.canHandle()) {
      converterFormat = paymentConversionHandler2.getConverterFormat(user);
    }
  }
  
  public PaymentConversionHandler<?> getPaymentConversionHandler() {
    return paymentConversionHandler;
  }
  
  public PaymentConversionHandler2<?> getPaymentConversionHandler2() {
    return paymentConversionHandler2;
  }

  public ConverterFormat getConverterFormat() {
    return converterFormat;
  }

  public boolean isSepaFile() {
    return FILE_TYPE_SEPA.equals(sendFileType);
  }

  public boolean isCSVPaymentFile() {
    return FILE_TYPE_CSV.equals(sendFileType);
  }

}
