/*
 * Backs the web form for SEPA credit transfers, direct debits, foreign transfers and foreign
 * cheques. It fills its public fields from a booking, from a new payment type or from a stored
 * payment, checks them, and copies them into a SEPAPaymentData that is wrapped in a PaymentHandler
 * for saving. Static helpers supply the page with enabled fields, option lists, originators,
 * recipients, earliest debit dates and a Base64 JSON block of script parameters. Every constructor
 * except the binder's calls setDefaultValues, which sets the type flags; those flags then steer
 * internalValidate and loadPaymentHandler. The paymentData field is the state they share:
 * loadPaymentDataInfo reads it into the fields, and loadPaymentHandler writes the fields back and
 * reports each changed field when the payment already existed.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.FormSettings;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.sepa.SepaDebitType;
import de.garvovio.banking.api.sepa.SepaSchemeHandler;
import de.garvovio.banking.api.sepa.SepaSequenceType;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.BankUserHtdInfo;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.SclDirectory;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.banking.payments.api.BicLoader;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.sepa.api.ChequeRecipientData;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.sepa.api.SepaForeignRecipientData;
import de.garvovio.banking.sepa.api.SepaMandateData;
import de.garvovio.banking.sepa.api.SepaOriginatorData;
import de.garvovio.banking.sepa.api.SepaRecipientData;
import de.garvovio.format.AddressData;
import de.garvovio.format.sepa.ChequeInstructionData;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.SEPAFeeType;
import de.garvovio.format.sepa.SEPAInstructionPriority;
import de.garvovio.format.sepa.SEPALocalInstrument;
import de.garvovio.format.sepa.SEPAPaymentCategory;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.SEPAPurposeCode;
import de.garvovio.format.sepa.SEPAServiceLevel;
import de.garvovio.format.sepa.SEPAUtil;
import de.garvovio.format.sepa.SepaCountry;
import de.garvovio.format.swift.mt940.CMUtil;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.Currency;
import de.garvovio.util.DateUtils;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;

import play.data.Form;
import play.data.FormFactory;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Adds the SEPA fields and rules to PaymentForm by overriding its hooks for validation, originator
 * and recipient lookup, recipient saving and form reloading. Subclasses can add checks through
 * validateSEPASpecialisation and extra loading through loadSEPASpecialisationInfo, which run first
 * in validation and last in loading. Fields such as originatorName, recipientName, amount,
 * currency, purpose, reference, executionDate, bank and isUrgent are inherited and are read and
 * written here as plain form state.
 */
public class SepaPaymentForm extends PaymentForm
{
  /**
   * Marker stored instead of a null execution date for Bundesbank originator IBANs in
   * loadPaymentHandler. loadPaymentDataInfo compares stored dates to it with equals and leaves
   * executionDate empty on a match, so the marker never reaches the form. Both sides must
   * therefore keep exactly the value built in the static block.
   */
  private static final Date NO_EXECUTION_DATE;
  
  /**
   * Display name of the chosen mandate. loadSelectedRecipient uses it instead of recipientName as
   * the lookup key for debits under mandate administration, and loadPaymentDataInfo fills it from
   * the stored mandate ID.
   */
  public String mandate;
  
  /**
   * Evaluate whether a field is enabled or disabled.
   * 
   * But also consider preferences of the user to decide if the field is required to be allowed.
   * 
   * @param fieldName Name of the field.
   * @param operator The user who is creating the payment or adhoc payment.
   * @param pmtType The payment type.
   * 
   * @return true, if the field is allowed to be used.
   *         false, if the field is not allowed to be used.
   */
  public static boolean isFieldEnabled(String fieldName, User operator, PmtType pmtType)
  {
    // Load some preferences to evaluate the decision.
    boolean allowOriginatorRecording =
        new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, operator)
            .getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
    // Under mandate administration the names, account data and creditor ID come from the stored
    // mandate, so several branches below lock those fields whenever this is true. It can only be
    // true for debit types.
    boolean useMandate =
        SepaApi.isDebitPmtType(pmtType) && Utils.useSepaMandates(operator);
    // Governs every recipient, bank and delivery address field below, so turning off unrestricted
    // recipient recording disables all of them whatever the payment type.
    boolean allowRecipientRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(operator);

    // Consider preferences.
    // -- Originator related fields
    if("originatorCountry".equals(fieldName)
        || "originatorDept".equals(fieldName)
        || "originatorSubdept".equals(fieldName)
        || "originatorStreet".equals(fieldName)
        || "originatorBuildingnumber".equals(fieldName)
        || "originatorBuildingname".equals(fieldName)
        || "originatorFloor".equals(fieldName)
        || "originatorTown".equals(fieldName)
        || "originatorPostcode".equals(fieldName)
        || "originatorSubcountry".equals(fieldName))
    {
      // Originator address parts depend only on the originator recording preference. The payment
      // type and mandate use play no part here, while originatorName is handled with the recipient
      // fields below.
      return allowOriginatorRecording;
    }

    // -- Recipient related fields
    if("originatorName".equals(fieldName)
        || "recipientName".equals(fieldName))
    {
      // Both names are taken from the mandate when mandates are used, so neither can be typed in
      // then.
      return !useMandate;
    } else if("creditorId".equals(fieldName))
    {
      // Example: a credit transfer with originator recording on gives true. A debit under mandates
      // gives false even with recording on.
      return !useMandate && allowOriginatorRecording;
    } else if("recipientCountry".equals(fieldName))
    {
      return allowRecipientRecording && !useMandate;
    } else if("recipientDept".equals(fieldName)
        || "recipientSubdept".equals(fieldName)
        || "recipientStreet".equals(fieldName)
        || "recipientBuildingnumber".equals(fieldName)
        || "recipientBuildingname".equals(fieldName)
        || "recipientFloor".equals(fieldName)
        || "recipientTown".equals(fieldName)
        || "recipientPostcode".equals(fieldName)
        || "recipientSubcountry".equals(fieldName)
        || "recipientBank".equals(fieldName)
        || "recipientLei".equals(fieldName))
    {
      // Only core and B2B debits reach the mandate rule below. SEPA_COR1_DIRECT_DEBIT and the
      // Swiss debit types are not named here, so they take this branch and depend on recipient
      // recording alone.
      if(pmtType != PmtType.SEPA_CORE_DIRECT_DEBIT && pmtType != PmtType.SEPA_B2B_DIRECT_DEBIT)
      {
        return allowRecipientRecording;
      }
      // Example: a core debit with recipient recording on, mandates on and originator recording
      // off gives false. Turning originator recording on makes the same call return true.
      return allowRecipientRecording && (!useMandate || allowOriginatorRecording);
    } else if("bankDept".equals(fieldName)
        || "bankSubdept".equals(fieldName)
        || "bankStreet".equals(fieldName)
        || "bankBuildingnumber".equals(fieldName)
        || "bankBuildingname".equals(fieldName)
        || "bankFloor".equals(fieldName)
        || "bankTown".equals(fieldName)
        || "bankPostcode".equals(fieldName)
        || "bankSubcountry".equals(fieldName)
        || "bankCountry".equals(fieldName)
        || "deliveryDept".equals(fieldName)
        || "deliverySubdept".equals(fieldName)
        || "deliveryStreet".equals(fieldName)
        || "deliveryBuildingnumber".equals(fieldName)
        || "deliveryBuildingname".equals(fieldName)
        || "deliveryFloor".equals(fieldName)
        || "deliveryTown".equals(fieldName)
        || "deliveryPostcode".equals(fieldName)
        || "deliverySubcountry".equals(fieldName)
        || "deliveryCountry".equals(fieldName))
    {
      // Bank and delivery addresses are only used by foreign transfers and cheques, and here they
      // follow only the recording preference.
      return allowRecipientRecording;
    } else if("createNewMandate".equals(fieldName)
        || "clearingSystem".equals(fieldName))
    {
      return allowRecipientRecording;
    } else if("mandateReference".equals(fieldName)
        || "mandateSignDate".equals(fieldName)
        || "recipientAccount".equals(fieldName)
        || "recipientBankCode".equals(fieldName))
    {
      // Mandate details and the recipient's IBAN and BIC need both conditions: no mandate supplies
      // them, and recipients may be recorded freely.
      return !useMandate && allowRecipientRecording;
    }
    // Any field name not listed above, including an unknown or null name, counts as enabled.
    return true;
  }

  /**
   * Derives the type flags that validation and mapping read later. Every constructor except the
   * binder's calls it before anything reads the flags. loadPaymentDataInfo later recomputes
   * isDebit from the stored type. debitType becomes null for credit types.
   */
  public void setDefaultValues(PmtType pmtType)
  {
    isDebit = SepaApi.isDebitPmtType(pmtType);
    isUrgent = SepaApi.isUrgent(pmtType);
    isInstant = SepaApi.isInstantCreditPaymentType(pmtType);
    isSepaForeign = SepaApi.isForeignPayment(pmtType);
    isCheque = isChequePayment(pmtType);
    debitType = getDebitType(pmtType);
  }

  /**
   * Builds a new array in a fixed order on each call. COR1 is added only when supported, and the
   * two confidential salary types only when requested. With both flags false the array holds eight
   * types, and with both true it holds eleven.
   */
  public static PmtType[] getPmtTypes(boolean isCor1Supported, boolean includeSalaryPayments)
  {
    List<PmtType> pmtTypes = new ArrayList<PmtType>();
    pmtTypes.add(PmtType.SEPA_TRANSFER);
    pmtTypes.add(PmtType.SEPA_URGENT_TRANSFER);
    pmtTypes.add(PmtType.SEPA_CORE_DIRECT_DEBIT);
    if (isCor1Supported)
    {
      pmtTypes.add(PmtType.SEPA_COR1_DIRECT_DEBIT);
    }
    pmtTypes.add(PmtType.SEPA_B2B_DIRECT_DEBIT);
    pmtTypes.add(PmtType.SEPA_INSTANT_TRANSFER);
    if(includeSalaryPayments)
    {
      pmtTypes.add(PmtType.SEPA_CONFIDENTAL_TRANSFER);
      pmtTypes.add(PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER);
    }
    pmtTypes.add(PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER);
    pmtTypes.add(PmtType.SEPA_FOREIGN_TRANSFER);
    pmtTypes.add(PmtType.SEPA_FOREIGN_CHEQUE);
    return pmtTypes.toArray(new PmtType[0]);
  }
  
  public static boolean isSepaPmtType(PmtType pmtType)
  {
    // Checks against the widest list, with COR1 and salary types included, so those always count
    // as SEPA here. A null type and the Swiss and Austrian types, which the list never holds, give
    // false.
    return pmtType != null ? Arrays.asList(getPmtTypes(true, true)).contains(pmtType) : false;
  }
  
  /**
   * Returns pairs of enum name and localised description in the enum's declared order, the shape
   * the Scala templates expect for option lists.
   */
  public static Seq<Tuple2<String, String>> loadFeeTypes(Locale locale, boolean isSepaForeign)
  {
    List<Tuple2<String, String>> result = new ArrayList<>();
    for(SEPAFeeType fee : SEPAFeeType.values())
    {
      // SLEV is left out only for foreign payments. Domestic forms list every fee type.
      if(!isSepaForeign || fee != SEPAFeeType.SLEV)
      {
        result.add(Scala.Tuple(fee.name(), fee.getDescription(locale)));
      }
    }
    return Scala.toSeq(result);
  }
  
  /**
   * The inverse of the SEPA preference that makes a service level mandatory. It decides both the
   * empty option in loadInternationalServiceLevel and whether a new foreign payment is given NURG
   * in the constructor.
   */
  private static boolean serviceLevelCanBeEmpty(User user)
  {
    DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user);
    return !store.getBoolean(de.garvovio.banking.sepa.PreferenceConstants.SERVICE_LEVEL_MANDATORY);
  }
  
  public static Seq<Tuple2<String, String>> loadInternationalServiceLevel(Locale locale, User user)
  {
    List<Tuple2<String, String>> result = new ArrayList<>();
    // The "NONE" key with an empty label lets the user pick no service level. loadPaymentHandler
    // turns "NONE" back into an empty string for foreign payments.
    if(serviceLevelCanBeEmpty(user))
    {
      result.add(Scala.Tuple("NONE", ""));
    }
    for(String fee : SEPAServiceLevel.getValuesForInternationalPayments())
    {
      result.add(Scala.Tuple(fee, SEPAServiceLevel.getLongDescription(fee, locale)));
    }
    return Scala.toSeq(result);
  }
  
  /**
   * Collects the SEPA originators of all the user's tenants. One that fails to load is logged and
   * skipped, so the result can be shorter than the database hit list. The result is sorted by
   * name, with nulls placed last.
   */
  public static List<SepaOriginatorData> loadOriginators(User user)
  {
    List<SepaOriginatorData> result = new ArrayList<>();
    for(PaymentOriginator paymentOriginator : PaymentOriginator.findOriginatorsForPaymentType(PaymentType.SEPA, user.getTenants()))
    {
      SepaOriginatorData originatorData = new SepaOriginatorData();
      try
      {
        originatorData.setPaymentOriginator(paymentOriginator);
        result.add(originatorData);
      } catch(IOException e)
      {
        BLLoggerPlay.error("Failed to load SEPA originator with ID: " + paymentOriginator.getId(), e);
      }
    }
    // Sort the list...
    Collections.sort(result, new Comparator<SepaOriginatorData>()
    {
      @Override
      public int compare(SepaOriginatorData o1, SepaOriginatorData o2)
      {
        if(o1 == null && o2 == null)
          return 0;
        if(o1 == null)
          return 1;
        if(o2 == null)
          return -1;
        return o1.getName().compareTo(o2.getName());
      }
    });
    return result;
  }
  
  /**
   * Option pairs of originator ID and display name, in the name order of loadOriginators.
   */
  public static Seq<Tuple2<String, String>> loadOriginatorSequence(User user, boolean includeEmptyLine)
  {
    List<Tuple2<String, String>> result = new ArrayList<>();
    // Add an empty line if required.
    if(includeEmptyLine)
    {
      // The key "-1" marks the empty line. loadSelectedOriginator turns any ID of zero or below
      // into a required-field error, so choosing this line counts as no selection.
      result.add(Scala.Tuple("-1", ""));
    }
    // Load and add the originators...
    for(SepaOriginatorData originator : loadOriginators(user))
    {
      result.add(Scala.Tuple(originator.getPaymentOriginator().getId().toString(),
          Utils.addZWNJ(originator.getName()) ));
    }
    return Scala.toSeq(result);
  }

  /**
   * Picks the same recipient types that loadRecipients loads for the same arguments, so the count
   * matches the list. Foreign and cheque types ignore onlyMandates, while any other type always
   * counts mandates and adds plain SEPA recipients unless onlyMandates is set.
   */
  public static int getRecipientsCount(User user, boolean onlyMandates, PaymentType pmtType)
  {
    List<PaymentType> paymentTypes = new ArrayList<PaymentType>();
    if (PaymentType.SEPA_FOREIGN.equals(pmtType))
    {
      paymentTypes.add(PaymentType.SEPA_FOREIGN);
    }
    else if (PaymentType.CHEQUE.equals(pmtType))
    {
      paymentTypes.add(PaymentType.CHEQUE);
    }
    else
    {
      paymentTypes.add(PaymentType.MANDATE);
      if(!onlyMandates)
      {
        paymentTypes.add(PaymentType.SEPA);
      }
    }
    return PaymentRecipient.countRecipientsForPaymentTypes(paymentTypes, user.getTenants());
  }

  /**
   * Appends to result instead of returning a list, so the public overload can combine two types in
   * one list. The wrapper class follows the type, and every type other than the three named gets
   * SepaMandateData, which from the public overload means only MANDATE. A recipient that cannot be
   * read is logged and skipped.
   */
  private static void loadRecipients(User user, List<RecipientData> result, PaymentType pmt)
  {
    for(PaymentRecipient paymentRecipient : PaymentRecipient.findRecipientsForPaymentType(pmt, user.getTenants()))
    {
      RecipientData sepaRecipientData;
      if(pmt == PaymentType.SEPA_FOREIGN)
      {
        sepaRecipientData = new SepaForeignRecipientData();
      }
      else if (pmt == PaymentType.SEPA)
      {
        sepaRecipientData = new SepaRecipientData();
      }
      else if (pmt == PaymentType.CHEQUE)
      {
        sepaRecipientData = new ChequeRecipientData();
      }
      else
      {
        sepaRecipientData = new SepaMandateData();
      }
      try
      {
        sepaRecipientData.setPaymentRecipient(paymentRecipient);
        result.add(sepaRecipientData);
      } catch(IOException e)
      {
        BLLoggerPlay.error("Failed to load recipient with ID " + paymentRecipient.getId(), e);
      }
    }
  }

  /**
   * Foreign and cheque types load only their own recipients. Every other type loads unrestricted
   * SEPA recipients unless onlyMandates is set, then mandates. The combined list is sorted by
   * display name, with nulls placed last.
   */
  public static List<RecipientData> loadRecipients(User user, boolean onlyMandates, PaymentType pmtType)
  {
    List<RecipientData> result = new ArrayList<>();
    if (PaymentType.SEPA_FOREIGN.equals(pmtType))
    {
      loadRecipients(user, result, PaymentType.SEPA_FOREIGN);
    }
    else if (PaymentType.CHEQUE.equals(pmtType))
    {
      loadRecipients(user, result, PaymentType.CHEQUE);
    }
    else
    {
      if(!onlyMandates)
      {
        loadRecipients(user, result, PaymentType.SEPA);
      }
      loadRecipients(user, result, PaymentType.MANDATE);
    }
    // Sort the list...
    Collections.sort(result, new Comparator<RecipientData>()
    {
      @Override
      public int compare(RecipientData o1, RecipientData o2)
      {
        if(o1 == null && o2 == null)
          return 0;
        if(o1 == null)
          return 1;
        if(o2 == null)
          return -1;
        return o1.getDisplayName().compareTo(o2.getDisplayName());
      }
    });
    return result;
  }
  
  /**
   * Maps a debit payment type to the SepaDebitType name stored in debitType and paymentData.
   * Credit types, and debit types not listed here, give null. The Swiss core and B2B variants map
   * to the same names as the SEPA ones.
   */
  public static String getDebitType(PmtType pmtType)
  {
    if(!SepaApi.isDebitPmtType(pmtType))
    {
      return null;
    }
    if(PmtType.SEPA_B2B_DIRECT_DEBIT.equals(pmtType) || PmtType.SWISS_SEPA_B2B_DIRECT_DEBIT.equals(pmtType))
    {
      return SepaDebitType.B2B.name();
    }
    else if(PmtType.SEPA_CORE_DIRECT_DEBIT.equals(pmtType) || PmtType.SWISS_SEPA_CORE_DIRECT_DEBIT.equals(pmtType))
    {
      return SepaDebitType.CORE.name();
    }
    else if(PmtType.SEPA_COR1_DIRECT_DEBIT.equals(pmtType))
    {
      return SepaDebitType.COR1.name();
    }
    return null;
  }
  
  /**
   * Returns one entry per debit account and sequence type in the form "accountId TAB sequenceType
   * TAB date", already formatted for the date picker of the locale. loadJsParameters splits these
   * entries back apart. Dates are worked out once per bank, because every account of a bank shares
   * its SEPA version and lead time.
   */
  public static List<String> loadDebitEarliestExecutionDates(User user, PmtType pmtType, Locale locale)
  {
    Map<Integer, Map<SepaSequenceType, String>> bankDates = new HashMap<>();
    Date today = DateUtils.getCurrentDateWithoutTimeStamp();
    String debitType = getDebitType(pmtType);
    DateFormat dateFormat = Utils.getJavaDatePickerFormat(locale);
    
    //
    // First prepare all relevant dates once for each bank.
    //
    for (BankSettings bank : BankSettings.findBanksForUser(user))
    {
      // When a bank has no payment properties or no debit lead time, the lead time falls back to
      // one day.
      PaymentProperties paymentProperties = PaymentProperties.findForBank(bank);
      int leadTimeForDebits = paymentProperties != null && paymentProperties.getSepaLeadTimeForDebits() != null
          ? paymentProperties.getSepaLeadTimeForDebits() : 1;

      Map<SepaSequenceType, String> map = new HashMap<>();
      for (SepaSequenceType sequenceType : SepaSequenceType.values())
      {
        map.put(sequenceType,
                dateFormat.format(
                                  SEPAUtil.getValidExecutionDate(SepaSchemeHandler.getSepaVersion(bank, pmtType),
                                                                 false, debitType, sequenceType.name(), today,
                                                                 leadTimeForDebits)));
      }
      // Keyed by bank ID, which the second loop uses to look the dates up again for each account.
      bankDates.put(bank.getBankId(), map);
    }


    //
    // Now assign the dates for each debit IBAN of this user.
    //
    List<String> result = new ArrayList<>();
    for (Account account : new PermissionsLoader(user).loadAccounts(SepaApi.DEBIT_ORDER_TYPES, PermissionsLoader.AccountType.IBAN))
    {
      // An account whose bank was not among the user's banks has no dates and is skipped.
      Map<SepaSequenceType, String> map = bankDates.get(account.getBank().getBankId());
      if (map == null)
      {
        // This is not expected to happen :-)
        continue;
      }
      // Entries follow the HashMap's key order, so the order of sequence types within an account
      // is not fixed.
      for (SepaSequenceType sequenceType : map.keySet())
      {
        // Example: account 42 gives one entry per sequence type, each shaped like "42", a tab, the
        // type's name, a tab and the formatted date.
        String item = String.valueOf(account.getId()) + "\t" + sequenceType.name() + "\t" + map.get(sequenceType);
        result.add(item);
      }
    }

    return result;
  }
  
  /**
   * Returns the IDs of IBAN accounts that may send foreign-currency SEPA transfers. Only
   * SEPA_TRANSFER and SEPA_FOREIGN_CURRENCY_TRANSFER are checked; any other type gives an empty
   * list.
   */
  public static List<Integer> findAccountsForForeignCurrencies(User user, PmtType pmtType)
  {
    List<Integer> result = new ArrayList<>();
    
    //
    // Check for foreign SEPA transfers.
    //
    if (PmtType.SEPA_TRANSFER.equals(pmtType) || PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(pmtType))
    {
      // Asks each bank of the user for its order type or BTF for this payment type, so the account
      // load below finds accounts that allow the transfer at any of those banks.
      String[] orderTypesOrBTFs = BankUser.findBanksForUser(user).stream()
          .map(bu -> SendParameters.getTransferTypeByBank(bu.getBank(), pmtType)).toArray(String[]::new);
      Map<Integer, BankUser> bankUsers = new HashMap<>();
      List<Integer> banksToAdd = new ArrayList<Integer>();
      for(Account account : new PermissionsLoader(user).loadAccounts(orderTypesOrBTFs, PermissionsLoader.AccountType.IBAN))
      {
        BankUser bankUser = bankUsers.get(account.getBank().getBankId());
        // The first account of each bank decides that bank once. The BankUser is cached in
        // bankUsers, and a bank that qualifies goes into banksToAdd, so later accounts of the same
        // bank only need the contains check below.
        if(bankUser == null)
        {
          bankUser = BankUser.findBankUser(account.getBank(), user);
          bankUsers.put(account.getBank().getBankId(), bankUser);
          String xctOrderTypeOrBTF = SendParameters.getTransferTypeByBank(account.getBank(), PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER);
          if(xctOrderTypeOrBTF != null)
          {
            BankUserHtdInfo htdInfo = BankUserHtdInfo.findForBankUser(bankUser);
            // A bank qualifies when it has a foreign-currency order type and either no HTD info is
            // stored for the bank user or a SEND permission exists for that order type. Without an
            // order type the bank never qualifies.
            if(htdInfo == null || !UserPermission.findUserPermission(bankUser, OrderType.TransferType.SEND, xctOrderTypeOrBTF).isEmpty())
            {
              // Banks that do not support UPDs or that support xctOrderType, can be used for foreign currencies.
              banksToAdd.add(account.getBank().getBankId());
            }
          }
        }
        // Add the account...
        if(banksToAdd.contains(account.getBank().getBankId()))
        {
          // The result keeps the order in which PermissionsLoader returned the accounts.
          result.add(account.getId());
        }
      }
    }
    
    return result;
  }

  /**
   * Builds the parameter object for the page script and returns it as Base64 over the ASCII JSON
   * text, so it can sit in an HTML attribute without escaping. The payment type is read from the
   * bound form's pmtType field, so that field must be filled before this is called.
   */
  public static String loadJsParameters(User user, Form<? extends SepaPaymentForm> form, Messages messages, 
                                      boolean isNew, boolean isDebit, String recipientTypes)
  {
    // Mandates only apply to debits, so a credit form never gets useMandates true whatever the
    // user setting.
    boolean useMandates = isDebit && Utils.useSepaMandates(user);
    DatabasePreferenceStore paymentsPreferenceStore =
        new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
    DatabasePreferenceStore sepaPreferenceStore =
        new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user);
    boolean allowOriginatorRecording =
        paymentsPreferenceStore.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
    // Example: an existing credit transfer without mandates, with the preference off, gives false
    // and the script keeps the recipient data already entered. A new payment always gives true.
    boolean overwriteRecipientData = isNew
        || useMandates
        || paymentsPreferenceStore.getBoolean(PreferenceConstants.OVERWRITE_RECIPIENT_DATA);
    boolean showCurrency = sepaPreferenceStore.getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_FOREIGN_CURRENCIES);
    boolean isPurposeInISOFormat =
        sepaPreferenceStore.getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_ONLY_ISO11649_CREDTIOR_REFERENCES);
    // Only new payments are initialised, and only when the preference is anything other than NONE.
    boolean initializeAccountAndOriginator = isNew &&
        !PreferenceConstants.InitializationOfAccAndOrig.NONE.name()
        .equals(paymentsPreferenceStore.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG));
    PmtType pmtType = PmtType.valueOf(form.field("pmtType").value().orElse(null));
    boolean isSepaForeign = SepaApi.isForeignPayment(pmtType);
    // Only the two Austrian foreign types count as ATX here. The flag only decides the
    // service-level list added further down.
    boolean isATX = PmtType.AUSTRIAN_FOREIGN.equals(pmtType) || PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE.equals(pmtType);
    
    // Keys are read by the page script, so renaming a key here breaks the script.
    ObjectNode resultJson = Json.newObject();
    resultJson.put("initializeAccountAndOriginator", initializeAccountAndOriginator);
    resultJson.put("useIso11649", isPurposeInISOFormat);
    resultJson.put("isSepaForeign", isSepaForeign);
    resultJson.put("isNew", isNew);
    resultJson.put("useMandates", useMandates);
    resultJson.put("overwriteRecipientData", overwriteRecipientData);
    resultJson.put("showRecipientWithAccountNumber",
        paymentsPreferenceStore.getBoolean(PreferenceConstants.DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER));
    // Comes from the branding, not from user preferences.
    resultJson.put("showBatchBookingWarning", Branding.getBranding().showBatchBookingWarning());
    
    //
    // URLs
    //
    resultJson.put("searchOriginatorsUrl", routes.Payments.findOriginators("SEARCH", 999, "SEPA").toString());
    // The mandate search always asks for MANDATE recipients, while the recipient search uses the
    // types the caller passes in.
    resultJson.put("searchMandatesUrl", routes.Payments.findRecipients("SEARCH", 999, "MANDATE").toString());
    resultJson.put("searchRecipientsUrl", routes.Payments.findRecipients("SEARCH", 999, recipientTypes).toString());
    resultJson.put("bicSearchUrl", routes.Payments.findBics("SEARCH", "SERVICE").toString());
    resultJson.put("calculateDiscountUrl", routes.Payments.calculateDiscount().toString());
    
    //
    // Miscellaneous parameters
    //
    resultJson.put("discountPurposeRegex", messages.at("sepapayment.discount.purposeregex"));
    // "DISCOUNT" and "AMOUNT" are passed as message arguments, so the text keeps them as markers
    // the script can replace.
    resultJson.put("discountPurposeMessage", messages.at("sepapayment.discount.purpose", "DISCOUNT", "AMOUNT"));
    resultJson.put("displayNameLocalized", de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.displayName"));
    
    //
    // Originators
    //
    ArrayNode originators = resultJson.putArray("originators");
    // Each originator becomes an object with at least id and name. The other keys depend on
    // tenants, debit or credit, and payment type.
    for(SepaOriginatorData originator : loadOriginators(user))
    {
      ObjectNode originatorNode = originators.addObject();
      originatorNode
        .put("id", originator.getPaymentOriginator().getId())
        .put("name", originator.getName());
      // The tenant ID is only needed when the user can switch between tenants.
      if(user.getTenants().size() > 1)
      {
        originatorNode.put("tenant", originator.getTenant().getId());
      }
      // Only debits carry a creditor ID.
      if (isDebit)
      {
        originatorNode.put("creditorId", originator.getCreditorId());
      }
      if(originator.getDefaultAccount() != null)
      {
        originatorNode.put("defaultAccountId", originator.getDefaultAccount().getId());
      }
      
      if (PmtType.AUSTRIAN_TAX_PAYMENT.equals(pmtType) || PmtType.AUSTRIAN_URGENT_TAX_PAYMENT.equals(pmtType))
      {
        originatorNode.put("taxnumber", originator.getTaxNumber());
      }
          
      // Credit forms get every address key, with "" for missing parts, so the script can overwrite
      // all fields at once without checking which keys exist. Debit forms get none.
      if(!isDebit)
      {
        AddressData oAddress = originator.getAddress();
        if(oAddress != null)
        {
          if(oAddress.getDepartment() != null)
            originatorNode.put("dept", oAddress.getDepartment());
          else
            originatorNode.put("dept", "");
          if(oAddress.getSubDepartment() != null)
            originatorNode.put("subdept", oAddress.getSubDepartment());
          else
            originatorNode.put("subdept", "");
          if(oAddress.getStreetName() != null)
            originatorNode.put("street", oAddress.getStreetName());
          else
            originatorNode.put("street", "");
          if(oAddress.getBuildingNumber() != null)
            originatorNode.put("buildingnumber", oAddress.getBuildingNumber());
          else
            originatorNode.put("buildingnumber", "");
          if(oAddress.getTownName() != null)
            originatorNode.put("town", oAddress.getTownName());
          else
            originatorNode.put("town", "");
          if(oAddress.getPostCode() != null)
            originatorNode.put("postcode", oAddress.getPostCode());
          else
            originatorNode.put("postcode", "");
          if(oAddress.getCountrySubDivision() != null)
            originatorNode.put("subcountry", oAddress.getCountrySubDivision());
          else
            originatorNode.put("subcountry", "");
          if(oAddress.getCountry() != null)
            originatorNode.put("country", oAddress.getCountry());
          else
            originatorNode.put("country", "");
        }
        else
        {
          // An originator without an address still sends all eight keys as empty, which clears
          // fields left over from an earlier choice.
          originatorNode.put("dept", "");
          originatorNode.put("subdept", "");
          originatorNode.put("street", "");
          originatorNode.put("buildingnumber", "");
          originatorNode.put("town", "");
          originatorNode.put("postcode", "");
          originatorNode.put("subcountry", "");
          originatorNode.put("country", "");
        }
      }

    }
    
    //
    // For ATX transfers, offer the NURG and SDVA service levels.
    //
    if(isATX)
    {
      // Atx NURG as service level
      ArrayNode servicelevel = resultJson.putArray("servicelevel");
      // Only ATX types get this array, with NURG first and SDVA second.
      ObjectNode nurgNode = servicelevel.addObject();
      nurgNode.put("id", SEPAServiceLevel.NURG.name());
      nurgNode.put("title", messages.at("sepapayment.atxNURG"));
      
      // Special urgent handling for the SDVA service level.
      ObjectNode sdvaNode = servicelevel.addObject();
      sdvaNode.put("id", SEPAServiceLevel.SDVA.name());
      sdvaNode.put("title", messages.at("sepapayment.atxSDVATooltip"));
    }
    
    //
    // Only required, if users can switch between tenants, otherwise it is ignored.
    //      
    if(user.getTenants().size() > 1)
    {
      // With a single tenant the script has no use for the tenant of each recipient, so the array
      // is left out completely.
      ArrayNode recipients = resultJson.putArray("recipients");
      for(RecipientData recipientData : loadRecipients(user, false, pmtType.getRecipientPaymentType()))
      {
        ObjectNode recipientNode = recipients.addObject();
        recipientNode.put("id", recipientData.getPaymentRecipient().getId());
        recipientNode.put("tenant", recipientData.getPaymentRecipient().getTenant().getId());
      }
      
    }

    //
    // Earliest possible execution dates for direct debits.
    //
    if (isDebit)
    {
      // Only debits need earliest dates, which come from loadDebitEarliestExecutionDates.
      ArrayNode executionDates = resultJson.putArray("debitExecutionDates");
      for (String info : loadDebitEarliestExecutionDates(user, pmtType, messages.lang().toLocale()))
      {
        // The limit of 3 keeps any tab after the second one inside the date part. An entry with
        // fewer than three parts is skipped instead of breaking the loop.
        String[] infoArray = info.split("\\t", 3);
        if (infoArray.length < 3)
        {
          continue;
        }
        ObjectNode executionDateNode = executionDates.addObject();
        // The account ID was written with String.valueOf, so parsing it back gives the same
        // integer.
        executionDateNode.put("account", Integer.parseInt(infoArray[0]));
        executionDateNode.put("sequenceType", infoArray[1]);
        executionDateNode.put("executionDate", infoArray[2]);
      }
    }
    
    //
    // Load payment relevant accounts, including the ones that require a BTF to do xct payments.
    //
    if(showCurrency)
    {
      // Comma-joined account IDs, for example "12,15". The key is only added when at least one
      // account qualifies.
      StringBuilder accountIds = new StringBuilder();
      for(Integer accountId : findAccountsForForeignCurrencies(user, pmtType))
      {
        // StringBuilder.isEmpty needs Java 15 or later.
        if(!accountIds.isEmpty())
          accountIds.append(',');
        accountIds.append(accountId);
      }
      // Pass the info only, if required.
      if(!accountIds.isEmpty())
      {
        resultJson.put("accountsWithForeignCurrencies", accountIds.toString());
      }
    }
    ArrayNode accounts = resultJson.putArray("accounts");
    // Accounts here come from the payment type and the user, unlike the debit date list, which
    // uses the debit order types.
    for(Account account : new PermissionsLoader(user).loadAccounts(pmtType, user, PermissionsLoader.AccountType.IBAN))
    {
      ObjectNode accountNode = accounts.addObject();
      accountNode.put("accountId", account.getId());
      if (account.getCurrency() != null && !account.getCurrency().isEmpty())
      {
        accountNode.put("currency", account.getCurrency());
      }
      // Optional: default originator for this IBAN
      if(account.getSepaOriginator() != null)
      {
        // With originator recording the name is sent so the script can create the originator from
        // it. Without it the ID is sent so the script can select the matching drop-down entry.
        if(allowOriginatorRecording)
        {
          // This will allow to setup a new originator remotely...
          accountNode.put("defaultOriginator", account.getSepaOriginator().getName());
        } else
        {
          // This will be used to lookup the default originator from the drop-down list.
          accountNode.put("defaultOriginator", account.getSepaOriginator().getId());
        }
      }
      // This does not apply to mandate administration.
      if(!useMandates)
      {
        // Under mandate administration the holder is left out, because the originator data then
        // comes from the mandate.
        if(account.getAccountHolder() != null && !account.getAccountHolder().isEmpty())
        {
          accountNode.put("holder", account.getAccountHolder());
        }
      }
      // This is needed, if a user has access to multiple tenants.
      if(user.getTenants().size() > 1)
      {
        accountNode.put("tenantId", account.getBank().getTenant().getId());
      }
    }

    // Picks the BIC directory service the search uses, the same mapping as getService. For debits
    // the key is only written when the form has a debitType value, otherwise it is missing.
    if (isDebit)
    {
      form.field("debitType").value().ifPresent(debitType ->
      {
        if (SepaDebitType.COR1.name().equals(debitType))
        {
          resultJson.put("bicService", BicLoader.Service.Cor1.name());
        } else if (SepaDebitType.B2B.name().equals(debitType))
        {
          resultJson.put("bicService", BicLoader.Service.B2b.name());
        } else
        {
          resultJson.put("bicService", BicLoader.Service.Sdd.name());
        }
      });
    }
    else
    {
      // Credit transfers.
      resultJson.put("bicService", BicLoader.Service.Sct.name());
    }
    // Lets the script know whether the page is showing a form that failed validation.
    resultJson.put("hasError", form.hasErrors());
    
    // Serialize the JSON string and Base64 encode it.
    return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * When true, validation rejects a recipient that already exists as a mandate, and
   * internalRecipientHandling passes false as the last buildRecipient argument.
   */
  public boolean createNewMandate = false;
  public String creditorId;
  /**
   * Checked by internalValidate for the SEPA character set and at most 70 characters, and saved
   * unchanged by loadPaymentHandler.
   */
  public String ultimateOriginator;
  public String ultimateRecipient;
  
  /**
   * Assembled from the originator part fields by getOriginatorAddress and loadPaymentHandler.
   * setOriginatorAddress goes the other way and splits an address into the parts. The part fields
   * are what the form binds.
   */
  public AddressData originatorAddress;
  public String originatorCountry;
  public String originatorDept;
  public String originatorSubdept;
  public String originatorStreet;
  public String originatorBuildingnumber;
  public String originatorBuildingname;
  public String originatorFloor;
  public String originatorTown;
  public String originatorPostcode;
  public String originatorSubcountry;
  
  /**
   * Kept in step with the recipient part fields in the same way as originatorAddress.
   * loadPaymentHandler saves it for every payment type.
   */
  public AddressData recipientAddress;
  public String recipientCountry;
  public String recipientDept;
  public String recipientSubdept;
  public String recipientStreet;
  public String recipientBuildingnumber;
  public String recipientBuildingname;
  public String recipientFloor;
  public String recipientTown;
  public String recipientPostcode;
  public String recipientSubcountry;
  public String recipientLei;
  
  /**
   * The value "bic" means no clearing system. loadPaymentHandler only stores other non-empty
   * values, and only for foreign payments.
   */
  public String clearingSystem;
  public String recipientBank;
  
  /**
   * Bank address parts are only saved, and only length-checked, for foreign payments.
   */
  public AddressData bankAddress;
  public String bankCountry;
  public String bankDept;
  public String bankSubdept;
  public String bankStreet;
  public String bankBuildingnumber;
  public String bankBuildingname;
  public String bankFloor;
  public String bankTown;
  public String bankPostcode;
  public String bankSubcountry;
  
  /**
   * Cheque type and delivery fields. getChequeData builds a ChequeInstructionData from them as
   * soon as a method, name, country or cheque type is set, and validation clears most of them
   * again on non-cheque forms.
   */
  public String chktype;
  public String deliveryMethod;
  public String deliveryName;
  public AddressData deliveryAddress;
  public String deliveryCountry;
  public String deliveryDept;
  public String deliverySubdept;
  public String deliveryStreet;
  public String deliveryBuildingnumber;
  public String deliveryBuildingname;
  public String deliveryFloor;
  public String deliveryTown;
  public String deliveryPostcode;
  public String deliverySubcountry;
  
  /**
   * Charge bearer code, a SEPAFeeType name. loadPaymentHandler stores it only for foreign
   * payments, and cheques and urgent payments are forced to SHAR.
   */
  public String feeType;
  /**
   * Foreign payments store it as given, with "NONE" or null turned into "". Cheques are forced to
   * NURG, and urgent payments are given URGP whatever is chosen here.
   */
  public String serviceLevel;
  
  public String mandateReference;
  public Date mandateSignDate;
  
  public String paymentCategory;
  public String purposeCode;
  public String instructionPriority;
  public String debitType;
  /**
   * Passed to the SEPA date rules when a debit execution date is checked, and stored in
   * paymentData.
   */
  public String sequenceType;
  /**
   * Foreign payments always store true. The constructor forces it, loadPaymentHandler ignores the
   * field for foreign payments, and the field's value is also saved as a user preference.
   */
  public boolean singleBooking;
  /**
   * Set by setDefaultValues from the payment type. The form binder can overwrite them too, because
   * they are public fields.
   */
  public boolean isDebit;
  public boolean isInstant;
  public boolean isSepaForeign;
  public boolean isCheque;
  
  /**
   * The three purpose lines are used only when the branding asks for three-line purposes.
   * internalValidate joins them into purpose in fixed 35-character slots, and loadPaymentDataInfo
   * splits purpose again at those positions.
   */
  @Constraints.MaxLength(value = 35)
  public String purpose1;
  @Constraints.MaxLength(value = 35)
  public String purpose2;
  @Constraints.MaxLength(value = 35)
  public String purpose3;
  
  /**
   * When true, purpose is stored as a creditor reference with type SCOR instead of free text, and
   * is limited to 35 characters instead of 140.
   */
  public boolean structuredPurpose;
  
  /**
   * The SEPA payment being edited. It can be null for a form restored by the binder, and
   * loadPaymentHandler then decodes or creates it on demand.
   */
  protected SEPAPaymentData paymentData;

  /**
   * Sets every time field to zero, so the marker carries no time of day. Calendar.getInstance uses
   * the JVM's default time zone and locale, so the instant depends on them.
   */
  static
  {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, 1999);
    cal.set(Calendar.MONTH, 0);
    cal.set(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    NO_EXECUTION_DATE = cal.getTime();
  }
  
  // do not remove this constructor, it's for the binder
  public SepaPaymentForm()
  {
    
  }

  /**
   * Prefills a new SEPA transfer from an account statement booking. The booking's account becomes
   * the originator, the counterparty becomes the recipient, and amount, currency, purpose and
   * purpose code are copied. Problems with the account only add flash warnings, so loading never
   * fails because of them.
   */
  public SepaPaymentForm(CmBooking booking, User user, Map<String, String> flashMap, Messages messages, boolean displaySalaries, boolean allowRecipientRecording, boolean useMandates, boolean saveRecipient) throws PaymentException
  {
    super(PaymentContextType.OPEN_PAYMENT, PmtType.SEPA_TRANSFER, null, saveRecipient);
    // A fresh payment is filled here and read back into the form fields by loadPaymentDataInfo at
    // the end of this constructor.
    paymentData = new SEPAPaymentData();
    
    // A null booking leaves paymentData empty apart from the defaults set at the end.
    if(booking != null)
    {
      // The local party name is taken first. The account's default originator or holder is used
      // only when this stays empty.
      String originator = booking.getLocalParty();
      if(originator != null)
      {
        paymentData.setOriginator(originator);
      }
      Account bookingAccount = booking.getAccount();
      if(bookingAccount != null)
      {
        // Only an account the user may still use is taken over. Otherwise the account ID is set to
        // -1 and the user is warned.
        if(bookingAccount.getId() != null)
        {
          // Does the user have access to this account?
          List<Account> foundOne = Account.findAllowedAccountsByIds(
              Collections.singletonList(bookingAccount.getId()), user, true);
          // Read before the access check, because the warning messages below also quote them.
          String originatorIban = bookingAccount.getIban();
          String originatorBic = bookingAccount.getBic();
          // originatorAccountId and originatorAccount are inherited form fields. The BIC goes
          // straight into paymentData, and loadPaymentDataInfo later uses it to find the account
          // again.
          if(!foundOne.isEmpty())
          {
            originatorAccountId = bookingAccount.getId();
            if(originatorIban != null)
            {
              originatorAccount = originatorIban;
            }
            if(originatorBic != null)
            {
              paymentData.setOriginatorBic(bookingAccount.getBic());
            }
            // If there is no originator provided instead, use either the default originator or the account holder.
            if(paymentData.getOriginator() == null || paymentData.getOriginator().isEmpty())
            {
              // Example: a booking without a local party, on an account that has a default SEPA
              // originator, uses that originator's name. Without one, the account holder is used.
              if(bookingAccount.getSepaOriginator() != null)
              {
                paymentData.setOriginator(bookingAccount.getSepaOriginator().getName());
              } else
              {
                paymentData.setOriginator(bookingAccount.getAccountHolder());
              }
            }
          } else
          {
            // Inform the user about the booking and the issue, but do not fail the loading...
            originatorAccountId = -1; // -1 does not exist, the account may have been deleted or the not be assigned to the user anymore.
            // The warning names the bank so the user can tell which account the booking belonged
            // to.
            String originatorBank = bookingAccount.getBank().getDisplayName();
            // The message is chosen by what is known. No IBAN gives nooriginator. An IBAN without
            // a name gives ibanonly or noname, depending on the BIC. An IBAN with a name gives
            // nobic or the full message. Example: IBAN known, no local party, no BIC gives
            // ibanonly with the IBAN and the bank name.
            if(originatorIban == null || originatorIban.isEmpty())
            {
              Utils.addToFlash(flashMap, "warning", messages.at("bookings.createsepa.warningoriginator.nooriginator"));
            } else
            {
              if(originator == null || originator.isEmpty())
              {
                if(originatorBic == null || originatorBic.isEmpty())
                {
                  Utils.addToFlash(flashMap, "warning", messages
                      .at("bookings.createsepa.warningoriginator.ibanonly",
                        originatorIban, originatorBank));
                } else
                {
                  Utils.addToFlash(flashMap, "warning", messages
                      .at("bookings.createsepa.warningoriginator.noname",
                        originatorIban, originatorBank, originatorBic));
                }
              } else
              {
                if(originatorBic == null || originatorBic.isEmpty())
                {
                  Utils.addToFlash(flashMap, "warning", messages
                      .at("bookings.createsepa.warningoriginator.nobic",
                        originatorIban, originatorBank, originator));
                } else
                {
                  Utils.addToFlash(flashMap, "warning", messages
                      .at("bookings.createsepa.warningoriginator",
                        originatorIban, originatorBank, originatorBic, originator));
                }
              }
            }
          }
        }
      } else
      {
        // A booking without any account gives the same nooriginator warning as an account without
        // an IBAN.
        Utils.addToFlash(flashMap, "warning", messages
            .at("bookings.createsepa.warningoriginator.nooriginator"));
      }
      // Counterparty name, account and bank code are copied only when present, so missing parts
      // stay null in paymentData.
      if(booking.getCounterParty() != null)
      {
        paymentData.setRecipient(booking.getCounterParty());
      }
      if(booking.getCounterPartyAccountNumber() != null)
      {
        paymentData.setRecipientIban(booking.getCounterPartyAccountNumber());
      }
      if(booking.getCounterPartyBankCode() != null)
      {
        paymentData.setRecipientBic(booking.getCounterPartyBankCode());
      }
      Currency bookingCurrency = booking.getCurrency();
      BigDecimal bookingAmount = booking.getAmount();
      // The tenant is only known through the account's bank, so a booking without an account reads
      // the preference for the user alone.
      Tenant tenant = bookingAccount != null ? bookingAccount.getBank().getTenant() : null;
      // This preference is read for the tenant of the booking's bank, or for the user when the
      // booking has no account.
      boolean allowForeignCurrencies = (tenant != null
          ? new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user, tenant)
          : new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user))
        .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_FOREIGN_CURRENCIES);
      // Foreign currencies are only taken over if the preference allows them.
      if (bookingCurrency != null && bookingAmount != null &&
          (allowForeignCurrencies || "EUR".equals(bookingCurrency.getCurrencyCode())))
      {
        // Example: a booking of -250.00 EUR becomes a payment of 250.00 EUR. A USD booking keeps
        // its amount and currency only when foreign currencies are allowed, otherwise both stay
        // empty.
        paymentData.setCurrency(bookingCurrency);
        paymentData.setAmount(bookingAmount.abs());
      }
      // The execution date is always the next working day after now, whatever the booking date
      // was.
      Date date = DateUtils.getNextWorkingDay(Calendar.getInstance()).getTime();
      paymentData.setExecutionDate(date);
      paymentData.setPurpose(booking.getPurpose());
      // CMUtil decides from the booking's transaction code whether it was a single incoming credit
      // or debit, and each case gets its own purpose code. Any other booking leaves the purpose
      // code empty.
      if(CMUtil.isSinglePositiveCreditTransfer(booking.getGvc()))
      {
        paymentData.setPurposeCode("RRCT");
      } else if(CMUtil.isSinglePositiveDirectDebit(booking.getGvc()))
      {
        paymentData.setPurposeCode("RIMB");
      }
    }
    // This constructor always builds a plain SEPA_TRANSFER, whatever kind of booking it started
    // from.
    setDefaultValues(PmtType.SEPA_TRANSFER);
    loadPaymentDataInfo(displaySalaries, allowRecipientRecording, useMandates);
  }
  
  /**
   * Sets up a new, empty payment of the given type with the defaults that type needs: service
   * level, charge bearer, debit type, local instrument, branding categories and the single-booking
   * setting. No stored data is read.
   */
  public SepaPaymentForm(PaymentContextType paymentContextType, PmtType pmtType, User user, PaymentFolder folder, boolean singleBooking,
      boolean saveRecipient) throws PaymentException
  {
    super(paymentContextType, pmtType, folder, saveRecipient);
    paymentData = new SEPAPaymentData();
    
    // Must run first, because every branch below reads the flags it sets.
    setDefaultValues(pmtType);
    
    // Only one of these applies, checked in order. Cheques take the cheque defaults, urgent
    // payments get URGP, and other foreign payments get NURG only when a service level is
    // mandatory. NURG is also written to the serviceLevel field, so the form shows it.
    if(isCheque)
    {
      setDefaultSepaPaymentSettingsForCheques();
    }
    else if (isUrgent)
    {
      paymentData.setServiceLevel(GeneralSEPAExtractor.URGP);
    }
    else if (isSepaForeign && !serviceLevelCanBeEmpty(user))
    {
      paymentData.setServiceLevel(GeneralSEPAExtractor.NURG);
      serviceLevel = GeneralSEPAExtractor.NURG;
    }
    
    // New payments always start in EUR. Foreign currencies are chosen later on the form.
    currency = "EUR";
    if (isDebit)
    {
      // Written again and also stored in paymentData, so the debit type is in the payment from the
      // start.
      debitType = getDebitType(pmtType);
      paymentData.setDebitType(debitType);
      // Payment category and purpose code for direct debits.
      if (Branding.getBranding().SEPADebitPaymentCategory().isPresent())
      {
        // Branding defaults for debits are used only when present, otherwise the fields stay null.
        paymentCategory = Branding.getBranding().SEPADebitPaymentCategory().get();
      }
      if (Branding.getBranding().SEPADebitPurposeCode().isPresent())
      {
        purposeCode = Branding.getBranding().SEPADebitPurposeCode().get();
      }
    }
    // Instant transfers are marked with the INST local instrument from the start.
    // loadPaymentHandler sets it again when saving.
    if (isInstant)
    {
      paymentData.setLocalInstrument(SEPALocalInstrument.INST.name());
    }

    //
    // Special handling for salary transfers.
    //
    if (SepaApi.isSalaryPaymentType(pmtType))
    {
      // Salary types always get category SALA, which replaces any branding debit category set
      // above.
      paymentCategory = "SALA";
    }

    Optional<String> endToEndIdPrefill = Branding.getBranding().prefillEndToEndId();
    // The end-to-end reference is only prefilled when the branding supplies a value.
    endToEndIdPrefill.ifPresent(s -> this.reference = s);
    
    // Stored first and then forced to true for foreign payments just below.
    this.singleBooking = singleBooking;

    if (isSepaForeign)
    {
      //
      // Foreign payments use single bookings only.
      //
      this.singleBooking = true;
      
      // Default would be SHAR
      if (feeType == null)
      {
        // SHAR is used when no fee type was set, and it is also the value loadPaymentHandler
        // stores for foreign payments.
        feeType = "SHAR";
      }
      paymentData.setChargeBearer(feeType);
      
      // Cheques keep SHAR even when feeType holds something else.
      if (isCheque)
      {
        paymentData.setChargeBearer("SHAR");
      }
    }
    // Urgent payments always get SHAR, also when they are not foreign.
    if(isUrgent)
    {
      paymentData.setChargeBearer("SHAR");
    }
  }
  
  /**
   * Loads an existing payment from its database object. The stored bytes are decoded by the
   * handler for the stored payment type, and the result is read into the form fields.
   */
  public SepaPaymentForm(Object databaseVO, boolean displaySalaries, boolean allowRecipientRecording, boolean useMandates, boolean saveRecipient) throws PaymentException
  {
    super(databaseVO, saveRecipient);
    
    byte[] rawPaymentData = getPaymentData();
    // Without stored bytes paymentData stays null. loadPaymentDataInfo then only recomputes
    // isDebit and runs the subclass hook.
    if (rawPaymentData != null)
    {
      // The cast assumes the handler for this payment type produces SEPAPaymentData, which holds
      // for the SEPA payment types this form handles.
      paymentData = (SEPAPaymentData) PaymentHandler.getHandler(getPmtType(), rawPaymentData).getPayment();
    }
    setDefaultValues(getPmtType());
    loadPaymentDataInfo(displaySalaries, allowRecipientRecording, useMandates);
  }
  
  /**
   * Only SEPA_FOREIGN_CHEQUE counts as a cheque payment. It is an instance method, but it only
   * reads its argument.
   */
  public boolean isChequePayment(PmtType pmtType)
  {
    return PmtType.SEPA_FOREIGN_CHEQUE.equals(pmtType);
  }
  
  /**
   * Puts the cheque defaults into paymentData. It is called from the constructor and again at the
   * end of loadPaymentHandler, so it overrides any charge bearer or service level set earlier.
   */
  private void setDefaultSepaPaymentSettingsForCheques()
  {
    // Special values for cheque payments.
    paymentData.setPaymentMethod("CHK");
    paymentData.setChargeBearer(SEPAFeeType.SHAR.name());
    paymentData.setServiceLevel(SEPAServiceLevel.NURG.name());
  }
  
  /**
   * Builds the form from a data object and SEPA data that are already decoded, without reading
   * stored bytes.
   */
  public SepaPaymentForm(Object dsOrder, SEPAPaymentData sepaPaymentData, boolean displaySalaries, boolean allowRecipientRecording, boolean useMandates, boolean saveRecipient)
      throws PaymentException
  {
    super(dsOrder, saveRecipient);
    paymentData = sepaPaymentData;
    PmtType pmtType = getPmtType();
    setDefaultValues(pmtType);
    loadPaymentDataInfo(displaySalaries, allowRecipientRecording, useMandates);
  }

  /**
   * True when the assembled address has content or when only a country was entered, so a country
   * on its own counts as an address.
   */
  public boolean hasOriginatorAddress()
  {
    return (originatorAddress != null && !originatorAddress.isEmpty())
        || (originatorCountry != null && !originatorCountry.isEmpty());
  }

  /**
   * Follows the same rule as hasOriginatorAddress: a recipient country on its own is enough.
   */
  public boolean hasRecipientAddress()
  {
    return (recipientAddress != null && !recipientAddress.isEmpty())
        || (recipientCountry != null && !recipientCountry.isEmpty());
  }
  
  /**
   * The assembled bank address or a bank country on its own counts.
   */
  public boolean hasRecipientBankAddress()
  {
    return (bankAddress != null && !bankAddress.isEmpty()) || (bankCountry != null && !bankCountry.isEmpty());
  }
  
  /**
   * A delivery country on its own counts as a delivery address.
   */
  public boolean hasDeliveryAddress()
  {
    return (deliveryAddress != null && !deliveryAddress.isEmpty()) || (deliveryCountry != null && !deliveryCountry.isEmpty());
  }


/**
 * Transfers the form data into the typed payment handler, ready for saving.
 * 
 * @param user
 * @return
 * @throws PaymentException
 */
  @Override
  public PaymentHandler<?> loadPaymentHandler(User user) throws PaymentException
  {
    
	// Copies the form fields into paymentData and wraps it in a handler. A form rebuilt by the
	// binder has no paymentData, so the stored bytes are decoded first. When there are none, a new
	// object is made and newPayment stays true, which skips every reportFieldChange call because
	// there are no old values to compare.
	if(paymentData == null)
	{
		byte[] rawPaymentData = getPaymentData();
	    if (rawPaymentData != null)
	    {
	      paymentData = (SEPAPaymentData) PaymentHandler.getHandler(getPmtType(), rawPaymentData).getPayment();
	    }
	}
	
	boolean newPayment = false;
	if(paymentData == null)
	{
		paymentData = new SEPAPaymentData();
		newPayment = true;
	}
	
    // Computed again from the payment type instead of using the isDebit field, because the binder
    // may have overwritten that field.
    boolean isDebit = SepaApi.isDebitPmtType(getPmtType());
    
    // The originator name also becomes the initiating party, so the two always match in the saved
    // payment.
    paymentData.setInitiatingParty(originatorName);
    if (!newPayment)
    {
      // For debits the creditor plays the originator's part, so the change log names the field
      // PAYEE there.
      Logger.PaymentField field = isDebit ? Logger.PaymentField.PAYEE : Logger.PaymentField.ORIGINATOR;
      reportFieldChange(field, paymentData.getOriginator(), originatorName);
    }
    paymentData.setOriginator(originatorName);

    // Note that the originatorAccount may not exist or may be deleted in the meantime.
    Account originatorAccount = DB.find(Account.class, originatorAccountId);

    // The account may have been deleted since the form was shown. Then the originator IBAN and BIC
    // are cleared instead of keeping old values.
    if(originatorAccount != null)
    {
      Tenant tenant = originatorAccount.getBank().getTenant();
      // The preference is read for the account's tenant, so a user with several tenants gets the
      // setting of the tenant that owns the account.
      DatabasePreferenceStore tenantPreferences = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user, tenant);

      paymentData.setOriginatorIban(originatorAccount.getIban());
      paymentData.setOriginatorBic(originatorAccount.getBic());
      // Only store the currency information when explicitly required (via preference or by payment type),
      // otherwise always assume EUR (i.e., save null which will be translated into EUR).
      if(originatorAccount.getCurrency() != null &&
         (isSepaForeign || tenantPreferences.getBoolean(de.garvovio.banking.sepa.PreferenceConstants.SAVE_ACCOUNT_CURRENCY)))
      {
        // Example: a USD account on a foreign payment stores USD. The same account on a domestic
        // transfer stores null unless the tenant preference says to save the account currency, and
        // null is read back as EUR.
        paymentData.setAccountCurrency(Currency.getInstance(originatorAccount.getCurrency()));
      } else
      {
        paymentData.setAccountCurrency(null);
      }
    } else
    {
      // The account currency is left as it was when the account is missing.
      paymentData.setOriginatorIban(null);
      paymentData.setOriginatorBic(null);
    }
    
    if (!newPayment)
    {
      Logger.PaymentField field = isDebit ? Logger.PaymentField.PAYER : Logger.PaymentField.RECIPIENT;
      reportFieldChange(field, paymentData.getRecipient(), recipientName);
    }
    // Each value is reported against the old one before being overwritten, so this order must stay
    // the same for every field below.
    paymentData.setRecipient(recipientName);
    paymentData.setRecipientLei(recipientLei);

    // Report the field changes with a formatted IBAN.
    if (!newPayment)
    {
      // Both sides go through formatIBAN, so the stored compact IBAN and the typed IBAN are
      // compared in the same format and a change in spacing alone is not treated as a change.
      reportFieldChange(Logger.PaymentField.RECIPIENT_IBAN, IbanUtil.formatIBAN(paymentData.getRecipientIban()),
                        IbanUtil.formatIBAN(recipientAccount));
    }

    // Example: "AB12 3456 7890" is stored as "AB1234567890".
    if (recipientAccount != null)
    {
      // Only store the compact form in the database.
      paymentData.setRecipientIban(recipientAccount.replaceAll(" ", "").trim());
    } else
    {
      paymentData.setRecipientIban(null);
    }
    
    if (!newPayment)
    {
      reportFieldChange(Logger.PaymentField.RECIPIENT_BIC, paymentData.getRecipientBic(), recipientBankCode);
    }
    paymentData.setRecipientBic(recipientBankCode);

    // Needs the IBANs just stored above, so it must run after them. Debits never require an
    // originator address.
    boolean isOriginatorAddressMandatory = !isDebit && SepaApi.isOriginatorAddressMandatory(paymentData.getOriginatorIban(), paymentData.getRecipientIban());
    boolean isDebtorAddressMandatory = SepaCountry.isDebtorAddressMandatory(de.garvovio.iban.IbanUtil.getCountryCode(paymentData.getRecipientIban()));
    boolean isRecipientAddressMandatory = isDebit && isDebtorAddressMandatory;
    // Domestic debits drop the originator address completely, foreign payments and credits keep
    // it, and the recipient address is always kept.
    boolean saveOriginatorAddress = isSepaForeign || !isDebit;
    boolean saveRecipientAddress = true;
    boolean saveBankAddress = isSepaForeign;
    
    // Derive the country of the originator and recipient from the IBAN, if mandatory and missing.
    if(isOriginatorAddressMandatory &&
      (originatorCountry == null || originatorCountry.isEmpty()) &&
      IbanUtil.checkIban(paymentData.getOriginatorIban()))
    {
      // Runs only when the address is mandatory, the country is empty and the IBAN passes
      // checkIban. The country then comes from the IBAN, and the field is changed too.
      originatorCountry = IbanUtil.getCountryCode(paymentData.getOriginatorIban());
    }
    // The recipient country is only derived for debits to countries that require a debtor address.
    if(isRecipientAddressMandatory &&
        (recipientCountry == null || recipientCountry.isEmpty()) &&
        IbanUtil.checkIban(paymentData.getRecipientIban()))
      {
        recipientCountry = IbanUtil.getCountryCode(paymentData.getRecipientIban());
      }
    
    if (saveOriginatorAddress)
    {
      // The address-lines argument is always "", so an address built here never has free lines.
      originatorAddress =
        PaymentUtils.getFullAddressData(originatorDept, originatorSubdept, originatorStreet,
          originatorBuildingnumber, originatorBuildingname, originatorFloor, originatorTown,
          originatorPostcode, originatorSubcountry, "", originatorCountry);
      paymentData.setOriginatorAddressData(originatorAddress);
    }
    else
    {
      // Stores null so that an address saved earlier does not stay on a domestic debit.
      paymentData.setOriginatorAddressData(null);
    }
    
    recipientAddress =
      PaymentUtils.getFullAddressData(recipientDept, recipientSubdept, recipientStreet,
        recipientBuildingnumber, recipientBuildingname, recipientFloor, recipientTown,
        recipientPostcode, recipientSubcountry, "", recipientCountry);
    // Unlike the originator address, this is always stored, even when every part is empty.
    paymentData.setRecipientAddressData(recipientAddress);

    // Bank data is only written for foreign payments. Other payments keep whatever bank data
    // paymentData already holds.
    if (saveBankAddress)
    {
      // "bic" means no clearing system. An empty or "bic" value leaves any stored clearing system
      // ID unchanged.
      if(clearingSystem != null && !clearingSystem.isEmpty() && !"bic".equals(clearingSystem))
      {
        paymentData.setRecipientClearingSystemId(clearingSystem);
      }
      if(recipientBank != null && !recipientBank.isEmpty())
      {
        paymentData.setRecipientBankName(recipientBank);
      }
      
      bankAddress = PaymentUtils.getFullAddressData(bankDept, bankSubdept, bankStreet,
        bankBuildingnumber, bankBuildingname, bankFloor, bankTown, bankPostcode, bankSubcountry,
        "", bankCountry);
      paymentData.setRecipientBankAddressData(bankAddress);
    }

    // Two decimal places are used when no currency is set.
    int currencydigits = 2;

    if (!newPayment)
    {
      reportFieldChange(Logger.PaymentField.CURRENCY, paymentData.getCurrency(),
        currency != null ? Currency.getInstance(currency) : null);
    }

    if (currency != null)
    {
      paymentData.setCurrency(Currency.getInstance(currency));
      // Example: EUR and USD give 2 decimal places. A currency without minor units gives 0.
      currencydigits = Currency.getInstance(currency).getDefaultFractionDigits();
    }

    if (!newPayment)
    {
      reportFieldChange(Logger.PaymentField.AMOUNT, paymentData.getAmount(), amount);
    }

    // The amount is cut to the currency's decimal places with DOWN, never rounded up, and the form
    // field is updated too. Example: 10.129 EUR becomes 10.12. The change report above still saw
    // the value before it was cut.
    if (amount != null)
    {
      amount = amount.setScale(currencydigits, RoundingMode.DOWN);
      paymentData.setAmount(amount);
    } else
    {
      paymentData.setAmount(null);
    }


    // A free-text purpose goes to purpose, a structured one to the purpose reference with type
    // code SCOR. The old value is read from the same place before it is overwritten.
    if(!structuredPurpose)
    {
      if (!newPayment)
      {
        reportFieldChange(Logger.PaymentField.PURPOSE, paymentData.getPurpose(), purpose);
      }
      paymentData.setHasStructuredPurpose(false);
      paymentData.setPurpose(purpose);
    }
    else
    {
      if (!newPayment)
      {
        reportFieldChange(Logger.PaymentField.PURPOSE, paymentData.getPurposeReference(), purpose);
      }
      paymentData.setHasStructuredPurpose(true);
      paymentData.setPurposeReferenceTypeCode("SCOR");
      paymentData.setPurposeReference(purpose);
    }

    // A Bundesbank originator IBAN may be saved without an execution date, and the marker date is
    // stored in its place. Any other empty date is stored as null. The change log still reports
    // null instead of the marker.
    if(executionDate == null && originatorAccount != null && de.garvovio.util.PaymentUtils.isBundesbank(originatorAccount.getIban()))
    {
      if(!newPayment)
      {
        reportFieldChange(Logger.PaymentField.EXECUTION_DATE, paymentData.getExecutionDate(), null);
      }
      paymentData.setExecutionDate(NO_EXECUTION_DATE);
    } else
    {
      if(!newPayment)
      {
        reportFieldChange(Logger.PaymentField.EXECUTION_DATE, paymentData.getExecutionDate(), executionDate);
      }
      paymentData.setExecutionDate(executionDate);
    }

    if (!newPayment)
    {
      // A generated message ID is logged as empty, so replacing it with a real reference shows up
      // as a new value instead of a change from an internal ID.
      String oldEndToEndId = paymentData.getEndToEndId();
      // Do not log the technical message ID.
      if (oldEndToEndId != null && oldEndToEndId.startsWith("TempMessageId-"))
      {
        oldEndToEndId = "";
      }
      reportFieldChange(Logger.PaymentField.END_TO_END_REFERENCE, oldEndToEndId, reference);
    }
    paymentData.setEndToEndId(reference);

    // Creditor ID and mandate data are stored without a change report.
    paymentData.setCreditorId(creditorId);
    if (!newPayment)
    {
      Logger.PaymentField field = isDebit ? Logger.PaymentField.ULTIMATE_PAYEE
          : Logger.PaymentField.ULTIMATE_ORIGINATOR;
      reportFieldChange(field, paymentData.getUltimateOriginator(), ultimateOriginator);
    }
    paymentData.setUltimateOriginator(ultimateOriginator);
    if (!newPayment)
    {
      Logger.PaymentField field = isDebit ? Logger.PaymentField.ULTIMATE_PAYER
          : Logger.PaymentField.ULTIMATE_RECIPIENT;
      reportFieldChange(field, paymentData.getUltimateRecipient(), ultimateRecipient);
    }
    paymentData.setUltimateRecipient(ultimateRecipient);
    
    paymentData.setMandateId(mandateReference);
    paymentData.setMandateSignDate(mandateSignDate);

    if (!newPayment)
    {
      reportFieldChange(Logger.PaymentField.PAYMENT_CATEGORY, paymentData.getPaymentCategory(), paymentCategory);
    }
    paymentData.setPaymentCategory(paymentCategory);
    if (!newPayment)
    {
      // An empty purpose code is reported as null, so clearing a missing code is not logged as a
      // change. The empty string itself is still stored.
      reportFieldChange(Logger.PaymentField.PURPOSE_CODE, paymentData.getPurposeCode(), "".equals(purposeCode) ? null : purposeCode);
    }
    paymentData.setPurposeCode(purposeCode);
    
    if (!newPayment)
    {
      reportFieldChange(Logger.PaymentField.INSTRUCTION_PRIORITY, paymentData.getInstructionPriority(), instructionPriority);
    }
    paymentData.setInstructionPriority(instructionPriority);
    
    if (!newPayment)
    {
      reportFieldChange(Logger.PaymentField.SEQUENCE_TYPE, paymentData.getSequenceType(), sequenceType);
    }
    paymentData.setSequenceType(sequenceType);
    
    // If this is a SEPA foreign payment, then this is always a single booking.
    if (isSepaForeign)
    {
      // Foreign payments never carry a debit type and are always shown as a single booking.
      paymentData.setDebitType(null);
      paymentData.setDisplayAsSingleBooking(true);
    }
    else
    {
      paymentData.setDebitType(debitType);
      // The singleBooking field is then also saved as the user's SEPA preference, even for foreign
      // payments, where the payment itself was forced to a single booking.
      paymentData.setDisplayAsSingleBooking(singleBooking);
    }
    // Keep this as a preference for when a new direct debit or raw transfer is created next time.
    new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
            .setValue(de.garvovio.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_AS_SINGLE_BOOKING, singleBooking);
    
    // Service level should be empty when no service level is required
    if (isSepaForeign)
    {
      // Example: "NONE" from the service-level list, or no choice at all, is stored as an empty
      // string.
      if (serviceLevel == null || "NONE".equals(serviceLevel))
      {
        serviceLevel = "";
      }
      paymentData.setServiceLevel(serviceLevel);
    }
    // Special handling for urgent payment to FORCE the service level
    else if (isUrgent)
    {
      // Urgent domestic payments always get URGP and SHAR, whatever the form says.
      paymentData.setServiceLevel(GeneralSEPAExtractor.URGP);
      
      // For urgent payments the charge bearer is forced as well.
      paymentData.setChargeBearer(SEPAFeeType.SHAR.name());
    }
    else if (PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER.equals(getPmtType()))
    {
      // We do not set a service level...
      paymentData.setServiceLevel(null);
    }
    // For Austrian tax payments, the service level is required and mandatory to use.
    else if (Arrays.asList(TaxOfficePaymentForm.getPmtTypes()).contains(getPmtType()))
    {
      // Austrian tax payments store the chosen level, and URGP makes the payment urgent. This
      // happens after the steps that depend on urgency, so it only affects code that reads
      // isUrgent afterwards.
      paymentData.setServiceLevel(serviceLevel);
      
      if (SEPAServiceLevel.URGP.name().equals(serviceLevel))
      {
        isUrgent = true;
      }
    }
    
    // Instant payments always get INST. Foreign ones have it cleared, and other payments keep
    // their stored instrument.
    if (isInstant)
    {
      paymentData.setLocalInstrument(SEPALocalInstrument.INST.name());
    }
    else if (isSepaForeign)
    {
      paymentData.setLocalInstrument(null);
    }
    
    // for foreign payments, the fee type is not hidden
    if (isSepaForeign)
    {
      // Runs after the urgent branch, but urgent and foreign cases are separate there, so this
      // only sets the chosen fee for foreign payments.
      paymentData.setChargeBearer(feeType);
    }
    
    // Cheques for foreign payments
    if (isCheque)
    {
      // Runs last, so the cheque defaults override the charge bearer and service level set above.
      setDefaultSepaPaymentSettingsForCheques();
      // May be null when no cheque data was entered, which clears any stored cheque instruction.
      ChequeInstructionData cheque = getChequeData();
      paymentData.setChequeInstructionData(cheque);
    }
    
    // Wraps the filled data for the payment type. The caller saves it.
    return PaymentHandler.getHandler(paymentData, getPmtType());
  }
  
  @Override
  public boolean isUrgentPmtType(PmtType pmtType)
  {
    return SepaApi.isUrgent(pmtType);
  }

  @Override
  public boolean isCredit()
  {
    return SepaApi.isCreditPmtType(getPmtType());
  }

  /**
   * Debits under mandate administration are checked first, so such a debit counts as MANDATE even
   * if it is foreign. Foreign payments give SEPA_FOREIGN, and everything else gives SEPA.
   */
  @Override
  protected PaymentType getPaymentType(User user)
  {
    if(isDebit)
    {
      if(new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
          .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION))
      {
      return PaymentType.MANDATE;
      }
    }
    if(isSepaForeign)
    {
      return PaymentType.SEPA_FOREIGN;
    }
    return PaymentType.SEPA;
  }

  /**
   * Originators are never looked up by ID for debits under mandate administration, because the
   * mandate supplies them.
   */
  @Override
  protected boolean doLoadOriginatorById(User user)
  {
    boolean useMandate = isDebit
        && new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
            .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);
    return super.doLoadOriginatorById(user) && !useMandate;
  }

  /**
   * Here originatorName holds the originator ID chosen in the drop-down. It is swapped for the
   * stored name and address, and the originator is only found for this tenant and the SEPA type.
   * Example: "-1" gives error.required, "abc" fails to parse and gives error.originatorNotFound,
   * and "17" from another tenant is not found either.
   */
  @Override
  protected Form<? extends PaymentForm> loadSelectedOriginator(Form<? extends PaymentForm> form,
      Tenant tenant)
  {
    // Consider searched value first.
    if (originatorName != null && !originatorName.isEmpty())
    {
      PaymentOriginator paymentOriginator;
      try
      {
        int originatorId = Integer.parseInt(originatorName);
        // Remove invalid ID.
        if(originatorId <= 0)
        {
          return form.withError("originatorName", "error.required");
        }
        paymentOriginator = DB.find(PaymentOriginator.class).where().eq("id", originatorId)
            .eq("tenant", tenant).eq("paymentType", PaymentType.SEPA).setMaxRows(1).findOne();
      } catch(NumberFormatException e)
      {
        paymentOriginator = null;
      }
      if(paymentOriginator == null)
      {
        return form.withError("originatorName", "error.originatorNotFound");
      } else
      {
        // Fill the fields with the entry of the database.
        originatorName = paymentOriginator.getName();
        // Debits take the creditor ID and credits take the address, matching what loadJsParameters
        // sends for each. A read failure is only logged, so the form goes on with the name alone.
        SepaOriginatorData sepaOriginator = new SepaOriginatorData();
        try
        {
          sepaOriginator.setPaymentOriginator(paymentOriginator);
          if(isDebit)
          {
            creditorId = sepaOriginator.getCreditorId();
          }
          if(!isDebit)
          {
            originatorAddress = sepaOriginator.getAddress();
            setOriginatorAddress(originatorAddress);
          }
        } catch(IOException e)
        {
          BLLoggerPlay.warning("Failed to load SEPA originator!", e);
        }
      }
    } else
    {
      // Nothing was searched or ever selected. This is not allowed because we have to show the fields
      // in an uninitialized state to signal the "unrecorded" user that an originator needs to be selected
      // or entered.
      return form.withError("originatorName", "error.required");
    }
    return form;
  }

  @Override
  protected Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form,
      User user, Tenant tenant)
  {
    // Consider searched value first.
    if(recipientName != null && !recipientName.isEmpty())
    {
      // Recipients are first looked up by display name and then by plain name. Under mandate
      // administration a debit looks up the mandate field among mandates only.
      boolean useMandates = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
          .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);

      // Mandates are always searched for domestic payments. Plain SEPA recipients are added except
      // for debits under mandate administration, and foreign payments search only foreign
      // recipients.
      List<PaymentType> paymentTypes = new ArrayList<>();
      String paymentRecipientDisplayName;
      String fieldName;
      if(isSepaForeign)
      {
        paymentTypes.add(PaymentType.SEPA_FOREIGN);
        paymentRecipientDisplayName = recipientName;
        fieldName = "recipientName";
      } else
      {
        paymentTypes.add(PaymentType.MANDATE);
        if(!isCredit() && useMandates)
        {
          paymentRecipientDisplayName = mandate;
          fieldName = "mandate";
        } else
        {
          paymentTypes.add(PaymentType.SEPA);
          paymentRecipientDisplayName = recipientName;
          fieldName = "recipientName";
        }
      }
      PaymentRecipient paymentRecipient =
          PaymentRecipient.findRecipientByDisplayName(paymentTypes, paymentRecipientDisplayName, tenant);
      // A name lookup matching more than one recipient gives an ambiguity error instead of picking
      // one. Exactly one match is taken.
      if(paymentRecipient == null)
      {
        // Maybe the recipient was not defined with displayName, try via name instead.
        List<PaymentRecipient> paymentRecipients =
            PaymentRecipient.findRecipientByName(paymentTypes, paymentRecipientDisplayName, tenant);
        if(paymentRecipients.size() == 1)
        {
          // List.getFirst needs Java 21 or later.
          paymentRecipient = paymentRecipients.getFirst();
        } else if(paymentRecipients.size() > 1)
        {
          return form.withError(fieldName, "error.ambiguous");
        }
      }
      if(paymentRecipient == null)
      {
        return form.withError(fieldName, "error.recipientNotFound");
      } else
      {
        // Fill the fields with the entry of the database.
        recipientName = paymentRecipient.getName();
        // The stored name, account and BIC replace the typed values, so what is saved is the
        // stored recipient's data.
        recipientAccount = paymentRecipient.getAccountNumber();
        recipientBankCode = paymentRecipient.getBankCode();
        
        // Debits also take the mandate reference, the sign date and the LEI. For mandate
        // recipients under mandate administration they take the creditor name and ID too, which
        // overwrites the originator.
        if(isDebit)
        {
          // Some fields are also relevant for direct debits only
          mandateReference = paymentRecipient.getSepaMandateId();
          try
          {
            if (paymentRecipient.getPaymentType() == PaymentType.SEPA)
            {
              SepaRecipientData sepaRecipientData = new SepaRecipientData();
              sepaRecipientData.setPaymentRecipient(paymentRecipient);
              mandateSignDate = sepaRecipientData.getMandateSignDate();
              recipientLei = sepaRecipientData.getLeiNumber();
            }
            else if(paymentRecipient.getPaymentType() == PaymentType.MANDATE)
            {
              SepaMandateData sepaMandateData = new SepaMandateData();
              sepaMandateData.setPaymentRecipient(paymentRecipient);
              mandateSignDate = sepaMandateData.getMandateSignDate();
              recipientLei = sepaMandateData.getLeiNumber();
              if(useMandates)
              {
                originatorName = sepaMandateData.getCreditor();
                creditorId = sepaMandateData.getCreditorId();
              }
            }
          } catch(IOException e)
          {
            // A read failure is logged and the values already filled above are kept, so validation
            // then reports whatever is still missing.
            BLLoggerPlay.warning("Failed to load SEPA recipient!", e);
          }
        } else
        {
          // Credits only need the LEI from the stored recipient data.
          try
          {
            if (paymentRecipient.getPaymentType() == PaymentType.SEPA)
            {
              SepaRecipientData sepaRecipientData = new SepaRecipientData();
              sepaRecipientData.setPaymentRecipient(paymentRecipient);
              recipientLei = sepaRecipientData.getLeiNumber();
            }
            else if(paymentRecipient.getPaymentType() == PaymentType.MANDATE)
            {
              SepaMandateData sepaMandateData = new SepaMandateData();
              sepaMandateData.setPaymentRecipient(paymentRecipient);
              recipientLei = sepaMandateData.getLeiNumber();
            }
          } catch(IOException e)
          {
            BLLoggerPlay.warning("Failed to load SEPA recipient!", e);
          }
        }
      }
    } else
    {
      // Nothing was searched or ever selected. This is not allowed because we have to show the fields
      // in an uninitialized state to signal the "unrecorded" user that a recipient needs to be selected.
      return form.withError("recipientName", "error.required");
    }
    return form;
  }

  @Override
  protected Form<? extends PaymentForm> internalValidate(Form<? extends PaymentForm> form,
      Messages messages, FormFactory formFactory, User user, Map<String, String> flashMap)
  {
    // Runs the subclass checks first, then adds errors for the shared SEPA rules. Every check
    // keeps going after an error, so the user sees all problems at once. Several checks also
    // change fields (execution date, service level, purpose, IBAN, BIC, amount), and reloadForm
    // copies such changes into the returned form.
    form = validateSEPASpecialisation(form, formFactory, messages);
    // May be null when the account was deleted or never chosen, and most checks below then skip
    // the rules that need the account.
    Account account = DB.find(Account.class, originatorAccountId);
    
    DatabasePreferenceStore sepaPreferenceStore = new DatabasePreferenceStore(
        Preference.ApplicationId.SEPA, user);
    boolean urgentAllowsIbanOnly = sepaPreferenceStore
      .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.URGENT_PAYMENT_ALLOWS_IBAN_ONLY);
    boolean isPurposeInISOFormat = sepaPreferenceStore
        .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_ONLY_ISO11649_CREDTIOR_REFERENCES);
    boolean sepaExtendedCheck = sepaPreferenceStore
          .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.EXTENDED_FILE_CHECK);
    boolean allowUKTransferWithoutOrigAddress = sepaPreferenceStore
            .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_UK_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS);
    boolean allowSwissTransferWithoutOriginatorAddress = sepaPreferenceStore
            .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_CH_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS);
    boolean allowSwissTransferWithoutRecipientAddress = sepaPreferenceStore
            .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_CH_TRANSFER_WITHOUT_RECIPIENT_ADDRESS);
    
    // Urgent payments need an originator BIC unless the preference allows IBAN only. An account
    // without a BIC then gets the cross-border message.
    if(isUrgent && !urgentAllowsIbanOnly && account != null && (account.getBic() == null || account.getBic().isEmpty()))
    {
      form = form.withError("originatorAccountId", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bicMandatoryForCrossBorder"));
    }
    
    // Periodic payments and templates skip the date checks, and an empty date there takes the
    // first execution date instead.
    if(getPaymentContextType() != PaymentContextType.PERIODIC_PAYMENT &&
        getPaymentContextType() != PaymentContextType.PAYMENT_TEMPLATE)
    {
      // An empty date is allowed only for Bundesbank originator IBANs, or when no account is
      // known.
      if(executionDate == null &&  account != null && !de.garvovio.util.PaymentUtils.isBundesbank(account.getIban()))
      {
        form = form.withError("executionDate", messages.at("error.required"));
      } else if(executionDate != null && account != null)
      {
        // Update the execution date if it collides with preferences...
        boolean reloadForm = false;
        Calendar cal = DateUtils.getCurrentCalendarWithoutTimeStamp();
        PaymentProperties paymentProperties = PaymentProperties.findForBank(account.getBank());
        // Debits are checked against the SEPA rules for this debit and sequence type. A date that
        // is too early is moved to the earliest valid date, and the user gets an error explaining
        // the change.
        if(isDebit)
        {
          // bank and pmtType are the inherited fields of the form, not the account's bank.
          GeneralSEPAWriter.Version sepaVersion = SepaSchemeHandler.getSepaVersion(bank, pmtType);
          int leadTime = SepaApi.getLeadTimeForDebits(paymentProperties);
          
          if (SEPAUtil.isExecutionDateTooOld(sepaVersion, false, debitType, sequenceType, executionDate, leadTime))
          {
            executionDate = SEPAUtil.getValidExecutionDate(sepaVersion, false, debitType, sequenceType, executionDate, leadTime);
            form = form.withError("executionDate", messages.at("sepapayment.error.debitexecutiondateadjusted"));
            reloadForm = true;
          }
        } else if(executionDate.before(cal.getTime()))
        {
          // Example: a credit transfer dated yesterday is moved to today and flagged, so the form
          // is shown again with the new date.
          executionDate = cal.getTime();
          form = form.withError("executionDate", BankingApiMessages.getString(messages.lang()
              .locale(), "GeneralMessages.executionDateUpdated"));
          reloadForm = true;
        }
        // Ensure the execution date is not too advanced, if the preferences do apply to do so.
        if(paymentProperties.getSepaMaxExecDate() > 0)
        {
          // cal still holds today, because only the debit branch moved executionDate and cal
          // itself was not changed. Example: with a limit of 30 days, a date 45 days ahead becomes
          // today plus 30.
          cal.add(Calendar.DAY_OF_MONTH, paymentProperties.getSepaMaxExecDate());
          if(executionDate.after(cal.getTime()))
          {
            executionDate = cal.getTime();
            form = form.withError("executionDate",
                    messages.at("payment.error.executiondatefutureadjusted"));
            reloadForm = true;
          }
        }
        // Rebuilds the form once after any date change, so the changed date is what the user sees
        // next to the error.
        if(reloadForm)
        {
          form = reloadForm(form, formFactory);
        }
      }
    } else if(executionDate == null)
    {
      // Without an execution date, fall back to the first execution.
      executionDate = firstExecution;
    }

    // Names must match the SEPA character set and be at most 70 characters. An empty name is an
    // error.
    if (originatorName != null && !originatorName.isEmpty())
    {
      if (!RegularExpressions.SEPA_GUI.matches(originatorName) || originatorName.length() > 70)
      {
        form = form.withError("originatorName", messages.at("error.invalid"));
      }
    } else
    {
      form = form.withError("originatorName", messages.at("error.required"));
    }
    if (ultimateOriginator != null && !ultimateOriginator.isEmpty())
    {
      if (!RegularExpressions.SEPA_GUI.matches(ultimateOriginator) || ultimateOriginator.length() > 70)
      {
        form = form.withError("ultimateOriginator", messages.at("error.invalid"));
      }
    }

    // Rebuilt from the parts here so that later code reading originatorAddress sees the values
    // being checked.
    originatorAddress = getOriginatorAddress();
    form = checkAddressDataLength(form, messages, "originator", originatorDept, originatorSubdept, originatorStreet, originatorBuildingnumber, originatorBuildingname,
      originatorFloor, originatorTown, originatorPostcode, originatorSubcountry);
    // Falls back to the typed IBAN string when no account was found.
    String originatorIban = account != null ? account.getIban() : originatorAccount;
    // The extended check applies only to domestic credit transfers and not to the three Austrian
    // special types. Swiss and Liechtenstein IBANs always need an originator country, unless the
    // Swiss preference allows it to be missing.
    if (sepaExtendedCheck && !isDebit && !isSepaForeign &&
        getPmtType() != PmtType.AUSTRIAN_TAX_PAYMENT && 
        getPmtType() != PmtType.AUSTRIAN_URGENT_TAX_PAYMENT &&
        getPmtType() != PmtType.AUSTRIAN_POSTBAR_PAYMENT)
    {
      if(!allowSwissTransferWithoutOriginatorAddress && IbanUtil.isSwissOrLiechtensteinIban(originatorIban))
      {
        // Always mandatory for Swiss IBANs
        if(originatorCountry == null || originatorCountry.isEmpty())
        {
          form = form.withError("originatorCountry", messages.at("general.mandatoryfield"));
        }
      }
      else if (SepaApi.isOriginatorAddressMandatory(originatorIban, recipientAccount))
      {
        // The country is only required when the recipient IBAN has a country code and the UK
        // preference does not allow a missing address.
        String recipientCountryCode = de.garvovio.iban.IbanUtil.getCountryCode(recipientAccount);
        if(recipientCountryCode != null &&
          !allowUKTransferWithoutOrigAddress &&
          (originatorCountry == null || originatorCountry.isEmpty()))
        {
          form = form.withError("originatorCountry",
              messages.at("general.mandatoryfield"));
        }
      }
    }
    
    // Cheques always end up with NURG. An error is only raised when another non-empty level had
    // been chosen.
    if(isCheque)
    {
      // Service level must  have the value NURG (non urgent payments)
      
      if (serviceLevel != null && !GeneralSEPAExtractor.NURG.equals(serviceLevel))
      {
        serviceLevel = GeneralSEPAExtractor.NURG;
        form = form.withGlobalError(messages.at("sepapayment.error.chk.servicelevel"));
      }
      else 
      {
        serviceLevel = GeneralSEPAExtractor.NURG;
      }
    }
    // Extra cross-checks for SEPA foreign payments.
    else if (isSepaForeign)
    {
      // An account counts as Swiss when its bank is Swiss or its IBAN is Swiss or from
      // Liechtenstein.
      boolean isSwissAccount = false;
      if(account != null)
      {
        BankSettings bank = account.getBank();
        isSwissAccount = (bank != null && bank.isSwissBank())
            || IbanUtil.isSwissOrLiechtensteinIban(account.getIban());
      }

      // NURG is refused for Swiss accounts and PRPT for all others. Any other level passes.
      if(SEPAServiceLevel.NURG.name().equals(serviceLevel) && isSwissAccount)
      {
        form = form.withError("serviceLevel", messages.at("sepapayment.error.serviceLevel.notForSwiss", "NURG"));
      }
      else if(SEPAServiceLevel.PRPT.name().equals(serviceLevel) && !isSwissAccount)
      {
        form = form.withError("serviceLevel", messages.at("sepapayment.error.serviceLevel.onlyForSwiss", "PRPT"));
      }
    }
    
    // Built before the cheque check, so a non-cheque form that still holds cheque data is caught
    // below.
    ChequeInstructionData cheque = getChequeData();
    if(isCheque)
    {
      if (cheque != null && cheque.getDeliveryMethod() != null)
      {
        // Check that there are VALUES for the originator's town and country
        if ("MLDB".equals(cheque.getDeliveryMethod()) || "CRDB".equals(cheque.getDeliveryMethod())
            || "RGDB".equals(cheque.getDeliveryMethod()))
        {
          // An error is raised only when both town and country are empty, and for these three
          // delivery methods only.
          if((originatorTown == null || originatorTown.isEmpty()) &&
            (originatorCountry == null || originatorCountry.isEmpty()))
          {
            form = form.withError("originatorTown", messages.at("sepapayment.error.chk.missingoriginatoraddress"));
            form = form.withError("originatorCountry", messages.at("sepapayment.error.chk.missingoriginatoraddress"));
          }
        }
      }
      
      //
      // Delivery address checks for cheque payments.
      //
      form = checkAddressDataLength(form, messages, "delivery", deliveryDept, deliverySubdept,
                                  deliveryStreet, deliveryBuildingnumber, deliveryBuildingname,
                                  deliveryFloor, deliveryTown, deliveryPostcode, deliverySubcountry);
      boolean name = deliveryName != null && !deliveryName.isEmpty();
      boolean country = deliveryCountry != null && !deliveryCountry.isEmpty();
      boolean town = deliveryTown != null && !deliveryTown.isEmpty();
      // A delivery name needs a town or a country, and a town or country needs a name. Example: a
      // name with a town passes, a name alone fails, and a country without a name fails.
      if ((name && !country && !town) || (!name && (country || town)))
      {
        form = form.withError("deliveryName", messages.at("sepapayment.error.recipientaddressneeded"));
        form = form.withError("deliveryTown", messages.at("sepapayment.error.recipientaddressneeded"));
        form = form.withError("deliveryCountry", messages.at("sepapayment.error.recipientaddressneeded"));
      }
    }
    else if (cheque != null)
    {
      // Not a cheque payment, hence reset cheque payment data.
      deliveryMethod = null;
      // Clears the delivery data left over on a non-cheque form and raises a global error, so the
      // user sees that it was dropped.
      deliveryName = null;
      deliveryDept = null;
      deliverySubdept = null;
      deliveryStreet = null;
      deliveryBuildingnumber = null;
      deliveryBuildingname = null;
      deliveryFloor = null;
      deliveryTown = null;
      deliveryPostcode = null;
      deliverySubcountry = null;
      deliveryCountry = null;
      
      form = form.withGlobalError(messages.at("sepapayment.error.resetchequeData"));
    }

    // Recipient names are limited to the SEPA character set and 70 characters, and an empty name
    // is an error.
    if (recipientName != null && !recipientName.isEmpty())
    {
      if (RegularExpressions.SEPA_GUI.matches(recipientName) && recipientName.length() <= 70)
      {
        // A new mandate is refused when a mandate with the same name and compact IBAN already
        // exists in any of the user's tenants. The BIC is not part of the comparison.
        if (createNewMandate && this.recipientAccount != null)
        {
          PaymentRecipient mandate =
              PaymentRecipient.findRecipientByAccountInfo(
                  Collections.singletonList(PaymentType.MANDATE), this.recipientName,
                  this.recipientAccount.replaceAll(" ", ""), null, user.getTenants());
          if (mandate != null)
          {
            form = form.withError("recipientName", messages.at("sepapayment.mandate.exists"));
          }
        }
      } else
      {
        form = form.withError("recipientName", messages.at("error.invalid"));
      }
    } else
    {
      form = form.withError("recipientName", messages.at("error.required"));
    }
    // Checked like the recipient name. For cheques a valid value is still removed, with a global
    // error to tell the user.
    if (ultimateRecipient != null && !ultimateRecipient.isEmpty())
    {
      if (RegularExpressions.SEPA_GUI.matches(ultimateRecipient) && ultimateRecipient.length() <= 70)
      {
        // Cheque payments do not have ultimate recipients!
        if(isCheque)
        {
          ultimateRecipient = null;
          form = form.withGlobalError(messages.at("sepapayment.error.chk.resetultimaterecipient"));
        }
      } else
      {
        form = form.withError("ultimateRecipient", messages.at("error.invalid"));
      }
    }
    
    form = checkAddressDataLength(form, messages, "recipient", recipientDept, recipientSubdept,
            recipientStreet, recipientBuildingnumber, recipientBuildingname,
            recipientFloor, recipientTown, recipientPostcode, recipientSubcountry);
    
    // The LEI is only checked when given, against its own pattern.
    if (recipientLei != null && !recipientLei.isEmpty())
    {
      if (!RegularExpressions.SEPA_LEI.matches(recipientLei))
      {
        form = form.withError("recipientLei", messages.at("error.invalid"));
      }
    }
    
    // The extended check for the recipient country applies only to domestic payments other than
    // the Austrian special types.
    if(sepaExtendedCheck && !isSepaForeign && 
            getPmtType() != PmtType.AUSTRIAN_TAX_PAYMENT && 
            getPmtType() != PmtType.AUSTRIAN_URGENT_TAX_PAYMENT &&
            getPmtType() != PmtType.AUSTRIAN_POSTBAR_PAYMENT)
    {
      // Debit recipients need a country when the IBAN's country requires a debtor address.
      if (isDebit)
      {
        String recipientCountryCode = de.garvovio.iban.IbanUtil.getCountryCode(recipientAccount);
        
        if(recipientCountryCode != null && 
                SepaCountry.isDebtorAddressMandatory(recipientCountryCode) && 
                (recipientCountry == null || recipientCountry.isEmpty()))
        {
          form = form.withError("recipientCountry", messages.at("general.mandatoryfield"));
        }
      } else if (!isUrgent && 
          !allowSwissTransferWithoutRecipientAddress && 
          IbanUtil.isSwissOrLiechtensteinIban(originatorIban))
      {
        if(recipientCountry == null || recipientCountry.isEmpty())
        {
          form = form.withError("recipientCountry", messages.at("general.mandatoryfield"));
        }
      }
    }
    
    // isTownMandatoryInStructuredAddress can be overridden, so a subclass may drop the town rule
    // for cheques. The country is always required.
    if (isCheque)
    {
      if (isTownMandatoryInStructuredAddress() && (recipientTown == null || recipientTown.isEmpty()))
      {
        form = form.withError("recipientTown", messages.at("error.required"));
      }
      
      // Cheques require the recipient's country.
      if((recipientCountry == null || recipientCountry.isEmpty()))
      {
        form = form.withError("recipientCountry", messages.at("error.required"));
      }
    }
    
    // A country value longer than 70 characters or outside the SEPA character set is rejected for
    // every payment type.
    if(recipientCountry != null &&
       (recipientCountry.length() > 70
        || !RegularExpressions.SEPA_GUI.matches(recipientCountry)))
    {
      form = form.withError("recipientCountry", messages.at("error.invalid"));
    }

    // prevent invalid creditor id from being saved
    if (isDebit)
    {
      // The creditor ID is required for debits and must pass SEPAUtil.checkCreditorId, unless a
      // preference allows invalid IDs.
      if (creditorId != null && !creditorId.isEmpty())
      {
        if (!sepaPreferenceStore
            .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_INVALID_CREDITOR_ID)
            && !SEPAUtil.checkCreditorId(creditorId))
        {
          form = form.withError("creditorId", messages.at("error.invalid"));
        }
      } else
      {
        form = form.withError("creditorId", messages.at("error.required"));
      }
      // Mandate references must match the restricted identification pattern, and an empty one is
      // an error.
      if (mandateReference != null && !mandateReference.isEmpty())
      {
        if (!RegularExpressions.SEPA_RESTRICTED_IDENTIFICATION_1.matches(mandateReference))
        {
          form = form.withError("mandateReference", messages.at("error.invalid"));
        }
      } else
      {
        form = form.withError("mandateReference", messages.at("error.required"));
      }
      // The sign date may not be after now. A date later today counts as the future, because new
      // Date() includes the time.
      if(mandateSignDate == null)
      {
        form = form.withError("mandateSignDate", messages.at("error.required"));
      }
      else if(mandateSignDate.compareTo(new Date()) > 0)
      {
        form = form.withError("mandateSignDate", messages.at("sepapayment.error.mandatesigndateinfuture"));
      }
    }
    
    // Cheques must not carry an account or BIC. They get errors instead of silent removal.
    if(isCheque)
    {
      // Cheque payments must not carry a recipient account or BIC.
      if (recipientAccount != null && !recipientAccount.isEmpty())
      {
        form = form.withError("recipientAccount", messages.at("sepapayment.error.chk.resetrecipientaccount"));
      }
      if (recipientBankCode != null && !recipientBankCode.isEmpty())
      {
        form = form.withError("recipientBankCode", messages.at("sepapayment.error.chk.resetrecipientbankcode"));
      }
    }
    else
    {
      // With this preference the IBAN and BIC directory checks are skipped, but the rule that an
      // account is required still applies.
      boolean allowInvalidBankConnections = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
              .getBoolean(PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION);
      
      // Spaces are removed before the checks, and the field keeps the compact form.
      if (recipientAccount != null && !recipientAccount.isEmpty())
      {
        recipientAccount = recipientAccount.replaceAll(" ", "").trim();
      }
      if (recipientBankCode != null && !recipientBankCode.isEmpty())
      {
        recipientBankCode = recipientBankCode.replaceAll(" ", "").trim();
      }
      if (recipientAccount != null && !recipientAccount.isEmpty())
      {
        // SEPA transfers, urgent transfers, salaries and confidential transfers always use IBANs
        if (!isSepaForeign && !allowInvalidBankConnections)
        {
          // Example: an IBAN that passes checkIban but starts with a non-SEPA country code gets
          // ibaninvalidcountry. One that fails checkIban gets error.invalid.
          if (!IbanUtil.checkIban(recipientAccount))
          {
            form = form.withError("recipientAccount", messages.at("error.invalid"));
          } else if (!SepaCountry.isSepaCountry(recipientAccount.substring(0, 2)))
          {
            form = form.withError("recipientAccount", messages.at("sepapayment.error.ibaninvalidcountry"));
          }
        }
      } else
      {
        form = form.withError("recipientAccount", messages.at("error.required"));
      }
      if (recipientBankCode != null && !recipientBankCode.isEmpty())
      {
        // For domestic payments the checks run in order: BIC format, then support for the service
        // chosen by getService, then an SCL directory lookup. An unknown SCL entry only adds a
        // flash warning, not an error. Foreign payments skip all three checks.
        if (!RegularExpressions.BIC.matches(recipientBankCode)
            && !isSepaForeign)
        {
          form = form.withError("recipientBankCode", messages.at("error.invalid"));
        } else if (!allowInvalidBankConnections
            && !BicLoader.getInstance().isBicSupported(recipientBankCode, getService())
            && !isSepaForeign)
        {
          form = form.withError("recipientBankCode", BankingApiMessages.getString(messages.lang().locale(),
            "GeneralMessages.sclBicNotSupported", BicLoader.getDisplayNameForService(getService()), recipientBankCode));
        } else if (sepaPreferenceStore
            .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.SCL_CHECK)
            && SclDirectory.getForBIC(recipientBankCode) == null
            && !isSepaForeign)
        {
          // Do not perform the check for SWIFT BICs.
          Utils.addToFlash(flashMap, "warning", messages.at("sepapayment.error.bicunknown", recipientBankCode));
        }
      } else
      {
        // Without a BIC, foreign payments fail. Urgent payments fail unless IBAN only is allowed,
        // and so does any IBAN whose country does not allow IBAN only. The length check keeps
        // substring from failing on one-character input.
        if (isSepaForeign)
        {
          // BIC is mandatory for foreign payments
          form = form.withError("recipientBankCode", messages.at("error.required"));
        } else if ((isUrgent && !urgentAllowsIbanOnly) ||
          (recipientAccount != null && recipientAccount.length() > 1 && 
            !SepaCountry.isIbanOnlyAllowed(recipientAccount.substring(0, 2))))
        {
          form = form.withError("recipientBankCode", 
            BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bicMandatoryForCrossBorder"));
        }
      }
      
      // Bank address lengths are only checked for foreign payments.
      if(isSepaForeign)
      {
        bankAddress = getBankAddress();
        form = checkAddressDataLength(form, messages, "bank", bankDept, bankSubdept,
          bankStreet, bankBuildingnumber, bankBuildingname, bankFloor,
          bankTown, bankPostcode, bankSubcountry);
      }
    }
    // Check if the upper limit of a SEPA payment has been breached.
    if (amount != null && SEPAUtil.SEPA_PAYMENT_MAX_AMOUNT.compareTo(amount) < 0)
    {
      // Compares against SEPAUtil.SEPA_PAYMENT_MAX_AMOUNT whatever the currency.
      form = form.withError("amount",
        BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.amountLimitExceeded",
          SEPAUtil.SEPA_PAYMENT_MAX_AMOUNT));
    }
    // Foreign amounts are cut to the currency's decimal places already here, so the user sees the
    // cut value if the form is shown again.
    if (isSepaForeign && currency != null && amount != null)
    {
      amount = amount.setScale(Currency.getInstance(currency).getDefaultFractionDigits(), RoundingMode.DOWN);
    }
    // When purposes are mandatory, the three-line layout requires only the first line, and
    // otherwise the single purpose field.
    if (Branding.getBranding().isPurposeMandatory())
    {
      if (Branding.getBranding().doSEPAThreeLinesPurpose())
      {
        if(purpose1 == null || purpose1.isEmpty())
        {
          form = form.withError("purpose1", messages.at("error.required"));
        }
      }
      else
      {
        if (purpose == null || purpose.isEmpty())
        {
          form = form.withError("purpose", messages.at("error.required"));
        }
      }
    }
    // The lines are trimmed, with null treated as empty, then checked one by one and joined into
    // purpose at fixed positions. Example: "Invoice 1" and "Ref 7" give "Invoice 1", padding to
    // position 35, then "Ref 7", 40 characters in all. An empty second line with a third line
    // still pads to 70.
    if(Branding.getBranding().doSEPAThreeLinesPurpose())
    {
      purpose1 = StringUtils.checkNullAndTrim(purpose1);
      purpose2 = StringUtils.checkNullAndTrim(purpose2);
      purpose3 = StringUtils.checkNullAndTrim(purpose3);

      // The character check comes first, so an overly long line with bad characters only reports
      // the characters.
      if(!purpose1.isEmpty())
      {
        if(!RegularExpressions.SEPA_GUI.matches(purpose1))
        {
          form = form.withError("purpose1", messages.at("payment.error.invalidcharacter"));
        } else if(purpose1.length() > 35)
        {
          form = form.withError("purpose1",
              messages.at("payment.error.length", 35));
        }
      }
      if(!purpose2.isEmpty())
      {
        if(!RegularExpressions.SEPA_GUI.matches(purpose2))
        {
          form = form.withError("purpose2", messages.at("payment.error.invalidcharacter"));
        } else if(purpose2.length() > 35)
        {
          form = form.withError("purpose2",
              messages.at("payment.error.length", 35));
        }
      }
      if(!purpose3.isEmpty())
      {
        if(!RegularExpressions.SEPA_GUI.matches(purpose3))
        {
          form = form.withError("purpose3", messages.at("payment.error.invalidcharacter"));
        } else if(purpose3.length() > 35)
        {
          form = form.withError("purpose3",
              messages.at("payment.error.length", 35));
        }
      }
      StringBuilder sb = new StringBuilder();
      sb.append(purpose1);
      // With only purpose1 no padding is added. Trailing spaces inside each slot are dropped again
      // by trim when loadPaymentDataInfo splits the text.
      if(!purpose2.isEmpty() || !purpose3.isEmpty())
      {
        while(sb.length() < 35)
        {
          sb.append(" ");
        }
        sb.append(purpose2);
        if(!purpose3.isEmpty())
        {
          while(sb.length() < 70)
          {
            sb.append(" ");
          }
          sb.append(purpose3);
        }
      }
      purpose = sb.toString();
    }
    // Structured references may be at most 35 characters and, when the preference asks for it,
    // must be valid ISO 11649 references. Free text may have 140 characters from the SEPA
    // character set.
    if (purpose != null && !purpose.isEmpty())
    {
        if (structuredPurpose)
        {
          if(isPurposeInISOFormat && !de.garvovio.util.PaymentUtils.isISO11649CreditorReference(purpose))
          {
            form = form.withError("purpose", messages.at("sepapayment.paymentreference.notISO"));  
          } else if(purpose.length() > 35)
          {
            form = form.withError("purpose", messages.at("payment.error.length", 35));
          }
        } else
        {
          if(!RegularExpressions.SEPA_GUI.matches(purpose))
          {
            form = form.withError("purpose", messages.at("payment.error.invalidcharacter"));
          } else if(purpose.length() > 140)
          {
            form = form.withError("purpose", messages.at("payment.error.length", 140));
          }
        }
    }
    
    // Purpose codes are not checked for urgent Austrian tax payments.
    if (PmtType.AUSTRIAN_URGENT_TAX_PAYMENT != getPmtType())
    {
      if (purposeCode != null && !purposeCode.isEmpty())
      {
        // The list of valid purpose codes gets reconfigured dependent on the urgent flag
        // of the credit transfer.
        String[] purposeCodes;
        // Both lists are fetched, but only urgent payments are checked. An unknown code on a
        // non-urgent payment is kept.
        if (isUrgent)
        {
          purposeCodes = SEPAPurposeCode.getUrgentPaymentPurposeCodes(true);
        } else
        {
          purposeCodes = SEPAPurposeCode.getPurposeCodes(true);
        }
        // Validate the purpose code for urgent transfers.
        if (isUrgent && Arrays.binarySearch(purposeCodes, purposeCode) < 0)
        {
          // An invalid code is cleared and an error is raised, so the user sees the code was
          // removed. Arrays.binarySearch only finds codes in a sorted array.
          purposeCode = null;
          form = form.withError("purposeCode", messages.at("sepapayment.error.resetpurposecode"));
        }
      }
    }
    
    if (instructionPriority != null && !instructionPriority.isEmpty())
    {
      // Debits may not carry an instruction priority, and credits only supported ones. A rejected
      // value is cleared.
      if ((isDebit || !SEPAInstructionPriority.isSupported(instructionPriority)))
      {
        instructionPriority = null;
        form = form.withError("instructionPriority", messages.at("error.invalid"));
      }
    }
    
    if (paymentCategory != null && !paymentCategory.isEmpty())
    {
      // The list of valid payment categories gets reconfigured dependent on the urgent flag
      // of the credit transfer.
      String[] paymentCategories;
      // As with purpose codes, only urgent payments are checked against their list, and an invalid
      // category is cleared.
      if (isUrgent)
      {
        paymentCategories = SEPAPaymentCategory.getUrgentPaymentCategories(true);
      } else
      {
        paymentCategories = SEPAPaymentCategory.getPaymentCategories(true);
      }
      // Validate the payment category for urgent transfers.
      if (isUrgent && Arrays.binarySearch(paymentCategories, paymentCategory) < 0)
      {
        paymentCategory = null;
        form = form.withError("paymentCategory", messages.at("sepapayment.error.resetpaymentcategory"));
      }
    }
    if (reference != null && !reference.isEmpty())
    {
      // The end-to-end reference uses the same restricted pattern as mandate references.
      if (!RegularExpressions.SEPA_RESTRICTED_IDENTIFICATION_1.matches(reference))
      {
        form = form.withError("reference", messages.at("error.invalid"));
      }
    }

    return form;
  }
  
  /**
   * Each check reassigns form, because withError gives back the form with the error added. The
   * caller must keep the returned form.
   */
  private Form<? extends PaymentForm> checkAddressDataLength(Form<? extends PaymentForm> form, Messages messages, String prefix,
    String dept, String subdept, String street, String buildingnumber, String buildingname,
    String floor, String town, String postcode, String subcountry)
  {
    // Limits are 70 characters for department, sub-department, street and floor, 16 for building
    // number and postcode, and 35 for building name, town and subdivision. An error goes to the
    // field named by the prefix and the part, such as recipientStreet.
    if (dept != null && dept.length() > 70)
    {
      form = form.withError(prefix + "Dept", messages.at("error.invalid"));
    }
    if (subdept != null && subdept.length() > 70)
    {
      form = form.withError(prefix + "Subdept", messages.at("error.invalid"));
    }
    if (street != null && street.length() > 70)
    {
      form = form.withError(prefix + "Street", messages.at("error.invalid"));
    }
    if (buildingnumber != null && buildingnumber.length() > 16)
    {
      form = form.withError(prefix + "Buildingnumber", messages.at("error.invalid"));
    }
    if (buildingname != null && buildingname.length() > 35)
    {
      form = form.withError(prefix + "Buildingname", messages.at("error.invalid"));
    }
    if (floor != null && floor.length() > 70)
    {
      form = form.withError(prefix + "Floor", messages.at("error.invalid"));
    }
    if (town != null && town.length() > 35)
    {
      form = form.withError(prefix + "Town", messages.at("error.invalid"));
    }
    if (postcode != null && postcode.length() > 16)
    {
      form = form.withError(prefix + "Postcode", messages.at("error.invalid"));
    }
    if (subcountry != null && subcountry.length() > 35)
    {
      form = form.withError(prefix + "Subcountry", messages.at("error.invalid"));
    }
    return form;
  }

  @Override
  protected void internalRecipientHandling(User user, PaymentHandler<?> payment, Tenant tenant)
      throws PaymentException
  {
    // Only debits under mandate administration save a recipient here, as a mandate through the
    // handler. The last argument is false when createNewMandate is set. An IO failure becomes a
    // PaymentException.
    if(!isCredit() && new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
        .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION))
    {
      try
      {
        RecipientData recipient = payment.buildRecipient(false, null, getPaymentType(user), tenant, user.getTenants(), !createNewMandate);
        if(recipient != null)
        {
          // The mandate is saved with four-eyes approval when the user's recipient recording
          // preference asks for it.
          recipient.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
        }
      } catch(IOException e)
      {
        throw new PaymentException("Failed to store mandate!", e);
      }
    }
  }

  @Override
  protected PmtType getInternalPmtType()
  {
    if (paymentData == null)
    {
      // Gives null until payment data exists. Otherwise the type is worked out from the data and
      // the country of the form's bank, which may be null.
      return null;
    }
    return SepaApi.getPmtType(paymentData, bank == null ? null : bank.getCountryCode());
  }

  @Override
  protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory)
  {
    // Fills a new form from this object, so every change made to the fields during validation
    // shows up in the reloaded form.
    return formFactory.form(SepaPaymentForm.class).fill(this);
  }
  
  @Override
  public void loadDefaultFormSettings(User user)
  {
    super.loadDefaultFormSettings(user);
    if(!isDebit)
    {
      // Only credits take the branding category and purpose code. Debits keep the ones the
      // constructor set.
      Branding.getBranding().SEPACreditPaymentCategory(user).ifPresent(s -> paymentCategory = s);
      Branding.getBranding().SEPACreditPurposeCode(user).ifPresent(s -> purposeCode = s);
    }
  }
  
  protected Form<? extends PaymentForm> validateSEPASpecialisation(Form<? extends PaymentForm> form,
      FormFactory formFactory, Messages messages)
  {
    // Hook for subclasses. internalValidate calls it first, and the form it returns is what the
    // shared checks build on.
    return form;
  }
  
  /**
   * Hook run at the end of loadPaymentDataInfo, after isDebit has been recomputed.
   */
  protected void loadSEPASpecialisationInfo()
  {
    // use only in subclass
  }
  
  @Override
  protected FormSettings.Form getFormSettingsType()
  {
    // Debits and credits keep separate form settings, chosen by the isDebit flag.
    if(isDebit)
    {
      return FormSettings.Form.SEPA_DEBIT_PAYMENT;
    }
    return FormSettings.Form.SEPA_CREDIT_PAYMENT;
  }

  @Override
  protected void storeRememberRecipientPreference(User user)
  {
    boolean useMandates = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
        .getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);
    // Debits under mandate administration leave the remember-recipient preference unchanged.
    if(isCredit() || !useMandates)
    {
      new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
          .setValue(PreferenceConstants.SAVE_RECIPIENT, rememberRecipient);
    }
  }
  
  /**
   * Picks the BIC directory service the same way loadJsParameters does. An empty or unknown debit
   * type falls back to Sdd, and every credit uses Sct.
   */
  private BicLoader.Service getService()
  {
    if(isDebit)
    {
      if(debitType == null || debitType.isEmpty())
      {
        return BicLoader.Service.Sdd;
      }
      else
      {
        if(debitType.equals(SepaDebitType.COR1.name()))
        {
          return BicLoader.Service.Cor1;
        }
        else if(debitType.equals(SepaDebitType.B2B.name()))
        {
          return BicLoader.Service.B2b;
        }
        return BicLoader.Service.Sdd;        
      }
    }
    else
    {
      return BicLoader.Service.Sct;
    }
  }
  
  public void setOriginatorAddress(AddressData data)
  {
    if(data != null)
    {
      // The address is rebuilt through getFullAddressData before its parts are copied, including
      // its address lines. A null argument clears originatorAddress but leaves the part fields as
      // they were.
      data = PaymentUtils.getFullAddressData(data.getDepartment(), data.getSubDepartment(),
          data.getStreetName(), data.getBuildingNumber(), data.getBuildingName(), data.getFloor(),
          data.getTownName(), data.getPostCode(), data.getCountrySubDivision(),
          data.getAddressLines(), data.getCountry());
    }
    originatorAddress = data;
    if(data != null)
    {
      originatorDept = data.getDepartment();
      originatorSubdept = data.getSubDepartment();
      originatorStreet = data.getStreetName();
      originatorBuildingnumber = data.getBuildingNumber();
      originatorBuildingname = data.getBuildingName();
      originatorFloor = data.getFloor();
      originatorTown = data.getTownName();
      originatorPostcode = data.getPostCode();
      originatorSubcountry = data.getCountrySubDivision();
      originatorCountry = originatorAddress.getCountry();
    }
  }
  
  /**
   * Always true here, but subclasses can override it to drop the town requirement for cheques in
   * internalValidate.
   */
  public boolean isTownMandatoryInStructuredAddress()
  {
    return true;
  }
  
  public AddressData getOriginatorAddress()
  {
    // Rebuilt from the part fields on every call and also stored in the field, so reading the
    // address keeps it in step with the parts.
    originatorAddress =
        PaymentUtils.getStructuredAddressData(originatorDept, originatorSubdept, originatorStreet,
            originatorBuildingnumber, originatorBuildingname, originatorFloor, originatorTown,
            originatorPostcode, originatorSubcountry, originatorCountry);
    return originatorAddress;
  }
  
  public AddressData getRecipientAddress()
  {
    // Same as getOriginatorAddress, for the recipient parts.
    recipientAddress =
        PaymentUtils.getStructuredAddressData(recipientDept, recipientSubdept, recipientStreet,
            recipientBuildingnumber, recipientBuildingname, recipientFloor, recipientTown,
            recipientPostcode, recipientSubcountry, recipientCountry);
    return recipientAddress;
  }

  public void setRecipientAddress(AddressData data)
  {
    if(data != null)
    {
      // Follows the same rules as setOriginatorAddress: the address is normalised first, and a
      // null argument leaves the parts unchanged.
      data = PaymentUtils.getFullAddressData(data.getDepartment(), data.getSubDepartment(),
          data.getStreetName(), data.getBuildingNumber(), data.getBuildingName(), data.getFloor(),
          data.getTownName(), data.getPostCode(), data.getCountrySubDivision(),
          data.getAddressLines(), data.getCountry());
    }
    recipientAddress = data;
    if(data != null)
    {
      recipientDept = data.getDepartment();
      recipientSubdept = data.getSubDepartment();
      recipientStreet = data.getStreetName();
      recipientBuildingnumber = data.getBuildingNumber();
      recipientBuildingname = data.getBuildingName();
      recipientFloor = data.getFloor();
      recipientTown = data.getTownName();
      recipientPostcode = data.getPostCode();
      recipientSubcountry = data.getCountrySubDivision();
      recipientCountry = recipientAddress.getCountry();
    }
  }
  
  public AddressData getBankAddress()
  {
    // Same as getOriginatorAddress, for the bank parts. internalValidate calls it before checking
    // their lengths.
    bankAddress =
        PaymentUtils.getStructuredAddressData(bankDept, bankSubdept, bankStreet,
            bankBuildingnumber, bankBuildingname, bankFloor, bankTown, bankPostcode,
            bankSubcountry, bankCountry);
    return bankAddress;
  }

  public void setBankAddress(AddressData data)
  {
    if(data != null)
    {
      // Follows the same rules as setOriginatorAddress, for the bank parts.
      data = PaymentUtils.getFullAddressData(data.getDepartment(), data.getSubDepartment(),
          data.getStreetName(), data.getBuildingNumber(), data.getBuildingName(), data.getFloor(),
          data.getTownName(), data.getPostCode(), data.getCountrySubDivision(),
          data.getAddressLines(), data.getCountry());
    }
    bankAddress = data;
    if(data != null)
    {
      bankDept = data.getDepartment();
      bankSubdept = data.getSubDepartment();
      bankStreet = data.getStreetName();
      bankBuildingnumber = data.getBuildingNumber();
      bankBuildingname = data.getBuildingName();
      bankFloor = data.getFloor();
      bankTown = data.getTownName();
      bankPostcode = data.getPostCode();
      bankSubcountry = data.getCountrySubDivision();
      bankCountry = bankAddress.getCountry();
    }
  }
  
  public void setChequeData(ChequeInstructionData chequeData)
  {
    // A null chequeData is not handled. A null delivery address leaves the delivery parts
    // unchanged, while method, name and cheque type are always overwritten.
    deliveryMethod = chequeData.getDeliveryMethod();
    deliveryName = chequeData.getDeliverToName();
    deliveryAddress = chequeData.getDeliverToAddress();
    if (deliveryAddress != null)
    {
      deliveryAddress =
          PaymentUtils.getFullAddressData(deliveryAddress.getDepartment(),
                                          deliveryAddress.getSubDepartment(),
                                          deliveryAddress.getStreetName(),
                                          deliveryAddress.getBuildingNumber(),
                                          deliveryAddress.getBuildingName(),
                                          deliveryAddress.getFloor(), deliveryAddress.getTownName(),
                                          deliveryAddress.getPostCode(),
                                          deliveryAddress.getCountrySubDivision(),
                                          deliveryAddress.getAddressLines(),
                                          deliveryAddress.getCountry());
      deliveryDept = deliveryAddress.getDepartment();
      deliverySubdept = deliveryAddress.getSubDepartment();
      deliveryStreet = deliveryAddress.getStreetName();
      deliveryBuildingnumber = deliveryAddress.getBuildingNumber();
      deliveryBuildingname = deliveryAddress.getBuildingName();
      deliveryFloor = deliveryAddress.getFloor();
      deliveryTown = deliveryAddress.getTownName();
      deliveryPostcode = deliveryAddress.getPostCode();
      deliverySubcountry = deliveryAddress.getCountrySubDivision();
      deliveryCountry = deliveryAddress.getCountry();
    }
    chktype = chequeData.getChequeType();
  }
  
  public ChequeInstructionData getChequeData()
  {
    // Gives null unless a method, name, country or cheque type is set. A town or street alone does
    // not make cheque data. internalValidate relies on this null to tell whether cheque data
    // exists.
    if (deliveryMethod != null && !deliveryMethod.isEmpty()
        || deliveryName != null && !deliveryName.isEmpty()
        || deliveryCountry != null && !deliveryCountry.isEmpty()
        || chktype != null && !chktype.isEmpty())
    {
      ChequeInstructionData chequeData = new ChequeInstructionData();
      if (chktype != null && !chktype.isEmpty())
      {
        chequeData.setChequeType(chktype);
      }
      if (deliveryMethod != null && !deliveryMethod.isEmpty())
      {
        chequeData.setDeliveryMethod(deliveryMethod);
      }
      if (deliveryName != null && !deliveryName.isEmpty())
      {
        chequeData.setDeliverToName(deliveryName);
      }
      // Also stores the rebuilt address in deliveryAddress, with no address lines.
      deliveryAddress =
          PaymentUtils.getFullAddressData(deliveryDept, deliverySubdept, deliveryStreet,
                                          deliveryBuildingnumber, deliveryBuildingname,
                                          deliveryFloor, deliveryTown,
                                          deliveryPostcode, deliverySubcountry, "", deliveryCountry);
      chequeData.setDeliverToAddress(deliveryAddress);
      return chequeData;
    }
    return null;
  }

  private void loadPaymentDataInfo(boolean displaySalaries, boolean allowRecipientRecording, boolean useMandates)
  {
    // Fills the form fields from paymentData. Without payment data only isDebit and the subclass
    // hook run, so all other fields keep their current values.
    if(paymentData != null)
    {
      // Without an account currency, EUR is assumed.
      String accountCurrency;
      // A payment without an account currency is looked up as an EUR account, the same rule
      // loadPaymentHandler follows when it stores null.
      if(paymentData.getAccountCurrency() != null)
      {
        accountCurrency = paymentData.getAccountCurrency().getCurrencyCode();
      }
      else
      {
        accountCurrency = "EUR";
      }
      Account originatorAccount;
      // The BIC is used in the lookup only when stored, so an empty BIC still finds the account by
      // IBAN and currency.
      if(paymentData.getOriginatorBic() == null || paymentData.getOriginatorBic().isEmpty())
      {
        originatorAccount = Account.findAccountByIban(getBankFromVO(), paymentData.getOriginatorIban(), accountCurrency);
      }
      else
      {
        originatorAccount = Account.findAccountByIbanBic(getBankFromVO(),
          paymentData.getOriginatorIban(),
          paymentData.getOriginatorBic(), accountCurrency);
      }
      // When the account is gone, originatorAccountId keeps its previous value.
      if(originatorAccount != null)
      {
        originatorAccountId = originatorAccount.getId();
      }
      originatorName = paymentData.getOriginator();
      if(paymentData.getOriginatorAddressData() != null)
      {
        setOriginatorAddress(paymentData.getOriginatorAddressData());
      }
      // The IBAN is shown in formatted form. loadPaymentHandler takes the account from
      // originatorAccountId instead.
      this.originatorAccount = IbanUtil.formatIBAN(paymentData.getOriginatorIban());
      originatorBankCode = paymentData.getOriginatorBic();
      
      // Exception: While using mandate administration and the preference to NOT allow to remember unrestricted recipients,
      // then also load the recipient data!
      if(!allowRecipientRecording && useMandates && isDebit)
      {
        PaymentRecipient paymentRecipient = PaymentRecipient
            .findRecipientByAccountInfo(PaymentType.MANDATE, 
                paymentData.getRecipient(), paymentData.getRecipientIban(),
                paymentData.getRecipientBic(), bank.getTenant());
        if(paymentRecipient == null)
        {
          paymentRecipient = PaymentRecipient
              .findRecipientByAccountInfo(PaymentType.MANDATE, 
                  paymentData.getRecipient(), paymentData.getRecipientIban(),
                  null, bank.getTenant());
        }
        if(paymentRecipient == null)
        {
          recipientName = paymentData.getRecipient();
        } else
        {
          recipientName = paymentRecipient.getDisplayName();
        }
      } else
      {
        recipientName = paymentData.getRecipient();
      }
      recipientAccount = IbanUtil.formatIBAN(paymentData.getRecipientIban());
      recipientBankCode = paymentData.getRecipientBic();
      
      recipientLei = paymentData.getRecipientLei();

      if(paymentData.getRecipientAddressData() != null)
      {
        setRecipientAddress(paymentData.getRecipientAddressData());
      }
      
      // Clearing system, bank name, bank address and cheque data are only read for foreign
      // payments.
      if(isSepaForeign)
      {
        if(paymentData.getRecipientClearingSystemId() != null)
        {
          clearingSystem = paymentData.getRecipientClearingSystemId();
        }
        if (paymentData.getRecipientBankName() != null)
        {
          recipientBank = paymentData.getRecipientBankName();
        }
        if(paymentData.getRecipientBankAddressData() != null)
        {
          setBankAddress(paymentData.getRecipientBankAddressData());
        }
        if(paymentData.getChequeInstructionData() != null)
        {
          setChequeData(paymentData.getChequeInstructionData());
        }
      }
      // Salary amounts stay hidden unless the caller may show salaries, so amount keeps its
      // current value in that case.
      if(displaySalaries || !SEPAUtil.isSalaryPayment(paymentData.getPaymentCategory(), paymentData.getPurposeCode()))
      {
        amount = paymentData.getAmount();
        
      }
      // Without a currency, EUR is assumed.
      if(paymentData.getCurrency() != null)
      {
        currency = paymentData.getCurrency().getCurrencyCode();
      } else
      {
        currency = "EUR";
      }
      // A structured purpose is loaded from the purpose reference, so the purpose field always
      // holds what loadPaymentHandler will write back.
      if(paymentData.hasStructuredPurpose())
      {
        structuredPurpose = true;
        this.purpose = paymentData.getPurposeReference();
      } else
      {
        structuredPurpose = false;
        this.purpose = paymentData.getPurpose();
      }
      // Splits at positions 35 and 70, the same slots internalValidate uses for joining, and trims
      // each part. Example: a 40-character purpose gives purpose1 from characters 0 to 34 and
      // purpose2 from 35 to 39.
      if(Branding.getBranding().doSEPAThreeLinesPurpose() && purpose != null)
      {
        purpose1 = purpose.substring(0, Math.min(35, purpose.length())).trim();
        if(purpose.length() > 35)
        {
          purpose2 = purpose.substring(35, Math.min(70, purpose.length())).trim();
          if(purpose.length() > 70)
          {
            purpose3 = purpose.substring(70).trim();
          }
        }
      }
      // The marker date and a missing date both leave executionDate unchanged.
      if(paymentData.getExecutionDate() != null && !NO_EXECUTION_DATE.equals(paymentData.getExecutionDate()))
      {
        executionDate = paymentData.getExecutionDate();
      }
      // End-to-end IDs starting with TempMessageId are generated values and are not shown as the
      // reference.
      if(paymentData.getEndToEndId() != null && !paymentData.getEndToEndId().startsWith("TempMessageId"))
      {
        reference = paymentData.getEndToEndId();
      }
      
      // The mandate display name is only looked up for debits with a mandate ID, within the tenant
      // of the form's bank.
      if(useMandates && !paymentData.isCredit() && paymentData.getMandateId() != null)
      {
        PaymentRecipient paymentRecipient = PaymentRecipient.findSepaMandateByMandateId(paymentData.getMandateId(), bank.getTenant());
        if(paymentRecipient != null)
        {
          mandate = paymentRecipient.getDisplayName();
        }
      }
      
      serviceLevel = paymentData.getServiceLevel();
      
      feeType = paymentData.getChargeBearer();
      
      creditorId = paymentData.getCreditorId();
      
      ultimateOriginator = paymentData.getUltimateOriginator();
      ultimateRecipient = paymentData.getUltimateRecipient();
      
      mandateReference = paymentData.getMandateId();
      mandateSignDate = paymentData.getMandateSignDate();
      
      paymentCategory = paymentData.getPaymentCategory();
      purposeCode = paymentData.getPurposeCode();
      instructionPriority = paymentData.getInstructionPriority();
      
      debitType = paymentData.getDebitType();
      sequenceType = paymentData.getSequenceType();
      
      // Read from the stored payment, so for foreign payments it comes back as true.
      singleBooking = paymentData.displayAsSingleBooking();
    }

    // Recomputed from the payment type even without payment data, so a flag overwritten earlier is
    // corrected before the hook runs.
    isDebit = SepaApi.isDebitPmtType(getPmtType());
    
    // Runs last, so a subclass sees every field already loaded.
    loadSEPASpecialisationInfo();
  }
}
