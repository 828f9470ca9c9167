package models;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.bank.DatabaseToken;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;

import java.util.ArrayList;
import java.util.List;

import play.data.Form;
import play.data.validation.Constraints;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * validate() adds no errors. The user and password checks happen only in
 * checkUserToCopyAndPassword.
 */
@Constraints.Validate
public class CopyKeysForm extends PasswordForm implements Constraints.Validatable<List<ValidationError>> {
	@Constraints.Required
	public String userIdCopyTo;
	@Constraints.Required
	public String passwordCopyTo;

	public User foundUser = null;

	/**
	 * Generates a list of all users of the bank user's tenants, except the bank user's own user. Users that already have
	 * a ready bank user at the same bank are marked as being overwritten.
	 * @param bankUser  BankUser whose keys are to be copied
	 * @param messages Messages used for the overwrite note
	 * @return All users as pairs of user ID and display name.
	 */
	public static Seq<Tuple2<String, String>> getUserList(BankUser bankUser, Messages messages) {
		new CopyKeysForm();
		// Users come from all tenants of the bank user's owner, so only they can be offered as
		// copy targets.
		List<User> users = User.getAllForTenants(bankUser.getUser().getTenants(), true);
		List<Tuple2<String, String>> result = new ArrayList<>();

		for (User u : users) {
			// The bank user's own user is left out as a target.
			if (u.getId().equals(bankUser.getUser().getId())) {
				continue;
			}

			BankUser bu = BankUser.findBankUser(bankUser.getBank(), u);
			// Only targets whose bank user at the same bank is READY get the overwrite note.
			if ((bu != null) && BankUser.UserState.READY.equals(bu.getState())) {
				result.add(
						Scala.Tuple(String.valueOf(u.getId()), u.getName() + " " + messages.at("bank.copyKeys.overwrite")));
			} else {
				result.add(Scala.Tuple(String.valueOf(u.getId()), u.getName()));
			}
		}

		return Scala.toSeq(result);
	}

	@Override
	public List<ValidationError> validate() {
		return null;
	}

	public Form<CopyKeysForm> checkUserToCopyAndPassword(Form<CopyKeysForm> form, BankUser bankUser) {
		List<User> users = User.getAllForTenants(bankUser.getUser().getTenants(), true);
		// A non-numeric ID throws NumberFormatException. An ID outside the bank user's tenants is
		// reported as not found.
		Integer idToCompare = Integer.valueOf(userIdCopyTo);
		for (User u : users) {
			if (u.getId().equals(idToCompare)) {
				// foundUser stays set on this object after the call.
				foundUser = u;
				break;
			}
		}
		// If no user is found we should always get "user not found" as error
		if (foundUser == null) {
			form = form.withError("userIdCopyTo", "bank.copyKeys.userNotFound");
		} else if ((passwordCopyTo != null) && !passwordCopyTo.isEmpty()) {
			// A failing password check and any exception from it give the same error as a missing
			// password.
			try {
				if (!DatabaseToken.checkPassword(foundUser, passwordCopyTo.toCharArray(), BLLoggerPlay.getLogger())) {
					form = form.withError("passwordCopyTo", "bank.copyKeys.passwordWrong");
				}
			} catch (Exception e) {
				form = form.withError("passwordCopyTo", "bank.copyKeys.passwordWrong");
			}
		} else {
			form = form.withError("passwordCopyTo", "bank.copyKeys.passwordWrong");
		}
		return form;
	}
}
