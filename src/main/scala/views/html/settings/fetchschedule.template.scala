/*
 * Renders the HTML page that lists saved fetch schedulers and lets the user manage them. The page
 * is wrapped in the main layout and holds an action menu, hidden forms for fetch, delete and
 * filter, an optional queue-statistics modal and a paged, sortable table with one row per
 * scheduler. Small helper defs work out the current user's roles and the tenant context on each
 * render, and these decide which buttons, dropdown items and columns appear. The render method and
 * the curried function f both just pass their arguments on to apply. The template keeps no state
 * between renders.
 */
package views.html.settings

import controllers.FetchSchedule
import controllers.FetchSchedule.SchedulerType
import controllers.branding.Branding
import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Scheduler, Tenant, User}
import de.garvovio.banking.transfer.api.FetchScheduler.QueueStatistics
import models.SimpleTextForm
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import play.data.Form;
import play.twirl.api.{Html, HtmlFormat}
import play.twirl.api.TwirlFeatureImports.defining
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.{activefilter, bankiconandname, dateTime, globalErrors, javascript, main, modal, navbar, navbarbutton, pagingsortingtable, sortingtablerow, submitbutton, tenantSelectButton}
import views.html.forms.text
import views.html.helper.{CSRF, FieldConstructor, form}

import java.text.MessageFormat

/**
 * A Twirl template singleton with nine parameters: seven page values plus the implicit request and
 * messages. Because it implements Template9, it can be called generically through render or f.
 * Everything it prints comes from those arguments and from lookups made during the render.
 */
object fetchschedule extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template9[java.util.List[de.garvovio.banking.database.vo.Scheduler],java.util.Map[de.garvovio.banking.database.vo.Scheduler,java.util.Date],SortingHandler,Tenant,Form[SimpleTextForm],String,QueueStatistics,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
    * View für die Auflistung der gespeicherten Scheduler
    * und Dialog zum Löschen der Scheduler
    *
    * Stellt folgende Aktionen zur Verfügung:
    * - Hinzufügen/Editieren, Löschen von Schedules
    * - vorzeitiges Starten des Fetchens
    *
    */
  def apply(list: java.util.List[de.garvovio.banking.database.vo.Scheduler], nextFetchMap: java.util.Map[de.garvovio.banking.database.vo.Scheduler,java.util.Date], sort: SortingHandler, tenant: Tenant, filterForm: Form[SimpleTextForm], filter: String, statistics: QueueStatistics)(implicit request: Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {
    // _display_ turns the Seq of raw text fragments and nested helper results into one
    // HtmlFormat.Appendable. An if without an else yields null here, and Twirl's _display_ prints
    // nothing for null, so hidden sections leave no markup behind.
    _display_ {
      {

/**
 * user() repeats User.getUser on the request's username attribute every time it is called. It is
 * called from several helpers and once per table row for canBeEditedBy, and this template never
 * caches the result. username picks the text for the user column from three cases, listed below.
 */
def /*10.2*/user()/*10.6*/: User = {{ User.getUser(request.attrs.get(play.mvc.Security.USERNAME)) }};def /*136.2*/username/*136.10*/(s: Scheduler): String = {{
    // The null check on the login user comes first, so getName is never called on null. If a bank
    // user exists and is deactivated, the inactive label is added in parentheses, giving for
    // example "Name (inactive text)". If there is no bank user but a login user is present, the
    // plain name is shown.
    if (s.getLoginUser == null) Messages("fetchschedule.userAssignedAutomatically")
    else if (s.getBankUser != null && s.getBankUser.isDeactivated) s"${s.getLoginUser.getName} (${messages.at("general.inactive")})"
    else s.getLoginUser.getName
}};def /*148.2*/userID/*148.8*/(s: Scheduler): String = {{
    // Gives the tooltip for the user column. It returns null when there is no bank user, which
    // leaves the tooltip empty. Otherwise the message is treated as a java.text.MessageFormat
    // pattern, with the bank user's default user put into the {0} placeholder. Under MessageFormat
    // rules, single quotes in the pattern act as escape characters and are not printed.
    if (s.getBankUser == null) null else MessageFormat.format(Messages("openpayments.printHTDReport.userId"), s.getBankUser.getDefaultUser())
}};def /*156.2*/tenantId/*156.10*/: Integer = {{
    // This is a boxed Integer, so a missing tenant becomes null instead of a number. The same
    // value is passed to the createMissingSchedulesPage and adjustAssignedUsers routes for the
    // hint link and the dropdown. With no tenant selected, those routes therefore receive null.
    // hideTenantColumn, just below, hides the tenant column when a tenant is selected or when the
    // user manages at most one tenant, because every row would then show the same tenant.
    if (tenant == null) null else tenant.getId()
}};def /*165.2*/hideTenantColumn/*165.18*/(): Boolean = {{
    ((tenant != null || user().getManageableTenants().size() <= 1))
}};def /*178.2*/showResetSchedulesButton/*178.26*/(): Boolean = {{
    (!Branding.getBranding.doTenantsWithBank() || user().isAdmin)
}};def /*182.2*/showCreateMissingSchedulesButton/*182.34*/(): Boolean = {{
    (user().isAdminOrTenantAdmin || !user().isLocalUser)
}};def /*186.2*/showAdjustUsersButton/*186.23*/(): Boolean = {{
    // The "more" dropdown is rendered when at least one of the reset, create-missing, adjust-users
    // or statistics checks is true. Each of its four items is then hidden on its own through
    // 'hidden with the negated check. Reset needs either branding without tenants-with-bank or an
    // admin. Create-missing needs an admin or tenant admin, or a non-local user. Adjust-users,
    // this one, needs an admin or tenant admin.
    user().isAdminOrTenantAdmin
}};def /*190.2*/showStatistics/*190.16*/(): Boolean = {{
    // Only admins get the statistics menu entry, and this depends on the role alone. The
    // statistics_modal it opens is a separate block, rendered only when the statistics argument is
    // non-null. It then shows the active count, completed task count, pool size and largest pool
    // size from QueueStatistics.
    user().isAdmin
}};def /*197.2*/hasMissingSchedules/*197.21*/(): Boolean = {{
    // Evaluated once per render. It decides whether the info alert linking to the create-missing
    // page appears, and that link is built with tenantId.
    FetchSchedule.hasMissingSchedules(user(), tenant)
}};implicit def /*10.2*/implicitField/*10.15*/: FieldConstructor = {{ getFormFieldConstructor(true) }};
// Header and row cells pair up by their integer keys, not by position, so column 6 (customer ID)
// shows second. A key added to one side must be added to the other. The tenant column must use
// hideTenantColumn() in both places. In the last-fetch cell, the formatted date HTML goes as is
// into raw Html with the warning icon. That icon appears only for a non-null,
// non-empty error. The next-fetch cell shows a reschedule button whenever nextFetchMap.get(s)
// gives null, which covers both a missing key and a null date. The delete question renders the
// message with counts 0, 1 and 999 into data attributes; 999 is only a representative count above
// one.
Seq[Any](format.raw/*5.1*/("""
"""),format.raw/*7.1*/("""

"""),format.raw/*10.86*/("""

"""),format.raw/*11.36*/("""

"""),format.raw/*13.35*/("""

"""),format.raw/*15.12*/("""

"""),format.raw/*17.23*/("""

"""),format.raw/*104.12*/("""

"""),format.raw/*106.1*/("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*108.2*/main(Messages("fetchschedule.title"), Messages("fetchschedule.lead"), Menu.FetchSchedule, "settings/fetch-schedules")/*108.125*/ {_display_(Seq[Any](format.raw/*108.127*/("""

    """),_display_(/*110.6*/javascript("settings/fetchschedule.js")),format.raw/*110.45*/("""

    """),_display_(/*112.6*/form(routes.FetchSchedule.fetch(), 'id -> "fetch-schedule-form")/*112.69*/ {_display_(Seq[Any](format.raw/*112.71*/("""
        """),_display_(/*113.10*/CSRF/*113.14*/.formField),format.raw/*113.24*/("""
    """)))}),format.raw/*114.6*/("""

    """),_display_(/*116.6*/if(hasMissingSchedules())/*116.31*/ {_display_(Seq[Any](format.raw/*116.33*/("""
        """),format.raw/*117.9*/("""<div id="fetchScheduleHint" class="alert alert-info">
        """),_display_(/*118.10*/Html(Messages("fetchschedule.hintCreateMissingSchedules", routes.FetchSchedule.createMissingSchedulesPage("", tenantId)))),format.raw/*118.127*/("""
        """),format.raw/*119.9*/("""</div>
    """)))} else {null} ),format.raw/*120.6*/("""

    """),_display_(/*122.6*/navbar('id -> "fetchschedules_action_menu", 'class -> "bl-action-menu")/*122.76*/ {_display_(Seq[Any](format.raw/*122.78*/("""
        """),_display_(/*123.10*/if(user().isAdmin || !user().isLocalUser)/*123.52*/ {_display_(Seq[Any](format.raw/*123.54*/("""
            """),_display_(/*124.14*/navbarbutton("fetchschedule.new", "fa fa-plus", 'link -> routes.FetchSchedule.newSchedulerForm())),format.raw/*124.108*/("""
        """)))} else {null} ),format.raw/*125.10*/("""

        """),_display_(/*127.10*/navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'modal -> "delete-schedule-modal", 'class -> "btn-danger disabled disabled-menu-item")),format.raw/*127.129*/("""

        """),_display_(/*129.10*/navbarbutton("fetchschedule.fetch", "fa fa-play", 'id -> "fetch_button", 'class -> "btn-secondary disabled disabled-menu-item")),format.raw/*129.81*/("""

        """),_display_(/*131.10*/navbarbutton("fetchschedule.filter.title", "fa fa-filter", 'id -> "filter_button", 'modal -> "filter_modal")),format.raw/*131.93*/("""

        """),_display_(/*133.10*/navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fetchedFiles"), "fa fa-circle-arrow-down", 'link -> routes.Fetched.index)),format.raw/*133.156*/("""

        """),_display_(/*135.10*/if(showResetSchedulesButton() || showCreateMissingSchedulesButton() || showAdjustUsersButton() || showStatistics())/*135.127*/ {_display_(Seq[Any](format.raw/*135.129*/("""
            """),_display_(/*146.14*/navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(
                Seq('_label -> "fetchschedule.reset", 'icon -> "fa fa-undo", 'id -> "reset_schedules", 'linkId -> "reset_schedules_link", 'link -> routes.FetchSchedule.resetSchedulers,'tooltip -> "fetchschedule.reset.tooltip", 'hidden -> !showResetSchedulesButton()),
                Seq('_label -> "fetchschedule.createMissing", 'icon -> "fa fa-tasks", 'id -> "create_missing_schedules", 'linkId -> "create_missing_schedules_link", 'link -> routes.FetchSchedule.createMissingSchedulesPage("", tenantId), 'hidden -> !showCreateMissingSchedulesButton()),
                Seq('_label -> "fetchschedule.adjustUsers", 'icon -> "fa fa-users", 'id -> "adjust_users", 'linkId -> "adjust_users_link", 'link -> routes.FetchSchedule.adjustAssignedUsers(tenantId), 'tooltip -> "fetchschedule.adjustUsers.info", 'hidden -> !showAdjustUsersButton()),
                Seq('_label -> "fetchschedule.statistics", 'icon -> "fa fa-list-ol", 'id -> "statistics", 'modal -> "statistics_modal", 'hidden -> !showStatistics())
            ))),format.raw/*153.42*/("""
        """)))} else {null} ),format.raw/*154.10*/("""
    """)))} {_display_(Seq[Any](format.raw/*155.6*/("""
        """),_display_(/*157.6*/defining(user().getManageableTenantsSorted().map(t => t.getName() -> routes.FetchSchedule.index_tenant(t.getId()))) { tenantUrls =>_display_(Seq[Any](format.raw/*157.240*/("""
            """),_display_(/*158.14*/tenantSelectButton(tenant, routes.FetchSchedule.index_tenant(-1), tenantUrls.toSeq)),format.raw/*158.97*/("""
        """)))}),format.raw/*159.10*/("""
    """)))}),format.raw/*160.6*/("""

    """),_display_(/*162.6*/form(routes.FetchSchedule.delete(), 'id -> "delete-schedule-form")/*162.71*/ {_display_(Seq[Any](format.raw/*162.73*/("""
        """),_display_(/*163.10*/CSRF/*163.14*/.formField),format.raw/*163.24*/("""
        """),_display_(/*164.10*/modal("fetchschedule.delete.title", 'id -> "delete-schedule-modal" )/*164.77*/ {_display_(Seq[Any](format.raw/*164.79*/("""
            """),format.raw/*165.39*/("""<p id="delete_question" data-templatenone=""""),_display_(/*165.83*/Messages("fetchschedule.delete.label", 0)),format.raw/*165.124*/(""""
            data-templatesingular=""""),_display_(/*166.63*/Messages("fetchschedule.delete.label", 1)),format.raw/*166.104*/(""""
            data-templateplural=""""),_display_(/*167.61*/Messages("fetchschedule.delete.label", 999)),format.raw/*167.104*/("""">
            """),_display_(/*168.14*/Messages("fetchschedule.delete.label", 0)),format.raw/*168.55*/("""
            """),format.raw/*169.13*/("""</p>
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("delete_schedule_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw/*170.10*/("""
    """)))}),format.raw/*171.6*/("""

    """),_display_(/*173.6*/if(statistics != null)/*173.28*/ {_display_(Seq[Any](format.raw/*173.30*/("""
        """),_display_(/*174.10*/modal("fetchschedule.statistics.title", 'id -> "statistics_modal" )/*174.77*/ {_display_(Seq[Any](format.raw/*174.79*/("""
            """),format.raw/*175.13*/("""<p>"""),_display_(/*175.17*/Messages("fetchschedule.statistics.info")),format.raw/*175.58*/("""</p>
            <ul>
                <li>"""),_display_(/*177.22*/Messages("fetchschedule.statistics.activeCount", statistics.activeCount)),format.raw/*177.94*/("""</li>
                <li>"""),_display_(/*178.22*/Messages("fetchschedule.statistics.completedTaskCount", statistics.completedTaskCount)),format.raw/*178.108*/("""</li>
                <li>"""),_display_(/*179.22*/Messages("fetchschedule.statistics.poolSize", statistics.poolSize)),format.raw/*179.88*/("""</li>
                <li>"""),_display_(/*180.22*/Messages("fetchschedule.statistics.largestPoolSize", statistics.largestPoolSize)),format.raw/*180.103*/("""</li>
            </ul>
        """)))} {_display_(Seq[Any](format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw/*182.10*/("""
    """)))} else {null} ),format.raw/*183.6*/("""

    """),format.raw/*185.5*/("""
    """),_display_(/*186.6*/form(routes.FetchSchedule.index_filter(true))/*186.51*/ {_display_(Seq[Any](format.raw/*186.53*/("""
        """),_display_(/*187.10*/CSRF/*187.14*/.formField),format.raw/*187.24*/("""
        """),_display_(/*188.10*/modal("fetchschedule.filter.title", 'id -> "filter_modal" )/*188.69*/ {_display_(Seq[Any](format.raw/*188.71*/("""
            """),format.raw/*189.13*/("""<p>"""),_display_(/*189.17*/Messages("fetchschedule.filter.info")),format.raw/*189.54*/("""</p>
            """),_display_(/*190.14*/globalErrors(filterForm.globalErrors())),format.raw/*190.53*/("""
            """),_display_(/*191.14*/text(filterForm("text"), 'maxlength -> 255, '_label -> Messages("general.filter"))),format.raw/*191.95*/("""
        """)))} {_display_(Seq[Any](format.raw/*192.10*/("""
            """),_display_(/*193.14*/submitbutton("filter_schedules_submit", Messages("general.submit"), 'icon -> "fa-filter")),format.raw/*193.105*/("""
            """),format.raw/*194.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*194.88*/Messages("general.abort")),format.raw/*194.113*/("""</button>
            <button id="fetchschedule_filter_reset_button" type="button" class="btn btn-secondary">
            """),_display_(/*196.14*/BankingApiMessages/*196.32*/.getString(messages.lang.locale, "GeneralMessages.reset")),format.raw/*196.89*/("""
            """),format.raw/*197.13*/("""</button>
        """)))}),format.raw/*198.10*/("""
    """)))}),format.raw/*199.6*/("""

    """),_display_(/*201.6*/if(filter != null)/*201.24*/ {_display_(Seq[Any](format.raw/*201.26*/("""
        """),_display_(/*202.10*/activefilter(filter, routes.FetchSchedule.index_filter(false))),format.raw/*202.72*/("""
    """)))} else {null} ),format.raw/*203.6*/("""

    """),_display_(/*205.6*/pagingsortingtable(
        routes.FetchSchedule.indexPageSize(sort.getPageNumber, sort.getPageSize),
        list.size())(
        "schedulersTable",
        routes.FetchSchedule.indexSort(sort.getSortingColumn, sort.isSortingAscending),
        sort)(
            0 -> Seq('_label -> "fetchschedule.fetchType"),
            6 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.customerID")),
            1 -> Seq('_label -> "fetchschedule.fetchInterval"),
            2 -> Seq('_label -> "fetchschedule.schedule", '_noSort -> true),
            3 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.user")),
            4 -> Seq('_label -> "fetchschedule.lastFetch", '_sortAscending -> false),
            5 -> Seq('_label -> "fetchschedule.nextFetch"),
            7 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn())
    )/*230.6*/ {_display_(Seq[Any](format.raw/*230.8*/("""
        """),_display_(/*231.10*/for( s <- list ) yield /*231.26*/ {_display_(Seq[Any](format.raw/*231.28*/("""
            """),_display_(/*232.14*/defining(s.canBeEditedBy(user())) { canEditSchedule =>_display_(Seq[Any](format.raw/*232.68*/("""
                """),_display_(/*233.18*/sortingtablerow("schedulersTable", s.getId, if (canEditSchedule) routes.FetchSchedule.edit(s.getId) else null, withDeleteButton = true, withCheckbox = false, addTemplate = false, Seq('class -> (if (canEditSchedule) "" else "greyed-out")), sort,
                    0 -> Seq('_label -> bankiconandname(s.getBank, suffix = "- "+ SchedulerType.getByClassname(s.getOrderOrFileType()).getLabel(messages)), 'tooltip -> FetchSchedule.getOrderTypesString(s)),
                    6 -> Seq('_label -> s.getBank.getCustomerId),
                    1 -> Seq('_label -> Messages(s"fetchschedule.${s.getInterval.name()}")),
                    2 -> Seq('_label -> s.getScheduleTimes(messages.lang.toLocale)),
                    3 -> Seq('_label -> username(s), 'tooltip -> userID(s)),
                    4 -> Seq('_label -> (if (s.getError != null && s.getError.nonEmpty) Html(s"""${dateTime(s.getLastFetch).toString}<span class="fa fa-circle-exclamation"></span> """) else dateTime(s.getLastFetch)), 'tooltip -> s.getError),
                    5 -> Seq('_label -> defining(nextFetchMap.get(s)){next => if(next != null) dateTime(next) else Html(s"""<a href="${routes.FetchSchedule.reschedule(s.getId)}" role="button" class="btn btn-secondary btn-sm"><span class="fa fa-refresh bl-button-icon"></span>"""+Messages("fetchschedule.reschedule")+"</a>")}),
                    7 -> Seq('_label -> s.getBank.getTenant.getName(), '_hidden -> hideTenantColumn())
                )),format.raw/*239.18*/("""
            """)))}),format.raw/*240.14*/("""
        """)))}),format.raw/*241.10*/("""
    """)))}),format.raw/*242.6*/("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes all nine arguments in one flat parameter list, as the Template9 interface requires. It
  // passes the last two to apply's implicit list, so generic callers can render the page without
  // implicits in scope.
  def render(list:java.util.List[de.garvovio.banking.database.vo.Scheduler],nextFetchMap:java.util.Map[de.garvovio.banking.database.vo.Scheduler,java.util.Date],sort:SortingHandler,tenant:Tenant,filterForm:Form[SimpleTextForm],filter:String,statistics:QueueStatistics,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,nextFetchMap,sort,tenant,filterForm,filter,statistics)(request,messages)

  // A curried form of apply. The first function takes the seven page values and returns a second
  // function that takes the request and messages. This matches apply's two parameter lists, so the
  // template can be passed around as a plain function value.
  def f:((java.util.List[de.garvovio.banking.database.vo.Scheduler],java.util.Map[de.garvovio.banking.database.vo.Scheduler,java.util.Date],SortingHandler,Tenant,Form[SimpleTextForm],String,QueueStatistics) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,nextFetchMap,sort,tenant,filterForm,filter,statistics) => (request,messages) => apply(list,nextFetchMap,sort,tenant,filterForm,filter,statistics)(request,messages)

  // Returns this singleton with its precise singleton type, giving callers a typed handle to the
  // template object itself.
  def ref: this.type = this

}
