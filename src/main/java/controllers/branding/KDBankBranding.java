package controllers.branding;

import controllers.Setup;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.bcs.appetizer.HIALetter;
import de.garvovio.bcs.appetizer.INILetter;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.io.Streams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import play.i18n.Messages;
import play.twirl.api.Html;

import views.html.branding.kdbanklogo;
import views.html.branding.kdbankmasthead;

/**
 * Unlike ICICIBranding, getUrl is not overridden here. fillBankData writes the URL constant
 * directly, so the stored bank URL does not follow getUrl.
 */
public class KDBankBranding extends Branding {

  private static final String URL = "https://ebics.bank-b.example/ebicsweb/ebicsweb";
  private static final String HOSTID = "MULTIVIA";
  private static final String NAME = "KD-Bank";
  private static final String BANKICON = "kdbank.ico";
  private static final String CONTACT_TARGET = "https://www.bank-b.example/hilfe";
  private static final String REMOTE_SUPPORT_TARGET = "https://support.bank-b.example/";

  /**
   * Overwrites process-wide state like the other brandings: Setup display name and icons, the INI
   * and HIA letter image, the remote support URL and a JVM system property.
   */
  public KDBankBranding() {
    Setup.DISPLAY_NAME = "KD Banking Web";
    Setup.APPLE_TOUCH_ICON = "images/kdbank-apple-touch-icon-180px.png";
    Setup.FAVICON_PNG = "images/kdbank-favicon-32px.png";
    Setup.FAVICON_ICO = "images/kdbank-favicon-48px.ico";
    Setup.MSTILE = "images/kdbank-mstile-144px.png";
    try {
      InputStream is = KDBankBranding.class.getClassLoader()
        .getResourceAsStream("public/images/kdbank-print-header.png");
      // Any failure while loading the print header is rethrown unchecked, so the branding cannot
      // be constructed without it.
      byte[] kdBankPng = Streams.readAllAndClose(is);
      INILetter.IMAGE = kdBankPng;
      HIALetter.IMAGE = kdBankPng;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Same constant as getDefaultRemoteSupportURL, so the Setup value and the default agree.
    Setup.REMOTESUPPORT_URL = REMOTE_SUPPORT_TARGET;
    // The letter URL property and the contact button link both point to CONTACT_TARGET. Changing
    // that constant moves both.
    System.setProperty("de.garvovio.iniletter.url", CONTACT_TARGET);
  }

  /**
   * Always print the logo on the statements.
   */
  @Override
  public boolean alwaysPrintLogo() {
    return true;
  }

  /**
   * Branding specific stylesheet for the bootstrap css.
   */
  @Override
  public List<String> getBootstrapCSS() {
    return Collections.singletonList("kdbank/bootstrap.css");
  }

  /**
   * Branding specific stylesheet.
   */
  @Override
  public List<String> getBrandingCSS() {
    return Collections.singletonList("kdbank/kd_bank.css");
  }

  @Override
  public Optional<Html> getLogoHtmlForNavbar() {
    return Optional.of(kdbanklogo.render());
  }

  /**
   * Get the css class for a navbar with a given {@code navbarId}.
   * 
   * @param navbarId The id of the navbar to be colored
   *
   * @return the css class for the id of the navbar to be colored
   */
  @Override
  public String getNavbarColorClass(String navbarId) {
    // Only "top-navbar" gets the bank-specific class. Every other id falls back to the superclass.
    if ("top-navbar".equals(navbarId)) {
      return "kdbank-navbar";
    }
    return super.getNavbarColorClass(navbarId);
  }

  /**
   * Return a css class, that defines the button color.
   */
  @Override
  public String getLogoffButtonClass() {
    return "btn-secondary";
  }

  /**
   * Return a message code that is shown to the user after 
   * logging in for the very first time.
   */
  @Override
  public String getFirstLoginMessage() {
    return "kdbank.login.done.first";
  }

  /**
   * Return a message code that is shown to the user after 
   * logging in. 
   */
  @Override
  public String getLoginMessage() {
    return "kdbank.login.done";
  }

  @Override
  public boolean hideUpdateAvailableBanner() {
    return true;
  }

  @Override
  public boolean hideSendDirectories() {
    return true;
  }

  /**
   * If a bank has more than one tenant (or does tenant (company) separation)
   * the tenant user management is shown for the user of these banks.
   */
  @Override
  public boolean doTenantsWithBank() {
    return true;
  }

  /**
   * Tenant (company) and a corresponding user management is more or less mandatory
   * for this bank, so show the table at startpage even for one bank.
   */
  @Override
  public boolean showUserTableForOneBankAtStartpage() {
    return true;
  }

  @Override
  public void fillBankData(BankSettings bank) {
    bank.setDisplayName(NAME);
    bank.setIcon(BANKICON);
    bank.setUrl(URL);
    // HOSTID is also what getHostId returns, so stored bank data and the branding agree.
    bank.setHostId(HOSTID);
    bank.setProtocolVersion(ProtocolVersion.H005.getValue());
    bank.setCountryCode(getCountryCode());
  }

  @Override
  protected Optional<String> getDefaultRemoteSupportURL() {
    return Optional.of(REMOTE_SUPPORT_TARGET);
  }

  @Override
  public Optional<Html> getMasthead(Messages messages) {
    return Optional.of(kdbankmasthead.render(messages));
  }

  @Override
  public boolean showSendLogsMenu() {
    return false;
  }

  @Override
  public String getOnlineHelpLabel() {
    return "main.display.handbook";
  }

  @Override
  public String getRemoteSupportLabel() {
    return "kdbank.remotesupport";
  }
  
  @Override
  public String getHostId() {
    return HOSTID;
  }

  @Override
  public String getDefaultBankIcon() {
    return BANKICON;
  }

  @Override
  public boolean showTenantMaxUserCount() {
    return false;
  }

  @Override
  public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes() {
    // The same four exclusions as ICICIBranding, plus MT101 transfers and SEPA foreign cheques.
    List<PaymentTransferType.PmtType> result = super.excludedPaymentTypes().orElse(new ArrayList<>());
    result.add(PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT);
    result.add(PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT);
    result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
    result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN);
    result.add(PaymentTransferType.PmtType.MT101_TRANSFER);
    result.add(PaymentTransferType.PmtType.SEPA_FOREIGN_CHEQUE);
    return Optional.of(result);
  }

  @Override
  public boolean hasContactButton() {
    return true;
  }

  @Override
  public String getContactButtonLabel() {
    return "kdbank.contact";
  }

  @Override
  public String getContactButtonLink() {
    return CONTACT_TARGET;
  }

  /**
   * These labels are message keys resolved through the given Messages, so each one needs an entry
   * in every message file.
   */
  @Override
  public String getCmNavbarLabel(Messages messages) {
    return messages.at("kdbank.cmHeader");
  }

  @Override
  public String getRecipientsLabel(Messages messages) {
    return messages.at("kdbank.recipientsLabel");
  }

  @Override
  public String getNewRecipientLabel(Messages messages) {
    return messages.at("kdbank.newRecipientLabel");
  }

  @Override
  public String getRecipientsFilterLabel(Messages messages) {
    return messages.at("kdbank.recipientsFilterLabel");
  }

  @Override
  public String getSepaRecipientLabel(Messages messages) {
    return messages.at("kdbank.recipients.type.sepa");
  }

  @Override
  public String getSepaMandateLabel(Messages messages) {
    return messages.at("kdbank.recipients.type.mandate");
  }

  /**
   * Get the edit title for the given payment type.
   * 
   * @param paymentType
   *          The payment type of the recipient
   * @param adding
   *          true if a new recipient is added or false if an existing one should be
   *          edited.
   */
  @Override
  public String getEditRecipientTitle(PaymentType paymentType, boolean adding, Messages messages) {
    // Only SEPA and MANDATE use bank-specific titles. Here "adding" picks the "new" key, otherwise
    // the "edit" key. All other payment types use the superclass title.
    if (paymentType == PaymentType.SEPA) {
      return (adding) 
        ? messages.at("kdbank.newRecipient.sepa")
        : messages.at("kdbank.editRecipient.sepa");
    }
    if (paymentType == PaymentType.MANDATE) {
      return (adding) 
        ? messages.at("kdbank.newRecipient.mandate")
        : messages.at("kdbank.editRecipient.mandate");
    }
    return super.getEditRecipientTitle(paymentType, adding, messages);
  }

  /**
   * Do not allow selecting "Allow invalid connection".
   */
  @Override
  public boolean showAllowInvalidBankConnectionPreference() {
    return false;
  }
}
