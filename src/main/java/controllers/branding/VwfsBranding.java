package controllers.branding;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.ebics.schema.types.ProtocolVersion;

/**
 * The only global change is making MT940 the German default statement format. No images, styles or
 * Setup values are set.
 */
class VwfsBranding extends Branding {

  public VwfsBranding() {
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
   * An instance field, so setEbicsServerUrl changes only this instance.
   */
  private String EBICS_SERVER_URL = "https://ebics.bank-d.example/ebics";

  @Override
  public String getUrl() {
    return EBICS_SERVER_URL;
  }
  
  private final String HOST_ID = "VWBANK";

  @Override
  public String getHostId() {
    return HOST_ID;
  }

  @Override
  public void fillBankData(BankSettings bank) {
    bank.setDisplayName("Volkswagenbank");
    bank.setIcon("vwbank.ico");
    bank.setUrl(getUrl());
    bank.setHostId(getHostId());
    // Sets protocol H004 and no country code, as in SantanderBranding.
    bank.setProtocolVersion(ProtocolVersion.H004.getValue());
  }

  @Override
  public boolean hideHashesForBankInTenant() {
    return true;
  }

  @Override
  public boolean useBankAdminRoles() {
    return true;
  }

  @Override
  public void setEbicsServerUrl(String url) {
    EBICS_SERVER_URL = url;
  }
  
}
