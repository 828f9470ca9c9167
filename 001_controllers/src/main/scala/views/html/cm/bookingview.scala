package views.html.cm

import controllers.{Accounts, CheckedState, routes, CmAccountOverview}
import controllers.util.SortingHandler
import play.data.Form

import play.mvc.Http.Request
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo._
import de.garvovio.banking.mt940.api.BookingFilterDescription
import views.Utils
import views.cm.BookingView
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import models.{DeleteForm, CmFolderIdForm, CmDateRangeForm, BookingFilterForm}
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Template20
import play.twirl.api.TwirlFeatureImports._
import views.html._
import views.html.forms.{compareamounts, comparedates, comparetexts, hidden, radiogroup, select}
import views.html.helper.{form, input}

/**
 * The twenty type arguments must match apply's eighteen explicit parameters in order, followed by
 * Request, Messages and the HTML result type. Adding, removing or reordering a parameter of apply
 * means changing this list the same way.
 */
object bookingview extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template20[BookingView,Account,Integer,CmStatement,CmPage,Integer,Integer,java.util.List[CmBooking],SortingHandler,Form[BookingFilterForm],CmBookingFilter,Form[CmDateRangeForm],Form[CmFolderIdForm],Form[DeleteForm],Form[models.cm.BookingExportForm],String,CheckedState,Integer,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * account, statement, cmPage and filter may each be null, and the helpers below map them to
   * route arguments. selectedIds is passed unchanged to the page script. sorting.getTotalCount
   * decides which print and export controls appear. numberOfStatements fills only the delete
   * confirmation text.
   */
  def apply(view: BookingView, account: Account, year: Integer, statement: CmStatement,
      cmPage: CmPage, folderId: Integer, bookingId: Integer, bookings: java.util.List[CmBooking], sorting: SortingHandler,
      bookingFilterForm: Form[BookingFilterForm], filter: CmBookingFilter,
      dateRangeForm: Form[CmDateRangeForm], moveToFolderForm: Form[CmFolderIdForm],
      deleteForm: Form[DeleteForm], exportForm: Form[models.cm.BookingExportForm], selectedIds: String,
      checkedState:CheckedState, numberOfStatements: Integer)
      (implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Fragments render in the order listed. The script include comes first and receives
    // showfiltermodal = bookingFilterForm.hasErrors(), so a rejected filter reopens its modal. The
    // print modal and the print, export and mark-as-read buttons appear only when
    // sorting.getTotalCount is above zero. The delete form appears only when allowDeleteStatements
    // is set, and the active-filter bar only for a non-null filter. Texts in the export, AWV and
    // SEPA elements are rendered with counts 1 and 999 so that singular and plural wording is
    // available in data attributes.
    _display_ {
      // Being implicit, this constructor is picked up by every input and select helper in this
      // template. Changing the flag changes how all of them render.
      implicit def implicitFieldConstructor: views.html.helper.FieldConstructor = Utils.getFormFieldConstructor(true)
      // Any view other than Bookings fails this test. The account header then needs a non-null
      // statement.
      def isBookingView = view == BookingView.Bookings
      // This is passed to the print-all route and to the hidden printDtiOnly field of the export
      // form. The route choices further down test BookingView.Dti directly and must agree with it.
      def isDtiView = view == BookingView.Dti
      // This is a def, so every use looks the user up again from the request. The
      // Security.USERNAME attribute must be present on the request. The result feeds both
      // preference stores, folder lookups, export checks and the AWV and account permission
      // checks.
      def user = de.garvovio.banking.database.vo.User.getUser(request.attrs().get(play.mvc.Security.USERNAME));

      import de.garvovio.banking.api.{DatabasePreferenceStore, BankingApiMessages, PreferenceUtil}
      import de.garvovio.banking.database.vo.Preference.ApplicationId
      import de.garvovio.banking.preferences.{CmPreferenceConstants, PreferenceConstants}
      // This reads the BANKING application's preferences, not CM's. The same value disables the
      // delete menu item and decides whether delete_modal is rendered at all. Both must come from
      // this one check, or the menu item would point at a modal that does not exist.
      def allowDeleteStatements = new DatabasePreferenceStore(ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS)

      // Any value other than "NONE" turns highlighting on, and that includes an unset preference,
      // since "NONE" != null is true. With manuallyMarkBookingsAsRead this gives three states:
      // "NONE" means no highlighting; "MANUAL" shows the mark-as-read button when bookings exist;
      // any other value, including unset, renders the checkedState.markAsRead block near the end
      // instead.
      def highlightNewBookings() = {
        "NONE" != preferences.getString(CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS)
      }

      // Keep this a def: highlightNewBookings above refers to it, and a local val cannot be
      // referenced before its definition inside a block. It reads the CM application's preferences
      // and opens a new store on every call, so each use queries again.
      def preferences = new DatabasePreferenceStore(ApplicationId.CM, user)
      // "MANUAL" == null is false, so an unset preference counts as automatic marking, not manual.
      // The mark-as-read button needs both this and highlightNewBookings.
      def manuallyMarkBookingsAsRead() = "MANUAL" == preferences.getString(CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS)

      // With no account, route builders get -1 instead of null. Statement and page ids, by
      // contrast, pass through as null. For example, a null account makes every accountId(account)
      // argument in the print, export, sort and filter routes equal to -1.
      def accountId(account: Account) = if (account != null) account.getId else -1.asInstanceOf[Integer]
      // A null statement stays null and is passed as such to the AWV, SEPA, export, sort and
      // filter routes.
      def statementId(statement: CmStatement) = if (statement != null) statement.getId else null
      // A null page yields null, which also leaves out the hidden pageIds input of the
      // mark-as-read form.
      def pageId(cmPage: CmPage) = if (cmPage != null) cmPage.getId else null

      // Hilfsfunktionen Sortierreihenfolge Standard
      def isStandardSorting() = sorting.getSortingColumn(-1.asInstanceOf[Integer]) == -1.asInstanceOf[Integer]
      // This is true only when the default column (-1) is active and ascending. The
      // default-sorting link sends the negation, so the first click from any other state asks for
      // ascending and the next click for descending. For example, sorting by column 3 ascending
      // gives false here, so the link requests column -1 with ascending=true.
      def isStandardSortingAsc() = isStandardSorting() && sorting.isSortingAscending(false.asInstanceOf[java.lang.Boolean])
      // The icon shows the order the click will switch to, not the current one. For default
      // ascending, the link requests descending and shows the desc icon.
      def defaultSortingIcon() = if (isStandardSortingAsc()) "fa fa-sort-amount-desc" else "fa fa-sort-amount-asc"

      // Menüpunkt "Verschieben in Ordner"
      def noFolderTooltip() = if (CmFolder.findAll(user).size > 0) "" else Messages("cm.movetofolder.nofolder")
      // Both branches yield a (Symbol, String) pair so the result can sit directly in the menu
      // entry's attribute Seq. The "_a" entry is an empty placeholder that leaves the item
      // enabled. CmFolder.findAll is queried again here and in noFolderTooltip, and the two
      // conditions must stay identical so the tooltip appears exactly when the item is disabled.
      def noFolderDisabledClass = if (CmFolder.findAll(user).size > 0) (Symbol("_a") -> "") else (Symbol("class") -> "disabled disabled-menu-item")

      // Menüpunkt "Externe Programme starten"
      def runExportsClass() = if (activeAutExportsExist()) (Symbol("_a") -> "") else (Symbol("class") -> "disabled disabled-menu-item")
      // runExportsClass and noAutomaticExportsTooltip both call this, so the disabled state and
      // the tooltip share one rule. It is queried anew on every call.
      def activeAutExportsExist() = controllers.CmAccountOverview.areAnyAutomaticExports(user)
      def noAutomaticExportsTooltip() = if (activeAutExportsExist()) "" else Messages("cm.runexports.noexports")

      /**
       * Template for CM bookings and DTI-bookings
       */

      Seq[Any](format.raw("\n    "),
    format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),
    format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),
    format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),
    format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),

    _display_(javascript("cm/bookingview.js", "bookingview_js")("showfiltermodal" -> bookingFilterForm.hasErrors().toString, "selectedids" -> selectedIds)),format.raw("\n\n    "),

    format.raw("\n\n\n    "),

    _display_(if ((account != null && (isBookingView  || statement != null))) {_display_(Seq[Any](format.raw("\n        "),
    _display_(defining( if (statement == null) CmStatement.findNewestStatement(account, null) else statement) { shownStatement: CmStatement =>
        // This block is reached only with a non-null account, and outside the Bookings view only
        // with a non-null statement. So the fallback to CmStatement.findNewestStatement applies
        // only when the Bookings view has no statement chosen.
        anonfunApply1(statement, messages, cmPage, request, account, year, exportForm, shownStatement) }),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),

    _display_(if(sorting.getTotalCount > 0) {_display_(Seq[Any](format.raw("\n        "),
    _display_(form(routes.Bookings.printAllBookings( isDtiView, accountId(account), year, statementId(statement), pageId(cmPage), folderId, bookingId), Symbol("id") -> "print-form") {_display_(Seq[Any](format.raw("\n            "),
            _display_(helper.CSRF.formField),format.raw("\n            "),
            _display_(modal("bookings.print.title", Symbol("id") -> "print_confirm_modal") {_display_(Seq[Any](format.raw("\n                "),
                _display_(radiogroup(dateRangeForm("printradio"),
                    Seq("all" -> Messages("bookings.print.message", sorting.getTotalCount()),
                    "timerange" -> de.garvovio.banking.Messages.getString(messages.lang.locale, "PeriodSelectionDialog.from")), Symbol("id") -> "")),format.raw("\n                "),
                _display_(input(dateRangeForm("fromDate"), Symbol("id") -> "") { (id, name, value, args) => anonfunApply7(dateRangeForm, messages, request, id, name, value, args) }),format.raw("\n            ")))} {_display_(Seq[Any](format.raw("\n                "),
                _display_(submitbutton("print_confirm_modal_yes",
                    BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"),
                    Symbol("icon") -> "fa-print"
                )),format.raw("\n                "),
                format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),_display_(Messages("general.abort")),format.raw("</button>\n            ")))}),format.raw("\n        ")))}),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),

    _display_(form(routes.Bookings.printBookings(), Symbol("id") -> "print_selection_form")(helper.CSRF.formField)),format.raw("\n    "),

    _display_(form(routes.CmAccountOverview.markStatementsAsRead(), Symbol("id") -> "markasread_form") {_display_(Seq[Any](format.raw("\n        "),
        _display_(helper.CSRF.formField),format.raw("\n        "),
        _display_(if(pageId(cmPage) != null) {_display_(Seq[Any](format.raw("\n            "),
            format.raw("<input type=\"hidden\" name=\"pageIds\" id=\"pageIds\" value=\""),_display_(pageId(cmPage)),format.raw("\">\n        ")))} else {null}),format.raw("\n    ")))}),format.raw("\n    "),

    _display_(form(if (BookingView.Dti.equals(view))
            controllers.routes.Awv.createFromDti(accountId(account), statementId(statement))
          else
            controllers.routes.Awv.createFromBookings(accountId(account), statementId(statement), pageId(cmPage), folderId)
    , Symbol("id") -> "create_awv_form")(helper.CSRF.formField)),format.raw("\n\n    "),

    _display_(form(if (BookingView.Dti.equals(view))
            controllers.routes.OpenPayments.createFromDti(accountId(account), statementId(statement))
          else
            controllers.routes.OpenPayments.createFromBookings(accountId(account), statementId(statement), pageId(cmPage), folderId)
    , Symbol("id") -> "create_sepa_form")(helper.CSRF.formField)),format.raw("\n\n    "),

    _display_(form(if (BookingView.Dti.equals(view))
            controllers.routes.Bookings.exportDtiBookings(accountId(account), statementId(statement), bookingId)
          else
            controllers.routes.Bookings.exportBookings( accountId(account), year, statementId(statement), pageId(cmPage), folderId)
    , Symbol("id") -> "export-form") {_display_(Seq[Any](format.raw("\n        "),
        _display_(helper.CSRF.formField),format.raw("\n        "),
        _display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"), Symbol("id") -> "export_modal") {_display_(Seq[Any](format.raw("\n            "),
            format.raw("<p id=\"export_prepare_message\" data-messageall=\""),_display_(Messages("bookings.export.message", sorting.getTotalCount)),format.raw("\"\n            data-messageoneselected=\""),_display_(Messages("bookings.export.message", 1)),format.raw("\" data-messagemultipleselected=\""),_display_(Messages("bookings.export.message", 999)),format.raw("\">"),_display_(Messages("bookings.export.message", sorting.getTotalCount)),format.raw("</p>\n            <p>"),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.conversion")),format.raw("</p>\n            "),
            _display_(input(exportForm("exportConverter"), Symbol("id") -> "" ) { (id, name, value, args) => anonfunApply13(messages, request, id, name, value, args) }),format.raw("\n            "),
            _display_(hidden(exportForm("exportIds"))),format.raw("\n            "),
            format.raw("<input type=\"hidden\" id=\"bookingId\" name=\"bookingId\" value=\""),_display_(bookingId),format.raw("\">\n            <input type=\"hidden\" id=\"printDtiOnly\" name=\"printDtiOnly\" value=\""),_display_(isDtiView),format.raw("\">\n\n        ")))} {_display_(Seq[Any](format.raw("\n            "),
            _display_(submitbutton("bookings_export_submit",
                BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"),
                Symbol("icon") -> "fa-download"
            )),format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),_display_(Messages("general.abort")),format.raw("</button>\n        ")))}),format.raw("\n    ")))}),format.raw("\n\n    "),

    _display_(navbar(Symbol("id") -> "bookings_actions_menu", Symbol("class") -> "bl-action-menu") {_display_(Seq[Any](format.raw("\n\n        "),
        _display_(if(sorting.getTotalCount > 0) {_display_(Seq[Any](format.raw("\n            "),
            _display_(if(highlightNewBookings() && manuallyMarkBookingsAsRead()) {_display_(Seq[Any](format.raw("\n                "),
                _display_(navbarbutton(Messages("cm.markasread"), "fa fa-square-check", Symbol("id") -> "actions_menu_markasread")),format.raw("\n            ")))} else {null}),format.raw("\n            "),
            _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), "fa fa-print", Symbol("id") -> "print_button")),format.raw("\n        ")))} else {null}),format.raw("\n        "),
        _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "Filter.bookings.title"), "fa fa-filter", Symbol("id") -> "filter-modal")),format.raw("\n        "),
        _display_(if(sorting.getTotalCount > 0) {_display_(Seq[Any](format.raw("\n            "),
            _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"), "fa fa-download", Symbol("id") -> "export_button", Symbol("id") -> "export_modal")),format.raw("\n        ")))} else {null}),format.raw("\n\n        "),

        _display_(if(PreferenceUtil.doAllowAWVRecording(user)) {_display_(Seq[Any](format.raw("\n            "),
            _display_(navbarbutton(Messages("bookings.createawv", 1), "fa fa-map-signs", Symbol("id") -> "create_awv_button",
                            Symbol("class") -> "btn-secondary disabled disabled-menu-item", Symbol("data") -> Seq("titlesingular" -> Messages("bookings.createawv", 1), "titleplural" -> Messages("bookings.createawv", 999)))),format.raw("\n        ")))} else {null}),format.raw("\n\n        "),

        _display_(navbarbutton(Messages("bookings.createsepa", 1), "fa-solid fa-share-from-square", Symbol("id") -> "create_sepa_button",
                                Symbol("class") -> "btn-secondary disabled disabled-menu-item", Symbol("data") -> Seq("titlesingular" -> Messages("bookings.createsepa", 1), "titleplural" -> Messages("bookings.createsepa", 999)))),format.raw("\n\n        "),

        _display_(if(account != null) {_display_(Seq[Any](format.raw("\n            "),
            _display_(navbarbutton("general.more.account", "fa fa-ellipsis", Symbol("id") -> "account_actions",
                    'childs -> Array(
                      Seq('data_text -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.properties"), 'icon -> "fa fa-sliders", 'id -> "actions_menu_properties", 'id -> "actions_menu_properties_link", 'href -> controllers.routes.Accounts.view(account.getId, Accounts.EditContext.CM_DETAILS.name()), 'hidden -> !PreferenceUtil.doAllowBanksAndAccounts(user)),
                      Seq('data_text -> "cm.deleteStatements", 'icon -> "fa fa-remove", 'id -> "actions_menu_delete", 'id -> "actions_menu_delete_link", 'href -> "delete_modal", 'class -> "btn-danger", 'disabled -> !allowDeleteStatements),
                      Seq('data_text -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.runExports"),
                                        'icon -> "fa fa-external-link", 'id -> "actions_menu_runexports", runExportsClass(),
                                        'id -> "actions_menu_runexports_link", 'href -> "runexports_modal", 'title -> noAutomaticExportsTooltip()),
                      Seq('checkScript -> true),
                      Seq('data_text -> "cm.movetofolder", 'icon -> "fa fa-folder-open", 'id -> "actions_menu_movetofolder", 'id -> "actions_menu_movetofolder_link", 'href -> "movetofolder_modal",
                                                                                    noFolderDisabledClass, 'title -> noFolderTooltip())))),format.raw("\n        ")))} else {null}),format.raw("\n\n    ")))} {_display_(Seq[Any](format.raw("\n        "),
        _display_(navbarbutton("bookings.defaultsorting", defaultSortingIcon(),
                        'class -> (if (isStandardSorting()) "btn-secondary active" else null),
                        'href -> (if (BookingView.Dti.equals(view)) controllers.routes.DtiView.dti_sort(
                                            accountId(account), statementId(statement), bookingId, -1, !isStandardSortingAsc())
                                        else controllers.routes.Bookings.bookings_sort(accountId(account), year, statementId(statement), pageId(cmPage), folderId,-1, !isStandardSortingAsc())))),format.raw("\n    ")))}),format.raw("\n\n    "),

    _display_(form( if (BookingView.Dti.equals(view)) controllers.routes.DtiView.dti_filterForm(accountId(account), statementId(statement), bookingId, true)
           else controllers.routes.Bookings.bookings_filterForm(accountId(account), year, statementId(statement), pageId(cmPage), folderId, true)
    ) {_display_(Seq[Any](format.raw("\n        "),
        _display_(helper.CSRF.formField),format.raw("\n        "),
        _display_(modal(BankingApiMessages.getString(messages.lang.locale, "Filter.bookings.title"),
                    Symbol("id") -> "filter-modal") {_display_(Seq[Any](format.raw("\n            "),
            _display_(globalErrors(bookingFilterForm.globalErrors)),format.raw("\n\n            "),
            _display_(comparedates(bookingFilterForm, "bookingDate", null, null, true)(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingDate2"))),format.raw("\n            "),
            _display_(comparedates(bookingFilterForm, "valueDate", null, null, true)(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueDate"))),format.raw("\n            "),
            _display_(comparetexts(bookingFilterForm, "text")(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.text"))),format.raw("\n            "),
            _display_(compareamounts(bookingFilterForm, "amount")(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount"))),format.raw("\n            "),
            _display_(select(bookingFilterForm("bookingDirection"), Utils.getBookingDirections(messages.lang.toLocale), Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingDirection"))),format.raw("\n            "),
            _display_(bookingTypeCombo(bookingFilterForm, "bookingType", Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.type"))),format.raw("\n        ")))} {_display_(Seq[Any](format.raw("\n            "),
            _display_(submitbutton("bookings_filter_submit",
                Messages("general.submit"),
                Symbol("icon") -> "fa-filter"
            )),format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),_display_(Messages("general.abort")),format.raw("</button>\n            <button class=\"btn btn-secondary\" type=\"button\" id=\"reset-button\">"),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reset")),format.raw("</button>\n        ")))}),format.raw("\n    ")))}),format.raw("\n\n    "),

    _display_(form(routes.CmAccountOverview.runExports(), Symbol("id") -> "runexports-form" ) {_display_(Seq[Any](format.raw("\n        "),
        _display_(helper.CSRF.formField),format.raw("\n        "),
        _display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.runExports"), Symbol("id") -> "runexports_modal") {_display_(Seq[Any](format.raw("\n            "),
            _display_(Messages("cm.runexports.question")),format.raw("\n            "),
            _display_(radiogroup(dateRangeForm("runexportsradio"),
                Seq("all" -> "cm.print.all",
                "timerange" -> de.garvovio.banking.Messages.getString(messages.lang.locale, "PeriodSelectionDialog.from")), Symbol("id") -> "timerange", Symbol("id") -> "" )),format.raw("\n            "),
            _display_(input(dateRangeForm("fromDate"), Symbol("id") -> "" ) { (id, name, value, args) => anonfunApply19(dateRangeForm, messages, request, id, name, value, args) }),format.raw("\n            "),
            _display_(hidden(dateRangeForm("accountIds"))),format.raw("\n            "),
            _display_(hidden(dateRangeForm("referer"))),format.raw("\n        ")))} {_display_(Seq[Any](format.raw("\n            "),
            _display_(submitbutton("runexports-submit",
                BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.runExports"),
                Symbol("icon") -> "fa-download"
            )),format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),_display_(Messages("general.abort")),format.raw("</button>\n        ")))}),format.raw("\n    ")))}),format.raw("\n\n    "),

    _display_(form(routes.CmAccountOverview.moveToFolderPost(), Symbol("id") -> "movetofolder_form" ) {_display_(Seq[Any](format.raw("\n        "),
        _display_(helper.CSRF.formField),format.raw("\n        "),
        _display_(modal("cm.movetofolder.header", Symbol("id") -> "movetofolder_modal" ) {_display_(Seq[Any](format.raw("\n            "),
            format.raw("<p id=\"movetofolder_instruction\">\n            "),_display_(Messages("cm.movetofolder.instruction", 1)),format.raw("\n            "),
            format.raw("</p>\n            "),_display_(globalErrors(moveToFolderForm.globalErrors)),format.raw("\n            "),
            _display_(select(moveToFolderForm("folderId"), CmFolderIdForm.getFolderOptions(user, messages.at("cm.movetofolder.nullFolder")), Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountGroup"))),format.raw("\n            "),
            _display_(hidden(moveToFolderForm("accountIds"))),format.raw("\n            "),
            _display_(hidden(moveToFolderForm("referer"))),format.raw("\n        ")))} {_display_(Seq[Any](format.raw("\n            "),
            _display_(submitbutton("move_to_folder_submit",
                Messages("openpayments.folder.move"),
                Symbol("icon") -> "fa-folder-open"
            )),format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),_display_(Messages("general.abort")),format.raw("</button>\n        ")))}),format.raw("\n    ")))}),format.raw("\n\n    "),

    _display_(if(allowDeleteStatements) {_display_(Seq[Any](format.raw("\n        "),
        _display_(form(routes.CmAccountOverview.delete(), Symbol("id") -> "delete_form" ) {_display_(Seq[Any](format.raw("\n            "),
            _display_(helper.CSRF.formField),format.raw("\n            "),
            _display_(modal("cm.reallydelete.title", Symbol("id") -> "delete_modal") {_display_(Seq[Any](format.raw("\n                "),
                format.raw("<p id=\"delete_prepare_question\">"),_display_(Messages("cm.reallydelete.oneAccount", numberOfStatements)),format.raw("</p>\n                "),
                _display_(hidden(deleteForm("selectionIds"))),format.raw("\n            ")))} {_display_(Seq[Any](format.raw("\n                "),
                _display_(submitbutton("delete_bookings_submit",
                        BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"),
                        'class -> "btn btn-danger", 'icon -> "fa-remove"
                )),format.raw("\n                "),
                format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),_display_(Messages("general.abort")),format.raw("</button>\n            ")))}),format.raw("\n        ")))}),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),

    _display_(if(filter != null) {_display_(Seq[Any](format.raw("\n        "),
        format.raw("\n        "),
        _display_(activefilter(BookingFilterDescription.getFilterDescription(null, filter, messages.lang.toLocale),
            if (BookingView.Dti.equals(view))
                controllers.routes.DtiView.dti_filterForm(accountId(account), statementId(statement), bookingId)
            else
                controllers.routes.Bookings.bookings_filterForm(accountId(account), null, statementId(statement), pageId(cmPage), folderId))),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),

    _display_(defining(
        if (BookingView.Dti.equals(view))
            Seq('sortingForm->controllers.routes.DtiView.dti_pageSize(
                    accountId(account), statementId(statement), bookingId, sorting.getPageNumber, sorting.getPageSize),
            'sortingColumn->controllers.routes.DtiView.dti_sort(accountId(account), statementId(statement), bookingId, sorting.getSortingColumn, sorting.isSortingAscending)).map(entry => anonfunApply22(entry)).toMap
        else
            Seq( 'sortingForm->controllers.routes.Bookings.bookings_pageSize(
                    accountId(account), year, statementId(statement), pageId(cmPage), folderId, sorting.getPageNumber, sorting.getPageSize),
            'sortingColumn->controllers.routes.Bookings.bookings_sort(
                    accountId(account), year, statementId(statement), pageId(cmPage), folderId, sorting.getSortingColumn, sorting.isSortingAscending)).map(entry => anonfunApply23(entry)).toMap
        ) { sortingParams => anonfunApply24(bookings, sorting, messages, account, checkedState, request, sortingParams) }),format.raw("\n\n    "),

    _display_(if(highlightNewBookings() && (!manuallyMarkBookingsAsRead())) {_display_(Seq[Any](format.raw("\n        "),
        format.raw("\n        "),
        _display_({checkedState.markAsRead}),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),

    _display_(bookings.zipWithIndex.withFilter(entry => anonfunApply28(entry)).map(entry => anonfunApply29(bookings, messages, entry))),format.raw("\n"))
    }
  }

}
