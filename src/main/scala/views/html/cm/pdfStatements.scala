/*
 * Renders the list of PDF documents the banks delivered. The page has two hidden selection forms,
 * an action menu, a filter modal, an active-filter notice and a paged sortable table. The zip and
 * delete buttons submit the selection forms by id, and those forms name the table id
 * pdfStatementsTable. Each row links to its own file. The export-directory entry appears only for
 * administrators. render and f pass their arguments unchanged to apply.
 */
package views.html.cm

import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{CmPdfStatement, PdfStatementsFilter, User}
import models.PdfStatementFilterForm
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
 * The statements and other documents the banks delivered as PDF (BKA, BKI). A row opens the
 * file; selected files can be downloaded as a ZIP file or deleted; an administrator sets the
 * directory into which they are exported.
 */
object pdfStatements extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[java.util.List[CmPdfStatement], SortingHandler, Form[PdfStatementFilterForm], PdfStatementsFilter, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * list fills the table, and list.size() is the count given to pagingsortingtable. filter may be
   * null, and then no active-filter notice is shown.
   */
  def apply(list: java.util.List[CmPdfStatement], sorting: SortingHandler, filterForm: Form[PdfStatementFilterForm], filter: PdfStatementsFilter)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    // A def, not a val, so each use looks the user up again by the name stored in the request
    // attributes under Security.USERNAME.
    def user: User = User.getUser(request.attrs().get(Security.USERNAME))
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The layout gets the header and lead text, the PDFStatements menu entry and
    // "cm/pdf-statements".
    _display_(main(m("pdfstatements.header"), m("pdfstatements.lead"), Menu.PDFStatements, "cm/pdf-statements") {
      _display_(Seq[Any](
        selectionForm("pdf_zip_form", routes.PDFStatements.getZipFile(), "pdfStatementsTable"),
        selectionForm("pdf_delete_form", routes.PDFStatements.delete(), "pdfStatementsTable"),
        _display_(navbar('id -> "pdfstatements_action_menu", 'class -> "bl-action-menu") {
          // The zip button submits pdf_zip_form. The delete button submits pdf_delete_form and
          // carries the confirmation question in its data. The export-directory link is added only
          // when the current user is an administrator.
          _display_(Seq[Any](
            navbarbutton(m("pdfstatements.zipfile"), "fa fa-file-zipper", 'id -> "zip_button", 'data -> Seq("form" -> "pdf_zip_form")),
            navbarbutton(api("GeneralMessages.filter"), "fa fa-filter", 'modal -> "filter_modal", 'id -> "filter_button"),
            _display_(if (user.isAdmin) navbarbutton(m("pdfstatements.exportdir"), "fa fa-folder-open", 'link -> routes.PDFStatements.exportDirForm(), 'id -> "exportdir_button") else null),
            navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'class -> "btn-danger", 'id -> "delete_button", 'data -> Seq("form" -> "pdf_delete_form", "confirm" -> m("pdfstatements.delete.question")))))
        }),
        modal(api("GeneralMessages.filter"), 'id -> "filter_modal", Symbol("data-has-error") -> filterForm.hasErrors) {
          // The bank choices come from GeneralUtils.getBanks for the user's name. The type select
          // starts with an empty entry, then lists every CmPdfStatement.Type, using its name as
          // both value and label. comparedates renders the date comparison for the field "date".
          helperForm(routes.PDFStatements.filter(true), 'id -> "filter_form") { _display_(Seq[Any](CSRF.formField, globalErrors(filterForm.globalErrors),
            select(filterForm("bank"), controllers.util.GeneralUtils.getBanks(user.getName, true), '_label -> api("GeneralMessages.bank")),
            select(filterForm("type"), Seq("" -> "") ++ CmPdfStatement.Type.values.toSeq.map(t => t.name -> t.name), '_label -> api("GeneralMessages.type")),
            comparedates(filterForm, "date", null, null, true, '_label -> api("GeneralMessages.statementDate")),
            submitbutton("filter_submit", m("general.filter")))) }
        } (),
        _display_(if (filter != null && filter.isStatementActive) activefilter(m("pdfstatements.filter.active"), routes.PDFStatements.filter(false)) else null),
        _display_(pagingsortingtable(routes.PDFStatements.index_pageSize(sorting.getPageNumber, sorting.getPageSize), list.size())("pdfStatementsTable",
            routes.PDFStatements.index_sort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
          0 -> Seq('_label -> api("GeneralMessages.account")),
          1 -> Seq('_label -> api("GeneralMessages.type")),
          2 -> Seq('_label -> api("GeneralMessages.statementDate")),
          3 -> Seq('_label -> api("GeneralMessages.statementNumber")),
          4 -> Seq('_label -> api("GeneralMessages.fileName"))) {
          // Rows are keyed by statement id and open routes.PDFStatements.file for that id. A
          // document without an account shows its bank's icon and name instead, and a null type
          // shows as an empty string. Column 4 shows getZipFileName.
          _display_(for (s <- list.asScala.toSeq) yield sortingtablerow("pdfStatementsTable", s.getId, routes.PDFStatements.file(s.getId), sorting = sorting)(
            0 -> Seq('_label -> (if (s.getAccount != null) bankiconandaccount(s.getAccount, true) else bankiconandname(s.getBank))),
            1 -> Seq('_label -> (if (s.getType != null) s.getType.name else "")),
            2 -> Seq('_label -> date(s.getStatementDate)),
            3 -> Seq('_label -> s.getStatementNumber),
            4 -> Seq('_label -> s.getZipFileName)))
        })))
    })
  }

  /**
   * Passes request and messages on as apply's implicit arguments.
   */
  def render(list: java.util.List[CmPdfStatement], sorting: SortingHandler, filterForm: Form[PdfStatementFilterForm], filter: PdfStatementsFilter, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(list, sorting, filterForm, filter)(request, messages)

  /**
   * The same rendering as a curried function: list, sorting, form and filter first, then request
   * and messages.
   */
  def f: (java.util.List[CmPdfStatement], SortingHandler, Form[PdfStatementFilterForm], PdfStatementsFilter) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (list, sorting, filterForm, filter) => (request, messages) => apply(list, sorting, filterForm, filter)(request, messages)

  def ref: this.type = this
}
