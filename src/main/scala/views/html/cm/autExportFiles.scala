/*
 * Renders the list of automatic-export files inside the main layout: breadcrumbs, a ZIP form and a
 * delete form bound to the table autexportFilesTable, an action bar with a tenant selector, a
 * filter dialog, an active-filter notice and a paged, sortable table. The list, the sorting state,
 * the filter form and the filter come from the controller and are only read here. Buttons find
 * their forms through their data form value and the forms find the table through its id, so these
 * ids must stay in step.
 */
package views.html.cm

import controllers.{AutomaticExports, routes}
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{ExportFile, ExportFileFilter, Tenant, User}
import models.cm.AutomaticExportFileFilterForm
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
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template7}

/**
 * The files the automatic exports wrote. A row downloads its file; selected files can be
 * downloaded together as a ZIP file or deleted; the filter narrows the list by export, file name
 * and date.
 */
object autExportFiles extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[java.util.List[ExportFile], SortingHandler, Form[AutomaticExportFileFilterForm], ExportFileFilter, Tenant, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * list must not be null: its size feeds the paging table and its rows are iterated below.
   */
  def apply(list: java.util.List[ExportFile], sorting: SortingHandler, filterForm: Form[AutomaticExportFileFilterForm], filter: ExportFileFilter, tenant: Tenant)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // The flag is true here, while the export form passes false; what it changes lies in
    // getFormFieldConstructor.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    // This is a def, so User.getUser runs again at each use below: the filter text, the tenant
    // list and the export options.
    def user: User = User.getUser(request.attrs().get(Security.USERNAME))
    // Java varargs need AnyRef, so each argument is cast before the lookup in BankingApiMessages
    // for the request's locale.
    def api(key: String, args: Any*) = BankingApiMessages.getString(messages.lang.locale, key, args.map(_.asInstanceOf[AnyRef]): _*)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Returns the last path component of the workspace file, e.g. /exports/out/a.csv gives a.csv.
    // It is empty when the file or its path is null.
    def fileName(f: ExportFile) = if (f.getWorkspaceFile == null || f.getWorkspaceFile.getPath == null) "" else new java.io.File(f.getWorkspaceFile.getPath).getName
    // Computed once before rendering. An empty text hides the active-filter notice even while the
    // filter is active.
    val filterText = AutomaticExports.getFilterDescription(sorting, filter, user, messages)
    _display_(main(api("GeneralMessages.automaticExports"), m("autexports.files.lead"), Menu.AutExportsFiles, "statements/automatic-exports") {
      _display_(Seq[Any](
        breadcrumbs(api("GeneralMessages.automaticExports") -> Seq('link -> routes.AutomaticExports.index()), m("autexports.files.header") -> null),
        selectionForm("autexport_files_zip_form", routes.AutomaticExports.getZipFile(), "autexportFilesTable"),
        selectionForm("autexport_files_delete_form", routes.AutomaticExports.deleteFile(), "autexportFilesTable"),
        _display_(navbar('id -> "autexportfiles_action_menu", 'class -> "bl-action-menu") {
          // The zip and delete buttons name their forms through data form, and those names must
          // match the selection form ids above. Delete also carries the confirmation question.
          _display_(Seq[Any](
            navbarbutton(m("autexports.files.zip"), "fa fa-file-zipper", 'id -> "zip_button", 'data -> Seq("form" -> "autexport_files_zip_form")),
            navbarbutton(api("GeneralMessages.filter"), "fa fa-filter", 'modal -> "filter_modal", 'id -> "filter_button"),
            navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'class -> "btn-danger", 'id -> "delete_button", 'data -> Seq("form" -> "autexport_files_delete_form", "confirm" -> m("autexports.files.delete.question")))))
        } (
          tenantSelectButton(tenant, routes.AutomaticExports.files_tenant(null), user.getVisibleTenantsSorted.asScala.toSeq.map(t => t.getName -> routes.AutomaticExports.files_tenant(t.getId))))),
        modal(api("GeneralMessages.filter"), 'id -> "filter_modal", Symbol("data-has-error") -> filterForm.hasErrors) {
          // Posts to filesFilter with true, while the active-filter notice below calls it with
          // false. data-has-error tells the dialog whether the form came back with errors.
          helperForm(routes.AutomaticExports.filesFilter(true), 'id -> "filter_form") { _display_(Seq[Any](CSRF.formField, globalErrors(filterForm.globalErrors),
            select(filterForm("automaticExport"), AutomaticExports.getAutomaticExports(user.getName, true), '_label -> api("GeneralMessages.automaticExport")),
            comparetexts(filterForm, "fileName", 'maxlength -> 255, '_label -> api("GeneralMessages.fileName")),
            comparedates(filterForm, "date", null, null, true, '_label -> api("GeneralMessages.date")),
            submitbutton("filter_submit", m("general.filter"), 'icon -> "fa-filter"))) }
        } (),
        _display_(if (filter != null && filter.isExportFileActive && filterText.nonEmpty) activefilter(filterText, routes.AutomaticExports.filesFilter(false)) else null),
        _display_(pagingsortingtable(routes.AutomaticExports.files_pageSize(sorting.getPageNumber, sorting.getPageSize), list.size())("autexportFilesTable",
            routes.AutomaticExports.files_sort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
          1 -> Seq('_label -> api("GeneralMessages.fileName")),
          2 -> Seq('_label -> api("GeneralMessages.date"), '_sortAscending -> false),
          3 -> Seq('_label -> api("GeneralMessages.size"), 'class -> "text-end")) {
          // One row per file: its id for selection and a link that downloads it. The size is shown
          // in KB to one decimal: 1536 bytes is 1536 / 1024.0, giving 1.5 KB. A missing file or
          // size leaves the cell empty.
          _display_(for (f <- list.asScala.toSeq) yield sortingtablerow("autexportFilesTable", f.getId, routes.AutomaticExports.downloadFile(f.getId), sorting = sorting)(
            1 -> Seq('_label -> fileName(f)),
            2 -> Seq('_label -> dateTime(f.getLastUpdate)),
            3 -> Seq('_label -> (if (f.getWorkspaceFile != null && f.getWorkspaceFile.getSize != null) f"${f.getWorkspaceFile.getSize / 1024.0}%.1f KB" else ""), 'class -> "text-end")))
        })))
    })
  }

  /**
   * Template7 entry point, with request and messages passed explicitly.
   */
  def render(list: java.util.List[ExportFile], sorting: SortingHandler, filterForm: Form[AutomaticExportFileFilterForm], filter: ExportFileFilter, tenant: Tenant, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(list, sorting, filterForm, filter, tenant)(request, messages)

  /**
   * Curried form: the data first, then request and messages.
   */
  def f: (java.util.List[ExportFile], SortingHandler, Form[AutomaticExportFileFilterForm], ExportFileFilter, Tenant) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (list, sorting, filterForm, filter, tenant) => (request, messages) => apply(list, sorting, filterForm, filter, tenant)(request, messages)

  def ref: this.type = this
}
