package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.FetchSchedule.SchedulerType;
import controllers.branding.Branding;
import controllers.branding.TenantFromExcel;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.PasswordKeyEncryptionHandler;
import controllers.util.SortingHandler;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.PasswordRequirement;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.BankUser.UserState;
import de.garvovio.banking.database.vo.Preference.ApplicationId;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.SimpleTextFilter;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.format.csv.XLSUtil;

import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.SchedulerForm;
import models.SimpleTextForm;
import models.TenantForm;
import models.TenantUser;
import models.TenantsUsersAddForm;
import models.banks.BankDeleteHandler;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.libs.Json;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.libs.ws.WSClient;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Http.Request;
import play.mvc.Result;
import play.mvc.Security;

import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Controller for the administration of tenants.
 * 
 */
@Security.Authenticated (AuthenticatorFor.Settings.class)
public final class Tenants extends Controller {

    /**
     * Service to handle forms.
     */
    private final FormFactory formFactory;

    /**
     * Service to handle messages.
     */
    private final MessagesApi messagesApi;

    /**
     * Execution context keeping the class loader for the asynchronous actions.
     */
    private final ClassLoaderExecutionContext executionContext;

    /**
     * Handler for the server communication to the nodes.
     */
    private final ClusterFetchScheduler clusterFetchScheduler;

    /**
     * Placeholder written into the exports for a missing value.
     */
    private static final String NO_VALUE = "---";

    /**
     * Marker written into the exports for a set flag.
     */
    private static final String SELECTED = "X";

    /**
     * Create controller instance for the administration of tenants.
     * 
     * @param formFactory      to handle forms.
     * @param messagesApi      to handle messages.
     * @param executionContext for a class loader.
     * @param wsClient         to perform REST-calls
     */
    @Inject
    public Tenants(FormFactory formFactory, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext,
            WSClient wsClient) {
        super();

        this.formFactory = formFactory;
        this.messagesApi = messagesApi;

        this.executionContext = executionContext;
        this.clusterFetchScheduler = new ClusterFetchScheduler(wsClient);
    }

    /**
     * Display the main administration page for tenants.
     * 
     * @param request for the page.
     * @return page for the tenants.
     */
    public Result index(Request request) {
        return openForm(request, false);
    }

    /**
     * Display the main administration page directly for creating a new tenant.
     * 
     * @param request for the page.
     * @return page for the tenants.
     */
    public Result newTenantDirect(Request request) {
        return openForm(request, true);
    }

    /**
     * Display the actual administration page for tenants.
     * 
     * @param request       for the page.
     * @param openNewTenant directly open modal to create a new tenant.
     * @return page for the tenants.
     */
    public Result openForm(Request request, boolean openNewTenant) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        if (!user.isAdmin() && !user.isTenantAdmin()) { // TODO What about tenant admin users assigned for several tenants?
            return redirect(routes.Application.index())
                    .flashing("warning", BankingApiMessages.getString(messages.lang().locale(),
                            "GeneralMessages.youHaveNoPermissionForThisPage"));
        }
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.TENANT);
        ExpressionList<Tenant> expr;
        if (user.isAdmin()) {
            expr = DB.find(Tenant.class).where();
        } else {
            expr = DB.find(Tenant.class).where().eq("managingUsers", user);
        }
        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.TENANTS);
        Expression filterExpression = null;
        if (filter.isFilterActive()) {
            filterExpression = Tenant.getFilterExpression(filter.getFilterText());
        }
        SimpleTextForm filterValue = new SimpleTextForm();
        filterValue.text = filter.getFilterText();
        Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).fill(filterValue);
        String filterText = filter.isFilterActive() ? filter.getFilterText() : null;

        if (filterExpression != null) {
            expr.add(filterExpression);
        }

        Query<Tenant> query = expr.query();
        sorting.computeForQuery(query);
        String sortString;
        switch (sorting.getSortingColumn()) {
        case 0:
            if (sorting.isSortingAscending()) {
                sortString = "name asc";
            } else {
                sortString = "name desc";
            }
            break;
        case 1:
            if (sorting.isSortingAscending()) {
                sortString = "userCount asc";
            } else {
                sortString = "userCount desc";
            }
            break;
        default:
            sortString = null;
        }
        if (sortString != null) {
            query.orderBy(sortString);
        }

        List<Tenant> list;
        try {
            list = query.findList();
        } catch (PersistenceException e) {
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.TENANT,
                    routes.Tenants.index());
        }
        return ok(views.html.settings.tenants.render(list, sorting, filterForm, filterText,
                Boolean.valueOf(openNewTenant), request, messages));
    }

    /**
     * Compute the number of the import plans of a tenant.
     *
     * @param tenant the tenant.
     * @return the number of import plans of the tenant.
     */
    public static int getNumberOfFetchingPlans(Tenant tenant) {
        List<BankSettings> banks = BankSettings.findBanksForTenants(Collections.singletonList(tenant));
        int schedulerCount = 0;
        for (BankSettings b : banks) {
            schedulerCount += Scheduler.findByBank(b).size();
        }
        return schedulerCount;
    }

    /**
     * Update the sorting of the tenant overview page.
     *
     * @param request for the page.
     * @param sort    the column to sort.
     * @param asc     should the sort be ascending.
     * @return redirect to the page.
     */
    public Result indexSort(Request request, int sort, boolean asc) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        (new SortingHandler(user, Sorting.Table.TENANT)).updateSort(sort, asc);
        return redirect(routes.Tenants.index());
    }

    /**
     * Update the paging of the administration page for the tenants.
     *
     * @param request  for the page.
     * @param page     the page to display.
     * @param pageSize number of banks to display on a page.
     * @return redirect to the page.
     */
    public Result indexPageSize(Request request, int page, int pageSize) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        (new SortingHandler(user, Sorting.Table.TENANT)).updatePage(page, pageSize);
        return redirect(routes.Tenants.index());
    }

    /**
     * Update the filter for the administration page of the tenants.
     *
     * @param request      for the page.
     * @param filterActive should the filter be activated, or deleted.
     * @return redirect to the page.
     */
    public Result filter(Request request, boolean filterActive) {
        setupTenantFilter(request, filterActive, formFactory);
        return redirect(routes.Tenants.index());
    }

    /**
     * Setup the filter for the tenants.
     *
     * @param request      for the page
     * @param filterActive should the filter be activated, or should it be deleted
     * @param formFactory  to deal with the forms
     */
    public static void setupTenantFilter(Request request, boolean filterActive, FormFactory formFactory) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.TENANTS);
        if (filterActive) {
            Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            String filterText = filterForm.get().text;
            if (filterText == null || filterText.isEmpty()) {
                filter.setFilterText(null);
                filter.setFilterActive(false);
            } else {
                filter.setFilterText(filterText);
                filter.setFilterActive(true);

            }
        } else {
            filter.setFilterActive(false);
        }
        filter.save();
    }

    /**
     * Import a tenant with its users from an Excel file. The layout of the file is
     * defined by the branding.
     *
     * @param request for the page
     * @return redirect to the page
     */
    public Result importCustomer(Request request) {
        Messages messages = messagesApi.preferred(request);
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        boolean canCreateTenants = (new DatabasePreferenceStore(ApplicationId.BANKING, operator))
                .getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);
        if (!operator.isAdmin()) {
            return redirect(routes.Application.index())
                    .flashing("warning", BankingApiMessages.getString(messages.lang().locale(),
                            "GeneralMessages.youHaveNoPermissionForThisPage"));
        }
        if (!canCreateTenants) {
            return redirect(routes.Tenants.index())
                    .flashing("error", messages.at("tenants.error.noPermissionToCreate"));
        }
        Http.MultipartFormData<Files.DelegateTemporaryFile> formData = request.body().asMultipartFormData();
        Http.MultipartFormData.FilePart<Files.DelegateTemporaryFile> file = formData.getFile("importTenant");
        if (file != null) {
            TenantFromExcel tenantFromExcel = Branding.getBranding().getTenantFromExcel();
            if (tenantFromExcel != null) {
                try (Workbook workbook = XLSUtil.createWorkbook(file.getRef().path().toFile())) {
                    Sheet sheet = workbook.getSheetAt(0);
                    String tenantName = sheet.getRow(tenantFromExcel.tenantNameRow).getCell(tenantFromExcel.tenantNameColumn)
                            .getStringCellValue();
                    String customerId = sheet.getRow(tenantFromExcel.customerIdRow)
                            .getCell(tenantFromExcel.customerIdColumn).getStringCellValue();
                    Tenant tenant = DB.find(Tenant.class).where().eq("name", tenantName).findOne();
                    if (tenant == null) {
                        tenant = new Tenant();
                        tenant.setName(tenantName);
                        tenant.save();
                    }
                    AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
                    logger.logTenantCreated(operator, tenant);
                    BankSettings tenantBank = null;
                    if (Branding.getBranding().doTenantsWithBank() && customerId != null && !customerId.isEmpty()) {
                        tenantBank = TenantForm.getBankForTenant(tenant);
                        if (!customerId.equals(tenantBank.getCustomerId())) {
                            tenantBank.setCustomerId(customerId);
                            tenantBank.save();
                            TenantForm.createStatementsFetchSchedulersForTenant(tenant, null, clusterFetchScheduler,
                                    operator);
                            TenantForm.createAdviceFetchSchedulersForTenant(tenant, null, clusterFetchScheduler,
                                    operator);
                        }
                    }
                    String newUserPassword = request.body().asMultipartFormData().asFormUrlEncoded().get("importPassword")[0];
                    boolean generatedPassword = false;
                    if (newUserPassword == null || newUserPassword.isEmpty()) {
                        PasswordRequirement requirement = PasswordRequirement.getRequirement();
                        String passwordChards = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
                        if (requirement.isSpecial()) {
                            passwordChards += ",.;:!$%&/()=#+-_";
                        }
                        StringBuilder b = new StringBuilder();
                        SecureRandom random = SecureRandom.getInstanceStrong();
                        int length = Math.max(requirement.getMinLength(), 8);
                        for (int i = 0; i < length; i++) {
                            b.append(passwordChards.charAt(random.nextInt(passwordChards.length())));
                        }
                        newUserPassword = b.toString();
                        generatedPassword = true;
                    }
                    int userCreated = 0;
                    if (tenantBank != null) {
                        boolean more = true;
                        int row = tenantFromExcel.userStartingRow;
                        do {
                            String userId = getCellText(sheet, row, tenantFromExcel.userIdColumn);
                            String loginname = getCellText(sheet, row, tenantFromExcel.loginNameColumn);
                            if (userId != null && !userId.isEmpty() && loginname != null && !loginname.isEmpty()) {
                                User newUser = User.getUser(loginname);
                                if (newUser == null) {
                                    newUser = new User();
                                    newUser.setName(loginname);
                                    newUser.setSecurityMedium(User.SecurityMedium.SOFTWARE);
                                    newUser.setEncryptionKey(EncryptData.getInstance()
                                            .copyKey(new PasswordKeyEncryptionHandler(newUserPassword.toCharArray())));
                                    newUser.setWebLicense(operator.getWebLicense());
                                    newUser.setTenants(Collections.singletonList(tenant));
                                    newUser.setManagedTenants(Collections.singletonList(tenant));
                                    newUser.save();
                                    logger.logUserCreated(operator, newUser);
                                    logger.logTenantAddedUser(operator, newUser, tenant);
                                    logger.logTenantGrantManagingUserPrivileges(operator, newUser, tenant);
                                    BankUser bankUser = new BankUser();
                                    bankUser.setBank(tenantBank);
                                    bankUser.setDefaultUser(userId);
                                    bankUser.setUser(newUser);
                                    bankUser.setState(BankUser.UserState.USED_NO_INI);
                                    bankUser.save();
                                    userCreated++;
                                }
                                row++;
                            } else {
                                more = false;
                            }
                        } while (more);
                    }
                    if (userCreated == 0) {
                        return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("error",
                                BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameAlreadyExists"));
                    }
                    if (generatedPassword) {
                        return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("success",
                            messages.at("tenants.import.done", newUserPassword));

                    } else {
                        return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("success",
                                messages.at("tenants.created", tenant.getName()));
                    }
                } catch (Exception e) {
                    return redirect(routes.Tenants.index())
                            .flashing("error", messages.at("general.import.failed", e.getMessage()));
                }
            }
        } else {
            return redirect(routes.Tenants.index()).flashing("error", messages.at("cm.import.error.noFile"));
        }
        return redirect(routes.Tenants.index());
    }


     /**
     * Create a new tenant via masterdata-modal(views)
     *
     * @param request for the page.
     * @param name    the name of the tenant to be created.
     * @param maxUserCount the max. count of the user to be created
     * @param tenantBankCustomerId the customer id of the tenant to be created
     * @return an OK value with a json object with a redirect parameter
     */
    public Result newTenantModal(Request request, String name, Integer maxUserCount, String tenantBankCustomerId) {
        Messages messages = messagesApi.preferred(request);
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        boolean canCreateTenants = (new DatabasePreferenceStore(ApplicationId.BANKING, operator))
                .getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);

        if (!operator.isAdmin()) {
            return redirect(routes.Application.index())
                    .flashing("warning", BankingApiMessages.getString(messages.lang().locale(),
                            "GeneralMessages.youHaveNoPermissionForThisPage"));
        }
        if (!canCreateTenants) {
            return redirect(routes.Tenants.index())
                    .flashing("error", messages.at("tenants.error.noPermissionToCreate"));
        }

        AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
        ObjectNode resultJson = Json.newObject();
        if (name != null && !name.isEmpty()) {
            Tenant tenant = new Tenant();
            tenant.setName(name);
            if (!tenant.checkUniqueName()) {
                resultJson.put("nameError", BankingApiMessages.getString(messages.lang().locale(),
                        "GeneralMessages.nameAlreadyExists"));
                resultJson.put("name", name);
                if (maxUserCount.intValue() <= 0) {
                   resultJson.put("maxUserCount", maxUserCount);
                }
                return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
            }
            if (maxUserCount.intValue() >0) {
                  tenant.setUserCount(maxUserCount);
            }
            tenant.save();
            logger.logTenantCreated(operator, tenant);
            if (Branding.getBranding().doTenantsWithBank() && tenantBankCustomerId != null && !tenantBankCustomerId.isEmpty()) {
                BankSettings tenantBank = TenantForm.getBankForTenant(tenant);

                tenantBank.setCustomerId(tenantBankCustomerId);
                tenantBank.save();
                TenantForm.createStatementsFetchSchedulersForTenant(tenant, null, clusterFetchScheduler, operator);
                TenantForm.createAdviceFetchSchedulersForTenant(tenant, null, clusterFetchScheduler, operator);
            }
            resultJson.put("nameError", "");
            resultJson.put("redirect", routes.Tenants.newTenantModalOK(name, tenant.getId()).toString());
            return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
        }
        resultJson.put("nameError",
                BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameIsMandatory"));
        if (maxUserCount.intValue() <= 0) {
            resultJson.put("maxUserCount", maxUserCount);
        }
        return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Edit a tenant via masterdata-modal(views)
     *
     * @param request for the page.
     * @param tenantId       the id of the tenant edit tenant within a modal.
     * @return redirect to the edit tenant page with success after editing tenant via Modal
     */
    public Result editTenantModalOK(Request request, Integer tenantId) {
        return editTenantModalOKResult(request, tenantId, false);
    }

    /**
     * Edit a tenant via masterdata-modal(views)
     *
     * @param request for the page.
     * @param tenantId       the id of the tenant edit tenant within a modal.
     * @return redirect to the admin overview with success after editing tenant via Modal
     */
    public Result editTenantModalOKOverview(Request request, Integer tenantId) {
        return editTenantModalOKResult(request, tenantId, true);
    }


    /**
     * Edit a tenant via masterdata-modal(views)
     *
     * @param request for the page.
     * @param tenantId       the id of the tenant edit tenant within a modal.
     * @param fromOverview if present the request comes from the overview page and not from the edit page
     * @return redirect to the edit tenant page or admin overview with success after editing tenant via Modal
     */
    public Result editTenantModalOKResult(Request request, Integer tenantId, boolean fromOverview) {
        Messages messages = messagesApi.preferred(request);

        final Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        Call redirectTo = fromOverview ? routes.Tenants.index() : routes.Tenants.editTenant(tenantId);
        return redirect(redirectTo)
                .flashing("success", messages.at("tenants.updated", tenant.getName()));
    }

      /**
     * Redirect after a new tenant was created via masterdata-modal(views)
     *
     * @param request for the page.
     * @param tenantName    the name of the created tenant.
     * @param tenantId the id of the created tenant
     * @return redirect to the edit page of the tenant, or to the overview if there is no id
     */
    public Result newTenantModalOK(Request request, String tenantName, Integer tenantId) {
        Messages messages = messagesApi.preferred(request);
        
        if (tenantId != null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing("success",
                                                                          messages.at("tenants.created", tenantName));
        }
        return redirect(routes.Tenants.index()).flashing("success", messages.at("tenants.created", tenantName));
    }

     /**
     * Retrieve users from the database that are not bound to the given tenant
     *
     * @param tenantId for the tenant the user would be added for
     * @return List of users
     */
    public static Seq<User> getAddableUsers(int tenantId) {
        Tenant tenant = Tenant.findById(Integer.valueOf(tenantId));
        if (tenant == null) {
            return Scala.toSeq(new ArrayList<User>());
        }
        return getAddableUsers(tenant);
    }

    /**
     * Retrieve users from the database that are not bound to the given tenant
     *
     * @param tenant for which a user should be added
     * @return List of users
     */
    public static Seq<User> getAddableUsers(Tenant tenant) {
        List<User> addableUser = new ArrayList<>();
        for (User u : User.getAll()) {
            if (Users.isNumberOfUsersExceeded(tenant) && !u.isLocalUser()) {
                    continue;
            }
            if (!u.getTenants().contains(tenant)) {
                addableUser.add(u);
            }
        }
        return Scala.toSeq(addableUser);
    }

     /**
     * check whether the user has other allowed tenants for tenant admins if the given operating user has only one
     * 
     * @param user           for which should be checked if he is assigned to
     *                       another tenant
     * @param operatingUser  the operating user
     * @return if the user has other tenants, except the current one in page
     */
    public static boolean tenantAdminHasMoreTenants(User user, User operatingUser) {
        if (user.getTenants().size() != 1 && operatingUser.getManagedTenants().size() != 1) {
            int count=0;
            for (Tenant t : user.getTenants()) {
                if ( operatingUser.getManagedTenants().contains(t)) {
                    count++;
                }
            }
            return count>1;
        }
        return false;
    }


   /**
     * Save the changes of a tenant edited in the modal
     *
     * @param request for the page.
     * @param tenantId       the id of the tenant to be edited.
     * @param name           the name of the tenant to be edited.
     * @param maxUserCount           the max user count of the tenant to be edited.
     * @param overview if present the request comes from the overview page and not from the edit page
     * @return an OK value with a json object with a redirect parameter
     */
    public Result editTenantModal(Request request, Integer tenantId, String name, Integer maxUserCount, boolean overview) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());

        String oldName = tenant.getName();

        int oldLimit = tenant.getUserCount() == null ? -1 : tenant.getUserCount().intValue();

        int newLimit = maxUserCount == null ? -1 : maxUserCount.intValue();

        ObjectNode resultJson = Json.newObject();
        if (name != null && !name.isEmpty()) {
            if (!oldName.equals(name)) {
                tenant.setName(name);
                if (!tenant.checkUniqueName()) {
                    resultJson.put("nameError", BankingApiMessages.getString(messages.lang().locale(),
                            "GeneralMessages.nameAlreadyExists"));
                    resultJson.put("name", name);
                    if (maxUserCount == null || maxUserCount.intValue() != -1) {
                        resultJson.put("maxUserCount",maxUserCount);
                    }
                    return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
                }
                logger.logTenantRenamed(user, tenant, oldName);
            }
            if (oldLimit != newLimit) {
                int currentUserCount = User.getNonLocalUserCountForTenant(tenant, true);
                if (newLimit > -1 && newLimit < currentUserCount) {
                    resultJson.put("nameError", messages.at("tenants.userCountWarning", tenant.getName(), currentUserCount,
                            newLimit));
                    resultJson.put("name", name);
                    if (maxUserCount.intValue() != -1) {
                        resultJson.put("maxUserCount",maxUserCount);
                    }
                    return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
                }
                if (newLimit > -1) {
                    tenant.setUserCount(maxUserCount);
                } else {
                    tenant.setUserCount(null);
                }
                logger.logTenantChangedUserLimit(user, tenant, oldLimit);
            }
            tenant.save();
            resultJson.put("nameError", "");
            if (overview) {
                resultJson.put("redirect", routes.Tenants.editTenantModalOKOverview(tenantId).toString());
            } else {
                resultJson.put("redirect", routes.Tenants.editTenantModalOK(tenantId).toString());
            }
            return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
        }
        resultJson.put("nameError",
                BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameIsMandatory"));
        if (maxUserCount == null || maxUserCount.intValue() <= 0) {
            resultJson.put("maxUserCount", maxUserCount);
        }
        return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Display the administration page for editing a tenant.
     * 
     * @param request for the page.
     * @param id      of the tenant to be edited.
     * @return page to edit the tenant.
     */
    public Result editTenant(Request request, int id) {
        Messages messages = messagesApi.preferred(request);
        final Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, id, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        TenantForm form = new TenantForm();
        form.fill(tenant);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.TENANT_USERS);

        BankSettings bank = TenantForm.getBankForTenant(tenant);
        List<TenantUser> users = TenantForm.getUsersForTenant(tenant, bank, sorting);
        // info for the modal to add user to the tenant
        Form<TenantsUsersAddForm> addForm = formFactory.form(TenantsUsersAddForm.class).fill(new TenantsUsersAddForm());
        return ok(views.html.settings.tenantform.render(formFactory.form(TenantForm.class).fill(form), sorting, users,
                SchedulerForm.getSelectableUsers(messages, bank), Boolean.valueOf(false), tenant.getId(), Integer.valueOf(-1), addForm, request, messages));
    }

    /**
     * Update the sorting in the administration page for editing a tenant, regarding
     * the users.
     * 
     * @param request  for the page.
     * @param tenantId id of the tenant to be edited.
     * @param sort     the column to sort.
     * @param asc      should the sort be ascending.
     * @return redirect to the page.
     */
    public Result editTenantSort(Request request, int tenantId, int sort, boolean asc) {
        final Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }

        User user = User.getUser(request.attrs().get(Security.USERNAME));
        (new SortingHandler(user, Sorting.Table.TENANT_USERS)).updateSort(sort, asc);
        return redirect(routes.Tenants.editTenant(Integer.valueOf(tenantId)));
    }

    /**
     * Update the paging in the administration page for editing a tenant, regarding
     * the users.
     * 
     * @param request    for the page.
     * @param tenantId   id of the tenant to be edited.
     * @param pageNumber the page to display.
     * @param pageSize   number of users to display on a page.
     * @return redirect to the page.
     */
    public Result editTenantWithPage(Request request, int tenantId, int pageNumber, int pageSize) {
        final Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }

        User user = User.getUser(request.attrs().get(Security.USERNAME));
        (new SortingHandler(user, Sorting.Table.TENANT_USERS)).updatePage(pageNumber, pageSize);
        return redirect(routes.Tenants.editTenant(Integer.valueOf(tenantId)));
    }

    /**
     * Save the tenant.
     * 
     * @param request  for the page.
     * @param tenantId of the tenant to save.
     * @return redirect to the tenant administration page.
     */
    public CompletionStage<Result> save(Request request, int tenantId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> {
            final Map<String, String> flashMap = new HashMap<>();
            Tenant tenant = checkPermission(request, tenantId, flashMap);
            if (tenant == null) {
                return redirect(routes.Tenants.index()).flashing(flashMap);
            }
            Form<TenantForm> form = formFactory.form(TenantForm.class).bindFromRequest(request);
            BankSettings bank = TenantForm.getBankForTenant(tenant);
            if (form.hasErrors()) {
                SortingHandler sorting = new SortingHandler(user, Sorting.Table.TENANT_USERS);
                Form<TenantsUsersAddForm> addForm = formFactory.form(TenantsUsersAddForm.class).fill(new TenantsUsersAddForm());
                return ok(views.html.settings.tenantform.render(form, sorting,
                        TenantForm.getUsersForTenant(tenant, bank, sorting), SchedulerForm.getSelectableUsers(messages, bank), false, tenantId,
                        -1, addForm, request, messages));
            }
            List<ValidationError> errors = form.get().validateAndSave(tenant, user, clusterFetchScheduler, messages.lang().locale());
            if (errors != null) {
                boolean showUserModal = form.get().isNewUserError();
                SortingHandler sorting = new SortingHandler(user, Sorting.Table.TENANT_USERS);
                Form<TenantsUsersAddForm> addForm = formFactory.form(TenantsUsersAddForm.class).fill(new TenantsUsersAddForm());
                return ok(views.html.settings.tenantform.render(GeneralUtils.formWithErrors(form, errors), sorting,
                        TenantForm.getUsersForTenant(tenant, bank, sorting), SchedulerForm.getSelectableUsers(messages, bank), showUserModal, tenantId,
                        -1, addForm, request, messages));
            }
            int currentUserCount = User.getNonLocalUserCountForTenant(tenant, true);
            if (tenant.getUserCount() != null && tenant.getUserCount().intValue() < currentUserCount) {
                flashMap.put("warning", messages.at("tenants.userCountWarning", tenant.getName(),
                        Integer.valueOf(currentUserCount), tenant.getUserCount()));
            }
            String tenantUserName = form.get().getNameWithSuffix();
            if (tenantUserName != null && !tenantUserName.isEmpty()) {
                if (Branding.getBranding().createUserWithWebAuthn()) {
                    User tenantUser = User.getUser(tenantUserName);
                    if (tenantUser != null) {
                        return redirect(routes.Tenants.addWebAuthnPage(tenantUser.getId(), tenantId))
                                .flashing("newUser", tenantUserName);
                    }
                }
                return redirect(routes.Tenants.editTenant(tenant.getId())).flashing("newUser", tenantUserName).flashing(flashMap);
            } else {
                Call redirectRoute;
                if (Branding.getBranding().doTenantsWithBank()) {
                    redirectRoute = routes.Tenants.editTenant(tenant.getId());
                } else {
                    redirectRoute = routes.Tenants.index();
                }
                return redirect(redirectRoute)
                    .flashing("success", messages.at("tenants.updated", tenant.getName())).flashing(flashMap);
            }
        }, executionContext.current());
    }

    /**
     * Add a security key to a user. The method to get the key is webauthn.
     * 
     * @param request  for the page.
     * @param userId   of the user, the key will be assigned to.
     * @param tenantId of the settings perspective
     * @return page to add a webauthn-key.
     */
    public Result addWebAuthnPage(Request request, int userId, int tenantId) {
        Messages messages = messagesApi.preferred(request);

        final Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashMap);
        }

        User keyUser = User.getByIdForTenants(userId, Collections.singletonList(tenant), true);
        if (keyUser == null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing("error",
                    messages.at("users.unknown"));
        }

        return ok(views.html.settings.yubikeyAddWebAuthnView.render(Yubikeys.buildWebAuthnScript(keyUser), keyUser, false,
                tenantId, request, messages));
    }

    /**
     * Add a security key to a user. The method to get the key is webauthn.
     * 
     * @param request  for the page.
     * @param userId   of the user, the webauthn-key will be added to.
     * @param tenantId of the settings perspective
     * @return redirect to the tenant edit page with a success or error
     */
    public Result addWebAuthn(Request request, int userId, int tenantId) {
        Messages messages = messagesApi.preferred(request);

        final Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashMap);
        }

        User keyUser = User.getByIdForTenants(userId, Collections.singletonList(tenant), true);
        if (keyUser == null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing("error",
                    messages.at("users.unknown"));
        }

        byte[] challenge = User.getChallenge(keyUser);
        if (challenge == null) {
            return redirect(routes.Tenants.editTenant(tenantId)).flashing("error",
                    messages.at("yubikeys.addWebauthnError"));
        }
        String flashKey;
        String flashMessage;
        try {
            String credentialId = Yubikeys.checkWebAuthnRegistration(request, keyUser, challenge);
            if (credentialId != null) {
                flashKey = "success";
                flashMessage = messages.at("tenants.tokenAdded", keyUser.getName());
            } else {
                flashKey = "error";
                flashMessage = messages.at("yubikeys.addWebauthnError");
            }
        } catch (Exception e) {
            BLLoggerPlay.error("Could not validate WebAuthn key", e);
            flashKey = "error";
            flashMessage = messages.at("yubikeys.addWebauthnError");
        }
        return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashKey, flashMessage);
    }

    /**
     * Prepare the page for deletion of the tenant.
     *
     * @param request for the page.
     * @param id      of the tenant to be deleted.
     * @return page to delete the tenant with additional information, like
     *         error/new messages for the user to set up for deletion.
     */
    public Result prepareDeleteTenant(Request request, int id) {
        return prepareDeleteTenantPage(request, id, false);
    }

    /**
     * Prepare the page for deletion of the tenant opened from within a tenant.
     *
     * @param request for the page.
     * @param id      of the tenant to be deleted.
     * @return page to delete the tenant with additional information, like
     *         error/new messages for the user to set up for deletion.
     */
    public Result prepareDeleteTenantDetails(Request request, int id) {
        return prepareDeleteTenantPage(request, id, true);
    }

    /**
     * Prepare the page for deletion of the tenant.
     *
     * @param request   for the page.
     * @param id        of the tenant to be deleted.
     * @param inDetails is opened from within a tenant
     * @return page to delete the tenant with additional information, like
     *         error/new messages for the user to set up for deletion.
     */
    public Result prepareDeleteTenantPage(Request request, int id, boolean inDetails) {
        play.api.mvc.Call redirectTo;
        if (inDetails) {
            redirectTo = routes.Tenants.editTenant(id);
        } else {
            redirectTo = routes.Tenants.index();
        }
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        boolean canDeleteTenants = (new DatabasePreferenceStore(ApplicationId.BANKING, user))
                .getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);

        final Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, id, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        if (!canDeleteTenants) {
            return redirect(redirectTo).flashing("error",
                    messages.at("tenants.error.noPermissionToDelete"));
        }

        List<String> deleteInfo = null;

        if (Branding.getBranding().doTenantsWithBank()) {
            deleteInfo = BankDeleteHandler.prepareDeleteQuestion(
                    BankSettings.findBanksForTenants(Collections.singletonList(tenant)), messages.lang().toLocale());
        } else {
            List<BankSettings> banks = BankSettings.findBanksForTenants(Collections.singletonList(tenant));
            if (!banks.isEmpty()) {
                StringBuilder bankNames = new StringBuilder();
                for (BankSettings bank : banks) {
                    if (!bankNames.isEmpty()) {
                        bankNames.append(", ");
                    }
                    bankNames.append(bank.getDisplayName());
                }
                return redirect(redirectTo).flashing("error", messages.at("tenants.delete.notempty",
                        tenant.getName(), banks.size(), bankNames));
            }

            List<User> users = TenantUtils.prepareDeleteCheckForEmptyUsers(tenant);
            if (!users.isEmpty()) {
                StringBuilder userNames = new StringBuilder();
                for (User u : users) {
                    if (!userNames.isEmpty()) {
                        userNames.append(", ");
                    }
                    userNames.append(u.getName());
                }
                return redirect(redirectTo).flashing("error", messages.at("tenants.delete.emptyusers",
                        tenant.getName(), users.size(), userNames));
            }
        }
        if (deleteInfo != null) {
            deleteInfo.addAll(TenantUtils.prepareDeleteQuestion(tenant, messages));
        } else {
            deleteInfo = TenantUtils.prepareDeleteQuestion(tenant, messages);
        }
        return ok(views.html.settings.tenantdeletequestion.render(tenant, deleteInfo, inDetails, request, messages));
    }

    /**
     * Delete the tenant
     *
     * @param request for the page.
     * @return redirect to the page of the tenants.
     */
    public CompletionStage<Result> deleteTenant(Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        boolean canDeleteTenants = (new DatabasePreferenceStore(ApplicationId.BANKING, user))
                .getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION);
        return CompletableFuture.supplyAsync(() -> {
            Messages messages = messagesApi.preferred(request);
            Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            int id = GeneralUtils.getSingleSelectionId(form.get().text);
            final Map<String, String> flashMap = new HashMap<>();
            Tenant tenant = checkPermission(request, id, flashMap);
            if (tenant == null) {
                return redirect(routes.Tenants.index()).flashing(flashMap);
            }
            if (!canDeleteTenants) {
                return redirect(routes.Tenants.index()).flashing("error",
                        messages.at("tenants.error.noPermissionToDelete"));
            }
            try {
                TenantUtils.deleteTenant(tenant, user);
                flashMap.put("success", messages.at("tenants.deleted"));
            } catch (Exception e) {
                BLLoggerPlay.error("Failed to delete tenant " + tenant.getName(), e);
                flashMap.put("error", messages.at("tenants.delete.failed", tenant.getName()));
            }
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }, executionContext.current());
    }

    /**
     * Bind a user to a tenant.
     *
     * @param request  the actual request.
     * @param tenantId for the tenants.
     * @return redirect to the tenant administration.
     */
    public Result addUser(Request request, int tenantId) {
        final Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }
        Form<TenantsUsersAddForm> form = formFactory.form(TenantsUsersAddForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            Messages messages = messagesApi.preferred(request);
            User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
            AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());

            User user = DB.find(User.class).where().eq("id", form.get().userId).eq("deleted", false).setMaxRows(1).findOne();
            if (user == null) {
                flashMap.put("error", messages.at("users.unknown"));
            } else {
                user.getTenants().add(tenant);
                boolean grantManagingPrivileges = !user.isAdmin() && form.get().isManagingUser && !user.getManagedTenants().contains(tenant);
                if (grantManagingPrivileges) {
                    user.getManagedTenants().add(tenant);
                }
                user.save();
                flashMap.put("success", messages.at("tenants.users.added.done", user.getName()));
                logger.logTenantAddedUser(operatingUser, user, tenant);
                if (grantManagingPrivileges) {
                    logger.logTenantGrantManagingUserPrivileges(operatingUser, user, tenant);
                }
            }
        }
        return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashMap);
    }

    /**
     * Unbind a user from a tenant, and remove permissions to administrate the
     * tenant.
     * 
     * @param request  for the unbind user.
     * @param tenantId of the tenant.
     * @return redirect to the page for the tenant administration.
     */
    public Result dropUser(Request request, int tenantId) {
        final Map<String, String> flashMap = new HashMap<>();
        Tenant tenant = checkPermission(request, tenantId, flashMap);
        if (tenant == null) {
            return redirect(routes.Tenants.index()).flashing(flashMap);
        }

        Messages messages = messagesApi.preferred(request);
        Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        List<Integer> ids = GeneralUtils.getSelectionIds(form.get().text);

        for (int userId : ids) {
            User user = User.getByIdForTenants(userId, Collections.singletonList(tenant), true);
            if (user == null) {
                Utils.addToFlash(flashMap, "error", messages.at("users.unknown"));
            } else if (user.getTenants().size() <= 1) {
                Utils.addToFlash(flashMap, "error",
                        messages.at("tenants.users.delete.noothertenants", user.getName()));
            } else if (hasBanksOfTenant(user, tenant)) {
                Utils.addToFlash(flashMap, "error",
                        messages.at("tenants.users.delete.hasbankoftenant", user.getName()));
            } else {
                user.getTenants().remove(tenant);
                user.getManagedTenants().remove(tenant);
                user.save();
                Utils.addToFlash(flashMap, "success",
                        messages.at("tenants.users.delete.done", user.getName()));
                User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
                (new AdminLogger(BLLoggerAdmin.getLogger())).logTenantDroppedUser(operatingUser, user, tenant);
            }
        }
        return redirect(routes.Tenants.editTenant(tenantId)).flashing(flashMap);
    }

    /**
     * Check whether a user could be unbind from a tenant. If the user has still
     * assigned banks to the tenant (even while the banks could be in another
     * tenant) the assignment to the tenant could not be removed.
     *
     * @param user   bound to the tenant.
     * @param tenant the tenant.
     * @return <code>true</code> if the user has bank permissions for the tenant.
     */
    private boolean hasBanksOfTenant(User user, Tenant tenant) {
        for (BankSettings s : BankSettings.findBanksForUser(user)) {
            if (s.getTenant().equals(tenant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read the text of a cell, if the row and the cell exist.
     *
     * @param sheet    the sheet.
     * @param rowIndex the index of the row.
     * @param column   the index of the column.
     * @return the text of the cell, or <code>null</code> if there is no such cell.
     */
    private static String getCellText(Sheet sheet, int rowIndex, int column) {
        Row row = sheet.getRow(rowIndex);
        Cell cell = row == null ? null : row.getCell(column);
        return cell == null ? null : cell.getStringCellValue();
    }

    /**
     * Close the writer of an export that was not completed and remove its file.
     *
     * @param writer  the writer, or <code>null</code> if the export was completed.
     * @param tmpFile the file of the export.
     */
    private static void discardExport(BufferedWriter writer, File tmpFile) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                BLLoggerPlay.warning("Could not close the export file", e);
            }
            tmpFile.delete();
        }
    }

    /**
     * Toggle the permission for a user for this tenant to be allowed to administrate the tenant.
     *
     * @param request  the actual request.
     * @param userId   for the user.
     * @param tenantId for the tenant.
     * @return redirect to the tenant administration.
     */
    public CompletionStage<Result> toggleUserPermission(Request request, int userId, int tenantId) {
        return toggleUserPermission(request, userId, tenantId, false);
    }


    /**
     * Toggle the permission for a user to administrate this tenant and it's user.
     *
     * @param request  the actual request.
     * @param userId   for the user.
     * @param tenantId for the tenant.
     * @return redirect to the tenant administration.
     */
    public CompletionStage<Result> toggleManagingUserPermission(Request request, int userId, int tenantId) {
        return toggleUserPermission(request, userId, tenantId, false);
    }

   /**
     * Toggle the permission for a user to administrate this tenant and it's user.
     *
     * @param request  the actual request.
     * @param userId   for the user.
     * @param tenantId for the tenant.
     * @param modal if present the user/tenant is opened from within a modal and not from the overview-page
     * @return redirect to the tenant administration.
     */
    private CompletionStage<Result> toggleUserPermission(Request request, int userId, int tenantId, boolean modal) {
        return CompletableFuture.supplyAsync(() -> {
            final Map<String, String> flashMap = new HashMap<>();
            Tenant tenant = checkPermission(request, tenantId, flashMap);
            if (tenant == null) {
                return redirect(routes.Tenants.index()).flashing(flashMap);
            }
            Messages messages = messagesApi.preferred(request);
            User operatingUser = User.getUser(request.attrs().get(Security.USERNAME));
            AdminLogger adminLogger = new AdminLogger(BLLoggerAdmin.getLogger());
            User user = User.getByIdForTenants(userId, Collections.singletonList(tenant), true);
            if (user == null) {
                flashMap.put("error", messages.at("users.unknown"));
            } else {
                if (user.getManagedTenants().contains(tenant)) {
                    if (tenant.getManagingUsers().size() > 1 || operatingUser.isAdmin()) {
                        user.getManagedTenants().remove(tenant);
                        user.save();
                        flashMap.put("success", messages.at("tenants.users.permission.removed", user.getName(), tenant.getName()));
                        adminLogger.logTenantRemoveManagingUserPrivileges(operatingUser, user, tenant);
                    } else {
                        // do not remove the last administrator from the tenant, since he/she can't access the tenant anymore.
                        flashMap.put("error", messages.at("tenants.users.permission.remove.nomoreadmins", user.getName(), tenant.getName()));
                    }
                } else {
                    user.getManagedTenants().add(tenant);
                    user.save();
                    flashMap.put("success", messages.at("tenants.users.permission.added", user.getName(), tenant.getName()));
                    adminLogger.logTenantGrantManagingUserPrivileges(operatingUser, user, tenant);
                }
            }
            if (modal) {
                SortingHandler sorting = new SortingHandler(operatingUser, Sorting.Table.TENANT_USERS);
                BankSettings bank = TenantForm.getBankForTenant(tenant);
                List<TenantUser> users = TenantForm.getUsersForTenant(tenant, bank, sorting);
                // info for the modal to add user to the tenant
                TenantForm form = new TenantForm();
                form.fill(tenant);
                Form<TenantsUsersAddForm> addForm = formFactory.form(TenantsUsersAddForm.class).fill(new TenantsUsersAddForm());
                if (flashMap.containsKey("error")) {
                    addForm = addForm.withGlobalError(flashMap.get("error"));
                }
                return ok(views.html.settings.tenantform.render(formFactory.form(TenantForm.class).fill(form), sorting, users,
                        SchedulerForm.getSelectableUsers(messages, bank), Boolean.valueOf(false), tenant.getId(), Integer.valueOf(userId), addForm, request, messages));
            }
            return redirect(routes.Tenants.editTenant(Integer.valueOf(tenantId))).flashing(flashMap);
        }, executionContext.current());
    }


    /**
     * Toggle the permission for a user for this tenant to be allowed to administrate the tenant,
     * but in the modal
     *
     * @param request  the actual request.
     * @param userId   for the user.
     * @param tenantId for the tenant.
     * @return redirect to the tenant administration.
     */
    public CompletionStage<Result> toggleTenantUserPermissionModal(Request request, int userId, int tenantId) {
        return toggleUserPermission(request, userId, tenantId, true);
    }


    /**
     * Move a bank to another tenant.
     * 
     * @param request  the actual request.
     * @param bankId   for the bank to move.
     * @param tenantId for the tenant.
     * @return redirect to the bank overview page.
     */
    public CompletionStage<Result> moveBankToTenant(Request request, int bankId, int tenantId) {
        Messages messages = messagesApi.preferred(request);
        return CompletableFuture.supplyAsync(() -> {
            Map<String, String> flashMap = new HashMap<String, String>();
            Tenant tenant = checkPermission(request, tenantId, flashMap);
            if (tenant == null) {
                return redirect(routes.Banks.index()).flashing(flashMap);
            }

            BankSettings bank = BankSettings.getById(bankId);
            User operator = User.getUser(request.attrs().get(Security.USERNAME));
            if (bank == null || bank.getTenant().equals(tenant) || !operator.getManageableTenants().contains(bank.getTenant())) {
                flashMap.put("error", "bank.error.noSuchBank");
            } else {
                TenantUtils.moveBankToTenant(bank, tenant, operator);
                return redirect(routes.Banks.index()).flashing("success",
                        messages.at("tenants.movedbank", bank.getDisplayName(), tenant.getName()));
            }
            return redirect(routes.Banks.index()).flashing(flashMap);
        }, executionContext.current());
    }

    /**
     * Create a csv-File with the main tenant informations (customer id, name,
     * number of users and the users assigned to the import plans of each type) and
     * return it to the user.
     *
     * @param request for the page.
     * @return the file.
     */
    public Result exportCustomer(Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        Messages messages = messagesApi.preferred(request);
        Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        String idsString = filterForm.get().text;
        List<Integer> ids = GeneralUtils.getSelectionIds(idsString);

        List<Tenant> tenants;
        if (ids.isEmpty()) {
            tenants = user.getManageableTenants();
        } else {
            tenants = Tenant.findByIds(ids, user, true);
        }

        Collator collator = Collator.getInstance(messagesApi.preferred(request).lang().toLocale());
        tenants.sort((Tenant tenant, Tenant other) -> collator.compare(tenant.getName(), other.getName()));

        File tmpFile = null;
        BufferedWriter writer = null;
        try {
            tmpFile = Util.createTempFile("tenant_export_customer", ".csv", true);
            OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile);
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            writer.write(messages.at("tenants.exportCustomer.header"));

            HashMap<Tenant, BankSettings> banks = new HashMap<>();
            HashMap<BankSettings, Map<SchedulerType, List<Scheduler>>> allScheduler = new HashMap<BankSettings, Map<SchedulerType, List<Scheduler>>>();
            Set<SchedulerType> types = new TreeSet<>();
            for (Tenant t : tenants) {
                BankSettings bank = TenantForm.getBankForTenant(t);
                if (bank.getBankId() == null) {
                    continue;
                }
                banks.put(t, bank);

                List<Scheduler> list = Scheduler.findByBank(bank);
                HashMap<SchedulerType, List<Scheduler>> map = new HashMap<>();
                for (Scheduler s : list) {
                    SchedulerType type = SchedulerType.getByClassname(s.getOrderOrFileType());
                    types.add(type);
                    List<Scheduler> l = map.computeIfAbsent(type, t2 -> new ArrayList<>());
                    l.add(s);
                }
                allScheduler.put(bank, map);
            }

            for (SchedulerType type : types) {
                writer.write(type.getLabel(messages));
                writer.write(';');
            }
            writer.newLine();
                
            for (Tenant t : tenants) {
                BankSettings bank = banks.get(t);
                if (bank == null) {
                    continue;
                }
                if (bank.getCustomerId() != null) {
                    writer.write(bank.getCustomerId());
                } else {
                    writer.write(NO_VALUE);
                }
                writer.write(';');
                writer.write(t.getName());
                writer.write(';');
                writer.write(String.valueOf(User.getNonLocalUserCountForTenant(t, false)));
                writer.write(';');
                for (SchedulerType type : types) {
                    List<Scheduler> list = allScheduler.get(bank).get(type);
                    if (list != null) {
                        boolean first = true;
                        for (Scheduler s : list) {
                            if (!first) {
                                writer.write(' ');
                            }
                            if (s.getLoginUser() == null) {
                                writer.write(messages.at("fetchschedule.userAssignedAutomatically"));
                            } else {
                                writer.write((s.getLoginUser() != null) ? s.getLoginUser().getName() : NO_VALUE);
                                writer.write(" (");
                                writer.write((s.getBankUser() != null) ? s.getBankUser().getDefaultUser() : NO_VALUE);
                                writer.write(")");
                            }
                            first = false;
                        }
                    }
                    writer.write(';');
                }
                writer.newLine();
            }
            writer.close();
            writer = null;
            return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values").withHeader(
                    "Content-Disposition",
                    GeneralUtils
                            .getFilenameAsHtmlAttachement(messages.at("tenants.exportCustomer.name") + ".csv"));
        } catch (IOException | GeneralSecurityException e) {
            final Map<String, String> flashMap = new HashMap<>();
            flashMap.put("error", messages.at("tenants.exportCustomer.fails"));
            BLLoggerPlay.warning("Exception occurred while exporting a customer", e);
            return redirect(routes.Tenants.index()).flashing(flashMap);
        } finally {
            discardExport(writer, tmpFile);
        }
    }

    /**
     * Create a csv-File with the main user informations (customer id, bank user,
     * state, web user, last login, whether the user is an administrator and whether
     * it has security keys) and return them to the user.
     *
     * @param request for the page.
     * @return the file.
     */
    public Result exportUser(Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        Messages messages = messagesApi.preferred(request);
        Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        String idsString = filterForm.get().text;
        List<Integer> ids = GeneralUtils.getSelectionIds(idsString);

        List<Tenant> tenants;
        if (ids.isEmpty()) {
            tenants = user.getManageableTenants();
        } else {
            tenants = Tenant.findByIds(ids, user, true);
        }

        Collator collator = Collator.getInstance(messagesApi.preferred(request).lang().toLocale());
        tenants.sort((Tenant tenant, Tenant other) -> collator.compare(tenant.getName(), other.getName()));

        File tmpFile = null;
        BufferedWriter writer = null;
        try {
            tmpFile = Util.createTempFile("tenant_export_user", ".csv", true);
            OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile);
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            writer.write(messages.at("tenants.exportUser.header"));
            writer.newLine();
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, messages.lang().locale());
            for (Tenant t : tenants) {
                BankSettings bank = TenantForm.getBankForTenant(t);
                if (bank.getBankId() == null) {
                    continue;
                }
                for (BankUser bu : BankUser.findForBankAndStates(bank, UserState.values())) {

                    if (bank.getCustomerId() != null) {
                        writer.write(bank.getCustomerId());
                    } else {
                        writer.write(NO_VALUE);
                    }
                    writer.write(';');
                    if (bu.getDefaultUser() != null) {
                        writer.write(bu.getDefaultUser());
                    } else {
                        writer.write(NO_VALUE);
                    }
                    writer.write(';');
                    if (bu.isDeactivated()) {
                        writer.write(BankingApiMessages.getString(messages.lang().locale(),
                                "GeneralMessages.bank.state.deactivated"));

                    } else {
                        writer.write(BankingApiMessages.getString(messages.lang().locale(),
                                "GeneralMessages.bank.state." + bu.getState().name()));
                    }
                    writer.write(';');
                    writer.write(bu.getUser().getName());
                    writer.write(';');
                    if (bu.getUser().getLastLogin() != null) {
                        writer.write(df.format(bu.getUser().getLastLogin()));
                    } else {
                        writer.write(NO_VALUE);
                    }
                    writer.write(';');
                    if (bu.getUser().isAdminOrTenantAdmin()) {
                        writer.write(SELECTED);
                    }
                    writer.write(';');
                    if (Yubikey.hasAnyKeys(bu.getUser())) {
                        writer.write(SELECTED);
                    }
                    writer.newLine();
                }
            }
            writer.close();
            writer = null;
            return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true).as("text/comma-separated-values").withHeader(
                    "Content-Disposition",
                    GeneralUtils
                            .getFilenameAsHtmlAttachement(messages.at("tenants.exportUser.name") + ".csv"));
        } catch (IOException | GeneralSecurityException e) {
            final Map<String, String> flashMap = new HashMap<>();
            flashMap.put("error", messages.at("tenants.exportUser.fails"));
            BLLoggerPlay.warning("Exception occurred while exporting a user", e);
            return redirect(routes.Tenants.index()).flashing(flashMap);
        } finally {
            discardExport(writer, tmpFile);
        }
    }

    /**
     * Change from administration of tenants to the tab with all users. But stay
     * inside the tenant perspective.
     * 
     * @param request  for the page.
     * @param tenantId the id of the tenant, for the perspective.
     * @return redirect to the page.
     */
    public Result switchToUserAdministration(Request request, Integer tenantId) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.USERS);
        if (filter.isFilterActive()) {
            filter.setFilterActive(false);
            filter.save();
        }
        return redirect(routes.Users.switchTenant(tenantId));
    }

    /**
     * Check the permissions to access the tenants administration settings for a
     * specified tenant.
     * 
     * @param request  for the filter
     * @param id       the id of the tenant
     * @param flashMap the storage of flash messages
     * @return the tenant
     */
    private Tenant checkPermission(Request request, int id, final Map<String, String> flashMap) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);

        Tenant tenant = Tenant.findById(Integer.valueOf(id));

        if (!user.isAdmin() && !user.getManagedTenants().contains(tenant)) {
            Utils.addToFlash(flashMap,"error",
                    BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
            return null;
        }
        return tenant;
    }

     /**
     * Load the parameters for the JavaScript 
     *
     * @param openModalNewTenantDirectly if present the new tenant modal is opened and not the overview
     * @return String with a base 64 encoded json Object String
     */
    public static String loadJsParameters(boolean openModalNewTenantDirectly) {
        ObjectNode resultJson = Json.newObject();
            resultJson.put("openNewTenantModalDirectly", openModalNewTenantDirectly);
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
}
