/*
 * Renders the cash-management account overview as one HTML value inside the main layout. The page
 * holds hidden selection forms, an action menu, folder pills, an active-filter notice, several
 * modal dialogs, a paged sortable account table and a card of sums per currency. Menu entries find
 * their modal through its id, or submit a selection form through its id. Every selection form and
 * every hidden id field names the table id cmTable, so those ids must stay matched across the
 * page. render and f pass their arguments unchanged to apply.
 */
package views.html.cm

import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Account, CmFolder, User}
import de.garvovio.banking.mt940.api.{BalanceSumHandler, CMAccount}
import models.{CmDateRangeForm, CmFolderIdForm, CmFolderNameForm, DeleteForm, SimpleTextForm}
import models.cm.CmExportForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import scala.jdk.CollectionConverters._
import views.{Menu, Utils}
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template20}

/**
 * The account overview of cash management: every account with its newest statement, balances
 * and value balances; accounts with unread statements are marked. Accounts can be grouped into
 * folders, filtered, printed, exported, marked as read and their statements deleted; statements
 * can be imported and the automatic exports run. A row opens the bookings of its account.
 */
object cmOverview extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template20[java.util.List[CMAccount], java.util.List[CMAccount], java.util.Set[CMAccount], java.util.List[CmFolder], SortingHandler, CmFolder, BalanceSumHandler, Boolean, Boolean, Boolean, Form[CmDateRangeForm], Form[CmFolderNameForm], Form[CmFolderNameForm], Form[CmFolderIdForm], Form[SimpleTextForm], String, Form[CmExportForm], Form[DeleteForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * The table shows accounts, and accounts.size() is the count given to pagingsortingtable. unread
   * may be null, and then no row is bold. A null folder makes the "all" pill active and leaves out
   * the rename and delete folder controls. A null filterText leaves out the filter notice. The
   * sums card appears only when balances is non-null and has at least one currency.
   */
  def apply(allAccounts: java.util.List[CMAccount], accounts: java.util.List[CMAccount], unread: java.util.Set[CMAccount], folders: java.util.List[CmFolder], sorting: SortingHandler, folder: CmFolder, balances: BalanceSumHandler, multipleTenants: Boolean, anyAutomaticExports: Boolean, anySchedulers: Boolean, printForm: Form[CmDateRangeForm], newFolderForm: Form[CmFolderNameForm], renameFolderForm: Form[CmFolderNameForm], moveToFolderForm: Form[CmFolderIdForm], filterForm: Form[SimpleTextForm], filterText: String, exportForm: Form[CmExportForm], deleteForm: Form[DeleteForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Puts a FieldConstructor in implicit scope for the form helpers below that take one, so each
    // field in the modals is laid out through it.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    // Looks up labels shared with the banking API in BankingApiMessages, for the locale of the
    // current messages' language. Page-specific keys go through m instead.
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    // Resolves a key in Play's message files with optional arguments. The Scala messages it needs
    // come from the Java messages in scope through the PlayMagicForJava import.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Option turns a missing newest statement into None, so an account without statements yields a
    // null cell value instead of a date. Otherwise the cell is the statement's closing date,
    // formatted by date.
    def stmtDate(a: CMAccount) = Option(a.getNewestStatement).map(s => date(s.getClosingDate)).orNull
    // f chooses which statement figure to show, for example _.getClosingBalance for column 5 or
    // _.getSumDebit for column 12. The amount is formatted in the statement's own currency code,
    // and the value is null when there is no newest statement.
    def stmtAmount(a: CMAccount, f: de.garvovio.banking.database.vo.CmStatement => java.math.BigDecimal) =
      Option(a.getNewestStatement).map(s => amount(f(s), s.getCurrencyCode)).orNull
    // Formats one day's value balance in the account's currency, not in a statement's currency. A
    // null balance for that day gives a null cell.
    def vb(b: de.garvovio.banking.database.vo.CmBalance, a: CMAccount) = if (b == null) null else amount(b.getValueBalance, a.getAccount.getCurrency)
    _display_(main(api("GeneralMessages.accountOverview"), m("cm.lead"), Menu.CmAccountoverview, "cm/account-overview") {
      // Entries appear in the page in this order. The three forms at the top carry the ids that
      // the "more" dropdown names in its data form entries: cm_markasread_form,
      // cm_print_overview_form and cm_export_overview_form.
      _display_(Seq[Any](
        javascript("cm/cmOverview.js", "cmoverview_js"),
        selectionForm("cm_print_overview_form", routes.CmAccountOverview.printOverview(), "cmTable"),
        selectionForm("cm_export_overview_form", routes.CmAccountOverview.exportOverview(), "cmTable"),
        helperForm(routes.CmAccountOverview.markStatementsAsRead(), 'id -> "cm_markasread_form", 'class -> "bl-selection-form d-none", Symbol("data-table") -> "cmTable", Symbol("data-field") -> "accountIds") {
          // This form is hidden with d-none and holds only the CSRF token and an empty accountIds
          // input of class bl-selection-ids. Its data-table and data-field attributes tie it to
          // cmTable and to that field.
          _display_(Seq[Any](CSRF.formField, format.raw("<input type=\"hidden\" name=\"accountIds\" class=\"bl-selection-ids\">")))
        },
        _display_(navbar('id -> "cm_action_menu", 'class -> "bl-action-menu") {
          // Import is a plain link. Print, export and filter open their modals by id. In the
          // dropdown, the run-exports entry is replaced by a hidden placeholder when
          // anyAutomaticExports is false, so the array keeps its shape. runexports_modal is
          // rendered under the same flag, so the entry and its modal always appear together.
          _display_(Seq[Any](
            navbarbutton(m("cm.import.title"), "fa fa-file-import", 'link -> routes.CmAccountOverview.importStatementsForm(), 'id -> "import_button"),
            navbarbutton(api("GeneralMessages.print"), "fa fa-print", 'modal -> "print_modal", 'id -> "print_button"),
            navbarbutton(api("GeneralMessages.export"), "fa fa-file-export", 'modal -> "export_modal", 'id -> "export_button"),
            navbarbutton(api("GeneralMessages.filter"), "fa fa-filter", 'modal -> "filter_modal", 'id -> "filter_button"),
            navbarbutton("general.more", "fa fa-ellipsis", 'id -> "cm_more", 'dropdownItems -> Array(
              Seq('_label -> m("cm.markasread"), 'icon -> "fa fa-check", 'id -> "markasread_button", 'data -> Seq("form" -> "cm_markasread_form")),
              Seq('_label -> m("cm.printoverview"), 'icon -> "fa fa-print", 'id -> "printoverview_button", 'data -> Seq("form" -> "cm_print_overview_form")),
              Seq('_label -> m("cm.exportoverview"), 'icon -> "fa fa-file-csv", 'id -> "exportoverview_button", 'data -> Seq("form" -> "cm_export_overview_form")),
              Seq('_label -> m("cm.movetofolder.header"), 'icon -> "fa fa-folder", 'id -> "movetofolder_button", 'modal -> "movetofolder_modal"),
              Seq('_label -> m("cm.folder.new"), 'icon -> "fa fa-folder-plus", 'id -> "newfolder_button", 'modal -> "newfolder_modal"),
              (if (anyAutomaticExports) Seq('_label -> api("GeneralMessages.runExports"), 'icon -> "fa fa-share", 'id -> "runexports_button", 'modal -> "runexports_modal") else Seq('hidden -> true)),
              Seq('divider -> true),
              Seq('_label -> api("GeneralMessages.delete"), 'icon -> "fa fa-remove", 'id -> "delete_button", 'modal -> "delete_modal")))))
        }),
        _display_(if (!folders.isEmpty) _display_(Seq[Any](format.raw("<ul class=\"nav nav-pills mb-3 bl-cm-folders\"><li class=\"nav-item\"><a class=\"nav-link"),
          format.raw(if (folder == null) " active" else ""), format.raw("\" href=\""), _display_(routes.CmAccountOverview.index_folder(-1).url), format.raw("\">"), _display_(m("cm.folder.all")), format.raw("</a></li>"),
          _display_(for (f <- folders.asScala.toSeq) yield _display_(Seq[Any](format.raw("<li class=\"nav-item\"><a class=\"nav-link"), format.raw(if (f.equals(folder)) " active" else ""),
            format.raw("\" href=\""), _display_(routes.CmAccountOverview.index_folder(f.getId).url), format.raw("\">"), _display_(f.getName), format.raw("</a></li>")))),
          format.raw("</ul>"))) else null),
        _display_(if (filterText != null) activefilter(filterText, routes.CmAccountOverview.index_filter(false)) else null),
        modal(api("GeneralMessages.print"), 'id -> "print_modal") {
          // The selected account ids go into accountIds through its bl-selection-ids class. The
          // radio group chooses "all" or "range", and the two date fields are looked up with the
          // request language so their values are formatted for that locale.
          helperForm(routes.CmAccountOverview.print(), 'id -> "print_form") { _display_(Seq[Any](CSRF.formField,
            hidden(printForm("accountIds"), 'class -> "bl-selection-ids", Symbol("data-table") -> "cmTable"),
            radiogroup(printForm("printradio"), Seq("all" -> m("cm.print.all"), "range" -> m("cm.print.range")), '_label -> ""),
            datepicker(printForm("fromDate", messages.lang), null, null, true, '_label -> api("GeneralMessages.from")),
            datepicker(printForm("toDate", messages.lang), null, null, true, '_label -> api("GeneralMessages.to")),
            submitbutton("print_submit", api("GeneralMessages.print")))) }
        } (),
        modal(api("GeneralMessages.export"), 'id -> "export_modal") {
          // Works like the print form, but the ids field is named exportIds. The conversion
          // choices are built for the logged-in user, who is found by the user name stored in the
          // request attributes under Security.USERNAME.
          helperForm(routes.CmAccountOverview.exportAccounts(), 'id -> "export_form") { _display_(Seq[Any](CSRF.formField,
            hidden(exportForm("exportIds"), 'class -> "bl-selection-ids", Symbol("data-table") -> "cmTable"),
            radiogroup(exportForm("exportradio"), Seq("all" -> m("cm.export.all"), "range" -> m("cm.export.range")), '_label -> ""),
            select(exportForm("exportConverter"), controllers.Conversions.conversionOptions(messages, User.getUser(request.attrs().get(Security.USERNAME)), true, true), '_label -> api("GeneralMessages.conversion")),
            datepicker(exportForm("fromDate", messages.lang), null, null, true, '_label -> api("GeneralMessages.from")),
            datepicker(exportForm("toDate", messages.lang), null, null, true, '_label -> api("GeneralMessages.to")),
            submitbutton("export_submit", api("GeneralMessages.export")))) }
        } (),
        modal(api("GeneralMessages.filter"), 'id -> "filter_modal") {
          // Submitting posts to index_filter(true), while the active-filter notice above links to
          // index_filter(false). The argument therefore tells the two requests apart. The text is
          // limited to 255 characters.
          helperForm(routes.CmAccountOverview.index_filter(true), 'id -> "filter_form") { _display_(Seq[Any](CSRF.formField,
            text(filterForm("text"), '_label -> m("general.filter"), 'maxlength -> 255), submitbutton("filter_submit", m("general.filter")))) }
        } (),
        modal(m("cm.movetofolder.header"), 'id -> "movetofolder_modal", Symbol("data-has-error") -> moveToFolderForm.hasErrors) {
          // data-has-error is set from moveToFolderForm.hasErrors, and the form's global errors
          // are shown inside the modal. The folder options belong to the current user and include
          // an entry labelled by cm.movetofolder.nullFolder.
          helperForm(routes.CmAccountOverview.moveToFolderPost(), 'id -> "movetofolder_form") { _display_(Seq[Any](CSRF.formField, globalErrors(moveToFolderForm.globalErrors),
            hidden(moveToFolderForm("accountIds"), 'class -> "bl-selection-ids", Symbol("data-table") -> "cmTable"),
            select(moveToFolderForm("folderId"), models.CmFolderIdForm.getFolderOptions(User.getUser(request.attrs().get(Security.USERNAME)), m("cm.movetofolder.nullFolder")), '_label -> api("GeneralMessages.folder")),
            submitbutton("movetofolder_submit", m("general.submit")))) }
        } (),
        modal(m("cm.folder.new"), 'id -> "newfolder_modal", Symbol("data-has-error") -> newFolderForm.hasErrors) {
          // A new folder needs a name of at most 255 characters. The tenant select is added only
          // when multipleTenants is true.
          helperForm(routes.CmAccountOverview.index_newFolder(), 'id -> "newfolder_form") { _display_(Seq[Any](CSRF.formField, globalErrors(newFolderForm.globalErrors),
            text(newFolderForm("name"), '_label -> api("GeneralMessages.name"), 'maxlength -> 255),
            _display_(if (multipleTenants) tenantSelect(newFolderForm("tenantId"), true) else null),
            submitbutton("newfolder_submit", m("general.submit")))) }
        } (),
        _display_(if (folder != null) _display_(Seq[Any](
          modal(m("cm.folder.rename"), 'id -> "renamefolder_modal", Symbol("data-has-error") -> renameFolderForm.hasErrors) {
            // Rendered only while a folder is selected. The rename button only opens
            // renamefolder_modal through data-bs-target. The delete button submits
            // deletefolder_form at once, sending just the CSRF token, with no confirmation dialog.
            helperForm(routes.CmAccountOverview.index_renameFolder(), 'id -> "renamefolder_form") { _display_(Seq[Any](CSRF.formField, globalErrors(renameFolderForm.globalErrors),
              text(renameFolderForm("name"), '_label -> api("GeneralMessages.name"), 'maxlength -> 255), submitbutton("renamefolder_submit", m("general.submit")))) }
          } (),
          helperForm(routes.CmAccountOverview.index_deleteFolder(), 'id -> "deletefolder_form", 'class -> "d-inline") { _display_(Seq[Any](CSRF.formField,
            format.raw("<button type=\"button\" class=\"btn btn-secondary btn-sm\" data-bs-toggle=\"modal\" data-bs-target=\"#renamefolder_modal\">"), _display_(m("cm.folder.rename")),
            format.raw("</button> <button type=\"submit\" class=\"btn btn-danger btn-sm\" id=\"deletefolder_submit\">"), _display_(m("cm.folder.delete")), format.raw("</button>"))) })) else null),
        modal(m("cm.reallydelete.title"), 'id -> "delete_modal", Symbol("data-has-error") -> deleteForm.hasErrors) {
          // The question text and the danger button confirm the step. The selected ids are sent in
          // the field selectionIds, not accountIds.
          helperForm(routes.CmAccountOverview.delete(), 'id -> "delete_form") { _display_(Seq[Any](CSRF.formField, globalErrors(deleteForm.globalErrors),
            format.raw("<p>"), _display_(m("cm.reallydelete.question")), format.raw("</p>"),
            hidden(deleteForm("selectionIds"), 'class -> "bl-selection-ids", Symbol("data-table") -> "cmTable"),
            submitbutton("delete_submit", api("GeneralMessages.delete"), '_class -> "btn btn-danger"))) }
        } (),
        _display_(if (anyAutomaticExports) modal(api("GeneralMessages.runExports"), 'id -> "runexports_modal") {
          // Reuses printForm's accountIds, fromDate and toDate fields, so the run-exports request
          // carries the same field names as the print request.
          helperForm(routes.CmAccountOverview.runExports(), 'id -> "runexports_form") { _display_(Seq[Any](CSRF.formField,
            format.raw("<p>"), _display_(m("cm.runexports.question")), format.raw("</p>"),
            hidden(printForm("accountIds"), 'class -> "bl-selection-ids", Symbol("data-table") -> "cmTable"),
            datepicker(printForm("fromDate", messages.lang), null, null, true, '_label -> api("GeneralMessages.from")),
            datepicker(printForm("toDate", messages.lang), null, null, true, '_label -> api("GeneralMessages.to")),
            submitbutton("runexports_submit", api("GeneralMessages.runExports")))) }
        } () else null),
        _display_(pagingsortingtable(routes.CmAccountOverview.index_pageSize(sorting.getPageNumber, sorting.getPageSize), accounts.size())("cmTable",
            routes.CmAccountOverview.index_sort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
          0 -> Seq('_label -> api("GeneralMessages.account")),
          1 -> Seq('_label -> api("GeneralMessages.standardName")),
          2 -> Seq('_label -> api("GeneralMessages.nameInBankProfile")),
          3 -> Seq('_label -> api("GeneralMessages.accountOwner")),
          4 -> Seq('_label -> api("GeneralMessages.statementDate")),
          5 -> Seq('_label -> api("GeneralMessages.bookingBalance"), 'class -> "text-end"),
          6 -> Seq('_label -> api("GeneralMessages.creditLimit"), 'class -> "text-end"),
          7 -> Seq('_label -> api("GeneralMessages.freeLiquidity"), 'class -> "text-end"),
          8 -> Seq('_label -> api("GeneralMessages.valueBalance.today"), 'class -> "text-end"),
          9 -> Seq('_label -> api("GeneralMessages.valueBalance.tomorrow"), 'class -> "text-end"),
          10 -> Seq('_label -> api("GeneralMessages.valueBalance.dayAfterTomorrow"), 'class -> "text-end"),
          11 -> Seq('_label -> api("GeneralMessages.openingBalance"), 'class -> "text-end"),
          12 -> Seq('_label -> api("GeneralMessages.sumDebits"), 'class -> "text-end"),
          13 -> Seq('_label -> api("GeneralMessages.sumCredits"), 'class -> "text-end")) {
          // Each account in accounts becomes one row. Row cells are keyed 0 to 13, matching the
          // header keys above, so a new column needs the same key in both places. Columns 6 and 7
          // check for null inline, the same way stmtAmount and vb do.
          _display_(for (a <- accounts.asScala.toSeq) yield {
            val acc: Account = a.getAccount
            // Only the first two cells get the bold unread class. Whether a row counts as unread
            // depends on how CMAccount defines equality for Set.contains.
            val bold = if (unread != null && unread.contains(a)) "fw-bold bl-unread" else ""
            // The row is identified by the account id and links to that account's bookings, with
            // the other four booking parameters left null.
            sortingtablerow("cmTable", acc.getId, routes.Bookings.bookings(acc.getId, null, null, null, null), sorting = sorting)(
              0 -> Seq('_label -> bankiconandaccount(acc, true), 'class -> bold),
              1 -> Seq('_label -> a.getDisplayName, 'class -> bold),
              2 -> Seq('_label -> acc.getAccountHolderHTD),
              3 -> Seq('_label -> acc.getAccountHolder),
              4 -> Seq('_label -> stmtDate(a)),
              5 -> Seq('_label -> stmtAmount(a, _.getClosingBalance), 'class -> "text-end"),
              6 -> Seq('_label -> (if (acc.getCreditLimit != null) amount(acc.getCreditLimit, acc.getCurrency) else null), 'class -> "text-end"),
              7 -> Seq('_label -> (if (a.getFreeLiquidity != null) amount(a.getFreeLiquidity, acc.getCurrency) else null), 'class -> "text-end"),
              8 -> Seq('_label -> vb(a.getVbToday, a), 'class -> "text-end"),
              9 -> Seq('_label -> vb(a.getVbTomorrow, a), 'class -> "text-end"),
              10 -> Seq('_label -> vb(a.getVbAfterTomorrow, a), 'class -> "text-end"),
              11 -> Seq('_label -> stmtAmount(a, _.getOpeningBalance), 'class -> "text-end"),
              12 -> Seq('_label -> stmtAmount(a, _.getSumDebit), 'class -> "text-end"),
              13 -> Seq('_label -> stmtAmount(a, _.getSumCredit), 'class -> "text-end"))
          })
        }),
        _display_(if (balances != null && !balances.getCurrencies.isEmpty) _display_(Seq[Any](format.raw("<div class=\"card mt-3 bl-balance-sums\"><div class=\"card-body\"><table class=\"table table-sm mb-0\"><thead><tr><th></th><th class=\"text-end\">"),
          _display_(api("GeneralMessages.bookingBalance")), format.raw("</th><th class=\"text-end\">"), _display_(api("GeneralMessages.valueBalance")), format.raw("</th></tr></thead><tbody>"),
          _display_(for (c <- balances.getCurrencies.asScala.toSeq) yield _display_(Seq[Any](format.raw("<tr><td>"), _display_(c.toString), format.raw("</td><td class=\"text-end\">"),
            _display_(balances.getBookingBalanceString(c)), format.raw("</td><td class=\"text-end\">"), _display_(balances.getVbBalanceString(c)), format.raw("</td></tr>")))),
          format.raw("</tbody></table></div></div>"))) else null)))
    })
  }

  /**
   * Takes request and messages as ordinary parameters and passes them to apply's implicit list.
   */
  def render(allAccounts: java.util.List[CMAccount], accounts: java.util.List[CMAccount], unread: java.util.Set[CMAccount], folders: java.util.List[CmFolder], sorting: SortingHandler, folder: CmFolder, balances: BalanceSumHandler, multipleTenants: Boolean, anyAutomaticExports: Boolean, anySchedulers: Boolean, printForm: Form[CmDateRangeForm], newFolderForm: Form[CmFolderNameForm], renameFolderForm: Form[CmFolderNameForm], moveToFolderForm: Form[CmFolderIdForm], filterForm: Form[SimpleTextForm], filterText: String, exportForm: Form[CmExportForm], deleteForm: Form[DeleteForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(allAccounts, accounts, unread, folders, sorting, folder, balances, multipleTenants, anyAutomaticExports, anySchedulers, printForm, newFolderForm, renameFolderForm, moveToFolderForm, filterForm, filterText, exportForm, deleteForm)(request, messages)

  /**
   * The same rendering as a curried function: first the eighteen page arguments, then request and
   * messages.
   */
  def f: (java.util.List[CMAccount], java.util.List[CMAccount], java.util.Set[CMAccount], java.util.List[CmFolder], SortingHandler, CmFolder, BalanceSumHandler, Boolean, Boolean, Boolean, Form[CmDateRangeForm], Form[CmFolderNameForm], Form[CmFolderNameForm], Form[CmFolderIdForm], Form[SimpleTextForm], String, Form[CmExportForm], Form[DeleteForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (allAccounts, accounts, unread, folders, sorting, folder, balances, multipleTenants, anyAutomaticExports, anySchedulers, printForm, newFolderForm, renameFolderForm, moveToFolderForm, filterForm, filterText, exportForm, deleteForm) => (request, messages) => apply(allAccounts, accounts, unread, folders, sorting, folder, balances, multipleTenants, anyAutomaticExports, anySchedulers, printForm, newFolderForm, renameFolderForm, moveToFolderForm, filterForm, filterText, exportForm, deleteForm)(request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
