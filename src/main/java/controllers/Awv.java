package controllers;

import static controllers.util.GeneralUtils.getFilenameAsHtmlAttachement;
import static controllers.util.GeneralUtils.getSelectionIds;
import static controllers.util.GeneralUtils.supplyWorkspaceFile;
import static controllers.util.GeneralUtils.supplyZipFile;

import controllers.util.AwvBookingsCollector;
import controllers.util.AwvPaymentReportCollector;
import controllers.util.AwvPaymentReportCollector.PaymentInfo;
import controllers.util.BLLoggerPlay;
import controllers.util.BigDecimalFormatter;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.awzel.api.AwzelApi;
import de.garvovio.banking.awzel.api.CountryProvider;
import de.garvovio.banking.awzel.api.ReportCreationRunnerApi;
import de.garvovio.banking.awzel.api.ServiceCodeProvider;
import de.garvovio.banking.awzel.api.ServiceCodeProvider.ServiceCodeDetails;
import de.garvovio.banking.awzel.api.WareCodeProvider;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.AwzelEntry.EntryType;
import de.garvovio.banking.database.vo.AwzelExport;
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import io.ebean.Query;
import io.ebean.Update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AwvCreateReportForm;
import models.AwvDikaNotificationForm;
import models.AwvDirinvNotificationForm;
import models.AwvNotificationForm;
import models.AwvParticipantForm;
import models.AwvTransitNotificationForm;
import models.SimpleTextForm;
import models.cm.CmUtils;
import models.payments.PaymentException;

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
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

import views.Utils;
import views.html.awv.awvnotifications;
import views.html.awv.awvparticipants;
import views.html.awv.convertawvnotification;
import views.html.awv.editawvnotification;
import views.html.awv.editawvparticipant;
import views.html.awv.newawvnotification;
import views.html.awv.newawvparticipant;

/**
 * The Controller to communicate with AWZEL whose external name is "Awv".
 */
@Security.Authenticated(AuthenticatorFor.AWV.class)
public class Awv extends Controller {

  /**
   * Pattern for a data month in yyyyMM format
   */
  private final static Pattern DATA_MONTH_PATTERN = Pattern.compile("(\\d{4})(0[1-9]|1[0-2])");

  private final FormFactory formFactory;
  private final MessagesApi messagesApi;
  private final ClassLoaderExecutionContext executionContext;

  /**
   * Gets formatted string for a data month as "yyyy - month name".
   *
   * @param monthString data month
   * @param locale      locale used
   * @return formatted string
   */
  public static String getMonthString(String monthString, Locale locale) {
    if (monthString != null) {
      Matcher matcher = DATA_MONTH_PATTERN.matcher(monthString);
      if (matcher.matches()) {
        return matcher.group(1) + " - " + new DateFormatSymbols(locale).getMonths()[Integer.parseInt(matcher.group(2)) - 1];
      }
    }
    return "";
  }

  /**
   * Gets formatted string for a data month as "yyyy - month name", optionally including the name of the tenant.
   *
   * @param tenant     tenant
   * @param monthString data month
   * @param locale      locale used
   * @param showTenant  <code>true</code> if the name of the tenant should be included,
   *                    <code>false</code> otherwise
   * @return formatted string
   */
  public static String getMonthString(Tenant tenant, String monthString, Locale locale,
          boolean showTenant) {
    return getMonthString(tenant, monthString, locale, false, showTenant);
  }

  /**
   * Gets formatted string for a data month as "yyyy - month name", optionally including the name of the tenant.
   *
   * @param tenant      tenant
   * @param monthString  data month
   * @param locale       locale used
   * @param showExported <code>true</code> if a note should be appended when an export was done for that month,
   *                     <code>false</code> otherwise
   * @param showTenant   <code>true</code> if the name of the tenant should be included,
   *                     <code>false</code> otherwise
   * @return formatted string
   */
  private static String getMonthString(Tenant tenant, String monthString, Locale locale,
          boolean showExported, boolean showTenant) {
    StringBuilder sb = new StringBuilder();
    if (monthString != null) {
      Matcher matcher = DATA_MONTH_PATTERN.matcher(monthString);
      if (matcher.matches()) {
        if (showTenant) {
          if (tenant != null) {
            sb.append(tenant.getName()).append(" - ");
          }
        }
        sb.append(matcher.group(1)).append(" - ");
        sb.append(new DateFormatSymbols(locale).getMonths()[Integer.parseInt(matcher.group(2)) - 1]);

        if (showExported) {
          AwzelExport ex = AwzelExport.findByMonth(monthString, tenant);
          if (ex != null) {
            sb.append(BankingApiMessages.getString("GeneralMessages.awvReportFileExported"));
          }
        }
      }
    }
    return sb.toString();
  }

  /**
   * Gets formatted string for a data month for a dedicated company for table headers, including a note if an
   * export was done for that month.
   *
   * @param tenant           dedicated company
   * @param monthString       data month
   * @param locale            locale used
   * @param showTenant        <code>true</code> if the name of the tenant should be included,
   *                          <code>false</code> otherwise
   * @return formatted string
   */
  public static String getMonthHeader(Tenant tenant, String monthString, Locale locale, boolean showTenant) {
    return getMonthString(tenant, monthString, locale, true, showTenant);
  }

  /**
   * Redirects to the AWV notification overview with a message that fetching is done (action).
   *
   * @param request The Http request
   * @return Redirect to the AWV notification overview
   */
  public Result update(Http.Request request) {
    Messages messages = messagesApi.preferred(request);
    Map<String, String> flashMap = new HashMap<>();
    flashMap.put("success", messages.at("awv.update.fetching.done"));
    return redirect(routes.Awv.notifications()).flashing(flashMap);
  }

  public static String getExportInformation(Tenant tenant, String month, Messages messages) {
    AwzelExport awzelExport = AwzelExport.findByMonth(month, tenant);
    if (awzelExport == null) {
      return null;
    }
    if (awzelExport.getExportUser() == null) {
      return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.reportFileCreated.short", awzelExport.getExportTime());
    }
    return messages.at("awv.notifications.exported.long", awzelExport.getExportTime(), awzelExport.getExportUser());
  }

  public static boolean isMonthExportable(String month, User user) {
    if ((month != null) && (month.matches("\\d{6}"))) {
      Query<AwzelEntry> iterator = AwzelEntry.getEntriesForMonth(Integer.parseInt(month.substring(4)),
              Integer.parseInt(month.substring(0, 4)), user);
      MyConsumer consumer = new MyConsumer();
      iterator.findEach(consumer);
      if (consumer.hasInvalid) {
        return false;
      }
      return consumer.hasEntries;
    }
    return false;
  }

  private static class MyConsumer implements Consumer<AwzelEntry> {
    boolean hasEntries = false;
    boolean hasInvalid = false;

    @Override
    public void accept(AwzelEntry bean) {
      hasEntries = true;
      if (!(hasInvalid) && (!AwzelApi.isEntryValid(bean))) {
        hasInvalid = true;
      }
    }
  }

  public static String getParticipantCompany(AwzelParticipantContactPerson contactPerson) {
    StringBuilder textBuilder = new StringBuilder();
    if (contactPerson.getCompany().getName() != null) {
      textBuilder.append(contactPerson.getCompany().getName());
    }

    if (contactPerson.getCompany().getInstituteId() != null) {
      if (!(textBuilder.isEmpty())) {
        textBuilder.append(" - ");
      }
      textBuilder.append(contactPerson.getCompany().getInstituteId());
    }
    return textBuilder.toString();
  }

  public static String getParticipantContactPerson(AwzelParticipantContactPerson contactPerson) {
    StringBuilder textBuilder = new StringBuilder();
    if ((contactPerson.getTitle() != null) && (!(contactPerson.getTitle().isEmpty()))) {
      textBuilder.append(contactPerson.getTitle());
    }
    if ((contactPerson.getSurname() != null) && (!(contactPerson.getSurname().isEmpty()))) {
      if (!(textBuilder.isEmpty())) {
        textBuilder.append(' ');
      }
      textBuilder.append(contactPerson.getSurname());
    }
    if ((contactPerson.getFirstName() != null) && (!(contactPerson.getFirstName().isEmpty()))) {
      if (!(textBuilder.isEmpty())) {
        textBuilder.append(", ");
      }
      textBuilder.append(contactPerson.getFirstName());
    }
    if ((contactPerson.getExtranetId() != null) && (!(contactPerson.getExtranetId().isEmpty()))) {
      if (!(textBuilder.isEmpty())) {
        textBuilder.append(" - ");
      }
      textBuilder.append(contactPerson.getExtranetId());
    }
    return textBuilder.toString();
  }

  /**
   * Create a List with reporters for AWV notifications.
   *
   * @param user         The current user.
   * @param addEmptyLine <code>true</code> if an empty entry should be added.
   * @return The List.
   */
  public static Seq<Tuple2<String, String>> getEntryReporters(User user, boolean addEmptyLine) {
    List<Tuple2<String, String>> result = new ArrayList<>();
    if (addEmptyLine) {
      result.add(Scala.Tuple("", ""));
    }
    StringBuilder displayName = new StringBuilder();
    for (AwzelParticipantContactPerson contactPerson : AwzelParticipantContactPerson.findAll(user).findList()) {
      displayName.setLength(0);
      if ((contactPerson.getCompany().getName() != null) && (!(contactPerson.getCompany().getName().isEmpty()))) {
        displayName.append(contactPerson.getCompany().getName());
      }
      if ((contactPerson.getCompany().getInstituteId() != null) && (!(contactPerson.getCompany().getInstituteId().isEmpty()))) {
        if (!(displayName.isEmpty())) {
          displayName.append(" (").append(contactPerson.getCompany().getInstituteId()).append(')');
        } else {
          displayName.append(contactPerson.getCompany().getInstituteId());
        }
      }
      if (!displayName.isEmpty()) {
        displayName.append(" - ");
      }
      if ((contactPerson.getSurname() != null) && (!(contactPerson.getSurname().isEmpty()))) {
        displayName.append(contactPerson.getSurname());
      }
      if ((contactPerson.getFirstName() != null) && (!(contactPerson.getFirstName().isEmpty()))) {
        if ((contactPerson.getSurname() != null) && (!(contactPerson.getSurname().isEmpty()))) {
          displayName.append(", ");
        }
        displayName.append(contactPerson.getFirstName());
      }
      result.add(Scala.Tuple(String.valueOf(contactPerson.getPersonId()), Utils.addZWNJ(displayName.toString())));
    }

    result.sort((o1, o2) -> {
      if ((o1 == null) || (o1._2 == null)) {
        if ((o2 == null) || (o2._2 == null)) {
          return 0;
        }
        return 1;
      }
      return o1._2.compareTo(o2._2);
    });
    return Scala.toSeq(result);
  }

  /**
   * Create a List with countries for AWV notifications.
   *
   * @param locale The current locale.
   * @return The List.
   */
  public static Seq<Tuple2<String, String>> getCountries(Locale locale) {
    return getCountries(locale, false);
  }

  /**
   * Create a List with countries for AWV notifications.
   *
   * @param locale         The current locale.
   * @param includeGermany <code>true</code> if Germany should be added at the top of the list
   * @return The List.
   */
  public static Seq<Tuple2<String, String>> getCountries(Locale locale, boolean includeGermany) {
    List<Tuple2<String, String>> result = new ArrayList<>();
    CountryProvider provider = new CountryProvider(locale);
    for (String label : provider.getCountryLabels()) {
      result.add(Scala.Tuple(provider.getISOCountryCode(label), label));
    }
    result.sort((o1, o2) -> {
      if ((o1 == null) || (o1._2 == null)) {
        if ((o2 == null) || (o2._2 == null)) {
          return 0;
        }
        return 1;
      }
      return o1._2.compareTo(o2._2);
    });
    if (includeGermany) {
      result.add(0, Scala.Tuple(Locale.GERMANY.getCountry(), Locale.GERMANY.getDisplayCountry(locale)));
    }
    return Scala.toSeq(result);
  }

  public static String editHelpUrl(AwzelEntry.EntryType entryType) {
    if (entryType == EntryType.DIKA) {
      return "awv/services-capital";
    } else if (entryType == EntryType.DIRINV) {
      return "awv/direct-investments";
    } else if (entryType == EntryType.TRANSIT) {
      return "awv/transit-trade";
    }
    return "awv/notification-create";
  }

  @Inject
  public Awv(FormFactory formFactory, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext,
          Formatters formatters) {
    this.formFactory = formFactory;
    this.messagesApi = messagesApi;
    this.executionContext = executionContext;
    formatters.register(BigDecimal.class, new BigDecimalFormatter());
  }

  /**
   * Shows the AWV notifications (action).
   *
   * @param request The http request.
   * @return The AWV notifications.
   */
  public Result notifications(Http.Request request) {
    Form<AwvCreateReportForm> form = formFactory.form(AwvCreateReportForm.class)
            .fill(new AwvCreateReportForm());
    return loadNotifications(request, form);
  }

  /**
   * Loads the AWV notifications.
   *
   * @param request The http request.
   * @param form    The form to enter the data for creating a report.
   * @return The AWV notifications.
   */
  private Result loadNotifications(Http.Request request, Form<AwvCreateReportForm> form) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    SortingHandler sort = new SortingHandler(user, Sorting.Table.AWZEL_ENTRY);
    Query<AwzelEntry> query = AwzelEntry.getQueryForUser(user)
            .order("reportMonth DESC");
    if (sort.getSortingColumn() == 1) {
      if (sort.isSortingAscending()) {
        query.order("category ASC");
      } else {
        query.order("category DESC");
      }
    } else if (sort.getSortingColumn() == 2) {
      if (sort.isSortingAscending()) {
        query.order("serviceCode ASC");
      } else {
        query.order("serviceCode DESC");
      }
    } else {
      if (sort.isSortingAscending()) {
        query.order("type ASC");
      } else {
        query.order("type DESC");
      }
    }
    sort.computeForQuery(query);
    Map<Tuple2<Tenant, String>, List<AwzelEntry>> entries = new HashMap<>();
    List<AwzelEntry> list;
    try {
      list = query.findList();
    } catch (PersistenceException e) {
      return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.AWZEL_ENTRY, routes.Awv.notifications());
    }
    for (AwzelEntry entry : list) {
      Tuple2<Tenant, String> key = Scala.Tuple(entry.getTenant(), entry.getReportMonth());
      list = entries.computeIfAbsent(key, k -> new ArrayList<>());
      list.add(entry);
    }
    return ok(awvnotifications.render(entries, form, sort, messages, request));
  }

  /**
   * Shows the AWV notifications page (action).
   *
   * @param request  The http request.
   * @param page     The number of the page.
   * @param pageSize The page size.
   * @return The AWV notifications.
   */
  public Result notificationsPage(Http.Request request, int page, int pageSize) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    new SortingHandler(user, Sorting.Table.AWZEL_ENTRY).updatePage(page, pageSize);
    return redirect(routes.Awv.notifications());
  }

  /**
   * Modify sorting for AWV notifications (action).
   *
   * @param request   The http request.
   * @param sort      The sort column.
   * @param ascending <code>true</code> for an ascendant sort, <code>false</code> otherwise.
   * @return The AWV notifications.
   */
  public Result notificationsSort(Http.Request request, int sort, boolean ascending) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    new SortingHandler(user, Sorting.Table.AWZEL_ENTRY).updateSort(sort, ascending);
    return redirect(routes.Awv.notifications());
  }

  /**
   * Shows the page for entering a new AWV notification (action).
   *
   * @param request The http request.
   * @param type    The type of the notification. "DIKA" is "Service and Capital", "DIRINV" is "Direct Investment",
   *                and "TRANSIT" is "Cross-border Goods Trade".
   * @return The page for entering a new AWV notification.
   */
  public Result newNotification(Http.Request request, String type) {
    return newNotification(request, type, false);
  }

  /**
   * Saves the new AWV notification (action).
   *
   * @param request The http request.
   * @param type    The type of the notification. "DIKA" is "Service and Capital", "DIRINV" is "Direct Investment",
   *                and "TRANSIT" is "Cross-border Goods Trade".
   * @return The page for a new AWV notification or the page with all notifications, if the notification could be
   * saved.
   */
  public Result postNewNotification(Http.Request request, String type) {
    return newNotification(request, type, true);
  }

  /**
   * Shows or saves the new AWV notification (action).
   *
   * @param request The http request.
   * @param type    The type of the notification. "DIKA" is "Service and Capital", "DIRINV" is "Direct Investment",
   *                and "TRANSIT" is "Cross-border Goods Trade".
   * @param post    <code>true</code> if the new notification should be saved,
   *                <code>false</code> if a new notification should be entered.
   * @return The page for a new AWV notification or the page with all notifications, if the notification could be
   * saved.
   */
  private Result newNotification(Http.Request request, String type, boolean post) {
    Messages messages = messagesApi.preferred(request);
    EntryType entryType = EntryType.valueOf(type);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Form<? extends AwvNotificationForm> form;
    if (entryType == EntryType.DIKA) {
      form = formFactory
              .form(AwvDikaNotificationForm.class)
              .fill(new AwvDikaNotificationForm());
    } else if (entryType == EntryType.TRANSIT) {
      form = formFactory
              .form(AwvTransitNotificationForm.class)
              .fill(new AwvTransitNotificationForm());
    } else if (entryType == EntryType.DIRINV) {
      form = formFactory
              .form(AwvDirinvNotificationForm.class)
              .fill(new AwvDirinvNotificationForm());
    } else {
      return redirect(routes.Awv.notifications()).flashing("error", messages.at("awv.notifications.type.unknown", type));
    }
    if (post) {
      form = form.bindFromRequest(request);
      if (!form.hasErrors()) {
        form = form.get().validate(form, messages.lang().toLocale(), user);
      }
      if (!form.hasErrors()) {
        form.get().store(user);
      }
      if (form.hasErrors()) {
        return ok(newawvnotification.render(form, entryType, messages, request));
      }
      return redirect(routes.Awv.notifications())
              .flashing("success", messages.at("awv.notifications.new.done", entryType.ordinal()));
    }
    if (form.value().isPresent()) {
      return ok(newawvnotification.render(form, entryType, messages, request));
    }
    return internalServerError();
  }

  /**
   * Shows the details of an AWV notification (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification.
   * @return The details of an AWV notification.
   */
  public Result notification(Http.Request request, int id) {
    return notification(request, id, false, false);
  }

  /**
   * Saves the details of an AWV notification (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification.
   * @return The details of the AWV notification.
   */
  public Result postNotification(Http.Request request, int id) {
    return notification(request, id, true, false);
  }

  /**
   * Shows the edit mode of the details of an AWV notification (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification.
   * @return The details of an AWV notification in edit mode.
   */
  public Result notificationEdit(Http.Request request, int id) {
    return notification(request, id, false, true);
  }

  /**
   * Shows or edits the details of an AWV notification (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification.
   * @param post    <code>true</code> if the editing modifications to the notification should be saved,
   *                <code>false</code> if the details are shown.
   * @return The details of the AWV notification, or the list of AWV notifications if the notification is unknown.
   */
  private Result notification(Http.Request request, int id, boolean post, boolean inEditMode) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    AwzelEntry entry = AwzelEntry.findForId(id, user);
    if (entry == null) {
      return redirect(routes.Awv.notifications()).flashing("error", messages.at("awv.notifications.unknown"));
    }
    Form<? extends AwvNotificationForm> form;
    if (post) {
      if (entry.getType() == EntryType.DIKA) {
        form = formFactory
                .form(AwvDikaNotificationForm.class)
                .bindFromRequest(request);
      } else if (entry.getType() == EntryType.TRANSIT) {
        form = formFactory
                .form(AwvTransitNotificationForm.class)
                .bindFromRequest(request);
      } else if (entry.getType() == EntryType.DIRINV) {
        form = formFactory
                .form(AwvDirinvNotificationForm.class)
                .bindFromRequest(request);
      } else {
        return redirect(routes.Awv.notifications())
                .flashing("error", messages.at("awv.notifications.type.unknown", entry.getType()));
      }
      if (!form.hasErrors()) {
        form = form.get().validate(form, messages.lang().toLocale(), user);
      }
      if (!form.hasErrors()) {
        form.get().store(entry, user);
      }
      if (form.hasErrors()) {
        return ok(editawvnotification.render(form, entry, inEditMode, messages, request));
      }
      return redirect(routes.Awv.notification(id))
              .flashing("success", messages.at("awv.notifications.modified"));
    }

    if (entry.getType() == EntryType.DIKA) {
      form = formFactory
              .form(AwvDikaNotificationForm.class)
              .fill(new AwvDikaNotificationForm(entry));
    } else if (entry.getType() == EntryType.TRANSIT) {
      form = formFactory
              .form(AwvTransitNotificationForm.class)
              .fill(new AwvTransitNotificationForm(entry));
    } else if (entry.getType() == EntryType.DIRINV) {
      form = formFactory
              .form(AwvDirinvNotificationForm.class)
              .fill(new AwvDirinvNotificationForm(entry));
    } else {
      return redirect(routes.Awv.notifications())
              .flashing("error", messages.at("awv.notifications.type.unknown", entry.getType()));
    }
    return ok(editawvnotification.render(form, entry, inEditMode, messages, request));
  }

  /**
   * Deletes selected AWV notifications (action).
   *
   * @param request The http request.
   * @return The list of AWV notifications.
   */
  public Result deleteNotifications(Http.Request request) {
    return deleteAwvNotifications(request, null);
  }

  /**
   * Deletes an AWV notification (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification.
   * @return The list of AWV notifications.
   */
  public Result deleteNotification(Http.Request request, Integer id) {
    return deleteAwvNotifications(request, id);
  }

  /**
   * Deletes AWV notifications (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification or <code>null</code> if the selected notifications should be
   *                deleted.
   * @return The list of AWV notifications.
   */
  public Result deleteAwvNotifications(Http.Request request, Integer id) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    List<Integer> selectedIds;
    if (id != null) {
      selectedIds = Collections.singletonList(id);
    } else {
      String selection = formFactory.form(SimpleTextForm.class)
              .bindFromRequest(request).get().text;
      selectedIds = getSelectionIds(selection);
    }
    int number;
    if (!(selectedIds.isEmpty())) {
      List<AwzelEntry> entries = AwzelEntry.findForIds(selectedIds, user);
      number = DB.deleteAll(entries);
    } else {
      number = 0;
    }
    String flashKey;
    if (number == 0) {
      flashKey = "warning";
    } else {
      flashKey = "success";
    }
    return redirect(routes.Awv.notifications()).flashing(flashKey, messages.at("awv.notifications.delete", number));
  }

  /**
   * Creates AWV cancellation messages for selected AWV notifications (action).
   *
   * @param request The http request.
   * @return The list of AWV notifications.
   */
  public Result createCancellation(Http.Request request) {
    return createCancellation(request, null);
  }

  /**
   * Creates an AWV cancellation message for an AWV notification (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification or <code>null</code> if the selected notifications should be
   *                cancelled.
   * @return The AWV notification.
   */
  public Result createCancellationSingle(Http.Request request, Integer id) {
    return createCancellation(request, id);
  }

  /**
   * Creates AWV cancellation messages for AWV notifications (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification or <code>null</code> if the selected notifications should be
   *                cancelled.
   * @return The AWV notification or the list of the AWV notifications.
   */
  private Result createCancellation(Http.Request request, Integer id) {
    Messages messages = messagesApi.preferred(request);
    String selection = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    List<Integer> selectedIds;
    if (id != null) {
      selectedIds = Collections.singletonList(id);
    } else {
      selectedIds = getSelectionIds(selection);
    }
    int number = 0;
    if (!(selectedIds.isEmpty())) {
      List<AwzelEntry> entries = AwzelEntry.findForIds(selectedIds, user);
      for (AwzelEntry entry : entries) {
        if (!(AwzelApi.isEntryCancelable(entry))) {
          continue;
        }
        AwzelApi.createCancellationFromAwzelEntry(entry);
        number++;
      }
    }
    String flashKey;
    if (number == 0) {
      flashKey = "warning";
    } else {
      flashKey = "success";
    }
    if (id != null) {
      return redirect(routes.Awv.notification(id)).flashing(flashKey, messages.at("awv.notifications.createcancellation.done", number));
    }
    return redirect(routes.Awv.notifications()).flashing(flashKey, messages.at("awv.notifications.createcancellation.done", number));
  }

  /**
   * Shows the page for converting an existing AWV notification (action).
   *
   * @param request       The Http request.
   * @param id            Internal id (number) of an existing AWV notification.
   * @param newTypeString The type to which the existing notification is to be converted.
   * @return The page for converting the AWV notification, if the AWV notification cannot be converted to the type, or the AWV notification list.
   */
  public Result changeNotificationType(Http.Request request, int id, String newTypeString) {
    return changeNotificationType(request, id, newTypeString, false);
  }

  /**
   * Shows the page for converting an existing AWV notification (action).
   *
   * @param request           The Http request.
   * @param id                Internal id (number) of an existing AWV notification.
   * @param newTypeString     The type to which the existing notification is to be converted.
   * @return The page for converting the AWV notification, if the AWV notification cannot be converted to the type, or the AWV notification list.
   */
  public Result postChangeNotificationType(Http.Request request, int id, String newTypeString) {
    return changeNotificationType(request, id, newTypeString, true);
  }

  /**
   * Handle a page for converting an existing AWV notification.
   *
   * @param request       The Http request.
   * @param id            Internal id (number) of an existing AWV notification.
   * @param newTypeString The type to which the existing notification is to be converted.
   * @param post          <code>true</code> if the AWV entry should be converted, <code>false</code> if the converting page is to be rendered.
   * @return The page for converting the AWV notification, if the AWV notification cannot be converted to the type, or the AWV notification list.
   */
  private Result changeNotificationType(Http.Request request, int id, String newTypeString, boolean post) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    AwzelEntry entry = AwzelEntry.findForId(id, user);
    if (entry == null) {
      return redirect(routes.Awv.notifications()).flashing("error", messages.at("awv.notifications.unknown"));
    }
    EntryType newType = EntryType.valueOf(newTypeString);
    if (newType == entry.getType()) {
      return redirect(routes.Awv.notifications())
              .flashing("error", messages.at("awv.notifications.changenotificationtype.unknowntype", newTypeString));
    }
    Form<? extends AwvNotificationForm> form;
    if (post) {
      if (newType == EntryType.DIKA) {
        form = formFactory
                .form(AwvDikaNotificationForm.class)
                .bindFromRequest(request);
      } else if (newType == EntryType.TRANSIT) {
        form = formFactory
                .form(AwvTransitNotificationForm.class)
                .bindFromRequest(request);
      } else if (newType == EntryType.DIRINV) {
        form = formFactory
                .form(AwvDirinvNotificationForm.class)
                .bindFromRequest(request);
      } else {
        return redirect(routes.Awv.notifications()).flashing("error", messages.at("awv.notifications.unknown"));
      }
      if (!form.hasErrors()) {
        form = form.get().validate(form, messages.lang().toLocale(), user);
      }
      if (!form.hasErrors()) {
        form.get().store(user);
      }
      if (form.hasErrors()) {
        return ok(convertawvnotification.render(form, newType, id, messages, request));
      }
      // delete old awv
      entry.delete();
      return redirect(routes.Awv.notifications())
              .flashing("success", messages.at("awv.notifications.changenotificationtype.done"));
    }

    if (newType == EntryType.DIKA) {
      form = formFactory
              .form(AwvDikaNotificationForm.class)
              .fill(new AwvDikaNotificationForm(entry));
    } else if (newType == EntryType.TRANSIT) {
      form = formFactory
              .form(AwvTransitNotificationForm.class)
              .fill(new AwvTransitNotificationForm(entry));
    } else if (newType == EntryType.DIRINV) {
      form = formFactory
              .form(AwvDirinvNotificationForm.class)
              .fill(new AwvDirinvNotificationForm(entry));
    } else {
      return redirect(routes.Awv.notifications()).flashing("error", messages.at("awv.notifications.unknown"));
    }
    return ok(convertawvnotification.render(form, newType, id, messages, request));
  }

  /**
   * Creates AWV reporting files from a list of AWV entries (action).
   *
   * @param request     The http request.
   * @param monthString The month for creating the AWV reporting file as a String in yyyyMM format.
   * @return The AWV reporting file.
   */
  public CompletionStage<Result> createReportFile(Http.Request request, String monthString) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Form<AwvCreateReportForm> form = formFactory.form(AwvCreateReportForm.class)
            .bindFromRequest(request);
    return CompletableFuture.supplyAsync(() -> {
      int month = -1;
      int year = -1;
      if (monthString != null) {
        Matcher m = DATA_MONTH_PATTERN.matcher(monthString);
        if (!(m.matches())) {
          return redirect(routes.Awv.notifications())
                  .flashing("error", MessageFormat.format(
                          BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.invalidMonth"), monthString));
        }
        year = Integer.parseInt(m.group(1));
        month = Integer.parseInt(m.group(2));
      }
      if (AwzelParticipantContactPerson.countNumberOfParticipants(user) == 0) {
        return redirect(routes.Awv.notifications())
                .flashing("error", messages.at("awv.notifications.report.noparticipants"));
      }
      Form<AwvCreateReportForm> resultForm = form;
      if (AwzelEntry.countEntriesForMonth(monthString, user) == 0) {
        return redirect(routes.Awv.notifications())
                .flashing("error", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.creatingAwvReport",
                        messages.at("awv.notifications.report.nodata")));
      }
      if (!resultForm.hasErrors()) {
        resultForm = resultForm.get().validate(messages, resultForm, month, year);
      }
      if ((!(resultForm.hasErrors())) && (resultForm.get().getReportCreationInfo() != null)) {
        Map<String, String> flashMap = new HashMap<>();
        ReportCreationRunnerApi runner = new ReportCreationRunnerApi(new File(Util.WORKSPACEDIR, "tmp"),
                resultForm.get().getReportCreationInfo(), user, BLLoggerPlay.getLogger(), messages.lang().toLocale(), false) {
          @Override
          protected void notifyListenersForCreatedExportFile() {
            /* needs not to be implemented */
          }

          @Override
          protected void handleError(String message) {
            Utils.addToFlash(flashMap, "error", message);
          }

          @Override
          protected boolean askToOverwrite(File file) {
            return true;
          }
        };
        runner.run();
        try {
          if (form.hasErrors() || (runner.getResultFiles() == null) || (runner.getResultFiles().isEmpty())) {
            return redirect(routes.Awv.notifications()).flashing(flashMap);
          } else if (runner.getResultFiles().size() > 1) {
            String filename = runner.getResultFiles().get(0).getName();
            filename = filename.substring(0, filename.length() - 3) + "zip";
            return supplyZipFile(runner.getResultFiles(), false, true)
                    .as("application/zip")
                    .withHeader("Content-Disposition", getFilenameAsHtmlAttachement(filename));
          } else {
            String filename = runner.getResultFiles().get(0).getName();
            String contentType;
            if ((filename.length() > 3) && (filename.substring(filename.length() - 3).equalsIgnoreCase("CSV"))) {
              contentType = "text/comma-separated-values";
            } else {
              contentType = "application/xml";
            }
            return supplyWorkspaceFile(runner.getResultFiles().get(0), false, true)
                    .as(contentType)
                    .withHeader("Content-Disposition", getFilenameAsHtmlAttachement(filename));
          }
        } catch (IOException | GeneralSecurityException e) {
          BLLoggerPlay.error("Failed to create the AWV report file!", e);
          return redirect(routes.Awv.notifications()).flashing("HTMLerror",
                  BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.creatingAwvReport",
                  Utils.getLocalizedMessage(e, messages)));
        }
      }
      return loadNotifications(request, resultForm);
    }, executionContext.current());
  }

  /**
   * Creates AWV notifications from selected signed payments (action).
   *
   * @param request     The http request.
   * @return The signed payments overview.
   */
  public Result createFromSignedPayments(Http.Request request) {
    return createAwvFromSignedPayments(request, null);
  }

  /**
   * Creates an AWV notification from a signed payment (action).
   *
   * @param request     The http request.
   * @param id          The id of the signed payment.
   * @return The page of the signed payment.
   */
  public Result createFromSignedPayment(Http.Request request, Integer id) {
    return createAwvFromSignedPayments(request, id);
  }

  /**
   * Creates AWV notifications from signed payment(s) (action).
   *
   * @param request     The http request.
   * @param id          The id of the signed payment or <code>null</code> for the selected signed payments.
   * @return The page of the signed payment or the signed payments overview.
   */
  private Result createAwvFromSignedPayments(Http.Request request, Integer id) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    List<Integer> ids;
    Call redirectTo;
    if (id != null) {
      redirectTo = routes.SignedPayments.payment(id, null);
      ids = Collections.singletonList(id);
    } else {
      redirectTo = routes.SignedPayments.index(false);
      String paymentIds = formFactory.form(SimpleTextForm.class)
              .bindFromRequest(request).get().text;
      ids = getSelectionIds(paymentIds);
    }
    AwvPaymentReportCollector collector = new AwvPaymentReportCollector();
    int count = 0;
    for (SignedPayment signedPayment : SignedPayments.getQueryCheckPermission(user).where().in("id", ids).findList()) {
      try {
        if (collector.storePayment(new PaymentInfo(signedPayment)) != null) {
          count++;
        }
      } catch (PaymentException e) {
        BLLoggerPlay.error("Failed to read payment information for signed payment " + signedPayment.getId(), e);
      }
    }
    String flashKey;
    if (count == 0) {
      flashKey = "warning";
    } else {
      flashKey = "success";
    }
    return redirect(redirectTo).flashing(flashKey, messages.at("bookings.createawv.done", count));
  }

  /**
   * Creates AWV notifications for selected statement bookings (action).
   *
   * @param request     The http request.
   * @param accountId   The account for which the bookings are shown.
   * @param statementId The id of the statement to whose bookings the AWV notifications are to be added.
   * @param pageId      The document page to whose bookings the AWV notifications are to be added.
   * @param folder      The folder of the documents of which the first document contains the bookings to which the AWV
   *                    notifications are to be added.
   * @return The page with the bookings.
   */
  public Result createFromBookings(Http.Request request, Integer accountId, Integer statementId, Integer pageId, Integer folder) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    boolean checkPermission = CmUtils.checkAccountPermission(user);
    String bookingIds = formFactory.form(SimpleTextForm.class)
            .bindFromRequest(request).get().text;
    List<Integer> ids = getSelectionIds(bookingIds);
    AwvBookingsCollector collector = new AwvBookingsCollector();
    int count = 0;
    for (CmBooking booking : DB.find(CmBooking.class).where().in("id", ids).findList()) {
      if (Account.isAccountAllowed(booking.getAccount(), user, checkPermission)
              && (collector.storeStatementBooking(booking) != null)) {
        count++;
      }
    }
    String flashKey;
    if (count == 0) {
      flashKey = "warning";
    } else {
      flashKey = "success";
    }
    return redirect(routes.Bookings.bookings(accountId, null, statementId, pageId, folder, null))
            .flashing(flashKey, messages.at("bookings.createawv.done", count));
  }

  /**
   * Creates AWV notifications for selected DTI bookings (action).
   *
   * @param request     The http request.
   * @param accountId   The account for which the bookings are shown.
   * @param statementId The id of the statement whose bookings are shown.
   * @return The DTI page.
   */
  public Result createFromDti(Http.Request request, Integer accountId, Integer statementId) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    boolean checkPermission = CmUtils.checkAccountPermission(user);
    String bookingIds = formFactory.form(SimpleTextForm.class)
            .bindFromRequest(request).get().text;
    List<Integer> ids = getSelectionIds(bookingIds);
    AwvBookingsCollector collector = new AwvBookingsCollector();
    int count = 0;
    for (CmBooking booking : DB.find(CmBooking.class).where().in("id", ids).findList()) {
      if (Account.isAccountAllowed(booking.getAccount(), user, checkPermission)
              && (collector.storeStatementBooking(booking) != null)) {
        count++;
      }
    }
    String flashKey;
    if (count == 0) {
      flashKey = "warning";
    } else {
      flashKey = "success";
    }
    return redirect(routes.DtiView.dti(accountId, statementId, null))
            .flashing(flashKey, messages.at("bookings.createawv.done", count));
  }

  /**
   * Service to for auto completion for service codes for AWV reports.
   *
   * @param request   The http request.
   * @param entryType The type of the entry ("DIKA" for "Service and Capital", "TRANSIT" for
   *                  "Cross-border Goods Trade", or "DIRINV" for "Direct Investment").
   * @param category  The dedicated category or <code>null</code> if no category should be
   *                  used for filtering.
   * @param search    The value to be searched for.
   * @return List with the auto completion for service codes, tab separated, at most 10 lines.
   */
  public Result serviceCodes(Http.Request request, String entryType, Integer category, String search) {
    Locale locale = messagesApi.preferred(request).lang().toLocale();
    EntryType type = EntryType.valueOf(entryType);
    ServiceCodeProvider provider = new ServiceCodeProvider(type, BLLoggerPlay.getLogger(), locale);
    if ((category != null) && (category > 0)) {
      provider.setCategory(category);
    }

    // Send the proposals to the client
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    Writer writer = null;
    try {
      writer = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
      int i = 0;
      StringBuilder builder = new StringBuilder();
      for (ServiceCodeDetails details : provider.getProposals(search)) {
        builder.setLength(0);
        builder.append(details.getServiceCode()).append('\t').append(details.getLabel());
        if ((details.getDescription() != null) && (!(details.getDescription().isEmpty()))) {
          builder.append('\t').append(details.getDescription());
        }
        writer.write(builder.append('\n').toString());
        if (++i == 10) {
          break;
        }
      }
    } catch (IOException e) {
      BLLoggerPlay.error("Failed to create service code information!", e);
    } finally {
      Util.closeStream(writer);
    }
    return ok(baos.toByteArray());
  }

  /**
   * Service to for auto completion for ware code names for cross-border goods trade AWV reports.
   *
   * @param request The http request.
   * @param search  The value to be searched for.
   * @return List with the auto completion for ware code names, tab separated, at most 10 lines.
   */
  public Result wareCodeNames(Http.Request request, String search) {
    Locale locale = messagesApi.preferred(request).lang().toLocale();
    WareCodeProvider provider = new WareCodeProvider(locale);
    Map<String, String> proposals = provider.getProposals(search);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    if (!(proposals.isEmpty())) {
      // Send the proposals to the client
      Writer writer = null;
      try {
        writer = new OutputStreamWriter(baos, StandardCharsets.UTF_8);

        int i = 0;
        for (String code : proposals.keySet()) {
          writer.write(code + "\t" + proposals.get(code) + "\t" + provider.getWareDescription(code) + "\n");
          if (++i == 10) {
            break;
          }
        }
      } catch (IOException e) {
        BLLoggerPlay.error("Failed to create ware code information!", e);
      } finally {
        Util.closeStream(writer);
      }
    }
    return ok(baos.toByteArray());
  }

  /**
   * Shows the AWV notification participant overview (action)
   *
   * @param request The Http request
   * @return The AWV notification participants overview
   */
  public Result participants(Http.Request request) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    Messages messages = messagesApi.preferred(request);
    SortingHandler sort = new SortingHandler(user, Sorting.Table.AWZEL_PARTICIPANT);
    Query<AwzelParticipantContactPerson> query = AwzelParticipantContactPerson.findAll(user);
    Tenant t = Tenant.findById(Integer.parseInt(sort.getProperty("TENANT", "-1")), user, false);
    if (t != null) {
      query.where().eq("company.tenant", t);
    }
    if (sort.getSortingColumn() == 1) {
      if (sort.isSortingAscending()) {
        query.order("title ASC, surname ASC, firstName ASC, extranetId ASC");
      } else {
        query.order("title DESC, surname DESC, firstName DESC, extranetId DESC");
      }
    } else if (sort.getSortingColumn() == 2) {
      if (sort.isSortingAscending()) {
        query.order("department ASC");
      } else {
        query.order("department DESC");
      }
    } else if (sort.getSortingColumn() == 3) {
      if (sort.isSortingAscending()) {
        query.order("company.tenant ASC");
      } else {
        query.order("company.tenant DESC");
      }
    } else if (sort.isSortingAscending()) {
      query.order("company.name ASC, company.instituteId ASC");
    } else {
      query.order("company.name DESC, company.instituteId DESC");
    }
    sort.computeForQuery(query);
    List<AwzelParticipantContactPerson> list;
    try {
      list = query.findList();
    } catch (PersistenceException e) {
      return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.AWZEL_PARTICIPANT, routes.Awv.participants());
    }
    return ok(awvparticipants.render(list, sort, t, request, messages));
  }

  /**
   * Shows the AWV notification participant page (action).
   *
   * @param request  The http request.
   * @param page     The number of the page.
   * @param pageSize The page size.
   * @return The AWV notification participant page.
   */
  public Result participantsPage(Http.Request request, int page, int pageSize) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    new SortingHandler(user, Sorting.Table.AWZEL_PARTICIPANT).updatePage(page, pageSize);
    return redirect(routes.Awv.participants());
  }

  /**
   * Modify sorting for the AWV notification participants (action).
   *
   * @param request   The http request.
   * @param sort      The sort column.
   * @param ascending <code>true</code> for an ascendant sort, <code>false</code> otherwise.
   * @return The AWV notification participants.
   */
  public Result participantsSort(Http.Request request, int sort, boolean ascending) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    new SortingHandler(user, Sorting.Table.AWZEL_PARTICIPANT).updateSort(sort, ascending);
    return redirect(routes.Awv.participants());
  }

  /**
   * Shows only the participants for the dedicated tenant (action).
   *
   * @param request  Http request
   * @param tenantId Dedicated tenant to which the list is restricted to or <code>null</code> for all participants.
   * @return Redirect to participant overview.
   */
  public Result participantsTenant(Http.Request request, Integer tenantId) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    new SortingHandler(user, Sorting.Table.AWZEL_PARTICIPANT).setProperty("TENANT", tenantId != null ? String.valueOf(tenantId) : null);
    return redirect(routes.Awv.participants());
  }

  /**
   * Shows the page for entering a new AWV notification participant (action).
   *
   * @param request The http request.
   * @param post    <code>true</code> if the new participant should be saved,
   *                <code>false</code> if a new participant should be entered.
   * @return The page for a new AWV notification participant.
   */
  public Result newParticipant(Http.Request request, boolean post) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    if (post) {
      Form<AwvParticipantForm> form = formFactory.form(AwvParticipantForm.class)
              .bindFromRequest(request);
      if (!form.hasErrors()) {
        form = form.get().validate(form, user, null, messages);
      }
      if (form.hasErrors()) {
        return ok(newawvparticipant.render(form, messages, request));
      }
      form.get().store(user);
      Map<String, String> flashMap = new HashMap<>();
      flashMap.put("success", messages.at("awv.participants.new.done"));
      int deletedCompanies = form.get().deleteCompanies(user);
      if (deletedCompanies < 0) {
        flashMap.put("warning", messages.at("awv.participants.deletecompany.failed"));
      }
      return redirect(routes.Awv.participants()).flashing(flashMap);
    }
    Form<AwvParticipantForm> form = formFactory.form(AwvParticipantForm.class)
            .fill(new AwvParticipantForm(user));
    return ok(newawvparticipant.render(form, messages, request));
  }

  /**
   * Shows the details of an AWV notification participant (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification participant.
   * @return The details of an AWV notification participant.
   */
  public Result participant(Http.Request request, int id) {
    return participantDetails(request, id, false, false);
  }

  /**
   * Saves the details of an AWV notification participant (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification participant.
   * @return The details of the AWV notification participant.
   */
  public Result postParticipant(Http.Request request, int id) {
    return participantDetails(request, id, true, false);
  }

  /**
   * Shows the edit mode of the details of an AWV notification participant (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification participant.
   * @return The details of an AWV notification participant in edit mode.
   */
  public Result participantEdit(Http.Request request, int id) {
    return participantDetails(request, id, false, true);
  }

  /**
   * Shows or edits the details of an AWV notification participant (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification participant.
   * @param post    <code>true</code> if the editing modifications to the reporter should be saved,
   *                <code>false</code> if the details are shown.
   * @return The details of the AWV notification participant, or the list of participants if the participant is
   * unknown.
   */
  private Result participantDetails(Http.Request request, int id, boolean post, boolean editMode) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    AwzelParticipantContactPerson participant = DB.find(AwzelParticipantContactPerson.class, id);
    if ((participant == null) || (!(user.getTenants().contains(participant.getCompany().getTenant())))) {
      return redirect(routes.Awv.participants()).flashing("error", messages.at("awv.participants.unknown"));
    }
    Form<AwvParticipantForm> form;
    if (post) {
      form = formFactory.form(AwvParticipantForm.class)
              .bindFromRequest(request);
      if (!form.hasErrors()) {
        form = form.get().validate(form, user, participant, messages);
      }
      if (form.hasErrors()) {
        return ok(editawvparticipant.render(form, id, post || editMode, messages, request));
      }
      form.get().store(participant, user);
      Map<String, String> flashMap = new HashMap<>();
      flashMap.put("success", messages.at("awv.participants.edit.done"));
      int deletedCompanies = form.get().deleteCompanies(user);
      if (deletedCompanies < 0) {
        flashMap.put("warning", messages.at("awv.participants.deletecompany.failed"));
      }
      return redirect(routes.Awv.participant(id)).flashing(flashMap);
    }
    form = formFactory.form(AwvParticipantForm.class)
            .fill(new AwvParticipantForm(participant));
    return ok(editawvparticipant.render(form, id, editMode, messages, request));
  }

  /**
   * Deletes selected AWV notification participants (action).
   *
   * @param request The http request.
   * @return The list of AWV notification participants.
   */
  public Result deleteParticipants(Http.Request request) {
    return deleteAwvParticipants(request, null);
  }

  /**
   * Deletes an AWV notification participant (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification participant.
   * @return The list of AWV notification participants.
   */
  public Result deleteParticipant(Http.Request request, Integer id) {
    return deleteAwvParticipants(request, id);
  }

  /**
   * Deletes AWV notification participants (action).
   *
   * @param request The http request.
   * @param id      The ID of the AWV notification participant or <code>null</code> if the selected participants should be
   *                deleted.
   * @return The list of AWV notification participants.
   */
  public Result deleteAwvParticipants(Http.Request request, Integer id) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    List<Integer> requestedIds;
    if (id != null) {
      requestedIds = Collections.singletonList(id);
    } else {
      String selection = formFactory.form(SimpleTextForm.class)
              .bindFromRequest(request).get().text;
      requestedIds = getSelectionIds(selection);
    }
    List<Integer> ids = new ArrayList<>();
    for (Integer participantId : requestedIds) {
      if (participantId == null) {
        continue;
      }
      AwzelParticipantContactPerson participant = DB.find(AwzelParticipantContactPerson.class, participantId);
      if ((participant != null) && (participant.getCompany() != null)
              && (user.getTenants().contains(participant.getCompany().getTenant()))) {
        ids.add(participantId);
      }
    }
    int count;
    if (!(ids.isEmpty())) {
      Update<AwzelParticipantContactPerson> update;
      if (ids.size() == 1) {
        update = DB.createUpdate(AwzelParticipantContactPerson.class,
                "DELETE FROM AwzelParticipantContactPerson WHERE personId = :id");
        update.set("id", ids.get(0));
      } else {
        update = DB.createUpdate(AwzelParticipantContactPerson.class,
                "DELETE FROM AwzelParticipantContactPerson WHERE personId IN (:ids)");
        update.set("ids", ids);
      }
      try {
        count = update.execute();
      } catch (Exception e) {
        BLLoggerPlay.warning("Failed to delete AWV participant!", e);
        count = -1;
      }
    } else {
      count = 0;
    }
    String flashKey;
    String flashMessage;
    if (count < 0) {
      flashKey = "warning";
      flashMessage = messages.at("awv.participants.delete.failed", ids.size());
    } else if (count == 0) {
      flashKey = "warning";
      flashMessage = messages.at("awv.participants.delete", count);
    } else {
      flashKey = "success";
      flashMessage = messages.at("awv.participants.delete", count);
    }
    return redirect(routes.Awv.participants()).flashing(flashKey, flashMessage);
  }

}
