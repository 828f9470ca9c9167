/*
 * Runs the setup pages for the banking connection and the first login of each user. The setup
 * actions (behind `SetupAuthenticator`) read the state of the shared `GevaEbicsUserLoader`
 * singleton to choose a page. `initialize` checks the URL and the license, then hands them to the
 * loader. `start` asks the loader to go on. The user actions (behind `UserSetupAuthenticator`)
 * take a new password and run `doUserIni` for every bank user of the logged-in user; the reset
 * path first resets that user's banks.
 */
package controllers;

import controllers.branding.geva.GevaEbicsUserLoader;
import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import controllers.util.GeneralUtils;
import controllers.util.LicenseHandler;
import controllers.util.PasswordKeyEncryptionHandler;

import de.garvovio.banking.api.AbstractLicenseHandler;
import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.License;
import de.garvovio.banking.database.vo.User;
import de.garvovio.ebics.schema.response.EbicsException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.sql.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import models.ChangePasswordForm;
import models.GevaSetupForm;
import models.UserResetPasswordForm;

import play.Environment;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.setup.geva;
import views.html.setup.geva2;
import views.html.setup.gevaResetUser;
import views.html.setup.gevaUser;

public class GevaSetup extends Controller {

	private final FormFactory formFactory;
	private final MessagesApi messagesApi;
	private final Environment environment;

	@Inject
	public GevaSetup(final FormFactory formFactory, final MessagesApi messagesApi, final Environment environment) {
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
		this.environment = environment;
	}

	@Security.Authenticated(SetupAuthenticator.class)
	public Result index(Http.Request request) {
		// The loader's state picks the page: START shows the empty setup form, INITIALIZED shows
		// the second page with no error text, and DONE or any other named state sends the user to
		// the application start page.
		GevaEbicsUserLoader.SetupState setupState = GevaEbicsUserLoader.getInstance().getDoneState();
		final Result result;
		switch (setupState) {
		case START:
			result = ok(geva.render(formFactory.form(GevaSetupForm.class).fill(new GevaSetupForm()), request, messagesApi.preferred(request)));
			break;
		case INITIALIZED:
			result = ok(geva2.render(null, request, messagesApi.preferred(request)));
			break;
		default:
			result = redirect(routes.Application.index());
			break;
		}
		return result;
	}

	@Security.Authenticated(SetupAuthenticator.class)
	public Result getPDF() {
		// The file is read from `geva.pdf` in the application environment, but the
		// Content-Disposition header offers it for download as `INI.pdf`.
		return ok(environment.getFile("geva.pdf")).withHeader("Content-Disposition",
				GeneralUtils.getFilenameAsHtmlAttachement("INI.pdf"));
	}

	@Security.Authenticated(SetupAuthenticator.class)
	public Result start(Http.Request request) {
		GevaEbicsUserLoader.SetupState mode = GevaEbicsUserLoader.getInstance().getDoneState();
		// When the loader reports no state at all, the first setup form is shown again instead of
		// starting.
		if (mode == null) {
			return ok(geva.render(formFactory.form(GevaSetupForm.class).fill(new GevaSetupForm()), request, messagesApi.preferred(request)));
		}
		try {
			GevaEbicsUserLoader.getInstance().start(environment);
			return redirect(routes.Application.index());
		} catch (IOException | URISyntaxException | GeneralSecurityException | EbicsException exc) {
			BLLoggerPlay.error("Error fetching the user-list from sync-server", exc);
			return ok(geva2.render(exc.toString(), request, messagesApi.preferred(request)));
		}
	}

	@Security.Authenticated(SetupAuthenticator.class)
	public Result initialize(Http.Request request) {
		Form<GevaSetupForm> f = formFactory.form(GevaSetupForm.class).bindFromRequest(request);
		// Binding errors are shown before the URL or license is looked at.
		if (f.hasErrors()) {
			return ok(geva.render(f, request, messagesApi.preferred(request)));
		}

		Messages messages = messagesApi.preferred(request);
		String url = f.get().url;
		String licenseCode = f.get().licenseCode;
		try {
			// The URI is built only to test its syntax. A bad URL becomes a field error, but the
			// license check below still runs, so both field errors can show in one round trip.
			new URI(url);
		} catch (URISyntaxException mal) {
			f = f.withError("url", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidUrl"));
		}

		AbstractLicenseHandler h = LicenseHandler.getInstance();
		License license = License.findById(licenseCode);
		AbstractLicenseHandler.LicenseCheckResult result;
		// A license code with no stored record gets a new `License` with that id, which is then
		// downloaded. A stored one is only checked. Any result other than OK becomes a field error
		// whose text is always taken in German.
		if (license == null) {
			license = new License();
			license.setId(licenseCode);
			result = h.downloadLicense(license);
		} else {
			result = h.checkLicense(license);
		}
		if (!AbstractLicenseHandler.LicenseCheckResult.OK.equals(result)) {
			f = f.withError("licenseCode", result.getMessage(Locale.GERMAN));
		}
		if (f.hasErrors()) {
			return ok(geva.render(f, request, messagesApi.preferred(request)));
		}

		try {
			// The loader receives the bound form, the environment and the license. Any exception
			// it throws is shown as a global error on the same form instead of redirecting.
			GevaEbicsUserLoader.getInstance().initialize(f.get(), environment, license);
		} catch (Exception exc) {
			f = f.withGlobalError(exc.toString());
			return ok(geva.render(f, request, messagesApi.preferred(request)));
		}

		return redirect(routes.GevaSetup.index());
	}

	@Security.Authenticated(UserSetupAuthenticator.class)
	public Result newUserIni(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<ChangePasswordForm> form = formFactory.form(ChangePasswordForm.class).bindFromRequest(request);
		// The form's own `validate` runs only when binding succeeded and a value exists. It
		// returns the form, possibly with errors added.
		if (!form.hasErrors() && form.value().isPresent()) {
			form = form.get().validate(form, user, false, messagesApi.preferred(request).lang().toLocale());
		}
		if (form.hasErrors()) {
			// A locked user gets the global error key `login.locked.user`, and a warning is logged
			// with the user's name.
			if ((form.value().isPresent()) && (form.value().get().isUserLocked())) {
				BLLoggerPlay.warning("User " + user.getName() + " was locked!");
				return ok(views.html.setup.gevaUser.render(form.withGlobalError("login.locked.user"), request,
						messagesApi.preferred(request)));
			} else {
				return ok(views.html.setup.gevaUser.render(form, request, messagesApi.preferred(request)));
			}
		}
		try {
			// If `doUserIni` fails partway, the exception text is shown on the form and the user
			// stays on this page.
			doUserIni(user, form.get().newPassword.toCharArray());
		} catch (Exception e) {
			BLLoggerPlay.error("Error during user initialisation", e);
			form = form.withGlobalError(e.toString());
			return ok(views.html.setup.gevaUser.render(form, request, messagesApi.preferred(request)));
		}
		return redirect(routes.Application.index());
	}

	@Security.Authenticated(UserSetupAuthenticator.class)
	public Result resetUserIni(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		final Messages messages = messagesApi.preferred(request);
		BLLoggerPlay.info("Resetting user " + user.getId());
		Form<UserResetPasswordForm> form = formFactory.form(UserResetPasswordForm.class).bindFromRequest(request);
		if (!form.hasErrors() && form.value().isPresent()) {
			form = form.get().validate(form, user, messages.lang().toLocale());
		}

		if (form.hasErrors()) {
			return ok(views.html.setup.gevaResetUser.render(form, request, messages));
		}

		try {
			// A failed bank reset is only logged, and the re-initialisation below still runs with
			// the new password.
			form.get().resetBanksForUser(user, true);
		} catch (IOException | EbicsException | GeneralSecurityException exc) {
			BLLoggerPlay.error("Error during user reset", exc);
		}
		try {
			doUserIni(user, form.get().newPassword.toCharArray());
		} catch (Exception e) {
			BLLoggerPlay.error("Error during user re-ini (after reset)", e);
			form = form.withGlobalError(e.toString());
			return ok(views.html.setup.gevaResetUser.render(form, request, messages));
		}
		// The success flash names the reset user, so the start page can confirm which account was
		// reinitialised.
		return redirect(routes.Application.index())
				.flashing("success", messages.at("users.resetuser.done.local", user.getName()));
	}

	/**
	 * Initialises every bank user of the given user, then stores the password-related state.
	 * Because the loop runs first, an exception from any bank stops the method before the
	 * encryption key, change date, login errors, password history or HTD are touched. Callers
	 * catch that exception and show it on their form.
	 */
	private void doUserIni(User user, char[] newPassword) throws Exception {
		List<BankUser> bankUsers = BankUser.findBanksForUser(user);
		for (BankUser bankUser : bankUsers) {
			bankUser.setWithCerts(
					bankUser.getBank().isFrenchBank() || BankUtils.isProtocolH005OrNewer(bankUser.getBank().getProtocolVersion()));
			EbicsUtil.initializeUser(bankUser.getBank(), user, bankUser, newPassword, Locale.GERMAN);
		}
		// update encryption key to new password
		user.setEncryptionKey(EncryptData.getInstance().copyKey(new PasswordKeyEncryptionHandler(newPassword)));
		// The change date is the current time, stored as a `java.sql.Date`.
		user.setLastPasswordChange(new Date(System.currentTimeMillis()));
		user.cleanLoginError();
		PasswordRequirement.getRequirement().saveUsage(user, newPassword, BLLoggerPlay.getLogger());
		Banks.updateHTD(user);
	}

	@Security.Authenticated(UserSetupAuthenticator.class)
	public Result newUser(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		List<BankUser> bankUsers = BankUser.findBanksForUser(user);
		// If even one bank user is already READY, the password form is skipped and the user goes
		// straight to the start page.
		if (!bankUsers.isEmpty()) {
			for (BankUser bankuser : bankUsers) {
				if (BankUser.UserState.READY.equals(bankuser.getState())) {
					return redirect(routes.Application.index());
				}
			}
		}
		Form<ChangePasswordForm> form = formFactory.form(ChangePasswordForm.class);
		return ok(views.html.setup.gevaUser.render(form, request, messagesApi.preferred(request)));
	}

	@Security.Authenticated(UserSetupAuthenticator.class)
	public Result resetUser(Http.Request request) {
		// An unbound form is shown; the reset itself happens in `resetUserIni`.
		Form<UserResetPasswordForm> form = formFactory.form(UserResetPasswordForm.class);
		return ok(views.html.setup.gevaResetUser.render(form, request, messagesApi.preferred(request)));
	}
}
