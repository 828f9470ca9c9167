package models;

import controllers.Banks;
import controllers.branding.Branding;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import controllers.util.LicenseHandler;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.bank.PropertiesKeys;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.ebics.client.EbicsHttpEngineImpl;
import de.garvovio.ebics.client.EbicsSession;
import de.garvovio.ebics.schema.h000.EbicsHEVResponse;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;

import io.ebean.Transaction;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

import views.Utils;

/**
 * Form for creating a bank. validate sets tenant and usersToAdd, which storeBank reads, so
 * storeBank must follow a validate on the same instance.
 */
public final class NewBankForm {
	/**
	 * The form key for setting form errors that occur while fetching the supported EBICS versions.
	 */
	public static final String HEV_ERROR_KEY = "hev_fetch_failed";
	
	public Integer tenantId;
	public String icon = Branding.getBranding().getDefaultBankIcon();
	@Constraints.Required
	public String bankname;
	@Constraints.Required
	public String url;
	@Constraints.Required
	public String hostId;
	@Constraints.Required
	public String customerId;
	@Constraints.Required
	public ProtocolVersion protocolVersion = ProtocolVersion.H005;
	public String e002Hash;
	public String x002Hash;
	public boolean startIni;
	public boolean ignoreHevError;
	public boolean createFetchSchedule;
	/**
	 * Maps a user ID to its checkbox. Only entries equal to TRUE are added in validate.
	 */
	public Map<Integer, Boolean> users = new HashMap<Integer, Boolean>();
	private List<User> usersToAdd;
	private Tenant tenant;
	public String countryCode = "DE";
	
	/**
	 * Fills this form with the information from a known bank.
	 * @param bankName The name of the bank to fill the form with.
	 */
	public void fillFromKnownBank(String bankName) {
		// Takes only an exact, case-sensitive name match, and the first one wins. With no match
		// the form is left as it was. customerId and protocolVersion are not touched.
		for (KnownBank b : Banks.getKnownBanks()) {
			if (! b.bankname.equals(bankName)) {
				continue;
			}
			bankname = b.bankname;
			hostId = b.hostId;
			url = b.url;
			icon = Banks.getIcon(b.icon);
			e002Hash = b.e002Cert;
			x002Hash = b.x002Cert;
			countryCode = b.countryCode;
			break;
		}
	}
	
	/**
	 * Fills this form with the information from the license properties.
	 * @param user The user to use for the license.
	 * @throws IOException If an IO error occurs.
	 */
	public void fillFromLicenseInfo(User user) throws IOException {
		Properties p = LicenseHandler.getInstance().getLicenseProperties(user).getProperties();
		bankname = p.getProperty(PropertiesKeys.Bank.DISPLAY_NAME.name());
		customerId = p.getProperty(PropertiesKeys.Bank.CUSTOMER_ID.name());
		hostId = p.getProperty(PropertiesKeys.Bank.HOST_ID.name());
		url = p.getProperty(PropertiesKeys.Bank.URL.name());
		// Falls back to H004 when the license names no version, unlike the H005 field default. An
		// absent name, customer, host or URL becomes null, while icon and hashes become "".
		protocolVersion = ProtocolVersion.getInstance(p.getProperty(PropertiesKeys.Bank.PROTOCOL_VERSION.name(), ProtocolVersion.H004.getValue()));
		icon = p.getProperty(PropertiesKeys.Bank.ICON.name(), "");
		// The key is the two enum names joined, e.g. "E002" + "_DIGEST" gives "E002_DIGEST".
		e002Hash = p.getProperty(PropertiesKeys.Bank.E002.name() + PropertiesKeys.Bank._DIGEST.name(), "");
		x002Hash = p.getProperty(PropertiesKeys.Bank.X002.name() + PropertiesKeys.Bank._DIGEST.name(), "");
	}
	
	/**
	 * Checks if the given form has errors. If includeHevError is set, all errors are checked,
	 * otherwise the errors of {@link #HEV_ERROR_KEY} are ignored.
	 * @param form The form to check for errors.
	 * @param includeHevError Whether to include errors in {@link #HEV_ERROR_KEY}.
	 * @return <code>true</code> if the form has errors, <code>false</code> otherwise.
	 */
	private static boolean formHasErrors(Form<NewBankForm> form, boolean includeHevError) {
		// Example: 3 errors, of which 1 is under HEV_ERROR_KEY, give 3 > 1, so true. Errors only
		// under HEV_ERROR_KEY give equal counts, so false.
		return includeHevError ? form.hasErrors() :
			form.errors().size() > form.errors(NewBankForm.HEV_ERROR_KEY).size();
	}
	
	/**
	 * Each error yields a new form, which must be reassigned and returned. The normalized values
	 * are written back to the fields, so storeBank stores them.
	 */
	public Form<NewBankForm> validate(Form<NewBankForm> form, User user, Messages messages) {
		hostId = StringUtils.trim(hostId);
		customerId = StringUtils.trim(customerId);
		
		e002Hash = StringUtils.trimAndUpperCase(e002Hash);
		e002Hash = StringUtils.removeAllWhitespace(e002Hash);
		
		x002Hash = StringUtils.trimAndUpperCase(x002Hash);
		x002Hash = StringUtils.removeAllWhitespace(x002Hash);

		// Null or empty values skip these format checks.
		if (hostId != null && ! hostId.isEmpty() && ! StringUtils.check(hostId, RegularExpressions.EBICS_V24_HOST_ID)) {
			// The EBICS Host ID does not match the EBICS v2.4 specification
			form = form.withError("hostId", "bankdetails.hostid.invalid");
		}
		if (customerId != null && ! customerId.isEmpty() && ! StringUtils.check(customerId, RegularExpressions.EBICS_V24_PARTNER_ID)) {
			// The EBICS Customer ID does not match the EBICS v2.4 specification
			form = form.withError("customerId", "general.error.invalidCharacters");
		}

		if (e002Hash != null && ! e002Hash.isEmpty() && ! StringUtils.check(e002Hash, RegularExpressions.HEX_STRING)) {
			// The hash was not a valid hex string
			form = form.withError("e002Hash", "bankdetails.hash.hexValue");
		}
		if (x002Hash != null && ! x002Hash.isEmpty() && ! StringUtils.check(x002Hash, RegularExpressions.HEX_STRING)) {
			// The hash was not a valid hex string
			form = form.withError("x002Hash", "bankdetails.hash.hexValue");
		}
		
		if (url == null || url.isEmpty()) {
			form = form.withError("url", "error.required");
		} else {
			try {
				// a malformed URL results in an exception, we wrap creating the URL in an URI as
				// the URI's constructor is a bit more forgiving concerning spaces in the authority part of the URL
				URL u = new URI(url).toURL();
				if (! "HTTPS".equalsIgnoreCase(u.getProtocol())) {
					// only HTTPS URLs are accepted
					form = form.withError("url", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.urlNoHttps"));
				} else {
					// Contacts the bank during validation. A null response skips the version
					// check.
					EbicsHEVResponse hev = EbicsSession.getEbicsVersions(u, hostId, new EbicsHttpEngineImpl(), EbicsUtil.getLogDir(user));
					// Builds the error text from the display names of every version the server
					// supports, joined with ", ".
					if (hev != null && ! hev.can(protocolVersion)) {
						Map<String, String> versionsMap = Banks.protocolVersionsMap(true);
						StringBuilder supported = new StringBuilder();
						for (String version : versionsMap.keySet()) {
							if (! hev.can(ProtocolVersion.getInstance(version))) {
								continue;
							}
							if (! supported.isEmpty()) {
								supported.append(", ");
							}
							supported.append(versionsMap.get(version));
						}
						form = form.withError("protocolVersion", "bank.create.invalidprotocolversion",
								Collections.singletonList(supported.toString()));
					}
				}
			} catch (IOException | URISyntaxException | EbicsException | IllegalArgumentException e) {
				// EBICS errors are logged by message only, other errors with their stack trace.
				if (e instanceof EbicsException) {
					BLLoggerPlay.error("An error occurred while checking the EBICS URL: " + e.getMessage());
				} else {
					BLLoggerPlay.error("An error occurred while checking the EBICS URL!", e);
				}
				String error = Utils.getLocalizedMessage(e, messages);
				if (e instanceof EbicsException ebics) {
					// An invalid host ID becomes a global error rather than one under
					// HEV_ERROR_KEY, so it is not among the errors that formHasErrors may ignore.
					if (ebics.getReturnCode().equals(ReturnCode.EBICS_INVALID_HOSTID)) {
						form = form.withGlobalError(error);
					} else {
						form = form.withError(NewBankForm.HEV_ERROR_KEY, error);
					}
				} else {
					form = form.withError(NewBankForm.HEV_ERROR_KEY, error);
				}
			}
		}
		
		String tenantError = TenantUtils.checkTenantId(tenantId, user, true);
		if (tenantError != null) {
			// Returns at once, so the duplicate and user checks below are skipped and tenant keeps
			// its previous value.
			return form.withError("tenantId", tenantError);
		}
		tenant = TenantUtils.getTenantByIdAndUser(tenantId, user, true);
		
		// The generic message is added only for errors outside HEV_ERROR_KEY, and only if no
		// global error exists yet.
		if (formHasErrors(form, false) && ! form.hasGlobalErrors()) {
			form = form.withGlobalError("general.formerror"); 
		}
		
		// check if bank (url, host id, customer id) already exists in selected tenant
		List<BankSettings> existingBanks = BankSettings.findByCustomer(url, hostId, customerId, tenant);
		if (existingBanks != null && ! existingBanks.isEmpty()) {
			form = form.withGlobalError("bank.create.alreadyexists");
		}
		
		usersToAdd = new ArrayList<User>();
		// Checked IDs of users who do not belong to the selected tenant are ignored.
		for (User u : User.getAllForTenants(Collections.singletonList(tenant), true)) {
			if (Boolean.TRUE.equals(users.get(u.getId()))) {
				usersToAdd.add(u);
			}
		}
		
		if (usersToAdd.isEmpty()) {
			form = form.withGlobalError("bank.create.nousers");
		}
		
		return form;
	}
	
	public BankSettings storeBank(User user) {
		// The bank and its user links are written in one transaction; without the commit none of
		// them are kept.
		try (Transaction t = DB.beginTransaction()) {
			AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
			BankSettings bank = new BankSettings();
			bank.setCustomerId(customerId);
			bank.setDisplayName(bankname);
			bank.setExpectedDigestE002(e002Hash);
			bank.setExpectedDigestX002(x002Hash);
			bank.setHostId(hostId);
			bank.setIcon(icon);
			bank.setProtocolVersion(protocolVersion.getValue());
			bank.setUrl(url);
			bank.setTenant(tenant);
			bank.setCountryCode(countryCode);
			bank.save();
			logger.logBankCreated(user, bank);
			
			for (User u : usersToAdd) {
				BankUser.createBankUser(bank, u);
				logger.logBankAddedUser(user, u, bank);
			}
			t.commit();
			return bank;
		}
	}
	
}
