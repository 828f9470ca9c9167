/*
 * Backs the web form for creating and editing a fetch schedule. It copies a stored Scheduler into
 * flat form fields and, through validate, checks posted fields and writes them back. The
 * constructor decodes the scheduler's compact day, month, hour and minute strings with the
 * extract* methods. validate encodes them again with the insert* methods, so the two sides must
 * agree on the same range syntax and numbering. The static helpers build the bank and bank-user
 * dropdown options, and validate reuses them to check the chosen bank user. fillUserMap and
 * loadDefaults prepare a blank form.
 */
package models;

import controllers.FetchSchedule;
import controllers.Setup;
import controllers.util.FileExportPostProcessing;
import controllers.util.GeneralUtils;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.transfer.api.FreePreScheduler;
import de.garvovio.ebics.client.BTFTranslator;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.immutable.Seq;

public final class SchedulerForm {

    public static final String NO_PATTERN = "noPattern";
    public static final String INCORRECT_PATTERN = "incorrectPattern";

    /**
     * Defaults for a new form: daily at 06:00, or hourly between 6 and 17. extractHour and
     * extractMinute also fill the mode that is not in use with these values, so switching modes in
     * the form shows sensible times.
     */
    private static final int DAILY_HOURS_DEFAULT = 6;
    private static final int DAILY_MINS_DEFAULT = 0;
    private static final int START_HOURS_DEFAULT = 6;
    private static final int END_HOURS_DEFAULT = 17;
    private static final int INTERVAL_DEFAULT = 60;

    /**
     * Admins get every bank and other users only their key banks. The first tuple element is the
     * bank id as a string, which fillUserMap parses with Integer.parseInt.
     */
    public static Seq<Tuple2<String, String>> getSelectableBanks(User loggedInUser) {
        if(loggedInUser.isAdmin())
            return GeneralUtils.getAllBanks(loggedInUser.getName(), false);
        else
            return GeneralUtils.getKeyBanks(loggedInUser.getName(), false);
    }

    /**
     * Passes the posting user as operator, so tenant-admin rights and the operator's own bank user
     * widen the offered list.
     */
    public static Seq<Tuple2<String, String>> getSelectableUsersForPossibleTenantAdmin(Messages mesg, BankSettings bank, User tenantAdmin) {
        return getSelectableUsersCheckingTenantAdmin(mesg, bank, tenantAdmin);
    }

    /**
     * With a null operator, only the bank's tenant and each user's tenant membership decide which
     * bank users are offered.
     */
    public static Seq<Tuple2<String, String>> getSelectableUsers(Messages mesg, BankSettings bank) {
        return getSelectableUsersCheckingTenantAdmin(mesg, bank, null);
    }

    /**
     * month is zero-based (0 = January), the same numbering that extractMonth and insertMonths use
     * for stored months; names come in the given locale.
     */
    public static String getMonthName(int month, Locale loc) {
        return new DateFormatSymbols(loc).getMonths()[month];
    }

    
    /**
     * Builds the bank-user dropdown for a bank. The first option always lets the user be assigned
     * automatically. Each active non-local bank user of the bank is added under its id string when
     * one of three cases holds. The bank has no tenant. The user belongs to the bank's tenant and
     * the operator is null, an admin, or manages that tenant. The bank user belongs to the
     * operator. A null bank yields only the automatic option.
     */
    public static Seq<Tuple2<String, String>> getSelectableUsersCheckingTenantAdmin(Messages mesg, BankSettings bank, User operator) {
        List<Tuple2<String, String>> toReturn = new ArrayList<>();

        toReturn.add(new Tuple2<>("", mesg.at("fetchschedule.userAssignedAutomatically")));

        if(bank != null) {
            for(BankUser bu : BankUser.findActiveNonLocalBankUsersForBank(bank)) {
                Tenant tenant = bank.getTenant();
                if(tenant == null
                || (bu.getUser().getTenants().contains(tenant)
                    && (operator == null || operator.isAdmin() || operator.getManagedTenants().contains(tenant)))
                || bu.getUser().equals(operator)) {

                    // The key is the bank user id as a string; validate compares the posted id
                    // against these keys.
                    toReturn.add(new Tuple2<>(bu.getId().toString(),
                                              buildFetcherName(bu)));
                }
            }
        }

        return Scala.asScala(toReturn);
    }

    /**
     * Label shows the application user name followed by the bank user's default user in
     * parentheses.
     */
    private static String buildFetcherName(BankUser bankUser) {
        return bankUser.getUser().getName() + " (" + bankUser.getDefaultUser() + ")";
    }

    /**
     * Selected bank; also the key for looking up the chosen bank user in user.
     */
    @Constraints.Required
    public Integer bankId;
    /**
     * Maps bank id to the chosen bank user id, one entry per bank, so the page can keep a choice
     * for every bank. validate reads only the entry for bankId; a missing entry means the user is
     * assigned automatically.
     */
    public Map<Integer,Integer> user;

    /**
     * Id of a FetchSchedule.SchedulerType; FREE enables orderType, exportDir and the from/to
     * fields.
     */
    @Constraints.Required
    public String schedulerType;

    /**
     * Order type for FREE schedulers, checked in validate against a three-character code or a BTF
     * string depending on the bank's protocol.
     */
    public String orderType;
    /**
     * Kept as the string "true" or "false"; validate only tests equality with "true".
     */
    public String fromToFetch = String.valueOf(false);
    /**
     * fromDate and toDate are ints packed into the FreePreScheduler parameter; validate rejects
     * fromDate smaller than toDate.
     */
    public int fromDate = 0;
    public int toDate = 0;
    /**
     * Custom export path pattern; validate tests it against example values before storing it as
     * the scheduler parameter.
     */
    public String exportDir;

    /**
     * Weekday flags are used when weekOrMonth is 0 and are stored as numbers 1 (Sunday) to 7
     * (Saturday).
     */
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean sunday;

    /**
     * True: one run at dailyHours:dailyMins. False: runs every interval minutes between startHours
     * and endHours.
     */
    public boolean onceADay;
    /**
     * Valid range 0-23; dailyMins takes 0-59.
     */
    public Integer dailyHours;
    public Integer dailyMins;
    /**
     * startHours and endHours bound the repeating window, each 0-23, and startHours must not
     * exceed endHours.
     */
    public Integer startHours;
    public Integer endHours;
    /**
     * Minutes between runs; validate accepts only 5, 15, 30 or 60.
     */
    public Integer interval;

    // 0 = week days, 1 = calendar days of selected months
    public Integer weekOrMonth;

    // calendar days 1-31
    public boolean day1;
    public boolean day2;
    public boolean day3;
    public boolean day4;
    public boolean day5;
    public boolean day6;
    public boolean day7;
    public boolean day8;
    public boolean day9;
    public boolean day10;
    public boolean day11;
    public boolean day12;
    public boolean day13;
    public boolean day14;
    public boolean day15;
    public boolean day16;
    public boolean day17;
    public boolean day18;
    public boolean day19;
    public boolean day20;
    public boolean day21;
    public boolean day22;
    public boolean day23;
    public boolean day24;
    public boolean day25;
    public boolean day26;
    public boolean day27;
    public boolean day28;
    public boolean day29;
    public boolean day30;
    public boolean day31;

    /**
     * Month flags month1 to month12 are stored as zero-based numbers 0 to 11.
     */
    public boolean month1;
    public boolean month2;
    public boolean month3;
    public boolean month4;
    public boolean month5;
    public boolean month6;
    public boolean month7;
    public boolean month8;
    public boolean month9;
    public boolean month10;
    public boolean month11;
    public boolean month12;

    /**
     * Empty constructor for form binding; call loadDefaults to prepare a blank form.
     */
    public SchedulerForm() {}

    /**
     * Edit path: loads an existing scheduler into the form. fillUserMap runs first, while bankId
     * is still null; because a scheduler is given, it never picks a default bank.
     */
    public SchedulerForm(User loggedInUser, Scheduler scheduler) {
        fillUserMap(loggedInUser, scheduler);
        bankId = scheduler.getBank().getBankId();

        // Maps the stored class name back to a scheduler type; an unknown class name leaves
        // schedulerType null.
        FetchSchedule.SchedulerType schedulerTypeEnum = FetchSchedule.SchedulerType.getByClassname(scheduler.getOrderOrFileType());
        if(schedulerTypeEnum != null) {
            schedulerType = schedulerTypeEnum.getId();
            if(FetchSchedule.SchedulerType.FREE.equals(schedulerTypeEnum)) {
                // A FREE scheduler with from/to fetching is stored under the FreePreScheduler
                // class name with all values packed into one parameter, which is unpacked here. A
                // plain FREE scheduler stores the order type itself as its type and the export
                // pattern as its parameter.
                if(FreePreScheduler.class.getName().equals(scheduler.getOrderOrFileType())) {
                    orderType = FreePreScheduler.getOrderTypesFromParameter(scheduler.getParameter());
                    fromToFetch = FreePreScheduler.getFromToFetchFromParameter(scheduler.getParameter());
                    fromDate = FreePreScheduler.getFromDateFromParameter(scheduler.getParameter());
                    toDate = FreePreScheduler.getToDateFromParameter(scheduler.getParameter());
                    exportDir = FreePreScheduler.getExportDirFromParameter(scheduler.getParameter());
                } else {
                    orderType = scheduler.getOrderOrFileType();
                    exportDir = scheduler.getParameter();
                }
            }
        }

        // A null or empty month string marks a weekday schedule; anything else marks a
        // calendar-day schedule whose days string holds day numbers 1-31.
        if(scheduler.getMonth() == null || scheduler.getMonth().isEmpty()) {
            weekOrMonth = 0;
            extractDays(scheduler.getDays());
        } else {
            weekOrMonth = 1;
            extractMonth(scheduler.getMonth());
            extractCalendarDays(scheduler.getDays());
        }

        // This order is required: extractInterval sets onceADay, and extractHour and extractMinute
        // read it to choose how to parse their strings.
        extractInterval(scheduler.getInterval());
        extractHour(scheduler.getHour());
        extractMinute(scheduler.getMinute());
    }

    /**
     * Rebuilds user from scratch. On edit (scheduler given), the scheduler's bank gets its current
     * bank user. Admins stop there. Other users also get their own ready, active bank user for
     * each bank, which replaces the scheduler's user on its bank. On a new form (scheduler null),
     * the first bank with such a user also becomes bankId.
     */
    private void fillUserMap(User loggedInUser, Scheduler scheduler) {
        this.user = new HashMap<>();
        Iterator<Tuple2<String, String>> it = getSelectableBanks(loggedInUser).iterator();
        while(it.hasNext()) {
            int selectableBankId = Integer.parseInt(it.next()._1);

            // default user for the bank of this scheduler
            if(scheduler != null && selectableBankId == scheduler.getBank().getBankId()) {
                // A scheduler without a bank user leaves no entry, which the form shows as
                // automatic assignment.
                BankUser bankUser = scheduler.getBankUser();
                if(bankUser != null) {
                    this.user.put(selectableBankId, bankUser.getId());
                }
            }

            // when editing a scheduler, admins keep the scheduler's user
            if(scheduler != null && loggedInUser.isAdmin()) {
                // Admins editing a scheduler keep only its stored user, so their own login is not
                // put in its place.
                continue;
            }

            // add logged-in user to bank
            BankSettings bank = BankSettings.getById(selectableBankId);
            BankUser loggedInBankUser = BankUser.findBankUser(bank, loggedInUser);
            // Only a ready, non-deactivated bank user of the logged-in user is offered as the
            // default.
            if(loggedInBankUser != null && !loggedInBankUser.isDeactivated() && loggedInBankUser.getState() == BankUser.UserState.READY) {
                this.user.put(selectableBankId, loggedInBankUser.getId());

                // Only the first matching bank is chosen, because bankId is non-null after that;
                // on edit the constructor sets bankId itself.
                if(this.bankId == null && scheduler == null) {
                    this.bankId = selectableBankId;
                }
            }
        }
    }

    /**
     * Prepares a new form: Monday to Friday, once a day at 06:00, all months with day 1 for
     * calendar mode, then user and bankId through fillUserMap with no scheduler.
     */
    public void loadDefaults(User loggedInUser) {
        this.monday = true;
        this.tuesday = true;
        this.wednesday = true;
        this.thursday = true;
        this.friday = true;
        this.saturday = false;
        this.sunday = false;
        this.onceADay = true;
        this.interval = INTERVAL_DEFAULT;
        this.month1 = true;
        this.month2 = true;
        this.month3 = true;
        this.month4 = true;
        this.month5 = true;
        this.month6 = true;
        this.month7 = true;
        this.month8 = true;
        this.month9 = true;
        this.month10 = true;
        this.month11 = true;
        this.month12 = true;
        // Day 1 is preselected so switching to calendar mode already passes the day check in
        // validate.
        this.day1 = true;
        this.dailyHours = DAILY_HOURS_DEFAULT;
        this.dailyMins = DAILY_MINS_DEFAULT;
        this.startHours = START_HOURS_DEFAULT;
        this.endHours = END_HOURS_DEFAULT;

        fillUserMap(loggedInUser, null);
    }

    /**
     * Validates the form and copies the valid values into the scheduler.
     *
     * @param form The form.
     * @param scheduler The scheduler.
     * @param mesg Messages for the i18n.
     * @param operator The user who posts the form; the bank user must be one the form offers him.
     * @return The form. Make sure to reassign to variable to receive the errors.
     */

    public Form<SchedulerForm> validate(Form<SchedulerForm> form, Scheduler scheduler, Messages mesg, User operator) {
        // Checks each group in turn: bank and user, scheduler type and its FREE fields, days, then
        // times. It keeps going after an error so that all field errors are collected. Valid
        // groups are written into the scheduler even when other groups fail, so callers must look
        // at the returned form's errors before saving. isUnique runs last, against the updated
        // values.
        BankSettings bank = null;
        boolean isFrenchBank = false;

        if(this.bankId == null) {
            form = form.withError("bankId", "error.required");
        } else {
            bank = BankSettings.getById(this.bankId);

            if(bank == null) {
                form = form.withError("bankId", "error.invalid");
            } else {
                // isFrenchBank stays false when the bank is missing, so the order type check below
                // then falls back to the three-character rule.
                isFrenchBank = bank.isFrenchBank();

                // Set early so that isUnique at the end compares with the new bank.
                scheduler.setBank(bank);

                // No entry for the chosen bank means automatic assignment, stored as a null login
                // user.
                Integer bankUserId = this.user.get(this.bankId);
                if(bankUserId == null) {
                    scheduler.setLoginUser(null);
                } else if(!Scala.asJava(getSelectableUsersForPossibleTenantAdmin(mesg, bank, operator)).stream().anyMatch(u -> u._1.equals(bankUserId.toString()))) {
                    // The posted id is not among the options the operator may pick for this bank,
                    // so it is rejected and the login user is left as it was.
                    form = form.withError("user[" + this.bankId + "]", "error.invalid");
                } else {
                    BankUser bankUser = BankUser.findById(bankUserId);
                    scheduler.setLoginUser(bankUser.getUser());
                }
            }
        }

        if(this.schedulerType == null) {
            form = form.withError("schedulerType", "error.required");
        } else {
            // Ids that match no enum constant are rejected; non-FREE types store their class name
            // and no parameter.
            FetchSchedule.SchedulerType schedulerTypeEnum = FetchSchedule.SchedulerType.getById(this.schedulerType);

            if(schedulerTypeEnum == null) {
                form = form.withError("schedulerType", "error.invalid");
            } else if(FetchSchedule.SchedulerType.FREE.equals(schedulerTypeEnum)) {
                // only validate the order type format when scheduler type is FREE

                boolean orderTypeError = false;

                // order type
                if(this.orderType == null || this.orderType.isEmpty()) {
                    form = form.withError("orderType", "error.required");
                    orderTypeError = true;
                } else if(bank != null && BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
                    // H005 or newer accepts either a three-character code of capitals and digits,
                    // such as STA, or a BTF string.
                    if(!this.orderType.matches("[A-Z0-9]{3}") && !BTFTranslator.isBTFString(this.orderType)) {
                        form = form.withError("orderType", "fetched.fetch.error.invalidordertype");
                        orderTypeError = true;
                    }
                } else if(!isFrenchBank){
                    // Older protocols accept only the three-character code; French banks on older
                    // protocols accept any non-empty order type.
                    if(!this.orderType.matches("[A-Z0-9]{3}")) {
                        form = form.withError("orderType", "fetched.fetch.error.invalidordertype");
                        orderTypeError = true;
                    }
                }

                // orderTypeError keeps the scheduler's old order type when the posted one is
                // invalid.
                if(!orderTypeError) {
                    scheduler.setOrderOrFileType(this.orderType);
                }

                // export directory pattern
                if(Setup.AUTOMATIC_EXPORT_PATH != null && !Setup.AUTOMATIC_EXPORT_PATH.isEmpty()) {
                    // a global automatic export path is set, so no custom parameter is stored
                    scheduler.setParameter(null);
                } else if(this.exportDir == null || this.exportDir.trim().isEmpty()) {
                    // no custom export pattern given
                    scheduler.setParameter(null);
                } else {
                    // The pattern is substituted with example values only to see whether it
                    // throws; the trimmed pattern is stored even when the test fails, and the
                    // field error then blocks saving.
                    try {
                        // test the pattern against dummy values
                        FileExportPostProcessing.getExample().substitute(this.exportDir);
                    } catch(Exception e) {
                        form = form.withError("exportDir_field", "fetchschedule.exportDir.error.incorrectPattern");
                    }
                    scheduler.setParameter(this.exportDir.trim());
                }

                // Only the exact string "true" turns on from/to fetching.
                if("true".equals(this.fromToFetch)) {
                    // fromDate must be at least toDate; for example fromDate 5 with toDate 1
                    // passes, fromDate 1 with toDate 5 fails.
                    if(this.fromDate < this.toDate) {
                        form = form.withError("fromDate", "fetchschedule.fromToDateInvalid");
                    } else {
                        // Must run after the export directory step, because buildParameterString
                        // packs the parameter set there together with the dates and order type.
                        // The class name then takes the place of the order type, which the
                        // constructor reads back from the parameter.
                        scheduler.setOrderOrFileType(FreePreScheduler.class.getName());
                        scheduler.setParameter(FreePreScheduler.buildParameterString(this.fromToFetch,
                                                                                     this.fromDate,
                                                                                     this.toDate,
                                                                                     this.orderType,
                                                                                     scheduler.getParameter()));
                    }
                }
            } else {
                scheduler.setOrderOrFileType(schedulerTypeEnum.getClassName());
                scheduler.setParameter(null);
            }
        }


        // 0 selects weekdays; any other value selects calendar days of months.
        if(this.weekOrMonth == 0) {
            if(!this.monday
            && !this.tuesday
            && !this.wednesday
            && !this.thursday
            && !this.friday
            && !this.saturday
            && !this.sunday) {

                form = form.withError("monday", "fetchschedule.chooseDay");
            } else {
                // Defaults Monday to Friday encode as "2-6".
                scheduler.setDays(this.insertDays());
                // when weekday is selected, set month for scheduler to null
                scheduler.setMonth(null);
            }
        } else {
            if(!this.month1
            && !this.month2
            && !this.month3
            && !this.month4
            && !this.month5
            && !this.month6
            && !this.month7
            && !this.month8
            && !this.month9
            && !this.month10
            && !this.month11
            && !this.month12) {

                // Reports a missing month, and a missing calendar day as well, so both errors show
                // at once.
                form = form.withError("months", "fetchschedule.chooseMonth");
                if(!day1 && !day2 && !day3 && !day4 && !day5 && !day6 && !day7
                && !day8 && !day9 && !day10 && !day11 && !day12 && !day13 && !day14 && !day15 && !day16
                && !day17 && !day18 && !day19 && !day20 && !day21 && !day22 && !day23 && !day24 && !day25
                && !day26 && !day27 && !day28 && !day29 && !day30 && !day31) {

                    form = form.withError("caldays", "fetchschedule.chooseDayForMonth");
                }
            } else if(!day1 && !day2 && !day3 && !day4 && !day5 && !day6 && !day7 && !day8
                   && !day9 && !day10 && !day11 && !day12 && !day13 && !day14 && !day15 && !day16
                   && !day17 && !day18 && !day19 && !day20 && !day21 && !day22 && !day23 && !day24
                   && !day25 && !day26 && !day27 && !day28 && !day29 && !day30 && !day31) {

                form = form.withError("caldays", "fetchschedule.chooseDayForMonth");
            } else {
                // Month and days are written only when both groups have at least one selection.
                scheduler.setMonth(this.insertMonths());
                scheduler.setDays(this.insertCalendarDays());
            }
        }

        // foundDateError holds back all three time setters, so the scheduler never gets a mix of
        // old and new time values.
        boolean foundDateError = false;
        // Only the fields of the active mode are checked; the other mode's values are ignored.
        if(this.onceADay) {
            if(this.dailyHours == null) {
                form = form.withError("dailyHours", "error.required");
                foundDateError = true;
            } else if(this.dailyHours < 0 || this.dailyHours > 23) {
                form = form.withError("dailyHours", "error.invalid");
                foundDateError = true;
            }

            if(this.dailyMins == null) {
                form = form.withError("dailyMins", "error.required");
                foundDateError = true;
            } else if(this.dailyMins < 0 || this.dailyMins > 59) {
                form = form.withError("dailyMins", "error.invalid");
                foundDateError = true;
            }
        } else {
            if(this.interval == null) {
                form = form.withError("interval", "error.required");
                foundDateError = true;
            } else if(this.interval != 5
                   && this.interval != 15
                   && this.interval != 30
                   && this.interval != 60) {

                // Only these four values have a Scheduler.Interval constant in insertInterval.
                form = form.withError("interval", "error.invalid");
                foundDateError = true;
            }
            if(this.startHours == null) {
                form = form.withError("startHours", "error.required");
                foundDateError = true;
            } else if(this.startHours < 0 || this.startHours > 23) {
                form = form.withError("startHours", "error.invalid");
                foundDateError = true;
            }
            if(this.endHours == null) {
                form = form.withError("endHours", "error.required");
                foundDateError = true;
            } else if(this.endHours < 0 || this.endHours > 23) {
                form = form.withError("endHours", "error.invalid");
                foundDateError = true;
            }

            // The order check is skipped when either bound is missing, since those fields already
            // carry an error.
            if(this.startHours != null && this.endHours != null) {
                if(this.startHours > this.endHours) {
                    form = form.withError("startHours", "fetchschedule.error.startdateafterenddate");
                    foundDateError = true;
                }
            }
        }

        // Safe to encode here because the checks above guarantee non-null, in-range values for the
        // active mode.
        if(!foundDateError) {
            scheduler.setInterval(this.insertInterval());
            scheduler.setHour(this.insertHours());
            scheduler.setMinute(this.insertMinutes());
        }

        // The global error is added after all fields are copied, so the uniqueness check sees the
        // complete new schedule.
        if(!scheduler.isUnique())
            form = form.withGlobalError(mesg.at("fetchschedule.exists"));

        return form;
    }

    /**
     * Decodes a weekday string such as "2-6" or "1,3-5" into the boolean fields. Days are numbered
     * 1 (Sunday) to 7 (Saturday). Only set flags are changed, so the fields start from their false
     * defaults.
     */
    private void extractDays(String days) {
        // If a day is set in the DB, we need to set the day in the form
        List<Integer> dayList = new ArrayList<>();
        // Single digits are enough for weekdays, so ranges and single values of one digit are
        // matched; other parts are skipped.
        Pattern pattern = Pattern.compile("(\\d)-(\\d)");

        for(String s : days.split(",")) {
            Matcher matcher = pattern.matcher(s);

            if(matcher.matches()) {
                int from = Integer.parseInt(matcher.group(1));
                int to = Integer.parseInt(matcher.group(2));

                // Ranges are inclusive: "3-5" yields 3, 4 and 5.
                for(int i = from; i <= to; i++) {
                    dayList.add(i);
                }
            } else if(s.matches("\\d")) {
                dayList.add(Integer.valueOf(s));
            }
        }

        // Numbers outside 1-7 match no case and are ignored.
        for(int day : dayList) {
            switch(day) {
                case 1:
                    this.sunday = true;
                    break;    // week days are numbered 1 (Sunday) to 7 (Saturday)
                case 2:
                    this.monday = true;
                    break;
                case 3:
                    this.tuesday = true;
                    break;
                case 4:
                    this.wednesday = true;
                    break;
                case 5:
                    this.thursday = true;
                    break;
                case 6:
                    this.friday = true;
                    break;
                case 7:
                    this.saturday = true;
                    break;
            }
        }
    }

    /**
     * Decodes a month string such as "0-11" or "0,2-4" with zero-based months, so 0 sets month1
     * and 11 sets month12. \d+ allows the two-digit months 10 and 11.
     */
    private void extractMonth(String months) {
        // If a month is set in the DB, we need to set the month in the form
        List<Integer> dayList = new ArrayList<>();
        Pattern pattern = Pattern.compile("(\\d+)-(\\d+)");

        for(String s : months.split(",")) {
            Matcher matcher = pattern.matcher(s);

            if(matcher.matches()) {
                int from = Integer.parseInt(matcher.group(1));
                int to = Integer.parseInt(matcher.group(2));

                for(int i = from; i <= to; i++) {
                    dayList.add(i);
                }
            } else if(s.matches("\\d+")) {
                dayList.add(Integer.valueOf(s));
            }
        }

        // Values outside 0-11 fall through the switch and are ignored.
        for(int day : dayList) {
            switch(day) {
                case 0:
                    this.month1 = true;
                    break;    // months are numbered 0-11
                case 1:
                    this.month2 = true;
                    break;
                case 2:
                    this.month3 = true;
                    break;
                case 3:
                    this.month4 = true;
                    break;
                case 4:
                    this.month5 = true;
                    break;
                case 5:
                    this.month6 = true;
                    break;
                case 6:
                    this.month7 = true;
                    break;
                case 7:
                    this.month8 = true;
                    break;
                case 8:
                    this.month9 = true;
                    break;
                case 9:
                    this.month10 = true;
                    break;
                case 10:
                    this.month11 = true;
                    break;
                case 11:
                    this.month12 = true;
                    break;
            }
        }
    }

    /**
     * Decodes a calendar-day string such as "1-3,5,7,8" into day1 to day31, using the same range
     * syntax as months.
     */
    private void extractCalendarDays(String days) {
        // If a day is set in the DB, we need to set the day in the form
        List<Integer> dayList = new ArrayList<>();
        Pattern pattern = Pattern.compile("(\\d+)-(\\d+)");

        for(String s : days.split(",")) {
            Matcher matcher = pattern.matcher(s);

            if(matcher.matches()) {
                int from = Integer.parseInt(matcher.group(1));
                int to = Integer.parseInt(matcher.group(2));

                for(int i = from; i <= to; i++) {
                    dayList.add(i);
                }
            } else if(s.matches("\\d+")) {
                dayList.add(Integer.valueOf(s));
            }
        }

        // Numbers outside 1-31 match no case and are ignored.
        for(int day : dayList) {
            switch(day) {
                case 1:
                    this.day1 = true;
                    break;
                case 2:
                    this.day2 = true;
                    break;
                case 3:
                    this.day3 = true;
                    break;
                case 4:
                    this.day4 = true;
                    break;
                case 5:
                    this.day5 = true;
                    break;
                case 6:
                    this.day6 = true;
                    break;
                case 7:
                    this.day7 = true;
                    break;
                case 8:
                    this.day8 = true;
                    break;
                case 9:
                    this.day9 = true;
                    break;
                case 10:
                    this.day10 = true;
                    break;
                case 11:
                    this.day11 = true;
                    break;
                case 12:
                    this.day12 = true;
                    break;
                case 13:
                    this.day13 = true;
                    break;
                case 14:
                    this.day14 = true;
                    break;
                case 15:
                    this.day15 = true;
                    break;
                case 16:
                    this.day16 = true;
                    break;
                case 17:
                    this.day17 = true;
                    break;
                case 18:
                    this.day18 = true;
                    break;
                case 19:
                    this.day19 = true;
                    break;
                case 20:
                    this.day20 = true;
                    break;
                case 21:
                    this.day21 = true;
                    break;
                case 22:
                    this.day22 = true;
                    break;
                case 23:
                    this.day23 = true;
                    break;
                case 24:
                    this.day24 = true;
                    break;
                case 25:
                    this.day25 = true;
                    break;
                case 26:
                    this.day26 = true;
                    break;
                case 27:
                    this.day27 = true;
                    break;
                case 28:
                    this.day28 = true;
                    break;
                case 29:
                    this.day29 = true;
                    break;
                case 30:
                    this.day30 = true;
                    break;
                case 31:
                    this.day31 = true;
                    break;
            }
        }
    }

    /**
     * Encodes the selected calendar days as comma-separated runs. Three or more consecutive days
     * become a range, and two consecutive days are listed one by one. For example days 1,2,3,5,7,8
     * give "1-3,5,7,8". No selection gives an empty string, which validate prevents.
     */
    private String insertCalendarDays() {
        StringBuilder result = new StringBuilder();
        boolean[] days = new boolean[]{
                this.day1, this.day2, this.day3, this.day4, this.day5,
                this.day6, this.day7, this.day8, this.day9, this.day10,
                this.day11, this.day12, this.day13, this.day14, this.day15,
                this.day16, this.day17, this.day18, this.day19, this.day20,
                this.day21, this.day22, this.day23, this.day24, this.day25,
                this.day26, this.day27, this.day28, this.day29, this.day30,
                this.day31
        };

        // seqLength counts how many selected days come right before i; the next day, or the end of
        // the array, decides whether the run closes here.
        int seqLength = 0;
        for(int i = 0; i < days.length; i++) {
            if(days[i]) {
                if(seqLength == 0) {
                    if(!result.isEmpty()) {
                        result.append(",");
                    }
                    result.append(i + 1);
                } else if(seqLength == 1 && (i == days.length - 1 || days[i + 1] == false)) {
                    // Second day of a run that ends here: written as a list item, so "7,8" rather
                    // than "7-8".
                    result.append(",").append(i + 1);
                } else if(i == days.length - 1 || days[i + 1] == false) {
                    // Closes a run of three or more days, turning the start "1" into "1-3".
                    result.append("-").append(i + 1);
                }

                seqLength++;
            } else {
                seqLength = 0;
            }
        }

        return result.toString();
    }

    /**
     * Same run encoding as insertCalendarDays, over weekdays ordered Sunday to Saturday; Monday to
     * Friday gives "2-6" and Saturday with Sunday gives "1,7".
     */
    private String insertDays() {
        StringBuilder result = new StringBuilder();
        boolean[] days = new boolean[]{
                this.sunday, this.monday, this.tuesday, this.wednesday,
                this.thursday, this.friday, this.saturday
        };
        // Array index 0 (Sunday) maps to stored value 1, matching extractDays.
        int weekDays[] = new int[]{1, 2, 3, 4, 5, 6, 7};

        int seqLength = 0;
        for(int i = 0; i < days.length; i++) {
            if(days[i]) {
                if(seqLength == 0) {
                    if(!result.isEmpty()) {
                        result.append(",");
                    }
                    result.append(weekDays[i]);
                } else if(seqLength == 1 && (i == days.length - 1 || days[i + 1] == false)) {
                    result.append(",").append(weekDays[i]);
                } else if(i == days.length - 1 || days[i + 1] == false) {
                    result.append("-").append(weekDays[i]);
                }

                seqLength++;
            } else {
                seqLength = 0;
            }
        }

        return result.toString();
    }

    /**
     * Same run encoding over the months with zero-based output; all twelve months give "0-11", and
     * January plus February gives "0,1".
     */
    private String insertMonths() {
        StringBuilder result = new StringBuilder();
        boolean[] formMonths = new boolean[]{
                this.month1, this.month2, this.month3, this.month4,
                this.month5, this.month6, this.month7, this.month8,
                this.month9, this.month10, this.month11, this.month12
        };
        int months[] = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

        int seqLength = 0;
        for(int i = 0; i < formMonths.length; i++) {
            if(formMonths[i]) {
                if(seqLength == 0) {
                    if(!result.isEmpty()) {
                        result.append(",");
                    }
                    result.append(months[i]);
                } else if(seqLength == 1 && (i == formMonths.length - 1 || formMonths[i + 1] == false)) {
                    result.append(",").append(months[i]);
                } else if(i == formMonths.length - 1 || formMonths[i + 1] == false) {
                    result.append("-").append(months[i]);
                }

                seqLength++;
            } else {
                seqLength = 0;
            }
        }

        return result.toString();
    }

    /**
     * A null or NONE interval means once a day and keeps 60 as the form's default. Other intervals
     * set the minutes only and leave onceADay at its field value.
     */
    private void extractInterval(Scheduler.Interval interval) {
        if(interval == null || interval == Scheduler.Interval.NONE) {
            this.onceADay = true;
            this.interval = INTERVAL_DEFAULT;
        } else {
            if(interval == Scheduler.Interval.FIVE_MINUTES) {
                this.interval = 5;
            } else if(interval == Scheduler.Interval.FIFTEEN_MINUTES) {
                this.interval = 15;
            } else if(interval == Scheduler.Interval.THIRTY_MINUTES) {
                this.interval = 30;
            } else if(interval == Scheduler.Interval.HOURLY) {
                this.interval = 60;
            }
        }
    }

    /**
     * Reverses extractInterval: once a day maps to NONE, and 5/15/30/60 map to their constants.
     */
    private Scheduler.Interval insertInterval() {
        if(this.onceADay) {
            return Scheduler.Interval.NONE;
        }

        // A missing interval or an unsupported value gives null; validate rejects both before this
        // is called.
        if(this.interval == null) {
            return null;
        }

        Scheduler.Interval interval;
        switch(this.interval) {
            case 5: interval = Scheduler.Interval.FIVE_MINUTES; break;
            case 15: interval = Scheduler.Interval.FIFTEEN_MINUTES; break;
            case 30: interval = Scheduler.Interval.THIRTY_MINUTES; break;
            case 60: interval = Scheduler.Interval.HOURLY; break;
            default: interval = null;
        }

        return interval;
    }

    /**
     * Parses the stored hour according to onceADay: a single hour such as "6" in daily mode, or
     * "start-end" such as "6-17" in interval mode. The unused mode gets the defaults.
     */
    private void extractHour(String hour) {
        if(this.onceADay) {
            this.dailyHours = Integer.valueOf(hour);
            this.startHours = START_HOURS_DEFAULT;
            this.endHours = END_HOURS_DEFAULT;
        } else {
            // Interval mode expects exactly one hyphen, since both array elements are read.
            String[] fromTo = hour.split("-");

            this.startHours = Integer.valueOf(fromTo[0]);
            this.endHours = Integer.valueOf(fromTo[1]);
            this.dailyHours = DAILY_HOURS_DEFAULT;
        }
    }

    /**
     * Produces the format extractHour reads: "6" or "6-17".
     */
    private String insertHours() {
        StringBuilder result = new StringBuilder();
        if(this.onceADay) {
            result.append(this.dailyHours);
        } else {
            result.append(this.startHours).append("-").append(this.endHours);
        }
        return result.toString();
    }

    /**
     * Stored minutes matter only in daily mode; interval mode fills the default minute.
     */
    private void extractMinute(String minute) {
        if(this.onceADay) {
            this.dailyMins = Integer.valueOf(minute);
        } else {
            this.dailyMins = DAILY_MINS_DEFAULT;
        }
    }

    /**
     * Daily mode pads to two digits, so 5 becomes "05". Interval mode stores an empty minute,
     * which extractMinute ignores because it does not read the string in that mode.
     */
    private String insertMinutes() {
        if(this.onceADay) {
            return String.format("%02d", this.dailyMins);
        } else {
            return "";
        }
    }
}
