/*
 * Renders the signed-payments overview page inside the main layout. The page holds a script with
 * its parameters, the filter modal, the folder modals, and several hidden selection forms. Each
 * selection form submits the rows selected in "paymentsTable" to one route. The action navbar and
 * its dropdown refer to those forms by id through their data entries, so form ids and data values
 * must stay in step. Below the navbar come a notice when a signed-payment filter is active and a
 * paging, sorting table with one row per payment in the given list.
 */
package views.html.payments

import controllers.{Payments, SignedPayments, routes}
import controllers.util.{GeneralUtils, SortingHandler}
import de.garvovio.banking.api.{BankingApiMessages, PaymentTypeUtil}
import de.garvovio.banking.database.vo.{PaymentFilter, PaymentFolder, SignedPayment, User}
import models.{DeleteFolderForm, MovePaymentToFolderForm, PaymentFilterForm, PaymentFolderForm, PeriodicParametersForm, SimpleSelectionForm, SimpleTextForm}
import models.payments.PaymentContextType
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import scala.jdk.CollectionConverters._
import views.{Menu, Utils}
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template16}

/**
 * The payments that were signed and sent, with their state at the bank: they can be printed,
 * exported, moved to folders, recalled, or reused as open payment, template or standing order. A
 * row opens the payment with its protocol.
 */
object signedpayments extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template16[java.util.List[SignedPayment], SortingHandler, PaymentFolder, Form[PaymentFilterForm], PaymentFilter, String, Form[SimpleSelectionForm], Form[MovePaymentToFolderForm], Form[SimpleTextForm], Form[PeriodicParametersForm], Form[PaymentFolderForm], Form[SimpleTextForm], Form[DeleteFolderForm], Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * list is the page of payments to show; sorting supplies the page number, page size, total count
   * and sort state. folder may be null, and selection is matched against each payment id to
   * pre-select rows.
   */
  def apply(list: java.util.List[SignedPayment], sorting: SortingHandler, folder: PaymentFolder, paymentFilterForm: Form[PaymentFilterForm], filter: PaymentFilter, selection: String, folderSelectionForm: Form[SimpleSelectionForm], moveToFolderForm: Form[MovePaymentToFolderForm], paymentTemplateForm: Form[SimpleTextForm], periodicParametersForm: Form[PeriodicParametersForm], newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[SimpleTextForm], deleteFolderForm: Form[DeleteFolderForm], displaySalaries: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // The field constructor for this page is passed on to foldermodals explicitly.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    // Being a def, User.getUser is evaluated again on each use: in the script parameters, the
    // folder count and the filter description.
    def user: User = User.getUser(request.attrs.get(Security.USERNAME))
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    // Resolved through the Scala Messages API, unlike api, which reads BankingApiMessages for the
    // current locale.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Integer rather than Int, so the paging route receives null when no folder is selected.
    def folderId: Integer = if (folder != null) folder.getId else null
    // The folder column is hidden only when a folder is given and its id is zero or more. With no
    // folder or a negative id, such as -1, the column stays visible.
    def hideFolderColumn = folder != null && folder.getId >= 0
    // The block passed to main becomes the page body; the title and lead come from the two message
    // lookups.
    _display_(main(api("GeneralMessages.signedPayments"), m("signedpayments.lead"), Menu.SignedPayments, "payments/signed-payments") {
      // The selection forms must render before the navbar, whose buttons name them by id, for
      // example "signedpayments_print_form".
      _display_(Seq[Any](
        javascript("payments/signedpayments.js", "signedpayments_js", "params" -> SignedPayments.loadJsParameters(list, messages, displaySalaries, models.payments.PaymentUtils.getFolders(user, messages).size, user)),
        paymentfiltermodal(paymentFilterForm, routes.SignedPayments.filterForm(true), "signed"),
        foldermodals(PaymentContextType.SIGNED_PAYMENT, folder, selection, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm)(request, messages, implicitField),
        selectionForm("signedpayments_printoverview_form", routes.SignedPayments.printOverview(), "paymentsTable"),
        selectionForm("signedpayments_exportoverview_form", routes.SignedPayments.exportOverview(), "paymentsTable"),
        selectionForm("signedpayments_print_form", routes.Payments.print(PaymentContextType.SIGNED_PAYMENT.name), "paymentsTable"),
        selectionForm("signedpayments_saveopen_form", routes.Payments.saveAsOpenPayments(PaymentContextType.SIGNED_PAYMENT.name), "paymentsTable"),
        selectionForm("signedpayments_cancel_form", routes.DesOverview.prepareCancelSignedPayments(), "paymentsTable"),
        _display_(navbar('id -> "signedpayments_actions_menu", 'class -> "bl-action-menu") {
          // Each dropdown item with a 'data "form" entry names one of the selection forms above;
          // print overview and export overview also carry "all" -> "true". Repair is a plain link,
          // and cancel is styled btn-danger. Some labels such as "general.more" are passed as keys
          // rather than looked up here.
          _display_(Seq[Any](
            navbarbutton(api("Filter.payment.title"), "fa fa-filter", 'modal -> "payment_filter_modal", 'id -> "filter_button"),
            navbarbutton(m("signedpayments.saveasopen"), "fa fa-edit", 'id -> "saveopen_button", 'data -> Seq("form" -> "signedpayments_saveopen_form")),
            navbarbutton("general.more", "fa fa-ellipsis", 'id -> "signedpayments_more", 'dropdownItems -> Array(
              Seq('_label -> api("GeneralMessages.createNewFolder"), 'icon -> "fa fa-plus", 'modal -> "new_folder_modal"),
              Seq('_label -> "payment.movetofolder", 'icon -> "fa fa-folder-open", 'linkId -> "actions_menu_movetofolder_link", 'modal -> "change_folder_modal"),
              Seq('divider -> true),
              Seq('_label -> api("GeneralMessages.print"), 'icon -> "fa fa-print", 'linkId -> "actions_menu_print_link", 'data -> Seq("form" -> "signedpayments_print_form")),
              Seq('_label -> api("GeneralMessages.printOverview"), 'icon -> "fa fa-list", 'linkId -> "actions_menu_print_overview_link", 'data -> Seq("form" -> "signedpayments_printoverview_form", "all" -> "true")),
              Seq('_label -> api("GeneralMessages.exportOverview"), 'icon -> "fa fa-file-export", 'linkId -> "actions_menu_export_overview_link", 'data -> Seq("form" -> "signedpayments_exportoverview_form", "all" -> "true")),
              Seq('_label -> m("signedpayments.repair"), 'icon -> "fa fa-wrench", 'link -> routes.SignedPayments.repairOverview()),
              Seq('divider -> true),
              Seq('_label -> m("signedpayments.cancel"), 'icon -> "fa fa-ban", 'linkId -> "actions_menu_cancel_link", 'class -> "btn-danger", 'data -> Seq("form" -> "signedpayments_cancel_form"))))))
        } (folderselection(folder, PaymentContextType.SIGNED_PAYMENT, sorting))),
        _display_(if (filter != null && filter.isSignedPaymentsFilterActive) activefilter(Payments.getFilterDescription(filter, user, false, false, false, messages), routes.SignedPayments.filterForm(false)) else null),
        _display_(pagingsortingtable(routes.SignedPayments.indexWithPage(sorting.getPageNumber, sorting.getPageSize, folderId), list.size,
            '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> m("payment.pagenumber.end", sorting.getTotalCount))("paymentsTable",
            routes.SignedPayments.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
          0 -> List('_label -> api("GeneralMessages.account")),
          8 -> List('_label -> api("GeneralMessages.iban")),
          1 -> List('_label -> api(Utils.getBranding.getSignedPaymentStateLabel)),
          2 -> List('_label -> api("GeneralMessages.paymentTypeOrder"), 'class -> "d-none d-sm-table-cell"),
          3 -> List('_label -> api("GeneralMessages.refNumberPayment"), 'class -> "d-none d-md-table-cell"),
          10 -> List('_label -> api("GeneralMessages.originator")),
          4 -> List('_label -> api("GeneralMessages.recipient"), 'class -> "d-none d-md-table-cell"),
          5 -> List('_label -> api("GeneralMessages.amount"), 'class -> "text-end"),
          6 -> List('_label -> api("GeneralMessages.purpose"), 'class -> "d-none d-lg-table-cell"),
          7 -> List('_label -> api("GeneralMessages.executionDate"), 'class -> "d-none d-md-table-cell"),
          9 -> List('_label -> api("GeneralMessages.folder"), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)) {
          // Each number before a cell matches the header entry with the same key, and the cells
          // follow the header order. A row's id is the payment id as a string, and the row links
          // to that payment's page. The amount cell gets the class negativeAmount when isCredit is
          // true. The folder cell is empty when the payment has no folder.
          _display_(for (payment <- list.asScala.toSeq) yield sortingtablerow("paymentsTable", String.valueOf(payment.getId), routes.SignedPayments.payment(payment.getId),
              selected = GeneralUtils.isIdInSelection(payment.getId, selection), sorting = sorting)(
            0 -> List('_label -> bankiconandaccount(payment.getAccount, true), 'noBreak -> true),
            8 -> List('_label -> payment.getAccount.getIban),
            1 -> List('_label -> models.payments.PaymentUtils.getSignedPaymentStateDescription(payment, messages)),
            2 -> List('_label -> new PaymentTypeUtil(messages.lang.locale).getNameForSignedPaymentOverview(payment), 'class -> "d-none d-sm-table-cell"),
            3 -> List('_label -> payment.getReference, 'class -> "d-none d-md-table-cell"),
            10 -> List('_label -> payment.getOriginator),
            4 -> List('_label -> payment.getRecipient, 'class -> "d-none d-md-table-cell"),
            5 -> List('_label -> amount(payment.getAmount, payment.getAmountCurrency), 'class -> (if (payment.isCredit) "text-end negativeAmount" else "text-end")),
            6 -> List('_label -> payment.getPurpose, 'class -> "d-none d-lg-table-cell"),
            7 -> List('_label -> date(payment.getExecutionDate), 'class -> "d-none d-md-table-cell"),
            9 -> List('_label -> (if (payment.getFolder != null) payment.getFolder.getName else ""), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)))
        })))
    })
  }

  /**
   * Template16 entry point; it passes request and messages explicitly to apply.
   */
  def render(list: java.util.List[SignedPayment], sorting: SortingHandler, folder: PaymentFolder, paymentFilterForm: Form[PaymentFilterForm], filter: PaymentFilter, selection: String, folderSelectionForm: Form[SimpleSelectionForm], moveToFolderForm: Form[MovePaymentToFolderForm], paymentTemplateForm: Form[SimpleTextForm], periodicParametersForm: Form[PeriodicParametersForm], newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[SimpleTextForm], deleteFolderForm: Form[DeleteFolderForm], displaySalaries: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(list, sorting, folder, paymentFilterForm, filter, selection, folderSelectionForm, moveToFolderForm, paymentTemplateForm, periodicParametersForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm, displaySalaries)(request, messages)

  /**
   * Curried form of apply: the fourteen data arguments first, then request and messages.
   */
  def f: (java.util.List[SignedPayment], SortingHandler, PaymentFolder, Form[PaymentFilterForm], PaymentFilter, String, Form[SimpleSelectionForm], Form[MovePaymentToFolderForm], Form[SimpleTextForm], Form[PeriodicParametersForm], Form[PaymentFolderForm], Form[SimpleTextForm], Form[DeleteFolderForm], Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (list, sorting, folder, paymentFilterForm, filter, selection, folderSelectionForm, moveToFolderForm, paymentTemplateForm, periodicParametersForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm, displaySalaries) => (request, messages) => apply(list, sorting, folder, paymentFilterForm, filter, selection, folderSelectionForm, moveToFolderForm, paymentTemplateForm, periodicParametersForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm, displaySalaries)(request, messages)

  /**
   * Returns this object itself, typed as its singleton type.
   */
  def ref: this.type = this
}
