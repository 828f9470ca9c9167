/*
 * Renders the bookings page of an account, statement, statement page or folder, in either the
 * plain bookings view or the DTI view chosen by the BookingView argument. apply builds one HTML
 * sequence in a fixed order: an optional statement details panel, hidden forms and modals for the
 * page actions, the action navbar, the active filter line, the paging table and a details modal
 * for each booking. The methods after apply render parts of that sequence and receive the request
 * and messages explicitly. The user and that user's preferences are looked up from the request on
 * each call, so nothing is kept between renders.
 */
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
import controllers.Conversions
import de.garvovio.banking.mt940.api.EclipseFreeHelper
import de.garvovio.format.swift.mt940.CMUtil
import de.garvovio.iban.IbanUtil
import models.cm.{BookingExportForm, CmUtils}
import models.cm.CmUtils.{statementLabel, stmtDeleteLabel, stmtDetailsTitle}
import play.twirl.api.{Html, HtmlFormat}

/**
 * The twenty type arguments must match apply's eighteen explicit parameters in order, followed by
 * Request, Messages and the HTML result type. Adding, removing or reordering a parameter of apply
 * means changing this list the same way.
 *
 * Template20 counts twenty inputs: the eighteen view values plus the request and messages, which
 * apply takes in a separate second parameter list.
 *
 * The twenty type parameters of Template20 fix the order and types of the template's arguments,
 * ending in the request and Messages, and the last type is the rendered result. Adding, removing
 * or reordering a parameter means changing this list and every call site together. The object uses
 * HtmlFormat, so values written through _display_ are escaped as HTML, while the format.raw
 * fragments are written out exactly as they are. Booking fields such as purpose, party names or
 * references are therefore escaped when shown. Markup must only go into raw fragments, never into
 * values taken from a booking.
 */
object bookingview extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template20[BookingView,Account,Integer,CmStatement,CmPage,Integer,Integer,java.util.List[CmBooking],SortingHandler,Form[BookingFilterForm],CmBookingFilter,Form[CmDateRangeForm],Form[CmFolderIdForm],Form[DeleteForm],Form[models.cm.BookingExportForm],String,CheckedState,Integer,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The second, implicit parameter list lets nested helpers such as form, modal, navbar and
   * helper.CSRF.formField pick up the request and messages without passing them. Every helper
   * inside is a def, not a val, so each use repeats its work. user is fetched from the request
   * again, and a new DatabasePreferenceStore is created for each preference read. The whole page
   * is built eagerly into one appendable, so all of these lookups happen during this call.
   */
  def apply(view: BookingView, account: Account, year: Integer, statement: CmStatement,
      cmPage: CmPage, folderId: Integer, bookingId: Integer, bookings: java.util.List[CmBooking], sorting: SortingHandler,
      bookingFilterForm: Form[BookingFilterForm], filter: CmBookingFilter,
      dateRangeForm: Form[CmDateRangeForm], moveToFolderForm: Form[CmFolderIdForm],
      deleteForm: Form[DeleteForm], exportForm: Form[models.cm.BookingExportForm], selectedIds: String,
      checkedState:CheckedState, numberOfStatements: Integer)
      (implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The Seq is evaluated left to right, which fixes the order of side effects.
    // bookingsPagingTable reads checkedState.isNewBooking for each row before
    // checkedState.markAsRead runs near the end, so this render highlights rows from the state as
    // it was before marking. Branches written as if without output return null, which _display_
    // renders as empty. The print and export markup and their navbar buttons appear only when
    // sorting.getTotalCount is above zero. The filter button, the SEPA button and the filter modal
    // always appear. The showfiltermodal script argument is the filter form's hasErrors as the
    // text "true" or "false".
    _display_ {
      // This is implicit only within this block, so input, select, radiogroup and the compare
      // helpers of the page use it. The helpers after apply use the object-level
      // implicitFieldConstructor, which is built by the same call.
      implicit def implicitFieldConstructor: views.html.helper.FieldConstructor = Utils.getFormFieldConstructor(true)
      // This is only used to decide whether the statement panel is shown. In the bookings view an
      // account alone is enough, because a missing statement is replaced by the account's newest
      // one.
      def isBookingView = view == BookingView.Bookings
      // This is passed to the print-all route and written into the printDtiOnly hidden input of
      // the export form. The other view checks in apply compare BookingView.Dti.equals(view)
      // directly, which gives the same answer.
      def isDtiView = view == BookingView.Dti
      // Reads the name stored in the request attributes under Security.USERNAME. The Java
      // TypedMap.get throws when the key is missing, so this page needs a request that carries it.
      // Because this is a def, each call does a fresh User.getUser lookup.
      def user = de.garvovio.banking.database.vo.User.getUser(request.attrs().get(play.mvc.Security.USERNAME));

      import de.garvovio.banking.api.{DatabasePreferenceStore, BankingApiMessages, PreferenceUtil}
      import de.garvovio.banking.database.vo.Preference.ApplicationId
      import de.garvovio.banking.preferences.{CmPreferenceConstants, PreferenceConstants}
      // This is read from the BANKING application store, not the CM store used by the other
      // preferences. It decides whether the delete form and its modal are rendered at all and
      // whether the delete entry of the account menu is disabled. statementDetails reads the same
      // setting through the object-level allowDeleteStatements(request).
      def allowDeleteStatements = new DatabasePreferenceStore(ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS)

      // Any stored value other than "NONE" turns highlighting on. That includes a missing value if
      // getString returns null, since "NONE" != null is true.
      def highlightNewBookings() = {
        "NONE" != preferences.getString(CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS)
      }

      // Creates a new CM store on every call, so highlightNewBookings and
      // manuallyMarkBookingsAsRead each build their own.
      def preferences = new DatabasePreferenceStore(ApplicationId.CM, user)
      // Together with highlightNewBookings, the one setting gives three cases. "NONE" shows no
      // highlighting. "MANUAL" highlights and adds the mark-as-read navbar button. Any other value
      // highlights and calls checkedState.markAsRead at the end of the page.
      def manuallyMarkBookingsAsRead() = "MANUAL" == preferences.getString(CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS)

      // Routes get -1 for a missing account, so their account parameter must accept that value.
      // The cast boxes the Int literal so that both branches are Integer.
      def accountId(account: Account) = if (account != null) account.getId else -1.asInstanceOf[Integer]
      // A missing statement gives null, which is passed unchanged into the routes, so their
      // statement id parameter must accept null.
      def statementId(statement: CmStatement) = if (statement != null) statement.getId else null
      // This also guards the pageIds hidden input of the mark-as-read form, which is only written
      // when a page is shown.
      def pageId(cmPage: CmPage) = if (cmPage != null) cmPage.getId else null

      // Hilfsfunktionen Sortierreihenfolge Standard
      def isStandardSorting() = sorting.getSortingColumn(-1.asInstanceOf[Integer]) == -1.asInstanceOf[Integer]
      // Standard sorting means that getSortingColumn, called with -1, returns -1; Scala == on two
      // Integers compares their values. isSortingAscending is called with false as its argument,
      // and its result only counts under standard sorting.
      def isStandardSortingAsc() = isStandardSorting() && sorting.isSortingAscending(false.asInstanceOf[java.lang.Boolean])
      // The icon shows the opposite of the current direction, matching the button link, which
      // passes !isStandardSortingAsc() to the sort route. For example, standard ascending sorting
      // gives the descending icon and a link with ascending set to false. Any other state gives
      // the ascending icon and ascending set to true.
      def defaultSortingIcon() = if (isStandardSortingAsc()) "fa fa-sort-amount-desc" else "fa fa-sort-amount-asc"

      // Menüpunkt "Verschieben in Ordner"
      def noFolderTooltip() = if (CmFolder.findAll(user).size > 0) "" else Messages("cm.movetofolder.nofolder")
      // Both alternatives are Symbol pairs, so either fits into the menu entry's attribute list.
      // With folders the entry gets a '_a pair with an empty value; without folders it gets the
      // disabled classes. This method and noFolderTooltip each run CmFolder.findAll(user)
      // separately.
      def noFolderDisabledClass = if (CmFolder.findAll(user).size > 0) (Symbol("_a") -> "") else (Symbol("class") -> "disabled disabled-menu-item")

      // Menüpunkt "Externe Programme starten"
      def runExportsClass() = if (activeAutExportsExist()) (Symbol("_a") -> "") else (Symbol("class") -> "disabled disabled-menu-item")
      // This is queried twice per render, once by runExportsClass and once by
      // noAutomaticExportsTooltip, each time for a freshly fetched user.
      def activeAutExportsExist() = controllers.CmAccountOverview.areAnyAutomaticExports(user)
      // This is empty when exports exist. Otherwise the message becomes the title of the disabled
      // run-exports menu entry.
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
        // The statement argument is passed alongside the statement shown, so statementDetails can
        // tell a chosen statement from one picked as newest; it hands statement == null to
        // stmtDetailsTitle. If findNewestStatement returns null, statementDetails renders nothing.
        // The enclosing condition keeps account non-null, which statementDetails needs for
        // account.getId.
        statementDetails(statement, messages, cmPage, request, account, year, exportForm, shownStatement) }),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),

    _display_(if(sorting.getTotalCount > 0) {_display_(Seq[Any](format.raw("\n        "),
    _display_(form(routes.Bookings.printAllBookings( isDtiView, accountId(account), year, statementId(statement), pageId(cmPage), folderId, bookingId), Symbol("id") -> "print-form") {_display_(Seq[Any](format.raw("\n            "),
            _display_(helper.CSRF.formField),format.raw("\n            "),
            _display_(modal("bookings.print.title", Symbol("id") -> "print_confirm_modal") {_display_(Seq[Any](format.raw("\n                "),
                _display_(radiogroup(dateRangeForm("printradio"),
                    Seq("all" -> Messages("bookings.print.message", sorting.getTotalCount()),
                    "timerange" -> de.garvovio.banking.Messages.getString(messages.lang.locale, "PeriodSelectionDialog.from")), Symbol("id") -> "")),format.raw("\n                "),
                _display_(input(dateRangeForm("fromDate"), Symbol("id") -> "") { (id, name, value, args) => printDateRange(dateRangeForm, messages, request, id, name, value, args) }),format.raw("\n            ")))} {_display_(Seq[Any](format.raw("\n                "),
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
            _display_(input(exportForm("exportConverter"), Symbol("id") -> "" ) { (id, name, value, args) => exportConverterSelect(messages, request, id, name, value, args) }),format.raw("\n            "),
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
            _display_(comparedates(bookingFilterForm, "bookingDate", null, null, true, Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingDate2"))),format.raw("\n            "),
            _display_(comparedates(bookingFilterForm, "valueDate", null, null, true, Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueDate"))),format.raw("\n            "),
            _display_(comparetexts(bookingFilterForm, "text")(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.text"))),format.raw("\n            "),
            _display_(compareamounts(bookingFilterForm, "amount", Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount"))),format.raw("\n            "),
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
            _display_(input(dateRangeForm("fromDate"), Symbol("id") -> "" ) { (id, name, value, args) => runExportsDateRange(dateRangeForm, messages, request, id, name, value, args) }),format.raw("\n            "),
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
            'sortingColumn->controllers.routes.DtiView.dti_sort(accountId(account), statementId(statement), bookingId, sorting.getSortingColumn, sorting.isSortingAscending)).toMap
        else
            Seq( 'sortingForm->controllers.routes.Bookings.bookings_pageSize(
                    accountId(account), year, statementId(statement), pageId(cmPage), folderId, sorting.getPageNumber, sorting.getPageSize),
            'sortingColumn->controllers.routes.Bookings.bookings_sort(
                    accountId(account), year, statementId(statement), pageId(cmPage), folderId, sorting.getSortingColumn, sorting.isSortingAscending)).toMap
        ) { sortingParams => bookingsPagingTable(bookings, sorting, messages, account, checkedState, request, sortingParams) }),format.raw("\n\n    "),

    _display_(if(highlightNewBookings() && (!manuallyMarkBookingsAsRead())) {_display_(Seq[Any](format.raw("\n        "),
        format.raw("\n        "),
        _display_({checkedState.markAsRead}),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),

    _display_(bookings.zipWithIndex.map(entry => bookingDetailsModal(bookings, messages, entry))),format.raw("\n"))
    }
  }

  /**
   * This is the positional form of apply that the Template20 interface requires. It moves request
   * and messages into the second parameter list and forwards the eighteen view arguments in the
   * same order.
   */
  def render(view:BookingView,account:Account,year:Integer,statement:CmStatement,cmPage:CmPage,folderId:Integer,bookingId:Integer,bookings:java.util.List[CmBooking],sorting:SortingHandler,bookingFilterForm:Form[BookingFilterForm],filter:CmBookingFilter,dateRangeForm:Form[CmDateRangeForm],moveToFolderForm:Form[CmFolderIdForm],deleteForm:Form[DeleteForm],exportForm:Form[BookingExportForm],selectedIds:String,checkedState:CheckedState,numberOfStatements:Integer,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(view,account,year,statement,cmPage,folderId,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState,numberOfStatements)(request,messages)

  /**
   * Curried function value of the same template. The first call takes the eighteen view arguments,
   * the second takes the request and messages, and then apply renders.
   */
  def f:((BookingView,Account,Integer,CmStatement,CmPage,Integer,Integer,java.util.List[CmBooking],SortingHandler,Form[BookingFilterForm],CmBookingFilter,Form[CmDateRangeForm],Form[CmFolderIdForm],Form[DeleteForm],Form[BookingExportForm],String,CheckedState,Integer) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (view,account,year,statement,cmPage,folderId,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState,numberOfStatements) => (request,messages) => apply(view,account,year,statement,cmPage,folderId,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState,numberOfStatements)(request,messages)

  /**
   * Returns the object itself, typed as its singleton type.
   */
  def ref: this.type = this

  // The helpers below take the Java Messages as Messages and call the Scala one as Msg.
  import play.i18n.Messages
  import play.api.i18n.{Messages => Msg}
  import de.garvovio.banking.api.DatabasePreferenceStore
  import de.garvovio.banking.database.vo.Preference.ApplicationId
  import de.garvovio.banking.preferences.{CmPreferenceConstants, PreferenceConstants}

  // Details panel of a statement or page, with its delete, print and export actions
  def statementDetails(statement: CmStatement, messages: Messages, cmPage: CmPage, request: Request, account: Account,
                    year: Integer, exportForm: Form[BookingExportForm], stmt: CmStatement): Html = {
    // Renders nothing when stmt is null. The header text from accordionHeader is escaped with
    // HtmlFormat.escape before it is wrapped in Html. The small, large and very large statement
    // tables are all rendered, each given the positive-debits preference. The delete button needs
    // both the delete preference and a statement type other than LOGICAL_PAYMENT_FILE, while the
    // delete modal further down checks only the preference. Each button label is chosen in this
    // order: page, statement, advice, else a generic label built from statementLabel. account must
    // be non-null, since its id goes into every route here.
    _display_(Seq[Any](format.raw("""
            """), _display_(if (stmt != null) {_display_(Seq[Any](format.raw("""
                """), format.raw("""<div class="accordion mb-3" id="statement-details-panel-accordion">
                    <div class="accordion-item">
                        <h2 class="accordion-header" id="statement-details-panel-header">
                            <button class="accordion-button collapsed bl-flex-column" type="button" data-bs-toggle="collapse"
                            data-bs-target="#statement-details-panel-collapse" aria-expanded="true">
                            """), _display_(Html(s"<div><b>${HtmlFormat.escape(accordionHeader(stmt, messages, cmPage))}</b></div><div>${stmtDetailsTitle(stmt, statement == null, messages)}</div>")), format.raw("""
                            """), format.raw("""</button>
                        </h2>
                        <div id="statement-details-panel-collapse" class="accordion-collapse collapse"
                        aria-labelledby="statement-details-panel-header" data-bs-parent="#statement-details-panel-accordion">
                            <div class="accordion-body bl-accordion-body-table-very-large">
                                """), _display_(bookingviewstatmenttablesmall(stmt, cmPage, usePositiveDebits(request))(request, messages)), format.raw("""
                                """), _display_(bookingviewstatmenttablelarge(stmt, cmPage, usePositiveDebits(request))(request, messages)), format.raw("""
                                """), _display_(bookingviewstatmenttableverylarge(stmt, cmPage, usePositiveDebits(request))(request, messages)), format.raw("""
                            """), format.raw("""</div>
                        </div>
                    </div>
                </div>

                <div class="bl-under-accordion" >
                    """), _display_(if (allowDeleteStatements(request) && !CmStatement.Type.LOGICAL_PAYMENT_FILE.equals(stmt.getType)) {_display_(Seq[Any](format.raw("""
                        """), format.raw("""<button id="delete_details_button" type="button" class="btn btn-danger" data-bs-toggle="modal"
                        data-bs-target="#delete-stmt-modal">
                            <span class="fa fa-remove bl-button-icon" aria-hidden="true"></span>
                            """), _display_(if (cmPage != null) {_display_(Seq[Any](format.raw("""
                                """), _display_(Msg("bookings.stmtdetails.deletepage")(messages)), format.raw("""
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """), _display_(if (stmt.isStatement) {_display_(Seq[Any](format.raw("""
                                    """), _display_(Msg("bookings.stmtdetails.deletestmt.stmt")(messages)), format.raw("""
                                """)))} else {_display_(Seq[Any](format.raw("""
                                    """), _display_(if (stmt.isAdvice) {_display_(Seq[Any](format.raw("""
                                        """), _display_(Msg("bookings.stmtdetails.deletestmt.advice")(messages)), format.raw("""
                                    """)))} else {_display_(Seq[Any](format.raw("""
                                        """), _display_(Msg("balancelists.groups.delete", statementLabel(stmt, messages))(messages)), format.raw("""
                                    """)))}), format.raw("""
                                """)))}), format.raw("""
                            """)))}), format.raw("""
                        """), format.raw("""</button>
                    """)))} else null), format.raw("""
                    """), format.raw("""<a id="print_details_button" """), _display_(if (cmPage != null) {_display_(Seq[Any](format.raw("""
                        """), format.raw("""href=""""), _display_(routes.Bookings.printPage(account.getId, year, stmt.getId, cmPage.getId)), format.raw(""""
                    """)))} else {_display_(Seq[Any](format.raw("""
                        """), format.raw("""href=""""), _display_(routes.Bookings.printStatement(account.getId, year, stmt.getId)), format.raw(""""
                    """)))}), format.raw("""
                    """), format.raw("""class="btn btn-secondary" role="button">
                        <span class="fa fa-print bl-button-icon" aria-hidden="true"></span>
                        """), _display_(if (cmPage != null) {_display_(Seq[Any](format.raw("""
                            """), _display_(Msg("bookings.stmtdetails.printpage")(messages)), format.raw("""
                        """)))} else {_display_(Seq[Any](format.raw("""
                            """), _display_(if (stmt.isStatement) {_display_(Seq[Any](format.raw("""
                                """), _display_(Msg("bookings.stmtdetails.printstmt.stmt")(messages)), format.raw("""
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """), _display_(if (stmt.isAdvice) {_display_(Seq[Any](format.raw("""
                                    """), _display_(Msg("bookings.stmtdetails.printstmt.advice")(messages)), format.raw("""
                                """)))} else {_display_(Seq[Any](format.raw("""
                                    """), _display_(Msg("bookings.stmtdetails.printstmt", statementLabel(stmt, messages))(messages)), format.raw("""
                                """)))}), format.raw("""
                            """)))}), format.raw("""
                        """)))}), format.raw("""
                    """), format.raw("""</a>
                    """), _display_(if (!CmStatement.Type.LOGICAL_PAYMENT_FILE.equals(stmt.getType)) {_display_(Seq[Any](format.raw("""
                        """), format.raw("""<button id="export_details_button" type="button" class="btn btn-secondary" data-bs-target="#export_single_modal"
                        data-bs-toggle="modal">
                            <span class="fa fa-download bl-button-icon" aria-hidden="true"></span>
                            """), _display_(if (cmPage != null) {_display_(Seq[Any](format.raw("""
                                """), _display_(Msg("bookings.stmtdetails.exportpage")(messages)), format.raw("""
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """), _display_(if (stmt.isStatement) {_display_(Seq[Any](format.raw("""
                                    """), _display_(Msg("bookings.stmtdetails.exportstmt.stmt")(messages)), format.raw("""
                                """)))} else {_display_(Seq[Any](format.raw("""
                                    """), _display_(if (stmt.isAdvice) {_display_(Seq[Any](format.raw("""
                                        """), _display_(Msg("bookings.stmtdetails.exportstmt.advice")(messages)), format.raw("""
                                    """)))} else {_display_(Seq[Any](format.raw("""
                                        """), _display_(Msg("bookings.stmtdetails.exportstmt", statementLabel(stmt, messages))(messages)), format.raw("""
                                    """)))}), format.raw("""
                                """)))}), format.raw("""
                            """)))}), format.raw("""
                        """), format.raw("""</button>
                    """)))} else null), format.raw("""
                """), format.raw("""</div>

                """), _display_(if (allowDeleteStatements(request)) {_display_(Seq[Any](format.raw("""
                    """), _display_(defining(if (cmPage != null) {
                      // In the page case, title and label are message keys. Mapping each pair
                      // through a._1 -> a._2 and toMap yields a Map[Symbol, Any], so the reads
                      // below cast 'title and 'label back to String. 'link stays a Call and is
                      // written into the href of a plain anchor. 'label is always passed through
                      // Msg before it is shown.
                      List('title -> "bookings.stmtdetails.deletepage",
                        'label -> "bookings.stmtdetails.deletepage.label",
                        'link -> routes.Bookings.deletePage(account.getId, year, stmt.getId, cmPage.getId)
                      ).map(a => a._1 -> a._2).toMap
                    } else {
                      // In the statement case, the title is already translated text built with
                      // statementLabel, and the label comes from stmtDeleteLabel. The link targets
                      // deleteStatement instead of deletePage.
                      List('title -> Msg("balancelists.groups.delete", statementLabel(stmt, messages))(messages),
                        'label -> stmtDeleteLabel(stmt, messages),
                        'link -> routes.Bookings.deleteStatement(account.getId, year, stmt.getId)
                      ).map(a => a._1 -> a._2).toMap
                    }) { modalArgs => _display_(Seq[Any](format.raw("""
                        """), _display_(views.html.modal(modalArgs('title).asInstanceOf[String], 'id -> "delete-stmt-modal")(_display_(Seq[Any](format.raw("""
                            """), _display_(Msg(modalArgs('label).asInstanceOf[String])(messages)), format.raw("""
                        """))))(_display_(Seq[Any](format.raw("""
                            """), format.raw("""<a href=""""), _display_(modalArgs('link)), format.raw("""" class="btn btn-danger" role="button">
                                <span class="fa fa-remove bl-button-icon" aria-hidden="true"></span>"""), _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete")), format.raw("""
                            """), format.raw("""</a>
                            <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                            """), _display_(Msg("general.abort")(messages)), format.raw("""
                            """), format.raw("""</button>
                        """))))(Msg.implicitMessagesProviderToMessages(messages))), format.raw("""
                    """)))}), format.raw("""
                """)))} else null), format.raw("""
                """), _display_(views.html.helper.form(routes.CmAccountOverview.exportStatements(), 'id -> "export-single-form") {_display_(Seq[Any](format.raw("""
                    """), _display_(views.html.helper.CSRF.formField(javaRequestHeader2ScalaRequestHeader(request))), format.raw("""
                    """), _display_(views.html.modal(messages.at("bookings.stmtdetails.exportstmt.stmt"), 'id -> "export_single_modal")(_display_(Seq[Any](format.raw("""
                        """), _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.conversion")), format.raw("""
                        """), _display_(views.html.forms.select(exportForm("exportConverter"),
                           Conversions.conversionOptions(messages, user(request), true, true),
                           'id -> "singleExportConverter", '_label -> ""
                        )(implicitFieldConstructor, messages)), format.raw("""
                        """), format.raw("""<input type="hidden" id="singleExportID" name="exportIds" value=""""), _display_(stmt.getId), format.raw("""">
                        <input type="hidden" id="accountId" name="accountId" value=""""), _display_(account.getId), format.raw("""">
                        """), _display_(if (cmPage != null) {_display_(Seq[Any](format.raw("""
                            """), format.raw("""<input type="hidden" id="cmPageId" name="cmPageId" value=""""), _display_(cmPage.getId), format.raw("""">
                        """)))} else null), format.raw("""
                    """))))(_display_(Seq[Any](format.raw("""
                        """), _display_(views.html.submitbutton("cm_export_submit",
                          BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.export"),
                          'icon -> "fa-download"
                        )(request, messages)), format.raw("""
                        """), format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                        """), _display_(Msg("general.abort")(messages)), format.raw("""
                        """), format.raw("""</button>
                    """))))(Msg.implicitMessagesProviderToMessages(messages))), format.raw("""
                """)))}), format.raw("""
            """)))} else null), format.raw("""
        """)))
  }

  /**
   * Each call builds a new CM store. statementDetails calls this once per statement table, so
   * three times in all.
   */
  private def usePositiveDebits(implicit request: Request): Boolean = {
    preferences(request).getBoolean(CmPreferenceConstants.CONVERSION_USE_POSITIVE_DEBITS)
  }

  /**
   * Builds plain text, which statementDetails escapes. For example, a statement with display
   * number 12 shown on page 3 gives "<account>: <name> — <statement number>: 12/3 — <statement
   * date>: <date>", with the bracketed parts standing for the translated labels and values. An
   * advice gets the advice-number label and no date. Any other statement gets only the account
   * part.
   */
  private def accordionHeader(stmt: CmStatement, messages:Messages, cmPage: CmPage): String = {
    // sb holds a String, and each += below builds a new String from it.
    var sb = BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.account") + ": " + Account.getCmDisplayName(stmt.getAccount)
    // The number and the separators are only added for statements and advices; other types keep
    // just the account part.
    if (stmt.isStatement || stmt.isAdvice) {
      // This em dash separates the account part from the number part.
      sb += " — "
      if (stmt.isStatement) {
        // Statements and advices differ only in this label and, further down, in the date part.
        sb += BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.statementNumber")
      }
      else if (stmt.isAdvice) {
        // This branch is reached only when isStatement is false, so a statement that is also an
        // advice gets the statement label.
        sb += BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.adviceNumber")
      }
      // The number shown comes from getStatementNumberToDisplay.
      sb += ": " + stmt.getStatementNumberToDisplay
      // A shown page takes precedence: its page number is appended even when the statement has a
      // page number of its own.
      if (cmPage != null) {
        sb += "/" + cmPage.getPageNumber
      }
      else if (!stmt.isHasPages && stmt.getPageNumber != null) {
        // Without a shown page, the statement's own page number is used only for statements
        // without pages, and only when it is set. For example, isHasPages false with page number 2
        // gives "/2", while a null page number adds nothing.
        sb += "/" + stmt.getPageNumber.toString
      }
      // Only statements get the creation date; advices stop after the number.
      if (stmt.isStatement) {
        sb += " — "
        sb += BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.statementDate")
        // The output of the date template is turned into a string here, and the caller escapes the
        // whole header text afterwards.
        sb += ": " + views.html.date(stmt.getCreationDate, messages).toString
      }
    }
    // The result is plain text, not Html.
    sb
  }

  // Date range input of the print dialog
  def printDateRange(dateRangeForm: Form[CmDateRangeForm], messages: Messages, request: Request, id: String, name: String,
                    value: Option[String], params: Map[Symbol, Any]): Html = {
    // The method has the callback signature that the input helper expects, but it ignores id,
    // name, value and params. It renders its own two date pickers, bound to fromDate and toDate of
    // dateRangeForm and read with the request's language. The wrapper id differs from the one in
    // runExportsDateRange, which keeps the ids unique, since both dialogs sit on the same page.
    _display_(Seq[Any](format.raw("""
                    """), format.raw("""<div class="input-group" id="daterange-printDaterange">
                        """), _display_(views.html.forms.datepickerfield(dateRangeForm("fromDate", messages.lang()), null, null, true)(implicitFieldConstructor, messages, request)), format.raw("""
                    """), format.raw("""<span class="input-group-text">"""), _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.to")), format.raw("""</span>
                        """), _display_(views.html.forms.datepickerfield(dateRangeForm("toDate", messages.lang()), null, null, true)(implicitFieldConstructor, messages, request)), format.raw("""
                    """), format.raw("""</div>
                """)))
  }

  // Conversion selection with a link to create a new conversion
  def exportConverterSelect(messages: Messages, request: Request, id: String, name: String, value: Option[String],
                     params: Map[Symbol, Any]): Html = {
    // Unlike the date range callbacks, this uses the id and name supplied by input, so the select
    // posts under the exportConverter field name. An option is marked selected when its key equals
    // the field's current value. With no value the comparison uses "", so only an option with an
    // empty key could be selected. A link to newConversion sits beside the select.
    _display_(Seq[Any](format.raw("""
                """), format.raw("""<div class="input-group">
                    <select id=""""), _display_(id), format.raw("""" name=""""), _display_(name), format.raw("""" class="form-control form-select">
                    """), _display_(for ((k, v) <- Conversions.bookingConversionOptions(messages, user(request), false, true)) yield {_display_(Seq[Any](format.raw("""
                        """), format.raw("""<option value=""""), _display_(k), format.raw("""" """), _display_(if (value.getOrElse("").equals(k)) {_display_(Seq[Any](format.raw("""
                            """), format.raw("""selected=""""")))} else null), format.raw(""">"""), _display_(v), format.raw("""</option>
                    """)))}), format.raw("""
                    """), format.raw("""</select>
                    <a href=""""), _display_(routes.Conversions.newConversion()), format.raw("""" role="button" class="btn btn-secondary">
                    """), _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.new")), format.raw("""
                    """), format.raw("""</a>
                </div>
            """)))
  }

  // Date range input of the export run dialog
  def runExportsDateRange(dateRangeForm: Form[CmDateRangeForm], messages: Messages, request: Request, id: String, name: String,
                     value: Option[String], params: Map[Symbol, Any]): Html = {
    // The markup is the same as in printDateRange apart from the wrapper id. Both methods read
    // fromDate and toDate from the same dateRangeForm, so both dialogs start with the same dates.
    _display_(Seq[Any](format.raw("""
                """), format.raw("""<div class="input-group" id="daterange-runexportsDaterange">
                    """), _display_(views.html.forms.datepickerfield(dateRangeForm("fromDate", messages.lang()), null, null, true)(implicitFieldConstructor, messages, request)), format.raw("""
                """), format.raw("""<span class="input-group-text">"""), _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.to")), format.raw("""</span>
                    """), _display_(views.html.forms.datepickerfield(dateRangeForm("toDate", messages.lang()), null, null, true)(implicitFieldConstructor, messages, request)), format.raw("""
                """), format.raw("""</div>
            """)))
  }

  // Paging and sorting table of the bookings, one row per booking
  def bookingsPagingTable(bookings: java.util.List[CmBooking], sorting: SortingHandler, messages: Messages, account: Account,
                     checkedState: CheckedState, request: Request, tableArgs: Map[Symbol, Any]): Html = {
    // tableArgs must hold 'sortingForm and 'sortingColumn as Call. A missing key throws
    // NoSuchElementException, and a value of another type throws ClassCastException.
    val pagingCall = tableArgs('sortingForm).asInstanceOf[play.api.mvc.Call]
    // This is the size of the bookings list passed in, not the total count, which goes into the
    // suffix instead.
    val rowCount = bookings.size
    // The prefix is passed as a message key, while the suffix below is passed as translated text.
    val prefixPair = '_labelprefix -> "general.pagingPrefix"
    // For example, with 250 matching bookings the suffix is bookings.pagingSuffix translated with
    // 250.
    val suffixPair = '_labelsuffix -> Msg("bookings.pagingSuffix", sorting.getTotalCount)(messages)
    // This is read the same way as pagingCall, so the same missing-key and cast rules hold.
    val sortCall = tableArgs('sortingColumn).asInstanceOf[play.api.mvc.Call]
    // The integer keys are the column numbers shared with the row cells below, so each header key
    // must match a cell key in every row. The headers are passed in the order 8, 6, 1, 7, 2, 0, 3,
    // 4, 9, 5, the same order as the cells. 'columnSelector is true exactly when an account is
    // given, which is the same condition that hides the account cells in the rows.
    val columnAccount = 8 -> List('label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.account"),
      'columnSelector -> (account != null)
    )
    // 'specificClasses is false here and for the value date column, while the amount and balance
    // columns pass "text-right".
    val columnBooking = 6 -> List('label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.booking"),
      'specificClasses -> false
    )
    // This is the value date column; its cells carry only the new-booking class.
    val columnValue = 1 -> List('label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.value"),
      'specificClasses -> false
    )
    // The cells show b.getAccount.getAccountHolder, so every booking must have an account.
    val columnAccountOwner = 7 -> List('label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountOwner"))
    // The cells show getCounterOrLocalParty of each booking.
    val columnCounterParty = 2 -> List('label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.counterParty"))
    // The cells show the raw counter-party account number; only the details modal formats it with
    // IbanUtil.
    val columnAccountNumber = 0 -> List('label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountNumberIban"))
    // The purpose cell comes from bookingDtiLink, whose second argument is the negated
    // full-purpose preference.
    val columnPurpose = 3 -> List('label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose"))
    // The right alignment matches the "text-right " prefix of the amount cells, which also add
    // Utils.amountColor of the amount.
    val columnAmount = 4 -> List('label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amount"),
      'specificClasses -> "text-right"
    )
    // The cells show getAdditionalInformation as it is.
    val columnFurtherInfo = 9 -> List('label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.furtherInformation"))
    // 'isInitiallyHidden is always true, while the column selector is only offered when sorting is
    // not standard. The cells use the same test for '_hidden, so under standard sorting they are
    // not hidden. isStandardSorting here is the object-level version that takes sorting, because
    // apply's local one is out of scope.
    val columnBalance = 5 -> List('label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.currentBalance"),
      'specificClasses -> "text-right",
      'columnSelector -> !isStandardSorting(sorting),
      'isInitiallyHidden -> true
    )
    // Row numbers come from zipWithIndex and so start at 0 on every page. Each class string is
    // built by plain concatenation, which is why newClass returns its class with a leading space.
    // For a new advice booking the date cell gets "advice bl-table-cell-new". A new booking with a
    // positive amount gets "text-right " + amountColor + " bl-table-cell-new".
    val bodyHtml = _display_(Seq[Any](format.raw("""
            """), _display_(for ((b, i) <- bookings.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
                """), _display_(defining(newClass(checkedState.isNewBooking(b))(request)) { isNewBookingClass => _display_(Seq[Any](format.raw("""
                    """), _display_(views.html.sortingtablerow("bookingsTable", b.getId, null, true, false, false, List('role -> "button", 'rownumber -> i.toString), sorting,
                      8 -> List('_label -> views.html.bankiconandaccount(b.getAccount, true), 'class -> isNewBookingClass, '_hidden -> (account != null)),
                      6 -> List('_label -> views.html.date(b.getBookingDate, messages), 'class -> (adviceClass(b) + isNewBookingClass), 'tooltip -> adviceTooltip(b, messages)),
                      1 -> List('_label -> views.html.date(b.getValueDate, messages), 'class -> isNewBookingClass),
                      7 -> List('_label -> b.getAccount.getAccountHolder, 'class -> isNewBookingClass),
                      2 -> List('_label -> b.getCounterOrLocalParty, 'class -> isNewBookingClass),
                      0 -> List('_label -> b.getCounterPartyAccountNumber, 'class -> isNewBookingClass),
                      3 -> List('_label -> bookingDtiLink(b, !fullPurpose(request)), 'class -> isNewBookingClass),
                      4 -> List('_label -> views.html.amount(b.getAmount, b.getCurrencyCode, messages), 'class -> ("text-right "+ Utils.amountColor(b.getAmount) + isNewBookingClass)),
                      9 -> List('_label -> b.getAdditionalInformation, 'class -> isNewBookingClass),
                      5 -> List('_label -> views.html.amount(b.getBalance, b.getCurrencyCode, messages), 'class -> ("text-right "+ Utils.amountColor(b.getBalance) + isNewBookingClass), '_hidden -> !isStandardSorting(sorting))
                    )), format.raw("""
                """)))}), format.raw("""
            """)))}), format.raw("""
        """)))

    // The table id "bookingsTable" must equal the id passed to each sortingtablerow, so that the
    // rows belong to this table. The header columns are passed in the same order as the row cells.
    // request and messages are passed explicitly because this method has no implicit request or
    // messages in scope.
    _display_(Seq[Any](format.raw("""
        """), _display_(views.html.pagingsortingtable(pagingCall, rowCount,
          prefixPair, suffixPair
        )("bookingsTable", sortCall, sorting)(
          columnAccount, columnBooking, columnValue, columnAccountOwner, columnCounterParty, columnAccountNumber,
          columnPurpose, columnAmount, columnFurtherInfo, columnBalance
        )(bodyHtml)(request, messages)), format.raw("""
    """)))
  }

  /**
   * Returns the class with a leading space, so it can be appended to other classes, or ""
   * otherwise. When highlighting is on, isNew must be non-null, because && unboxes the
   * java.lang.Boolean and unboxing null throws a NullPointerException. highlightNewBookings is
   * read, with a new store, once per booking row.
   */
  private def newClass(isNew: java.lang.Boolean)(implicit request: Request): String = {
    if (highlightNewBookings(request) && isNew) " bl-table-cell-new" else ""
  }

  /**
   * This is read once per row, and its negation becomes the second argument of bookingDtiLink.
   */
  private def fullPurpose(implicit request:Request): Boolean = {
    preferences(request).getBoolean(CmPreferenceConstants.DISPLAY_FULL_PURPOSE)
  }

  /**
   * There is no leading space, so the result can go directly before newClass's result, as in
   * "advice" + " bl-table-cell-new". Every booking must have a non-null statement.
   */
  private def adviceClass(booking: CmBooking): String = {
    if (booking.getStatement.isAdvice) "advice" else ""
  }

  /**
   * Returns an empty tooltip for non-advice bookings, matching adviceClass.
   */
  private def adviceTooltip(booking: CmBooking, messages: Messages): String = {
    // Like adviceClass, this reads getStatement of the booking, so the statement must be non-null.
    // The message is looked up on every row that belongs to an advice.
    if (booking.getStatement.isAdvice) Msg("bookings.advice.tooltip")(messages) else ""
  }

  /**
   * The helpers of the pieces below, as those of apply: the user of the request, its CM
   * preferences, and the checks built on them.
   */
  private def user(request: Request): User = User.getUser(request.attrs().get(play.mvc.Security.USERNAME))

  /**
   * Creates a new store on each call, so every preference read below opens its own.
   */
  private def preferences(request: Request): DatabasePreferenceStore = new DatabasePreferenceStore(ApplicationId.CM, user(request))

  /**
   * Uses the BANKING store and the same setting as apply's local allowDeleteStatements.
   */
  private def allowDeleteStatements(request: Request): Boolean =
    new DatabasePreferenceStore(ApplicationId.BANKING, user(request)).getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS)

  /**
   * Follows the same rule as apply's local version: anything but "NONE" turns highlighting on.
   */
  private def highlightNewBookings(request: Request): Boolean =
    "NONE" != preferences(request).getString(CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS)

  /**
   * Applies the same test as apply's local isStandardSorting, but takes sorting as an argument so
   * it can be used outside apply.
   */
  private def isStandardSorting(sorting: SortingHandler): Boolean =
    // Scala == on two Integer values compares the values, not the references.
    sorting.getSortingColumn(-1.asInstanceOf[Integer]) == -1.asInstanceOf[Integer]

  /**
   * This is not implicit, so statementDetails, printDateRange and runExportsDateRange pass it
   * explicitly to select and datepickerfield.
   */
  private def implicitFieldConstructor: views.html.helper.FieldConstructor = Utils.getFormFieldConstructor(true)

        // Renders the detail modal of one booking, with back/next buttons to the neighbouring bookings' modals.
        def bookingDetailsModal(bookings: java.util.List[CmBooking], messages: Messages, entry: (CmBooking, Int)): Html = {{ entry match {case (b, i) =>

            // The back and next buttons appear only when there is more than one booking, and they
            // open the modal of the neighbouring index, matching the ids built below. For example,
            // with three bookings, index 0 has back disabled, targeting bookingsModal--1; index 2
            // has next disabled; index 1 targets 0 and 2. Each party block appears when any of its
            // four fields is non-empty. An account number row is labelled IBAN when
            // IbanUtil.checkIban accepts it. The charges row needs both an amount and a currency
            // code.
            val content = {_display_(Seq[Any](format.raw("""
            """),_display_(if(bookings.size() > 1 ) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="text-right">
                    <div class="btn-group">
                        <button type="button" class="btn btn-outline-secondary """),_display_(if(i == 0){_display_(Seq[Any](format.raw(""" """),format.raw("""disabled""")))} else {null}),format.raw(""""
                        data-bs-toggle="modal" data-bs-target="#bookingsModal-"""),_display_(i-1),format.raw("""">
                            <span class="fa fa-chevron-left"></span>&nbsp;"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
                        """),format.raw("""</button>
                        <button type="button" class="btn btn-outline-secondary """),_display_(if(i >= bookings.size() - 1){_display_(Seq[Any](format.raw(""" """),format.raw("""disabled""")))} else {null}),format.raw(""""
                        data-bs-toggle="modal" data-bs-target="#bookingsModal-"""),_display_(i+1),format.raw("""">
                            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next")),format.raw(""" """),format.raw("""&nbsp;
                            <span class="fa fa-chevron-right"></span>
                        </button>
                    </div>
                </div>
            """)))} else {null}),format.raw("""

            """),format.raw("""<table class="table table-condensed borderless description-table">
                <tbody>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account")),format.raw("""</td>
                        <td>"""),_display_(bankiconandaccount(b.getAccount)),format.raw("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(Html(CmUtils.statementLabel(b.getStatement(), messages))),format.raw("""</td>
                        <td>"""),_display_(EclipseFreeHelper.getDisplayText(b.getStatement(), messages.lang.toLocale)),format.raw("""</td>
                    </tr>
                    <tr><td></td></tr>
                    """),_display_(if(b.isReversal()) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td colspan="2">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingDetails.reversal")),format.raw("""</td>
                        </tr>
                        <tr><td></td></tr>
                    """)))} else {null}),format.raw("""
                    """),format.raw("""<tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount")),format.raw("""</td>
                        <td>"""),_display_(amount(b.getAmount, b.getCurrencyCode)(messages)),format.raw("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingDate2")),format.raw("""</td>
                        <td>"""),_display_(date(b.getBookingDate)(messages)),format.raw("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueDate")),format.raw("""</td>
                        <td>"""),_display_(date(b.getValueDate)(messages)),format.raw("""</td>
                    </tr>
                    """),_display_(if((b.getLocalParty != null && b.getLocalParty.nonEmpty) || ((b.getLocalPartyAccountNumber != null && b.getLocalPartyAccountNumber.nonEmpty) || ((b.getLocalPartyBankCode != null && b.getLocalPartyBankCode.nonEmpty) || (b.getLocalPartyMandateReference != null && b.getLocalPartyMandateReference.nonEmpty)))) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr><td></td></tr>
                        <tr>
                            <td>"""),_display_(CmUtils.localPartyLabel(b, messages)),format.raw("""</td>
                            <td>"""),_display_(b.getLocalParty),format.raw("""</td>
                        </tr>
                        """),_display_(if((b.getLocalPartyAccountNumber != null && b.getLocalPartyAccountNumber.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(if(IbanUtil.checkIban(b.getLocalPartyAccountNumber)) {_display_(Seq[Any](_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.iban")),format.raw("""
                                """)))} else {_display_(Seq[Any](format.raw("""
                                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountNumber")),format.raw("""
                                """)))}),format.raw("""</td>
                                <td>"""),_display_(IbanUtil.formatIfIBAN(b.getLocalPartyAccountNumber)),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                        """),_display_(if((b.getLocalPartyBankCode != null && b.getLocalPartyBankCode.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bankCode")),format.raw("""</td>
                                <td>"""),_display_(b.getLocalPartyBankCode),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                        """),_display_(if((b.getLocalPartyMandateReference != null && b.getLocalPartyMandateReference.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.mandateReference")),format.raw("""</td>
                                <td>"""),_display_(b.getLocalPartyMandateReference),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getCounterParty != null && b.getCounterParty.nonEmpty) || ((b.getCounterPartyAccountNumber != null && b.getCounterPartyAccountNumber.nonEmpty) || ((b.getCounterPartyBankCode != null && b.getCounterPartyBankCode.nonEmpty) || (b.getCounterPartyCreditorId != null && b.getCounterPartyCreditorId.nonEmpty)))) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr><td></td></tr>
                        <tr>
                            <td>"""),_display_(CmUtils.counterPartyLabel(b, messages)),format.raw("""</td>
                            <td>"""),_display_(b.getCounterParty),format.raw("""</td>
                        </tr>
                        """),_display_(if((b.getCounterPartyAccountNumber != null && b.getCounterPartyAccountNumber.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(if(IbanUtil.checkIban(b.getCounterPartyAccountNumber)) {_display_(Seq[Any](_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.iban")),format.raw("""
                                """)))} else {_display_(Seq[Any](format.raw("""
                                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountNumber")),format.raw("""
                                """)))}),format.raw("""</td>
                                <td>"""),_display_(IbanUtil.formatIfIBAN(b.getCounterPartyAccountNumber)),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                        """),_display_(if((b.getCounterPartyBankCode != null && b.getCounterPartyBankCode.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bankCode")),format.raw("""</td>
                                <td>"""),_display_(b.getCounterPartyBankCode),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                        """),_display_(if((b.getCounterPartyCreditorId != null && b.getCounterPartyCreditorId.nonEmpty)) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<tr>
                                <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.creditorId")),format.raw("""</td>
                                <td>"""),_display_(b.getCounterPartyCreditorId),format.raw("""</td>
                            </tr>
                        """)))} else {null}),format.raw("""
                    """)))} else {null}),format.raw("""
                    """),format.raw("""<tr><td></td></tr>
                    """),_display_(if((b.getPurpose != null && b.getPurpose.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose")),format.raw("""</td>
                            <td>"""),_display_(b.getPurpose),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getCustomerReferenceOrPmtInfId != null && b.getCustomerReferenceOrPmtInfId.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reference")),format.raw("""</td>
                            <td>"""),_display_(b.getCustomerReferenceOrPmtInfId),format.raw(""" """),_display_(if(b.getCustomerReferenceDate != null) {_display_(Seq[Any](format.raw("""("""),_display_(date(b.getCustomerReferenceDate)(messages)),format.raw(""")""")))} else {null}),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getBankReference != null && b.getBankReference.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bankReference")),format.raw("""</td>
                            <td>"""),_display_(b.getBankReference),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getEndToEndId != null && b.getEndToEndId.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.endToEndReference")),format.raw("""</td>
                            <td>"""),_display_(b.getEndToEndId),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getTransactionId != null && b.getTransactionId.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.transactionId")),format.raw("""</td>
                            <td>"""),_display_(b.getTransactionId),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getTransactionCode != null && b.getTransactionCode.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.bnpParibasTransactionCode")),format.raw("""</td>
                            <td>"""),_display_(b.getTransactionCode),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getBookingKey != null && b.getBookingKey.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.booking.type.BOOKING_KEY")),format.raw("""</td>
                            <td>"""),_display_(CMUtil.getBookingKeyWithDescription(b.getBookingKey, messages.lang.toLocale)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getBookingText != null && b.getBookingText.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingText")),format.raw("""</td>
                            <td>"""),_display_(b.getBookingText),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getGvc != null && b.getGvc.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.booking.type.GVC")),format.raw("""</td>
                            <td>"""),_display_(CMUtil.getGvcWithDescription(b.getGvc, messages.lang.toLocale)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getPrimanota != null && b.getPrimanota.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.primanota")),format.raw("""</td>
                            <td>"""),_display_(b.getPrimanota),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getTextKeyAppendix != null && b.getTextKeyAppendix.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.textKeyAppendix")),format.raw("""</td>
                            <td>"""),_display_(CMUtil.getTextKeyAppendixWithDescription(b.getTextKeyAppendix, messages.lang.toLocale)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getAdditionalInformation != null && b.getAdditionalInformation.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.furtherInformation")),format.raw("""</td>
                            <td>"""),_display_(b.getAdditionalInformation),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getInterbankTransactionCode != null && b.getInterbankTransactionCode.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.interbankTransactionCode")),format.raw("""</td>
                            <td>"""),_display_(b.getInterbankTransactionCode),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getRejectionCauseCode != null && b.getRejectionCauseCode.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.rejectionCauseCode")),format.raw("""</td>
                            <td>"""),_display_(CMUtil.getRejectionWithDescription(b.getRejectionCauseCode, messages.lang.toLocale)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getEntryNumber != null && b.getEntryNumber.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.entryNumber")),format.raw("""</td>
                            <td>"""),_display_(b.getEntryNumber),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getExemption != null)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.exemptFromCharge")),format.raw("""</td>
                            <td>"""),_display_(if((b.getExemption)) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-check" aria-hidden="true"></span>
                                <span class="sr-only">Yes</span>
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-minus" aria-hidden="true"></span>
                                <span class="sr-only">No</span>
                            """)))}),format.raw("""
                            """),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getUnavailabiltyRating != null)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "CFONB120.unavailabilityRating")),format.raw("""</td>
                            <td>"""),_display_(if((b.getUnavailabiltyRating)) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-check" aria-hidden="true"></span>
                                <span class="sr-only">Yes</span>
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-minus" aria-hidden="true"></span>
                                <span class="sr-only">No</span>
                            """)))}),format.raw("""
                            """),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getOriginalAmount != null && b.getOriginalCurrency != null)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.originalAmount2")),format.raw("""</td>
                            <td>"""),_display_(amount(b.getOriginalAmount, b.getOriginalCurrencyCode)(messages)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(defining(EclipseFreeHelper.getChargesAmount(b)) { chargeAmount =>_display_(Seq[Any](format.raw("""
                        """),_display_(if(chargeAmount != null) {_display_(Seq[Any](format.raw("""
                            """),_display_(defining(EclipseFreeHelper.getChargesCurrencyCode(b)) { currencyCode =>_display_(Seq[Any](format.raw("""
                                """),_display_(if(currencyCode != null) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<tr>
                                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.chargesAmount")),format.raw("""</td>
                                        <td>"""),_display_(amount(chargeAmount, currencyCode)(messages)),format.raw("""</td>
                                    </tr>
                                """)))} else {null}),format.raw("""
                            """)))}),format.raw("""
                        """)))} else {null}),format.raw("""
                    """)))}),format.raw("""
                    """),_display_(if((b.getSettlementAmount != null && b.getSettlementCurrency != null)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.settlementAmount")),format.raw("""</td>
                            <td>"""),_display_(amount(b.getSettlementAmount, b.getSettlementCurrencyCode)(messages)),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getExchangeRate != null && b.getExchangeRateDate != null)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exchangeRate")),format.raw("""</td>
                            <td>"""),_display_(b.getExchangeRate),format.raw(""" """),format.raw("""("""),_display_(date(b.getExchangeRateDate)(messages)),format.raw(""")</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                    """),_display_(if((b.getFeeType != null && b.getFeeType.nonEmpty)) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<tr>
                            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.chargingScheme")),format.raw("""</td>
                            <td>"""),_display_(b.getFeeType),format.raw("""</td>
                        </tr>
                    """)))} else {null}),format.raw("""
                """),format.raw("""</tbody>
            </table>
        """)))}

            // The modal id "bookingsModal-" + i uses the index from zipWithIndex in apply, so ids
            // start at 0 on each page and match the neighbour links. The empty second argument
            // list passes no buttons, whereas the other modals on this page get their buttons
            // there.
            _display_(Seq[Any](format.raw("""
        """),_display_( modal("bookings.bookingDetails", Seq(Symbol("id") -> ("bookingsModal-" + i)))(content)()(play.api.i18n.Messages.implicitMessagesProviderToMessages(messages))),format.raw("""
    """)))
          }
        }
        }

}
