/*
 * Play controller that drives sign-in, sign-off and first-user setup: password login with an
 * optional OTP or WebAuthn second factor, OpenID Connect login, license entry, WebAuthn host
 * migration, language switching and ending an impersonation. When a second factor is needed, login
 * renders the factor page and keeps the entered password in the session under PASSWORD_SESSION_KEY
 * until loginWithYubikey checks the factor and then the password. openIdLogin, login,
 * loginWithYubikey and webAuthnMigrationPost end in finishSuccessfulLogin, which creates a
 * LoginSession and stores its id under the session key "id" that indexUser and logoff read back.
 * checkLicense backs both license pages.
 */
package controllers;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.openidconnect.IdToken;
import com.google.api.client.auth.openidconnect.IdTokenResponse;

import controllers.branding.Branding;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.LicenseHandler;
import controllers.util.PasswordKeyEncryptionHandler;

import de.garvovio.banking.api.AbstractLicenseHandler.LicenseCheckResult;
import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.bank.DatabaseToken;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmBookingFilter;
import de.garvovio.banking.database.vo.License;
import de.garvovio.banking.database.vo.LoginSession;
import de.garvovio.banking.database.vo.PaymentFilter;
import de.garvovio.banking.database.vo.Preference.ApplicationId;
import de.garvovio.banking.database.vo.SendFilter;
import de.garvovio.banking.database.vo.SimpleTextFilter;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WebAuthn;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.banking.database.vo.Yubikey.SecurityType;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.util.Base64Util;
import de.garvovio.util.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.ChangePasswordForm;
import models.LoginForm;
import models.LoginSetup;
import models.WebAuthnData;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Lang;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.mvc.Controller;
import play.mvc.Http.Request;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;

import views.Utils;
import views.html.login.changeFirstPassword;
import views.html.login.checkYubikey;
import views.html.login.index;
import views.html.login.license;
import views.html.login.licenseInvalid;
import views.html.login.loginError;
import views.html.login.migration;
import views.html.login.setup;
import views.html.logoff;
import views.html.settings.yubikeyAddWebAuthnView;

@Singleton
public class Logins extends Controller {

	/**
	 * Pairs each language code with that language's name in its own language, as Locale reports
	 * it, passed through StringUtils.capitalize; for "fr" Locale yields "français". Filled once by
	 * the static block below.
	 */
	private final static List<Tuple2<String, String>> LANGUAGES = new ArrayList<>();
	
	/**
	 * Hands out the same list instance the static block fills, so callers see the codes in the
	 * order de, en, fr, es, nl, pl, pt.
	 */
	public static List<Tuple2<String, String>> getLanguages() {
		return LANGUAGES;
	}
	
	static {
		String[] codes = new String[] { "de", "en", "fr", "es", "nl", "pl", "pt" };
		for (String code : codes) {
			// Locale.Builder rejects ill-formed language subtags with an exception; these
			// two-letter codes are well formed, and getDisplayLanguage(loc) names each language in
			// itself.
			Locale loc = new Locale.Builder().setLanguage(code).build();
			LANGUAGES.add(Scala.Tuple(code, StringUtils.capitalize(loc.getDisplayLanguage(loc))));
		}
	}

	public static String openIdLogOffUrl = null;

	/**
	 * finishSuccessfulLogin redirects to the URL stored under this session key, falling back to
	 * the application index, and removes the key in the same response.
	 */
	public static final String URL_SESSION_KEY = "GOTO_URL";
	/**
	 * Session key under which login keeps the entered plain password while the second-factor page
	 * is shown; loginWithYubikey needs it both for DatabaseToken.checkPassword and for the
	 * encryption key migration, and the responses it returns after reading it drop the key again.
	 */
	private final static String PASSWORD_SESSION_KEY = "pwd";

	/**
	 * Single-thread scheduler that holds back failed-login responses for
	 * Setup.INVALID_PASSWORD_DELAY seconds; only login schedules on it.
	 */
	private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	private final FormFactory formFactory;
	private final MessagesApi messagesApi;
	
	@Inject
	public Logins(FormFactory formFactory, MessagesApi messagesApi) {
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
	}

	/**
	 * Renders the invalid-license page; when the request carries a logged-in username whose user
	 * has a web license, the form's "license" field is prefilled with that license's id. userName
	 * is only passed through to the view.
	 */
	public Result invalidLicense(Request request, String userName) {
		HashMap<String, Object> data = new HashMap<>();
		Optional<String> loginUser = request.attrs().getOptional(Security.USERNAME);
		if (loginUser.isPresent()) {
			User user = User.getUser(loginUser.get());
			if (user != null && user.getWebLicense() != null) {
				data.put("license", user.getWebLicense().getId());
			}
		}

		Messages messages = messagesApi.preferred(request);
		return ok(licenseInvalid.render(formFactory.form().fill(data), userName, request, messages));
	}
	
	/**
	 * Callback for the OpenID Connect code flow. Provider errors or a missing code end on the
	 * error page; otherwise the code is exchanged for an ID token, the token is verified, the user
	 * is looked up by the configured profile attribute, and the optional locale and threshold
	 * attributes are applied before finishSuccessfulLogin.
	 */
	public Result openIdLogin(Request request, String code, String error, String error_description) throws IOException {
		if (error != null || error_description != null) {
			// error_description is blanked so the page does not end in "null" when the provider
			// sends only an error code.
			if (error_description == null) {
				error_description = "";
			}
			return ok(loginError.render(error + " " + error_description, request, messagesApi.preferred(request)));
		}
		
		if (code == null) {
			return ok(loginError.render("No code from SSO", request, messagesApi.preferred(request)));
		}

		try {
			// OAuth 2.0 requires the redirect URI in the token request to match the one used when
			// the code was requested, so it is taken from Authenticator.buildOpenIdRedirectURL for
			// this same request.
			final AuthorizationCodeTokenRequest actr = Setup.OPENID_CLIENT.newTokenRequest(code);
			actr.setRedirectUri(Authenticator.buildOpenIdRedirectURL(request));

			IdTokenResponse response = IdTokenResponse.execute(actr);
			IdToken token = response.parseIdToken();

			// A token that fails verification falls through to the generic invalid-user page
			// below.
			if (Setup.OPENID_VERIFIER.verify(token)) {

				User user = null;
				// Starts as a readable text so the warning below still says what went wrong when
				// the attribute is absent; with attribute "sub" it reads "attribute sub not found
				// in profile ".
				String name = "attribute " + Setup.OPENID_USERID_ATTRIBUTE + " not found in profile ";
				Object o = token.getPayload().get(Setup.OPENID_USERID_ATTRIBUTE);
				if (o != null) {
					name = o.toString();
					user = User.getUser(o.toString());
				}

				if (user == null) {
					BLLoggerPlay.warning("User '" + name + "' not found in database.");
					BLLoggerPlay.warning("Payload of the response: " + token.getPayload());
					return ok(loginError.render(messagesApi.preferred(request).apply("login.invalid.user"), request, messagesApi.preferred(request)));
				}
				
				Locale rUserLocale = null;
				
				// The locale attribute is optional; its value is read as a BCP 47 tag, so "de-DE"
				// gives German for Germany, and finishSuccessfulLogin applies it to the response
				// language.
				if (Setup.OPENID_LOCALE_ATTRIBUTE != null) {
					Object locale = token.getPayload().get(Setup.OPENID_LOCALE_ATTRIBUTE);
					if (locale != null) {
						rUserLocale = Locale.forLanguageTag(locale.toString());
					}
				}

				if (Setup.OPENID_ADDITIONAL_USER_ATTRIBUTE != null) {
					Object o2 = token.getPayload().get(Setup.OPENID_ADDITIONAL_USER_ATTRIBUTE);
					if (o2 == null) {
						BLLoggerPlay.warning("Additional attribute '" + Setup.OPENID_ADDITIONAL_USER_ATTRIBUTE + "' not found payload.");
						BLLoggerPlay.warning("Payload of the response: " + token.getPayload());
						return ok(loginError.render(messagesApi.preferred(request).apply("login.invalid.user"), request, messagesApi.preferred(request)));
					} else {
						// The attribute must parse to an integer strictly greater than
						// OPENID_ADDITIONAL_USER_VALUE_GREATER_AS. With threshold 2, "3" passes
						// while "2" is rejected; an unparseable value stays 0 and is rejected
						// whenever the threshold is 0 or more. Without a threshold any present
						// value is accepted.
						if (Setup.OPENID_ADDITIONAL_USER_VALUE_GREATER_AS != null) {
							int val = 0;
							try {
								val = Integer.parseInt(o2.toString());
							} catch (NumberFormatException nfe) {
								BLLoggerPlay.warning("Cannot parse additional attribute value as integer: " + o2);
							}
							if (val <= Setup.OPENID_ADDITIONAL_USER_VALUE_GREATER_AS) {
								BLLoggerPlay.warning("The value of the additional attribute '" + Setup.OPENID_ADDITIONAL_USER_ATTRIBUTE + "' is too small: Should be greater than "
										+ Setup.OPENID_ADDITIONAL_USER_VALUE_GREATER_AS + " but is " + val);
								BLLoggerPlay.warning("Payload of the response: " + token.getPayload());
								return ok(loginError.render(messagesApi.preferred(request).apply("login.invalid.user"), request, messagesApi.preferred(request)));
							}
						}
					}
				}

				// The token response is stored under the profile user id value before the session
				// starts; openIdLogOff later calls Authenticator.revokeOpenIdToken with the
				// logged-in username.
				Authenticator.setOpenIdToken(name, response);
				return finishSuccessfulLogin(request, user, rUserLocale);
				
			}
			
			return ok(loginError.render(messagesApi.preferred(request).apply("login.invalid.user"), request, messagesApi.preferred(request)));
		} catch (Exception responseException) {
			BLLoggerPlay.error("error reading openid response", responseException);
			return ok(loginError.render(responseException.getMessage(), request, messagesApi.preferred(request)));
		}

	}
	
	/**
	 * User updates his web license; accessed when the license needs to be
	 * checked again
	 * 
	 * @param userName Username who wants to check (and maybe update) his license
	 * @return Next step
	 */
	public Result invalidLicenseUpdate(Request request, String userName) {

		Messages messages = messagesApi.preferred(request);
		DynamicForm form = formFactory.form().bindFromRequest(request);

		// checkLicense may return a copy of the form with errors attached, and Play forms are
		// immutable, so form must be reassigned before hasErrors is asked.
		CheckLicenseResult checkResult = checkLicense(form.get("license"), form, messages);
		form = checkResult.form();
		if (form.hasErrors()) {
			return ok(licenseInvalid.render(form, userName, request, messages));
		} else {
			License vo = checkResult.licenseVO();
			// A valid license is assigned to every user in the database, not only to userName, and
			// each user is saved individually.
			List<User> allUsers = User.getAll();
			for (User user : allUsers) {
				user.setWebLicense(vo);
				user.save();
			}
		}

		return redirect(routes.Application.index());
	}

	public Result index(Request request) {
		return indexUser(request, "");
	}

	/**
	 * login page
	 * accessed when the root of the web app is opened
	 * 
	 * @param userName Username to prefill in the login form
	 * @return Next step
	 */
	public Result indexUser(Request request, String userName) {
		// A numeric session "id" naming a LoginSession that Authenticator.checkLoginSession
		// accepts skips the login page; Long.parseLong throws if the stored value is not numeric.
		if (Setup.SETUP_COMPLETE && request.session().get("id").isPresent()) {
			long id = Long.parseLong(request.session().get("id").get());
			if (Authenticator.checkLoginSession(id)) {
				// User is already logged in => redirect directly
				return redirect(routes.Application.index());
			}
		}
		
		if (Setup.OPENID_CLIENT != null) {
			// login is done via OpenID
			return redirect(routes.Application.index());
		}
		
		Messages messages = messagesApi.preferred(request);

		// Checked after the OpenID redirect, so an unfinished setup reaches the Setup page only
		// when no OpenID client is configured.
		if (!Setup.SETUP_COMPLETE) {
			return redirect(routes.Setup.index());
		}
		// With no users yet, creation continues through licenseCheck and then createUser.
		if (User.getAll().isEmpty()) {
			// forward to license page (first step of creating first user)
			return ok(license.render(formFactory.form(), request, messages));
		}

		Optional<String> loginUser = request.attrs().getOptional(Security.USERNAME);
		if (loginUser.isPresent()) {
			User user = User.getUser(loginUser.get());
			if (user != null) {
				return redirect(routes.Application.index());
			}
		}

		// The form is prefilled via LoginForm.getFormForUser with the given name; index passes ""
		// for an empty field.
		Form<LoginForm> form = formFactory.form(LoginForm.class).fill(LoginForm.getFormForUser(userName));
		return ok(index.render(form, request, messages));
	}

	/**
	 * user enters his login credentials
	 * 
	 * after login, check yubikey
	 * 
	 * @return Next step
	 */

	public CompletionStage<Result> login(Request request) {
		// Unless REQUIRE_2FA_FOR_LOGIN is set, checks run in the order form errors, unknown user,
		// locked user, wrong password, and a second factor is asked for only after the password
		// matched. Unknown, locked and wrong-password cases are answered after the configured
		// delay; an exception while checking the password is answered at once.
		String sourceIP = Setup.getIPAddress(request);

		if (Setup.OPENID_CLIENT != null) {
			// login is done via OpenID
			return completedFuture(redirect(routes.Application.index()));
		}

		
		Messages messages = messagesApi.preferred(request);

		Form<LoginForm> f = formFactory.form(LoginForm.class).bindFromRequest(request);
		if (f.hasErrors()) {
			return completedFuture(ok(index.render(f, request, messages)));
		}

		User userToLogIn = User.getUser((f.get()).username);

		// In this mode the password is not checked here: it is stored in the session and verified
		// in loginWithYubikey after the factor. An unknown user, or one without keys, gets dummy
		// WebAuthn data and no stored password.
		if (Setup.REQUIRE_2FA_FOR_LOGIN) {
			WebAuthnData data = null;
			DynamicForm df = null;
			if (userToLogIn != null) {
				// data is built from the user's WebAuthn keys; df is only a non-null marker
				// telling the view to render the OTP input for YUBIKEY or OATH keys.
				if (Yubikey.hasKeyOfType(userToLogIn, SecurityType.WEBAUTHN)) {
					data = WebAuthnData.build(userToLogIn);
				}
				if (Yubikey.hasKeyOfType(userToLogIn, SecurityType.YUBIKEY, SecurityType.OATH)) {
					df = formFactory.form();
				}
			}

			if (df == null && data == null) {
				// User has no second factor: show the page with dummy WebAuthn data
				return completedFuture(ok(checkYubikey.render((f.get()).username, null, WebAuthnData.buildDummyData((f.get()).username), request, messages)));
			}
			return completedFuture(ok(checkYubikey.render((f.get()).username, df, data, request, messages))
					.addingToSession(request, PASSWORD_SESSION_KEY, (f.get()).password));
		}

		if (userToLogIn == null) {
			// wait some seconds
			BLLoggerPlay.info("FAILED LOGIN ATTEMPT: User " + (f.get()).username + " does not exist. (IP: " + sourceIP + ")");
			// The page is rendered on the scheduler after the delay, and supplyAsync on single
			// blocks on that future so the stage completes when it fires; a failed or interrupted
			// wait completes with a null result. The message key matches the wrong-password case.
			ScheduledFuture<Result> scheduledFuture = scheduledExecutorService.schedule(() -> ok(index.render(f.withGlobalError("login.invalid.user"), request, messages)),
					Setup.INVALID_PASSWORD_DELAY, TimeUnit.SECONDS);
			return CompletableFuture.supplyAsync(() -> {
				try {
					return scheduledFuture.get();
				} catch (Exception e) {
					return null;
				}
			}, single);
		}

		// Checked before the password, so a locked account is reported whatever password was
		// entered; admins also get an admin-log entry.
		if (userToLogIn.isLocked()) {
			BLLoggerPlay.info("FAILED LOGIN ATTEMPT: User " + (f.get()).username + " is locked. (IP: " + sourceIP + ")");
			if (userToLogIn.isAdmin()) {
				new AdminLogger(BLLoggerAdmin.getLogger()).logAdminLoginFailed(userToLogIn, "user is locked.", sourceIP);
			}

			// wait some seconds
			ScheduledFuture<Result> scheduledFuture = scheduledExecutorService.schedule(() -> ok(index.render(f.withGlobalError("login.locked.user"), request, messages)),
					Setup.INVALID_PASSWORD_DELAY, TimeUnit.SECONDS);
			return CompletableFuture.supplyAsync(() -> {
				try {
					return scheduledFuture.get();
				} catch (Exception e) {
					return null;
				}
			}, single);
		}

		try {
			if (!DatabaseToken.checkPassword(userToLogIn, (f.get()).password.toCharArray(), BLLoggerPlay.getLogger())) {
				BLLoggerPlay.info("FAILED LOGIN ATTEMPT: Incorrect password for user " + userToLogIn.getName() + ". (IP: " + sourceIP + ")");
				if (userToLogIn.isAdmin()) {
					new AdminLogger(BLLoggerAdmin.getLogger()).logAdminLoginFailed(userToLogIn, "incorrect password.", sourceIP);
				}

				String error = "login.invalid.user";
				// setLoginError records the failed attempt, and a true return is treated as the
				// account having just been locked, which switches the message key to
				// "login.locked.user" and, for admins, writes a lock entry.
				if (userToLogIn.setLoginError()) {
					BLLoggerPlay.info("User " + (f.get()).username + " has been locked. (IP: " + sourceIP + ")");
					error = "login.locked.user";
					if (userToLogIn.isAdmin()) {
						new AdminLogger(BLLoggerAdmin.getLogger()).logAdminLocked(userToLogIn, sourceIP);
					}
				}
				// wait some seconds
				String errorKey = error;
				// errorKey is an effectively final copy of error, which is reassigned above and so
				// could not be captured by the lambda.
				ScheduledFuture<Result> scheduledFuture = scheduledExecutorService
						.schedule(() -> ok(index.render(f.withGlobalError(errorKey), request, messages)), Setup.INVALID_PASSWORD_DELAY, TimeUnit.SECONDS);
				return CompletableFuture.supplyAsync(() -> {
					try {
						return scheduledFuture.get();
					} catch (Exception e) {
						return null;
					}
				}, single);
			}
		} catch (Exception e) {
			// An exception while checking the password is logged and answered at once with the
			// invalid-user message, without the delay.
			BLLoggerPlay.error(e.toString(), e);
			return completedFuture(ok(index.render(f.withGlobalError("login.invalid.user"), request, messages)));
		}

		// password was correct
		WebAuthnData data = null;
		DynamicForm df = null;
		if (Yubikey.hasKeyOfType(userToLogIn, SecurityType.WEBAUTHN)) {
			data = WebAuthnData.build(userToLogIn);
		}
		if (Yubikey.hasKeyOfType(userToLogIn, SecurityType.YUBIKEY, SecurityType.OATH)) {
			df = formFactory.form();
		}

		if (df == null && data == null) {
			// User has no 2FA, do final login with password now
			char[] password = (f.get()).password.toCharArray();
			// The plain password is needed once more to migrate the user's encryption key through
			// PasswordKeyEncryptionHandler; a security or IO failure answers 500 and the login is
			// not finished.
			try {
				BLLoggerPlay.info("SUCCESSFUL LOGIN: for user " + userToLogIn.getName() + ". (IP: " + sourceIP + ")");
				if (userToLogIn.isAdmin()) {
					new AdminLogger(BLLoggerAdmin.getLogger()).logAdminLoginSuccessful(userToLogIn, sourceIP, null);
				}

				// migrate the encryption key if necessary
				EncryptData.checkForEncryptionKeyMigration(userToLogIn, new PasswordKeyEncryptionHandler(password));
			} catch (GeneralSecurityException | IOException e) {
				BLLoggerPlay.error(e.toString(), e);
				return completedFuture(internalServerError(Utils.getLocalizedMessage(e, messages)));
			}

			// Runs only after the key migration succeeded, just before the session is created.
			deactivateAllFilters(userToLogIn);

			return completedFuture(finishSuccessfulLogin(request, userToLogIn, null));
		}

		// The password is kept in the session so loginWithYubikey can check it after the second
		// factor.
		return completedFuture(ok(checkYubikey.render((f.get()).username, df, data, request, messages))
				.addingToSession(request, PASSWORD_SESSION_KEY, (f.get()).password));
	}

	/**
	 * Switches off the active flag of seven per-user filters (send, payment, recipients, mandates,
	 * CM overview, CM bookings and accounts) and saves each one, so this login starts with no
	 * filter applied.
	 */
	private void deactivateAllFilters(User userToLogIn) {
		// Remove any activated filter
		final SendFilter sendFilter = SendFilter.getFilter(userToLogIn);
		sendFilter.setSendActive(false);
		sendFilter.setDsSignedActive(false);
		sendFilter.setDsCancelledActive(false);
		sendFilter.save();
		
		final PaymentFilter paymentFilter = PaymentFilter.getFilter(userToLogIn);
		paymentFilter.setOpenPaymentsFilterActive(false);
		paymentFilter.setSignedPaymentsFilterActive(false);
		paymentFilter.save();
		
		final SimpleTextFilter filterRecipients = SimpleTextFilter.getFilter(userToLogIn, SimpleTextFilter.View.RECIPIENTS);
		filterRecipients.setFilterActive(false);
		filterRecipients.save();
		
		final SimpleTextFilter filterMandates = SimpleTextFilter.getFilter(userToLogIn, SimpleTextFilter.View.MANDATES);
		filterMandates.setFilterActive(false);
		filterMandates.save();
		
		final SimpleTextFilter cmFilter = SimpleTextFilter.getFilter(userToLogIn, SimpleTextFilter.View.CM_OVERVIEW);
		cmFilter.setFilterActive(false);
		cmFilter.save();
		
		final CmBookingFilter cmBookingsFilter = CmBookingFilter.getFilter(userToLogIn);
		cmBookingsFilter.setFilterActive(false);
		cmBookingsFilter.save();
		
		final SimpleTextFilter accountsFilter = SimpleTextFilter.getFilter(userToLogIn, SimpleTextFilter.View.ACCOUNTS);
		accountsFilter.setFilterActive(false);
		accountsFilter.save();
	}
	
	/**
	 * user login with OTP or yubikey or webauthn
	 * 
	 * @param username Identify user from query string
	 * @return Next step
	 */
	public Result loginWithYubikey(Request request, String username) {
		// Second step of a password login, posted from the factor page. Order: user lookup, stored
		// password, factor (a non-empty "otp" field wins over "credentialId"), lock state, then
		// password and key migration. A WebAuthn key registered for a different relying party id
		// sends the user to the migration host instead of finishing the login.
		String sourceIP = Setup.getIPAddress(request);

		// Without a username, redirects to login without touching the session.
		if (username == null) {
			return redirect(routes.Logins.login());
		}
		User user = User.getUser(username);

		Messages messages = messagesApi.preferred(request);

		if (user == null) {
			BLLoggerPlay.info("FAILED LOGIN ATTEMPT: User " + username + " does not exist. (IP: " + sourceIP + ")");
			return redirect(routes.Logins.login()).flashing("error", messages.at("login.invalid.user")).removingFromSession(request, PASSWORD_SESSION_KEY);
		}

		// fetch the password from the session
		Optional<String> tmp = request.session().get(PASSWORD_SESSION_KEY);
		char[] password = null;
		if (tmp.isPresent()) {
			password = tmp.get().toCharArray();
		}

		// The generic invalid-user message is shown here too, while the log names the cause.
		if (password == null) {
			// password not found in session
			BLLoggerPlay.info("FAILED LOGIN ATTEMPT: Timeout when waiting for the 2nd factor. (IP: " + sourceIP + ")");
			return redirect(routes.Logins.login()).flashing("error", messages.at("login.invalid.user"));
		}

		boolean showWebAuthMigrationPage = false;
		SecurityType securityType = null;
		DynamicForm form = formFactory.form().bindFromRequest(request);

		if (form.get("otp") != null && !form.get("otp").isEmpty()) {
			String otp = form.get("otp");

			if (!Yubikeys.validateOTP(otp, user)) {
				BLLoggerPlay.info("FAILED LOGIN ATTEMPT: Invalid OTP for user " + user.getName() + ". (IP: " + sourceIP + ")");
				return redirect(routes.Logins.login()).flashing("error", messages.at("login.invalid.user")).removingFromSession(request, PASSWORD_SESSION_KEY);
			}
			securityType = SecurityType.OATH;
		} else if (form.get("credentialId") != null && !form.get("credentialId").isEmpty()) {
			List<WebAuthn> usedKey = new ArrayList<>();
			// usedKey is an out parameter; the code below relies on it holding the matched key,
			// and getFirst throws NoSuchElementException if it stays empty.
			if (Yubikeys.isWebAuthnInvalid(user, form, usedKey)) {
				return redirect(routes.Logins.login()).flashing("error", messages.at("login.invalid.user")).removingFromSession(request, PASSWORD_SESSION_KEY);
			}
			// A key with no stored RP id, or with Setup.WEBAUTHN_RPID, is accepted in place; any
			// other RP id only sets the migration flag, and the password check still runs first.
			if (usedKey.getFirst().getRpId() == null || usedKey.getFirst().getRpId().equals(Setup.WEBAUTHN_RPID)) {
				// Everything fine with WebAuthn for that user
			} else {
				// User needs to be moved to another host
				showWebAuthMigrationPage = true;
			}
			securityType = SecurityType.WEBAUTHN;
		} else {
			BLLoggerPlay.info("FAILED LOGIN ATTEMPT: No 2nd factor for user " + user.getName() + ". (IP: " + sourceIP + ")");
			return redirect(routes.Logins.login()).flashing("error", messages.at("login.invalid.user")).removingFromSession(request, PASSWORD_SESSION_KEY);
		}

		// Lock state is checked only after the factor succeeded, and answered without a delay.
		if (user.isLocked()) {
			BLLoggerPlay.info("FAILED LOGIN ATTEMPT: User " + user.getName() + " is locked. (IP: " + sourceIP + ")");
			return redirect(routes.Logins.login()).flashing("error", messages.at("login.locked.user")).removingFromSession(request, PASSWORD_SESSION_KEY);
		}

		// 2nd factor was ok => now we need to check for the password
		try {
			// A wrong password counts through setLoginError, which may lock the account; the
			// response is the same invalid-user message either way.
			if (!DatabaseToken.checkPassword(user, password, BLLoggerPlay.getLogger())) {
				BLLoggerPlay.info("FAILED LOGIN ATTEMPT: Incorrect password for user " + user.getName() + ". (IP: " + sourceIP + ")");

				if (user.setLoginError()) {
					BLLoggerPlay.info("User " + user.getName() + " has been locked.");
				}
				return redirect(routes.Logins.login()).flashing("error", messages.at("login.invalid.user")).removingFromSession(request, PASSWORD_SESSION_KEY);
			}

			// migrate the encryption key if necessary
			EncryptData.checkForEncryptionKeyMigration(user, new PasswordKeyEncryptionHandler(password));
		} catch (GeneralSecurityException | IOException e) {
			BLLoggerPlay.error(e.toString(), e);
			return redirect(routes.Logins.login()).flashing("error", messages.at("login.invalid.user")).removingFromSession(request, PASSWORD_SESSION_KEY);
		}

		// This redirect does not log the user in: a fresh UUID is saved as the user's challenge,
		// webAuthnMigration on Setup.WEBAUTHN_URL finds the user by it, and only
		// webAuthnMigrationPost calls finishSuccessfulLogin. The stored password is dropped with
		// this redirect.
		if (showWebAuthMigrationPage) {
			String uuid = UUID.randomUUID().toString();
			user.setChallenge(uuid);
			DB.save(user);
			return redirect(Setup.WEBAUTHN_URL + routes.Logins.webAuthnMigration(uuid).url()).removingFromSession(request, PASSWORD_SESSION_KEY);
		}
		
		BLLoggerPlay.info("SUCCESSFUL LOGIN: for user " + user.getName() + ". (IP: " + sourceIP + ")");
		if (user.isAdmin()) {
			new AdminLogger(BLLoggerAdmin.getLogger()).logAdminLoginSuccessful(user, sourceIP, securityType);
		}

		// Finishes the login and drops the stored password in the same response.
		return finishSuccessfulLogin(request, user, null).removingFromSession(request, PASSWORD_SESSION_KEY);
	}

	/**
	 * User needs to be moved to another WebAuthn domain
	 * 
	 * @param uuid Unique
	 * @return Next step
	 */
	public Result webAuthnMigration(Request request, String uuid) {
		// Finds the user by the migration UUID stored in loginWithYubikey; an unknown UUID is
		// answered with 404. The page gets the user's random id, which webAuthnMigrationPost uses
		// to find the user again.
		User user = User.getByWebAuthMigrationUUID(uuid);
		if (user == null) {
			return notFound();
		}
		return ok(migration.render(user.getRandomId(), Yubikeys.buildWebAuthnScript(user), request, messagesApi.preferred(request)));
	}

	/**
	 * post for migrating data
	 * 
	 * @param userRandomId Unique
	 * @return Next step
	 */
	public Result webAuthnMigrationPost(Request request, String userRandomId) {
		Messages messages = messagesApi.preferred(request);

		// The user is looked up by the random_id column; no login session is required for this
		// post.
		User user = DB.find(User.class).where().eq("random_id", userRandomId).findOne();
		if (user == null) {
			return notFound();
		}

		// Without a stored challenge there is nothing to check the registration against, so the
		// request ends at logoff with an error flash.
		byte[] challenge = User.getChallenge(user);
		if (challenge == null) {
			return redirect(routes.Logins.logoff()).flashing("error", messages.at("yubikeys.addWebauthnError"));
		}

		String success = "error";
		String errorMessage;
		try {
			// hadKeysFirst records whether the user had any key before this registration and is
			// passed on to getFlashMessageForKeyAdded.
			boolean hadKeysFirst = Yubikey.hasKeyOfType(user);

			String keyId = Yubikeys.checkWebAuthnRegistration(request, user, challenge);
			if (keyId != null) {
				success = "success";
				errorMessage = Yubikeys.getFlashMessageForKeyAdded(user, user, keyId, hadKeysFirst, messages);
			} else {
				errorMessage = messages.at("yubikeys.addWebauthnError");
			}
		} catch (Exception e) {
			BLLoggerPlay.error("Could not validate WebAuthn key", e);
			errorMessage = messages.at("yubikeys.addWebauthnError");
		}

		// finishSuccessfulLogin runs whatever the registration outcome; the flash key is "success"
		// or "error" with the matching message.
		return finishSuccessfulLogin(request, user, null).flashing(success, errorMessage);
	}

	/**
	 * base method performed after all 2fas were done
	 * 
	 * @param user User who logged in
	 * @return Next step
	 */
	private Result finishSuccessfulLogin(Request request, User user, Locale rUserLocale) {
		// Common last step of a login: it clears lastDesFetch, builds the flash messages from the
		// user's state before cleanLoginError runs, creates the LoginSession whose id goes into
		// the session under "id", applies an OpenID locale if one was given, and redirects to the
		// URL saved under URL_SESSION_KEY or to the index.
		user.setLastDesFetch(null);
		user.save();

		Messages messages = messagesApi.preferred(request);
		String loginInfo = PasswordRequirement.getRequirement()
				.getLoginInfo(user, messages.lang().toLocale());
		Map<String, String> flashMap = new HashMap<>();
		if (loginInfo != null) {
			flashMap.put("warning", loginInfo);
		}
		// A null last login marks a first login: Branding's first-login message gets only
		// Setup.DISPLAY_NAME, while later logins pass the previous login time as first argument
		// and the display name second.
		if (user.getLastLogin() == null) {
			flashMap.put("info", messages.at(Branding.getBranding().getFirstLoginMessage(), Setup.DISPLAY_NAME));
		} else {
			flashMap.put("info", messages.at(Branding.getBranding().getLoginMessage(), user.getLastLogin(), Setup.DISPLAY_NAME));
		}
		if (user.wasErrorCounterReset()) {
			Utils.addToFlash(flashMap, "warning", messages.at("login.done.errorCounterWasReset"));
		}
		// With an error counter of 3, this adds login.done.failedlogins formatted with 3.
		if (user.getErrorCounter() > 0) {
			Utils.addToFlash(flashMap, "warning", messages.at("login.done.failedlogins", user.getErrorCounter()));
		}
		// Runs only after the error counter and reset flag were read for the warnings above.
		user.cleanLoginError();

		
		// Play requests are immutable, so addAttr returns a new request; only this copy carries
		// the username.
		request = request.addAttr(Security.USERNAME, user.getName());
		
		if (BankUser.hasUserInitializedBanks(user)) {
			Banks.updateHTD(user);
		}

		// A saved target URL takes precedence; with none, the application index URL is used.
		String url = request.session().get(URL_SESSION_KEY).orElse(routes.Application.index().url());
		Result result = redirect(url);
		if (!flashMap.isEmpty()) {
			result = result.flashing(flashMap);
		}
		
		// A new LoginSession per login; its id in the session is what indexUser and logoff read
		// back.
		LoginSession session = LoginSession.createSession(user);
		
		result = result.addingToSession(request, "id", session.getId().toString());
		
		// Only openIdLogin passes a locale; the other callers pass null and keep the current
		// language.
		if (rUserLocale != null) {
			result = result.withLang(rUserLocale, messagesApi);
		}
		
		// The saved target URL is used once and removed from the session.
		return result.removingFromSession(request, URL_SESSION_KEY);
	}

	/**
	 * user enters his license, checked before the creation of his account
	 * 
	 * @return Next step
	 */
	public Result licenseCheck(Request request) {
		// Checks the entered license. A logged-in user gets it assigned and moves on to change the
		// first password; without a logged-in user this is the first-user path, and the setup form
		// is prefilled with the checked key.
		Messages messages = messagesApi.preferred(request);
		DynamicForm form = formFactory.form().bindFromRequest(request);

		CheckLicenseResult checkResult = checkLicense(form.get("license"), form, messages);
		form = checkResult.form();
		if (form.hasErrors()) {
			return ok(license.render(form, request, messages));
		}

		Optional<String> loginUser = request.attrs().getOptional(Security.USERNAME);
		if (loginUser.isPresent()) {
			User user = User.getUser(loginUser.get());
			if (user != null) {
				user.setWebLicense(checkResult.licenseVO());
				user.save();
				return ok(changeFirstPassword.render(formFactory.form(ChangePasswordForm.class), true, request, messages));
			}
		}

		LoginSetup s = new LoginSetup();
		s.license = checkResult.licenseKey();
		// Branding with tenants and bank preselects a local user in the setup form.
		if (Branding.getBranding().doTenantsWithBank()) {
			s.localUser = true;
		}

		return ok(setup.render(formFactory.form(LoginSetup.class).fill(s), request, messages));

	}

	/**
	 * creates user
	 * 
	 * @return Next step
	 */
	public Result createUser(Request request) {
		Messages messages = messagesApi.preferred(request);
		Form<LoginSetup> loginSetup = formFactory.form(LoginSetup.class).bindFromRequest(request);
		// Play's Form.get may only be called on a form without errors, so LoginSetup.validate runs
		// only after a clean bind and may add its own errors.
		if (!loginSetup.hasErrors()) {
			loginSetup = (loginSetup.get()).validate(loginSetup, messages.lang().toLocale());
		}
		if (loginSetup.hasErrors()) {
			return ok(setup.render(loginSetup, request, messages));
		}

		// store returns the newly created user; the form password is used once more right after to
		// migrate the encryption key.
		User u = (loginSetup.get()).store();

		try {
			EncryptData.checkForEncryptionKeyMigration(u, new PasswordKeyEncryptionHandler((loginSetup.get()).password.toCharArray()));
		} catch (IOException | GeneralSecurityException e) {
			BLLoggerPlay.error("Failed to migrate encryption key!", e);
			return internalServerError(Utils.getLocalizedMessage(e, messages));
		}

		// If local tenant: Disable any access to functions where banks are required
		if (u.isLocalUser() && Branding.getBranding().doTenantsWithBank()) {
			// A local tenant gets nine bank-related permissions set to false in its BANKING
			// preference store.
			DatabasePreferenceStore store = new DatabasePreferenceStore(ApplicationId.BANKING, u);
			store.setValue(PreferenceConstants.ALLOW_VEU, false);
			store.setValue(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS, false);
			store.setValue(PreferenceConstants.ALLOW_SEND_FILES, false);
			store.setValue(PreferenceConstants.ALLOW_FETCH_FILES, false);
			store.setValue(PreferenceConstants.ALLOW_FOLDER_FILES, false);
			store.setValue(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS, false);
			store.setValue(PreferenceConstants.ALLOW_AWV_RECORDING, false);
			store.setValue(PreferenceConstants.ALLOW_PAYMENT_RECORDING, false);
			store.setValue(PreferenceConstants.ALLOW_SYNCHRONISATION, false);
		}

		// Check if the user needs to setup 2FA
		if (Authenticator.require2FAforLogin(u)) {
			// No LoginSession is created yet: the new user's id is kept under "loginuser" for
			// addWebAuthnPage and addWebAuthn.
			return redirect(routes.Logins.addWebAuthnPage()).addingToSession(request, "loginuser", String.valueOf(u.getId())).flashing("newUser", u.getName());
		}
		
		// Without a required second factor the new user is logged in at once; the redirect target
		// depends on whether the user is local.
		LoginSession loginSession = LoginSession.createSession(u);
		request = request.addAttr(Security.USERNAME, u.getName());
		
		if (u.isLocalUser()) {
			// Redirect to index for local only
			return redirect(routes.Application.index()).addingToSession(request, "id", loginSession.getId().toString()).flashing("newUser", u.getName());
		}
		// Redirect to bank creation page
		return redirect(routes.Banks.createBankFromLicense()).addingToSession(request, "id", loginSession.getId().toString()).flashing("newUser", u.getName());
	}

	public Result addWebAuthnPage(Request request) {
		Messages messages = messagesApi.preferred(request);

		// The user id comes from "loginuser" set by createUser; without it, id 0 is looked up, and
		// Integer.valueOf throws on a non-numeric value.
		Integer userToAddWebAuth = Integer.valueOf(request.session().get("loginuser").orElse("0"));
		User user = DB.find(User.class).where().eq("id", userToAddWebAuth).findOne();
		return ok(yubikeyAddWebAuthnView.render(Yubikeys.buildWebAuthnScript(user), user, true, null, request, messages));
	}

	public Result addWebAuthn(Request request) {
		Messages messages = messagesApi.preferred(request);

		Integer userToAddWebAuth = Integer.valueOf(request.session().get("loginuser").orElse("0"));
		User user = DB.find(User.class).where().eq("id", userToAddWebAuth).findOne();
		if (user == null) {
			// Invalid user id
			return redirect(routes.Logins.addWebAuthnPage()).flashing("error", messages.at("users.unknown"));
		}

		// The registration is checked against the challenge stored for the user; without one, the
		// user goes back to the page with an error.
		byte[] challenge = User.getChallenge(user);

		if (challenge == null) {
			return redirect(routes.Logins.addWebAuthnPage()).flashing("error", messages.at("yubikeys.addWebauthnError"));
		}

		Map<String, String> flashMap = new HashMap<>();
		try {
			String key = Yubikeys.checkWebAuthnRegistration(request, user, challenge);
			if (key != null) {
				//Success
				flashMap.put("success", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.tokenAddedFirst", key));
			} else {
				flashMap.put("error", messages.at("yubikeys.addWebauthnError"));
			}
		} catch (Exception e) {
			BLLoggerPlay.error("Could not validate WebAuthn key", e);
			flashMap.put("error", messages.at("yubikeys.addWebauthnError"));
		}

		// Any error goes back to the registration page; success adds a setup-complete note and
		// sends the user to the login page with the name prefilled, since createUser created no
		// login session on this path.
		if (Utils.hasErrorFlash(flashMap)) {
			return redirect(routes.Logins.addWebAuthnPage()).flashing(flashMap);
		}

		Utils.addToFlash(flashMap, "info", messages.at("setup.complete"));

		return redirect(routes.Logins.indexUser(user.getName())).flashing(flashMap);
	}

	/**
	 * switch preferred language of the webapp
	 * 
	 * @param language Code of the language
	 * @return Next step
	 */
	public Result switchLang(Request request, String language) {
		// Chooses the redirect target first: the Referer header, else the login page when the
		// session has "username", else the application index.
		Optional<String> username = request.session().get("username");
		Optional<String> ref = request.headers().get("Referer");
		Result res;
		if (ref.isPresent()) {
			res = redirect(ref.get());
		} else if (username.isPresent()) {
			res = redirect(routes.Logins.index());
		} else {
			res = redirect(routes.Application.index());
		}

		// An accepted language with the same base code is preferred so its region survives: for
		// "de" and Accept-Language "de-CH, en", the language is set to de-CH.
		for (Lang l : request.acceptLanguages()) {
			if (language.equals(l.language())) {
				return res.withLang(l, messagesApi);
			}
		}

		// language not among the accepted languages => use the given code
		return res.withLang(Lang.forCode(language), messagesApi);
	}

	/**
	 * logoff from SSO
	 * 
	 * @return Next step
	 */
	@Security.Authenticated(Authenticator.class)
	public Result openIdLogOff(Request request) {
		// Revokes the OpenID token of the logged-in user, if any, then performs the normal logoff.
		Optional<String> opt = request.attrs().getOptional(Security.USERNAME);
		opt.ifPresent(Authenticator::revokeOpenIdToken);
		return logoff(request);
	}
	
	/**
	 * logoff
	 * 
	 * @return Next step
	 */
	public Result logoff(Request request) {
		// Closes the LoginSession named by the session id; withNewSession then discards every
		// session value, including any stored password, target URL or impersonation key.
		Optional<String> id = request.session().get("id");
		if (id.isPresent()) {
			LoginSession.closeSession(Long.parseLong(id.get()));
		}

		
		return ok(logoff.render(request, messagesApi.preferred(request))).withNewSession();
	}

	/**
	 * if license is valid, license object result
	 * 
	 * @param licenseText String form of the actual license
	 * @param form designed form on the webpage
	 * @return Result of checked license
	 */
	private CheckLicenseResult checkLicense(String licenseText, DynamicForm form, Messages messages) {
		// Accepts either a bare 11-character key or a longer Base64 blob. For a blob, the first 11
		// decoded bytes become the key and the rest the license content, saved straight away. The
		// key must then match the pattern; a license without content is downloaded through
		// LicenseHandler, otherwise its stored content is checked, and only an OK result leaves
		// the form free of errors.
		License licenseVO = null;
		if (licenseText != null) {
			licenseText = licenseText.trim();
		}
		if (licenseText == null || licenseText.isEmpty()) {
			return new CheckLicenseResult(form.withError("license", "error.required"), null, licenseText);
		}
		// If decoding or the 11-byte read fails, the exception is swallowed and licenseText keeps
		// the trimmed input, which is longer than 11 characters and so fails the pattern below.
		// new String(data, 0, 11) uses the platform default charset and throws when fewer than 11
		// bytes were decoded.
		if (licenseText.length() > 11) {
			try {
				byte[] data = Base64Util.decode(licenseText);
				licenseText = new String(data, 0, 11);

				licenseVO = License.findById(licenseText);
				if (licenseVO == null) {
					licenseVO = new License();
					licenseVO.setId(licenseText);
				}
				licenseVO.setContent(Arrays.copyOfRange(data, 11, data.length));
				licenseVO.save();
			} catch (Exception e) {
				// do nothing
			}
		}
		// Exactly 11 lowercase letters or digits: "abc123def45" passes, while upper case or any
		// other length is rejected.
		if (!licenseText.matches("[a-z0-9]{11}")) {
			return new CheckLicenseResult(form.withError("license", "error.invalid"), licenseVO, licenseText);
		}

		// A bare key reaches here with licenseVO still null; an existing record is reused, else a
		// new one carries just the id.
		if (licenseVO == null) {
			licenseVO = License.findById(licenseText);
			if (licenseVO == null) {
				licenseVO = new License();
				licenseVO.setId(licenseText);
			}
		}

		LicenseCheckResult checkResult;
		// Null or empty content means nothing is stored yet, so the license is downloaded instead
		// of checked.
		boolean downloadLicense = licenseVO.getContent() == null || licenseVO.getContent().length == 0;
		if (downloadLicense) {
			checkResult = LicenseHandler.getInstance().downloadLicense(licenseVO);
		} else {
			checkResult = LicenseHandler.getInstance().checkLicense(licenseVO);
		}

		if (checkResult == LicenseCheckResult.OK) {
			// Saved again so changes made by the check or download are kept.
			licenseVO.save(); // store the license again
			return new CheckLicenseResult(form, licenseVO, licenseText);
		}
		// The result's own localized message is preferred; License.unknown is the fallback.
		String errorMessage = checkResult.getMessage(messages.lang().locale());
		if (errorMessage != null) {
			return new CheckLicenseResult(form.withError("license", errorMessage), licenseVO, licenseText);
		}
		return new CheckLicenseResult(form.withError("license", BankingApiMessages.getString(messages.lang().locale(), "License.unknown")), licenseVO, licenseText);
	}

	/**
	 * form may carry errors; licenseVO is null on the missing-key return and may be null on the
	 * pattern error; licenseKey is the trimmed or decoded key.
	 */
	private record CheckLicenseResult(DynamicForm form, License licenseVO, String licenseKey) {}

	/**
	 * used when an administrator impersonate (de impersonate)
	 * 
	 * @return next step
	 */
	public Result deImpersonate(Request request) {
		// Both session values default to "0", which skips the call; iid is removed in every case,
		// so repeating the request only redirects.
		long iid = Long.parseLong(request.session().get("iid").orElse("0"));
		// 0 means no impersonation is active
		if (iid > 0) {
			long id = Long.parseLong(request.session().get("id").orElse("0"));
			// Impersonate the original user again
			if (id > 0) {
				LoginSession.impersonateUser(id, DB.find(User.class, iid));
			}
		}
		return redirect(routes.Application.index()).removingFromSession(request, "iid");
	}

	/**
	 * Executor on which login waits for the delayed failure responses, so the blocking get runs on
	 * this one thread rather than the common pool. Although declared last, it is created during
	 * construction, before any request method runs.
	 */
	private final ExecutorService single = Executors.newSingleThreadExecutor();

}
