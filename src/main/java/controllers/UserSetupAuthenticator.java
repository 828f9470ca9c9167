package controllers;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.LoginSession;
import de.garvovio.banking.database.vo.User;

import java.util.Optional;

import javax.inject.Inject;

import play.Environment;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

/**
 * Authenticator for new users to make them manage their user (change password and set keyDirectory only)
 */
public class UserSetupAuthenticator extends Security.Authenticator {

	private final Environment environment;

	@Inject
	public UserSetupAuthenticator(Environment environment) {
		this.environment = environment;
	}

	/**
	 * A username is only returned after setup is complete and for a live login session that has a
	 * user.
	 */
	@Override
	public Optional<String> getUsername(Http.Request request) {
		// Only log in when a user was found and a valid session could be obtained
		if (Setup.setupComplete(environment)) {
			// A missing session id becomes "0", which the check below rejects.
			Long id = Long.parseLong(request.session().get("id").orElse("0"));
			// The login session is checked as valid before it is loaded.
			if (id > 0L && Authenticator.checkLoginSession(id)) {
				LoginSession session = DB.find(LoginSession.class, id);
				User user = session.getUser();
				if (user != null)
					return Optional.of(user.getName());
			}
		}
		return Optional.empty();
	}

	@Override
	public Result onUnauthorized(Http.Request request) {
		if (Setup.setupComplete(environment))
			// Return the user to the login page and remember the requested URL to redirect back afterwards
			return redirect(routes.Logins.index()).addingToSession(request, "GOTO_URL", request.uri());
		else
			// If setup was not done yet (otherwise this.getUsername always is null), redirect to setup
			return redirect(routes.Setup.index());
	}
}
