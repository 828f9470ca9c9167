/*
 * Configures the application for one bank. The constructor changes shared defaults (a payment
 * display preference, the balance list date count and the German statement format) and loads the
 * header image for the INI and HIA letters. The overrides return fixed flags, stylesheets and
 * templates. The server URL is a per-instance field: setEbicsServerUrl replaces it and
 * fillBankData copies it through getUrl. getTenantFromExcel supplies fixed column and row numbers
 * in a TenantFromExcel holder.
 */
package controllers.branding;

import controllers.BalanceLists;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.bcs.appetizer.HIALetter;
import de.garvovio.bcs.appetizer.INILetter;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.io.Streams;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import models.LoginForm;

import play.data.Form;
import play.i18n.Messages;
import play.mvc.Http;
import play.twirl.api.Html;

import views.html.branding.santanderLogin;
import views.html.branding.santanderlogo;

class SantanderBranding extends Branding {

  public SantanderBranding() {
    PreferenceConstants.DISPLAY_PAYMENT_AS_SINGLE_BOOKING.setDefaultValue("true");
    BalanceLists.DEFAULT_DATE_COUNT = 3;
    // Any read failure is rethrown unchecked, so construction stops there, and the MT940 default
    // below is set only after the image has loaded.
    try {
      InputStream is = SantanderBranding.class.getClassLoader().getResourceAsStream("public/images/santander.png");
      byte[] santanderPng = Streams.readAllAndClose(is);
      INILetter.IMAGE = santanderPng;
      HIALetter.IMAGE = santanderPng;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    CMBank.setGermanDefaultStatementFormat(CMBank.StatementFormat.MT940);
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
   * An instance field rather than a static one, so setEbicsServerUrl changes the URL only for this
   * object.
   */
  private String EBICS_SERVER_URL = "https://ebics.bank-c.example/ebics";

  @Override
  public String getUrl() {
    return EBICS_SERVER_URL;
  }
  
  private final String HOST_ID = "SANEBICS";

  @Override
  public String getHostId() {
    return HOST_ID;
  }

  @Override
  public void fillBankData(BankSettings bank) {
    bank.setDisplayName("Santander");
    bank.setIcon("santander.ico");
    bank.setUrl(getUrl());
    bank.setHostId(getHostId());
    // Uses protocol version H004 and sets no country code, so the record keeps whatever country
    // code it already had.
    bank.setProtocolVersion(ProtocolVersion.H004.getValue());
  }

  @Override
  public boolean hideHashesForBankInTenant() {
    return true;
  }
  
  @Override
  public boolean hidePDFStatements() {
    return true;
  }

  @Override
  public List<String> getBootstrapCSS() {
    return Collections.singletonList("santander/bootstrap.css");
  }

  @Override
  public List<String> getBrandingCSS() {
    return Collections.singletonList("santander/santander.css");
  }

  @Override
  public boolean hasLoginBranding() {
    return true;
  }

  @Override
  public Html getLoginBranding(Form<LoginForm> loginForm, Http.Request request, Messages messages) {
    return santanderLogin.render(loginForm, request, messages);
  }

  @Override
  public boolean showCreatedByBLText() {
    return false;
  }
  
  @Override
  public boolean showTenantMaxUserCount() {
    return false;
  }
  
  @Override
  public Optional<Html> getLogoHtmlForNavbar() {
    return Optional.of(santanderlogo.render());
  }

  @Override
  public boolean hideMastheadOnLoginAndLogoff() {
    return true;
  }

  @Override
  public boolean hideMastheadOnIndex() {
    return true;
  }

  @Override
  public boolean setLocalUserAsDefault() {
    return true;
  }

  @Override
  public boolean showCustomerColumnInFetchSchedulesTables() {
    return true;
  }

  @Override
  public boolean useBankAdminRoles() {
    return true;
  }

  @Override
  public TenantFromExcel getTenantFromExcel() {
    // A new holder is built on every call, so a caller that changes its fields does not affect
    // later calls.
    TenantFromExcel t = new TenantFromExcel();
    t.tenantNameColumn = 1;
    t.tenantNameRow = 3;
    t.customerIdColumn = 4;
    // Row 12 is both the customer id row and the first user row. The customer id comes from column
    // 4, and each user's id and login name from columns 5 and 6.
    t.customerIdRow = 12;
    t.userStartingRow = 12;
    t.userIdColumn = 5;
    t.loginNameColumn = 6;
    return t;
  }

  @Override
  public void setEbicsServerUrl(String url) {
    // Only this instance's field changes, and getUrl and later fillBankData calls on it use the
    // new value.
    EBICS_SERVER_URL = url;
  }
  
}
