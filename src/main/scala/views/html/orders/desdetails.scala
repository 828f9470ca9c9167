/*
 * Renders the details page for a list of DsOpenOrder records, in a mode chosen by operation. A
 * null operation gives a plain view with sign and cancel actions for the first order. SIGN, or any
 * other value, gives a batch view whose single operation button opens one shared password modal.
 * apply looks up the logged-in user from the request attributes and derives preference flags
 * through DatabasePreferenceStore, PreferenceUtil and PaymentFolder, then emits the page sections
 * top to bottom. Reading showPaymentDetails always reaches desOrders.get(0) through bankingPrefs
 * and tenant, so an empty list fails while rendering. render and f expose the same apply through
 * the Template12 interface and as a curried function.
 */
package views.html.orders

import de.garvovio.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.garvovio.banking.database.vo.Preference.ApplicationId
import de.garvovio.banking.database.vo.PaymentFolder
import de.garvovio.banking.payments.api.PreferenceUtil.disableRecipientRecording
import de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING

import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.helper.CSRF
import views.Menu
import models.WebAuthnData
import play.mvc.Http.Request
import de.garvovio.banking.database.vo.{DsOpenOrder, User}
import models.SepaPaymentForm
import models.PasswordForm
import models.payments.PaymentUtils
import de.garvovio.banking.dta.api.DtazvApi
import models.PaymentImportForm
import models.payments.PaymentContextType
import de.garvovio.banking.preferences.PreferenceConstants.ALLOW_PAYMENT_RECORDING
import de.garvovio.banking.preferences.PreferenceConstants.DS_DISPLAY_DETAILS
import de.garvovio.banking.preferences.PreferenceConstants.SEND_REPORT_MAX_FILE_SIZE_FOR_DETAILS
import views.html.helper.form
import de.garvovio.banking.api.PaymentTypeUtil
import play.data.Form
import views.html.{breadcrumbs, flash, globalErrors, javascript, main, modal, navbar, navbarbutton, passwordmodal, submitbutton}
import views.html.forms.{checkbox, formtext, free, hidden, select}

/**
 * Template object with twelve inputs: the ten page arguments of apply, then the Request and
 * play.i18n.Messages that apply takes implicitly. With HtmlFormat, plain values passed to
 * _display_ are HTML-escaped, while format.raw pieces and Html values such as the count badge are
 * written as they are.
 */
object desdetails extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template12[Form[PasswordForm],Form[PasswordForm],Form[PaymentImportForm],java.util.List[DsOpenOrder],java.lang.Boolean,java.lang.Boolean,PasswordForm.PasswordOperation, Integer,WebAuthnData,java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The sign and cancel forms feed the password modals, and in batch mode the one chosen by
   * operation is reused for the shared modal. showSignModal and showCancelModal are passed to
   * passwordmodal as its open flag, and in batch mode either one being true opens the shared
   * modal. showOrder is forwarded only to DesOverview.loadDetailsJsParameters, together with
   * operation and the joined ids, and is read nowhere else here.
   */
  def apply(signPasswordForm: Form[PasswordForm], cancelPasswordForm: Form[PasswordForm], folderForm: Form[PaymentImportForm],
             desOrders: java.util.List[DsOpenOrder], showSignModal: java.lang.Boolean, showCancelModal: java.lang.Boolean, operation: PasswordForm.PasswordOperation,
             showOrder: Integer, webAuthnData: WebAuthnData, flashMap: java.util.Map[java.lang.String, java.lang.String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The sections come out in a fixed order: script include, flash, a multiple-orders alert when
    // there is more than one order, breadcrumbs, the import modal form, the navbar with a pager,
    // the password modals, an empty error box, one panel per order and a back link. The
    // breadcrumbs and the back link point to Sent for CANCEL_FROM_SENT and to DesOverview
    // otherwise. In each panel the originator line uses the noName message with customer and user
    // ids when getUserName is null, and the ticket shows a fetch button until getTicket is set.
    _display_ {
      {
        // Tenant of the first order's bank user, used only to scope bankingPrefs. Because this is
        // a def, each read calls get(0) again. When the list mixes orders, preferences still come
        // from the first order's tenant.
        def tenant = desOrders.get(0).getBankUser().getBank().getTenant()

        // Finds the User by the name stored under Security.USERNAME in the request attributes.
        // Play's Java TypedMap.get throws when the key is missing, so the page needs an
        // authenticated request. As a def, every reference does a fresh lookup.
        def user = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

        // Preference store scoped to the banking application, the user and the tenant. A new store
        // is built on every call, so each flag below builds its own. showPaymentDetails is read
        // once in the navbar and once per order in the panel loop, and each read builds another
        // store.
        def bankingPrefs: DatabasePreferenceStore = {
          new DatabasePreferenceStore(ApplicationId.BANKING, user, tenant)
        }

        // Controls the display-payment-details navbar button. It is also the first of the three
        // conditions that each order's payments card must meet.
        def showPaymentDetails: Boolean = bankingPrefs.getBoolean(DS_DISPLAY_DETAILS);

        // Exclusive upper bound, compared with each order's getDatasize, and a null size always
        // passes. Example: with a limit of 1000, a data size of 999 shows the card and 1000 hides
        // it.
        def sendReportMaxFileSizeForDetails: Long = bankingPrefs.getLong(SEND_REPORT_MAX_FILE_SIZE_FOR_DETAILS)

        // Decides, together with the branding switch hideEdsOverviewImportAsOpenPaymentButton,
        // whether the navbar offers import as open payment. The import modal markup is rendered in
        // every case.
        def allowRecordingPayments: Boolean = bankingPrefs.getBoolean(ALLOW_PAYMENT_RECORDING);

        // Read from the payments application store, keyed by the user only and not by tenant as
        // bankingPrefs is. When true, the import modal shows the remember-originator checkbox
        // bound to saveOriginator.
        def allowOriginatorRecording: Boolean = new DatabasePreferenceStore(ApplicationId.PAYMENTS, user).getBoolean(ALLOW_ORIGINATOR_RECORDING)

        // Inverse of disableRecipientRecording. It shows the save-recipient checkbox in the import
        // modal and is also required for the Vop name update button, which appears only if
        // DesOverview.ordersContainVopCloseMatches holds as well.
        def allowRecipientRecording: Boolean = !disableRecipientRecording(user)

        // When the user has folders, the import modal shows a folderId select filled by
        // PaymentUtils.getFolders. Otherwise folderId is sent as a fixed hidden value.
        def foldersExist: Boolean = PaymentFolder.hasFolders(user);

        // One string naming every order, built by DesOverview.getIdsString. It is submitted as the
        // import form's hidden orderIds and passed to the page script parameters. The Vop button
        // link builds its own string with a second getIdsString call.
        def desOrdersId: String = controllers.DesOverview.getIdsString(desOrders)

        // Tooltip for the batch operation button in both batch branches. It is the multiple-orders
        // hint when more than one order is shown, otherwise an empty string.
        def operationButtonTooltip: String = {

          if (desOrders.size > 1) {
            Messages("signorder.multipleOrders.info");
          } else {
            ""
          }
        }

        // Title passed to main. Example: SIGN with three orders gives desdetails.signorder.title
        // with argument 3. CANCEL or CANCEL_FROM_SENT with three orders gives
        // desdetails.cancelorder.title with 3. A null operation, or any other value, describes
        // only the first order.
        def title: String = {
          // equals is called on the enum constant, so a null operation simply fails each test and
          // reaches the final branch instead of throwing.
          if (PasswordForm.PasswordOperation.SIGN.equals(operation)) {
            Messages("desdetails.signorder.title", desOrders.size)
          } else {
            if (PasswordForm.PasswordOperation.CANCEL.equals(operation)) {
              Messages("desdetails.cancelorder.title", desOrders.size)
            } else if (PasswordForm.PasswordOperation.CANCEL_FROM_SENT.equals(operation)) {
              Messages("desdetails.cancelorder.title", desOrders.size)
            }
            else {
              // Builds the description from the first order's bank, payment type, order id and
              // file type, plus the current messages. Other orders in the list never affect the
              // title in this branch.
              Messages("desdetails.titleorder",
                PaymentUtils.getOrderDescription(desOrders.get(0).getBankUser().getBank(),
                  desOrders.get(0).getPmtType(), desOrders.get(0).getOrderId(), desOrders.get(0).getFileType(), messages))
            }
          }
        }

        // Labels a signature with its type letter when one is known
        def signatureLabel(signatureType: java.lang.Character): String = {
          // The null test covers an absent permission, and isLetter sends a digit or other symbol
          // to the plain label. Example: 'A' yields signatureWithTypeOn with 'A' as its argument,
          // while null or '1' yields signatureOn.
          if (signatureType != null && Character.isLetter(signatureType.charValue()))
            BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signatureWithTypeOn", signatureType)
          else
            BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signatureOn");
        }

        // Implicit field constructor from Utils.getFormFieldConstructor(false), picked up by the
        // form helpers used below, such as hidden, select, checkbox and formtext.
        implicit def implicitFieldConstructor = Utils.getFormFieldConstructor(false)

        // Element ids tie this markup to orders/desdetails.js and to the modals below, so renaming
        // one side breaks the other. Order panels use the zero-based index, so the third order is
        // "des_order_2". Signer rows add one to the signer index, so the second signer of that
        // order is "signInfo_2_2". Every order panel starts hidden, and the pager label starts at
        // page 1 of desOrders.size. The payments card appears only when three things hold: details
        // are enabled, the order carries order or payment data, and its data size is null or below
        // sendReportMaxFileSizeForDetails. Inside the card, payments load at once when the size is
        // null or below DesOverview.LOAD_PAYMENTS_MAX_SIZE. Otherwise a load-anyway button is
        // shown. Save, export and print always link to the first order's id. Export is offered
        // only when that order has a SEPA or DTAZV payment type.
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

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(title, Messages("desdetails.lead"), Menu.DesOverview, "orders/order-details") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("orders/desdetails.js", "desdetails_js")("params" -> controllers.DesOverview.loadDetailsJsParameters(messages, desOrders, desOrdersId, operation, showOrder))),format.raw("""

    """),_display_(flash(flashMap)),format.raw("""
    """),_display_(if(desOrders.size > 1) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-info" id="desdetails_info_multiple_orders">"""),_display_(Messages("signorder.multipleOrders.info")),format.raw("""</div>
    """)))}),format.raw("""

    """),_display_(if(PasswordForm.PasswordOperation.CANCEL_FROM_SENT.equals(operation)) {_display_(Seq[Any](format.raw("""
        """),_display_(breadcrumbs("sent.title" -> List('link -> controllers.routes.Sent.index), "sentdetails.title" -> null)),format.raw("""
    """)))} else {_display_(Seq[Any](format.raw("""
        """),_display_(breadcrumbs("desoverview" -> List('link -> controllers.routes.DesOverview.index), "desdetails.title" -> null)),format.raw("""
    """)))}),format.raw("""

    """),_display_(form(action=controllers.routes.Payments.importPayment(), 'id -> "folder_select_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(modal("desoverview.importopenpayment", 'id -> "import_open_payment_modal", 'titleId -> "import_open_payment_modal_title") {_display_(Seq[Any](format.raw("""
            """),_display_(globalErrors(folderForm.globalErrors)),format.raw("""
            """),_display_(hidden(folderForm("orderIds"), 'value -> desOrdersId)),format.raw("""
            """),_display_(if(foldersExist) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<p id="import_open_payment_modal_text">"""),_display_(Messages("desoverview.importopenpayment.selectfolder")),format.raw("""</p>
                """),_display_(globalErrors(folderForm.globalErrors)),format.raw("""
                """),_display_(select(folderForm("folderId"), options = PaymentUtils.getFolders(user, messages), '_label->BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.folder"))),format.raw("""
            """)))} else {_display_(Seq[Any](format.raw("""
                """),_display_(hidden(folderForm("folderId"), 'value -> "-2")),format.raw("""
            """)))}),format.raw("""
            """),_display_(defining(if (desOrders.size == 1) "desoverview.importopenpayment.saveOrigingatorOrRecipient.single" else "desoverview.importopenpayment.saveOrigingatorOrRecipient.multi") {key =>_display_(Seq[Any](format.raw("""
                """),format.raw("""<p id="import_open_payment_modal_text">"""),_display_(Messages(key)),format.raw("""</p>
            """)))}),format.raw("""
            """),_display_(if(allowOriginatorRecording) {_display_(Seq[Any](format.raw("""
                """),_display_(checkbox(folderForm("saveOriginator"), '_text -> "payment.rememberoriginator", '_label -> "")),format.raw("""
            """)))}),format.raw("""
            """),_display_(if(allowRecipientRecording) {_display_(Seq[Any](format.raw("""
                """),_display_(checkbox(folderForm("saveRecipient"), '_text -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.saveRecipient"), '_label -> "")),format.raw("""
            """)))}),format.raw("""
            """),_display_(hidden(folderForm("bankId"), 'value -> "-1")),format.raw("""
            """),_display_(hidden(folderForm("paymentContextTypeName"), 'value -> PaymentContextType.OPEN_PAYMENT.name)),format.raw("""
            """),_display_(hidden(folderForm("pmtTypeName"), 'value -> "-1")),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("desdetails_import_submit", Messages("general.import"), 'labelWorking -> Messages("general.importing"), 'icon -> "fa-edit")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(navbar('id -> "desoverview_actions_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_((operation) match {
          // The null case must stay ahead of the wildcard, because null matches no enum pattern
          // and would otherwise get the batch cancel button. Here the sign button appears only
          // when the first order isSignable, and cancel always appears. Their modal ids match the
          // two password modals rendered later when operation is null.
          case null => {_display_(Seq[Any](format.raw("""
                """),_display_(if(desOrders.get(0).isSignable) {_display_(Seq[Any](format.raw("""
                    """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sign"),"fa fa-check", 'modal -> "desdetails_signmodal", 'class -> "btn-success")),format.raw("""
                """)))}),format.raw("""
                """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.cancel"),"fa fa-remove",'modal -> "desdetails_cancelmodal", 'class -> "btn-danger")),format.raw("""
            """)))}
          // The batch sign button is rendered with disabled classes and opens
          // des_details_passwordmodal. When operation is SIGN, that modal is built from
          // signPasswordForm and posts to signDesOrders. The badge shows the order count only for
          // more than one order. Otherwise the decoration is null.
          case PasswordForm.PasswordOperation.SIGN => {_display_(Seq[Any](format.raw("""
                """),_display_(defining(if (desOrders.size > 1) Html("<span class=\"badge\">"+desOrders.size()+"</span>") else null) { badge =>_display_(Seq[Any](format.raw("""
                    """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sign"),"fa fa-check", 'decoration -> badge, 'modal -> "des_details_passwordmodal", 'class -> "btn-success disabled disabled-menu-item", 'id -> "des_details_operation_button", 'tooltip -> operationButtonTooltip)),format.raw("""
                """)))}),format.raw("""
            """)))}
          // Any other non-null operation, such as CANCEL or CANCEL_FROM_SENT, gets the batch
          // cancel button. The shared modal it opens then uses cancelPasswordForm and the
          // cancelDesOrders route, since the later modal choice treats everything except SIGN as
          // cancel.
          case _ => {_display_(Seq[Any](format.raw("""
                """),_display_(defining(if (desOrders.size > 1) Html("<span class=\"badge\">"+desOrders.size()+"</span>") else null) { badge =>_display_(Seq[Any](format.raw("""
                    """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.cancel"),"fa fa-remove", 'decoration -> badge, 'modal -> "des_details_passwordmodal", 'class -> "btn-danger disabled disabled-menu-item", 'id -> "des_details_operation_button", 'tooltip -> operationButtonTooltip)),format.raw("""
                """)))}),format.raw("""
            """)))}
        }),format.raw("""

        """),_display_(if(allowRecipientRecording && controllers.DesOverview.ordersContainVopCloseMatches(desOrders)) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("recipients.vopNameUpdate", "fa fa-address-book", 'id -> "des_details_update_vop_names_button", 'class -> "btn-info", 'link -> controllers.routes.DesOverview.updateVopNamesPage(controllers.DesOverview.getIdsString(desOrders)))),format.raw("""
        """)))}),format.raw("""

        """),_display_(if(showPaymentDetails) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.displayPaymentDetails"),"fa fa-eye", 'id -> "des_details_payment_button", 'link -> "")),format.raw("""
        """)))}),format.raw("""

        """),_display_(if(!Utils.getBranding().hideSaveInDes()) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("general.save","fa fa-download", 'id -> "des_details_save_button", 'link -> controllers.routes.DesOverview.save(desOrders.get(0).getId().toString)) ),format.raw("""

            """),format.raw("""
            """),_display_(if(!(SepaPaymentForm.isSepaPmtType(desOrders.get(0).getPmtType()) || DtazvApi.isDtazvPmtType(desOrders.get(0).getPmtType()))) {} else {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"),"fa fa-file-export", 'link -> controllers.routes.DesOverview.exportOverview(desOrders.get(0).getId()), 'id -> "des_payment_details_export_button")),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""

        """),_display_(if(!Utils.getBranding().hidePrintInDes()) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"),"fa fa-print",'id -> "desdetails_print_button", 'link -> controllers.routes.DesOverview.print(desOrders.get(0).getId().toString)) ),format.raw("""
        """)))}),format.raw("""

        """),_display_(if(allowRecordingPayments && !Utils.getBranding().hideEdsOverviewImportAsOpenPaymentButton()) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("desoverview.importopenpayment", "fa fa-edit", 'id -> "des_details_open_payment_button", 'modal -> "import_open_payment_modal")),format.raw("""
        """)))}),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(if(desOrders.size > 1) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="btn-group">
                <button type="button" id="desdetails_prev_button" class="btn btn-secondary">
                    <span class="fa fa-chevron-left"></span>&nbsp;"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
                """),format.raw("""</button>
                <div class="btn btn-secondary disabled-menu-item" id="desdetails_page">
                """),_display_(Messages("desdetails.page",1,desOrders.size)),format.raw("""
                """),format.raw("""</div>
                <button type="button" id="desdetails_next_button" class="btn btn-secondary">
                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next")),format.raw(""" """),format.raw("""&nbsp;
                    <span class="fa fa-chevron-right"></span>
                </button>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(operation==null) {_display_(Seq[Any](format.raw("""
        """),_display_(if(desOrders.get(0).isSignable) {_display_(Seq[Any](format.raw("""
            """),_display_(passwordmodal(signPasswordForm, Some(controllers.routes.DesOverview.signDesOrder(desOrders.get(0).getId())), "desdetails_signmodal", PasswordForm.PasswordOperation.SIGN, webAuthnData, showSignModal)),format.raw("""
        """)))}),format.raw("""
        """),_display_(passwordmodal(cancelPasswordForm, Some(controllers.routes.DesOverview.cancelDesOrder(desOrders.get(0).getId())), "desdetails_cancelmodal", PasswordForm.PasswordOperation.CANCEL, webAuthnData, showCancelModal)),format.raw("""
    """)))} else {_display_(Seq[Any](format.raw("""
        """),_display_(defining(if(PasswordForm.PasswordOperation.SIGN.equals(operation)) (signPasswordForm, controllers.routes.DesOverview.signDesOrders) else (cancelPasswordForm, controllers.routes.DesOverview.cancelDesOrders)  ) { modalInfo =>_display_(Seq[Any](format.raw("""
            """),_display_(passwordmodal(modalInfo._1, Some(modalInfo._2), "des_details_passwordmodal", operation, webAuthnData, showSignModal || showCancelModal )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),format.raw("""<div class="alert alert-danger" id="desdetails_error"></div>

    """),_display_(for((desOrder, i) <- desOrders.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div id="des_order_"""),_display_(i),format.raw("""" class="hidden mb-3">
            """),_display_(formtext(null, 'id -> ("bank_" + i), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"), 'bankicon -> controllers.Banks.getBankIcon(desOrder.getBankUser().getBank()))(desOrder.getBankUser().getBank().getDisplayName())),format.raw("""

            """),_display_(formtext(null, 'id -> ("order_" + i), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.order"))(PaymentTypeUtil.getSendOrderName(messages.lang.toLocale, desOrder.getPmtType(), desOrder.getFileType(), desOrder.getOrderId))),format.raw("""

            """),_display_(defining(if(desOrder.getUserName == null) {Messages("desdetails.originator.value.noName", desOrder.getSubmissionDate, desOrder.getCustomerId, desOrder.getUserId)} else {Messages("desdetails.originator.value", desOrder.getSubmissionDate, desOrder.getUserName)}) { orderInfo =>_display_(Seq[Any](format.raw("""
                """),_display_(formtext(null, 'id -> ("originator_" + i), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submittedOn"))(orderInfo)),format.raw("""
            """)))}),format.raw("""

            """),_display_(if(desOrder.getAdditionalOrderInfo != null && desOrder.getAdditionalOrderInfo.nonEmpty) {_display_(Seq[Any](format.raw("""
                """),_display_(formtext(null, 'id -> ("additionalOrderInfo_" + i), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.orderDataAdditionalInfoFromSubmitter"))(desOrder.getAdditionalOrderInfo)),format.raw("""
            """)))}),format.raw("""

            """),_display_(if(desOrder.getSigners != null) {_display_(Seq[Any](format.raw("""
                """),_display_(for((signInfo, index) <- desOrder.getSigners.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(formtext(null, 'id -> ("signInfo_" + i + "_" + (index + 1)), '_label -> signatureLabel(signInfo.getPermission))(if (signInfo.getUserName == null) Messages("desdetails.originator.value.noName", signInfo.getSignDate, signInfo.getCustomerId, signInfo.getUserId) else Messages("desdetails.originator.value", signInfo.getSignDate, signInfo.getUserName))),format.raw("""
                """)))}),format.raw("""
            """)))}),format.raw("""

            """),_display_(if(desOrder.getDigestHex != null) {_display_(Seq[Any](format.raw("""
                """),_display_(formtext(null, 'id -> ("digest_" + i), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.hashValue"))(desOrder.getDigestHex)),format.raw("""
            """)))}),format.raw("""

            """),_display_(free('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.ticket"), 'class -> "hidden") {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div id="desdetails_displayfile_"""),_display_(desOrder.getId),format.raw("""">
                """),_display_(if(desOrder.getTicket == null) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<button type="button" class="btn btn-secondary" id="fetch_display_file_button_"""),_display_(desOrder.getId),format.raw("""">
                    """),_display_(Messages("desdetails.fetchdisplayfile")),format.raw("""
                    """),format.raw("""</button>
                """)))} else {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<pre class="bl-pre-ticket">"""),_display_(desOrder.getTicketAsString),format.raw("""</pre>
                """)))}),format.raw("""
                """),format.raw("""</div>
            """)))}),format.raw("""

            """),_display_(if(showPaymentDetails && (desOrder.getOrderData != null || desOrder.getPaymentData != null) && (desOrder.getDatasize == null || desOrder.getDatasize < sendReportMaxFileSizeForDetails)) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="card">
                    <div class="card-header">
                        <h4 class="card-title">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.payments")),format.raw("""</h4>
                    </div>
                    <div class="card-body bl-content-scrollable">
                        <table class="table table-striped" id="desdetails_payments_table_"""),_display_(desOrder.getId),format.raw("""">
                            <thead>
                                <tr>
                                    <th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.originatorAccount")),format.raw("""</th>
                                    <th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.recipient")),format.raw("""</th>
                                    <th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.recipientAccount")),format.raw("""</th>
                                    <th class="text-right">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount")),format.raw("""</th>
                                    <th class="d-none d-md-table-cell">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose")),format.raw("""</th>
                                    <th class="d-none d-sm-table-cell">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.executionDate")),format.raw("""</th>
                                </tr>
                            </thead>
                            <tbody id="desdetails_payments_table_"""),_display_(desOrder.getId),format.raw("""_body">
                                <tr>
                                """),_display_(defining(desOrder.getDatasize == null || desOrder.getDatasize < controllers.DesOverview.LOAD_PAYMENTS_MAX_SIZE) { loadPayments =>_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<td colspan="5" id="desdetails_payments_table_info_"""),_display_(desOrder.getId),format.raw(""""
                                    data-loadpayments=""""),_display_(loadPayments),format.raw("""">
                                    """),_display_(if(loadPayments) {_display_(Seq[Any](format.raw("""
                                        """),_display_(Messages("desdetails.loadingpayments")),format.raw("""
                                    """)))} else {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""<p>
                                            """),_display_(Messages("desdetails.loadtoolarge")),format.raw(""" """),format.raw("""&nbsp;
                                            <button type="button" class="btn btn-secondary"
                                            id="payments_table_fetch_button_"""),_display_(desOrder.getId),format.raw("""">
                                            """),_display_(Messages("desdetails.loadanyway")),format.raw("""
                                            """),format.raw("""</button>
                                        </p>
                                    """)))}),format.raw("""
                                    """),format.raw("""</td>
                                """)))}),format.raw("""
                                """),format.raw("""</tr>
                            </tbody>
                        </table>
                    </div>
                </div>
            """)))}),format.raw("""
        """),format.raw("""</div>
    """)))}),format.raw("""

    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),_display_(if(PasswordForm.PasswordOperation.CANCEL_FROM_SENT.equals(operation)) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<a href=""""),_display_(controllers.routes.Sent.index),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""</a>
        """)))} else {_display_(Seq[Any](format.raw("""
            """),format.raw("""<a href=""""),_display_(controllers.routes.DesOverview.index),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Template12 entry point that takes the request and messages as ordinary arguments and forwards
   * everything to apply unchanged.
   */
  def render(signPasswordForm:Form[PasswordForm],cancelPasswordForm:Form[PasswordForm],folderForm:Form[PaymentImportForm],desOrders:java.util.List[DsOpenOrder],showSignModal:java.lang.Boolean,showCancelModal:java.lang.Boolean,operation:PasswordForm.PasswordOperation,showOrder: Integer,webAuthnData:WebAuthnData,flashMap:java.util.Map[java.lang.String, java.lang.String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(signPasswordForm,cancelPasswordForm,folderForm,desOrders,showSignModal,showCancelModal,operation,showOrder,webAuthnData,flashMap)(request,messages)

  /**
   * Curried form of apply: the ten page arguments first, then a function taking the Request and
   * Messages, which returns the rendered page.
   */
  def f:((Form[PasswordForm],Form[PasswordForm],Form[PaymentImportForm],java.util.List[DsOpenOrder],java.lang.Boolean,java.lang.Boolean,PasswordForm.PasswordOperation, Integer,WebAuthnData,java.util.Map[java.lang.String, java.lang.String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (signPasswordForm,cancelPasswordForm,folderForm,desOrders,showSignModal,showCancelModal,operation,showOrder,webAuthnData,flashMap) => (request,messages) => apply(signPasswordForm,cancelPasswordForm,folderForm,desOrders,showSignModal,showCancelModal,operation,showOrder,webAuthnData,flashMap)(request,messages)

  /**
   * Returns this template object itself, so callers can hold the template as a value.
   */
  def ref: this.type = this

}
