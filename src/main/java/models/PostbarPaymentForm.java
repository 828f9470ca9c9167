/*
 * Handles Austrian Postbar payments as a specialised SEPA payment form. Recipient name, account
 * and category are fixed values. The recipient's address, delivery options and pay-off mode are
 * packed into the SEPA purpose through PostbarPurpose, and unpacked from it again.
 * validateSEPASpecialisation builds the purpose when saving, loadSEPASpecialisationInfo parses it
 * back into fields when loading, and loadSelectedRecipient fills the fields from a stored
 * recipient. Static helpers give the views the type list, stored recipients sorted by display
 * name, pay-off mode options and which fields may be edited.
 */
package models;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.sepa.api.PostbarRecipientData;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.at.PostbarPurpose;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import models.payments.PaymentContextType;
import models.payments.PaymentException;

import play.data.Form;
import play.data.FormFactory;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Form for postbar payments.
 */
public class PostbarPaymentForm extends SepaPaymentForm {

  /**
   * Limits checked in validation: address lines at most 50 characters after trimming, PLZ exactly
   * 4 digits, SMS number 9 to 11 digits.
   */
  public static final int MAX_LENGTH_ADDRESS_LINE = 50;
  public static final int LENGTH_PLZ = 4;
  public static final int MIN_LENGTH_SMS_NUMBER = 9;
  public static final int MAX_LENGTH_SMS_NUMBER = 11;

  /**
   * Fixed values written into every Postbar payment during validation, whatever was submitted.
   */
  public static final String RECIPIENT = "BAWAGPSK";
  public static final String RECIPIENT_ACCOUNT = "AT846000000011471508";
  public static final String PAYMENT_CATEGORY = "CPPP";
  /**
   * SimpleDateFormat keeps mutable state, so every use goes through formatDate and parseDate,
   * which lock on this shared instance.
   */
  public static final SimpleDateFormat DATE_FORMAT
          = new SimpleDateFormat("yyyyMMdd");

  /*
   * Recipient fields
   */
  public String address1;
  public String address2;
  @Constraints.Required
  public String plz;
  /**
   * The date is only put into the purpose when its flag is also set; the same applies to
   * storeUntil and storeUntilDate.
   */
  public boolean earliestPayment;
  public Date earliestPaymentDate;
  public boolean storeUntil;
  public Date storeUntilDate;
  /**
   * Holds the inverse of the stored recipient's forward flag.
   */
  public boolean noForward;
  public boolean inPerson;

  /*
   * Purpose fields
   */
  public String payOffMode;
  /**
   * Only meaningful for the SMS pay-off mode; postPlz likewise belongs only to the post-PLZ mode.
   */
  public String smsNumber;
  public String postPlz;
  /**
   * Free-text part of the purpose, added after the Postbar fields.
   */
  public String purposePart;

  public static PaymentTransferType.PmtType[] getPmtTypes() {
    return new PaymentTransferType.PmtType[] { PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT };
  }

  /**
   * Compares from the constant's side, so a null type gives false.
   */
  public static boolean isPostbarPmtType(final PaymentTransferType.PmtType pmtType) {
    return PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT.equals(pmtType);
  }

  public static int getRecipientsCount(final User user) {
    return PaymentRecipient.countRecipientsForPaymentTypes(
            Collections.singletonList(PaymentType.AUSTRIAN_POSTBAR),
            user.getTenants());
  }

  /**
   * A recipient whose data throws IOException is logged and left out. The list is sorted by
   * display name, and the comparator puts any null entries last.
   */
  public static List<PostbarRecipientData> loadRecipients(final User user) {
    List<PostbarRecipientData> result = new ArrayList<>();
    for (PaymentRecipient paymentRecipient : PaymentRecipient.findRecipientsForPaymentType(
            PaymentType.AUSTRIAN_POSTBAR, user.getTenants())) {
      PostbarRecipientData postbarRecipientData = new PostbarRecipientData();
      try {
        postbarRecipientData.setPaymentRecipient(paymentRecipient);
        result.add(postbarRecipientData);
      } catch (IOException e) {
        BLLoggerPlay.error("Failed to load recipient with ID "
                + paymentRecipient.getId(), e);
      }
    }
    result.sort((final PostbarRecipientData o1, final PostbarRecipientData o2) -> {
      if (o1 == null && o2 == null) {
        return 0;
      } else if (o1 == null) {
        return 1;
      } else if (o2 == null) {
        return -1;
      } else {
        return o1.getDisplayName().compareTo(o2.getDisplayName());
      }
    });
    return result;
  }

  /**
   * Yields one (constant name, localized label) pair per pay-off mode in enum order, with labels
   * under GeneralMessages.payoffMode.<name>, as a Scala Seq for the templates.
   */
  public static Seq<Tuple2<String, String>> payOffModeOptions(
          final Messages messages) {
    List<Tuple2<String, String>> result = new ArrayList<>();
    for (PostbarPurpose.PayOffMode mode : PostbarPurpose.PayOffMode.values()) {
      result.add(new Tuple2<>(mode.name(),
              BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.payoffMode."
              + mode.name())));
    }
    return Scala.toSeq(result);
  }

  /**
   * Only address1, address2 and plz depend on the operator's recipient recording preference; any
   * other field name is enabled.
   */
  public static boolean isFieldEnabled(final String fieldName,
                                       final User operator) {
    final boolean allowRecipientRecording
            = PreferenceUtil.allowUnrestrictedRecipientRecording(operator);
    if ("address1".equals(fieldName)
            || "address2".equals(fieldName)
            || "plz".equals(fieldName)) {
      // Recipient fields.
      return allowRecipientRecording;
    } else {
      // Other fields.
      return true;
    }
  }

  /**
   * Output is eight digits, year then month then day, which is the text stored in the purpose.
   */
  private static String formatDate(final Date date) {
    synchronized (DATE_FORMAT) {
      return DATE_FORMAT.format(date);
    }
  }

  private static Date parseDate(final String text) throws ParseException {
    synchronized (DATE_FORMAT) {
      return DATE_FORMAT.parse(text);
    }
  }

  public PostbarPaymentForm() {
    super();
  }

  /**
   * Create a new form for the given payment context.
   *
   * @param paymentContextType The payment context.
   * @param pmtType The type of the new payment.
   * @param user The operator.
   * @param folder The folder of the payment.
   * @param saveRecipient Should the recipient be saved?
   *
   * @throws PaymentException Exception.
   */
  public PostbarPaymentForm(PaymentContextType paymentContextType, PaymentTransferType.PmtType pmtType,
          User user, PaymentFolder folder, boolean saveRecipient) throws PaymentException {
    super(paymentContextType, pmtType, user, folder, false, saveRecipient);
  }

  /**
   * Fill this form with the data of a database object.
   *
   * @param databaseVO The object to fill this form from.
   * @param displaySalaries Are salaries displayed?
   * @param allowRecipientRecording Is entering recipient data allowed?
   * @param saveRecipient Should the recipient be saved?
   *
   * @throws PaymentException PaymentException
   */
  public PostbarPaymentForm(Object databaseVO,
                            boolean displaySalaries,
                            boolean allowRecipientRecording,
                            boolean saveRecipient) throws PaymentException {
    super(databaseVO, displaySalaries, allowRecipientRecording, false, saveRecipient);
  }

  /**
   * Fill this form with the data of an order and a SEPAPaymentData object
   * representing the order content.
   *
   * @param dsOrder The DSOrder to fill this form from.
   * @param sepaPaymentData Assigned content.
   * @param displaySalaries Are salaries displayed?
   * @param allowRecipientRecording Is entering recipient data allowed?
   * @param saveRecipient Should the recipient be saved?
   *
   * @throws PaymentException PaymentException
   */
  public PostbarPaymentForm(Object dsOrder,
                            SEPAPaymentData sepaPaymentData,
                            boolean displaySalaries,
                            boolean allowRecipientRecording,
                            boolean saveRecipient) throws PaymentException {
    super(dsOrder, sepaPaymentData, displaySalaries,
            allowRecipientRecording, false, saveRecipient);
  }

  @Override
  protected PaymentType getPaymentType(User user) {
    return PaymentType.AUSTRIAN_POSTBAR;
  }

  /**
   * Looks the recipient up by display name first, and falls back to the plain name only when
   * exactly one recipient matches. Zero or several matches give a recipientNotFound error.
   */
  @Override
  protected Form<? extends PaymentForm> loadSelectedRecipient(Form<? extends PaymentForm> form,
          User user, Tenant tenant) {
    if (ultimateRecipient == null || ultimateRecipient.length() == 0) {
      // Never save a payment with empty recipient.
      return form.withError("ultimateRecipient", "error.required");
    } else {
      PaymentRecipient paymentRecipient = PaymentRecipient.findRecipientByDisplayName(
              PaymentType.AUSTRIAN_POSTBAR, ultimateRecipient, tenant);
      if (paymentRecipient == null) {
        List<PaymentRecipient> paymentRecipients = PaymentRecipient.findRecipientByName(
                PaymentType.AUSTRIAN_POSTBAR, ultimateRecipient, tenant);
        // Make sure that only one recipient matches.
        if (paymentRecipients.size() == 1) {
          paymentRecipient = paymentRecipients.get(0);
        }
      }
      if (paymentRecipient == null) {
        return form.withError("ultimateRecipient",
                "error.recipientNotFound");
      } else {
        // Replaces the typed text with the stored name, so a match found by display name is saved
        // under the recipient's name.
        ultimateRecipient = paymentRecipient.getName();
        try {
          PostbarRecipientData postbarRecipientData = new PostbarRecipientData();
          postbarRecipientData.setPaymentRecipient(paymentRecipient);

          this.address1 = postbarRecipientData.getAddress1();
          this.address2 = postbarRecipientData.getAddress2();
          this.plz = postbarRecipientData.getPlz();
          this.noForward = !postbarRecipientData.isForward();
          this.inPerson = postbarRecipientData.isInPerson();
          PostbarPurpose.PayOffMode payOffMode = postbarRecipientData.getPayOffMode();
          this.payOffMode = payOffMode.name();
          // Only the number for the recipient's own pay-off mode is kept; the other one is cleared
          // to null.
          this.smsNumber = PostbarPurpose.PayOffMode.PayOffSms.equals(payOffMode)
                  ? postbarRecipientData.getSmsNumber() : null;
          this.postPlz = PostbarPurpose.PayOffMode.PayOffPostPlz.equals(payOffMode)
                  ? postbarRecipientData.getPostPlz() : null;
        } catch (IOException e) {
          // A recipient that fails to load returns the form with an error.
          BLLoggerPlay.warning("Failed to load Postbar recipient!", e);
          return form.withError("ultimateRecipient",
                  "error.recipientNotFound");
        }
        return form;
      }
    }
  }

  @Override
  protected PaymentTransferType.PmtType getInternalPmtType() {
    return PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT;
  }

  @Override
  protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
    return formFactory.form(PostbarPaymentForm.class).fill(this);
  }

  /**
   * Writes the fixed recipient, account and category values, then checks each Postbar field. It
   * then rebuilds the purpose from all fields, even when earlier checks have failed, unless the
   * pay-off mode is missing or unknown.
   */
  @Override
  protected Form<? extends PaymentForm> validateSEPASpecialisation(
          Form<? extends PaymentForm> form, FormFactory formFactory, Messages messages) {
    // Set fixed recipient values.
    this.recipientName = RECIPIENT;
    this.recipientAccount = RECIPIENT_ACCOUNT;
    // Set payment category for Postbar payments.
    this.paymentCategory = PAYMENT_CATEGORY;

    // Null address lines are skipped. The pattern is checked on the raw text, but the length limit
    // only after trimming.
    if (address1 != null) {
      if (!RegularExpressions.SEPA_GUI.matches(address1)
              || address1.trim().length() > MAX_LENGTH_ADDRESS_LINE) {
        form = form.withError("address1",
                messages.at("error.invalid"));
      }
    }
    if (address2 != null) {
      if (!RegularExpressions.SEPA_GUI.matches(address2)
              || address2.trim().length() > MAX_LENGTH_ADDRESS_LINE) {
        form = form.withError("address2",
                messages.at("error.invalid"));
      }
    }
    // PLZ is required: exactly 4 characters, all digits. Example: "1010" passes, while "101" and
    // "10a0" fail.
    if (plz == null || !RegularExpressions.DIGITS.matches(plz) || plz.length() != LENGTH_PLZ) {
      form = form.withError("plz",
              BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.plz.wrong"));
    }
    // The branding decides whether the free-text purpose is mandatory; an empty string counts as
    // missing.
    if (Branding.getBranding().isPurposeMandatory() && (purposePart == null || purposePart.isEmpty())) {
      form = form.withError("purposePart", messages.at("error.required"));
    }
    if (purposePart != null && !RegularExpressions.SEPA_GUI.matches(purposePart)) {
      form = form.withError("purposePart", messages.at("error.invalid"));
    }
    // payOffMode must hold an enum constant name. A null or unknown name adds a form error.
    final PostbarPurpose.PayOffMode mode;
    try {
      // Returning here skips building the purpose, so this.purpose keeps its previous value.
      mode = PostbarPurpose.PayOffMode.valueOf(payOffMode);
    } catch (IllegalArgumentException | NullPointerException e) {
      return form.withError("payOffMode", messages.at("error.invalid"));
    }
    // Each mode's number is checked only for that mode. Example: in SMS mode "123456789" (9
    // digits) passes, but 12 digits fail.
    if (mode == PostbarPurpose.PayOffMode.PayOffPostPlz && (postPlz == null
            || !RegularExpressions.DIGITS.matches(postPlz) || postPlz.length() != LENGTH_PLZ)) {
      form = form.withError("postPlz",
              BankingApiMessages.getString(messages.lang().locale(),
                      "GeneralMessages.payoffMode." + PostbarPurpose.PayOffMode.PayOffPostPlz.name() + ".wrong"));
    } else if (mode == PostbarPurpose.PayOffMode.PayOffSms && (smsNumber == null
            || !RegularExpressions.DIGITS.matches(smsNumber)
            || (smsNumber.length() < MIN_LENGTH_SMS_NUMBER
            || smsNumber.length() > MAX_LENGTH_SMS_NUMBER))) {
      form = form.withError("smsNumber",
              BankingApiMessages.getString(messages.lang().locale(),
                      "GeneralMessages.payoffMode." + PostbarPurpose.PayOffMode.PayOffSms.name() + ".wrong"));
    }
    // Each date is formatted only when its flag is set and a date was chosen; otherwise null is
    // passed.
    final String earliest = earliestPayment && earliestPaymentDate != null
            ? formatDate(earliestPaymentDate) : null;
    final String store = storeUntil && storeUntilDate != null ? formatDate(storeUntilDate) : null;
    // Both numbers are passed whatever the mode; all fields go in even when earlier checks added
    // errors.
    final PostbarPurpose postbarPurpose = new PostbarPurpose(address1, address2, plz,
            earliest, noForward, inPerson, store, mode, smsNumber, postPlz, purposePart);
    this.purpose = postbarPurpose.getTotalPurpose();
    // Additional check for too long purposes.
    if (this.purpose != null && this.purpose.length() > 140) {
      form = form.withError("purposePart", messages.at("postbarpayment.purpose.tooLong",
              this.purpose.length() - 140));
    }
    return form;
  }

  @Override
  protected void loadSEPASpecialisationInfo() {
    // When the purpose cannot be read as a Postbar purpose (a null result), all fields keep their
    // current values.
    final PostbarPurpose postbarPurpose = PostbarPurpose.getPostbarPurpose(this.purpose);
    if (postbarPurpose != null) {
      this.address1 = postbarPurpose.getAddress1();
      this.address2 = postbarPurpose.getAddress2();
      this.plz = postbarPurpose.getPlz();
      this.noForward = postbarPurpose.isNoForward();
      this.inPerson = postbarPurpose.isInPerson();
      this.payOffMode = postbarPurpose.getPayOffMode().name();
      this.smsNumber = postbarPurpose.getSmsNumber();
      this.postPlz = postbarPurpose.getPostPLZ();
      this.purposePart = postbarPurpose.getPurpose();
      // An earliest date that cannot be parsed is logged and unticks earliestPayment.
      if (postbarPurpose.getEarliestDate() != null) {
        this.earliestPayment = true;
        try {
          this.earliestPaymentDate = parseDate(postbarPurpose.getEarliestDate());
        } catch (ParseException e) {
          BLLoggerPlay.error(
                  "Could not parse 'earliest' date for postbar payment! " + e.getMessage());
          this.earliestPayment = false;
        }
      }
      // A store date that cannot be parsed is logged and unticks storeUntil, so the form shows no
      // store date.
      if (postbarPurpose.getStoreDate() != null && !postbarPurpose.getStoreDate().isEmpty()) {
        this.storeUntil = true;
        try {
          this.storeUntilDate = parseDate(postbarPurpose.getStoreDate());
        } catch (ParseException e) {
          BLLoggerPlay.error(
                  "Could not parse 'store until' date for postbar payment! " + e.getMessage());
          this.storeUntil = false;
        }
      }
    }
  }
}
