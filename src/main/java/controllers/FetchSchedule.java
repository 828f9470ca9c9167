/*
 * Serves the settings pages that list, create, edit, delete, trigger and reschedule fetch
 * schedules, and offers to create default schedules that banks still lack. Each action resolves
 * the logged-in user from the Security.USERNAME request attribute, reads or changes Scheduler
 * entities through Ebean, hands changes to the ClusterFetchScheduler owned by the instance, and
 * redirects with flash messages. Missing schedules come from getMissingSchedules, which derives
 * default scheduler types from each active, ready bank user's bank configuration and drops types
 * that already exist, lack fetch permission or were already claimed for the same bank.
 * createMissingSchedulesPage shows them as form entries keyed "<bankId>_<typeId>", and
 * createMissingSchedules recomputes the same list and creates only the selected keys. Sorting,
 * paging, the tenant filter and the text filter are stored per user by the small redirecting
 * actions, and index reads them back when it builds the list.
 */
package controllers;

import controllers.branding.Branding;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import controllers.util.FileExportPostProcessing;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.BankUserHtdInfo;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.SimpleTextFilter;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.AdvicePreScheduler;
import de.garvovio.banking.mt940.api.BkaPreScheduler;
import de.garvovio.banking.mt940.api.BkiPreScheduler;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.banking.mt940.api.DtiPreScheduler;
import de.garvovio.banking.mt940.api.StatementsPreScheduler;
import de.garvovio.banking.sepa.api.SepaNotificationPreScheduler;
import de.garvovio.banking.transfer.api.CustomerProtocolPreScheduler;
import de.garvovio.banking.transfer.api.FetchScheduler;
import de.garvovio.banking.transfer.api.HVZPreScheduler;
import de.garvovio.banking.transfer.api.NotificationSettings;
import de.garvovio.banking.transfer.api.PreScheduler;
import de.garvovio.persistence.DBType;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.CreateMissingSchedulesForm;
import models.SchedulerForm;
import models.SimpleTextForm;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.libs.ws.WSClient;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;
import views.html.banks.createMissingSchedules;
import views.html.settings.editfetchschedule;
import views.html.settings.fetchschedule;
import views.html.settings.newfetchschedule;

/**
 * Only authenticated requests reach these actions, as checked by AuthenticatorFor.Settings; each
 * instance builds its own ClusterFetchScheduler from the injected WSClient and routes every
 * scheduling change through it.
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public final class FetchSchedule extends Controller {

    /**
     * Binds each kind of schedule to a form id, a message key and the PreScheduler class whose
     * name a stored Scheduler keeps as its orderOrFileType; getByClassname maps that stored name
     * back. FREE has no class, so its class name is the empty string, and any stored name that
     * matches no constant is reported as FREE.
     */
    public enum SchedulerType {
        STATEMENTS("statements", "fetchschedule.statements", StatementsPreScheduler.class),
        ADVICES("advices", "fetchschedule.advice", AdvicePreScheduler.class),
        DTI("dti", "GeneralMessages.batchedTransactionFiles", DtiPreScheduler.class),
        BKA("bka", "GeneralMessages.pdfStatements", BkaPreScheduler.class),
        BKI("bki", "GeneralMessages.otherPdfDocuments", BkiPreScheduler.class),
        PROTOCOL("protocol", "GeneralMessages.customerProtocol", CustomerProtocolPreScheduler.class),
        SEPANOTIFICATIONS("sepanotifications", "fetchschedule.sepanotifications", SepaNotificationPreScheduler.class),
        HVZ("hvz", "fetchschedule.hvz", HVZPreScheduler.class),
        FREE("free", "fetchschedule.free", null);

        /**
         * Used as the select option value and as the second half of the "<bankId>_<id>" keys of
         * CreateMissingSchedulesForm.
         */
        private final String id;
        /**
         * Keys starting with "GeneralMessages." are looked up in BankingApiMessages, all others in
         * the Play messages.
         */
        private final String messageKey;
        /**
         * Null only for FREE; getClassName turns that null into an empty string.
         */
        private final Class<? extends PreScheduler> schedulerClass;

        SchedulerType(final String id, final String messageKey, final Class<? extends PreScheduler> schedulerClass) {
            this.id = id;
            this.messageKey = messageKey;
            this.schedulerClass = schedulerClass;
        }

        public String getId() {
            return id;
        }

        public String getLabel(Messages messages) {
            // Example: DTI's key "GeneralMessages.batchedTransactionFiles" is resolved by
            // BankingApiMessages for the locale of the request language, while ADVICES'
            // "fetchschedule.advice" goes through messages.at.
            if (messageKey.startsWith("GeneralMessages.")) {
                return BankingApiMessages.getString(messages.lang().locale(), messageKey);
            }
            return messages.at(messageKey);
        }

        public String getClassName() {
            // Returning "" for FREE keeps null out of the class-name comparisons in getByClassname
            // and out of setOrderOrFileType.
            if (schedulerClass != null) {
                return schedulerClass.getName();
            }
            return "";
        }

        public static SchedulerType getById(String id) {
            // Linear scan over the constants; an unknown or null id returns null, which
            // createDefaultSchedulerForSchedulerTypeId turns into an exception.
            for (SchedulerType scheduler : SchedulerType.values()) {
                if (scheduler.id.equals(id)) return scheduler;
            }
            return null;
        }

        public static SchedulerType getByClassname(String className) {
            // FREE's own empty class name also matches "", so both an empty name and any unknown
            // name end up as FREE.
            for (SchedulerType scheduler : SchedulerType.values()) {
                if (scheduler.getClassName().equals(className)) return scheduler;
            }
            return FREE;
        }
    }

    /**
     * Builds the (id, label) option pairs for the scheduler type select in enum order, leaving out
     * the types that must not be offered for new schedules.
     */
    public static Seq<Tuple2<String, String>> getSchedulers(Messages messages) {
        List<Tuple2<String, String>> result = new ArrayList<>();

        for (SchedulerType scheduler : SchedulerType.values()) {

            if (SchedulerType.BKA.equals(scheduler) && Branding.getBranding().hidePDFStatements()) {
                // Do not show this option if the branding hides PDF statements; it stays a valid option for
                // existing schedulers.
                continue;
            }

            if (SchedulerType.HVZ.equals(scheduler) && !HVZPreScheduler.canUseHVZPreScheduler()) {
                // Do not show it if the HVZ scheduler is not available.
                continue;
            }

            // FREE is the last constant, so the divider entry is placed just before the last
            // option.
            if (scheduler.getId().equals(SchedulerType.FREE.getId())) {
                result.add(Scala.Tuple("OPTION_DIVIDER", ""));
            }
            result.add(Scala.Tuple(scheduler.getId(), scheduler.getLabel(messages)));
        }

        return Scala.toSeq(result);
    }

    public static Seq<Tuple2<String, String>> getRepeatOptions(Messages messages) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        // Option values are the strings "true" and "false" so the form can bind them; true means
        // once a day, false means an interval.
        result.add(Scala.Tuple(String.valueOf(true), messages.at("fetchschedule.onceADay")));
        result.add(Scala.Tuple(String.valueOf(false), messages.at("fetchschedule.interval")));
        return Scala.toSeq(result);
    }

    public static Seq<Tuple2<String, String>> getExecutionTypeOptions(Messages messages) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        // "0" selects weekdays and "1" calendar days.
        result.add(Scala.Tuple(String.valueOf(0), messages.at("fetchschedule.weekdays")));
        result.add(Scala.Tuple(String.valueOf(1), messages.at("fetchschedule.calendardays")));
        return Scala.toSeq(result);
    }

    public static Seq<Tuple2<String, String>> getIntervals(Messages messages) {
        List<Tuple2<String, String>> result = new ArrayList<>();

        // Values are minutes throughout; 60 is shown with the hours label as "1" but still
        // submitted as 60.
        result.add(Scala.Tuple(String.valueOf(5), messages.at("fetchschedule.intervalMinutes", 5)));
        result.add(Scala.Tuple(String.valueOf(15), messages.at("fetchschedule.intervalMinutes", 15)));
        result.add(Scala.Tuple(String.valueOf(30), messages.at("fetchschedule.intervalMinutes", 30)));
        result.add(Scala.Tuple(String.valueOf(60), messages.at("fetchschedule.intervalHours", 1)));

        return Scala.toSeq(result);
    }

    public static String getOrderTypesString(Scheduler s) {
        // Joined with a bare comma, unlike getOrderOrFileTypesAsString, which uses ", ".
        return String.join(",", FetchScheduler.getOrderTypes(s));
    }
    
    /**
     * Rounds a fetch time to the nearest whole minute by adding 30 seconds and then zeroing
     * seconds and milliseconds.
     */
    public static Date nextFetchForSchedule(Date nextFetch){
    	// A null date and the epoch value 0 both count as no next fetch and yield null.
    	if((nextFetch != null)&&(nextFetch.getTime() != 0)){
    		Calendar c = Calendar.getInstance();
    		c.setTime(nextFetch);
    		// Example: 10:14:29.900 becomes 10:14:59.900 and then 10:14:00, while 10:14:30.000
    		// becomes 10:15:00.000 and then 10:15:00.
    		c.add(Calendar.SECOND, 30);
    		c.set(Calendar.SECOND, 0);
    		c.set(Calendar.MILLISECOND, 0);
    		return c.getTime();
    	}
    	return null;
    }

    // Utility methods for showing or disabling "Create missing default schedulers" option
    public static boolean hasMissingSchedules(final User user, final Tenant tenant) {
        // Admins and tenant admins are checked across the banks of their manageable tenants, or of
        // one tenant when one is given; other users only across their own bank users. A null
        // tenant widens the check to all manageable tenants.
        if (user.isAdminOrTenantAdmin()) {
            Integer tenantId = null;
            if (tenant != null) tenantId = tenant.getId();
            return !getMissingSchedulesForAdminOrTenantAdmin(user, tenantId).isEmpty();
        } else {
            return !getMissingSchedulesForUser(user).isEmpty();
        }
    }

    /**
     * Unlike hasMissingSchedules, this takes no tenant, so admins and tenant admins are always
     * checked across all manageable tenants.
     */
    public static boolean hasMissingSchedulesOfType(final User user, final Collection<FetchSchedule.SchedulerType> types) {
        Map<BankSettings, List<FetchSchedule.MissingSchedulerDetails>> result;
        if (user.isAdminOrTenantAdmin()) {
            result = FetchSchedule.getMissingSchedulesForAdminOrTenantAdmin(user, null);
        } else {
            result = FetchSchedule.getMissingSchedulesForUser(user);
        }

        // Counts the matching types in each bank's list and reports true as soon as one bank has
        // at least one, so the result means that any missing entry has a type contained in types.
        return result.values()
            .stream()
            .map(list -> list.stream()
                .map(msd -> msd.schedulerType)
                .filter(types::contains)
                .count())
            .anyMatch(x -> x > 0);
    }

    public static Map<BankSettings, List<MissingSchedulerDetails>> getMissingSchedulesForUser(final User user) {
        // Only the user restriction is applied, with no bank or tenant filter.
        return FetchSchedule.getMissingSchedules(user, null, null);
    }

    /**
     * Resolves the tenants in scope, gathers the bank ids of their banks and runs the search
     * without a user restriction, so bank users of every user of those banks are considered.
     */
    public static Map<BankSettings, List<MissingSchedulerDetails>> getMissingSchedulesForAdminOrTenantAdmin(final User adminOrTenantAdmin, final Integer onlyForTenantWithId) {
        List<Tenant> tenantsToInclude;
        if (onlyForTenantWithId != null) {
            // With a tenant id only that tenant is used, as looked up for this admin; without one,
            // every tenant the user may manage is included.
            tenantsToInclude = Collections.singletonList(Tenant.findById(onlyForTenantWithId, adminOrTenantAdmin, true));
        } else {
            tenantsToInclude = adminOrTenantAdmin.getManageableTenants();
        }

        List<Integer> bankIds = BankSettings.findBanksForTenants(tenantsToInclude)
            .stream()
            .map(BankSettings::getBankId)
            .collect(Collectors.toList());

        return FetchSchedule.getMissingSchedules(null, bankIds, null);
    }

    /**
     * Each argument is an optional filter that a null value skips, and the result maps each bank
     * to the default scheduler types it still lacks. For each type the entry keeps the first
     * qualifying bank user met in query order, and createMissingSchedules later uses that bank
     * user as the scheduler's login user.
     */
    public static Map<BankSettings, List<MissingSchedulerDetails>> getMissingSchedules(final User user, final List<Integer> bankIds, final Integer onlyForTenantWithId) {
        // Only bank users that are not deactivated and are in the READY state can receive default
        // schedules.
        ExpressionList<BankUser> bankUsersQuery = DB.find(BankUser.class)
                .where()
                .eq("deactivated", false)
                .eq("state", BankUser.UserState.READY);
        if (user != null) {
            bankUsersQuery = bankUsersQuery.eq("user", user);
        }

        // A null or empty list adds no bank restriction.
        if (bankIds != null && !bankIds.isEmpty()) {
            bankUsersQuery = bankUsersQuery.in("bank_id", bankIds);
        }

        if (onlyForTenantWithId != null) {
            // This lookup takes no operator, and an unknown id throws instead of returning an
            // empty result; createMissingSchedulesPage catches it and shows an error flash.
            Tenant tenant = Tenant.findById(onlyForTenantWithId);
            if (tenant == null) {
                throw new RuntimeException("Failed to load missing schedules for tenant with id " + onlyForTenantWithId + ": tenant not found!");
            }
            bankUsersQuery = bankUsersQuery.eq("bank.tenant", tenant);
        }

        List<BankUser> activeReadyBankUsers = bankUsersQuery.findList();

        // Besides being the result, this map serves the de-duplication step below, so it has to be
        // filled while iterating.
        Map<BankSettings, List<MissingSchedulerDetails>> missingSchedulerTypesPerBank = new HashMap<>();

        for (BankUser bankUser : activeReadyBankUsers) {
            // only auto-create fetch schedulers for bank users with HTD already loaded
            BankUserHtdInfo htdInfo = BankUserHtdInfo.findForBankUser(bankUser);
            // Bank users with no HTD info record are skipped entirely, so none of their default
            // types are proposed.
            if (htdInfo == null) {
                continue;
            }

            BankSettings bank = bankUser.getBank();

            // Collect all default schedulers for bank
            List<MissingSchedulerDetails> schedulersToCreate = getDefaultSchedulers(bankUser);
            // filter out scheduler types already existing
            schedulersToCreate = schedulersToCreate.stream()
                    .filter(s -> !schedulerOfTypeExists(bankUser.getBank(), s))
                    .collect(Collectors.toList());
            // filter out those of which the user does not have permission to fetch order/file types
            schedulersToCreate = schedulersToCreate.stream()
                    .filter(s -> s.getOrderOrFileTypes().stream()
                            .map(o -> Util.hasFetchPermission(bankUser, o))
                            .reduce((p1, p2) -> p1 || p2).orElse(false))
                    .collect(Collectors.toList());

            // filter out those which we will create in the meantime, possibly for another bank user
            if (missingSchedulerTypesPerBank.containsKey(bank)) {
                // Builds the set of types already claimed for this bank and drops those from this
                // bank user's candidates. Example: if bank users A and B of the same bank both
                // qualify for STATEMENTS, whichever comes first in the query result claims it and
                // the other's entry is dropped.
                schedulersToCreate = schedulersToCreate.stream().filter(
                        m -> !missingSchedulerTypesPerBank.get(bank)
                                .stream()
                                .map(MissingSchedulerDetails::getSchedulerType)
                                .collect(Collectors.toSet())
                                .contains(m.schedulerType))
                        .collect(Collectors.toList());
            }

            // A bank gets a key only when it has at least one missing type, so an empty map means
            // nothing is missing, which callers test with isEmpty.
            if (!schedulersToCreate.isEmpty()) {
                if (!missingSchedulerTypesPerBank.containsKey(bank)) {
                    missingSchedulerTypesPerBank.put(bank, new ArrayList<>());
                }

                missingSchedulerTypesPerBank.get(bank).addAll(schedulersToCreate);
            }
        }

        return missingSchedulerTypesPerBank;
    }

    public static boolean schedulerOfTypeExists(final BankSettings forBank, final MissingSchedulerDetails missingSchedulerDetails) {
        // Checks existence using the type and order/file types recorded in the details object.
        return FetchSchedule.schedulerOfTypeExists(forBank, missingSchedulerDetails.getSchedulerType(), missingSchedulerDetails.getOrderOrFileTypes());
    }

    /**
     * Counts this bank's schedulers whose orderOrFileType equals either the type's PreScheduler
     * class name or one of the given raw order/file types, so a scheduler stored directly for one
     * of those types also counts as existing.
     */
    public static boolean schedulerOfTypeExists(final BankSettings forBank, final SchedulerType schedulerType, final Collection<String> orderOrFileTypes) {
        return DB.find(Scheduler.class).where()
                .eq("bank", forBank)
                .or(Expr.eq("orderOrFileType", schedulerType.schedulerClass.getName()), Expr.in("orderOrFileType", orderOrFileTypes))
                .findCount() > 0;
    }

    /**
     * Derives the default scheduler types of a bank from its CMBank and NotificationSettings
     * configuration. For each type the fetch types of the active flags are gathered into a set,
     * and the type is added only when that set is not empty; the order of the result is ADVICES,
     * STATEMENTS, DTI, SEPANOTIFICATIONS, BKA and then BKI. PROTOCOL, HVZ and FREE are never
     * proposed as defaults.
     */
    private static List<MissingSchedulerDetails> getDefaultSchedulers(final BankUser bankUser) {
        BankSettings bank = bankUser.getBank();
        CMBank cmBank = CMBank.get(bank);
        NotificationSettings notificationsHandler = NotificationSettings.getForBank(bank);

        List<MissingSchedulerDetails> toReturn = new ArrayList<>();

        // Using a set means that advice and credit advice configured with the same fetch type give
        // a single order type, not two.
        Set<String> advicesOrderTypes = new HashSet<>();
        if (cmBank.isAdviceFetchActivated()) {
            advicesOrderTypes.add(cmBank.getAdviceFetchType());
        }
        if (cmBank.isCreditAdviceFetchActivated()) {
            advicesOrderTypes.add(cmBank.getCreditAdviceFetchType());
        }
        if (!advicesOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.ADVICES, advicesOrderTypes));
        }

        Set<String> statementsOrderTypes = new HashSet<>();
        if (cmBank.isStatementFetchActivated()) {
            statementsOrderTypes.add(cmBank.getStatementFetchType());
        }
        if (!statementsOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.STATEMENTS, statementsOrderTypes));
        }

        Set<String> dtiOrderTypes = new HashSet<>();
        if (cmBank.isC54FetchActivated()) {
            dtiOrderTypes.add(cmBank.getC54FetchType());
        }
        if (!dtiOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.DTI, dtiOrderTypes));
        }

        // Up to five notification fetch types can end up under the one SEPANOTIFICATIONS entry,
        // one for each active notification flag.
        Set<String> notificationsOrderTypes = new HashSet<>();
        if (notificationsHandler.fetchCreditNotifications()) {
            notificationsOrderTypes.add(notificationsHandler.getFetchTypeForCreditNotifications());
        }
        if (notificationsHandler.fetchInstantNotifications()) {
            notificationsOrderTypes.add(notificationsHandler.getFetchTypeForInstantNotifications());
        }
        if (notificationsHandler.fetchDebitNotifications()) {
            notificationsOrderTypes.add(notificationsHandler.getFetchTypeForDebitNotifications());
        }
        if (notificationsHandler.fetchCallbackNotifications()) {
            notificationsOrderTypes.add(notificationsHandler.getFetchTypeForCallbackNotifications());
        }
        if (notificationsHandler.fetchForeignNotifications()) {
            notificationsOrderTypes.add(notificationsHandler.getFetchTypeForForeignNotifications());
        }
        if (!notificationsOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.SEPANOTIFICATIONS, notificationsOrderTypes));
        }

        Set<String> bkaOrderTypes = new HashSet<>();
        if (cmBank.isBkaFetchActivated()) {
            bkaOrderTypes.add(cmBank.getBkaFetchType());
        }
        if (!bkaOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.BKA, bkaOrderTypes));
        }

        Set<String> bkiOrderTypes = new HashSet<>();
        if (cmBank.isBkiFetchActivated()) {
            bkiOrderTypes.add(cmBank.getBkiFetchType());
        }
        if (!bkiOrderTypes.isEmpty()) {
            toReturn.add(new MissingSchedulerDetails(bankUser, SchedulerType.BKI, bkiOrderTypes));
        }

        return toReturn;
    }

    /**
     * Builds, saves and schedules one default Scheduler for the bank user's bank and user, typed
     * by the PreScheduler class of the given type id. An unknown type id or frequency name throws
     * a RuntimeException; createMissingSchedules catches it for that one entry and keeps going
     * with the rest.
     */
    private void createDefaultSchedulerForSchedulerTypeId(final User operator, final BankUser bankUser, final String schedulerTypeId, final String frequencyType) {
        SchedulerType type = SchedulerType.getById(schedulerTypeId);
        if (type == null) {
            throw new RuntimeException("Unknown scheduler type id '" + schedulerTypeId + "'!");
        }

        CreateMissingSchedulesForm.Frequency frequency;
        try {
            // The frequency arrives as the enum constant name that createMissingSchedulesPage put
            // into the form through Frequency.name().
            frequency = CreateMissingSchedulesForm.Frequency.valueOf(frequencyType);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Unknown scheduler frequency type '" + frequencyType + "'!", e);
        }

        Scheduler scheduler = new Scheduler();
        scheduler.setBank(bankUser.getBank());
        scheduler.setLoginUser(bankUser.getUser());
        scheduler.setOrderOrFileType(type.getClassName());

        // Only these three frequencies set timing fields; any other value leaves them at whatever
        // a new Scheduler holds.
        switch (frequency) {
            case FREQUENCY_HOURLY:
                // Monday to Friday, from 06:00am to 05:59pm
                scheduler.setYear("-");
                scheduler.setDays("2-6");
                scheduler.setHour("6-17");
                // The hourly case sets no minute field, unlike the daily and monthly cases, which
                // set it to "00".
                scheduler.setInterval(Scheduler.Interval.HOURLY);
                break;
            case FREQUENCY_DAILY:
                // Monday to Friday, at 06:00am
                scheduler.setYear("-");
                scheduler.setDays("2-6");
                scheduler.setHour("6");
                scheduler.setMinute("00");
                scheduler.setInterval(Scheduler.Interval.NONE);
                break;
            case FREQUENCY_MONTHLY:
                // 1st day of every month, at 06:00am
                scheduler.setYear("-");
                // Only the monthly case sets a month range; the other cases leave the month field
                // at its initial value.
                scheduler.setMonth("0-11");
                scheduler.setDays("1");
                scheduler.setHour("6");
                scheduler.setMinute("00");
                scheduler.setInterval(Scheduler.Interval.NONE);
                break;
            default:
                break;
        }

        // Saving comes before the log entries and the cluster update, so a failing save leaves
        // neither an admin log entry nor a scheduled job.
        scheduler.save();

        BLLoggerPlay.info("Created the default '" + schedulerTypeId + "' fetch schedule for bank user '" + bankUser.getDefaultUser() + "' and bank id " + bankUser.getBank().getBankId() + ".");
        new AdminLogger(BLLoggerAdmin.getLogger()).logSchedulerCreated(operator, scheduler);
        // Hands the saved scheduler to the cluster scheduler, the same step that checkScheduler
        // performs after manual creation and updates.
        clusterFetchScheduler.updateScheduler(scheduler);
    }

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;
    /**
     * Built in the constructor from the WSClient rather than injected, so each controller instance
     * has its own.
     */
    private final ClusterFetchScheduler clusterFetchScheduler;
    private final ClassLoaderExecutionContext executionContext;

    @Inject
    public FetchSchedule(final FormFactory formFactory, final MessagesApi messagesApi,
                         final ClassLoaderExecutionContext executionContext, final WSClient wsClient) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
        this.clusterFetchScheduler = new ClusterFetchScheduler(wsClient);
    }

    /**
     * Renders the schedule list: picks the base query by role, applies the stored tenant filter,
     * text filter and sorting, loads the rows and builds the next-fetch times through the cluster
     * scheduler.
     */
    public Result index(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);
        final SortingHandler sort = new SortingHandler(user, Sorting.Table.SCHEDULER);

        final Query<Scheduler> query;
        if (user.isAdmin()) {
            query = Scheduler.queryAll();
        } else if (user.isTenantAdmin()) {
            // Tenant admins see schedulers of banks where they are a bank user, or of banks whose
            // tenant they manage.
            Expression ex = Expr.in("bank.users.user", new Object[] { user });
            Expression ex2 = Expr.eq("bank.tenant.managingUsers", user);
            query = DB.find(Scheduler.class).where().or(ex,ex2).query();
        } else {
            query = Scheduler.findForBanksOfUser(user);
        }

        Tenant tenant = null;
        try {
            // The "TENANT" property is written by index_tenant; its default "-1" and any value of
            // zero or less mean no tenant filter, and a value that is not a number is ignored by
            // the catch below.
            int tenantId = Integer.parseInt(sort.getProperty("TENANT", "-1"));
            if (tenantId > 0) {
                tenant = Tenant.findById(tenantId, user, true);
                // If the lookup returns null, no tenant restriction is added and the view receives
                // a null tenant.
                if (tenant != null) {
                    query.where().eq("bank.tenant", tenant);
                }
            }
        } catch (NumberFormatException ignore) { }

        final SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.SCHEDULER);
        // The form is filled with the stored text even when the filter is inactive, so the field
        // keeps the last entered text.
        final Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).fill(new SimpleTextForm(filter.getFilterText()));
        String filterText = filter.isFilterActive() ? filter.getFilterText() : null;
        if (filter.isFilterActive()) {
            query.where().add(Scheduler.getFilterExpression(filter.getFilterText()));
        }

        sort.computeForQuery(query);

        final List<Scheduler> list;
        final Map<Scheduler, Date> nextScheduleMap;
        // Column 5 is the next fetch time, which exists only in the map from the cluster scheduler
        // and not in the database; therefore all matching rows are loaded and sorted and paged in
        // memory.
        if (sort.getSortingColumn() == 5) {
            // special handling for sorting by next fetch: sorted in memory using the next schedule map
            List<Scheduler> tmp = query.findList();
            nextScheduleMap = clusterFetchScheduler.buildNextScheduleMap(tmp);
            list = sortByNextFetch(tmp, nextScheduleMap, sort.isSortingAscending(), sort.getPageNumber(), sort.getPageSize());
        } else {
            String sortString = null;
            // Maps the sort column index to an order clause; column 2 and any other index have no
            // case, so no explicit order is added here.
            switch (sort.getSortingColumn()) {
                case 0:
                    sortString = sort.isSortingAscending() ? "bank.displayName asc, orderOrFileType asc" : "bank.displayName desc, orderOrFileType desc";
                    break;
                case 1:
                    sortString = sort.isSortingAscending() ? "interval asc" : "interval desc";
                    break;
                case 3:
                    sortString = sort.isSortingAscending() ? "loginUser.name asc" : "loginUser.name desc";
                    break;
                case 4:
                    sortString = sort.isSortingAscending() ? "lastFetch asc" : "lastFetch desc";
                    // PostgreSQL places NULLs after all other values in ascending order; adding
                    // NULLS FIRST for ascending and NULLS LAST for descending makes never-fetched
                    // schedulers sort as the oldest ones. Other database types get the plain
                    // clause.
                    if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
                        sortString += sort.isSortingAscending() ? " NULLS FIRST" : " NULLS LAST";
                    }
                    break;
                case 6:
                    sortString = sort.isSortingAscending() ? "bank.customerId asc" : "bank.customerId desc";
                    break;
                case 7:
                    sortString = sort.isSortingAscending() ? "bank.tenant.name asc" : "bank.tenant.name desc";
                    break;
            }
            if (sortString != null) {
                query.order(sortString);
            }
            try {
                list = query.findList();
            } catch (final PersistenceException e) {
                // A PersistenceException while loading is handed to handleLoadOverviewFailed
                // together with the table and the route of this page.
                return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.SCHEDULER, routes.FetchSchedule.index());
            }

            // Next-fetch times are computed only for the rows loaded by this query.
            nextScheduleMap = clusterFetchScheduler.buildNextScheduleMap(list);
        }

        FetchScheduler.QueueStatistics queueStatistics = null;
        if (user.isAdmin()) {
            // Queue statistics are gathered only for full admins; for everyone else the view
            // receives null.
            queueStatistics = clusterFetchScheduler.getFetchSchedulerQueueStatistics();
        }

        return ok(fetchschedule.render(
                list, nextScheduleMap, sort, tenant, filterForm, filterText, queueStatistics, request, messagesApi.preferred(request)));
    }

    /**
     * Sorts the list in place by next fetch time and then cuts out one page. Schedulers without an
     * entry in the map count as the epoch, so they come first in ascending and last in descending
     * order.
     */
    private List<Scheduler> sortByNextFetch(final List<Scheduler> list, final Map<Scheduler, Date> map, final boolean asc, final int page, final int pageSize) {
        final Comparator<Scheduler> comp = Comparator.comparing(scheduler -> {
                final Date d = map.get(scheduler);
                return Objects.requireNonNullElseGet(d, () -> new Date(0));
        });

        if (asc) {
            list.sort(comp);
        } else {
            list.sort(comp.reversed());
        }

        // The page is zero-based. Example: 45 schedulers with page size 20 and page 2 give start
        // index 40 and end index min(60, 45) = 45, so five rows; a list no longer than one page is
        // returned whole whatever the page number.
        if (list.size() > pageSize) {
            final int startIndex = page * pageSize;
            return list.subList(startIndex, Math.min((startIndex + pageSize), list.size()));
        }
        return list;
    }

    public Result indexSort(final Http.Request request, final int sort, final boolean asc) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores column and direction for this user; index reads them back after the redirect.
        new SortingHandler(user, Sorting.Table.SCHEDULER).updateSort(sort, asc);
        return redirect(routes.FetchSchedule.index());
    }

    /**
     * @param request Http request
     * @param tenantId tenant id; <= 0 = no filter
     * @return redirect to index
     */
    public Result index_tenant(final Http.Request request, final int tenantId) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Zero or a negative id stores null, which index reads back as "-1", meaning no tenant
        // filter.
        new SortingHandler(user, Sorting.Table.SCHEDULER).setProperty("TENANT", tenantId > 0 ? String.valueOf(tenantId) : null);

        return redirect(routes.FetchSchedule.index());
    }

    public Result indexPageSize(final Http.Request request, final int page, final int pageSize) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores page and page size for this user, to be applied on the redirected index request.
        new SortingHandler(user, Sorting.Table.SCHEDULER).updatePage(page, pageSize);
        return redirect(routes.FetchSchedule.index());
    }

    public Result newSchedulerForm(final Http.Request request) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final SchedulerForm schedulerForm = new SchedulerForm();
        // loadDefaults fills in the initial values for this user before the form is rendered.
        schedulerForm.loadDefaults(user);
        return ok(newfetchschedule.render(formFactory.form(SchedulerForm.class).fill(schedulerForm), request, messagesApi.preferred(request)));
    }

    public Result newScheduler(final Http.Request req) {
        final Messages messages = messagesApi.preferred(req);
        final User operator = User.getUser(req.attrs().get(Security.USERNAME));
        final Scheduler scheduler = new Scheduler();
        Form<SchedulerForm> form = formFactory.form(SchedulerForm.class).bindFromRequest(req);
        // Binding errors skip validate; validate receives the still empty Scheduler and returns
        // the form, possibly with errors added.
        if (!form.hasErrors()) {
            form = form.get().validate(form, scheduler, messages, operator);
        }
        if (form.hasErrors()) {
            // The invalid form is shown again with status 200 instead of a redirect, so the
            // entered values and errors stay visible.
            return ok(newfetchschedule.render(form, req, messages));
        }

        // The scheduler receives its values only inside validate, and it is saved before logging
        // and before checkScheduler hands it to the cluster scheduler.
        scheduler.save();

        new AdminLogger(BLLoggerAdmin.getLogger()).logSchedulerCreated(operator, scheduler);

        final Map<String, String> flashMap = new HashMap<>();
        checkScheduler(scheduler, flashMap, messages, operator);
        // Errors from checkScheduler suppress the success message, while permission warnings can
        // appear next to it.
        if (!Utils.hasErrorFlash(flashMap)) {
            flashMap.put("success", messages.at("fetchschedule.created"));
        }

        return redirect(routes.FetchSchedule.index()).flashing(flashMap);
    }

    public Result edit(final Http.Request request, final int id) {
        return editFetchSchedule(request, id, false);
    }

    public Result editMode(final Http.Request request, final int id) {
        return editFetchSchedule(request, id, true);
    }

    /**
     * edit and editMode both end here and differ only in the inEditMode flag passed to the view; a
     * missing scheduler or one the user may not edit leads back to the list with a warning.
     */
    public Result editFetchSchedule(final Http.Request request, final int schedulerId, final boolean inEditMode) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));

        final Scheduler scheduler = Scheduler.findById(schedulerId);
        if (scheduler == null) {
            return redirect(routes.FetchSchedule.index()).flashing("warning", messages.at("fetchschedule.notfound"));
        }
        if (!scheduler.canBeEditedBy(user)) {
            return redirect(routes.FetchSchedule.index()).flashing("warning", messages.at("fetchschedule.nopermission"));
        }

        return ok(editfetchschedule.render(
                formFactory.form(SchedulerForm.class).fill(new SchedulerForm(user, scheduler)),
                schedulerId, inEditMode, request, messages));
    }

    public Result update(final Http.Request req, final int id) {
        final Messages messages = messagesApi.preferred(req);
        new AdminLogger(BLLoggerAdmin.getLogger());
        final User operator = User.getUser(req.attrs().get(Security.USERNAME));

        Scheduler scheduler = DB.find(Scheduler.class, id);
        if (scheduler == null) {
            return redirect(routes.FetchSchedule.index()).flashing("error", messages.at("fetchschedule.notfound"));
        }

        // Read before validation, because validate writes the form values into this entity and the
        // bank user may change; the old value is needed to log that change.
        final BankUser oldBankUser = scheduler.getBankUser();

        Form<SchedulerForm> form = formFactory.form(SchedulerForm.class).bindFromRequest(req);
        if (!form.hasErrors()) {
            form = form.get().validate(form, scheduler, messages, operator);
        }
        if (form.hasErrors()) {
            // The form is shown again in edit mode, so the entered values are not lost.
            return ok(editfetchschedule.render(form, id, true, req, messages));
        }

        scheduler.save();
        final Map<String, String> flashMap = new HashMap<>();
        checkScheduler(scheduler, flashMap, messages, operator);

        if (!Utils.hasErrorFlash(flashMap)) {
            Utils.addToFlash(flashMap, "success", messages.at("fetchschedule.updated"));
            final BankUser newBankUser = scheduler.getBankUser();
            // Objects.equals handles null on either side; null before and after counts as
            // unchanged, so nothing is logged.
            final boolean bankUserChanged = !Objects.equals(oldBankUser, newBankUser);
            if (bankUserChanged) {
                new AdminLogger(BLLoggerAdmin.getLogger()).logSchedulerChangedBankUser(operator, scheduler,
                        oldBankUser == null ? null : oldBankUser.getUser(),
                        newBankUser == null ? null : newBankUser.getUser());
            }
        }
        // After an update the user returns to the edit page of this scheduler, not to the list.
        return redirect(routes.FetchSchedule.edit(id)).flashing(flashMap);
    }

    public Result delete(final Http.Request request) {
        return deleteSchedules(request, null);
    }

    /**
     * @param request Http request
     * @param id scheduler id
     * @return redirect to index
     */
    public Result deleteSchedule(final Http.Request request, final Integer id) {
        return deleteSchedules(request, id);
    }

    /**
     * A given id deletes one scheduler; without one the selected ids come from the text field of a
     * SimpleTextForm and are parsed by GeneralUtils.getSelectionIds.
     */
    public Result deleteSchedules(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);

        final String idsString;
        if (id != null) {
            idsString = id.toString();
        } else {
            idsString = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        }

        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        int countSuccess = 0;
        int countFailed = 0;
        final List<Scheduler> idsToRemove = new ArrayList<>();

        final AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
        for (int i : GeneralUtils.getSelectionIds(idsString)) {
            final Scheduler scheduler = Scheduler.findById(i);
            // Ids with no scheduler are counted neither as deleted nor as failed.
            if (scheduler != null) {
                if (scheduler.canBeEditedBy(user)) {
                    idsToRemove.add(scheduler);
                    // The deletion is logged when the scheduler is collected, before the cluster
                    // scheduler removes the batch.
                    logger.logSchedulerDeleted(user, scheduler);
                    countSuccess++;
                } else {
                    countFailed++;
                }
            }
        }

        if (!idsToRemove.isEmpty()) {
            // All permitted schedulers are passed to the cluster scheduler in one call, which
            // carries out the removal.
            clusterFetchScheduler.remove(idsToRemove);
        }

        final Map<String, String> flashMap = new HashMap<>();
        if (countSuccess > 0) {
            flashMap.put("success", messages.at("fetchschedule.success.deleted", countSuccess));
        }
        if (countFailed > 0) {
            flashMap.put("warning", messages.at("fetchschedule.error.cannotDelete", countFailed));
        }
        return redirect(routes.FetchSchedule.index()).flashing(flashMap);
    }

    public CompletionStage<Result> fetch(final Http.Request request) {
        return fetchSchedules(request, null);
    }

    /**
     * @param request Http request
     * @param id scheduler id
     * @return redirect to the edit page of the scheduler
     */
    public CompletionStage<Result> fetchSchedule(final Http.Request request, final Integer id) {
        return fetchSchedules(request, id);
    }

    /**
     * The ids are read on the request thread, so the asynchronous task only captures the id
     * string, the messages and the id.
     */
    public CompletionStage<Result> fetchSchedules(final Http.Request request, final Integer id) {
        final Messages messages = messagesApi.preferred(request);

        final String idsString;
        if (id != null) {
            idsString = id.toString();
        } else {
            idsString = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
        }

        // Runs on the execution context current at this point; fetchNow returns the flash messages
        // for the redirect.
        return CompletableFuture.supplyAsync(() -> {
            List<Integer> ids = GeneralUtils.getSelectionIds(idsString);
            final Map<String, String> flashMap = clusterFetchScheduler.fetchNow(ids, messages);
            // A single id returns to that scheduler's edit page, a selection returns to the list.
            if (id != null) {
                return redirect(routes.FetchSchedule.edit(id)).flashing(flashMap);
            } else {
                return redirect(routes.FetchSchedule.index()).flashing(flashMap);
            }
        }, executionContext.current());
    }

    public Result reschedule(final Http.Request request, final int schedulerId) {
        final Messages messages = messagesApi.preferred(request);
        final User operator = User.getUser(request.attrs().get(Security.USERNAME));
        final Scheduler scheduler = Scheduler.findById(schedulerId);
        if (scheduler == null) {
            return redirect(routes.FetchSchedule.index()).flashing("warning", messages.at("fetchschedule.notfound"));
        }
        if (!scheduler.canBeEditedBy(operator)) {
            return redirect(routes.FetchSchedule.index()).flashing("warning", messages.at("fetchschedule.nopermission"));
        }

        final Map<String, String> flashMap = new HashMap<>();

        // Without an active bank user to assign, the scheduler is neither checked nor updated, and
        // the no-user error is shown instead.
        if (FetchScheduler.assignActiveBankUser(scheduler) == null) {
            flashMap.put("error", messages.at("fetchschedule.fetchfailed", messages.at("fetchschedule.warning.notFetched.noUser")));
        } else {
            // checkScheduler hands the scheduler to the cluster scheduler, which is what the
            // rescheduling consists of here.
            checkScheduler(scheduler, flashMap, messages, operator);
            if (!Utils.hasErrorFlash(flashMap)) {
                flashMap.put("success", messages.at("fetchschedule.rescheduled"));
            }
        }

        return redirect(routes.FetchSchedule.index()).flashing(flashMap);
    }

    public Result getExampleExportDir(final String pattern) {
        // Both failure cases answer with a plain marker text: "noPattern" for a null or empty
        // pattern and "incorrectPattern" when substitution throws.
        if (pattern == null || pattern.isEmpty()) {
            return badRequest("noPattern");
        }
        try {
            // Applies the pattern to the example data of FileExportPostProcessing and returns the
            // resulting text.
            return ok(FileExportPostProcessing.getExample().substitute(pattern));
        } catch (final Exception e) {
            return badRequest("incorrectPattern");
        }
    }

    public Result index_filter(final Http.Request request, final boolean active) {
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final SimpleTextFilter filter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.SCHEDULER);

        // Activating with non-empty text stores and enables the filter, activating with empty text
        // clears and disables it, and deactivating only disables it while keeping the stored text
        // for the form.
        if (active) {
            final Form<SimpleTextForm> filterForm = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
            final String filterText = filterForm.get().text;

            if (filterText != null && !filterText.isEmpty()) {
                filter.setFilterText(filterText);
                filter.setFilterActive(true);
            } else {
                filter.setFilterText(null);
                filter.setFilterActive(false);
            }
        } else {
            filter.setFilterActive(false);
        }

        filter.save();

        return redirect(routes.FetchSchedule.index());
    }

    public Result resetSchedulers(final Http.Request request) {
        final Map<String, String> flashMap = new HashMap<>(1);
        try {
            // An InterruptedException from the reset leads to a localized error flash.
            FetchScheduler.reset();
            flashMap.put("success", "fetchschedule.reset.done");
        } catch (final InterruptedException e) {
            BLLoggerPlay.error("Failed to reset schedulers!", e);
            flashMap.put("error", messagesApi.preferred(request).at("fetchschedule.reset.error"));
        }
        return redirect(routes.FetchSchedule.index()).flashing(flashMap);
    }

    public Result adjustAssignedUsers(final Http.Request request, final Integer tenantId) {
        final Messages messages = messagesApi.preferred(request);
        final User operator = User.getUser(request.attrs().get(Security.USERNAME));

        final Map<String, String> flashMap = new HashMap<>();

        // The admin or tenant admin permission is checked here; adjustUsers itself does no such
        // check.
        if (operator.isAdminOrTenantAdmin()) {

            try {
                int nChanged = this.adjustUsers(operator, tenantId);
                // No changes give an info flash, otherwise success; both use the same message with
                // the count.
                String flashKey = nChanged == 0 ? "info" : "success";

                flashMap.put(flashKey, messages.at("fetchschedule.adjustUsers.done.success", nChanged));
            } catch (final Exception e) {
                BLLoggerPlay.error("Failed to adjust assigned users for schedulers!", e);
                flashMap.put("error", messages.at("fetchschedule.adjustUsers.done.error"));
            }
        } else {
            flashMap.put("warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
        }
        return redirect(routes.FetchSchedule.index()).flashing(flashMap);
    }

    /**
     * Finds schedulers whose assigned login user can no longer fetch for them, clears that user
     * and lets FetchScheduler choose an active bank user. A scheduler is changed when its bank
     * user is missing or deactivated, is not ready after an HTD refresh, or has fetch permission
     * for none of its order types. The returned count is the number of schedulers whose user was
     * cleared, whether or not a new user was found.
     */
    private int adjustUsers(final User adminUser, final Integer tenantId) {
        List<Scheduler> schedulersToCheck;

        // Without a tenant id the scope depends on the role: admins get all schedulers, tenant
        // admins those of the tenants they manage.
        if (tenantId == null) {
            if (adminUser.isAdmin()) {
                // administrator: all schedulers
                schedulersToCheck = Scheduler.findAll();
            } else {
                // TenantAdmin: all schedulers of all tenants managed by this user
                schedulersToCheck = Scheduler.findForManagedTenants(adminUser).findList();
            }
        } else {
            // Tenant: all schedulers of the tenant
            final Tenant tenant = Tenant.findById(tenantId, adminUser, true);
            if (tenant == null) {
                // A tenant that the lookup for this user does not return changes nothing.
                return 0;
            }

            schedulersToCheck = DB.find(Scheduler.class).where().eq("bank.tenant", tenant).findList();
        }

        final List<Scheduler> schedulersToAdjust = new ArrayList<>();

        for (Scheduler scheduler : schedulersToCheck) {
            final User assigneduser = scheduler.getLoginUser();
            if (assigneduser == null) {
                // Schedulers with no assigned user are left alone and are not counted.
                continue;
            }

            final BankSettings bank = scheduler.getBank();
            final BankUser bankUser = BankUser.findBankUser(bank, assigneduser);
            if (bankUser == null) {
                schedulersToAdjust.add(scheduler);
                continue;
            }
            if (bankUser.isDeactivated()) {
                schedulersToAdjust.add(scheduler);
                continue;
            }

            /* BEGIN CHECK: bank user state is ready... */
            try {
                /* Exceptions of the HTD update are ignored; the following readiness check
                 * detects bank users that are not usable. */
                Future<Boolean> future = Banks.updateHTD(bankUser, null); // trigger HTD load
                // Waits for each HTD update in turn, so the run time grows with the number of
                // assigned schedulers that reach this point.
                future.get(); // wait for task
            } catch (final Exception ignored) {}
            if (!BankUtils.isReady(bankUser)) {
                schedulersToAdjust.add(scheduler);
                continue;
            }

            /* BEGIN CHECK: has order permission: check for all possible order-types... */
            if (
                FetchScheduler.getOrderTypes(scheduler).stream().noneMatch(t -> Util.hasFetchPermission(bankUser, t))
            ) {
                schedulersToAdjust.add(scheduler);
            }
        }

        for (Scheduler toAdjust : schedulersToAdjust) {
            // The user is cleared and saved first, so assignActiveBankUser works on a scheduler
            // with no login user.
            toAdjust.setLoginUser(null);
            toAdjust.save();

            FetchScheduler.assignActiveBankUser(toAdjust);
        }

        return schedulersToAdjust.size();
    }

    /**
     * Prepares the EBICS worker for the scheduler's bank user, hands the scheduler to the cluster
     * scheduler and adds warnings for order types the bank user may not fetch. Callers save the
     * entity before calling this.
     */
    private void checkScheduler(final Scheduler scheduler, final Map<String, String> flashMap, final Messages messages, final User operator) {
        try {
            if (scheduler.getBankUser() != null) {
                // If getting the worker throws an IOException or GeneralSecurityException, the
                // cluster scheduler is not updated and the permission check is skipped; only the
                // error flash is added.
                EbicsUtil.getEbicsWorker(scheduler.getBankUser());
            }
            clusterFetchScheduler.updateScheduler(scheduler);
        } catch (IOException | GeneralSecurityException e) {
            flashMap.put("HTMLerror", messages.at("fetchschedule.fetchfailed", Utils.getLocalizedMessage(e, messages)));
            BLLoggerPlay.error("Failed to create new fetch schedule entry.", e);
            return;
        }

        // Without a login user there is nothing to check permissions for.
        if (scheduler.getLoginUser() != null) {
            final boolean scheduleIsAssignedToLoggedInUser = operator.equals(scheduler.getLoginUser());
            for (String orderOrFileType : FetchScheduler.getOrderTypes(scheduler)) {
                if (!Util.hasFetchPermission(scheduler.getBankUser(), orderOrFileType)) {
                    // The text depends on whether the operator is the assigned user: their own
                    // missing permission, or that of the named user. One warning is added through
                    // Utils.addToFlash for each order type without permission.
                    if (scheduleIsAssignedToLoggedInUser) {
                        Utils.addToFlash(flashMap, "warning", messages.at("fetchschedule.warning.noOrderTypePermission", orderOrFileType));
                    } else {
                        Utils.addToFlash(flashMap, "warning", messages.at("fetchschedule.warning.noOrderTypePermissionForUser", orderOrFileType, scheduler.getLoginUser().getName()));
                    }
                }
            }
        }
    }

    /**
     * Shows the missing default schedules as a form with every entry preselected at its type's
     * default frequency. Admins and tenant admins who pass no bank ids see all manageable banks,
     * or one tenant; in every other case, including admins with bank ids, only the operator's own
     * bank users are used, limited to the given banks and tenant.
     */
    public Result createMissingSchedulesPage(final Http.Request request, final String bankIds, final Integer tenantId) {
        final Messages messages = messagesApi.preferred(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        List<Integer> bankIdList = GeneralUtils.getSelectionIds(bankIds);
        final String referer = Utils.getHeaderValue(request, "referer");

        try {
            Map<BankSettings, List<MissingSchedulerDetails>> missingSchedulerTypesPerBank;

            if (user.isAdminOrTenantAdmin() && bankIdList.isEmpty()) {
                missingSchedulerTypesPerBank = FetchSchedule.getMissingSchedulesForAdminOrTenantAdmin(user, tenantId);
            } else {
                missingSchedulerTypesPerBank = FetchSchedule.getMissingSchedules(user, bankIdList, tenantId);
            }

            if (missingSchedulerTypesPerBank.isEmpty()) {
                if (tenantId != null) {
                    Tenant tenant = Tenant.findById(tenantId);
                    // Falls back to the numeric id when the tenant is not found.
                    String tenantName = (tenant == null) ? tenantId.toString() : tenant.getName();
                    return redirect(routes.FetchSchedule.index()).flashing("info", messages.at("fetchschedule.createMissing.noneMissingForTenant", user.getName(), tenantName));
                } else {
                    return redirect(routes.FetchSchedule.index()).flashing("info", messages.at("fetchschedule.createMissing.noneMissing", user.getName()));
                }
            }

            CreateMissingSchedulesForm f = new CreateMissingSchedulesForm();
            for (Map.Entry<BankSettings, List<MissingSchedulerDetails>> missingSchedulerEntry : missingSchedulerTypesPerBank.entrySet()) {
                for (MissingSchedulerDetails missingScheduler : missingSchedulerEntry.getValue()) {
                    BankSettings bank = missingSchedulerEntry.getKey();
                    SchedulerType schedulerType = missingScheduler.getSchedulerType();

                    CreateMissingSchedulesForm.Frequency frequencyType = CreateMissingSchedulesForm.getDefaultFrequencyForSchedulerType(schedulerType);
                    CreateMissingSchedulesForm.ScheduleParameters params = new CreateMissingSchedulesForm.ScheduleParameters(true, frequencyType.name());

                    // The key joins bank id and type id, e.g. bank 12 with DTI gives "12_dti";
                    // createMissingSchedules builds the same key to find the user's choice.
                    f.selectedSchedules.put(bank.getBankId() + "_" + schedulerType.getId(), params);
                }
            }

            final Form<CreateMissingSchedulesForm> form = formFactory.form(CreateMissingSchedulesForm.class).fill(f);

            // A referer containing "/banks" sends the form back to the banks overview afterwards;
            // no referer or any other one goes to the schedule list.
            final Call redirectTo = (referer != null)
                ? (referer.contains("/banks") ? routes.Banks.index() : routes.FetchSchedule.index())
                : routes.FetchSchedule.index();

            return ok(createMissingSchedules.render(missingSchedulerTypesPerBank, form, redirectTo, request, messagesApi.preferred(request)));
        } catch (final Exception e) {
            BLLoggerPlay.error("Failed to load the page for the creation of missing schedulers!", e);
            return redirect(routes.FetchSchedule.index())
                    .flashing("HTMLerror", messages.at("fetchschedule.createMissing.error", Utils.getLocalizedMessage(e, messages)));
        }
    }

    /**
     * Recomputes the missing schedules instead of taking them from the form, so the form only
     * decides which bank and type pairs are created and at which frequency. The recomputation uses
     * neither bank ids nor tenant, so admins and tenant admins are checked across all manageable
     * tenants, and entries that were not on the page are skipped because their keys are absent.
     */
    public CompletionStage<Result> createMissingSchedules(final Http.Request request) {
        final Form<CreateMissingSchedulesForm> form = formFactory.form(CreateMissingSchedulesForm.class).bindFromRequest(request);
        final User user = User.getUser(request.attrs().get(Security.USERNAME));
        final Messages messages = messagesApi.preferred(request);

        return CompletableFuture.supplyAsync(() -> {
            try {
                Map<BankSettings, List<MissingSchedulerDetails>> missingSchedulerTypesPerBank;

                if (user.isAdminOrTenantAdmin()) {
                    missingSchedulerTypesPerBank = FetchSchedule.getMissingSchedulesForAdminOrTenantAdmin(user, null);
                } else {
                    missingSchedulerTypesPerBank = FetchSchedule.getMissingSchedulesForUser(user);
                }

                int numberOfSchedulesCreated = 0;
                final Map<String, String> flashMap = new HashMap<>();

                for (Map.Entry<BankSettings, List<MissingSchedulerDetails>> missingSchedulerEntry : missingSchedulerTypesPerBank.entrySet()) {
                    for (MissingSchedulerDetails missingSchedulerDetails : missingSchedulerEntry.getValue()) {
                        BankSettings bank = missingSchedulerEntry.getKey();
                        BankUser bankUser = missingSchedulerDetails.getBankUser();

                        String fieldId = bank.getBankId() + "_" + missingSchedulerDetails.getSchedulerType().getId();
                        // Both conditions must hold: the key is present in the submitted map and
                        // its selected flag is set.
                        boolean createScheduler = form.get().selectedSchedules.containsKey(fieldId) && form.get().selectedSchedules.get(fieldId).selected;

                        if (createScheduler) {
                            try {
                                createDefaultSchedulerForSchedulerTypeId(
                                    user, bankUser, missingSchedulerDetails.getSchedulerType().getId(), form.get().selectedSchedules.get(fieldId).frequency
                                );

                                numberOfSchedulesCreated++;
                            } catch (final Exception e) {
                                // A failed creation adds an error for that entry and the loop goes
                                // on with the others.
                                Utils.addToFlash(flashMap, "HTMLerror", messages.at("fetchschedule.error.cannotCreate", Utils.getLocalizedMessage(e, messages)));
                            }
                        }
                    }
                }

                // The count message is shown even when zero, then as info instead of success.
                final String flashKey = (numberOfSchedulesCreated == 0) ? "info" : "success";
                Utils.addToFlash(flashMap, flashKey, messages.at("fetchschedule.created.multi", numberOfSchedulesCreated));

                return redirect(routes.FetchSchedule.index()).flashing(flashMap);
            } catch (final Exception e) {
                BLLoggerPlay.error("An error occurred while creating missing schedulers!", e);
                return redirect(routes.FetchSchedule.index())
                        .flashing("HTMLerror", messages.at("fetchschedule.createMissing.error", Utils.getLocalizedMessage(e, messages)));
            }
        }, executionContext.current());
    }


    /**
     * One missing default schedule: the bank user who would own it, its scheduler type and the
     * order or file types used for the existence and permission checks.
     */
    public static class MissingSchedulerDetails {
        private final BankUser bankUser;
        private final SchedulerType schedulerType;
        /**
         * Holds the collection as passed, which getDefaultSchedulers builds as a set.
         */
        private final Collection<String> orderOrFileTypes;

        public MissingSchedulerDetails(final BankUser bankUser, final SchedulerType schedulerType, final Collection<String> orderOrFileTypes) {
            this.bankUser = bankUser;
            this.schedulerType = schedulerType;
            this.orderOrFileTypes = orderOrFileTypes;
        }

        public BankUser getBankUser() {
            return bankUser;
        }

        public SchedulerType getSchedulerType() {
            return schedulerType;
        }

        public Collection<String> getOrderOrFileTypes() {
            return orderOrFileTypes;
        }

        public String getOrderOrFileTypesAsString() {
            // Joined with ", " for display, unlike the bare comma of getOrderTypesString.
            return String.join(", ", orderOrFileTypes);
        }
    }
}
