/*
 * Backs a two-step CSV import of payment recipients. The first step picks tenant, payment type,
 * separator, encoding and headline flag. The second step maps each recipient field either to a
 * 0-based file column or to a fixed value sent under the field key plus "_fix". readFile loads the
 * file, checks the first-step settings and returns equal-width rows with blank rows removed, while
 * getFormatColumns and setDefaultImportConfigParameters supply the field list and default mapping
 * for the second step. storeRecipients checks the mapping, then sends each row through a
 * type-specific validator inside one transaction, drops rows whose recipient already exists and
 * saves the rest. The validators read the tenant, messages and bundle fields that readFile sets,
 * so readFile must have run on this instance first.
 */
package models;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.CsvImport;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.CountriesLoader;
import de.garvovio.banking.api.CsvColumnSeparator;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.sepa.SepaDebitType;
import de.garvovio.banking.api.sepa.SepaSequenceType;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvRecipientData;
import de.garvovio.banking.mt101.api.MT101RecipientData;
import de.garvovio.banking.payments.api.BicLoader;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.payments.api.TableFileReader;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.banking.sepa.api.ChequeRecipientData;
import de.garvovio.banking.sepa.api.PostbarRecipientData;
import de.garvovio.banking.sepa.api.SepaForeignRecipientData;
import de.garvovio.banking.sepa.api.SepaMandateData;
import de.garvovio.banking.sepa.api.SepaRecipientData;
import de.garvovio.format.AddressData;
import de.garvovio.format.ClearingSystem;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.format.sepa.SepaCountry;
import de.garvovio.format.sepa.at.PostbarPurpose;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.ConverterUtil;
import de.garvovio.util.SystemUtils;
import de.garvovio.validation.RegularExpressions;

import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import models.payments.PaymentUtils;

import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;

import views.Utils;

/**
 * The public fields are the first-step settings bound by the form. The private and package fields
 * hold per-request state filled by readFile or setDefaultFileImportParameters and read later by
 * the row validators.
 */
public final class RecipientImportForm {

  /**
   * Request messages set by readFile or setDefaultFileImportParameters. The validators take the
   * locale for country lookups from it, and two missing-BIC errors are formatted with it directly
   * instead of with bundle.
   */
  private Messages messages;

  /**
   * Field keys used in several places: the column definitions from getFormatColumns, the default
   * mapping written by setDefaultImportConfigParameters, and the lookups in getLineField and
   * checkMandatoryField. A key holds a column index, and the same key plus "_fix" carries a fixed
   * value that applies to every row.
   */
  private static final class Id {

    public static final String DISPLAY_NAME = "displayname";
    public static final String RECIPIENTS_NAME = "name";
    public static final String RECIPIENTS_NAME_MANDATE = "payee"; // name of the one that gets the money
    public static final String IBAN = "iban";
    public static final String BIC = "bic";
    public static final String PURPOSE = "purpose";

    public static final String ADDRESS = "address";
    public static final String COUNTRY = "country";

    /**
     * The MT101 address and purpose keys are reused by other types. AUSTRIAN_POSTBAR takes its two
     * address lines from address1 and address2, and DTAZV takes its four purpose lines from
     * purpose1 to purpose4. The MT101 validator stores address1 to address3 as second name, street
     * and town.
     */
    public static final String MT101_ADDRESS_1 = "address1";
    public static final String MT101_ADDRESS_2 = "address2";
    public static final String MT101_ADDRESS_3 = "address3";
    public static final String MT101_PURPOSE_1 = "purpose1";
    public static final String MT101_PURPOSE_2 = "purpose2";
    public static final String MT101_PURPOSE_3 = "purpose3";
    public static final String MT101_PURPOSE_4 = "purpose4";

    public static final String CREDITOR_ID = "creditorid";
    public static final String PAYER = "payer";
    public static final String MANDATE_REFERENCE = "mandatereference";
    public static final String MANDATE_SIGN_DATE = "mandatesigndate";
    public static final String DEBIT_TYPE = "debittype";
    public static final String SEQUENCE_TYPE = "sequencetype";

    public static final String RECIPIENTS_NAME_2 = "name2";
    public static final String STREET = "street";
    public static final String TOWN = "town";

    public static final String BANK_NAME = "bankname";
    public static final String BANK_NAME_2 = "bankname2";
    public static final String BANK_STREET = "bankstreet";
    public static final String BANK_TOWN = "banktown";
    public static final String BANK_COUNTRY = "bankcountry";

    public static final String BANK_ADDRESS = "bankaddress";
    public static final String CLEARING_SYSTEM = "clearingsystem";

    public static final String NO_FORWARD = "noforward";
    public static final String IN_PERSON = "inperson";
    public static final String PAYMENT_MODE = "paymentmode";
    public static final String SMS_NUMBER = "smsnumber";
    public static final String CASH_REFERENCE = "cashreference";
    public static final String POSTAL_CODE = "postalcode";
    public static final String POSTAL_CODE_POST_OFFICE = "postalcodepostoffice";

    public static final String DEPARTMENT = "department";
    public static final String SUB_DEPARTMENT = "subdepartment";
    public static final String SUB_COUNTRY = "subcountry";
    public static final String BUILDINGNUMBER = "buildingnumber";

    public static final String BANK_DEPARTMENT = "bankdepartment";
    public static final String BANK_SUB_DEPARTMENT = "banksubdepartment";
    public static final String BANK_SUB_COUNTRY = "banksubcountry";
    public static final String BANK_BUILDINGNUMBER = "bankbuildingnumber";
    public static final String BANK_POSTAL_CODE = "bankpostalcode";
  }

  /**
   * One cell value paired with the 1-based file column it came from, or with -1 when the value is
   * a fixed form value. addError uses the column to choose between messages that name a file
   * position and messages that do not.
   */
  private static final class ValueWithCoulmnId {

    public String value;
    /**
     * Stays -1 for fixed values built with the one-argument constructor, which is what hasCol
     * tests.
     */
    public int column = -1;

    /**
     * col is 1-based: getLineField passes the array index plus one, so the third cell of a row is
     * reported as column 3.
     */
    public ValueWithCoulmnId(String val, int col) {
      this.value = val;
      this.column = col;
    }

    public ValueWithCoulmnId(String val) {
      this.value = val;
    }

    /**
     * True only for values read from a file column, never for fixed values.
     */
    public boolean hasCol() {
      return this.column > -1;
    }
  }

  /**
   * Cache of field lists built by getFormatColumns, keyed by payment type name, an optional "_WM"
   * marker and the language tag. This class only puts and gets entries, so each list is built once
   * per key and then shared across requests and threads.
   */
  private static final Map<String, List<CsvImport.Field>> COLUMNS_MAP = new ConcurrentHashMap<>();
  /**
   * Only these types pass the payment type checks in readFile and validateMandatoryFields.
   * validateLine has a branch for each of them, and any other type would produce no recipient data
   * at all.
   */
  private static final List<PaymentType> PAYMENTTYPES_FOR_IMPORT = Arrays.asList(PaymentType.CHEQUE,
      PaymentType.SEPA, PaymentType.MT101, PaymentType.DTAZV, PaymentType.AUSTRIAN_TAX_OFFICE,
      PaymentType.MANDATE, PaymentType.SEPA_FOREIGN, PaymentType.AUSTRIAN_POSTBAR);

  /**
   * Names of all ClearingSystem constants, filled once in the static block.
   * validateSepaForeignLine compares imported clearing system values against this list with exact,
   * case-sensitive matching.
   */
  private static final List<String> clearingSystems = new ArrayList<>();
  /**
   * All pay-off modes. validatePostbarLine rejects a parsed mode not in this list, which also
   * catches the null left behind by an unknown mode name.
   */
  private static final List<PostbarPurpose.PayOffMode> payOffModes = new ArrayList<>();

  static {
    // add all known clearing system to a list
    for (ClearingSystem c : ClearingSystem.values()) {
      // Stores name(), so an imported clearing system must use the exact constant spelling to
      // match.
      clearingSystems.add(c.name());
    }
    Collections.addAll(payOffModes, PostbarPurpose.PayOffMode.values());
  }

  /** Kennung des Mandanten. */
  public Integer tenantId;

  /**
   * Tenant resolved in readFile from tenantId and the user. Every validator copies it into the new
   * recipient data, getDisplayNameValue uses it to make display names unique, and validateLine
   * uses it in the duplicate lookup.
   */
  private Tenant tenant;

  /** Kennung, in welchem Format (also Prefix des Formularfelder) die Daten vorliegen. */
  public String paymentType;

  /**
   * Kennung fuer die Art des Trennungszeichens in der CSV-Datei.
   *
   * @see CsvColumnSeparator
   */
  public String separator;

  /** Encoding. */
  public String encoding;

  /** true, wenn der CSV im Importformular eine Kopfzeile hat. */
  public boolean hasHeadline;

  /**
   * Builds the importable fields for a payment type in the order the mapping form shows them,
   * marks which are required, and gives select fields their localized options. For SEPA, the
   * mandate reference, sign date and sequence type are added only when the SEPA preference for
   * mandate administration is off; the key then gets "_WM". Each list is cached in COLUMNS_MAP,
   * and the same instance goes to every caller with that key, so callers must not modify it. A
   * null type gives a fresh, uncached empty list.
   */
  public static List<CsvImport.Field> getFormatColumns(PaymentType paymentType, User user,
      Messages messages) {
    // The language tag is part of the cache key because labels and select options are localized at
    // build time and stay frozen in the cached list.
    Locale locale = messages.lang().locale();
    if (paymentType != null) {
      String key;
      boolean sepaWithMandateFields = false;

      // Example: SEPA with mandate administration off and locale de-DE gives the key
      // SEPA_WM_de-DE; with it on, the key is SEPA_de-DE. Every other type uses only its own name
      // plus the tag.
      if (paymentType == PaymentType.SEPA
          && new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
              .getBoolean(PreferenceConstants.USE_MANDATE_ADMISTRATION) == false) {
        key = paymentType.name() + "_WM";
        sepaWithMandateFields = true;
      } else {
        key = paymentType.name();
      }
      key = key + "_" + locale.toLanguageTag();
      // Two requests can miss the cache at the same time and both build a list. The later put
      // simply replaces the earlier one with an equal list.
      List<CsvImport.Field> result = COLUMNS_MAP.get(key);
      if (result == null) {
        result = new ArrayList<>();
        // Common fields used by most branches below. Name and IBAN are marked required; display
        // name, BIC and purpose are optional.
        CsvImport.Field displayName =
            CsvImport.Field.getTextField("GeneralMessages.displayName", Id.DISPLAY_NAME, false);
        CsvImport.Field recipientsName =
            CsvImport.Field.getTextField("GeneralMessages.name", Id.RECIPIENTS_NAME, true);
        CsvImport.Field iban = CsvImport.Field.getTextField("GeneralMessages.iban", Id.IBAN, true);
        CsvImport.Field bic = CsvImport.Field.getTextField("GeneralMessages.bic", Id.BIC, false);
        CsvImport.Field purpose =
            CsvImport.Field.getTextField("GeneralMessages.purpose", Id.PURPOSE, false);

        // AUSTRIAN_TAX_OFFICE offers only identity and bank fields, because its validator reads no
        // purpose or address.
        if (paymentType == PaymentType.AUSTRIAN_TAX_OFFICE) {
          result.addAll(Arrays.asList(displayName, recipientsName, iban, bic));
        } else if (paymentType == PaymentType.DTAZV) {
          result.addAll(Arrays.asList(displayName, recipientsName));
          result.add(CsvImport.Field.getTextField("GeneralMessages.name2", Id.RECIPIENTS_NAME_2, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.street", Id.STREET, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.city", Id.TOWN, false));
          result.add(CsvImport.Field.getSelectField("GeneralMessages.country", Id.COUNTRY, false,
              PaymentUtils.getCountries(locale, true)));
          result.add(CsvImport.Field.getTextField("GeneralMessages.accountNumberIban", Id.IBAN, true));
          result.add(CsvImport.Field.getTextField("GeneralMessages.blzBic", Id.BIC, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.nameOfBank", Id.BANK_NAME, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.nameOfBank2", Id.BANK_NAME_2, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.bankStreet", Id.BANK_STREET, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.bankTown", Id.BANK_TOWN, false));
          result.add(CsvImport.Field.getSelectField("GeneralMessages.bankCountry", Id.BANK_COUNTRY, false,
              PaymentUtils.getCountries(locale, true)));
          result.add(CsvImport.Field.getTextField("GeneralMessages.purpose1", Id.MT101_PURPOSE_1, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.purpose2", Id.MT101_PURPOSE_2, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.purpose3", Id.MT101_PURPOSE_3, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.purpose4", Id.MT101_PURPOSE_4, false));
        } else if (paymentType == PaymentType.SEPA) {
          result.addAll(Arrays.asList(displayName, recipientsName, iban, bic, purpose));
          // These three optional columns match what validateSepaLine reads when
          // includeMandateFields is true. Both sides derive that flag from the same SEPA
          // preference.
          if (sepaWithMandateFields) {
            result.add(CsvImport.Field.getTextField("GeneralMessages.mandateReference", Id.MANDATE_REFERENCE,
                false));
            result.add(CsvImport.Field.getTextField("GeneralMessages.mandateSignDate", Id.MANDATE_SIGN_DATE,
                false));
            result.add(CsvImport.Field.getSelectField("GeneralMessages.sequenceType", Id.SEQUENCE_TYPE,
              false, PaymentUtils.getSepaSequenceTypes(locale)));
          }
          result.add(CsvImport.Field.getTextField("GeneralMessages.street", Id.STREET, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.town", Id.TOWN, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.country", Id.COUNTRY, false));
        } else if (paymentType == PaymentType.MANDATE) {
          result.add(displayName);
          result.add(CsvImport.Field.getTextField("GeneralMessages.payer", Id.PAYER, true));
          result.addAll(Arrays.asList(iban, bic, purpose));
          result.add(CsvImport.Field.getTextField("GeneralMessages.mandateReference", Id.MANDATE_REFERENCE,
              true));
          result.add(CsvImport.Field.getTextField("GeneralMessages.mandateSignDate", Id.MANDATE_SIGN_DATE,
              true));
          result.add(CsvImport.Field.getSelectField("GeneralMessages.sequenceType", Id.SEQUENCE_TYPE,
              true, PaymentUtils.getSepaSequenceTypes(locale)));
          result.add(CsvImport.Field.getTextField(Branding.getBranding().originatorLabelForSEPADebit(),
              Id.RECIPIENTS_NAME_MANDATE, true));
          result.add(CsvImport.Field.getTextField("GeneralMessages.creditorId", Id.CREDITOR_ID, true));
          result.add(CsvImport.Field.getSelectField("GeneralMessages.debitType", Id.DEBIT_TYPE, true,
            PaymentUtils.getSepaDebitTypes(locale)));
          result.add(CsvImport.Field.getTextField("GeneralMessages.street", Id.STREET, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.town", Id.TOWN, false));
          result.add(CsvImport.Field.getTextField("GeneralMessages.country", Id.COUNTRY, false));
        } else if (paymentType == PaymentType.MT101) {
          result.addAll(Arrays.asList(displayName, recipientsName, CsvImport.Field
              .getTextField("GeneralMessages.address1", Id.MT101_ADDRESS_1, false), CsvImport.Field
                  .getTextField("GeneralMessages.address2", Id.MT101_ADDRESS_2, false), CsvImport.Field
                      .getTextField("GeneralMessages.address3", Id.MT101_ADDRESS_3, false), CsvImport.Field
                          .getTextField("GeneralMessages.accountNumberIban", Id.IBAN, true), CsvImport.Field
                              .getTextField("GeneralMessages.blzBic", Id.BIC, true), CsvImport.Field
                                  .getTextField("GeneralMessages.purpose1", Id.MT101_PURPOSE_1, false), CsvImport.Field
                                      .getTextField("GeneralMessages.purpose2", Id.MT101_PURPOSE_2, false), CsvImport.Field
                                          .getTextField("GeneralMessages.purpose3", Id.MT101_PURPOSE_3, false), CsvImport.Field
                                              .getTextField("GeneralMessages.purpose4", Id.MT101_PURPOSE_4, false)));
        } else if (paymentType == PaymentType.CHEQUE) {
          // Cheques carry no bank data. Only name and country are required, which
          // validateMandatoryFields also enforces for CHEQUE.
          result.addAll(
              Arrays.asList(displayName, recipientsName,
                  CsvImport.Field.getTextField("GeneralMessages.address", Id.ADDRESS, false),
                  CsvImport.Field.getTextField("GeneralMessages.departement", Id.DEPARTMENT, false),
                  CsvImport.Field.getTextField("GeneralMessages.subDepartement", Id.SUB_DEPARTMENT, false),
                  CsvImport.Field.getTextField("GeneralMessages.street", Id.STREET, false),
                  CsvImport.Field.getTextField("GeneralMessages.buildingNumber", Id.BUILDINGNUMBER, false),
                  CsvImport.Field.getTextField("GeneralMessages.town", Id.TOWN, false),
                  CsvImport.Field.getTextField("GeneralMessages.postCode", Id.POSTAL_CODE, false),
                  CsvImport.Field.getTextField("GeneralMessages.subCountry", Id.SUB_COUNTRY, false),
                  CsvImport.Field.getSelectField("GeneralMessages.country", Id.COUNTRY, true,
                      PaymentUtils.getCountries(locale, true)),
                  purpose));
        } else if (paymentType == PaymentType.SEPA_FOREIGN) {
          // The bank address fields reuse the recipient address labels but carry the BANK_ keys,
          // so getLineField reads them from separate columns.
          result.addAll(
              Arrays.asList(displayName, recipientsName,
                  CsvImport.Field.getTextField("GeneralMessages.address", Id.ADDRESS, false),
                  CsvImport.Field.getTextField("GeneralMessages.departement", Id.DEPARTMENT, false),
                  CsvImport.Field.getTextField("GeneralMessages.subDepartement", Id.SUB_DEPARTMENT, false),
                  CsvImport.Field.getTextField("GeneralMessages.street", Id.STREET, false),
                  CsvImport.Field.getTextField("GeneralMessages.buildingNumber", Id.BUILDINGNUMBER, false),
                  CsvImport.Field.getTextField("GeneralMessages.town", Id.TOWN, false),
                  CsvImport.Field.getTextField("GeneralMessages.postCode", Id.POSTAL_CODE, false),
                  CsvImport.Field.getTextField("GeneralMessages.subCountry", Id.SUB_COUNTRY, false),
                  CsvImport.Field.getSelectField("GeneralMessages.country", Id.COUNTRY, true,
                      PaymentUtils.getCountries(locale, true)), CsvImport.Field
                          .getTextField("GeneralMessages.accountNumberIban", Id.IBAN, true), 
                          CsvImport.Field.getTextField("GeneralMessages.clearingSystem", Id.CLEARING_SYSTEM,
                              false),
                          CsvImport.Field.getTextField("GeneralMessages.blzBic", Id.BIC, true),
                          CsvImport.Field.getTextField("GeneralMessages.nameOfBank", Id.BANK_NAME, false),
                          CsvImport.Field.getTextField("GeneralMessages.bankAddress", Id.BANK_ADDRESS, false),
                          CsvImport.Field.getTextField("GeneralMessages.departement", Id.BANK_DEPARTMENT, false),
                          CsvImport.Field.getTextField("GeneralMessages.subDepartement",
                              Id.BANK_SUB_DEPARTMENT, false),
                          CsvImport.Field.getTextField("GeneralMessages.street", Id.BANK_STREET, false),
                          CsvImport.Field.getTextField("GeneralMessages.buildingNumber",
                              Id.BANK_BUILDINGNUMBER, false),
                          CsvImport.Field.getTextField("GeneralMessages.town", Id.BANK_TOWN, false),
                          CsvImport.Field.getTextField("GeneralMessages.postCode", Id.BANK_POSTAL_CODE, false),
                          CsvImport.Field.getTextField("GeneralMessages.subCountry", Id.BANK_SUB_COUNTRY, false),
                          CsvImport.Field.getSelectField("GeneralMessages.country", Id.BANK_COUNTRY, false,
                              PaymentUtils.getCountries(locale, true)),
                          purpose));

        } else if (paymentType == PaymentType.AUSTRIAN_POSTBAR) {

          // Options for the two yes/no fields. Their values "true" and "false" are exactly what
          // validatePostbarLine accepts, compared case-insensitively.
          List<Tuple2<String, String>> checkboxSelection = new ArrayList<>();
          checkboxSelection.add(Scala.Tuple("true", messages.at("payment.recipient.oldValue.checked")));
          checkboxSelection.add(Scala.Tuple("false", messages.at("payment.recipient.oldValue.unchecked")));

          result.addAll(Arrays.asList(displayName, recipientsName, CsvImport.Field
              .getTextField("GeneralMessages.address1", Id.MT101_ADDRESS_1, false), CsvImport.Field
                  .getTextField("GeneralMessages.address2", Id.MT101_ADDRESS_2, false), CsvImport.Field
                      .getTextField("GeneralMessages.postCode", Id.POSTAL_CODE, true), CsvImport.Field
                          .getSelectField("GeneralMessages.noforward", Id.NO_FORWARD, true, Scala
                              .toSeq(checkboxSelection)),
                   CsvImport.Field
                              .getSelectField("GeneralMessages.inPerson", Id.IN_PERSON, true, Scala
                                  .toSeq(checkboxSelection)), CsvImport.Field
                                      .getSelectField("GeneralMessages.payoffMode", Id.PAYMENT_MODE, true,
                                          PostbarPaymentForm.payOffModeOptions(messages)),
                   CsvImport.Field.getTextField("GeneralMessages.payoffMode.PayOffSms", Id.SMS_NUMBER,
                                              false), CsvImport.Field
                                                  .getTextField("GeneralMessages.payOffPostPlz",
                                                      Id.POSTAL_CODE_POST_OFFICE, false),
                   purpose,
                   CsvImport.Field.getTextField("GeneralMessages.cashInstructionReference",
                                                          Id.CASH_REFERENCE, true)));
        }
        // A type without a branch above caches an empty list under its key.
        COLUMNS_MAP.put(key, result);
      }
      return result;
    }

    // A null payment type returns a new, uncached empty list.
    return new ArrayList<>();
  }

  /**
   * Setzt den Formularfelder zum Dateiimport auf Default-Werte.
   *
   * @param forceMandate true, nur Mandat-Zahlungen sollen importiert werden
   */
  public void setDefaultFileImportParameters(boolean forceMandate, Messages messages) {
    // Keeps messages and the csv bundle on the instance because the validators and addError read
    // them. If no bundle exists for the locale, only a warning is logged and bundle keeps its
    // previous value.
    this.messages = messages;
    try {
      this.bundle = ResourceBundle.getBundle("de.garvovio.format.csv.Message",
        messages.lang().locale());
    } catch (MissingResourceException e) {
      BLLoggerPlay.warning("No bundle found", e);
    }

    // forceMandate preselects MANDATE; otherwise the form starts on SEPA.
    if (forceMandate) {
      this.paymentType = PaymentType.MANDATE.name();
    } else {
      this.paymentType = PaymentType.SEPA.name();
    }
    // Defaults are the semicolon separator and the JVM default charset name. readFile parses both
    // back with valueOf and Charset.forName.
    this.separator = CsvColumnSeparator.SEMICOLON.name();
    this.encoding = Charset.defaultCharset().name();
  }

  /**
   * Setzt die Formularfelder fuer den Import-Typ auf Default-Werte.
   */
  public void setDefaultImportConfigParameters(PaymentType type,
      boolean mandates,
      Map<String, Object> formData,
      String[][] importData) {

    // Uses the widest row so that every column of the file receives a mapping entry. A null
    // importData or null rows count as zero columns.
    int columns = 0;
    if (importData != null) {
      for (String[] line : importData) {
        if (line != null && line.length > columns) {
          columns = line.length;
        }
      }
    }
    // columnNames holds the default field key for each column position; its order must match the
    // layout a default file of that type uses.
    List<String> columnNames = new ArrayList<>();
    // These orders define the default file layout for each type. mandates adds the mandate
    // columns for SEPA between purpose and street.
    if (type == PaymentType.CHEQUE) {
      columnNames.addAll(Arrays.asList(Id.DISPLAY_NAME, Id.RECIPIENTS_NAME, Id.ADDRESS, Id.DEPARTMENT,
          Id.SUB_DEPARTMENT, Id.STREET, Id.BUILDINGNUMBER, Id.TOWN, Id.POSTAL_CODE, Id.SUB_COUNTRY,
          Id.COUNTRY, Id.PURPOSE));
    } else if (type == PaymentType.AUSTRIAN_TAX_OFFICE) {
      columnNames.addAll(Arrays.asList(Id.DISPLAY_NAME, Id.RECIPIENTS_NAME, Id.IBAN, Id.BIC));
    } else if (type == PaymentType.DTAZV) {
      columnNames.addAll(Arrays.asList(Id.DISPLAY_NAME, Id.RECIPIENTS_NAME, Id.RECIPIENTS_NAME_2,
          Id.STREET, Id.TOWN, Id.COUNTRY, Id.IBAN, Id.BIC, Id.BANK_NAME, Id.BANK_NAME_2,
          Id.BANK_STREET, Id.BANK_TOWN, Id.BANK_COUNTRY, Id.MT101_PURPOSE_1, Id.MT101_PURPOSE_2,
          Id.MT101_PURPOSE_3, Id.MT101_PURPOSE_4));
    } else if (type == PaymentType.MANDATE) {
      columnNames
          .addAll(Arrays.asList(Id.DISPLAY_NAME, Id.RECIPIENTS_NAME_MANDATE, Id.CREDITOR_ID, Id.PAYER,
              Id.IBAN, Id.BIC, Id.PURPOSE, Id.MANDATE_REFERENCE, Id.MANDATE_SIGN_DATE, Id.DEBIT_TYPE,
              Id.SEQUENCE_TYPE, Id.STREET, Id.TOWN, Id.COUNTRY));
    } else if (type == PaymentType.MT101) {
      columnNames.addAll(Arrays.asList(Id.DISPLAY_NAME, Id.RECIPIENTS_NAME, Id.MT101_ADDRESS_1,
          Id.MT101_ADDRESS_2, Id.MT101_ADDRESS_3, Id.IBAN, Id.BIC, Id.MT101_PURPOSE_1,
          Id.MT101_PURPOSE_2, Id.MT101_PURPOSE_3, Id.MT101_PURPOSE_4));
    } else if (type == PaymentType.SEPA) {
      columnNames.addAll(Arrays.asList(Id.DISPLAY_NAME, Id.RECIPIENTS_NAME, Id.IBAN, Id.BIC,
          Id.PURPOSE));
      if (mandates) {
        columnNames.addAll(Arrays.asList(Id.MANDATE_REFERENCE, Id.MANDATE_SIGN_DATE,
          Id.SEQUENCE_TYPE));
      }
      columnNames.addAll(Arrays.asList(Id.STREET, Id.TOWN, Id.COUNTRY));
    } else if (type == PaymentType.SEPA_FOREIGN) {
      columnNames.addAll(Arrays.asList(Id.DISPLAY_NAME, Id.RECIPIENTS_NAME, Id.ADDRESS, Id.DEPARTMENT,
          Id.SUB_DEPARTMENT, Id.STREET, Id.BUILDINGNUMBER, Id.TOWN, Id.POSTAL_CODE, Id.SUB_COUNTRY,
          Id.COUNTRY, Id.IBAN, Id.CLEARING_SYSTEM, Id.BIC, Id.BANK_NAME, Id.BANK_ADDRESS,
          Id.BANK_DEPARTMENT, Id.BANK_SUB_DEPARTMENT, Id.BANK_STREET, Id.BANK_BUILDINGNUMBER,
          Id.BANK_TOWN, Id.BANK_POSTAL_CODE, Id.BANK_SUB_COUNTRY, Id.BANK_COUNTRY, Id.PURPOSE));
    } else if (type == PaymentType.AUSTRIAN_POSTBAR) {
      columnNames.addAll(Arrays.asList(Id.DISPLAY_NAME, Id.RECIPIENTS_NAME, Id.MT101_ADDRESS_1,
          Id.MT101_ADDRESS_2, Id.POSTAL_CODE, Id.NO_FORWARD, Id.IN_PERSON, Id.PAYMENT_MODE,
          Id.SMS_NUMBER, Id.POSTAL_CODE_POST_OFFICE, Id.PURPOSE, Id.CASH_REFERENCE));
    }

    // Column i gets the i-th default key. Extra columns get placeholder keys "column" plus the
    // index, and default fields beyond the file width stay unmapped. Example: SEPA without
    // mandates has 8 defaults, so a 10-column file maps displayname to 0 through country to 7,
    // then column8 to 8 and column9 to 9. Indices are stored as strings because getLineField
    // parses them back.
    for (int i = 0; i < columns; i++) {
      if (i < columnNames.size()) {
        formData.put(columnNames.get(i), String.valueOf(i));
      } else {
        formData.put("column" + i, String.valueOf(i));
      }
    }
  }

  /**
   * Liest zu importierenden Daten von einer Datei ein.
   *
   * @return geparste Werte
   */
  public String[][] readFile(File file, User user, Messages messages, boolean isPlainFile,
      List<ValidationError> errors) {

    // Sets messages and bundle for the later row validation, exactly as
    // setDefaultFileImportParameters does; a missing bundle only logs a warning.
    this.messages = messages;
    try {
      this.bundle = ResourceBundle.getBundle("de.garvovio.format.csv.Message",
        messages.lang().locale());
    } catch (MissingResourceException e) {
      BLLoggerPlay.warning("No bundle found", e);
    }
    // check tenant
    String tenantError = TenantUtils.checkTenantId(this.tenantId, user);
    // A tenant error is the only check that stops here and returns null instead of an array. All
    // later problems are collected in errors while the rows are still returned, so callers must
    // check errors as well as the result.
    if (tenantError != null) {
      errors.add(new ValidationError("tenantId", tenantError));
      return null;
    }

    // Kept on the instance for the validators and for unique display names during storeRecipients.
    this.tenant = TenantUtils.getTenantByIdAndUser(this.tenantId, user);

    // check payment type
    final PaymentType type = PaymentType.valueOf(this.paymentType);
    // valueOf throws for a name that is not a PaymentType constant. A known type outside the
    // import list only adds an error, and reading continues.
    if (!PAYMENTTYPES_FOR_IMPORT.contains(type)) {
      errors.add(new ValidationError("paymentType", messages.at("error.invalid")));
    }

    // check separator
    final CsvColumnSeparator columnSeparator = CsvColumnSeparator.valueOf(this.separator);

    // On an unsupported name, the error is recorded and charset stays null; TableFileReader then
    // receives that null.
    Charset charset = null;
    try {
      charset = Charset.forName(this.encoding);
    } catch (UnsupportedCharsetException e) {
      BLLoggerPlay.warning("User selected unsupported encoding!", e);
      errors.add(new ValidationError("encoding", messages.at("error.invalid")));
    }

    final TableFileReader reader = new TableFileReader(columnSeparator, charset, 0);
    InputStream inputStream = null;
    try {
      // Plain files are read directly. Any other file is opened through EncryptData and read as a
      // CSV stream.
      if (isPlainFile) {
        reader.readFile(file);
      } else {
        inputStream = EncryptData.getInstance().openInputStream(file);
        reader.readCsvFile(inputStream);
      }
    } catch (Exception e) {
      // Any read failure, checked or unchecked, becomes a single form error carrying the localized
      // exception message. The method then still calls getTableContent with whatever the reader
      // holds.
      BLLoggerPlay.error("Failed to parse import file!", e);

      String message = Utils.getLocalizedMessage(e, messages);

      errors.add(new ValidationError("",
          messages.at("recipients.error.filefailed", message)));
    } finally {
      // Closes the stream on both paths; inputStream stays null for plain files.
      SystemUtils.close(inputStream);
    }

    // filter empty lines
    String[][] result = reader.getTableContent(this.hasHeadline);
    // Drops null, zero-length and all-empty rows, then pads every remaining row with empty strings
    // up to the widest row. Example: rows [a, b], [, ] and [c] become [a, b] and [c, ]. Removing
    // rows here shifts the line numbers later reported in errors.
    if (result.length > 0) {
      List<String[]> lines = new ArrayList<>(result.length);
      int maxColumns = 0;
      for (String[] line : result) {
        if (line == null || line.length <= 0) {
          continue;
        }

        boolean isEmpty = true;
        for (String column : line) {
          if (column != null && !column.isEmpty()) {
            isEmpty = false;
            break;
          }
        }
        if (isEmpty) {
          continue;
        }
        maxColumns = Math.max(maxColumns, line.length);
        lines.add(line);
      }
      result = new String[lines.size()][];
      for (int i = 0; i < lines.size(); i++) {
        result[i] = new String[maxColumns];
        String[] line = lines.get(i);
        // Copies the original cells, so a null cell inside a kept row stays null. Only positions
        // past that row's own length are filled with empty strings.
        System.arraycopy(line, 0, result[i], 0, line.length);
        for (int j = line.length; j < maxColumns; j++) {
          result[i][j] = "";
        }
      }
    }

    // An empty result adds one error, whether it came from an empty file, only blank rows or a
    // failed read.
    if (result.length == 0) {
      errors.add(new ValidationError("import_recipient_file",
          messages.at("recipients.error.emptyfileimport")));
    }

    return result;
  }

  /**
   * Erzeugt die Empfänger zu den gegebenen Daten aus der Datei. Die neuen Empfänger werden in der
   * Datenbank gespeichert.
   *
   * @param form das ausgefuellte Konfigurations-Formular
   * @param user der Benutzer
   * @param importData die Zeilen der Datei
   */
  public int storeRecipients(Form<RecipientImportForm> form, Messages messages, User user,
      String[][] importData, List<ValidationError> errors, Map<String, String> flashMap) {

    // valueOf throws on an unknown name, so paymentType must already hold a PaymentType constant
    // name.
    final PaymentType type = PaymentType.valueOf(this.paymentType);
    // Checks the column mapping only, not the rows. Any missing or malformed mapping stops the
    // import before a transaction starts, and 0 is returned.
    this.validateMandatoryFields(type, form, messages, errors);
    if (!errors.isEmpty()) {
      return 0;
    }

    // Recomputes the same preference getFormatColumns used, so the mandate columns validated here
    // are the ones the mapping form offered.
    final boolean sepaWithMandateFields =
        type == PaymentType.SEPA && new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
            .getBoolean(PreferenceConstants.USE_MANDATE_ADMISTRATION) == false;
    // When set, the validators skip IBAN checksum tests and the BIC pattern or bank lookup checks.
    boolean allowInvalidBankConnection = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
        .getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);
    // When set, MANDATE rows keep creditor IDs that fail SEPAUtil.checkCreditorId.
    boolean allowAllCreditorIds = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
        .getBoolean(PreferenceConstants.ALLOW_INVALID_CREDITOR_ID);

    // All rows share one transaction. A rejected row is only skipped and reported, but an
    // IOException from any row leaves the loop; the transaction is then closed without commit and
    // 0 is returned.
    try (Transaction t = DB.beginTransaction()) {
      int count = 0;
      int lineNumber = (hasHeadline ? 1 : 0);
      for (String[] line : importData) {
        RecipientData data =
            validateLine(type, line, form.rawData(), flashMap, lineNumber, sepaWithMandateFields,
                allowInvalidBankConnection, allowAllCreditorIds);
        if (data != null) {
          // Each accepted row is saved at once within the open transaction. The four-eyes setting
          // for recording recipients is read again for each row.
          data.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
          count++;
        }
        lineNumber++;
      }
      // Commits only after every row was processed. count includes saved rows only, not rejected
      // or already existing ones.
      t.commit();
      return count;
    } catch (IOException e) {
      BLLoggerPlay.error("Failed to import recipients!", e);
    }
    return 0;
  }

  /**
   * Dispatches the row to the validator for its type and turns the 0-based row counter into the
   * 1-based number shown in messages. Every validator returns null right after reporting its first
   * problem, so a row adds at most one message. A type with no branch yields null without any
   * message.
   */
  private RecipientData validateLine(PaymentType type, String[] line, Map<String, String> formData,
      Map<String, String> flashMap, int lineNumber, boolean sepaWithMandateFields,
      boolean allowInvalidBankConnection, boolean allowAllCreditorIds) throws IOException {

    RecipientData data = null;

    if (type == PaymentType.DTAZV) {
      data = validateDtazvRecipientLine(line, formData, lineNumber + 1, allowInvalidBankConnection,
          flashMap);
    } else if (type == PaymentType.SEPA || type == PaymentType.AUSTRIAN_TAX_OFFICE) {
      data = validateSepaLine(type, line, formData, lineNumber + 1, sepaWithMandateFields,
          allowInvalidBankConnection, flashMap);
    } else if (type == PaymentType.MANDATE) {
      data = validateSepaMandateLine(line, formData, lineNumber + 1, allowInvalidBankConnection,
          allowAllCreditorIds, flashMap);
    } else if (type == PaymentType.MT101) {
      data = validateMt101RecipientLine(line, formData, lineNumber + 1, allowInvalidBankConnection,
          flashMap);
    } else if (type == PaymentType.CHEQUE) {
      data = validateChequeLine(line, formData, lineNumber + 1, flashMap);
    } else if (type == PaymentType.SEPA_FOREIGN) {
      data = validateSepaForeignLine(line, formData, lineNumber + 1, flashMap);
    } else if (type == PaymentType.AUSTRIAN_POSTBAR) {
      data = validatePostbarLine(line, formData, lineNumber + 1, flashMap);
    }

    // Only add new recipients
    if (data != null && PaymentRecipient.findRecipientByAccountInfo(type, data.getName(), data
        .getAccountNumber(), data.getBankCode(), data.getTenant()) != null) {
      data = null;
    }
    return data;
  }

  /**
   * Packs the first-step settings as strings for the next form. A null tenantId becomes the text
   * "null", and hasHeadline becomes "true" or "false".
   */
  public Map<String, Object> buildDataMap() {
    Map<String, Object> result = new HashMap<>();
    result.put("tenantId", String.valueOf(this.tenantId));
    result.put("paymentType", this.paymentType);
    result.put("separator", this.separator);
    result.put("encoding", this.encoding);
    result.put("hasHeadline", String.valueOf(this.hasHeadline));
    return result;
  }

  /**
   * Checks that the fields each type needs are mapped, mirroring the required flags in
   * getFormatColumns. Every missing field adds its own error, so all gaps are reported together
   * rather than one per submit.
   */
  private void validateMandatoryFields(PaymentType type, Form<RecipientImportForm> form,
      Messages messages, List<ValidationError> errors) {
    if (!PAYMENTTYPES_FOR_IMPORT.contains(type)) {
      errors.add(new ValidationError("paymentType", messages.at("error.invalid")));
    } else if (type == PaymentType.MANDATE) {
      checkMandatoryField(form, messages, Id.RECIPIENTS_NAME_MANDATE, errors);
      checkMandatoryField(form, messages, Id.CREDITOR_ID, errors);
      checkMandatoryField(form, messages, Id.PAYER, errors);
      checkMandatoryField(form, messages, Id.IBAN, errors);
      checkMandatoryField(form, messages, Id.MANDATE_REFERENCE, errors);
      checkMandatoryField(form, messages, Id.MANDATE_SIGN_DATE, errors);
      checkMandatoryField(form, messages, Id.DEBIT_TYPE, errors);
      checkMandatoryField(form, messages, Id.SEQUENCE_TYPE, errors);
    } else { // all other payment types need a name
      checkMandatoryField(form, messages, Id.RECIPIENTS_NAME, errors);
      // Cheques carry no account and Postbar rows need a postal code, so neither type requires an
      // IBAN mapping; they require country and postal code instead.
      if (type == PaymentType.CHEQUE) {
        checkMandatoryField(form, messages, Id.COUNTRY, errors);
      } else if (type == PaymentType.AUSTRIAN_POSTBAR) {
        checkMandatoryField(form, messages, Id.POSTAL_CODE, errors);
      } else {
        checkMandatoryField(form, messages, Id.IBAN, errors);
      }

      // MT101 and SEPA_FOREIGN additionally need a BIC mapping, and SEPA_FOREIGN also needs a
      // country, matching their validators, which reject rows without them.
      if (type == PaymentType.MT101) {
        checkMandatoryField(form, messages, Id.BIC, errors);
      } else if (type == PaymentType.SEPA_FOREIGN) {
        checkMandatoryField(form, messages, Id.BIC, errors);
        checkMandatoryField(form, messages, Id.COUNTRY, errors);
      }
    }
  }

  /**
   * A field counts as mapped when its key holds a column index that parses as an integer or, if
   * the key is absent or empty, when key plus "_fix" holds a non-empty fixed value. Example: iban
   * = "3" passes, iban = "x" is invalid, and an empty iban with a non-empty iban_fix passes. A
   * negative index such as "-1" passes here, and getLineField then falls back to the fixed value.
   */
  private void checkMandatoryField(Form<RecipientImportForm> form, Messages messages,
      String fieldName, List<ValidationError> errors) {

    String field = form.rawData().get(fieldName);
    if (field == null || field.isEmpty()) {
      field = form.rawData().get(fieldName + "_fix");
      if (field == null || field.isEmpty()) {
        errors.add(new ValidationError(fieldName, messages.at("error.required")));
      }
    } else {
      try {
        Integer.valueOf(field);
      } catch (NumberFormatException e) {
        errors.add(new ValidationError(fieldName, messages.at("error.invalid")));
      }
    }
  }

  /**
   * Replaces the value in place with DtazvPaymentForm's conversion for the given length and
   * returns the same object; a null element is returned as null.
   */
  private ValueWithCoulmnId getDtazvConvertedLineField(ValueWithCoulmnId element, int length) {
    if (element != null) {
      element.value = DtazvPaymentForm.convertToDtazvStringFormat(element.value, length);
    }
    return element;
  }

  /**
   * Null-safe accessor. A fixed-value element can exist with a null value, so a non-null element
   * does not imply a non-null value.
   */
  private String getValue(ValueWithCoulmnId el) {
    if (el != null) {
      return el.value;
    }
    return null;
  }

  /**
   * Prefers the display name column and falls back to the recipient or payee name. The chosen text
   * goes through RecipientData.getUniqueDisplayName with type and tenant. Returns null when both
   * are missing or empty.
   */
  private String getDisplayNameValue(ValueWithCoulmnId displayName,
      ValueWithCoulmnId recipientName, PaymentType type) {
    if (displayName != null && !displayName.value.isEmpty()) {
      return RecipientData.getUniqueDisplayName(displayName.value, type, this.tenant);
    } else if (recipientName != null && !recipientName.value.isEmpty()) {
      return RecipientData.getUniqueDisplayName(recipientName.value, type, this.tenant);
    } else {
      return null;
    }
  }

  /**
   * Validates one DTAZV row. Names, street, town, bank name and address texts and purposes pass
   * through the DTAZV conversion with length 35 first, while country, account number and bank code
   * stay raw. Missing countries are derived from IBAN and BIC before the bank check, so a row with
   * only a BIC can pass.
   */
  private DtazvRecipientData validateDtazvRecipientLine(String[] line, Map<String, String> formData,
      int lineNumber, boolean allowInvalidBankConnection, Map<String, String> flashMap)
      throws IOException {

    ValueWithCoulmnId displayName = getLineField(line, formData, Id.DISPLAY_NAME);
    ValueWithCoulmnId name = getDtazvConvertedLineField(getLineField(line, formData, Id.RECIPIENTS_NAME), 35);
    ValueWithCoulmnId name2 = getDtazvConvertedLineField(getLineField(line, formData, Id.RECIPIENTS_NAME_2), 35);
    ValueWithCoulmnId street = getDtazvConvertedLineField(getLineField(line, formData, Id.STREET), 35);
    ValueWithCoulmnId town = getDtazvConvertedLineField(getLineField(line, formData, Id.TOWN), 35);
    ValueWithCoulmnId country = getLineField(line, formData, Id.COUNTRY);
    ValueWithCoulmnId accountNumber = getLineField(line, formData, Id.IBAN);
    ValueWithCoulmnId bankCode = getLineField(line, formData, Id.BIC);
    ValueWithCoulmnId bankName = getDtazvConvertedLineField(getLineField(line, formData, Id.BANK_NAME), 35);
    ValueWithCoulmnId bankName2 = getDtazvConvertedLineField(getLineField(line, formData, Id.BANK_NAME_2), 35);
    ValueWithCoulmnId bankStreet = getDtazvConvertedLineField(getLineField(line, formData, Id.BANK_STREET), 35);
    ValueWithCoulmnId bankTown = getDtazvConvertedLineField(getLineField(line, formData, Id.BANK_TOWN), 35);
    ValueWithCoulmnId bankCountry = getLineField(line, formData, Id.BANK_COUNTRY);
    ValueWithCoulmnId purpose1 = getDtazvConvertedLineField(getLineField(line, formData, Id.MT101_PURPOSE_1), 35);
    ValueWithCoulmnId purpose2 = getDtazvConvertedLineField(getLineField(line, formData, Id.MT101_PURPOSE_2), 35);
    ValueWithCoulmnId purpose3 = getDtazvConvertedLineField(getLineField(line, formData, Id.MT101_PURPOSE_3), 35);
    ValueWithCoulmnId purpose4 = getDtazvConvertedLineField(getLineField(line, formData, Id.MT101_PURPOSE_4), 35);

    // The name check runs on the converted value, not the raw cell.
    if (name == null || name.value.isEmpty()) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", true);
      BLLoggerPlay.warning("Recipients import: missing name in line " + lineNumber);
      return null;
    }

    if (accountNumber == null || accountNumber.value.isEmpty()) {
      addError(flashMap, accountNumber, lineNumber, "RECIPIENT_IBAN", true);
      BLLoggerPlay.warning("Recipients import: missing account number in line " + lineNumber);
      return null;
    }

    // The checksum is tested only for account numbers shaped like an IBAN, and only when invalid
    // bank connections are not allowed. Other account formats pass unchecked.
    if (!allowInvalidBankConnection && RegularExpressions.IBAN.matches(accountNumber.value)
        && !IbanUtil.checkIban(accountNumber.value)) {
      addError(flashMap, accountNumber, lineNumber, "RECIPIENT_IBAN", false);
      BLLoggerPlay.warning("Recipients import: invalid account number in line " + lineNumber);
      return null;
    }

    // Country codes are resolved in the request locale; a code counts as known when getCountryName
    // returns non-null.
    final CountriesLoader countriesLoader =
        CountriesLoader.getInstance(this.messages.lang().locale());

    // An explicit but unknown recipient country rejects the row. Only an absent country is derived
    // below.
    if ((getValue(country) != null && countriesLoader.getCountryName(country.value) == null)) {
      addError(flashMap, country, lineNumber, "RECIPIENT_COUNTRY", false);
      BLLoggerPlay.warning("Recipients import: invalid country in line " + lineNumber);
      return null;
    }

    // With no country given, an IBAN-shaped account supplies its first two characters. Example: an
    // account starting with AT gives the country AT. A non-IBAN account leaves the country empty.
    if ((getValue(country) == null || countriesLoader.getCountryName(country.value) == null) &&
        RegularExpressions.IBAN.matches(accountNumber.value)) {
      if (country == null) {
        country = new ValueWithCoulmnId(accountNumber.value.substring(0, 2));
      } else {
        country.value = accountNumber.value.substring(0, 2);
      }
    }

    // An explicit but unknown bank country rejects the row, just like the recipient country.
    if ((getValue(bankCountry) != null) &&
        countriesLoader.getCountryName(bankCountry.value) == null) {
      addError(flashMap, bankCountry, lineNumber, "RECIPIENT_BANK_COUNTRY", false);
      BLLoggerPlay.warning("Recipients import: invalid country in line " + lineNumber);
      return null;
    }

    // With no bank country given, characters 5 and 6 of a valid BIC are used when they name a
    // known country; otherwise the recipient country is copied. Example: a BIC ABCDATWW gives AT.
    if ((getValue(bankCountry) == null || countriesLoader.getCountryName(bankCountry.value) == null)) {
      if (getValue(bankCode) != null && RegularExpressions.BIC.matches(bankCode.value) &&
          (countriesLoader.getCountryName(bankCode.value.substring(4, 6)) != null)) {
        if (bankCountry == null) {
          bankCountry = new ValueWithCoulmnId(bankCode.value.substring(4, 6));
        } else {
          bankCountry.value = bankCode.value.substring(4, 6);
        }
      } else if (getValue(bankCountry) == null
          && getValue(country) != null) {
        if (bankCountry == null) {
          bankCountry = new ValueWithCoulmnId(country.value);
        } else {
          bankCountry.value = country.value;
        }
      }
    }

    // BIC
    // or bank address vorhanden
    if (((bankCode != null && !bankCode.value.isEmpty())
        || ((bankName != null && !bankName.value.isEmpty())
            && (bankStreet != null && !bankStreet.value.isEmpty())
            && (bankTown != null && !bankTown.value.isEmpty())
            && (bankCountry != null && !bankCountry.value.isEmpty())))) {

      // Reached with a non-empty BIC or a complete bank address of name, street, town and country.
      // The bank country may have been filled in just above from the BIC or the recipient country.
      String uniqueDisplayName = getDisplayNameValue(displayName, name, PaymentType.DTAZV);

      PaymentRecipient paymentRecipient = new PaymentRecipient();
      paymentRecipient.setPaymentType(PaymentType.DTAZV);
      DtazvRecipientData data = new DtazvRecipientData();
      data.setPaymentRecipient(paymentRecipient);
      data.setDisplayName(uniqueDisplayName);

      data.setName(getValue(name));
      data.setName2(getValue(name2));
      data.setStreet(getValue(street));
      data.setTown(getValue(town));
      data.setCountry(getValue(country));
      data.setAccountNumber(getValue(accountNumber));
      data.setBankCode(getValue(bankCode));
      data.setBankName(getValue(bankName));
      data.setBankName2(getValue(bankName2));
      data.setBankStreet(getValue(bankStreet));
      data.setBankTown(getValue(bankTown));
      data.setBankCountry(getValue(bankCountry));
      data.setPurpose1(getValue(purpose1));
      data.setPurpose2(getValue(purpose2));
      data.setPurpose3(getValue(purpose3));
      data.setPurpose4(getValue(purpose4));
      data.setTenant(this.tenant);
      return data;
    } else {
      // The BIC_OR_BANK_ADDRESS_MISSING text is formatted with only the line number, so the
      // element passed here does not affect the message.
      addError(flashMap, bankCode, lineNumber, "BIC_OR_BANK_ADDRESS_MISSING", false);
      BLLoggerPlay.warning("Recipients import: missing bank in line " + lineNumber);
    }

    return null;
  }

  /**
   * Shared name, IBAN and BIC checks for SEPA and Austrian tax office rows. Returns a
   * SepaRecipientData of the given type with display name, name, IBAN, BIC and tenant set, or null
   * after reporting the first problem.
   */
  private SepaRecipientData getValidatedSepaPartLine(PaymentType type, ValueWithCoulmnId displayName,
      ValueWithCoulmnId name, ValueWithCoulmnId iban, ValueWithCoulmnId bic, int lineNumber,
      boolean allowInvalidBankConnection, Map<String, String> flashMap) throws IOException {
    if (name == null || name.value.isEmpty()) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", true);
      BLLoggerPlay.warning("Recipients import: missing name in line " + lineNumber);
      return null;
    }
    // Long names are cut to 70 characters rather than rejected, and the pattern check then runs on
    // the cut value.
    if (name.value.length() > 70) {
      name.value = name.value.substring(0, 70);
    }
    if (!RegularExpressions.SEPA_GUI.matches(name.value)) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", false);
      BLLoggerPlay.warning("Recipients import: invalid name in line " + lineNumber + ": " + name.value);
      return null;
    }

    // Only a null element is reported as missing here. An empty fixed value goes on to the pattern
    // check below.
    if (iban == null) {
      addError(flashMap, iban, lineNumber, "RECIPIENT_IBAN", true);
      BLLoggerPlay.warning("Recipients import: missing IBAN in line " + lineNumber);
      return null;
    }
    // && binds tighter than ||, so a value that fails the IBAN pattern is always rejected, even
    // when invalid bank connections are allowed. A value that matches the pattern is rejected only
    // when invalid connections are not allowed and the checksum fails.
    if (!RegularExpressions.IBAN.matches(iban.value)
        || !allowInvalidBankConnection
            && !IbanUtil.checkIban(iban.value)) {
      addError(flashMap, iban, lineNumber, "RECIPIENT_IBAN", false);
      BLLoggerPlay.warning("Recipients import: IBAN has invalid iban in line " + lineNumber + " :"
          + iban.value);
      return null;
    }

    // A malformed BIC is rejected only when invalid bank connections are not allowed. A
    // well-formed BIC is not looked up, unlike in the mandate validator.
    if ((bic != null && !bic.value.isEmpty())
        && !RegularExpressions.BIC.matches(bic.value)
        && !allowInvalidBankConnection) {
      addError(flashMap, bic, lineNumber, "RECIPIENT_BIC", false);
      BLLoggerPlay.warning("Recipients import: invalid BIC in line " + lineNumber + " :" + bic.value);
      return null;
    }
    // Without a BIC, the IBAN's country prefix must allow IBAN-only payments. This message comes
    // straight from messages rather than the csv bundle, so it names no column.
    if ((bic == null || bic.value.isEmpty())
        && !SepaCountry.isIbanOnlyAllowed(iban.value.substring(0, 2))) {
      addError(flashMap, messages.at("recipient.csv.error.missingBicCountryspecial", lineNumber,
          iban.value.substring(0, 2)));
      BLLoggerPlay.warning(
          "Recipients import: no BIC specified but country does not allow IBAN-only in line "
              + lineNumber);
      return null;
    }

    String uniqueDisplayName = getDisplayNameValue(displayName, name, type);
    PaymentRecipient paymentRecipient = new PaymentRecipient();
    paymentRecipient.setPaymentType(type);
    SepaRecipientData data = new SepaRecipientData();
    data.setPaymentRecipient(paymentRecipient);
    data.setDisplayName(uniqueDisplayName);
    data.setName(name.value);
    data.setAccountNumber(iban.value);
    data.setBankCode(getValue(bic));
    data.setTenant(this.tenant);

    return data;
  }

  /**
   * For SEPA, adds purpose, optional mandate fields and a structured address to the shared checks.
   * For AUSTRIAN_TAX_OFFICE only the shared checks apply, and any mapped purpose, mandate or
   * address columns are ignored.
   */
  private SepaRecipientData validateSepaLine(PaymentType type, String[] line,
      Map<String, String> formData, int lineNumber, boolean includeMandateFields,
      boolean allowInvalidBankConnection,
      Map<String, String> flashMap) throws IOException {

    ValueWithCoulmnId displayName = getLineField(line, formData, Id.DISPLAY_NAME);
    ValueWithCoulmnId name = getLineField(line, formData, Id.RECIPIENTS_NAME);
    ValueWithCoulmnId iban = getLineField(line, formData, Id.IBAN);
    ValueWithCoulmnId bic = getLineField(line, formData, Id.BIC);

    SepaRecipientData data = null;
    if (type == PaymentType.SEPA) {
      data = getValidatedSepaPartLine(PaymentType.SEPA, displayName, name, iban, bic, lineNumber,
          allowInvalidBankConnection, flashMap);
      if (data == null) {
        return null;
      }

      ValueWithCoulmnId purpose = getLineField(line, formData, Id.PURPOSE);
      // Purpose is cut to 140 characters before the pattern check, and that pattern allows
      // placeholders.
      if (purpose != null && purpose.value.length() > 140) {
        purpose.value = purpose.value.substring(0, 140);
      }
      if (purpose != null && !RegularExpressions.SEPA_GUI_WITH_PLACEHOLDER.matches(purpose.value)) {
        addError(flashMap, purpose, lineNumber, "PURPOSE", false);
        BLLoggerPlay.warning("Recipients import: invalid purpose in line " + lineNumber);
        return null;
      }
      data.setPurpose(getValue(purpose));

      // Only when mandate administration is off, matching the extra columns getFormatColumns
      // offered for SEPA.
      if (includeMandateFields) {
        final ValueWithCoulmnId mandateReference =
            getLineField(line, formData, Id.MANDATE_REFERENCE);
        final ValueWithCoulmnId mandateSignDate =
            getLineField(line, formData, Id.MANDATE_SIGN_DATE);
        final ValueWithCoulmnId sequenceType = getLineField(line, formData, Id.SEQUENCE_TYPE);

        // The reference is optional: an empty fixed value skips the pattern check and is still
        // stored as the mandate ID.
        if (mandateReference != null) {
          if (!mandateReference.value.isEmpty()
              && !RegularExpressions.SEPA_RESTRICTED_IDENTIFICATION_1
                  .matches(mandateReference.value)) {
            addError(flashMap, mandateReference, lineNumber, "MANDATE_ID", false);
            BLLoggerPlay.warning("Recipients import: invalid mandate reference in line " + lineNumber);
            return null;
          }
          data.getPaymentRecipient().setSepaMandateId(mandateReference.value);
        }
        // The sign date must be in yyyyMMdd form, while the MANDATE validator tries several
        // formats. An empty or unmapped date is simply left unset.
        if (mandateSignDate != null && !mandateSignDate.value.isEmpty()) {
          try {
            data.setMandateSignDate(new SimpleDateFormat("yyyyMMdd").parse(mandateSignDate.value));
          } catch (ParseException e) {
            addError(flashMap, mandateSignDate, lineNumber, "MANDATE_SIGNATURE", false);
            BLLoggerPlay.warning(
                "Recipients import: failed to parse mandate sign date in line " + lineNumber, e);
            return null;
          }
        }
        // The sequence type is validated by name but stored as the raw text.
        if (sequenceType != null) {
          if (SepaSequenceType.getByName(sequenceType.value) == null) {
            addError(flashMap, sequenceType, lineNumber, "SEQUENCE_TYPE", false);
            BLLoggerPlay.warning("Recipients import: invalid sequence type in line " + lineNumber);
            return null;
          }
          data.setSequenceType(sequenceType.value);
        }
      }

      // Street, town and country are read directly without length or pattern checks and may each
      // be null.
      AddressData addressData = AddressData.getStructuredAddress(
          getValue(getLineField(line, formData, Id.STREET)),
          getValue(getLineField(line, formData, Id.TOWN)),
          getValue(getLineField(line, formData, Id.COUNTRY)));
      data.setAddress(addressData);

    } else if (type == PaymentType.AUSTRIAN_TAX_OFFICE) {
      data = this.getValidatedSepaPartLine(PaymentType.AUSTRIAN_TAX_OFFICE, displayName, name, iban,
          bic,
          lineNumber, allowInvalidBankConnection, flashMap);
    }
    return data;
  }

  /**
   * csv message bundle for the request locale, loaded by readFile or
   * setDefaultFileImportParameters. The element-based addError reads all its texts from it.
   */
  ResourceBundle bundle = null;

  /**
   * Appends message to the flash entry "error", one line per problem. Example: an existing A plus
   * B gives A, a newline, then B.
   */
  private void addError(Map<String, String> flashMap, String message) {
    String oldText = flashMap.get("error");
    if (oldText != null && !oldText.isEmpty()) {
      flashMap.put("error", oldText + "\n" + message);
    } else {
      flashMap.put("error", message);
    }
  }

  /**
   * 
   * @param flashMap flash map
   * @param element value with column id
   * @param linenumber the line number (offset +1 for headers)
   * @param textKey text key
   * @param missing true: no value? false: wrong value?
   */
  private void addError(Map<String, String> flashMap, ValueWithCoulmnId element, int linenumber,
      String textKey, boolean missing) {

    // Appends like the other addError, but builds the text from bundle patterns. The textKey entry
    // supplies the field label, and the missing flag and the presence of a file column choose
    // among NO_VALUE_IN_FILE, NO_VALUE, INVALID_VALUE_IN_FILE and INVALID_VALUE.
    String oldText = flashMap.get("error");

    // Every textKey the validators pass must exist in the bundle; otherwise
    // ResourceBundle.getString throws MissingResourceException and the import stops.
    String field = bundle.getString(textKey);
    String message;
    if (textKey.equals("BIC_OR_BANK_ADDRESS_MISSING")) {
      // Its pattern takes only the line number. MessageFormat formats integer arguments with the
      // locale's number format, so a large line or column number can show a grouping separator
      // unless the pattern says otherwise.
      message = MessageFormat.format(field, linenumber);
    } else if (missing) {
      if (element != null && element.hasCol()) {
        message = MessageFormat.format(bundle.getString("NO_VALUE_IN_FILE"), field, linenumber,
            element.column);
      } else {
        message = MessageFormat.format(bundle.getString("NO_VALUE"), field);
      }
    } else if (element != null && element.hasCol()) {
      // Arguments for a value read from the file are the value, field label, line and column. For
      // a fixed or absent value, INVALID_VALUE gets the value, or the text null, and the label.
      message = MessageFormat.format(bundle.getString("INVALID_VALUE_IN_FILE"), element.value,
          field, linenumber, element.column);
    } else {
      message = MessageFormat.format(bundle.getString("INVALID_VALUE"),
          element == null ? "null" : element.value, field);
    }
    if (oldText != null && !oldText.isEmpty()) {
      flashMap.put("error", oldText + "\n" + message);
    } else {
      flashMap.put("error", message);
    }
  }

  /**
   * Validates an Austrian Postbar row. Name, postal code and both yes/no flags are required, and
   * address lines, purpose and cash reference are optional. When a pay-off mode is given, it
   * decides whether an SMS number or a post office postal code must be present.
   */
  private PostbarRecipientData validatePostbarLine(String[] line, Map<String, String> formData,
      int lineNumber, Map<String, String> flashMap) throws IOException {

    ValueWithCoulmnId displayName = getLineField(line, formData, Id.DISPLAY_NAME);
    ValueWithCoulmnId name = getLineField(line, formData, Id.RECIPIENTS_NAME);
    ValueWithCoulmnId address1 = getLineField(line, formData, Id.MT101_ADDRESS_1);
    ValueWithCoulmnId address2 = getLineField(line, formData, Id.MT101_ADDRESS_2);
    ValueWithCoulmnId postcode = getLineField(line, formData, Id.POSTAL_CODE);
    ValueWithCoulmnId noforward = getLineField(line, formData, Id.NO_FORWARD);
    ValueWithCoulmnId inperson = getLineField(line, formData, Id.IN_PERSON);

    ValueWithCoulmnId payoffmode = getLineField(line, formData, Id.PAYMENT_MODE);
    ValueWithCoulmnId smsnumber = getLineField(line, formData, Id.SMS_NUMBER);
    ValueWithCoulmnId postcodepostoffice = getLineField(line, formData, Id.POSTAL_CODE_POST_OFFICE);
    ValueWithCoulmnId purpose = getLineField(line, formData, Id.PURPOSE);// optional
    ValueWithCoulmnId cashref = getLineField(line, formData, Id.CASH_REFERENCE);

    if (name == null || name.value.isEmpty()) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", true);
      BLLoggerPlay.warning("Recipients import: missing name in line " + lineNumber);
      return null;
    }
    // Unlike the SEPA validators, a name over 70 characters is rejected here, not cut.
    if (!RegularExpressions.SEPA_GUI.matches(name.value)
        || name.value.length() > 70) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", false);
      BLLoggerPlay.warning("Recipients import: invalid name in line " + lineNumber);
      return null;
    }

    // Address lines are optional. Their length is measured after trimming, but the untrimmed value
    // is what gets stored.
    if (getValue(address1) != null
        && !(RegularExpressions.SEPA_GUI.matches(address1.value)
            && address1.value.trim().length() <= PostbarPaymentForm.MAX_LENGTH_ADDRESS_LINE)) {
      addError(flashMap, address1, lineNumber, "ADDRESS_1", false);
      BLLoggerPlay.warning("Recipients import: invalid address1 in line " + lineNumber);
      return null;
    }
    if (getValue(address2) != null
        && !(RegularExpressions.SEPA_GUI.matches(address2.value)
            && address2.value.trim().length() <= PostbarPaymentForm.MAX_LENGTH_ADDRESS_LINE)) {
      addError(flashMap, address2, lineNumber, "ADDRESS_2", false);
      BLLoggerPlay.warning("Recipients import: invalid address2 in line " + lineNumber);
      return null;
    }

    if (getValue(postcode) == null) {
      addError(flashMap, postcode, lineNumber, "POSTCODE", true);
      BLLoggerPlay.warning("Recipients import: missing postcode in line " + lineNumber);
      return null;
    }
    // The postal code must consist of digits only and be exactly LENGTH_PLZ long; no trimming or
    // padding is applied first.
    if (!(RegularExpressions.DIGITS.matches(postcode.value) && postcode.value.length() == PostbarPaymentForm.LENGTH_PLZ)) {
      addError(flashMap, postcode, lineNumber, "POSTCODE", false);
      BLLoggerPlay.warning("Recipients import: invalid postcode in line " + lineNumber);
      return null;
    }

    // Both flags are required and must read true or false in any letter case, matching the select
    // options from getFormatColumns.
    if (getValue(noforward) == null
        || !(noforward.value.equalsIgnoreCase("false") || noforward.value.equalsIgnoreCase("true"))) {
      addError(flashMap, noforward, lineNumber, "NO_FORWARDED", false);
      BLLoggerPlay.warning("Recipients import: invalid postcode in line " + lineNumber);
      return null;
    }

    if (getValue(inperson) == null
        || !(inperson.value.equalsIgnoreCase("false") || inperson.value.equalsIgnoreCase("true"))) {
      addError(flashMap, inperson, lineNumber, "IN_PERSON", false);
      BLLoggerPlay.warning("Recipients import: invalid postcode in line " + lineNumber);
      return null;
    }

    // pm stays null when no mode is given. In that case SMS number and post office postal code are
    // neither checked nor cleared, and both are stored as read.
    PostbarPurpose.PayOffMode pm = null;
    if (getValue(payoffmode) != null) {
      try {
        pm = PostbarPurpose.PayOffMode.valueOf(payoffmode.value);
      } catch (IllegalArgumentException e) {
        // unknown mode, rejected by the check below
        pm = null;
      }
      // An unknown mode name leaves pm null, and this contains check rejects it. The message is
      // reported with the name element and the RECIPIENT_NAME key.
      if (!payOffModes.contains(pm)) {
        addError(flashMap, name, lineNumber, "RECIPIENT_NAME", true);
        BLLoggerPlay.warning("Recipients import: missing name in line " + lineNumber);
        return null;
      }
      if (PostbarPurpose.PayOffMode.PayOffSms.equals(pm)) {
        if (getValue(smsnumber) == null) {
          addError(flashMap, name, lineNumber, "RECIPIENT_NAME", true);
          BLLoggerPlay.warning("Recipients import: missing name in line " + lineNumber);
          return null;
        }
        // Country prefixes are removed before the digit check. Example: +43123456 and 0043123456
        // both become 123456, and the variant with a leading apostrophe, '+43123456, also drops
        // four characters.
        if (smsnumber.value.startsWith("+43")) {
          smsnumber.value = smsnumber.value.substring("+43".length());
        } else if (smsnumber.value.startsWith("'+43") || smsnumber.value.startsWith("0043")) {
          smsnumber.value = smsnumber.value.substring("0043".length());
        }
        // The remaining number must be digits only and between MIN_LENGTH_SMS_NUMBER and
        // MAX_LENGTH_SMS_NUMBER long, both inclusive.
        if (!RegularExpressions.DIGITS.matches(smsnumber.value)
            || smsnumber.value.length() < PostbarPaymentForm.MIN_LENGTH_SMS_NUMBER || smsnumber.value.length() > PostbarPaymentForm.MAX_LENGTH_SMS_NUMBER) {
          addError(flashMap, name, lineNumber, "RECIPIENT_NAME", true);
          BLLoggerPlay.warning("Recipients import: missing name in line " + lineNumber);
          return null;
        }
      } else if (PostbarPurpose.PayOffMode.PayOffPostPlz.equals(pm)) {
        // The post office postal code follows the same all-digits, exact LENGTH_PLZ rule as the
        // recipient postal code.
        if (getValue(postcodepostoffice) == null) {
          addError(flashMap, postcodepostoffice, lineNumber, "POSTCODE_POST_OFFICE", true);
          BLLoggerPlay.warning("Recipients import: missing postcode in line " + lineNumber);
          return null;
        }
        if (!RegularExpressions.DIGITS.matches(postcodepostoffice.value)
            || postcodepostoffice.value.length() != PostbarPaymentForm.LENGTH_PLZ) {
          addError(flashMap, postcodepostoffice, lineNumber, "POSTCODE_POST_OFFICE", false);
          BLLoggerPlay.warning("Recipients import: invalid postcode in line " + lineNumber);
          return null;
        }

      } else {
        // For any other mode, SMS number and post office postal code are dropped, so only the data
        // that mode uses is stored.
        smsnumber = null;
        postcodepostoffice = null;
      }
    }

    // Purpose (up to 140) and cash reference (up to 35) are optional, but they are rejected, not
    // cut, when too long or outside the SEPA character set. The cash reference is checked only
    // after the purpose passes.
    if (getValue(purpose) != null
        && (!RegularExpressions.SEPA_GUI.matches(purpose.value)
            || purpose.value.length() > 140)) {
      addError(flashMap, purpose, lineNumber, "PURPOSE", false);
      BLLoggerPlay.warning("Recipients import: missing name in line " + lineNumber);
      return null;
    } else if (getValue(cashref) != null
        && (!RegularExpressions.SEPA_GUI.matches(cashref.value)
            || cashref.value.length() > 35)) {
      addError(flashMap, cashref, lineNumber, "END_TO_END", false);
      BLLoggerPlay.warning(
          "Recipients import: invalid cash instruction reference in line " + lineNumber);
      return null;
    }

    String uniqueDisplayName = getDisplayNameValue(displayName, name, PaymentType.AUSTRIAN_POSTBAR);
    // A missing or false noforward means forwarding is allowed. Both flags were validated above,
    // so only true or false reach here.
    boolean forward = !"true".equalsIgnoreCase(getValue(noforward));
    boolean inPerson = "true".equalsIgnoreCase(getValue(inperson));
    PaymentRecipient paymentRecipient = new PaymentRecipient();
    paymentRecipient.setPaymentType(PaymentType.AUSTRIAN_POSTBAR);

    PostbarRecipientData data = new PostbarRecipientData();
    data.setPaymentRecipient(paymentRecipient);
    data.setDisplayName(uniqueDisplayName);

    data.setName(name.value);
    data.setAddress1(getValue(address1));
    data.setAddress2(getValue(address2));
    data.setPlz(getValue(postcode));
    data.setPayOffMode(pm);
    data.setPostPlz(getValue(postcodepostoffice));
    data.setSmsNumber(getValue(smsnumber));
    data.setForward(forward);
    data.setInPerson(inPerson);
    data.setPurpose(getValue(purpose));
    data.setReference(getValue(cashref));
    data.setTenant(this.tenant);

    return data;
  }

  /**
   * Validates a foreign SEPA row. Name and country are required, and address parts are cut to
   * fixed lengths rather than rejected. IBAN and BIC must be present but get no pattern or
   * checksum test here. Clearing system, bank country and purpose are checked only when given.
   */
  private SepaForeignRecipientData validateSepaForeignLine(String[] line,
      Map<String, String> formData, int lineNumber,
      Map<String, String> flashMap) throws IOException {

    ValueWithCoulmnId displayName = getLineField(line, formData, Id.DISPLAY_NAME);
    ValueWithCoulmnId name = getLineField(line, formData, Id.RECIPIENTS_NAME);
    ValueWithCoulmnId address = getLineField(line, formData, Id.ADDRESS);
    ValueWithCoulmnId dept = getLineField(line, formData, Id.DEPARTMENT);
    ValueWithCoulmnId subdept = getLineField(line, formData, Id.SUB_DEPARTMENT);
    ValueWithCoulmnId street = getLineField(line, formData, Id.STREET);
    ValueWithCoulmnId buildingnumber = getLineField(line, formData, Id.BUILDINGNUMBER);
    ValueWithCoulmnId town = getLineField(line, formData, Id.TOWN);
    ValueWithCoulmnId postalcode = getLineField(line, formData, Id.POSTAL_CODE);
    ValueWithCoulmnId subcountry = getLineField(line, formData, Id.SUB_COUNTRY);
    ValueWithCoulmnId country = getLineField(line, formData, Id.COUNTRY);
    ValueWithCoulmnId iban = getLineField(line, formData, Id.IBAN);
    ValueWithCoulmnId clearingSystem = getLineField(line, formData, Id.CLEARING_SYSTEM);
    ValueWithCoulmnId bic = getLineField(line, formData, Id.BIC);
    ValueWithCoulmnId bankName = getLineField(line, formData, Id.BANK_NAME);
    ValueWithCoulmnId bankAddress = getLineField(line, formData, Id.BANK_ADDRESS);
    ValueWithCoulmnId deptBank = getLineField(line, formData, Id.BANK_DEPARTMENT);
    ValueWithCoulmnId subdeptBank = getLineField(line, formData, Id.BANK_SUB_DEPARTMENT);
    ValueWithCoulmnId streetBank = getLineField(line, formData, Id.BANK_STREET);
    ValueWithCoulmnId buildingnumberBank = getLineField(line, formData, Id.BANK_BUILDINGNUMBER);
    ValueWithCoulmnId townBank = getLineField(line, formData, Id.BANK_TOWN);
    ValueWithCoulmnId postalcodeBank = getLineField(line, formData, Id.BANK_POSTAL_CODE);
    ValueWithCoulmnId subcountryBank = getLineField(line, formData, Id.BANK_SUB_COUNTRY);
    ValueWithCoulmnId bankCountry = getLineField(line, formData, Id.BANK_COUNTRY);
    ValueWithCoulmnId purpose = getLineField(line, formData, Id.PURPOSE);

    if (name == null || name.value.isEmpty()) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", true);
      BLLoggerPlay.warning("Recipients import: missing name in line " + lineNumber);
      return null;
    }
    if (name.value.length() > 70) {
      name.value = name.value.substring(0, 70);
    }
    if (!RegularExpressions.SEPA_GUI.matches(name.value)) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", false);
      BLLoggerPlay.warning("Recipients import: invalid name in line " + lineNumber);
      return null;
    }
    // Address limits: department, sub-department and street 70 characters, building number and
    // postal code 16, town and sub-country 35. The free address field is not cut.
    if (dept != null && dept.value.length() > 70) {
      dept.value = dept.value.substring(0, 70);
    }
    if (subdept != null && subdept.value.length() > 70) {
      subdept.value = subdept.value.substring(0, 70);
    }
    if (street != null && street.value.length() > 70) {
      street.value = street.value.substring(0, 70);
    }
    if (buildingnumber != null && buildingnumber.value.length() > 16) {
      buildingnumber.value = buildingnumber.value.substring(0, 16);
    }
    if (town != null && town.value.length() > 35) {
      town.value = town.value.substring(0, 35);
    }
    if (postalcode != null && postalcode.value.length() > 16) {
      postalcode.value = postalcode.value.substring(0, 16);
    }
    if (subcountry != null && subcountry.value.length() > 35) {
      subcountry.value = subcountry.value.substring(0, 35);
    }
    final CountriesLoader countriesLoader =
        CountriesLoader.getInstance(this.messages.lang().locale());
    // Country is required and must be known. An absent or empty value is reported as missing and
    // an unknown code as invalid.
    if (country == null || countriesLoader.getCountryName(country.value) == null) {
      addError(flashMap, country, lineNumber, "RECIPIENT_COUNTRY", (country == null || country.value.isEmpty()));
      BLLoggerPlay.warning("Recipients import: invalid country in line " + lineNumber);
      return null;
    }

    AddressData rAddress = null;
    if (getValue(country) != null) {
      // The two empty strings fill address parameters that have no import column.
      rAddress = PaymentUtils.getFullAddressData(getValue(dept), getValue(subdept),
          getValue(street), getValue(buildingnumber), "", "", getValue(town), getValue(postalcode),
          getValue(subcountry), getValue(address), getValue(country));
    }

    if (iban == null || iban.value.isEmpty()) {
      addError(flashMap, iban, lineNumber, "RECIPIENT_IBAN", true);
      BLLoggerPlay.warning("Recipients import: missing iban in line " + lineNumber);
      return null;
    }

    if (bic == null || bic.value.isEmpty()) {
      addError(flashMap, bic, lineNumber, "RECIPIENT_BIC", true);
      BLLoggerPlay.warning("Recipients import: missing bic in line " + lineNumber);
      return null;
    }

    // Accepts a ClearingSystem constant name, matched exactly, or bic in any letter case; bic
    // becomes no clearing system at all. Example: BIC and Bic both store null, while a lower-case
    // constant name is rejected.
    if (getValue(clearingSystem) != null) {
      if (!clearingSystems.contains(getValue(clearingSystem))
          && !"bic".equalsIgnoreCase(getValue(clearingSystem))) {
        addError(flashMap, clearingSystem, lineNumber, "CLEARING_SYSTEM", false);
        BLLoggerPlay.warning("Recipients import: invalid clearing system in line " + lineNumber);
        return null;
      } else if ("bic".equalsIgnoreCase(getValue(clearingSystem))) {
        clearingSystem = null;
      }
    }
    // The bank country is optional, but an unknown code rejects the row. A bank address is built
    // only when a bank country is given.
    if (bankCountry != null && countriesLoader.getCountryName(bankCountry.value) == null) {
      addError(flashMap, bankCountry, lineNumber, "RECIPIENT_BANK_COUNTRY", false);
      BLLoggerPlay.warning("Recipients import: invalid country in line " + lineNumber);
      return null;
    }

    // Bank address parts are cut to the same limits as the recipient address; the bank name is not
    // cut.
    if (deptBank != null && deptBank.value.length() > 70) {
      deptBank.value = deptBank.value.substring(0, 70);
    }
    if (subdeptBank != null && subdeptBank.value.length() > 70) {
      subdeptBank.value = subdeptBank.value.substring(0, 70);
    }
    if (streetBank != null && streetBank.value.length() > 70) {
      streetBank.value = streetBank.value.substring(0, 70);
    }
    if (buildingnumberBank != null && buildingnumberBank.value.length() > 16) {
      buildingnumberBank.value = buildingnumberBank.value.substring(0, 16);
    }
    if (townBank != null && townBank.value.length() > 35) {
      townBank.value = townBank.value.substring(0, 35);
    }
    if (postalcodeBank != null && postalcodeBank.value.length() > 16) {
      postalcodeBank.value = postalcodeBank.value.substring(0, 16);
    }
    if (subcountryBank != null && subcountryBank.value.length() > 35) {
      subcountryBank.value = subcountryBank.value.substring(0, 35);
    }

    AddressData bAddress = null;
    if (getValue(bankCountry) != null) {
      bAddress = PaymentUtils.getFullAddressData(getValue(deptBank), getValue(subdeptBank),
          getValue(streetBank), getValue(buildingnumberBank), "", "", getValue(townBank),
          getValue(postalcodeBank), getValue(subcountryBank), getValue(bankAddress),
          getValue(bankCountry));
    }

    // Purpose is cut to 140 characters and then checked against plain SEPA_GUI, not the
    // placeholder variant the cheque, SEPA and mandate validators use.
    if (purpose != null && !purpose.value.isEmpty()) {
      if (purpose.value.length() > 140) {
        purpose.value = purpose.value.substring(0, 140);
      }
      if (!RegularExpressions.SEPA_GUI.matches(purpose.value)) {
        addError(flashMap, purpose, lineNumber, "PURPOSE", false);
        BLLoggerPlay.warning("Recipients import: invalid purpose in line " + lineNumber);
        return null;
      }
    }

    String uniqueDisplayName = getDisplayNameValue(displayName, name, PaymentType.SEPA_FOREIGN);
    PaymentRecipient paymentRecipient = new PaymentRecipient();
    paymentRecipient.setPaymentType(PaymentType.SEPA_FOREIGN);
    SepaForeignRecipientData data = new SepaForeignRecipientData();
    data.setPaymentRecipient(paymentRecipient);
    data.setDisplayName(uniqueDisplayName);

    data.setName(name.value);
    data.setAddress(rAddress);
    data.setAccountNumber(getValue(iban));
    // Null when the clearing system column was bic or empty.
    data.setClearingSystemId(getValue(clearingSystem));
    data.setBankCode(getValue(bic));
    data.setBankName(getValue(bankName));
    data.setBankAddress(bAddress);
    data.setPurpose(getValue(purpose));
    data.setTenant(this.tenant);

    return data;
  }

  /**
   * Validates a cheque row the same way as the recipient part of validateSepaForeignLine: name and
   * country are required and address parts are cut to the same limits, plus an optional purpose.
   * No bank data is read, and the duplicate lookup in validateLine therefore sees no account or
   * bank code from this data.
   */
  private ChequeRecipientData validateChequeLine(String[] line, Map<String, String> formData,
      int lineNumber,
      Map<String, String> flashMap) throws IOException {

    ValueWithCoulmnId displayName = getLineField(line, formData, Id.DISPLAY_NAME);

    ValueWithCoulmnId name = getLineField(line, formData, Id.RECIPIENTS_NAME);
    ValueWithCoulmnId address = getLineField(line, formData, Id.ADDRESS);
    ValueWithCoulmnId dept = getLineField(line, formData, Id.DEPARTMENT);
    ValueWithCoulmnId subdept = getLineField(line, formData, Id.SUB_DEPARTMENT);
    ValueWithCoulmnId street = getLineField(line, formData, Id.STREET);
    ValueWithCoulmnId buildingnumber = getLineField(line, formData, Id.BUILDINGNUMBER);
    ValueWithCoulmnId town = getLineField(line, formData, Id.TOWN);
    ValueWithCoulmnId postalcode = getLineField(line, formData, Id.POSTAL_CODE);
    ValueWithCoulmnId subcountry = getLineField(line, formData, Id.SUB_COUNTRY);
    ValueWithCoulmnId country = getLineField(line, formData, Id.COUNTRY);
    ValueWithCoulmnId purpose = getLineField(line, formData, Id.PURPOSE);

    if (name == null || name.value.isEmpty()) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", true);
      BLLoggerPlay.warning("Recipients import: missing name in line " + lineNumber);
      return null;
    }
    if (name.value.length() > 70) {
      name.value = name.value.substring(0, 70);
    }
    if (!RegularExpressions.SEPA_GUI.matches(name.value)) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", false);
      BLLoggerPlay.warning("Recipients import: invalid name in line " + lineNumber);
      return null;
    }
    // Same cut limits as in validateSepaForeignLine: 70 for department, sub-department and street,
    // 16 for building number and postal code, 35 for town and sub-country.
    if (dept != null && dept.value.length() > 70) {
      dept.value = dept.value.substring(0, 70);
    }
    if (subdept != null && subdept.value.length() > 70) {
      subdept.value = subdept.value.substring(0, 70);
    }
    if (street != null && street.value.length() > 70) {
      street.value = street.value.substring(0, 70);
    }
    if (buildingnumber != null && buildingnumber.value.length() > 16) {
      buildingnumber.value = buildingnumber.value.substring(0, 16);
    }
    if (town != null && town.value.length() > 35) {
      town.value = town.value.substring(0, 35);
    }
    if (postalcode != null && postalcode.value.length() > 16) {
      postalcode.value = postalcode.value.substring(0, 16);
    }
    if (subcountry != null && subcountry.value.length() > 35) {
      subcountry.value = subcountry.value.substring(0, 35);
    }
    final CountriesLoader countriesLoader =
        CountriesLoader.getInstance(this.messages.lang().locale());
    if (country == null || countriesLoader.getCountryName(country.value) == null) {
      addError(flashMap, country, lineNumber, "RECIPIENT_COUNTRY", (country == null || country.value.isEmpty()));
      BLLoggerPlay.warning("Recipients import: invalid country in line " + lineNumber);
      return null;
    }

    // Unlike the foreign SEPA validator, the address is built unconditionally, because the country
    // has already passed its check.
    AddressData rAddress = PaymentUtils.getFullAddressData(getValue(dept), getValue(subdept),
        getValue(street), getValue(buildingnumber), "", "", getValue(town), getValue(postalcode),
        getValue(subcountry), getValue(address), getValue(country));

    // Purpose is cut to 140 characters and may contain placeholders. Any non-null purpose, even an
    // empty fixed one, is matched against the pattern.
    if (purpose != null && purpose.value.length() > 140) {
      purpose.value = purpose.value.substring(0, 140);
    }
    if (purpose != null && !RegularExpressions.SEPA_GUI_WITH_PLACEHOLDER
        .matches(purpose.value)) {
      addError(flashMap, purpose, lineNumber, "PURPOSE", false);
      BLLoggerPlay.warning("Recipients import: invalid purpose in line " + lineNumber);
      return null;
    }

    String uniqueDisplayName = getDisplayNameValue(displayName, name, PaymentType.CHEQUE);

    PaymentRecipient paymentRecipient = new PaymentRecipient();
    paymentRecipient.setPaymentType(PaymentType.CHEQUE);
    ChequeRecipientData data = new ChequeRecipientData();
    data.setPaymentRecipient(paymentRecipient);

    data.setDisplayName(uniqueDisplayName);
    data.setName(name.value);
    data.setAddress(rAddress);
    data.setPurpose(getValue(purpose));
    data.setTenant(this.tenant);

    return data;
  }

  /**
   * Validates a SEPA direct debit mandate row. The payee receives the money and becomes the
   * creditor; the payer owns the IBAN and becomes the recipient name. Checks run in this order and
   * stop at the first failure: payee, creditor ID, payer, IBAN, BIC, purpose, mandate reference,
   * sign date, debit type, sequence type.
   */
  private SepaMandateData validateSepaMandateLine(String[] line, Map<String, String> formData,
      int lineNumber,
      boolean allowInvalidBankConnection, boolean allowAllCreditorIds, Map<String, String> flashMap)
      throws IOException {

    ValueWithCoulmnId displayName = getLineField(line, formData, Id.DISPLAY_NAME);
    ValueWithCoulmnId payee = getLineField(line, formData, Id.RECIPIENTS_NAME_MANDATE);
    ValueWithCoulmnId creditorId = getLineField(line, formData, Id.CREDITOR_ID);
    ValueWithCoulmnId payer = getLineField(line, formData, Id.PAYER);
    ValueWithCoulmnId iban = getLineField(line, formData, Id.IBAN);
    ValueWithCoulmnId bic = getLineField(line, formData, Id.BIC);

    ValueWithCoulmnId purpose = getLineField(line, formData, Id.PURPOSE);
    ValueWithCoulmnId mandateReference = getLineField(line, formData, Id.MANDATE_REFERENCE);
    ValueWithCoulmnId mandateSignDateString = getLineField(line, formData, Id.MANDATE_SIGN_DATE);
    ValueWithCoulmnId debitType = getLineField(line, formData, Id.DEBIT_TYPE);
    ValueWithCoulmnId sequenceType = getLineField(line, formData, Id.SEQUENCE_TYPE);
    ValueWithCoulmnId debtorStreet = getLineField(line, formData, Id.STREET);
    ValueWithCoulmnId debtorTown = getLineField(line, formData, Id.TOWN);
    ValueWithCoulmnId debtorCountry = getLineField(line, formData, Id.COUNTRY);

    if (payee == null || payee.value.isEmpty()) {
      addError(flashMap, payee, lineNumber, "ORIGINATOR_NAME_DEBIT", true);
      BLLoggerPlay.warning("Recipients import: missing payee in line " + lineNumber);
      return null;
    }
    // Payee and payer names are cut to 70 characters before their SEPA_GUI check, as in the other
    // SEPA validators.
    if (payee.value.length() > 70) {
      payee.value = payee.value.substring(0, 70);
    }
    if (!RegularExpressions.SEPA_GUI.matches(payee.value)) {
      addError(flashMap, payee, lineNumber, "ORIGINATOR_NAME_DEBIT", false);
      BLLoggerPlay.warning("Recipients import: invalid payee in line " + lineNumber);
      return null;
    }

    if (creditorId == null || creditorId.value.isEmpty()) {
      addError(flashMap, creditorId, lineNumber, "CREDITOR_ID", true);
      BLLoggerPlay.warning("Recipients import: missing or invalid creditor ID in line " + lineNumber);
      return null;
    }

    // an invalid creditor ID is reported and the line is skipped, unless all creditor IDs are allowed
    if (!allowAllCreditorIds && !SEPAUtil.checkCreditorId(creditorId.value)) {
      addError(flashMap, creditorId, lineNumber, "CREDITOR_ID", false);
      BLLoggerPlay.warning("Recipients import: invalid creditor ID in line " + lineNumber);
      return null;
    }

    if (payer == null || payer.value.isEmpty()) {
      addError(flashMap, payer, lineNumber, "RECIPIENT_NAME_DEBIT", true);
      BLLoggerPlay.warning("Recipients import: missing payer in line " + lineNumber);
      return null;
    }
    if (payer.value.length() > 70) {
      payer.value = payer.value.substring(0, 70);
    }
    if (!RegularExpressions.SEPA_GUI.matches(payer.value)) {
      addError(flashMap, payer, lineNumber, "RECIPIENT_NAME_DEBIT", false);
      BLLoggerPlay.warning("Recipients import: invalid payer in line " + lineNumber);
      return null;
    }

    // IBAN validation
    if (iban == null || iban.value.isEmpty()) {
      addError(flashMap, iban, lineNumber, "RECIPIENT_IBAN", true);
      BLLoggerPlay.warning("Recipients import: missing or invalid IBAN in line " + lineNumber);
      return null;
    }
    // The IBAN prefix must always be a SEPA country. Only the checksum is skipped when invalid
    // bank connections are allowed.
    if ((!allowInvalidBankConnection && !IbanUtil.checkIban(iban.value))
        || !SepaCountry.isSepaCountry(iban.value.substring(0, 2))) {
      addError(flashMap, iban, lineNumber, "RECIPIENT_IBAN", false);
      BLLoggerPlay.warning("Recipients import: IBAN has invalid country in line " + lineNumber);
      return null;
    }

    // BIC validation
    if (bic != null && !bic.value.isEmpty() && (!RegularExpressions.BIC.matches(bic.value) ||
        (!allowInvalidBankConnection
            && BicLoader.getInstance().getBankName(bic.value) == null))) {
      // Reached when a present BIC fails the pattern, or when invalid connections are not allowed
      // and BicLoader knows no bank for it.
      addError(flashMap, bic, lineNumber, "RECIPIENT_BIC", false);
      BLLoggerPlay.warning("Recipients import: missing or invalid BIC in line " + lineNumber);
      return null;
    }
    // Same missing-BIC rule as getValidatedSepaPartLine, with its own message key taken from
    // messages.
    if ((bic == null || bic.value.isEmpty())
        && !SepaCountry.isIbanOnlyAllowed(iban.value.substring(0, 2))) {
      addError(flashMap, messages.at("recipient.csv.error.missingBicCountspecial", lineNumber,
          iban.value.substring(0, 2)));

      BLLoggerPlay.warning(
          "Recipients import: no BIC specified but country does not allow IBAN-only in line "
              + lineNumber);
      return null;
    }

    // purpose validation
    if (purpose != null && !purpose.value.isEmpty()) {
      if (purpose.value.length() > 140) {
        purpose.value = purpose.value.substring(0, 140);
      }
      if (!RegularExpressions.SEPA_GUI_WITH_PLACEHOLDER.matches(purpose.value)) {
        addError(flashMap, purpose, lineNumber, "PURPOSE", false);
        BLLoggerPlay.warning("Recipients import: invalid purpose in line " + lineNumber);
        return null;
      }
    }

    // Here the mandate reference is required, and it is rejected rather than cut when longer than
    // 35 characters.
    if (mandateReference == null || mandateReference.value.isEmpty()) {
      addError(flashMap, mandateReference, lineNumber, "MANDATE_ID", true);
      BLLoggerPlay.warning("Recipients import: missing mandate reference in line " + lineNumber);
      return null;
    }
    if (mandateReference.value.length() > 35
        || !RegularExpressions.SEPA_RESTRICTED_IDENTIFICATION_1
            .matches(mandateReference.value)) {
      addError(flashMap, mandateReference, lineNumber, "MANDATE_ID", false);
      BLLoggerPlay.warning(
          "Recipients import: " + " invalid mandate reference in line " + lineNumber);
      return null;
    }

    if (mandateSignDateString == null || mandateSignDateString.value.isEmpty()) {
      addError(flashMap, mandateSignDateString, lineNumber, "MANDATE_SIGNATURE", true);
      BLLoggerPlay.warning("Recipients import: missing mandate sign date in line " + lineNumber);
      return null;
    }
    // Tries each format from ConverterUtil in order and keeps the first that parses, so the order
    // of that list decides ambiguous strings. Each failed attempt logs a warning, so a date that
    // only matches a later format still logs one warning per earlier format.
    Date mandateSignDate = null;
    String[] convertibleDateFormats = ConverterUtil.getConvertibleDateFormats();
    for (String format : convertibleDateFormats) {
      try {
        mandateSignDate = new SimpleDateFormat(format).parse(mandateSignDateString.value);
        break;
      } catch (ParseException e) {
        BLLoggerPlay.warning("Invalid mandate sign date string:" + e.getMessage());
      }
    }
    // Reported only when no format parsed; an absent date was already caught above.
    if (mandateSignDate == null) {
      addError(flashMap, mandateSignDateString, lineNumber, "MANDATE_SIGNATURE", false);
      return null;
    }

    if (debitType == null || debitType.value.isEmpty()) {
      addError(flashMap, debitType, lineNumber, "DEBIT_TYPE", true);
      BLLoggerPlay.warning("Recipients import: missing debit type in line " + lineNumber);
      return null;
    }
    // Debit and sequence types are resolved by name and stored as enum values, whereas
    // validateSepaLine stores the sequence type text.
    SepaDebitType sepaDebitType = SepaDebitType.getByName(debitType.value);
    if (sepaDebitType == null) {
      addError(flashMap, debitType, lineNumber, "DEBIT_TYPE", false);
      BLLoggerPlay.warning("Recipients import: invalid debit type in line " + lineNumber);
      return null;
    }
    if (sequenceType == null || sequenceType.value.isEmpty()) {
      addError(flashMap, sequenceType, lineNumber, "SEQUENCE_TYPE", true);
      BLLoggerPlay.warning("Recipients import: missing sequence type in line " + lineNumber);
      return null;
    }
    SepaSequenceType sepaSequenceType = SepaSequenceType.getByName(sequenceType.value);
    if (sepaSequenceType == null) {
      addError(flashMap, sequenceType, lineNumber, "SEQUENCE_TYPE", false);
      BLLoggerPlay.warning("Recipients import: invalid sequence type in line " + lineNumber);
      return null;
    }

    // The display name falls back to the payee, not the payer.
    String uniqueDisplayName = getDisplayNameValue(displayName, payee, PaymentType.MANDATE);

    PaymentRecipient paymentRecipient = new PaymentRecipient();
    paymentRecipient.setPaymentType(PaymentType.MANDATE);
    SepaMandateData data = new SepaMandateData();
    data.setPaymentRecipient(paymentRecipient);
    data.setDisplayName(uniqueDisplayName);
    // The payer becomes the recipient name and the payee the creditor.
    data.setName(getValue(payer));
    data.setCreditorId(getValue(creditorId));
    data.setCreditor(getValue(payee));
    data.setAccountNumber(getValue(iban));
    data.setBankCode(getValue(bic));
    data.setPurpose(getValue(purpose));

    paymentRecipient.setSepaMandateId(mandateReference.value);
    data.setMandateSignDate(mandateSignDate);
    data.setMandateType(sepaDebitType);
    data.setSequenceType(sepaSequenceType);
    // Street and town are added as address lines even when null, and the country is set separately
    // without any validation.
    AddressData addressData = new AddressData();
    addressData.getAddressLines().add(getValue(debtorStreet));
    addressData.getAddressLines().add(getValue(debtorTown));
    addressData.setCountry(getValue(debtorCountry));
    data.setAddress(addressData);
    data.setTenant(this.tenant);

    return data;
  }

  /**
   * Replaces the value in place with Mt101PaymentForm's conversion for the given length and
   * returns the same object; a null element is returned as null.
   */
  private ValueWithCoulmnId getMt101ConvertedLineField(ValueWithCoulmnId element, int length) {
    if (element != null) {
      element.value = Mt101PaymentForm.convertToMt101StringFormat(element.value, length);
    }
    return element;
  }

  /**
   * Validates an MT101 row. The three address columns become second name, street and town. These
   * fields, the name and the four purposes pass through the MT101 conversion with length 35 and
   * are then checked against the SWIFT pattern. Account number and bank code are checked raw
   * against a 34-character limit.
   */
  private MT101RecipientData validateMt101RecipientLine(String[] line, Map<String, String> formData,
      int lineNumber, boolean allowInvalidBankConnection, Map<String, String> flashMap)
      throws IOException {

    ValueWithCoulmnId displayName = getLineField(line, formData, Id.DISPLAY_NAME);
    ValueWithCoulmnId name = getMt101ConvertedLineField(getLineField(line, formData, Id.RECIPIENTS_NAME), 35);
    ValueWithCoulmnId name2 = getMt101ConvertedLineField(getLineField(line, formData, Id.MT101_ADDRESS_1), 35);
    ValueWithCoulmnId street = getMt101ConvertedLineField(getLineField(line, formData, Id.MT101_ADDRESS_2), 35);
    ValueWithCoulmnId town = getMt101ConvertedLineField(getLineField(line, formData, Id.MT101_ADDRESS_3), 35);
    ValueWithCoulmnId accountNumber = getLineField(line, formData, Id.IBAN);
    ValueWithCoulmnId bankCode = getLineField(line, formData, Id.BIC);
    ValueWithCoulmnId purpose1 = getMt101ConvertedLineField(getLineField(line, formData, Id.MT101_PURPOSE_1), 35);
    ValueWithCoulmnId purpose2 = getMt101ConvertedLineField(getLineField(line, formData, Id.MT101_PURPOSE_2), 35);
    ValueWithCoulmnId purpose3 = getMt101ConvertedLineField(getLineField(line, formData, Id.MT101_PURPOSE_3), 35);
    ValueWithCoulmnId purpose4 = getMt101ConvertedLineField(getLineField(line, formData, Id.MT101_PURPOSE_4), 35);

    if (name == null || name.value.isEmpty()) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", true);
      BLLoggerPlay.warning("MT101 recipients import: missing name in line " + lineNumber);
      return null;
    }
    if (!RegularExpressions.SWIFT.matches(name.value)) {
      addError(flashMap, name, lineNumber, "RECIPIENT_NAME", false);
      BLLoggerPlay.warning("MT101 recipients import: invalid name in line " + lineNumber);
      return null;
    }
    // Optional text fields are checked only when non-empty, so an empty fixed value is stored as
    // it is.
    if (name2 != null && !name2.value.isEmpty() && !RegularExpressions.SWIFT.matches(name2.value)) {
      addError(flashMap, name2, lineNumber, "RECIPIENT_NAME2", false);
      BLLoggerPlay.warning("Recipients import: invalid name 2 in line " + lineNumber);
      return null;
    }
    if (street != null && !street.value.isEmpty() && !RegularExpressions.SWIFT.matches(street.value)) {
      addError(flashMap, street, lineNumber, "STREET", false);
      BLLoggerPlay.warning("MT101 recipients import: invalid street in line " + lineNumber);
      return null;
    }
    if (town != null && !town.value.isEmpty() && !RegularExpressions.SWIFT.matches(town.value)) {
      addError(flashMap, town, lineNumber, "RECIPIENT_TOWN", false);
      BLLoggerPlay.warning("MT101 recipients import: invalid town in line " + lineNumber);
      return null;
    }

    if (accountNumber == null || accountNumber.value.isEmpty()) {
      addError(flashMap, accountNumber, lineNumber, "RECIPIENT_IBAN", true);
      BLLoggerPlay.warning("MT101 recipients import: missing account number in line " + lineNumber);
      return null;
    }
    // Account numbers of up to 34 SWIFT characters are accepted. Only IBAN-shaped numbers get a
    // checksum test, and that test is skipped when invalid bank connections are allowed.
    if (accountNumber.value.length() > 34
        || !RegularExpressions.SWIFT.matches(accountNumber.value)
        || (!allowInvalidBankConnection && RegularExpressions.IBAN.matches(accountNumber.value)
            && !IbanUtil.checkIban(accountNumber.value))) {
      addError(flashMap, accountNumber, lineNumber, "RECIPIENT_IBAN", false);
      BLLoggerPlay.warning("MT101 recipients import: invalid account number in line " + lineNumber);
      return null;
    }

    // The bank code is required for MT101 and held to the same 34-character SWIFT rule, but it is
    // not matched against the BIC pattern.
    if (bankCode == null || bankCode.value.isEmpty()) {
      addError(flashMap, bankCode, lineNumber, "RECIPIENT_BIC", true);
      BLLoggerPlay.warning("MT101 recipients import: missing bank code in line " + lineNumber);
      return null;
    }
    if (bankCode.value.length() > 34 || !RegularExpressions.SWIFT.matches(bankCode.value)) {
      addError(flashMap, bankCode, lineNumber, "RECIPIENT_BIC", false);
      BLLoggerPlay.warning("MT101 recipients import: invalid bank code in line " + lineNumber);
      return null;
    }
    if (purpose1 != null && !purpose1.value.isEmpty() && !RegularExpressions.SWIFT.matches(purpose1.value)) {
      addError(flashMap, purpose1, lineNumber, "PURPOSE1", false);
      BLLoggerPlay.warning("MT101 recipients import: invalid purpose 1 in line " + lineNumber);
      return null;
    }
    if (purpose2 != null && !purpose2.value.isEmpty() && !RegularExpressions.SWIFT.matches(purpose2.value)) {
      addError(flashMap, purpose2, lineNumber, "PURPOSE2", false);
      BLLoggerPlay.warning("MT101 recipients import: invalid purpose 2 in line " + lineNumber);
      return null;
    }
    if (purpose3 != null && !purpose3.value.isEmpty() && !RegularExpressions.SWIFT.matches(purpose3.value)) {
      addError(flashMap, purpose3, lineNumber, "PURPOSE3", false);
      BLLoggerPlay.warning("MT101 recipients import: invalid purpose 3 in line " + lineNumber);
      return null;
    }
    if (purpose4 != null && !purpose4.value.isEmpty() && !RegularExpressions.SWIFT.matches(purpose4.value)) {
      addError(flashMap, purpose4, lineNumber, "PURPOSE4", false);
      BLLoggerPlay.warning("MT101 recipients import: invalid purpose 4 in line " + lineNumber);
      return null;
    }

    String uniqueDisplayName = getDisplayNameValue(displayName, name, PaymentType.MT101);

    PaymentRecipient paymentRecipient = new PaymentRecipient();
    paymentRecipient.setPaymentType(PaymentType.MT101);
    MT101RecipientData result = new MT101RecipientData();
    result.setPaymentRecipient(paymentRecipient);
    result.setDisplayName(uniqueDisplayName);
    result.setName(name.value);
    result.setName2(getValue(name2));
    result.setStreet(getValue(street));
    result.setTown(getValue(town));
    result.setAccountNumber(accountNumber.value);
    result.setBankCode(getValue(bankCode));
    result.setPurpose1(getValue(purpose1));
    result.setPurpose2(getValue(purpose2));
    result.setPurpose3(getValue(purpose3));
    result.setPurpose4(getValue(purpose4));
    result.setTenant(this.tenant);

    return result;
  }

  /**
   * Returns the value specified for the field with the given ID from the given line.
   *
   * @param line line from the import file
   * @param formData map with the map for the fields (column indices)
   * @param fieldName field ID
   * @return value, null, if no value exists
   */
  private ValueWithCoulmnId getLineField(String[] line,
      Map<String, String> formData, String fieldName) {
    // Mapping values are 0-based column indices stored as strings. A non-numeric one is logged and
    // treated as unmapped.
    int column = -1;
    try {
      String columnString = formData.get(fieldName);
      if (columnString != null && !columnString.isEmpty()) {
        column = Integer.parseInt(columnString);
      }
    } catch (NumberFormatException e) {
      BLLoggerPlay.error("Error in recipient import form!", e);
    }

    // An unmapped or negative column returns the fixed value from key plus "_fix", which may be
    // null, so the result is non-null while its value may not be. Example: no iban key and a set
    // iban_fix gives that value with column -1.
    if (column < 0 && fieldName != null) {
      return new ValueWithCoulmnId(formData.get(fieldName + "_fix"));
    } else if (line == null || column >= line.length
        || line[column] == null || line[column].isEmpty()) {
      // A mapped column beyond the row, or an empty or null cell, yields null, so an empty cell
      // never falls back to the fixed value.
      return null;
    } else {
      // Example: mapping 2 on the row [A, B, C] gives C with column 3, the 1-based number used in
      // messages.
      return new ValueWithCoulmnId(line[column], column + 1);
    }
  }
}
