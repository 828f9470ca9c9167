/*
 * Configures the application for one bank. The constructor overwrites shared static state: the
 * display settings in Setup, the header image of the INI and HIA letters, and a system property.
 * The overrides return fixed flags, stylesheets and templates. The server URL sits in a static
 * mutable field, so setEbicsServerUrl changes what getUrl, fillBankData and allowOnlyCSVForSending
 * see for every instance.
 */
package controllers.branding;

import controllers.Setup;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;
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

import views.html.branding.icicilogo;
import views.html.branding.icicimasthead;

class ICICIBranding extends Branding {

  public ICICIBranding() {

    Setup.DISPLAY_NAME = "ICICI Bank Germany";

    Setup.APPLE_TOUCH_ICON = "images/icici-apple-touch-icon-180px.png";
    Setup.FAVICON_PNG = "images/icici-favicon-32px.png";
    Setup.FAVICON_ICO = "images/icici-favicon-48px.ico";
    Setup.MSTILE = "images/icici-mstile-144px.png";
    // Any failure while reading the header image is rethrown unchecked, so construction fails
    // rather than going on without setting the letter image.
    try {
      InputStream is = ICICIBranding.class.getClassLoader()
        .getResourceAsStream("public/images/icici-print-header.png");
      // The image is read once and the same byte array is assigned to both letter classes, which
      // then share it.
      byte[] iciciPng = Streams.readAllAndClose(is);
      INILetter.IMAGE = iciciPng;
      HIALetter.IMAGE = iciciPng;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Sets a JVM-wide property that stays in effect for the whole process after construction.
    System.setProperty("de.garvovio.iniletter.url", "https://www.bank-a.example/");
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

  /**
   * Static and not final, so setEbicsServerUrl replaces it for all instances and getUrl returns
   * whatever value was set last.
   */
  private static String EBICS_SERVER_URL = "https://ebics-test.bank-a.example:9444/ebics/EbicsServlet";

  @Override
  public String getUrl() {
    return EBICS_SERVER_URL;
  }

  private final static String HOST_ID = "ICICDEFF";

  @Override
  public String getHostId() {
    return HOST_ID;
  }

  @Override
  public void fillBankData(BankSettings bank) {
    bank.setDisplayName("ICICI Bank Germany");
    bank.setIcon("icici.ico");
    // Reads the current URL through getUrl, so a URL set earlier with setEbicsServerUrl is what
    // the bank record stores.
    bank.setUrl(getUrl());
    bank.setHostId(getHostId());
    bank.setProtocolVersion(ProtocolVersion.H005.getValue());
    bank.setCountryCode(getCountryCode());
  }

  @Override
  public boolean hideHashesForBankInTenant() {
    return true;
  }

  @Override
  public List<String> getBootstrapCSS() {
    return Collections.singletonList("icici/bootstrap.css");
  }

  @Override
  public List<String> getBrandingCSS() {
    return Collections.singletonList("icici/icici.css");
  }

  @Override
  public boolean showCreatedByBLText() {
    return false;
  }

  @Override
  public Optional<Html> getLogoHtmlForNavbar() {
    return Optional.of(icicilogo.render());
  }

  @Override
  public Optional<Html> getMasthead(Messages messages) {
    return Optional.of(icicimasthead.render(messages));
  }

  @Override
  public boolean hideMastheadOnIndex() {
    return true;
  }

  /**
   * Use local user on tenant management page as default.
   * <p/>
   * Display first the local user, then the bank users.
   */
  @Override
  public boolean setLocalUserAsDefault() {
    return true;
  }
  
  @Override
  public boolean showCustomerColumnInFetchSchedulesTables() {
    return true;
  }

  @Override
  public String[] getPrintedStatementFooter() {
    return new String[] {
      "This is a system-generated statement. Hence, it does not require any signature. This is an authenticated intimation/statement.",
      "Customers are requested to immediately notify the Bank, in case of any error in the statement."
    };
  }

  @Override
  public boolean alwaysPrintLogo() {
    return true;
  }

  @Override
  public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes() {
    // Starts from the base class list, or from a new empty ArrayList when there is none, and then
    // appends four Austrian payment types. With no base list the result holds exactly those four.
    List<PaymentTransferType.PmtType> result = super.excludedPaymentTypes().orElse(new ArrayList<>());
    result.add(PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT);
    result.add(PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT);
    result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
    result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN);
    return Optional.of(result);
  }  

  @Override
  public boolean allowOnlyCSVForSending(User user) {
    // Returns false at the first bank that does not match. The result is true only when every bank
    // of the user matches, and also when the user has no banks.
    for (BankUser bankUser : BankUser.findBanksForUser(user)) {
      BankSettings bank = bankUser.getBank();
      // A bank matches if any one test holds: its display name contains "ICICI" in that exact
      // case, its host id equals HOST_ID, or its URL equals the current server URL. For example, a
      // bank named "ICICI Bank Germany" by fillBankData still matches after the server URL was
      // changed.
      boolean isICICI = bank.getDisplayName().contains("ICICI") ||
        getHostId().equals(bank.getHostId()) ||
        getUrl().equals(bank.getUrl());
      if(!isICICI) {
        return false;
      }
    }
    return true;    
  }

  @Override
  public void setEbicsServerUrl(String url) {
    // Writes the shared static field, so the new URL applies to every instance and to later
    // fillBankData calls.
    EBICS_SERVER_URL = url;
  }
  
  @Override
  public String getDefaultBankIcon() {
    return "icici.ico";
  }

}
