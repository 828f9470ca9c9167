/*
 * Validates a password change and applies it. validate checks the current password through
 * checkPassword and requires the new password and its confirmation to match and to pass the
 * password requirement. update then writes the new password as both the login and the signature
 * password inside one transaction.
 */
package models;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.bank.DatabaseToken;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.User;
import de.garvovio.zkasecurity.InvalidPasswordException;

import io.ebean.Transaction;

import java.io.IOException;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

public final class ChangePasswordForm extends PasswordForm {

    @Constraints.Required
    public String newPassword;

    @Constraints.Required
    public String confirmNewPassword;

    public Form<ChangePasswordForm> validate(Form<ChangePasswordForm> form, User user, boolean checkOTP, Locale locale) {
        form = checkPassword(form, user, PasswordForm.PasswordType.LOGIN_PASSWORD, checkOTP, locale);
        // Any error on the form at this point, whether from checkPassword or already present, is
        // also reported against oldPassword.
        if (form.hasErrors()) {
            form = form.withError("oldPassword", "general.passwordwrong");
        }

        if (newPassword == null || newPassword.length() == 0) {
            form = form.withError("newPassword", "error.required");
        } else {
            // Both fields get the mismatch error, and the requirement check runs only when the two
            // values match.
            if (!newPassword.equals(confirmNewPassword)) {
                form = form.withError("confirmNewPassword", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching"));
                form = form.withError("newPassword", BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching"));
            } else {
                // check returns null when the password is acceptable, and otherwise the message to
                // show.
                String requirement = PasswordRequirement.getRequirement().check(newPassword.toCharArray(), user, locale);
                if (requirement != null) { // there is an error
                    form = form.withError("newPassword", requirement);
                }
            }
        }

        return form;
    }

    public boolean update(User user) {
        // The login update, the signature update and the usage record are committed together. If
        // InvalidPasswordException or IOException occurs before commit, the transaction is closed
        // without a commit and false is returned; other exceptions propagate.
        try (Transaction t = DB.beginTransaction()) {
            // password holds the current password, bound through the parent form.
            DatabaseToken.updateLoginPassword(user, password.toCharArray(), newPassword.toCharArray());
            DatabaseToken.updateSignaturePassword(user, password.toCharArray(), newPassword.toCharArray());
            PasswordRequirement.getRequirement().saveUsage(user, newPassword.toCharArray(), BLLoggerPlay.getLogger());
            t.commit();
            return true;
        } catch (InvalidPasswordException | IOException e) {
            BLLoggerPlay.error("Failed to update password!", e);
            return false;
        }
    }
}
