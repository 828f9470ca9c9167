package models;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.License;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.zkasecurity.KeyStore;

import io.ebean.Transaction;

import java.sql.Date;
import java.util.Collections;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

public class LoginSetup {

    @Constraints.Required
    @Constraints.Pattern(value = "[a-zA-Z0-9]{11}", message = "login.setup.invalid.license")
    public String license;
    @Constraints.Required
    public String username;
    @Constraints.Required
    public String password;
    @Constraints.Required
    public String password2;

    public boolean localUser; // Save local user with dummy authentification

    /**
     * Both are set by validate and read by store, so store has to run after validate.
     */
    private String nameWithSuffix;
    private byte[] encryptionKey;

    /**
     * Validates the user entries and generates the encryption key of the new user.
     * @param form The currently filled form, passed into the method to retain maximum amount of data.
     * @param locale The users Locale, needed for password requirement error messages.
     * @return The form containing all errors.
     */
    public Form<LoginSetup> validate(Form<LoginSetup> form, Locale locale) {
        if (!password.equals(password2)) {
            form = form.withError("password", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching"));
            form = form.withError("password2", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching"));
        }

        // The branding suffix is appended before the existence check, so uniqueness applies to the
        // full name. For example, "user" with suffix "-x" is checked as "user-x"; with no suffix
        // the name is used unchanged.
        String suffix = Branding.getBranding().getUsernameSuffix().orElse("");
        nameWithSuffix = username + suffix;
        if (User.getUser(nameWithSuffix) != null) {
            form = form.withError("username", "login.setup.username.exists");
        }

        // The password requirement is checked only when there are no earlier errors, so a mismatch
        // or a taken name is reported without a strength message on top.
        if (!form.hasErrors()) {
            String requirement = PasswordRequirement.getRequirement().check(password.toCharArray(), null, locale);
            if (requirement != null) {
                form = form.withError("password", requirement);
            }
        }

        // This runs even when the form already has errors. A new random key is encrypted with the
        // password and marked. A failure is attached to the username field.
        try {
            // Keep the encrypted key in the form for storing later.
            encryptionKey = EncryptData.addEncryptionMarker(KeyStore
                    .encryptData(EncryptData.createKey().getEncoded(), password.toCharArray()));
        } catch (Exception e) {
            BLLoggerPlay.error("Failed to generate encryption for new user " + nameWithSuffix, e);
            form = form.withError("username", e.toString());
        }

        return form;
    }

    /**
     * Stores the rest of the user setup in database.
     * @return The User created by this method.
     */
    public User store() {
        try (Transaction t = DB.beginTransaction()) {
            User u = new User();
            u.setAdmin(true); // Initial user is always admin

            u.setName(nameWithSuffix);
            u.setEncryptionKey(encryptionKey);

            if (localUser) {
                u.setSecurityMedium(User.SecurityMedium.DUMMY);
                u.setKeyDirectory(".");
            }

            // Without a license, no web license is set.
            if (license != null) {
                u.setWebLicense(License.findById(license));
            }

            u.setLastPasswordChange(new Date(System.currentTimeMillis()));
            // The default tenant has to exist before getATenant is called. The same single tenant
            // becomes both the user's tenant and the one it manages.
            Tenant.ensureDefaultTenant();
            u.setTenants(Collections.singletonList(Tenant.getATenant()));
            u.setManagedTenants(Collections.singletonList(Tenant.getATenant()));
            u.save();
            t.commit();

            return u;
        }
    }

}
