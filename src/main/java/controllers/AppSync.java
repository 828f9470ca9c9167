package controllers;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.ExportMasterData;
import de.garvovio.banking.api.ProgressMonitorDummy;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.HexTool;
import de.garvovio.zkasecurity.KeyStore;
import de.garvovio.zkasecurity.SimplePasswordCallback;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;

import models.AppSyncForm;
import models.WebAuthnData;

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
import views.html.settings.appsyncresult;
import views.html.settings.appsyncstart;

/**
 * Start page for synchronization to external mobile app.
 */
@Security.Authenticated(AuthenticatorFor.AppSync.class)
public class AppSync extends Controller {

  /** Fixed password to protect sync data inside QR-Code */
  private static final char[] QR_CODE_PASSWORD =
      new char[] {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

  /** Injected factory to create web forms */
  private final FormFactory formFactory;

  /** Executor that can be used inside Controller class */
  private final ClassLoaderExecutionContext executionContext;

  /** Interface to support internationalization (i18n) for messages */
  private final MessagesApi messagesApi;

  /**
   * Get the name of the mobile application.
   *
   * @param messages The messages that can be used to render messages of a webpage
   * @return The description of the app
   */
  public static String getMobileAppName(Messages messages) {
    return BankingApiMessages.getString(messages.lang().locale(), "Printer.creator", new Object[0]);
  }

  /**
   * Find the list of all available bank accounts for the current user with 'READY' state.
   *
   * @param user The currently logged in user from session data
   */
  private static List<BankUser> findReadyBankUsers(User user) {
    List<BankUser> bankUsers = BankUser.findActiveBanksForUser(user);
    // This removes entries in place, so the list from findActiveBanksForUser must be mutable. Only
    // READY accounts are offered for sync.
    bankUsers.removeIf(bankUser -> bankUser.getState() != BankUser.UserState.READY);
    return bankUsers;
  }

  /**
   * Constructor is used to let dependency injection framework create the instance of this class
   * with access to form creation, execution context and translations.
   *
   * @param formFactory Injected factory to create web forms
   * @param executionContext Executor that can be used inside this class
   * @param messagesApi Interface to support internationalization (i18n) for messages
   */
  @Inject
  public AppSync(FormFactory formFactory, ClassLoaderExecutionContext executionContext, MessagesApi messagesApi) {
    this.formFactory = formFactory;
    this.executionContext = executionContext;
    this.messagesApi = messagesApi;
  }

  /*
   * Show the start page for synchronization to external app.
   */
  public Result start(Http.Request request) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    // Local users and users without sync permission get no sync page and go back to the index.
    if (user.isLocalUser() || !Util.isSyncronizationAllowed(user)) {
      return redirect(routes.Application.index());
    }
    Map<String, String> formDataMap = new HashMap<>();
    // These are the initial form values: QR code output is on and every ready bank is preselected.
    formDataMap.put("useQrCode", String.valueOf(true));

    List<BankUser> bankUsers = findReadyBankUsers(user); // get available bank accounts with 'READY' state
    for (BankUser bankUser : bankUsers) { // add basic structure to field data for available bank accounts
      // There is one key per bank id in the form "bank_<id>". Two accounts of the same bank share
      // a key.
      formDataMap.put("bank_" + bankUser.getBank().getBankId(), String.valueOf(true));
    }
    Form<AppSyncForm> form =
        formFactory.form(AppSyncForm.class).bind(messagesApi.preferred(request).lang(), request.attrs(), formDataMap)
            .discardingErrors();
    // A new WebAuthn challenge is built for every render of the start page.
    WebAuthnData webAuthnData = WebAuthnData.build(user); // WebAuthn challenge
    return ok(
        appsyncstart.render(form, bankUsers, webAuthnData, request, messagesApi.preferred(request)));
  }

  /*
   * Do the execution of the synchronization tasks.
   */
  public CompletionStage<Result> execute(Http.Request request) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    // Messages are resolved here, before the async task starts.
    Messages messages = messagesApi.preferred(request);
    // The task runs on the class-loader execution context so application classes and templates can
    // be loaded off the request thread.
    return CompletableFuture.supplyAsync(() -> {
      // The permission check is repeated because this action can be posted to directly.
      if (user.isLocalUser() || !Util.isSyncronizationAllowed(user)) {
        return redirect(routes.Application.index());
      }
      Form<AppSyncForm> form = formFactory.form(AppSyncForm.class).bindFromRequest(request);
      List<BankUser> selectedBankUsers = AppSyncForm.getSelectedBankUsers(form, user);
      String resultEncrypted = null;
      String resultPlain = null;
      try {
        if (!form.hasErrors()) {
          // validate returns a new form that may carry errors, so it replaces the bound one.
          form = form.get().validate(form, user, selectedBankUsers, messages);
          // A locked user is redirected with a flash message key instead of errors on the form.
          if (form.value().isPresent() && form.value().get().isUserLocked()) {
            // no further validation possible, user is locked
            BLLoggerPlay.warning("User " + user.getName() + " was locked!");
            return redirect(routes.Application.index()).flashing("error", "login.locked.user");
          }
        }
        if (!form.hasErrors()) {
          ExportMasterData handler = new ExportMasterData(selectedBankUsers, Util.WORKSPACEDIR,
              new SimplePasswordCallback(form.get().password.toCharArray()), null, user.getTenants());
          resultPlain = handler.sendToLicenseServer(user.getWebLicense().getId(), true, ProgressMonitorDummy.getInstance());
          // When a sync key exists, it is appended as "|" followed by its hex form.
          if (handler.getSynchronizationEncryptionKey() != null) {
            resultPlain = resultPlain + "|" + HexTool.toHex(handler.getSynchronizationEncryptionKey());
          }
          // This may be null if encryption fails. The result page is still rendered.
          resultEncrypted = encryptForPage(resultPlain);
        }
      } catch (GeneralSecurityException | IOException e) {
        BLLoggerPlay.error("Failed to run synchronization!", e);
        // Security and I/O failures become a global form error, and the start page is shown again.
        form = form.withGlobalError(Utils.getLocalizedMessage(e, messages));
      }
      if (form.hasErrors()) {
        // The start page is rebuilt with the current ready banks and a new WebAuthn challenge.
        return ok(appsyncstart.render(form, findReadyBankUsers(user), WebAuthnData.build(user), request, messages));
      } else {
        return ok(appsyncresult.render(resultEncrypted, resultPlain, request, messages));
      }
    }, executionContext.current());
  }

  /**
   * Encrypt a string with internal password for QR-Code.
   */
  public static String encryptForPage(String data) {
    try {
      // getBytes() uses the platform default charset. decryptFromPage decodes with the same
      // default, so both must run under one charset.
      byte[] key = KeyStore.encryptData(data.getBytes(), QR_CODE_PASSWORD);
      return HexTool.toHex(key);
    } catch (Exception e) {
      BLLoggerPlay.error("Can not encrypt data for HTML page", e);
      // On any failure this returns null, which callers must accept.
      return null;
    }
  }

  /**
   * Decrypt a string with the password that is also used for encryption in method {@code encryptForPage}.
   */
  public static String decryptFromPage(String data) {
    try {
      byte[] key = KeyStore.decryptData(HexTool.fromHex(data), QR_CODE_PASSWORD);
      return new String(key);
    } catch (Exception e) {
      BLLoggerPlay.error("Can not decrypt data from HTML page", e);
      // Unlike encryptForPage, failure here returns an empty string, not null.
      return "";
    }
  }
}
