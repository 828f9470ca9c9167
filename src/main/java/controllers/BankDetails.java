/*
 * Play controller for one bank's details page. It shows and saves the bank settings form, copies a
 * ready bank user's keys to another login user, and hands the lock, signature-version,
 * protocol-version, HTD, key-update, re-INI and delete/activate flows to static helpers in Banks,
 * passing the route back to this page's tab. The shown actions look up the logged-in user from the
 * request's Security.USERNAME attribute and load the bank by id. Slower flows run the Banks helper
 * through CompletableFuture.supplyAsync on the injected execution context. The constructor
 * registers Date and GeneralSEPAWriter.Version formatters so that form binding can convert those
 * field types.
 */
package controllers;

import controllers.branding.Branding;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.UserEffectivePermissions;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.zkasecurity.KeyStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;

import models.BankDetailsForm;
import models.CopyKeysForm;
import models.PasswordForm;
import models.WebAuthnData;

import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.html.banks.copyKeys;
import views.html.banks.details;

/**
 * Every action here must first pass the Settings authenticator, which sets the username later read
 * from request.attrs().
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public class BankDetails extends Controller {

    /**
     * Gives the executor for every supplyAsync call below, so the Banks helpers run on Play's
     * class-loader-aware executor rather than the common fork-join pool.
     */
    private final ClassLoaderExecutionContext executionContext;

    /**
     * The constant names are the option keys returned by getUserOptions.
     */
    public enum USER_ACTIVATION_OPTION {
        ACTIVATED,
        DEACTIVATED,
        REMOVED
    }

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    /**
     * Builds (key, label) pairs for a selection, in the order REMOVED, DEACTIVATED, ACTIVATED.
     * With a non-null bank user, the ACTIVATED label gets that user's current state appended in
     * parentheses, looked up under "GeneralMessages.bank.state." plus the state's enum name. With
     * null, the suffix stays empty and the label is the plain activated text.
     */
    public static Seq<Tuple2<String, String>> getUserOptions(Messages messages, final BankUser bu) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        String bu_state = "";
        if (bu != null) {
            // Requires getState() to be non-null whenever bu is given, since name() is called on
            // it.
            bu_state = " (" + BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bank.state." + bu.getState().name()) + ")";
        }
        result.add(Scala.Tuple(USER_ACTIVATION_OPTION.REMOVED.name(), messages.at("bankdetails.user.removedFromBank")));
        result.add(Scala.Tuple(USER_ACTIVATION_OPTION.DEACTIVATED.name(), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bank.state.deactivated")));
        result.add(Scala.Tuple(USER_ACTIVATION_OPTION.ACTIVATED.name(), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.activated") + bu_state));
        return Scala.toSeq(result);
    }

    // @Inject defines the constructor that Play uses to inject the controller
    @Inject
    public BankDetails(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
        // Without this registration, forms could not bind Date fields through DateFormatter.
        formatters.register(Date.class, new DateFormatter());
        formatters.register(GeneralSEPAWriter.Version.class, new Formatters.SimpleFormatter<GeneralSEPAWriter.Version>() {
            @Override
            public GeneralSEPAWriter.Version parse(String string, Locale locale) {
                // valueOf throws IllegalArgumentException for text that matches no constant name
                // exactly. Because print writes name(), a printed value always parses back to the
                // same constant.
                return GeneralSEPAWriter.Version.valueOf(string);
            }

            @Override
            public String print(GeneralSEPAWriter.Version version, Locale locale) {
                return version.name();
            }
        });
    }

    /**
     * Read-only view of the details page; indexEditMode is the same page opened in edit mode.
     */
    public Result index(Http.Request request, final Integer id, final String tab) {
        return indexWithMode(request, id, false, tab);
    }

    public Result indexEditMode(Http.Request request, final Integer id, final String tab) {
        return indexWithMode(request, id, true, tab);
    }

    /**
     * mode is passed to the template as its edit flag. bu is null when the user has no bank-user
     * record for this bank, and the signature version is then passed as null too.
     */
    private Result indexWithMode(final Http.Request request, final Integer id, boolean mode, final String tab) {
        Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final BankSettings bank = BankSettings.getById(id);
        // The visibility check runs before bank is dereferenced for its protocol version.
        if (!Banks.canUserSeeBank(user, bank)) {
            return redirect(routes.Banks.index()).flashing("warning", messages.at("bank.error.noSuchBank"));
        }
        BankUser bu = BankUser.findBankUser(bank, user);
        // The form is filled from the stored bank and bank-user values, so the page opens with the
        // current settings.
        Form<BankDetailsForm> bankForm = formFactory.form(BankDetailsForm.class).fill(BankDetailsForm.fillForm(bank, bu));

        ProtocolVersion pv = ProtocolVersion.getInstance(bank.getProtocolVersion());
        SignatureVersion sv = null;
        if (bu != null) {
            sv = SignatureVersion.getInstance(bu.getSignatureVersion());
        }

        return ok(details.render(bank, bu, bankForm, pv, sv, mode, tab, request, messages));
    }

    /**
     * Checks run in order: permission to modify, visibility, binding errors, then the form's own
     * validate(messages). Any failure re-renders the page in edit mode on the "bank" tab with
     * status 200. Only when all pass are the settings saved, permissions recomputed, and the user
     * redirected to the bank tab.
     */
    public Result submit(Http.Request request, final Integer id) {
        Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final BankSettings bank = BankSettings.getById(id);
        if (!Banks.canUserModifyBank(user, bank)) {
            return redirect(routes.Banks.index()).flashing("error", messages.at("bankdetails.saved.nopermission"));
        }
        if (!Banks.canUserSeeBank(user, bank)) {
            return redirect(routes.Banks.index()).flashing("error", messages.at("bank.error.noSuchBank"));
        }

        BankUser bu = BankUser.findBankUser(bank, user);
        Form<BankDetailsForm> bankForm = formFactory.form(BankDetailsForm.class).bindFromRequest(request);

        if (bankForm.hasErrors()) {
            // Only the first binding error's message is promoted to the global error shown on the
            // page.
            final String errMessage = bankForm.errors().get(0).message();
            bankForm = bankForm.withGlobalError(errMessage);
            ProtocolVersion pv = ProtocolVersion.getInstance(bank.getProtocolVersion());
            SignatureVersion sv = null;
            if (bu != null) {
                sv = SignatureVersion.getInstance(bu.getSignatureVersion());
            }
            return ok(details.render(bank, bu, bankForm, pv, sv, true, "bank", request, messagesApi.preferred(request)));
        } else {
            // validate runs only after binding succeeded, because get() needs a form without
            // errors.
            final List<ValidationError> errors = bankForm.get().validate(messages);
            if (errors != null && !errors.isEmpty()) {
                final String errMessage = errors.get(0).message();
                bankForm = bankForm.withGlobalError(errMessage);
                ProtocolVersion pv = ProtocolVersion.getInstance(bank.getProtocolVersion());
                SignatureVersion sv = null;
                if (bu != null) {
                    sv = SignatureVersion.getInstance(bu.getSignatureVersion());
                }
                // formWithErrors attaches the full error list to the form, while only the first
                // message becomes the global error.
                return ok(details.render(bank, bu, GeneralUtils.formWithErrors(bankForm, errors), pv, sv, true, "bank", request, messagesApi.preferred(request)));
            }
            bankForm.get().saveForm(user, bank, bu);
            // Effective permissions are recomputed after the save so they reflect the settings
            // just stored.
            UserEffectivePermissions.updatePermissions(bank);
            return redirect(routes.BankDetails.index(id, BankDetailsForm.Tab.BANK.label)).flashing("success", messages.at("bankdetails.saved", bank.getDisplayName()));
        }
    }

    public Result showIniLetter(final Http.Request request, final int id, final String tab) {
        return Banks.showIniLetter(request, id, routes.BankDetails.index(id, tab), messagesApi);
    }

    /**
     * Shows the copy-keys page only if branding does not hide the share button, the user has a
     * bank-user record for this bank, and that record is ready. Otherwise it redirects to the
     * details tab with the matching error flash.
     */
    public Result copyBankGet(final Http.Request request, final int id, final String tab) {
        Messages messages = messagesApi.preferred(request);
        final BankSettings bank = BankSettings.getById(id);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        BankUser bu = BankUser.findBankUser(bank, user);
        if (Branding.getBranding().hideShareUserKeysButton()) {
            return redirect(routes.BankDetails.index(id, tab)).flashing("error", messages.at("general.noPermission"));
        }
        if (bu == null) {
            return redirect(routes.BankDetails.index(id, tab)).flashing("error", messages.at("bank.error.bankUserOnly"));
        }
        if (!BankUtils.isReady(bu)) {
            return redirect(routes.BankDetails.index(id, tab)).flashing("error", messages.at("bank.error.readyOnly"));
        }
        Form<CopyKeysForm> copyKeysForm = formFactory.form(CopyKeysForm.class);
        return ok(copyKeys.render(bu, copyKeysForm, WebAuthnData.build(user), true, tab, request, messages));
    }

    /**
     * Repeats the GET's guards because the POST can be sent without the page. Validation is
     * chained: binding, then the current user's EBICS password, then the target user and password
     * check against bu. Each step runs only if the previous one left no errors, and any error
     * re-renders the form.
     */
    public Result copyBankPost(final Http.Request request, final int id, final String tab) {
        Messages messages = messagesApi.preferred(request);
        final BankSettings bank = BankSettings.getById(id);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        BankUser bu = BankUser.findBankUser(bank, user);
        if (Branding.getBranding().hideShareUserKeysButton()) {
            return redirect(routes.BankDetails.index(id, tab)).flashing("error", messages.at("general.noPermission"));
        }
        if (bu == null) {
            return redirect(routes.BankDetails.index(id, tab)).flashing("error", messages.at("bank.error.bankUserOnly"));
        }
        if (!BankUtils.isReady(bu)) {
            return redirect(routes.BankDetails.index(id, tab)).flashing("error", messages.at("bank.error.readyOnly"));
        }
        Form<CopyKeysForm> copyKeysForm = formFactory.form(CopyKeysForm.class).bindFromRequest(request);
        if (!copyKeysForm.hasErrors()) {
            copyKeysForm = copyKeysForm.get().checkPassword(copyKeysForm, user, PasswordForm.PasswordType.EBICS_PASSWORD, true, messages.lang().toLocale());
            if (!copyKeysForm.hasErrors()) {
                copyKeysForm = copyKeysForm.get().checkUserToCopyAndPassword(copyKeysForm, bu);
            }
        }
        if (copyKeysForm.hasErrors()) {
            return ok(copyKeys.render(bu, copyKeysForm, WebAuthnData.build(user), true, tab, request, messages));
        }
        final CopyKeysForm ckf = copyKeysForm.get();
        // If no target user was found, nothing is written and the success redirect still follows.
        User userToCopy = ckf.foundUser;
        if (userToCopy != null) {
            boolean loginuserChanged = false;
            BankUser buToCopy = BankUser.findBankUser(bu.getBank(), userToCopy);
            // A target without a bank-user record gets a new one for the same bank, taking the
            // source's order number. An existing record keeps its own order number.
            if (buToCopy == null) {
                buToCopy = new BankUser();
                buToCopy.setBank(bu.getBank());
                buToCopy.setUser(userToCopy);
                buToCopy.setOrderNumber(bu.getOrderNumber());
            }
            // Settings, certificates, key lengths, authentication and encryption keys, signature
            // version, lock flag and state are copied as they are. The signature key is handled
            // separately below.
            buToCopy.setDefaultUser(bu.getDefaultUser());
            buToCopy.setWithCerts(bu.isWithCerts());
            buToCopy.setAuthCert(bu.getAuthCert());
            buToCopy.setAuthKeyLength(bu.getAuthKeyLength());
            buToCopy.setAuthKey(bu.getAuthKey());
            buToCopy.setEncrCert(bu.getEncrCert());
            buToCopy.setEncrKeyLength(bu.getEncrKeyLength());
            buToCopy.setEncrKey(bu.getEncrKey());
            buToCopy.setSigCert(bu.getSigCert());
            buToCopy.setSigKeyLength(bu.getSigKeyLength());
            buToCopy.setSignatureVersion(bu.getSignatureVersion());
            buToCopy.setLockUserSignature(bu.getLockUserSignature());
            buToCopy.setState(bu.getState());
            // The target's key directory is forced to "DATABASE", and the flag records the change
            // so the login user is saved only when it was changed.
            if (!"DATABASE".equals(userToCopy.getKeyDirectory())) {
                userToCopy.setKeyDirectory("DATABASE");
                loginuserChanged = true;
            }
            try {
                // The signature key is decrypted with the current user's password and re-encrypted
                // with passwordCopyTo, so the copy opens under the target's password. Any
                // exception, including a wrong password, sets a field error, and nothing has been
                // saved at that point.
                buToCopy.setSigKey(KeyStore.encryptData(KeyStore.decryptData(bu.getSigKey(), ckf.password.toCharArray()), ckf.passwordCopyTo.toCharArray()));
            } catch (Exception e) {
                copyKeysForm = copyKeysForm.withError("passwordCopyTo", "bank.copyKeys.passwordWrong");
                return ok(copyKeys.render(bu, copyKeysForm, WebAuthnData.build(user), true, tab, request, messages));
            }
            // The bank-user record is saved before the login user.
            buToCopy.save();
            if (loginuserChanged) {
                userToCopy.save();
            }
        }
        return redirect(routes.BankDetails.index(id, tab)).flashing("success", messages.at("bank.copyKeys.done"));
    }

    /**
     * This action and the handlers after it pass the route to this tab to the Banks helpers as
     * their return target.
     */
    public Result lockBankGet(final Http.Request request, final int id, final String tab) {
        return Banks.lockBankGet(request, id, routes.BankDetails.index(id, tab), messagesApi, formFactory);
    }

    public CompletionStage<Result> lockBankPost(final Http.Request request, final int id, final String tab) {
        // The blocking Banks work runs off the request thread, and the stage completes with the
        // helper's Result.
        return CompletableFuture.supplyAsync(() -> Banks.lockBankPost(request, id, routes.BankDetails.index(id, tab), messagesApi, formFactory), executionContext.current());
    }

    public Result changeSignatureVersionGet(final Http.Request request, final int id, final String tab) {
        return Banks.changeSignatureVersion(request, id, routes.BankDetails.index(id, tab), messagesApi, formFactory);
    }

    public CompletionStage<Result> changeSignatureVersionPost(final Http.Request request, final int id, final String tab) {
        return CompletableFuture.supplyAsync(() -> Banks.changeSignatureVersionPost(request, id, routes.BankDetails.index(id, tab), messagesApi, formFactory), executionContext.current());
    }

    /**
     * User and messages are resolved on the request thread before going async, so the lambda only
     * captures the finished values. The single id is wrapped in a list because the helper takes a
     * list of bank ids.
     */
    public CompletionStage<Result> runHTDUpdate(final Http.Request request, final Integer id, final String tab) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> Banks.runHTDUpdate(request, user, messages, Collections.singletonList(id), null, formFactory, routes.BankDetails.index(id, tab)), executionContext.current());
    }

    public CompletionStage<Result> printHTD(final Http.Request request, final Integer id, final String tab) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> Banks.printHTD(user, messages, Collections.singletonList(id), routes.BankDetails.index(id, tab)), executionContext.current());
    }

    public Result updateBankKeys(final Http.Request request, final int id, final String tab) {
        // The id is passed to the helper as a string.
        return Banks.updateBankKeys(request, String.valueOf(id), messagesApi, formFactory, routes.BankDetails.index(id, tab));
    }

    public Result reIniGet(final Http.Request request, final int id, final String tab) {
        return Banks.reIni(request, id, messagesApi, formFactory, routes.BankDetails.index(id, tab));
    }

    public CompletionStage<Result> reIniPost(final Http.Request request, final int id, final String tab) {
        return CompletableFuture.supplyAsync(() -> Banks.reIniPost(request, id, messagesApi, formFactory, routes.BankDetails.index(id, tab)), executionContext.current());
    }

    public CompletionStage<Result> changeProtocolVersionGet(final Http.Request request, final int id, final String newPVersion, final String tab) {
        return CompletableFuture.supplyAsync(() -> Banks.changeProtocolVersionGet(request, id, newPVersion, messagesApi, formFactory, routes.BankDetails.index(id, tab)), executionContext.current());
    }

    public CompletionStage<Result> updateProtocolVersionGet(final Http.Request request, final int id, final String tab) {
        return CompletableFuture.supplyAsync(() -> Banks.updateProtocolVersionGet(request, id, messagesApi, formFactory, routes.BankDetails.index(id, tab)), executionContext.current());
    }

    /**
     * The GET and POST upgrade routes share one helper and differ only in the boolean flag, false
     * here and true in upgradeProtocolVersionPost.
     */
    public CompletionStage<Result> upgradeProtocolVersionGet(final Http.Request request, final int id, final String newPVersion, final String tab) {
        return CompletableFuture.supplyAsync(() -> Banks.upgradeProtocolVersionPost(request, id, newPVersion, false, messagesApi, formFactory, routes.BankDetails.index(id, tab)), executionContext.current());
    }

    public CompletionStage<Result> upgradeProtocolVersionPost(final Http.Request request, final int id, final String newPVersion, final String tab) {
        return CompletableFuture.supplyAsync(() -> Banks.upgradeProtocolVersionPost(request, id, newPVersion, true, messagesApi, formFactory, routes.BankDetails.index(id, tab)), executionContext.current());
    }

    public CompletionStage<Result> downgradeProtocolVersionPost(final Http.Request request, final int id, final String newPVersion, final String tab) {
        return CompletableFuture.supplyAsync(() -> Banks.downgradeProtocolVersionPost(request, id, newPVersion, messagesApi, formFactory, routes.BankDetails.index(id, tab)), executionContext.current());
    }

    /**
     * Delete and the activation questions take no tab and pass no return route; the helpers get
     * only the request, the id, messages and the form factory.
     */
    public CompletionStage<Result> deleteQuestion(final Http.Request request, final Integer id) {
        return CompletableFuture.supplyAsync(() -> Banks.deleteBanksQuestion(request, id, messagesApi, formFactory), executionContext.current());
    }

    public CompletionStage<Result> activateQuestion(final Http.Request request, final Integer id) {
        // true asks to activate; deactivateQuestion passes false to the same helper.
        return CompletableFuture.supplyAsync(() -> Banks.toggleActivateBanksQuestion(request, true, id, messagesApi, formFactory), executionContext.current());
    }

    public CompletionStage<Result> deactivateQuestion(final Http.Request request, final Integer id) {
        return CompletableFuture.supplyAsync(() -> Banks.toggleActivateBanksQuestion(request, false, id, messagesApi, formFactory), executionContext.current());
    }
}
