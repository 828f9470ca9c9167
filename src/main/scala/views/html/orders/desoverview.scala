/*
 * Renders the page that lists open orders awaiting signatures, as HTML inside the shared main
 * layout. The page script gets its parameters from DesOverview.loadOverviewJsParameters. The
 * filter modal and the "import as open payment" modal form come next, then hidden forms for the
 * sign and cancel operations and the action navbar. The password modals appear only when quick
 * sign is on, followed by the active-filter banner and the paged, sortable table with one row per
 * order. The private helpers read per-user preferences and branding flags. Each helper call
 * resolves the user again and opens a new preference store, so several calls on one page repeat
 * the same lookups.
 */
package views.html.orders

import controllers.util.SortingHandler
import controllers.{DesOverview, Sent, routes}
import de.garvovio.banking.api.{BankingApiMessages, DatabasePreferenceStore, PaymentTypeUtil}
import de.garvovio.banking.database.vo.Preference.ApplicationId
import de.garvovio.banking.database.vo.SendFilter.SendFilterType
import de.garvovio.banking.database.vo._
import de.garvovio.banking.ds.api.DsUtil
import de.garvovio.banking.payments.api.PreferenceUtil
import de.garvovio.banking.preferences.PreferenceConstants
import models.payments.PaymentContextType
import models.payments.PaymentUtils
import models.{PasswordForm, PaymentImportForm, SendFilterForm, WebAuthnData}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{Html, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.html.forms.{checkbox, hidden, select}
import views.html.helper.{CSRF, FieldConstructor, form}
import views.html.{activefilter, amount, bankicon, dateTimeSeconds, globalErrors, javascript, main, modal, navbar, navbarbutton, pagingsortingtable, passwordmodal, sortingtablerow, submitbutton}

/**
 * Twirl template object with twelve page arguments plus the request and the messages, matching its
 * Template14 type parameters. The entry points are apply, render and f, and all of them end in
 * apply. The helpers below take the request implicitly, so they work only where apply's implicit
 * request is in scope.
 */
object desoverview extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template14[java.util.List[DsOpenOrder],java.util.List[DsOpenOrder],Form[PasswordForm],Form[PasswordForm],SortingHandler,Form[SendFilterForm],SendFilter,java.lang.Boolean,java.lang.Boolean,WebAuthnData,String,Form[PaymentImportForm],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Looks up the user from the request attribute stored under play.mvc.Security.USERNAME. Every
   * preference helper below goes through this, so each helper call repeats the lookup.
   */
  private def user(implicit request: Request) : User = User.getUser(request.attrs().get(play.mvc.Security.USERNAME));

  /**
   * Reads the quick-sign flag from the BANKING preferences. When true, the sign and cancel navbar
   * buttons open "desoverview_signmodal" and "desoverview_cancelmodal" and both password modals
   * are rendered. When false, those buttons get a null modal and no password modal is emitted. The
   * flag is also passed to the page script.
   */
  private def useQuickSign(implicit request: Request) : Boolean = new DatabasePreferenceStore(ApplicationId.BANKING, user).getBoolean(PreferenceConstants.DS_QUICK_SIGN);

  /**
   * Reads the BANKING preference for payment recording. It is the first condition of
   * showImportAsOpenPaymentButton, so with it false the import action is hidden whatever the
   * branding says.
   */
  private def allowRecordingPayments(implicit request: Request) : Boolean = new DatabasePreferenceStore(ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_PAYMENT_RECORDING);

  /**
   * Reads from the PAYMENTS application using the core PreferenceConstants, not the ones imported
   * at the top. When true, the import modal shows the "remember originator" checkbox bound to
   * saveOriginator.
   */
  private def allowOriginatorRecording(implicit request: Request) : Boolean = new DatabasePreferenceStore(ApplicationId.PAYMENTS, user).getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);

  /**
   * The negation of PreferenceUtil.disableRecipientRecording. When true, the import modal shows
   * the checkbox bound to saveRecipient.
   */
  private def allowRecipientRecording(implicit request: Request) : Boolean = !PreferenceUtil.disableRecipientRecording(user);

  /**
   * Reads the BANKING preference for fetching on startup. apply ANDs it with lastFetched being
   * null before passing it to the script. With the preference on and lastFetched null the script
   * receives true. With any lastFetched value it receives false, so an already fetched overview
   * does not fetch again.
   */
  private def fetchAutomatically(implicit request: Request) : Boolean = { new DatabasePreferenceStore(ApplicationId.BANKING, user).getBoolean(PreferenceConstants.DS_OVERVIEW_ON_STARTUP); }

  /**
   * Chooses how the import modal sets folderId. With folders, it shows a select filled by
   * PaymentUtils.getFolders. Without folders, it writes a hidden folderId field with the value
   * "-2".
   */
  private def foldersExist(implicit request: Request) : Boolean = { PaymentFolder.hasFolders(user); }

  /**
   * Implicit field constructor picked up by the select, checkbox and hidden form helpers used in
   * the import modal.
   */
  private implicit def implicitFieldConstructor: FieldConstructor = { views.Utils.getFormFieldConstructor(true) }

  /**
   * True only when payment recording is allowed and the branding does not hide the import button.
   * It decides whether the import action appears, either as its own navbar button or as a visible
   * dropdown item.
   */
  private def showImportAsOpenPaymentButton(implicit request: Request) : Boolean = allowRecordingPayments && !views.Utils.getBranding().hideEdsOverviewImportAsOpenPaymentButton();

  /**
   * True when at least two of the three actions (save, print, import) are visible. Example: save
   * shown, print hidden, import shown gives true, so the three actions go into one "general.more"
   * dropdown with print marked hidden. Example: only save shown gives false, so each visible
   * action becomes its own navbar button.
   */
  private def showMoreActions(implicit request: Request) : Boolean = (!views.Utils.getBranding().hideSaveInDes() && !views.Utils.getBranding().hidePrintInDes()) || (!views.Utils.getBranding().hideSaveInDes() && showImportAsOpenPaymentButton) || (!views.Utils.getBranding().hidePrintInDes() && showImportAsOpenPaymentButton)

  /**
   * Builds the page. A row is marked selected when selectedOrders contains its order, and a null
   * selectedOrders selects nothing. When lastFetched is null the footer shows
   * "desoverview.fetchednotyet" instead of the fetch time. showSignModal and showCancelModal reach
   * the password modals only when quick sign is on. The folderForm global errors show at the top
   * of the import modal.
   */
  def apply(desOrders: java.util.List[DsOpenOrder], selectedOrders: java.util.List[DsOpenOrder], signPasswordForm: Form[PasswordForm],
            cancelPasswordForm: Form[PasswordForm], sorting: SortingHandler, filterForm: Form[SendFilterForm],
            filter: SendFilter, showSignModal: java.lang.Boolean, showCancelModal: java.lang.Boolean, webAuthnData: WebAuthnData, lastFetched: String, folderForm: Form[PaymentImportForm])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Steps that depend on each other in the first parts of the page. The import modal sits inside
    // form "folder_select_form", which posts to Payments.importPayment with a CSRF field. It fixes
    // paymentContextTypeName to OPEN_PAYMENT and bankId and pmtTypeName to "-1", so only the
    // folder and the two checkboxes come from the user. The single and multi explanation
    // paragraphs are both written, with the multi one hidden. The two CSRF-only forms post to
    // prepareDesOperation with "sign" or "cancel".
    _display_ {
// Navbar rules: sign, cancel and import start with the "disabled disabled-menu-item" class. Save
// and print carry a "linktemplate" data attribute built from routes.DesOverview.save or print. The
// navbar footer shows the last fetch time. In the table, column 2 starts descending and column 9
// cannot be sorted. A signable order's row id gets "_s" appended, so order 42 becomes "42_s" and
// an unsigned one stays "42". The submitter falls back to getUserId when getUserName is null.
// Credit file types add " negativeAmount" to the amount cell's class. Rows are written only when
// desOrders is not null.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

    """),format.raw("""
"""),format.raw("""


"""),_display_(main(Messages("desoverview"), Messages("desoverview.lead"), Menu.DesOverview, "orders/eds-overview") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("orders/desoverview.js", "desoverview_js", "params" -> DesOverview.loadOverviewJsParameters(messages, desOrders, useQuickSign, fetchAutomatically && (lastFetched.eq(null))))),format.raw("""

    """),_display_(sendfiltermodal(routes.DesOverview.filter(true), "filter_modal", BankingApiMessages.getString(messages.lang().locale, "Filter.veu.title"), user, filterForm, SendFilterType.DS_OVERVIEW, false)),format.raw("""

    """),_display_(form(routes.Payments.importPayment, 'id -> "folder_select_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(modal("desoverview.importopenpayment", 'id -> "import_open_payment_modal", 'titleId -> "import_open_payment_modal_title") {_display_(Seq[Any](format.raw("""
            """),_display_(globalErrors(folderForm.globalErrors)),format.raw("""
            """),_display_(if(foldersExist) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<p id="import_open_payment_modal_text">"""),_display_(Messages("desoverview.importopenpayment.selectfolder")),format.raw("""</p>
                """),_display_(select(folderForm("folderId"), PaymentUtils.getFolders(user, messages), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.folder"))),format.raw("""
            """)))} else {_display_(Seq[Any](format.raw("""
                """),_display_(hidden(folderForm("folderId"), 'value -> "-2")),format.raw("""
            """)))}),format.raw("""
            """),format.raw("""<p id="import_open_payment_modal_text_single">"""),_display_(Messages("desoverview.importopenpayment.saveOrigingatorOrRecipient.single")),format.raw("""</p>
            <p id="import_open_payment_modal_text_multi" hidden>"""),_display_(Messages("desoverview.importopenpayment.saveOrigingatorOrRecipient.multi")),format.raw("""</p>
            """),_display_(if(allowOriginatorRecording) {_display_(Seq[Any](format.raw("""
                """),_display_(checkbox(folderForm("saveOriginator"), '_text -> "payment.rememberoriginator", '_label -> "")),format.raw("""
            """)))}),format.raw("""
            """),_display_(if(allowRecipientRecording) {_display_(Seq[Any](format.raw("""
                """),_display_(checkbox(folderForm("saveRecipient"), '_label -> "", '_text -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.saveRecipient"))),format.raw("""
            """)))}),format.raw("""
            """),_display_(hidden(folderForm("bankId"), 'value -> "-1")),format.raw("""
            """),_display_(hidden(folderForm("paymentContextTypeName"), 'value -> PaymentContextType.OPEN_PAYMENT.name)),format.raw("""
            """),_display_(hidden(folderForm("pmtTypeName"), 'value -> "-1")),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("import_open_payment_submit", Messages("general.import"), 'labelWorking -> Messages("general.importing"), 'icon -> "fa-edit")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(form(routes.DesOverview.prepareDesOperation("sign"), 'id -> "sign_buttons_bar_sign_form")(CSRF.formField)),format.raw("""
    """),_display_(form(routes.DesOverview.prepareDesOperation("cancel"), 'id -> "sign_buttons_bar_cancel_form")(CSRF.formField)),format.raw("""

    """),_display_(navbar('id -> "desoverview_actions_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton("desoverview.refresh", "fa fa-refresh", 'id -> "buttons_bar_refresh")),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sign"), "fa fa-check", 'id -> "sign_buttons_bar_sign", 'class -> "btn-success disabled disabled-menu-item", 'modal -> (if(useQuickSign) "desoverview_signmodal" else null))),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.cancel"), "fa fa-remove", 'id -> "sign_buttons_bar_cancel", 'class -> "btn-danger disabled disabled-menu-item", 'modal -> (if(useQuickSign) "desoverview_cancelmodal" else null))),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "Filter.veu.title"), "fa fa-filter", 'modal -> "filter_modal")),format.raw("""

        """),_display_(if(showMoreActions) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("general.more", "fa fa-ellipsis",
                'dropdownItems -> Array[Seq[(Symbol, Any)]](
                    List(
                        '_label -> Messages("desoverview.importopenpayment"),
                        'icon -> "fa fa-edit",
                        'id -> "import_open_payment_button",
                        'linkId -> "import_open_payment_link",
                        'modal -> "import_open_payment_modal",
                        'class -> "disabled disabled-menu-item",
                        'hidden -> !showImportAsOpenPaymentButton),
                    List(
                        '_label -> Messages("general.save"),
                        'icon -> "fa fa-download",
                        'id -> "desoverview_save_button",
                        'linkId -> "desoverview_save_link",
                        'link -> "",
                        'data -> Seq("linktemplate" -> routes.DesOverview.save("999")),
                        'hidden -> views.Utils.getBranding().hideSaveInDes()),
                    List(
                        '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.print"),
                        'icon -> "fa fa-print",
                        'id -> "desoverview_print_button",
                        'linkId -> "desoverview_print_link",
                        'link -> "",
                        'data -> Seq("linktemplate" -> routes.DesOverview.print("999")),
                        'hidden -> views.Utils.getBranding().hidePrintInDes()))
            )),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),format.raw("""
            """),_display_(if(!views.Utils.getBranding().hideSaveInDes()) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton("general.save", "fa fa-download", 'id -> "desoverview_save_button", 'link -> "", 'data -> List("linktemplate" -> routes.DesOverview.save("999")))),format.raw("""
            """)))}),format.raw("""

            """),_display_(if(!views.Utils.getBranding().hidePrintInDes()) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.print"), "fa fa-print", 'id -> "desoverview_print_button", 'link -> "", 'data -> List("linktemplate" -> routes.DesOverview.print("999")))),format.raw("""
            """)))}),format.raw("""

            """),_display_(if(showImportAsOpenPaymentButton) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton("desoverview.importopenpayment", "fa fa-edit", 'id -> "import_open_payment_button", 'modal -> "import_open_payment_modal", 'class -> "btn-secondary disabled disabled-menu-item")),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(if(lastFetched != null) {_display_(Seq[Any](format.raw("""
            """),_display_(Messages("desoverview.fetchedlast", lastFetched)),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(Messages("desoverview.fetchednotyet")),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(useQuickSign) {_display_(Seq[Any](format.raw("""
        """),_display_(passwordmodal(signPasswordForm, Some(routes.DesOverview.signDesOrders), "desoverview_signmodal", PasswordForm.PasswordOperation.SIGN, webAuthnData, showSignModal)),format.raw("""
        """),_display_(passwordmodal(cancelPasswordForm, Some(routes.DesOverview.cancelDesOrders), "desoverview_cancelmodal", PasswordForm.PasswordOperation.CANCEL, webAuthnData, showCancelModal)),format.raw("""
    """)))}),format.raw("""

    """),format.raw("""<div class="alert alert-danger" id="desoverview_error"></div>

    """),_display_(if(filter.isDsOverviewActive) {_display_(Seq[Any](format.raw("""
        """),_display_(activefilter(Sent.getFilterDescription(filter, messages, SendFilterType.DS_OVERVIEW), routes.DesOverview.filter(false))),format.raw("""
    """)))}),format.raw("""
    """),format.raw("""<div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(pagingsortingtable(routes.DesOverview.indexWithPage(sorting.getPageNumber, sorting.getPageSize), desOrders.size)("des_table", routes.DesOverview.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
        0 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.status")),
        1 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentTypeOrder")),
        2 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.submissionTime"), '_sortAscending -> false),
        3 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.customerID"), 'class -> "d-none d-sm-table-cell"),
        4 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.submitter"), 'class -> "d-none d-sm-table-cell"),
        5 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.signatures"), 'class -> "d-none d-sm-table-cell"),
        6 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amount"), 'class -> "text-right"),
        7 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fileSize"), 'class -> "d-none d-md-table-cell"),
        8 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.originator"), 'class -> "d-none d-md-table-cell"),
        9 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.executionDate"), 'class -> "d-none d-md-table-cell", '_noSort -> true),
        10 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bankName"), 'class -> "d-none d-md-table-cell")
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(if(desOrders != null) {_display_(Seq[Any](format.raw("""
            """),_display_(for(order <- desOrders) yield {_display_(Seq[Any](format.raw("""
                """),_display_(sortingtablerow("des_table", (if(order.isSignable) order.getId + "_s" else order.getId.toString), routes.DesOverview.orderDetails(order.getId), (selectedOrders != null && selectedOrders.contains(order)),sorting,
                        0 -> List('_label -> defining(if (order.isSignable) """<span class="fa fa-pen bl-button-icon"></span>""" else "") { signIcon => Html(signIcon) }, 'class -> "text-center"),
                        1 -> List('_label -> bankicon(order.getBankUser.getBank, true, HtmlFormat.escape(new PaymentTypeUtil(messages.lang().locale).getNameForDSOverview(order))), 'noBreak -> true),
                        2 -> List('_label -> dateTimeSeconds(order.getSubmissionDate)),
                        3 -> List('_label -> order.getCustomerId, 'class -> "d-none d-sm-table-cell"),
                        4 -> List('_label -> ( if (order.getUserName != null) order.getUserName else order.getUserId), 'class -> "d-none d-sm-table-cell"),
                        5 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.numsignature", order.getNumSigDone, order.getNumSigRequired), 'class -> "d-none d-sm-table-cell"),
                        6 -> List('_label -> amount(order.getAmount(), order.getAmountCurrency), 'class -> defining(if (PaymentUtils.isCredit(order.getFileType, null)) " negativeAmount" else "") { negativeClass => "text-right" + negativeClass }),
                        7 -> List('_label -> (if (order.getDatasize != null) Messages("desoverview.filesize.byte", order.getDatasize)), 'class -> "d-none d-md-table-cell"),
                        8 -> List('_label -> order.getOriginator, 'class -> "d-none d-md-table-cell"),
                        9 -> List('_label -> DsUtil.getUniqueExecutionDate(order), 'class -> "d-none d-md-table-cell"),
                        10 -> List('_label -> order.getBankUser.getBank.getDisplayName, 'class -> "d-none d-md-table-cell")
                    )),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  // Does the same as apply but takes the request and messages as ordinary arguments, in the order
  // of the Template14 type parameters.
  def render(desOrders:java.util.List[DsOpenOrder],selectedOrders:java.util.List[DsOpenOrder],signPasswordForm:Form[PasswordForm],cancelPasswordForm:Form[PasswordForm],sorting:SortingHandler,filterForm:Form[SendFilterForm],filter:SendFilter,showSignModal:java.lang.Boolean,showCancelModal:java.lang.Boolean,webAuthnData:WebAuthnData,lastFetched:String,folderForm:Form[PaymentImportForm],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(desOrders,selectedOrders,signPasswordForm,cancelPasswordForm,sorting,filterForm,filter,showSignModal,showCancelModal,webAuthnData,lastFetched,folderForm)(request,messages)

  // Returns a curried function that takes the twelve page arguments first and the request and
  // messages second. Nothing is rendered until the second call, which invokes apply.
  def f:((java.util.List[DsOpenOrder],java.util.List[DsOpenOrder],Form[PasswordForm],Form[PasswordForm],SortingHandler,Form[SendFilterForm],SendFilter,java.lang.Boolean,java.lang.Boolean,WebAuthnData,String,Form[PaymentImportForm]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (desOrders,selectedOrders,signPasswordForm,cancelPasswordForm,sorting,filterForm,filter,showSignModal,showCancelModal,webAuthnData,lastFetched,folderForm) => (request,messages) => apply(desOrders,selectedOrders,signPasswordForm,cancelPasswordForm,sorting,filterForm,filter,showSignModal,showCancelModal,webAuthnData,lastFetched,folderForm)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
