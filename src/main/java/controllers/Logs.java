/*
 * Shows the log list in the settings area, with a per-user filter, sort order and page. `index`
 * loads the user's stored filter and sorting. It then builds the query in `logQuery`, which limits
 * rows by tenant, by message types visible to the user's group, by effective permissions and by an
 * active filter. The result is cut to one page. `filterForm`, `indexSort` and `indexPage` only
 * update the stored filter or sorting and redirect back to `index`. The static helpers supply the
 * option lists and the filter summary text used by the view.
 */
package controllers;

import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.UserEffectivePermissions;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.Log;
import de.garvovio.banking.database.vo.LogFilter;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;

import io.ebean.Expression;
import io.ebean.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import models.LogFilterForm;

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
import views.html.settings.logs;

@Security.Authenticated(AuthenticatorFor.Settings.class)
public class Logs extends Controller {

	/**
	 * Builds (id, name) pairs for the actor filter, always starting with an empty pair. An unknown
	 * operator gets only that pair. Admins get every user, and others get only users of their
	 * visible tenants.
	 */
	public static Seq<Tuple2<String, String>> getUsersForFilter(String userName) {
		List<Tuple2<String, String>> resultList = new ArrayList<>();
		resultList.add(Scala.Tuple("", ""));
		User operator = User.getUser(userName);
		if (operator == null) {
			return Scala.toSeq(resultList);
		}
		final List<User> usersToAdd;
		if (operator.isAdmin()) {
			usersToAdd = User.getAll();
		} else {
			usersToAdd = User.getAllForTenants(operator.getVisibleTenants(), true);
		}
		for (User u : usersToAdd) {
			resultList.add(Scala.Tuple(String.valueOf(u.getId()), Utils.addZWNJ(u.getName())));
		}
		return Scala.toSeq(resultList);
	}

	public static Seq<Tuple2<String, String>> getTypesForFilter(String userName) {
		List<Tuple2<String, String>> resultList = new ArrayList<>();
		resultList.add(Scala.Tuple("", ""));
		User operator = User.getUser(userName);
		if (operator == null) {
			return Scala.toSeq(resultList);
		}
		// Super admins see every message type. For everyone else, `canBeSeenByUser` decides, and
		// it is told whether any super admins are configured at all.
		boolean superAdminsExist = !Setup.SUPER_ADMINS.isEmpty();
		boolean isSuperAdmin = GeneralUtils.isSuperAdmin(operator);

		for (Logger.Message type : Logger.Message.values()) {
			if (isSuperAdmin || type.canBeSeenByUser(operator, superAdminsExist)) {
				resultList.add(Scala.Tuple(type.name(), Utils.addZWNJ(type.name())));
			}
		}
		return Scala.toSeq(resultList);
	}

	/**
	 * Joins the parts that are set with ", ". Each part is added only when its filter field has a
	 * value, so an empty filter gives an empty string.
	 */
	public static String getFilterDescription(LogFilter logFilter, User user, final Messages messages) {
		List<String> result = new ArrayList<>();
		if (logFilter.getType() != null) {
			result.add(messages.at("logs.filter.type") + ": " + logFilter.getType());
		}
		if (logFilter.getAccountId() != null) {
			Account account = Account.findById(logFilter.getAccountId());
			if (account != null) {
				result.add(messages.at("payment.filter.description.account", Account.getDefaultDisplayName(account)));
			}
		}
		if (logFilter.getDateCompator() != null
				&& (logFilter.getFromDate() != null || logFilter.getToDate() != null)) {
			final FilterComparator.Date comparator;
			final Date fromDate;
			final Date toDate;
			// A BETWEEN range with one open end is described as a one-sided comparison. For
			// example, BETWEEN with no from date and to date T becomes LESS with T placed first.
			// BETWEEN with from date F and no to date becomes GREATER with F. The message gets the
			// comparator's ordinal and both dates.
			if ((logFilter.getDateCompator() == FilterComparator.Date.BETWEEN)
					&& (logFilter.getFromDate() == null)) {
				comparator = FilterComparator.Date.LESS;
				fromDate = logFilter.getToDate();
				toDate = null;
			} else if ((logFilter.getDateCompator() == FilterComparator.Date.BETWEEN)
					&& (logFilter.getToDate() == null)) {
				comparator = FilterComparator.Date.GREATER;
				fromDate = logFilter.getFromDate();
				toDate = null;
			} else {
				comparator = logFilter.getDateCompator();
				fromDate = logFilter.getFromDate();
				toDate = logFilter.getToDate();
			}
			result.add(messages.at("logs.filter.date", comparator.ordinal(), fromDate, toDate));
		}
		// The actor part is added only when a user is passed. The lookup is limited to that user's
		// visible tenants, so an id outside them shows the `general.invaliduser` text with the raw
		// id.
		if ((user != null) && (logFilter.getFilterUserId() != null)) {
			User filterUser = User.getByIdForTenants(logFilter.getFilterUserId(), user.getVisibleTenants(), true);
			final String userName;
			if (filterUser != null) {
				userName = filterUser.getName();
			} else {
				userName = messages.at("general.invaliduser", logFilter.getFilterUserId());
			}
			result.add(BankingApiMessages.getString("GeneralMessages.logs.actor") + ": " + userName);
		}
		return String.join(", ", result);
	}

	/**
	 * Caches, per visibility group, the names of the message types that group may see. The set
	 * depends only on the enum, so it is computed once per group. Two concurrent first calls may
	 * both compute it, but they produce the same set.
	 */
	private static final Map<Logger.VisibleFor, Collection<String>> MESSAGE_NAMES_FOR_GROUP = new ConcurrentHashMap<>();

	private static Collection<String> getMessageNamesForGroup(Logger.VisibleFor userGroup) {
		if (!MESSAGE_NAMES_FOR_GROUP.containsKey(userGroup)) {
			final Collection<String> visibleMessageNames = Arrays.stream(Logger.Message.values())
					.filter(m -> m.isVisibleForUserGroup(userGroup)).map(Enum::name).collect(Collectors.toSet());
			MESSAGE_NAMES_FOR_GROUP.put(userGroup, visibleMessageNames);
		}
		return MESSAGE_NAMES_FOR_GROUP.get(userGroup);
	}

	private final FormFactory formFactory;
	private final MessagesApi messagesApi;
	private final ClassLoaderExecutionContext executionContext;

	@Inject
	public Logs(final FormFactory formFactory, final Formatters formatters, final MessagesApi messagesApi,
			final ClassLoaderExecutionContext executionContext) {
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
		this.executionContext = executionContext;
	}

	public Result filterForm(Http.Request request, boolean filterActive) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		LogFilter filter = LogFilter.getFilter(user);
		// Turning the filter off only clears its active flag and keeps its stored values. Turning
		// it on sets the flag before binding, so the data saved by `saveData` belongs to an active
		// filter. Binding errors re-render the list with the bound form.
		if (!filterActive) {
			filter.setActive(false);
			filter.save();
		} else {
			filter.setActive(true);
			Form<LogFilterForm> form = formFactory.form(LogFilterForm.class).bindFromRequest(request);
			if (form.hasErrors()) {
				return index(request, form);
			}

			LogFilterForm data = form.get();
			data.saveData(filter);
		}
		return redirect(routes.Logs.index());
	}

	public Result indexSort(Http.Request request, int sort, boolean ascending) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// Only the stored sort column and direction change. The redirect makes `index` rebuild the
		// query with them.
		new SortingHandler(user, Sorting.Table.LOGS).updateSort(sort, ascending);
		return redirect(routes.Logs.index());
	}

	public Result indexPage(Http.Request request, int page, int pageSize) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// Stores page and page size for the logs table. The next `index` call reads them back
		// through `SortingHandler`.
		new SortingHandler(user, Sorting.Table.LOGS).updatePage(page, pageSize);
		return redirect(routes.Logs.index());
	}

	public Result index(Http.Request request) {
		return index(request, null);
	}

	private Result index(Http.Request request, Form<LogFilterForm> logFilterForm) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// A request without a known user is sent to the start page with a no-permission warning.
		if (user == null) {
			return redirect(routes.Application.index()).flashing("warning",
					messagesApi.preferred(request).at("general.noPermission"));
		}
		LogFilter filter = LogFilter.getFilter(user);
		// With no form given, the form is filled from the stored filter. An inactive filter still
		// fills the form but is dropped before querying, so it does not limit the rows.
		if (logFilterForm == null) {
			final LogFilterForm data = new LogFilterForm(filter);
			logFilterForm = formFactory.form(LogFilterForm.class).fill(data);
		}
		if (filter != null && !filter.isActive()) {
			filter = null;
		}

		SortingHandler sorting = new SortingHandler(user, Sorting.Table.LOGS);
		Query<Log> query = logQuery(user, sorting.getSortingColumn(), sorting.isSortingAscending(), filter);
		sorting.computeForQuery(query);

		// Page numbers count from zero. For example, page 2 with page size 25 starts at row 50 and
		// returns at most 25 rows.
		return ok(views.html.settings.logs.render(
				query.setMaxRows(sorting.getPageSize()).setFirstRow(sorting.getPageNumber() * sorting.getPageSize())
						.findPagedList().getList(),
				logFilterForm, filter, sorting, request, messagesApi.preferred(request)));
	}

	private Query<Log> logQuery(User user, int sort, boolean asc, LogFilter filter) {
		Query<Log> query = DB.find(Log.class);

		if (!user.isAdmin()) {
			// Non-admins see only logs of their visible tenants.
			query.where().in("tenant", user.getVisibleTenants()).query();
		}

		Logger.VisibleFor userGroup;
		final boolean superAdminsExist = !Setup.SUPER_ADMINS.isEmpty();
		final boolean isSuperAdmin = GeneralUtils.isSuperAdmin(user);
		// A super admin, or any admin when no super admins are configured, gets the SUPER_ADMINS
		// group. Other admins get ADMINS, tenant admins get TENANT_ADMINS, and everyone else gets
		// ALL.
		if (isSuperAdmin || (!superAdminsExist && user.isAdmin())) {
			userGroup = Logger.VisibleFor.SUPER_ADMINS;
		} else if (user.isAdmin()) {
			userGroup = Logger.VisibleFor.ADMINS;
		} else if (user.isTenantAdmin()) {
			userGroup = Logger.VisibleFor.TENANT_ADMINS;
		} else {
			userGroup = Logger.VisibleFor.ALL;
		}
		query.where().in("messageName", getMessageNamesForGroup(userGroup));
		if (!user.isAdmin()) {
			UserEffectivePermissions.addUserEffectivePermissions(user, query, false);
		}

		if (filter != null) {
			Expression filterExpr = filter.getExpression();
			if (filterExpr != null) {
				query.where(filterExpr);
			}
		}
		// Soft-deleted log rows are included in the list.
		query.setIncludeSoftDeletes();

		// Column 0 sorts by log time and column 1 by actor name. Any other value adds no ordering
		// here.
		switch (sort) {
		case 0:
			if (asc) {
				query = query.order("logTime asc");
			} else {
				query = query.order("logTime  desc");
			}
			break;
		case 1:
			if (asc) {
				query = query.order("actor.name ASC");
			} else {
				query = query.order("actor.name DESC");
			}
			break;
		}
		return query;
	}
}
