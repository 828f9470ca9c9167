package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.webauthn4j.WebAuthnManager;
import com.webauthn4j.data.RegistrationData;
import com.webauthn4j.data.RegistrationParameters;
import com.webauthn4j.data.RegistrationRequest;
import com.webauthn4j.data.client.Origin;
import com.webauthn4j.data.client.challenge.DefaultChallenge;
import com.webauthn4j.server.ServerProperty;

import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.UserAPI;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WebAuthn;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.banking.yubikey.api.Oath;
import de.garvovio.banking.yubikey.api.YubikeyWrapper;
import de.garvovio.util.HexTool;

import io.ebean.Query;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.WebAuthnData;
import models.YubikeyForm;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.settings.yubikeyAddOathView;
import views.html.settings.yubikeyAddView;
import views.html.settings.yubikeyAddWebAuthnView;
import views.html.settings.yubikeyRemoveView;
import views.html.settings.yubikeys;

/** Handles the yubikeys of the logged in user.
 */
@Security.Authenticated(Authenticator.class)
public final class Yubikeys extends Controller {

    /**
     * One shared, non-strict manager is used for every registration, including calls from the
     * static helpers.
     */
    public static final WebAuthnManager WEB_AUTHN_MANAGER = WebAuthnManager.createNonStrictWebAuthnManager();

    private final MessagesApi messagesApi;
    private final FormFactory formFactory;
    private final ClassLoaderExecutionContext executionContext;

    /**
     * Injected constructor with all needed services for the yubikey page generation.
     * @param messagesApi The Play messages API.
     * @param formFactory The Play form factory.
     * @param executionContext The Play API needed to have all processes with a form validation async.
     */
    @Inject
    public Yubikeys(MessagesApi messagesApi, FormFactory formFactory, ClassLoaderExecutionContext executionContext) {
        this.messagesApi = messagesApi;
        this.formFactory = formFactory;
        this.executionContext = executionContext;
    }

    // For navigation requests
    public Result indexFromTenant(Http.Request request, Integer userId, Integer tenantId) {
        return indexYubikeys(request, userId, tenantId);
    }

    /** Renders the overview page for the yubikeys of the given user.
     * Access control is handled here in detail.
     *
     * @param userId The user whose keys should be rendered
     * @return HTTP 200 if everything is ok or a redirect with error message in every other case.
     * @category REST
     */
    public Result index(Http.Request request, Integer userId) {
        return indexYubikeys(request, userId, null);
    }

    public Result indexYubikeys(Http.Request request, Integer userId, Integer tenantId) {
        // Note: We might assume here that the username() really corresponds
        // to an existing User; otherwise, the authenticator would have
        // rejected the user - and we wouldn't be in this function
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        // Determine the user page to be displayed. Only show page for given user if
        // the given user is contained in the getManageableTenants() of the logged in admin.
        User keyUser = getKeyUser(loggedInUser, userId);
        if (keyUser == null) {
            return redirect(routes.Application.index()).flashing("error", messages.at("users.unknown"));
        }

        SortingHandler sorting = new SortingHandler(loggedInUser, Sorting.Table.YUBIKEYS);
        Query<Yubikey> query = query(keyUser, sorting.getSortingColumn(), sorting.isSortingAscending());
        sorting.computeForQuery(query);

        List<Yubikey> list;
        try {
            list = query.findList();
        } catch (PersistenceException e) {
            // On a load failure the user is sent back to the same entry route, so the tenant
            // context is kept.
            Call redirectTo = (tenantId == null) ? routes.Yubikeys.index(userId) : routes.Yubikeys.indexFromTenant(userId, tenantId);
            return GeneralUtils.handleLoadOverviewFailed(e, messages, loggedInUser, Sorting.Table.YUBIKEYS, redirectTo);
        }

        return ok(yubikeys.render(list, sorting, keyUser, tenantId, request, messages));
    }

    /**
     * Returns null when no one is logged in, or when the requested user is not found within the
     * operator's manageable tenants. Callers treat null as unknown user and redirect. A null
     * keyUserId or the operator's own ID yields the operator.
     */
    private User getKeyUser(User currentUser, Integer keyUserId) {
        if (currentUser == null) {
            return null;
        }
        if (keyUserId != null && !keyUserId.equals(currentUser.getId())) {
            return User.getByIdForTenants(keyUserId, currentUser.getManageableTenants(), currentUser.isAdmin());
        }
        return currentUser;
    }

    /**
     * Only YUBIKEY, OATH and WEBAUTHN keys are listed. A sort index outside 0 to 3 leaves the
     * query in the order findForUser gives.
     */
    private Query<Yubikey> query(User user, int sort, boolean asc) {
        Query<Yubikey> query = Yubikey.findForUser(user,
                new Yubikey.SecurityType[] {Yubikey.SecurityType.YUBIKEY, Yubikey.SecurityType.OATH, Yubikey.SecurityType.WEBAUTHN});

        // Remember: We can only do server-sided ordering where all values are in the
        // DB; so we cannot sort on encrypted values like the user names.
        switch (sort) {
            case 0:
                if (asc) {
                    query = query.order("securityType asc");
                } else {
                    query = query.order("securityType desc");
                }
                break;
            case 1:
                if (asc) {
                    query = query.order("publicId asc");
                } else {
                    query = query.order("publicId desc");
                }
                break;
            case 2:
                if (asc) {
                    query = query.order("usedSince asc");
                } else {
                    query = query.order("usedSince desc");
                }
                break;
            case 3:
                if (asc) {
                    query = query.order("description asc");
                } else {
                    query = query.order("description desc");
                }
                break;
        }

        return query;
    }

    /** Allows to change or overrule the default sort order, and refreshes the
     * page.
     *
     * @param sort Defines the index of the column by which the result should
     * be sorted. The columns are defined as
     * 0 = security type,
     * 1 = token id,
     * 2 = used since date,
     * 3 = description.
     * @param asc "true" if the sort order should be ascending, "false" if
     * descending
     * @param userId The user whose keys should be rendered
     * @return a redirect to the overview page.
     * @category REST
     */
    public Result sort(Http.Request request, int sort, boolean asc, Integer userId) {
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        // The sort order is saved for the logged-in user. The redirect always goes to index, never
        // to indexFromTenant.
        new SortingHandler(loggedInUser, Sorting.Table.YUBIKEYS).updateSort(sort, asc);
        return redirect(routes.Yubikeys.index(userId));
    }

    /** Allows to change or overrule the default page and page size, and refreshes the page.
     *
     * @param page Defines the index of the page to display of the queries result
     * @param pageSize Defines the length of a page of the queries result
     * @param userId The user whose keys should be rendered
     * @return a redirect to the overview page.
     * @category REST
     */
    public Result pageSize(Http.Request request, int page, int pageSize, Integer userId) {
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        // Paging is saved for the logged-in user, and the redirect likewise drops any tenant
        // context.
        new SortingHandler(loggedInUser, Sorting.Table.YUBIKEYS).updatePage(page, pageSize);
        return redirect(routes.Yubikeys.index(userId));
    }

    /** Renders the page to add a new Yubikey to the currently logged-in user.
     * Access control is handled here in detail.
     *
     * @param userId The user whose keys should be rendered
     * @return HTTP 200 if everything is ok or a redirect in every other case.
     * @category REST
     */
    public Result addTokenPage(Http.Request request, Integer userId) {
        // Note: We might assume here that the username() really corresponds
        // to an existing User; otherwise, the authenticator would have
        // rejected the user - and we wouldn't be in this function
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        // Determine the user page to be displayed. Only show page for given user if
        // the given user is contained in the getManageableTenants() of the logged in admin.
        User keyUser = getKeyUser(loggedInUser, userId);
        if (keyUser == null) {
            return redirect(routes.Application.index()).flashing("error", messages.at("users.unknown"));
        }

        return ok(yubikeyAddView.render(formFactory.form(YubikeyForm.class),
                Yubikey.hasKeyOfType(keyUser, new Yubikey.SecurityType[] {Yubikey.SecurityType.YUBIKEY, Yubikey.SecurityType.OATH}),
                keyUser, request, messagesApi.preferred(request))
        );
    }

    /** Adds a new Yubikey token to the user.
     * We need to carry out all actions asynchronously because for all
     * YubiKey actions, we call an extern server, which might need some
     * time.
     * Please note that depending on where you came from, you need to be
     * the current user or someone who is an admin on the right tenant.
     * @param userId The user whose keys should be rendered
     * @return HTTP 200 if everything is ok or at least the form contained an
     * error which we displayed again and HTTP 302 if you did not have
     * enough privileges and got redirected to the start page.
     * @category REST
     */
    public CompletionStage<Result> addToken(Http.Request request, Integer userId) {
        // Note: We might assume here that the username() really corresponds
        // to an existing User; otherwise, the authenticator would have
        // rejected the user - and we wouldn't be in this function
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        // Determine the user page to be displayed. Only show page for given user if
        // the given user is contained in the getManageableTenants() of the logged in admin.
        User keyUser = getKeyUser(loggedInUser, userId);
        if (keyUser == null) {
            // Even this early exit returns a CompletionStage, so all exits share the async return
            // type.
            return CompletableFuture.supplyAsync(() -> redirect(routes.Application.index()).flashing("error", messages.at("users.unknown")), executionContext.current());
        }

        // The form is bound from the request before the async block runs.
        Form<YubikeyForm> form = formFactory.form(YubikeyForm.class).bindFromRequest(request);

        return CompletableFuture.supplyAsync(() -> {
            // This is read before the new key is added, so the flash message reflects the state
            // before the addition.
            boolean hasOtherKey = Yubikey.hasKeyOfType(keyUser, new Yubikey.SecurityType[]{});

            Form<YubikeyForm> validatedForm;
            if (!form.hasErrors()) {
                // Validate also that this OTP was not used before.
                validatedForm = form.get().checkExistingOTP(form, keyUser, messages);
            } else {
                validatedForm = form;
            }
            if (validatedForm.hasErrors()) {
                return ok(yubikeyAddView.render(validatedForm, hasOtherKey, keyUser, request, messages));
            } else {
                List<ValidationError> errors = new ArrayList<>();
                String publicId = validatedForm.get().addNewToken(keyUser, loggedInUser, errors, messages);
                if (!errors.isEmpty()) {
                    for (ValidationError error : errors) {
                        validatedForm = validatedForm.withError(error);
                    }
                    return ok(yubikeyAddView.render(validatedForm, hasOtherKey, keyUser, request, messages));
                } else {
                    String flashMessage = getFlashMessageForKeyAdded(loggedInUser, keyUser, publicId, hasOtherKey, messages);
                    // An operator adding a key for someone else is sent to the user list;
                    // otherwise they return to their own key page.
                    if (Objects.equals(loggedInUser.getId(), keyUser.getId())) {
                        return redirect(routes.Yubikeys.index(userId)).flashing("success",flashMessage);
                    } else {
                        return redirect(routes.Users.index()).flashing("success", flashMessage);
                    }
                }
            }
        }, executionContext.current());
    }

    /** Renders the page to remove an yubikey.
     * Access control is handled here in detail.
     *
     * @param tokenId The Yubikey ID of the key which should be removed
     * @param userId The user whose keys should be rendered
     * @return HTTP 200 if everything is ok or a redirect in every other case.
     * @category REST
     */
    public Result removeTokenPage(Http.Request request, int tokenId, Integer userId) {
        // Note: We might assume here that the username() really corresponds
        // to an existing User; otherwise, the authenticator would have
        // rejected the user - and we wouldn't be in this function
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        // Determine the user page to be displayed. Only show page for given user if
        // the given user is contained in the getManageableTenants() of the logged in admin.
        User keyUser = getKeyUser(loggedInUser, userId);
        if (keyUser == null) {
            return redirect(routes.Application.index()).flashing("error", messages.at("users.unknown"));
        }

        Yubikey tokenToRemove = Yubikey.findForIdAndUser(tokenId, keyUser);
        if (tokenToRemove == null) {
            // that was not your key.
            return redirect(routes.Yubikeys.index(userId)).flashing("error", messages.at("yubikeys.noPermission"));
        }

        // This check only guards the page; removeToken repeats it before deleting.
        if (Authenticator.require2FAforLogin(keyUser)) {
            List<Long> allKeyIds = Yubikey.findForUser(keyUser).findIds();
            // is this the last 2FA Token? Then we cannot remove it
            if (allKeyIds.size() < 2) {
                return redirect(routes.Yubikeys.index(userId))
                        .flashing("error", messages.at("yubikeys.removeToken.forbiddenForLastKey"));
            }
        }

        return ok(yubikeyRemoveView.render(tokenToRemove, formFactory.form(YubikeyForm.class),
                keyUser, request, messages));
    }

    /** Edit the description of the token.
     *
     * @param tokenId The Yubikey ID of the key which description should be changed
     * @param userId The user whose keys should be rendered
     * @return a redirect with a success or error message.
     * @category REST
     */
    public Result editDescription(Http.Request request, int tokenId, Integer userId) {
        // Note: We might assume here that the username() really corresponds
        // to an existing User; otherwise, the authenticator would have
        // rejected the user - and we wouldn't be in this function
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        // Only the first description value is used, and a missing field becomes an empty string.
        Map<String,String[]> inputs = request.body().asFormUrlEncoded();
        String[] des = inputs.get("description");
        String description = "";
        if (des != null) {
            description = des[0];
        }
        // Determine the user page to be displayed. Only show page for given user if
        // the given user is contained in the getManageableTenants() of the logged in admin.
        User keyUser = getKeyUser(loggedInUser, userId);
        if (keyUser == null) {
            return redirect(routes.Application.index()).flashing("error", messages.at("users.unknown"));
        }
        Yubikey y = Yubikey.findForIdAndUser(tokenId, keyUser);
        if (y == null) {
            return redirect(routes.Yubikeys.index(userId)).flashing("error", messages.at("yubikeys.noPermission"));
        }
        y.setDescription(description);
        y.save();
        // The display string is read after saving, for the success message.
        String publicId = y.getDisplayString();
        return redirect(routes.Yubikeys.index(userId)).flashing("success", messages.at("yubikeys.updated", publicId));

    }

    /** Removes a token of the user.
     * We need to carry out all actions asynchronously because for all
     * YubiKey actions, we call an extern server, which might need some
     * time.
     * Please note that depending on where you came from, you need to be
     * the current user or someone who is an admin on the right tenant.
     * @param tokenId The Yubikey ID of the key which should be removed
     * @param userId The user whose keys should be rendered
     * @return HTTP 200 if everything is ok or at least the form contained an
     * error which we displayed again and HTTP 302 if you did not have
     * enough privileges and got redirected to the start page.
     * @category REST
     */
    public CompletionStage<Result> removeToken(Http.Request request, int tokenId, Integer userId) {
        // Note: We might assume here that the username() really corresponds
        // to an existing User; otherwise, the authenticator would have
        // rejected the user - and we wouldn't be in this function
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        // Determine the user page to be displayed. Only show page for given user if
        // the given user is contained in the getManageableTenants() of the logged in admin.
        User keyUser = getKeyUser(loggedInUser, userId);
        if (keyUser == null) {
            return CompletableFuture.supplyAsync(() -> redirect(routes.Application.index()).flashing("error", messages.at("users.unknown")), executionContext.current());
        }

        Form<YubikeyForm> form = formFactory.form(YubikeyForm.class).bindFromRequest(request);

        return CompletableFuture.supplyAsync(() -> {
            // Looking the key up by ID and owner together rejects IDs of keys that belong to other
            // users.
            Yubikey y = Yubikey.findForIdAndUser(tokenId, keyUser);
            if (y == null) {
                // that was not your key.
                return redirect(routes.Yubikeys.index(userId)).flashing("error", messages.at("yubikeys.noPermission"));
            } else {
                Form<YubikeyForm> validatedForm = form;
                if (!form.hasErrors()) {
                    // If there is any Webauthn key, verify the user with webauthn
                    boolean verifiedWebAuthn = false;
                    // Which check runs depends on the operator's own keys, not on keyUser's. With
                    // a WebAuthn key, WebAuthn is used unless the client sends useOtp=true.
                    if (Yubikey.hasKeyOfType(loggedInUser, new Yubikey.SecurityType[]{Yubikey.SecurityType.WEBAUTHN})) {
                        DynamicForm dynamicForm = formFactory.form().bindFromRequest(request);
                        if (!Boolean.parseBoolean(dynamicForm.get("useOtp"))) {
                            boolean invalidWebAuthn;
                            try {
                                invalidWebAuthn = isWebAuthnInvalid(loggedInUser, dynamicForm, null);
                            } catch (RuntimeException e) {
                                invalidWebAuthn = true;
                            }
                            if (invalidWebAuthn) {
                                validatedForm = form.withGlobalError("yubikeys.invalidwebauthn");
                            }
                            // This is set even when the check failed. The OTP check is then
                            // skipped, and the global error added above is what stops the removal.
                            verifiedWebAuthn = true;
                        }
                    }
                    if (!verifiedWebAuthn) {
                        // Validate also that this OTP was not used before.
                        validatedForm = form.get().checkExistingOTP(form, loggedInUser, messages);
                    }
                }
                if (validatedForm.hasErrors()) {
                    return ok(yubikeyRemoveView.render(y, validatedForm, keyUser, request, messages));
                } else {
                    // The last-key rule is checked again here, because the check on the remove
                    // page does not cover a direct POST, and the keys may have changed in between.
                    if (Authenticator.require2FAforLogin(keyUser)) {
                        List<Long> allKeyIds = Yubikey.findForUser(keyUser).findIds();
                        // is this the last 2FA Token? Then we cannot remove it
                        if (allKeyIds.size() < 2) {
                            return redirect(routes.Yubikeys.index(userId))
                                    .flashing("error", messages.at("yubikeys.removeToken.forbiddenForLastKey"));
                        }
                    }

                    // Deletion happens only after the form check and the last-key check have both
                    // passed.
                    return removeYubikey(y, keyUser, loggedInUser, messages);
                }
            }
        }, executionContext.current());
    }

    /**
     * Deletes the token of the user and redirects to the overview with a message
     * that depends on whether the user has any keys left.
     * @param y Token to remove
     * @param keyUser user, which yubikey is to delete
     * @param operator user, who does the deletion
     * @param messages for flashing
     * @return Result of this call
     */
    private Result removeYubikey(Yubikey y, User keyUser, User operator, Messages messages) {
        // The display string is read before deletion so the message can still name the removed
        // token.
        String publicId = y.getDisplayString();
        UserAPI.deleteTwoFactorTokenForUser(y, keyUser, operator, BLLoggerAdmin.getLogger());
        String flashMessage;
        // This runs after the delete, so the flash message reflects the keys left over.
        if (Yubikey.hasKeyOfType(keyUser, new Yubikey.SecurityType[]{})) {
            flashMessage = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.tokenRemoved", publicId);
        } else {
            flashMessage = messages.at("yubikeys.tokenRemovedLast", publicId);
        }
        return redirect(routes.Yubikeys.index(keyUser.getId())).flashing("success", flashMessage);
    }


    /** Renders the page to add a new OATH URI and key to the currently logged-in
     * user.
     * Access control is handled here in detail.
     *
     * @return HTTP 200 if everything is ok or a redirect in every other case.
     * @category REST
     */
    public Result addOathPage(Http.Request request, Integer userId) {

        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        // Determine the user page to be displayed. Only show page for given user if
        // the given user is contained in the getManageableTenants() of the logged in admin.
        User keyUser = getKeyUser(loggedInUser, userId);
        if (keyUser == null) {
            return redirect(routes.Application.index()).flashing("error", messages.at("users.unknown"));
        }

        try {
            String token = Oath.createNewToken();
            // The plain token is rendered on the page, while the URI goes out encrypted and comes
            // back as encryptedURI in addOath.
            String uri = AppSync.encryptForPage(Oath.getURI(token, Setup.DISPLAY_NAME, keyUser.getName()));

            return ok(yubikeyAddOathView.render(formFactory.form(YubikeyForm.class), token, uri, keyUser, request, messages));
        }
        catch (Exception e) {
            // Should not happen, but you never know.
            BLLoggerPlay.error("Could not build URI for Oath.", e);
            return redirect(routes.Yubikeys.index(userId)).flashing("error", messages.at("Could not build URI for Oath."));
        }
    }

    /**
     * Adds Oath key to user.
     * We need to carry out all actions asynchronously because for all
     * YubiKey actions, we call an extern server, which might need some
     * time.
     * Please note that depending on where you came from, you need to be
     * the current user or someone who is an admin on the right tenant.
     * @return HTTP 200 if everything is ok or at least the form contained an
     * error which we displayed again and HTTP 302 if you did not have
     * enough privileges and got redirected to the start page.
     * @category REST
     */
    public CompletionStage<Result> addOath(Http.Request request, String token, String encryptedURI, Integer userId) {
        // Note: We might assume here that the username() really corresponds
        // to an existing User; otherwise, the authenticator would have
        // rejected the user - and we wouldn't be in this function
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        // Determine the user page to be displayed. Only show page for given user if
        // the given user is contained in the getManageableTenants() of the logged in admin.
        User keyUser = getKeyUser(loggedInUser, userId);
        if (keyUser == null) {
            return CompletableFuture.supplyAsync(() -> redirect(routes.Application.index()).flashing("error", messages.at("users.unknown")), executionContext.current());
        }

        Form<YubikeyForm> form = formFactory.form(YubikeyForm.class).bindFromRequest(request);

        return CompletableFuture.supplyAsync(() -> {
            if (form.hasErrors()) {
                return ok(yubikeyAddOathView.render(form, token, encryptedURI, keyUser, request, messages));
            } else {
                List<ValidationError> errors = new ArrayList<>();

                // This is read before the OATH token is added, so the message tells a first key
                // from an additional one.
                boolean hasOtherKey = Yubikey.hasKeyOfType(keyUser, new Yubikey.SecurityType[]{});
                String id = form.get().addNewOathToken(encryptedURI, form, keyUser, loggedInUser, errors, messages.lang().locale());

                if (!errors.isEmpty()) {
                    Form<YubikeyForm> validatedForm = form;
                    for (ValidationError error : errors) {
                        validatedForm = validatedForm.withError(error);
                    }
                    return ok(yubikeyAddOathView.render(validatedForm, token, encryptedURI, keyUser, request, messages));
                } else {
                    String flashMessage = getFlashMessageForKeyAdded(loggedInUser, keyUser, id, hasOtherKey, messages);
                    if (Objects.equals(loggedInUser.getId(), keyUser.getId())) {
                        return redirect(routes.Yubikeys.index(userId)).flashing("success",flashMessage);
                    } else {
                        return redirect(routes.Users.index()).flashing("success", flashMessage);
                    }
                }
            }
        },executionContext.current());
    }

    /**
     * Formats token to better readable form.
     * @param privateKey to format
     * @return Formated key, which is easier to read.
     */
    public static String formatPrivateKey(String privateKey) {
        return Oath.formatToken(privateKey);
    }

    /**
     * Validates OTP for Oath and Yubikey.
     * @param otp to validate
     * @param keyUser user, under which to check OTP
     * @return OTP valid
     */
    public static boolean validateOTP(String otp, User keyUser) {
        try {
            // Oath.isValidOath decides the format, and anything else is checked as a YubiKey OTP.
            // Every exception is logged and turned into false, so this method never throws.
            if (Oath.isValidOath(otp)) {
                return Oath.validate(otp, keyUser);
            } else {
                return YubikeyWrapper.verifyForUser(otp, keyUser);
            }
        }
        catch (Exception e) {
            BLLoggerPlay.warning("Invalid OTP for user " + keyUser.getName() + ".", e);
            return false;
        }
    }

    /**
     * Converts String of bytes, seperated by ',', into a byte array.
     * @param in String to convert. Must be in form '<byte>,<byte>,<byte>'
     * @return Byte array of content.
     */
    public static byte[] convertString(String in) {
        // Each part is parsed as an int and cut to its low 8 bits, so "10,255,256" becomes the
        // bytes 10, -1 and 0. Non-numeric or empty parts throw NumberFormatException, and a null
        // input throws NullPointerException.
        String[] s1 = in.split(",");
        byte[] bytes = new byte[s1.length];
        for (int i = 0; i < s1.length; i++) {
            bytes[i] = Integer.valueOf(s1[i]).byteValue();
        }
        return bytes;
    }

    /**
     * Parses and validates a WebAuthn registration, then stores the key. Nothing is saved unless
     * parse and validate both succeed, because they run before any DB call and throw on failure. A
     * missing form field makes the [0] lookups throw, so callers must catch. When the request
     * carries no Security.USERNAME, the key is still stored and only the admin log entry is left
     * out.
     */
    public static String checkWebAuthnRegistration(Http.Request request, User keyUser, byte[] challange) throws IOException {
        Map<String, String[]> formData = request.body().asFormUrlEncoded();

        byte[] attestationObject = convertString(formData.get("attestationObject")[0]);
        byte[] clientDataJSON = convertString(formData.get("clientDataJSON")[0]);
        String credentialId = formData.get("credentialId")[0];
        RegistrationRequest registrationRequest = new RegistrationRequest(attestationObject, clientDataJSON);

        // The origin, RP ID and challenge must match what the client signed; the challenge is the
        // one kept for this user. The fourth argument gives no token binding ID.
        ServerProperty serverProperty = new ServerProperty(new Origin(Setup.WEBAUTHN_URL), Setup.WEBAUTHN_RPID, new DefaultChallenge(challange), null);
        // The false means user verification is not required, so a key that only proves presence is
        // accepted.
        RegistrationParameters registrationParameters = new RegistrationParameters(serverProperty, false);

        RegistrationData registrationData = WEB_AUTHN_MANAGER.parse(registrationRequest);
        WEB_AUTHN_MANAGER.validate(registrationData, registrationParameters);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bout);
        // Only the attested credential data is kept, in Java serialized form. Reading it back
        // needs a compatible webauthn4j class on the classpath.
        oos.writeObject(registrationData.getAttestationObject().getAuthenticatorData().getAttestedCredentialData());
        oos.close();

        // store key
        Yubikey key = new Yubikey();
        key.setCredentialId(credentialId);
        key.setSecurityType(Yubikey.SecurityType.WEBAUTHN);
        key.setUsedSince(new Date(System.currentTimeMillis()));
        key.setUser(keyUser);
        // The Yubikey row is saved first because the WebAuthn row below refers to it.
        DB.save(key);

        WebAuthn webAuthnKey = new WebAuthn();
        // The signature counter starts at 0 for a new credential.
        webAuthnKey.setCounter(0L);
        webAuthnKey.setSerializedData(bout.toByteArray());
        webAuthnKey.setYubikey(key);
        webAuthnKey.setRpId(Setup.WEBAUTHN_RPID);
        DB.save(webAuthnKey);

        if (request.attrs().containsKey(Security.USERNAME)) {
            User admin = User.getUser(request.attrs().get(Security.USERNAME));
            new AdminLogger(BLLoggerAdmin.getLogger()).logYubikeyAdded(admin, keyUser, key);
        }

        return credentialId;
    }

    public Result addWebAuthn(Http.Request request, Integer userId) {
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        // Determine the user page to be displayed. Only show page for given user if
        // the given user is contained in the getManageableTenants() of the logged in admin.
        User keyUser = getKeyUser(loggedInUser, userId);
        if (keyUser == null) {
            return redirect(routes.Application.index()).flashing("error", messages.at("users.unknown"));
        }

        // A null challenge means no registration page was built for this user, so there is nothing
        // to check against.
        byte[] challenge = User.getChallenge(keyUser);
        if (challenge == null) {
            return redirect(routes.Yubikeys.index(userId)).flashing("error", messages.at("yubikeys.addWebauthnError"));
        }

        String flashKey, flashMessage;
        try {
            // This is read before registration stores the new key.
            boolean hasOtherKey = Yubikey.hasKeyOfType(keyUser, new Yubikey.SecurityType[]{});
            String credentialId = checkWebAuthnRegistration(request, keyUser, challenge);

            if (credentialId != null) {
                flashKey = "success";
                flashMessage = getFlashMessageForKeyAdded(loggedInUser, keyUser, credentialId, hasOtherKey, messages);
            } else {
                flashKey = "error";
                flashMessage = messages.at("yubikeys.addWebauthnError");
            }
        } catch (Exception e) {
            BLLoggerPlay.error("Could not validate WebAuthn key", e);

            flashKey = "error";
            flashMessage = messages.at("yubikeys.addWebauthnError");
        }

        if (Objects.equals(loggedInUser.getId(), keyUser.getId())) {
            return redirect(routes.Yubikeys.index(userId)).flashing(flashKey, flashMessage);
        } else {
            return redirect(routes.Users.index()).flashing(flashKey, flashMessage);
        }
    }

    /**
     * Builds the data the client needs to register a WebAuthn key.
     * @param keyUser for which user it is constructed
     * @return Base64 encoded JSON with challenge, relying party and user data.
     */
    public static String buildWebAuthnScript(User keyUser) {
        // The challenge sent to the client here is the one that addWebAuthn later reads through
        // User.getChallenge(keyUser).
        String challenge = User.createChallenge(keyUser);
        String userIdString = keyUser.getRandomId();
        // The user handle is created once and then reused, so every key of this user registers
        // with the same handle. 64 random bytes make 128 hex characters.
        if (userIdString == null) {
            // Random user handle of 64 bytes, stored for later registrations
            byte[] id = new byte[64];
            SecureRandom r = new SecureRandom();
            r.nextBytes(id);
            keyUser.setRandomId(HexTool.toHex(id));
            DB.save(keyUser);
            userIdString = keyUser.getRandomId();
        }

        // The 64-byte handle goes to the client as unsigned decimals joined by commas, the same
        // format convertString reads back. For example, the bytes 0x0A and 0xFF become "10,255".
        StringBuilder userIdBuilder = new StringBuilder();
        for (byte b : HexTool.fromHex(userIdString)) {
            if (userIdBuilder.length() > 0) userIdBuilder.append(',');
            userIdBuilder.append(Byte.toUnsignedInt(b));
        }

        // Create Object
        ObjectNode json = Json.newObject();
        json.put("challenge", challenge);
        ObjectNode node = json.putObject("rp");
        node.put("name", Setup.PRODUCT_ID);
        node.put("id", Setup.WEBAUTHN_RPID);
        node = json.putObject("user");
        node.put("id", userIdBuilder.toString());
        node.put("name", keyUser.getName());
        node.put("displayName", keyUser.getName());

        // asciiStringify escapes non-ASCII characters, so encoding as US_ASCII loses nothing
        // before the Base64 step.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(json).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Checks WebAuthn data against stored keys for user.
     * @param user to check for
     * @param form sent by client
     * @param usedKey list by call, to signal which credential was used.
     * @return true if no matching key was found.
     */
    public static boolean isWebAuthnInvalid(User user, DynamicForm form, List<WebAuthn> usedKey) {
        // A missing field makes convertString throw, so this method throws instead of returning
        // true.
        byte[] authenticatorData = convertString(form.get("authenticatorData"));
        byte[] clientDataJSON = convertString(form.get("clientDataJSON"));
        byte[] signature = convertString(form.get("signature"));
        String credentialId = form.get("credentialId");

        // The result is inverted: true means no stored key matched. usedKey is handed through so
        // the caller can learn which credential matched, and removeToken passes null.
        return !WebAuthnData.checkWebAuthn(user, authenticatorData, clientDataJSON, signature, credentialId, User.getChallenge(user), usedKey);
    }

    /**
     * Display return page for client JS. It contains the mandatory data needed to build a WebAuthn key.
     * @param userId which keys should be displayed.
     * @return HTTP 200, or redirect to main page with error message.
     */
    public Result addWebAuthnPage(Http.Request request, Integer userId) {
        User loggedInUser = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        User keyUser = getKeyUser(loggedInUser, userId);
        if (keyUser == null) {
            return redirect(routes.Application.index()).flashing("error", messages.at("users.unknown"));
        }

        return ok(yubikeyAddWebAuthnView.render(buildWebAuthnScript(keyUser), keyUser, Boolean.FALSE, null,
                request, messagesApi.preferred(request)));
    }

    /**
     * Builds the flash message which should be shown to the user after creating a yubikey.
     * If the user created a key for a different user, we inform about that. Otherwise,
     * we use the message which informs about an additional/first token.
     *
     * @param operatingUser The user creating the key
     * @param keyUser The user of the key
     * @param keyID The public id of the key
     * @param hasOtherKeyOfType Whether the keyUser already had a key of this type before
     * @return the flash message to show
     */
    public static String getFlashMessageForKeyAdded(User operatingUser, User keyUser, String keyID,
                                              boolean hasOtherKeyOfType, Messages messages) {
        // A key added for another user always gets the for-user message, whatever
        // hasOtherKeyOfType is.
        if (!Objects.equals(keyUser.getId(), operatingUser.getId())) {
            return messages.at("yubikeys.tokenAddedForUser", keyID, keyUser.getName());
        } else {
            if (hasOtherKeyOfType) {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.tokenAddedAnotherToken", keyID);
            } else {
                return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.tokenAddedFirst", keyID);
            }
        }
    }
}
