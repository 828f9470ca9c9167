package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import controllers.util.GeneralUtils;
import controllers.util.LicenseHandler;

import de.garvovio.banking.api.AbstractLicenseHandler;
import de.garvovio.banking.bank.PropertiesKeys;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;
import de.garvovio.zkasecurity.InvalidPasswordException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import models.ChangePasswordForm;
import models.NewUserIniForm;
import models.PasswordForm;
import models.UserSelectImportForm;
import models.WebAuthnData;

import org.xml.sax.SAXException;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;

/**
 * Controller to change the password for the first-time login or to set a password at all.<br/>
 * The UI will only be available when there is a user logged in.
 */
@Security.Authenticated(UserSetupAuthenticator.class)
public class UserSetup extends Controller {

	private final FormFactory formFactory;
	private final ClassLoaderExecutionContext executionContext;
	private final MessagesApi messagesApi;

	@Inject
	public UserSetup(FormFactory formFactory, ClassLoaderExecutionContext executionContext, MessagesApi messagesApi) {
		this.formFactory = formFactory;
		this.executionContext = executionContext;
		this.messagesApi = messagesApi;
	}

	/**
	 * Entry point after login (before, when a new user or last authentication is set).
	 * 
	 * @param request
	 *            The request
	 * @return The result (page) to show
	 */
	public Result newUserSetup(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// Local users skip the license check. Other users see the license page if they have no web
		// license or if the license check gives anything other than OK.
		if (!user.isLocalUser() && (user.getWebLicense() == null || LicenseHandler.getInstance().checkLicense(user) != AbstractLicenseHandler.LicenseCheckResult.OK))
			return ok(views.html.login.license.render(formFactory.form(), request, messages));
		else
			return ok(views.html.login.changeFirstPassword.render(formFactory.form(ChangePasswordForm.class), true, request, messages));
	}

	/**
	 * Shows the change password page.
	 * 
	 * @param request
	 *            The request
	 * @return The result (page) to show
	 */
	public Result changePasswordPage(Http.Request request) {
		return ok(views.html.login.changeFirstPassword.render(formFactory.form(ChangePasswordForm.class), false, request, messagesApi.preferred(request)));
	}

	/**
	 * Handles password change.
	 * 
	 * @param request
	 *            The request
	 * @param firstChange
	 *            Whether this is actually the first change and not just a password change
	 * @return The result (page) to show
	 */
	public Result changePassword(Http.Request request, boolean firstChange) {
		Form<ChangePasswordForm> form = formFactory.form(ChangePasswordForm.class).bindFromRequest(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);

		// form.get() is only usable on a form without binding errors, so the extra validation runs
		// only after binding succeeded.
		if (!form.hasErrors())
			form = form.get().validate(form, user, false, messages.lang().toLocale());
		if (form.hasErrors()) {
			return ok(views.html.login.changeFirstPassword.render(form, firstChange, request, messages));
		} else if (!form.get().update(user)) {
			return ok(views.html.login.changeFirstPassword.render(form.withGlobalError("login.error.passwordChangeFailed"), firstChange, request, messages));
		}

		// Only the first change goes on to key directory and INI handling. Later changes end here.
		if (!firstChange)
			// When this is not the first change, just redirect to the main page
			return redirect(routes.Application.index());

		// Local users do not need to specify a key directory at this point - so redirect to the main page
		if (user.isLocalUser()) {
			// "." is stored as the key directory so local users never have to choose one.
			user.setKeyDirectory(".");
			user.save();
			return redirect(routes.Application.index());
		}

		// ----- In here: Password successfully changed for the first time -----
		// Redirect to the EBICS INI handling, if necessary
		List<BankUser> bankUsers = getBankUsersForIni(user);
		// The list only holds bank users without active EBICS keys. When it is empty, users
		// without manageable tenants go to the bank overview and all others to bank creation.
		if (bankUsers.isEmpty()) {
			// If there are no banks to INI, redirect to correct page
			if (user.getManageableTenants().isEmpty())
				return redirect(routes.Banks.index());
			else
				return redirect(routes.Banks.createBank(null));
		}

		// ----- Check whether any bank already has its EBICS keys ----
		for (BankUser bankUser : bankUsers) {
			// These bank users have no active keys, but some may already hold both an auth and an
			// encryption key. If any one does, the INI page is skipped for all of them.
			if (bankUser.getAuthKey() != null && bankUser.getEncrKey() != null)
				return redirect(routes.Application.index());
		}

		return redirect(routes.UserSetup.newUserIni());
	}

	/**
	 * Loads all BankUsers for a specific user that need an INI
	 * 
	 * @param forUser
	 *            The user to load the bank users for
	 * @return The list of bank users
	 */
	private List<BankUser> getBankUsersForIni(User forUser) {
		// Stream.toList gives an unmodifiable list, so callers must not add to or remove from it.
		return BankUser.findBanksForUser(forUser).stream().filter(bankUser -> !bankUser.hasActiveEBICSKeys()).toList();
	}

	/**
	 * Checks which banks (BankUsers) need to be initialized so the user can send/receive transactions.
	 * 
	 * @param request
	 *            The request
	 * @return The result (page) to show
	 */
	public Result newUserIni(Http.Request request) {
		try {
			User user = User.getUser(request.attrs().get(Security.USERNAME));
			List<BankUser> bankUsers = getBankUsersForIni(user);
			// Nothing left to initialize, so the INI form is not shown.
			if (bankUsers.isEmpty())
				return redirect(routes.Banks.index());

			// Check for which banks it should be easily possible to load user names/customer IDs
			Properties properties = LicenseHandler.getInstance().getLicenseProperties(user).getProperties();
			String hostId, url, customerId;
			NewUserIniForm iniForm = new NewUserIniForm();
			// Every bank user gets an entry, possibly empty. For each, the bank user's own default
			// user wins. Otherwise the license's default user is taken only if host ID, URL and
			// customer ID all equal the license properties.
			for (BankUser bankUser : bankUsers) {
				hostId = bankUser.getBank().getHostId();
				url = bankUser.getBank().getUrl();
				customerId = bankUser.getBank().getCustomerId();

				if (bankUser.getDefaultUser() != null && !bankUser.getDefaultUser().isEmpty())
					iniForm.userId.put(bankUser.getId(), bankUser.getDefaultUser());
				else if (hostId != null && url != null && customerId != null && hostId.equals(properties.getProperty(PropertiesKeys.Bank.HOST_ID.name())))
					if (url.equals(properties.getProperty(PropertiesKeys.Bank.URL.name())) && customerId.equals(properties.getProperty(PropertiesKeys.Bank.CUSTOMER_ID.name())))
						iniForm.userId.put(bankUser.getId(), properties.getProperty(PropertiesKeys.User.DEFAULT_USER.name()));
					else
						iniForm.userId.put(bankUser.getId(), "");
				else
					iniForm.userId.put(bankUser.getId(), "");
			}

			Form<NewUserIniForm> form = formFactory.form(NewUserIniForm.class).fill(iniForm);
			return ok(views.html.banks.newUserIni.render(bankUsers, form, WebAuthnData.build(user), null, request, messagesApi.preferred(request)));
		} catch (IOException e) {
			BLLoggerPlay.error("Failed to load form for initialization of a new user!", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Performs the actual INI handling for the user.
	 * 
	 * @param request
	 *            The request
	 * @return The result (page) to show
	 */
	public CompletionStage<Result> doNewUserIni(Http.Request request) {
		// Form, user, bank users and messages are read on the request thread. The async block only
		// uses these captured values.
		Form<NewUserIniForm> form = formFactory.form(NewUserIniForm.class).bindFromRequest(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		List<BankUser> bankUsers = getBankUsersForIni(user);
		Messages messages = messagesApi.preferred(request);

		// executionContext.current() keeps the application class loader for the async work.
		return CompletableFuture.supplyAsync(() -> {
			if (!form.hasErrors()) {
				// The EBICS password is checked before any bank is touched. A locked user is
				// reported before other password errors.
				Form<NewUserIniForm> passwordResultForm = form.get().checkPassword(form, user, PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
				if (passwordResultForm.value().isPresent() && passwordResultForm.value().get().isUserLocked()) {
					BLLoggerPlay.warning("User " + user.getName() + " was locked!");
					return ok(views.html.banks.newUserIni.render(bankUsers, passwordResultForm.withGlobalError("login.locked.user"), WebAuthnData.build(user), null, request, messages));
				} else if (passwordResultForm.hasErrors())
					return ok(views.html.banks.newUserIni.render(bankUsers, passwordResultForm, WebAuthnData.build(user), null, request, messages));
			} else
				return ok(views.html.banks.newUserIni.render(bankUsers, form, WebAuthnData.build(user), null, request, messages));

			// At least one non-empty user ID is required. A map with only null or empty values is
			// rejected before any INI starts.
			Map<Integer, String> userIds = form.get().userId;
			boolean allNull = true;
			for (String userId : userIds.values())
				if (userId != null && !userId.isEmpty()) {
					allNull = false;
					break;
				}
			if (allNull) // return with error message
				return ok(views.html.banks.newUserIni.render(bankUsers, form.withGlobalError("ini.newUserIni.error.enterValue"), WebAuthnData.build(user), null, request, messages));

			List<BankSettings> initializedBanks = new ArrayList<BankSettings>();
			List<BankSettings> failedBanks = new ArrayList<BankSettings>();
			Map<String, String> flashMap = new HashMap<>();

				// Posted IDs that are not among this user's bank users needing INI are skipped.
				for (Integer id : userIds.keySet()) {
					if (userIds.get(id) != null && !userIds.get(id).isEmpty()) {
						if (bankUsers.stream().noneMatch(bankUser -> id.equals(bankUser.getId())))
							continue;
						BankUser oldBankUser = BankUser.findById(id);
						BankSettings bank = oldBankUser.getBank();

						boolean worked = false;
						// Each bank is handled on its own. An exception is shown as an error for
						// that bank only, and the loop goes on with the rest. If initializeUser
						// returns false without throwing, the bank ends up in neither list and
						// gets no message.
						try {
							BankUser newBankUser = form.get().createTemporaryBankUser(oldBankUser);
							worked = EbicsUtil.initializeUser(bank, user, newBankUser, form.get().password.toCharArray(), messagesApi.preferred(request).lang().locale());
						} catch (Exception e) {
							String errorMsg = GeneralUtils.getIniErrorMessage(e, messages, bank);
							Utils.addToFlash(flashMap, "HTMLerror", errorMsg);
							failedBanks.add(bank);
						}

						if (worked) {
							Utils.addToFlash(flashMap, "success", messages.at("ini.success", bank.getDisplayName()));
							initializedBanks.add(bank);
						}
					}
				}

			// If no bank succeeded, the INI page is shown again with the collected error flashes.
			// Otherwise the completion page lists the successful banks and adds a warning if some
			// failed.
			if (initializedBanks.isEmpty()) {
				return ok(views.html.banks.newUserIni.render(bankUsers, form, WebAuthnData.build(user), flashMap, request, messages));
			} else {
				if (!failedBanks.isEmpty()) {
					Utils.addToFlash(flashMap, "warning", messages.at("ini.newUserIni.someFailed"));
				}
				return ok(views.html.banks.iniComplete.render(initializedBanks, null, flashMap, request, messages));
			}
		}, executionContext.current());
	}

	/**
	 * Entry point for importing synchronization data from the BL Banking app.
	 * 
	 * @param request
	 *            The request
	 * @return The page to display
	 */
	public Result selectImport(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		UserSelectImportForm form = new UserSelectImportForm();
		return ok(views.html.settings.userselectimportform.render(formFactory.form(UserSelectImportForm.class).fill(form), request, messages));
	}

	/**
	 * Used to check whether synchronization data is available or downloadable and then start import
	 * 
	 * @return The result (page) to show
	 */
	public CompletionStage<Result> selectImportForm(Http.Request request) {
		// The user, messages and bound form are taken from the request before the async block
		// runs.
		User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		final Form<UserSelectImportForm> form = formFactory.form(UserSelectImportForm.class).bindFromRequest(request);
		return CompletableFuture.supplyAsync(() -> {
			if (form.hasErrors())
				return ok(views.html.settings.userselectimportform.render(form, request, messages));
			// validate can add errors, so the import runs only on a form that still has none.
			Form<UserSelectImportForm> f = form.get().validate(form, operatingUser, messages);
			try {
				if (f.hasErrors())
					return ok(views.html.settings.userselectimportform.render(f, request, messages));
				f.get().runImport(operatingUser);
			} catch (TimeoutException e) {
				BLLoggerPlay.error("Synchronization failed!", e);
				return ok(views.html.settings.userselectimportform.render(f.withGlobalError(messages.at("users.import.timeout", Utils.getLocalizedMessage(e, messages))), request, messages));
			} catch (InvalidPasswordException e) {
				BLLoggerPlay.error("Wrong password for the user synchronization!", e);
				return ok(views.html.settings.userselectimportform.render(f.withError("importPassword", "general.passwordwrong"), request, messages));
			} catch (FileNotFoundException e) {
				BLLoggerPlay.error("Wrong synchronization number when importing the user!", e);
				return ok(views.html.settings.userselectimportform.render(f.withError("syncNumber", "users.import.wrongsyncnumber"), request, messages));
			} catch (SAXException | IllegalArgumentException e) {
				BLLoggerPlay.error("Format error in the synchronization data!", e);
				return ok(views.html.settings.userselectimportform.render(f.withGlobalError(messages.at("users.import.couldnotread", Utils.getLocalizedMessage(e, messages))), request, messages));
			} catch (IOException | GeneralSecurityException e) {
				BLLoggerPlay.error("Synchronization from BL Banking failed!", e);
				return ok(views.html.settings.userselectimportform.render(f.withGlobalError(Utils.getLocalizedMessage(e, messages)), request, messages));
			}
			// Reached only after runImport returned without an exception.
			return redirect(routes.Application.index()).flashing("success", messages.at("users.imported"));
		}, executionContext.current());
	}
}
