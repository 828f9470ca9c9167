/*
 * Checks a form that picks a tenant, a sync number and an import password, then imports master
 * data for the operating user from a license server. validate has to run before runImport, because
 * it sets the tenant list that runImport imports into and strips the sync number that runImport
 * splits. runImport re-keys the user under the import password, saves the user and reads the data,
 * all inside one transaction that commits only after the read returns.
 */
package models;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.PasswordKeyEncryptionHandler;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.ImportMasterData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.bank.DatabaseToken;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.zkasecurity.SimplePasswordCallback;

import io.ebean.Transaction;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.Date;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

public final class UserSelectImportForm {

	@Constraints.Required
	public Integer tenantId;

	@Constraints.Required
	public String syncNumber;

	@Constraints.Required
	public String importPassword;

	/**
	 * Tenants chosen by validate; runImport falls back to all of the user's tenants while this is
	 * still null, for example after a permission error left it unset.
	 */
	private List<Tenant> tenants;

	public Form<UserSelectImportForm> validate(Form<UserSelectImportForm> form, User user, Messages messages) {

		// A positive id limits the import to that one tenant, but only if the user may see it;
		// zero or less means every tenant of the user.
		if (tenantId.intValue() > 0) {
			Tenant t = Tenant.findById(tenantId.intValue(), user, false);
			if (t == null) {
				form = form.withError("tenantId", "tenants.noPermission");
			} else {
				tenants = Collections.singletonList(t);
			}
		} else {
			tenants = user.getTenants();
		}

		// Everything except letters, digits and the pipe is removed before matching, so "1234-5678
		// 9012" becomes "123456789012" and passes.
		syncNumber = syncNumber.replaceAll("[^a-zA-Z0-9|]+", "");
		// Accepts twelve digits with an optional pipe and 32 uppercase hex digits, or 32 letters
		// or digits followed by a pipe and 32 uppercase hex digits.
		Pattern syncNumberPattern = Pattern.compile("(\\d{12}(\\|[0-9A-F]{32}){0,1})|([a-zA-Z0-9]{32}\\|[0-9A-F]{32})");

		if (syncNumber == null || syncNumber.length() == 0) {
			form = form.withError("syncNumber", "error.required");
		} else if (!syncNumberPattern.matcher(syncNumber).matches()) {
			form = form.withError("syncNumber", "error.invalid");
		}

		if (importPassword == null || importPassword.length() == 0) {
			form = form.withError("importPassword", "error.required");
		}

		return form;
	}

	public void runImport(User operatingUser) throws IOException, GeneralSecurityException, SAXException,
			TimeoutException {
		// If any step throws before commit, closing the transaction ends it without committing, so
		// the key change and the user save below are not kept.
		try (Transaction t = DB.beginTransaction()) {
			operatingUser.setSecurityMedium(User.SecurityMedium.SOFTWARE);
			operatingUser.setEncryptionKey(EncryptData.getInstance().copyKey(
					new PasswordKeyEncryptionHandler(importPassword.toCharArray())));
			if (DatabaseToken.userKeysInKeybag) {
				operatingUser.setKeyDirectory(GeneralUtils.buildKeyDirForUser(operatingUser));
			} else {
				operatingUser.setKeyDirectory("DATABASE");
			}

			operatingUser.setLastPasswordChange(new Date(System.currentTimeMillis()));
			operatingUser.save();
			if (tenants == null) {
				tenants = operatingUser.getTenants();
			}

			// For "123456789012|<32 hex>" the sync part is the twelve digits and the key is the
			// hex part; without a pipe the key is null.
			int pipePos = syncNumber.indexOf('|');
			String sync = pipePos > 0 ? syncNumber.substring(0, pipePos) : syncNumber;
			String key = pipePos > 0 ? syncNumber.substring(pipePos + 1) : null;

			ImportMasterData importMasterData = new ImportMasterData(operatingUser, Util.WORKSPACEDIR,
					new SimplePasswordCallback(importPassword.toCharArray()), null, tenants, false, false, BLLoggerPlay.getLogger());
			importMasterData.readFromLicenseServerWithRetry(sync, key);
			t.commit();
		}
	}

}
