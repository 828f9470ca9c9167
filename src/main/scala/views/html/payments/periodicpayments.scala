/*
 * Renders the periodic payments overview page as HTML with a Twirl template object. Its apply
 * takes the current page of payments, the sorting state, a selection string, the folder, the
 * filter and its form, and four folder forms, plus the implicit request and messages. Small local
 * helpers derive the user, the folder id and preference flags from these inputs. The body wraps
 * the main layout around script parameters, the filter, delete and folder modals, forms that hold
 * only a CSRF field, the action menu with folder selection, an optional active-filter banner and a
 * paged, sortable table with one row per payment. render and f only forward to apply.
 */
package views.html.payments

import controllers.{Payments, PeriodicPayments}
import controllers.util.{GeneralUtils, SortingHandler}
import de.garvovio.banking.api.{DatabasePreferenceStore, PaymentTypeUtil, BankingApiMessages}
import de.garvovio.banking.database.vo.{OpenPayment, PaymentFilter, PaymentFolder, PeriodicPayment, Preference, User}
import de.garvovio.banking.sepa.PreferenceConstants
import models.{DeleteFolderForm, PaymentFilterForm, MovePaymentToFolderForm, PaymentFolderForm, SimpleTextForm}
import models.payments.{PaymentContextType, PaymentUtils}
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template12}
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html.{activefilter, amount, bankiconandaccount, date, foldermodals, folderselection, javascript, main, modal, navbar, navbarbutton, pagingsortingtable, sortingtablerow, submitbutton}
import views.html.helper
import views.html.helper.{FieldConstructor, form}

/**
 * Extending BaseScalaTemplate with HtmlFormat makes format.raw emit markup unescaped, while
 * strings passed to _display_ are HTML-escaped. Template12 fixes the twelve inputs that render
 * accepts: the ten page arguments, then the request and the messages.
 */
object periodicpayments extends BaseScalaTemplate[Html, Format[Html]](HtmlFormat)
	with Template12[java.util.List[PeriodicPayment], 
				   	SortingHandler, 
				   	String, 
				   	PaymentFolder, 
				   	Form[PaymentFilterForm], 
				   	PaymentFilter,
				   	Form[MovePaymentToFolderForm],
				   	Form[PaymentFolderForm],
				   	Form[SimpleTextForm],
				   	Form[DeleteFolderForm],
				   	Request,
				   	Messages,
				   	play.twirl.api.HtmlFormat.Appendable] {

	/**
	 * All helpers below are local defs inside apply, so they close over these parameters and are
	 * re-evaluated on every reference. folder may be null, meaning all folders, and filter may be
	 * null, meaning no filter. selection is only consulted through GeneralUtils.isIdInSelection
	 * for each row.
	 */
	def apply(list: java.util.List[PeriodicPayment], 
			  sorting:SortingHandler, 
			  selection: String, 
			  folder: PaymentFolder, 
			  paymentFilterForm: Form[PaymentFilterForm],
			  filter: PaymentFilter,
			  moveToFolderForm: Form[MovePaymentToFolderForm],
			  newFolderNameForm: Form[PaymentFolderForm],
			  changeFolderNameForm: Form[SimpleTextForm],
			  deleteFolderForm: Form[DeleteFolderForm])(implicit request: Request, messages: Messages): play.twirl.api.HtmlFormat.Appendable = {

		// Looks up the current user from the name stored in the request attributes under
		// Security.USERNAME. Nothing is cached, so every helper that calls user() runs
		// User.getUser again. That includes helpers referenced once per table row.
		def user(): User = User.getUser(request.attrs.get(Security.USERNAME))

		// -1 stands for all folders, -2 for payments without a folder
		def folderId: Int =
			// getId is a boxed value, so it is tested against null before it is unboxed to Int.
			// For example, a folder whose id is 17 yields 17, and a folder object without an id
			// yields -2. The result feeds the indexWithPage route, so paging links stay within the
			// same folder view.
			if (folder == null) -1
			else if (folder.getId == null) -2
			else folder.getId

		def folderName(paymentFolder: PaymentFolder): Any =
			if (paymentFolder == null) play.api.i18n.Messages("openpayments.folders.all")
			else if (paymentFolder.getId == null) play.api.i18n.Messages("openpayments.folders.without")
			else defining(if (user().getTenants.size > 1) s" (${paymentFolder.getTenant.getName})" else "") { suffix => s"${paymentFolder.getName}$suffix" }

		// Reads the mandate administration flag from the user's SEPA preference store. It is
		// passed to OpenPayment.getRecipientWithAccountNumber for the recipient column. Being a
		// def, it builds a new store and resolves the user again each time a row is rendered.
		def useMandates: Boolean = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user()).getBoolean(PreferenceConstants.USE_MANDATE_ADMISTRATION)

		// The constant class is fully qualified because the imported PreferenceConstants is the
		// SEPA one. This flag comes from the PAYMENTS store instead. Like useMandates, it is
		// evaluated afresh for every row that renders a recipient.
		def showRecipientWithAccountNumber: Boolean = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user()).getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.SHOW_RECIPIENT_WITH_ACCOUNT_NUMBER)

		def activeClass(active: java.lang.Boolean): String = if (active) "class=active" else ""

		// Hides column 8, the folder column, in both the header and every row. It is true when the
		// user has no folders at all. It is also true whenever folder is non-null, which includes
		// the object for payments without a folder, because a single-folder view makes the column
		// redundant.
		def hideFolderColumn: Boolean = !PaymentFolder.hasFolders(user()) || folder != null

		// Empty when the user has folders. Otherwise it holds the localized "no folder" hint,
		// which becomes the tooltip of the disabled move-to-folder menu item.
		def noFolderTooltip: String = if (PaymentFolder.hasFolders(user())) "" else play.api.i18n.Messages("payment.movetofolder.nofolder")

		// Supplies the implicit FieldConstructor that the helper form calls in this template
		// resolve from scope.
		implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)

// The header list passed to pagingsortingtable and each row list passed to sortingtablerow use the
// same numeric column keys in the same order (0, 7, 1, 11, 2, 3, 4, 9, 10, 5, 6, 8), so adding or
// moving a column means changing both. A credit amount gets the class "text-right negativeAmount",
// and any other amount just "text-right". The purpose cell falls back to getPurpose when the
// generic purpose is null. The active-filter banner appears only when filter and its periodic
// expression are both non-null.
_display_(Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.periodicPayments"), play.api.i18n.Messages("periodicpayments.lead"), Menu.PeriodicPayments, "payments/periodic-payments") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("payments/periodicpayments.js", "periodicpayments_js")("params" -> (PeriodicPayments.loadJsParameters(list, messages)))),format.raw("""

    """),_display_(paymentfiltermodal(paymentFilterForm, controllers.routes.PeriodicPayments.filterForm(true), "periodic")),format.raw("""

    """),_display_(modal("payment.reallydelete.title", 'id -> "payments_delete_modal") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="prepare_delete_question_text">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.confirmDeletePayments", Integer.valueOf(1))),format.raw("""</p>
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(form(controllers.routes.PeriodicPayments.delete(), 'id -> "payments_delete_form") {_display_(Seq[Any](format.raw("""
            """),_display_(helper.CSRF.formField),format.raw("""
            """),_display_(submitbutton("payments_delete_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), 'icon -> "fa-remove", '_class -> "btn btn-danger")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(foldermodals(PaymentContextType.PERIODIC_PAYMENT, folder, null, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm)),format.raw("""

    """),_display_(form(controllers.routes.PeriodicPayments.generateNow(), 'id -> "periodicpayments_generate_form")(helper.CSRF.formField)),format.raw("""
    """),_display_(form(controllers.routes.PeriodicPayments.savePayments(), 'id -> "periodicpayments_save_form")(helper.CSRF.formField)),format.raw("""
    """),_display_(form(controllers.routes.PeriodicPayments.duplicate(), 'id -> "periodicpayments_duplicate_form")(helper.CSRF.formField)),format.raw("""
    """),_display_(form(controllers.routes.PeriodicPayments.generateNow(), 'id -> "periodicpayments_generate_form")(helper.CSRF.formField)),format.raw("""
    """),_display_(form(controllers.routes.Payments.print(PaymentContextType.PERIODIC_PAYMENT.name), 'id -> "periodicpayments_print_form")(helper.CSRF.formField)),format.raw("""
    """),_display_(form(controllers.routes.PeriodicPayments.printOverview(), 'id -> "periodicpayments_printoverview_form")(helper.CSRF.formField)),format.raw("""
    """),_display_(form(controllers.routes.PeriodicPayments.exportOverview(), 'id -> "periodicpayments_exportoverview_form")(helper.CSRF.formField)),format.raw("""

    """),_display_(navbar('id -> "periodicpayments_actions_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.newPeriodicPayment"), "fa fa-plus", 'dropdownItems ->
            (for ((paymentType, label) <- PaymentUtils.getPaymentTypesForNewPayment(messages, user().getName))
                yield Seq('_label -> label, 'icon -> PaymentUtils.getPmtTypeIcon(paymentType), 'link -> controllers.routes.PeriodicPayments.newPayment(paymentType.name))).toArray)),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "Filter.payment.title"), "fa fa-filter", 'modal -> "payment_filter_modal")),format.raw("""
        """),format.raw("""
        """),_display_(navbarbutton(play.api.i18n.Messages("periodicpayments.generatenow", 1), "fa fa-clock", 'id -> "generate_now_button")),format.raw("""

        """),_display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems ->
            Array(
                Seq('_label -> "general.import", 'icon -> "fa fa-file-import", 'link -> controllers.routes.Payments.importForm(PaymentContextType.PERIODIC_PAYMENT.name)),
                Seq('_label -> "general.save", 'icon -> "fa fa-download", 'id -> "actions_menu_save", 'linkId -> "actions_menu_save_link", 'class -> "disabled disabled-menu-item"),
                Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), 'icon -> "fa fa-remove", 'id -> "actions_menu_delete", 'linkId -> "actions_menu_delete_link", 'modal -> "payments_delete_modal", 'class -> "btn-danger disabled disabled-menu-item"),
                Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'id -> "actions_menu_duplicate", 'linkId -> "actions_menu_duplicate_link", 'class -> "disabled disabled-menu-item"),
                Seq('divider -> true),
                Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.createNewFolder"), 'icon -> "fa fa-plus", 'modal -> "new_folder_modal"),
                Seq('_label -> "payment.movetofolder", 'icon -> "fa fa-folder-open", 'id -> "actions_menu_movetofolder", 'linkId -> "actions_menu_movetofolder_link", 'modal -> "change_folder_modal", 'class -> "disabled disabled-menu-item", 'tooltip -> noFolderTooltip),
                Seq('divider -> true),
                Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), 'icon -> "fa fa-print", 'id -> "actions_menu_print", 'linkId -> "actions_menu_print_link", 'class -> "disabled disabled-menu-item"),
                Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.printOverview"), 'icon -> "fa fa-list", 'linkId -> "actions_menu_print_overview_link"),
                Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportOverview"), 'icon -> "fa fa-file-export", 'linkId -> "actions_menu_export_overview_link")
            )
        )),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(folderselection(folder, PaymentContextType.PERIODIC_PAYMENT, sorting)),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(filter != null && filter.getPeriodicExpression() != null) {_display_(Seq[Any](format.raw("""
        """),_display_(activefilter(Payments.getFilterDescription(filter, user(), false, true, false, messages), controllers.routes.PeriodicPayments.filterForm())),format.raw("""
    """)))} else {null}),format.raw("""

    """),format.raw("""<div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(pagingsortingtable(
        controllers.routes.PeriodicPayments.indexWithPage(sorting.getPageNumber, sorting.getPageSize, folderId),
        list.size,
        '_labelprefix -> "general.pagingPrefix",
        '_labelsuffix -> play.api.i18n.Messages("payment.pagenumber.end", sorting.getTotalCount))(
        "paymentsTable",
        controllers.routes.PeriodicPayments.indexSort(sorting.getSortingColumn, sorting.isSortingAscending),
        sorting)(
            0 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account"))
            , 7 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.iban"))
            , 1 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentType"), 'class -> "d-none d-sm-table-cell")
            , 11 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.originator"))
            , 2 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.recipient"), 'class -> "d-none d-md-table-cell")
            , 3 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount"), 'class -> "text-right")
            , 4 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose"), 'class -> "d-none d-lg-table-cell")
            , 9 -> List('_label -> play.api.i18n.Messages("payment.creator"), 'class -> "d-none d-sm-table-cell")
            , 10 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.executionInterval"), 'class -> "d-none d-sm-table-cell")
            , 5 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.previousExecutionDate"), 'class -> "d-none d-md-table-cell", '_sortAscending -> false)
            , 6 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.nextExecutionDate"), 'class -> "d-none d-md-table-cell")
            , 8 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.folder"), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)
        ) {_display_(Seq[Any](format.raw("""
        """),_display_(for(payment <- list) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("paymentsTable", String.valueOf(payment.getId), controllers.routes.PeriodicPayments.payment(payment.getId), selected = GeneralUtils.isIdInSelection(payment.getId, selection), sortingHandler = sorting)(
                0 -> List('_label -> bankiconandaccount(payment.getAccount, true), 'noBreak -> true)
                , 7 -> List('_label -> payment.getAccount.getIban)
                , 1 -> List('_label -> new PaymentTypeUtil(messages.lang.locale).getNameForPeriodicPaymentOverview(payment), 'class -> "d-none d-sm-table-cell")
                , 11 -> List('_label -> payment.getOriginator)
                , 2 -> List('_label -> OpenPayment.getRecipientWithAccountNumber(payment.getRecipient, payment.isCredit, payment.getAccount, showRecipientWithAccountNumber, useMandates), 'class -> "d-none d-md-table-cell")
                , 3 -> List('_label -> amount(payment.getAmount, payment.getAmountCurrency), 'class -> defining(if (payment.isCredit) " negativeAmount" else "") { negativeAmount => s"text-right$negativeAmount" })
                , 4 -> List('_label -> (if (payment.getGenericPurpose != null) payment.getGenericPurpose else payment.getPurpose), 'class -> "d-none d-lg-table-cell")
                , 9 -> List('_label -> Utils.getPaymentCreatorName(payment.getCreator, messages), 'class -> "d-none d-sm-table-cell")
                , 10 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, s"GeneralMessages.executionInterval.${payment.getExecutionInterval.getCode}"), 'class -> "d-none d-sm-table-cell")
                , 5 -> List('_label -> date(payment.getPreviousExecutionDate), 'class -> "d-none d-md-table-cell")
                , 6 -> List('_label -> date(payment.getNextExecutionDate), 'class -> "d-none d-md-table-cell")
                , 8 -> List('_label -> (if (payment.getFolder != null) payment.getFolder.getName else ""), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
""")))
	}

	// Takes the request and messages as ordinary arguments, after the ten page arguments, and
	// hands them to apply's implicit parameter list. This satisfies the Template12 contract for
	// callers that do not supply implicits.
	def render(list:java.util.List[PeriodicPayment],sorting:SortingHandler,selection:String,folder:PaymentFolder,paymentFilterForm:Form[PaymentFilterForm],filter:PaymentFilter,moveToFolderForm:Form[MovePaymentToFolderForm],newFolderNameForm:Form[PaymentFolderForm],changeFolderNameForm:Form[SimpleTextForm],deleteFolderForm:Form[DeleteFolderForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,selection,folder,paymentFilterForm,filter,moveToFolderForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm)(request,messages)

	// Curried function form of the template: first the ten page arguments, then the request and
	// messages, ending in the same apply call as render.
	def f:((java.util.List[PeriodicPayment],SortingHandler,String,PaymentFolder,Form[PaymentFilterForm],PaymentFilter,Form[MovePaymentToFolderForm],Form[PaymentFolderForm],Form[SimpleTextForm],Form[DeleteFolderForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,selection,folder,paymentFilterForm,filter,moveToFolderForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm) => (request,messages) => apply(list,sorting,selection,folder,paymentFilterForm,filter,moveToFolderForm,newFolderNameForm,changeFolderNameForm,deleteFolderForm)(request,messages)

	// Returns the template singleton itself, typed as its own singleton type.
	def ref: this.type = this
}
