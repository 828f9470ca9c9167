/*
 * Renders the activity log as a paged, sortable table whose rows are not links. A filter dialog
 * posts to Logs.filterForm(true). The filter button opens the dialog by the id filter_modal. The
 * dialog receives filterForm.hasErrors as a data attribute. When filter is not null, the active
 * filter's description is shown with a link to filterForm(false). The choices for type and user
 * come from Logs, based on the current user's name.
 */
package views.html.settings

import controllers.{Logs, routes}
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Log, LogFilter, User}
import models.LogFilterForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * The activity log: who did what and when, filtered by type of entry, user and date.
 */
object logs extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[java.util.List[Log], Form[LogFilterForm], LogFilter, SortingHandler, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * filter is null when no filter is active. filterForm carries the values and errors of the
   * dialog.
   */
  def apply(list: java.util.List[Log], filterForm: Form[LogFilterForm], filter: LogFilter, sorting: SortingHandler)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // This page passes true to getFormFieldConstructor, where the other settings pages pass false.
    // It applies to the fields inside the filter dialog.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    // A def, so each use looks the user up again: twice per render, or three times when a filter
    // is active.
    def user: User = User.getUser(request.attrs.get(Security.USERNAME))
    // api reads labels from the banking API message bundle for the request's locale. m reads
    // Play's message files.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The Logs menu entry is marked. The fourth argument is passed to main as it stands.
    _display_(main(m("logs.title"), m("logs.lead"), Menu.Logs, "settings/logs") {
      // Order of the page: action bar, filter dialog, active filter, table.
      _display_(Seq[Any](
        _display_(navbar('id -> "logs_action_menu", 'class -> "bl-action-menu") {
          // The modal value must equal the dialog's id filter_modal for the button to find it.
          navbarbutton(api("GeneralMessages.filter"), "fa fa-filter", 'modal -> "filter_modal", 'id -> "filter_button")
        }),
        modal(api("GeneralMessages.filter"), 'id -> "filter_modal", Symbol("data-has-error") -> filterForm.hasErrors) {
          // The date field compares dates under the prefix "date", with both bounds passed as
          // null. The posted form goes to filterForm(true).
          helperForm(routes.Logs.filterForm(true), 'id -> "filter_form") { _display_(Seq[Any](CSRF.formField, globalErrors(filterForm.globalErrors),
            select(filterForm("type"), Logs.getTypesForFilter(user.getName), '_label -> api("GeneralMessages.type")),
            select(filterForm("filterUser"), Logs.getUsersForFilter(user.getName), '_label -> api("GeneralMessages.user")),
            comparedates(filterForm, "date", null, null, true, '_label -> api("GeneralMessages.date")),
            submitbutton("filter_submit", m("general.filter")))) }
        } (),
        _display_(if (filter != null) activefilter(Logs.getFilterDescription(filter, user, messages), routes.Logs.filterForm(false)) else null),
        _display_(pagingsortingtable(routes.Logs.indexPage(sorting.getPageNumber, sorting.getPageSize), list.size())("logsTable",
            routes.Logs.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting, false)(
          0 -> Seq('_label -> api("GeneralMessages.logs.timestamp"), '_sortAscending -> false),
          1 -> Seq('_label -> api("GeneralMessages.logs.actor")),
          2 -> Seq('_label -> api("GeneralMessages.tenant")),
          3 -> Seq('_label -> api("GeneralMessages.logs.message"))) {
          // null is passed where the folders page passes an edit route, and false as an extra
          // flag. The timestamp column starts in descending order. A null actor or tenant gives an
          // empty cell, and each timestamp is shown to the second without line breaks.
          _display_(for (l <- list.asScala.toSeq) yield sortingtablerow("logsTable", l.getId, null, false, sorting = sorting)(
            0 -> Seq('_label -> dateTimeSeconds(l.getLogTime), 'noBreak -> true),
            1 -> Seq('_label -> (if (l.getActor != null) l.getActor.getName else "")),
            2 -> Seq('_label -> (if (l.getTenant != null) l.getTenant.getName else "")),
            3 -> Seq('_label -> l.getMessage)))
        })))
    })
  }

  /**
   * Explicit-parameter entry point that forwards to apply.
   */
  def render(list: java.util.List[Log], filterForm: Form[LogFilterForm], filter: LogFilter, sorting: SortingHandler, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(list, filterForm, filter, sorting)(request, messages)

  /**
   * Curried form: list, filter form, filter and sorting first, then request and messages.
   */
  def f: (java.util.List[Log], Form[LogFilterForm], LogFilter, SortingHandler) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (list, filterForm, filter, sorting) => (request, messages) => apply(list, filterForm, filter, sorting)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
