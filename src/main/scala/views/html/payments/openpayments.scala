/*
 * Renders the open payments overview for one folder or for all: a sortable, paged table whose
 * checked rows feed many POST forms. Modals handle filtering, folders, bulk changes and a pre-sign
 * question. Every selection form is bound to the table id "paymentsTable", which the table and the
 * modify form's hidden id field also name, so they all act on the same checked rows. Menu entries
 * either point at those forms by id through 'data "form" entries or open modals through 'modal. A
 * row's link opens the single payment.
 */
package views.html.payments

import controllers.{OpenPayments, Payments, routes}
import controllers.util.{GeneralUtils, SortingHandler}
import de.garvovio.banking.api.{BankingApiMessages, DatabasePreferenceStore, PaymentTypeUtil}
import de.garvovio.banking.database.vo.{OpenPayment, PaymentFilter, PaymentFolder, Preference, User}
import models.{DeleteFolderForm, ModifyOpenPaymentsForm, MovePaymentToFolderForm, PaymentFilterForm, PaymentFolderForm, PeriodicParametersForm, SimpleTextForm}
import models.payments.{PaymentContextType, PaymentUtils}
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
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template16}

/**
 * The open payments, grouped in folders: new payments of every type, the payments checked in
 * the table can be signed and sent, deleted, duplicated, changed together, saved as file, printed,
 * moved to another folder, unlocked or saved as template or standing order. A row opens the
 * payment.
 */
object openpayments extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template16[java.util.List[OpenPayment], SortingHandler, PaymentFolder, String, Form[PaymentFilterForm], PaymentFilter, String, Form[MovePaymentToFolderForm], Form[ModifyOpenPaymentsForm], Form[SimpleTextForm], Form[PeriodicParametersForm], Form[PaymentFolderForm], Form[SimpleTextForm], Form[DeleteFolderForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * lockedPayments and selection are id lists tested with GeneralUtils.isIdInSelection.
   * lockedPayments may be null, which marks no row as locked.
   */
  def apply(list: java.util.List[OpenPayment], sorting: SortingHandler, folder: PaymentFolder, lockedPayments: String, paymentFilterForm: Form[PaymentFilterForm], filter: PaymentFilter, selection: String, moveToFolderForm: Form[MovePaymentToFolderForm], modifyForm: Form[ModifyOpenPaymentsForm], paymentTemplateNameForm: Form[SimpleTextForm], periodicParametersForm: Form[PeriodicParametersForm], newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[SimpleTextForm], deleteFolderForm: Form[DeleteFolderForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Made implicit for the field helpers here, and also passed explicitly to foldermodals along
    // with the request and messages.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    // A def, so each use, in the new-payment menu and in the filter description, loads the user
    // again from the USERNAME attribute.
    def user: User = User.getUser(request.attrs.get(Security.USERNAME))
    // Takes AnyRef arguments for message placeholders, so numbers must be boxed, as
    // Integer.valueOf does in the delete confirmation.
    def api(key: String, args: AnyRef*) = BankingApiMessages.getString(messages.lang.locale, key, args: _*)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Null when there is no folder. It is passed to the paging route so that page links stay
    // within the current folder.
    def folderId: Integer = if (folder != null) folder.getId else null
    // The folder column is hidden only for a given folder with an id of 0 or above. Folder id 3
    // hides it, while a null folder or one with id -1 shows it. The same flag is set on both
    // header and cell.
    def hideFolderColumn = folder != null && folder.getId >= 0
    def prefs = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
    // False whenever lockedPayments is null. Otherwise the payment's id is looked up in that id
    // list, and a hit adds bl-locked to the row's account cell.
    def locked(p: OpenPayment) = lockedPayments != null && GeneralUtils.isIdInSelection(p.getId, lockedPayments)
    // Shorthand for a selection form with the given id and target, tied to paymentsTable.
    def byId(id: String, call: play.api.mvc.Call) = selectionForm(id, call, "paymentsTable")
    // The page title is the branding's open payments label, resolved through api.
    _display_(main(api(Utils.getBranding.getOpenPaymentsLabel), m("openpayments.lead"), Menu.OpenPayments, "payments/open-payments") {
      // Order of parts: the page script with parameters from OpenPayments.loadJsParameters for
      // this list, then the filter and folder modals and nine selection forms. After them come the
      // optional pre-sign question, the modify modal and the action menu with folder selection.
      // The active filter line, an empty info alert with id selection_info and the table close the
      // page.
      _display_(Seq[Any](
        javascript("payments/openpayments.js", "openpayments_js", "params" -> OpenPayments.loadJsParameters(list, request, messages)),
        paymentfiltermodal(paymentFilterForm, routes.OpenPayments.filterForm(true), "open"),
        foldermodals(PaymentContextType.OPEN_PAYMENT, folder, selection, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm)(request, messages, implicitField),
        byId("openpayments_sign_form", routes.OpenPayments.prepareSign()),
        byId("openpayments_delete_form", routes.OpenPayments.deletePayments()),
        byId("openpayments_duplicate_form", routes.OpenPayments.duplicate()),
        byId("openpayments_save_form", routes.OpenPayments.savePayments()),
        byId("openpayments_unlock_form", routes.OpenPayments.unlockPayments()),
        byId("openpayments_print_form", routes.Payments.print(PaymentContextType.OPEN_PAYMENT.name)),
        byId("openpayments_printoverview_form", routes.OpenPayments.printOverview()),
        byId("openpayments_exportoverview_form", routes.OpenPayments.exportOverview()),
        byId("openpayments_fixandpreparesign_form", routes.OpenPayments.fixPaymentsAndPrepareSign()),
        _display_(if (request.flash.get("sign_prepare").isPresent) modal("openpayments.fixbeforesign", 'id -> "sign_prepare_question_modal") {
          // The pre-sign modal exists only when the flash holds "sign_prepare". isPresent is
          // checked first because Optional.get throws on an empty value. The flash text is shown
          // escaped, and the modify button names openpayments_fixandpreparesign_form in data-form.
          _display_(Seq[Any](format.raw("<p>"), _display_(request.flash.get("sign_prepare").get), format.raw("</p>")))
        } (_display_(Seq[Any](format.raw("<button type=\"button\" class=\"btn btn-primary\" id=\"sign_prepare_submit\" data-form=\"openpayments_fixandpreparesign_form\">"),
          _display_(api("GeneralMessages.modify")), format.raw("</button>")))) else null),
        modal(m("openpayments.modifypayments", 999), 'id -> "modify_payments_modal", Symbol("data-has-error") -> modifyForm.hasErrors) {
          // The modify modal holds its own form and has an empty footer. The hidden paymentIds
          // field is marked bl-selection-ids for paymentsTable. Two checkboxes choose whether the
          // purpose and the execution date change, and the replace and by texts are limited to 140
          // characters each.
          helperForm(routes.OpenPayments.modifyPayments(), 'id -> "modify_payments_form") { _display_(Seq[Any](CSRF.formField, globalErrors(modifyForm.globalErrors),
            hidden(modifyForm("paymentIds"), 'class -> "bl-selection-ids", Symbol("data-table") -> "paymentsTable"),
            checkbox(modifyForm("modifyPurpose"), '_label -> "", '_text -> api("GeneralMessages.purpose")),
            text(modifyForm("replacePurpose"), '_label -> m("openpayments.modify.replace"), 'maxlength -> 140),
            text(modifyForm("byPurpose"), '_label -> m("openpayments.modify.by"), 'maxlength -> 140),
            checkbox(modifyForm("modifyExecutionDate"), '_label -> "", '_text -> api("GeneralMessages.executionDate")),
            datepicker(modifyForm("executionDate", messages.lang), new java.util.Date, null, true, '_label -> api("GeneralMessages.executionDate")),
            submitbutton("modify_payments_submit", m("general.submit")))) }
        } (),
        _display_(navbar('id -> "openpayments_actions_menu", 'class -> "bl-action-menu") {
          // The new-payment dropdown has one link per type returned by
          // PaymentUtils.getPaymentTypesForNewPayment for this user's name, each with its icon and
          // a newPayment route for the type name. Sign submits the sign form, and filter opens the
          // filter modal. More mixes import, form-submitting entries, modal openers and dividers.
          // Print overview and export overview add "all" -> "true", and delete asks for
          // confirmation. folderselection is the navbar's second argument list.
          _display_(Seq[Any](
            navbarbutton(m("openpayments.new"), "fa fa-plus", 'id -> "new_payment_button", 'dropdownItems ->
              (for ((paymentType, label) <- PaymentUtils.getPaymentTypesForNewPayment(messages, user.getName).asScala.toSeq)
                yield Seq('_label -> label, 'icon -> PaymentUtils.getPmtTypeIcon(paymentType), 'link -> routes.OpenPayments.newPayment(paymentType.name))).toArray),
            navbarbutton(api("GeneralMessages.sign"), "fa fa-pen", 'id -> "sign_button", 'data -> Seq("form" -> "openpayments_sign_form")),
            navbarbutton(api("Filter.payment.title"), "fa fa-filter", 'modal -> "payment_filter_modal", 'id -> "filter_button"),
            navbarbutton("general.more", "fa fa-ellipsis", 'id -> "openpayments_more", 'dropdownItems -> Array(
              Seq('_label -> "general.import", 'icon -> "fa fa-file-import", 'link -> routes.Payments.importForm(PaymentContextType.OPEN_PAYMENT.name)),
              Seq('_label -> "general.save", 'icon -> "fa fa-download", 'linkId -> "actions_menu_save_link", 'data -> Seq("form" -> "openpayments_save_form")),
              Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'linkId -> "actions_menu_duplicate_link", 'data -> Seq("form" -> "openpayments_duplicate_form")),
              Seq('_label -> m("openpayments.modifypayments", 999), 'icon -> "fa fa-pen-to-square", 'linkId -> "actions_menu_modify_link", 'modal -> "modify_payments_modal"),
              Seq('_label -> m("openpayments.unlock"), 'icon -> "fa fa-unlock", 'linkId -> "actions_menu_unlock_link", 'data -> Seq("form" -> "openpayments_unlock_form")),
              Seq('divider -> true),
              Seq('_label -> api("GeneralMessages.createNewFolder"), 'icon -> "fa fa-plus", 'modal -> "new_folder_modal"),
              Seq('_label -> "payment.movetofolder", 'icon -> "fa fa-folder-open", 'linkId -> "actions_menu_movetofolder_link", 'modal -> "change_folder_modal"),
              Seq('divider -> true),
              Seq('_label -> api("GeneralMessages.print"), 'icon -> "fa fa-print", 'linkId -> "actions_menu_print_link", 'data -> Seq("form" -> "openpayments_print_form")),
              Seq('_label -> api("GeneralMessages.printOverview"), 'icon -> "fa fa-list", 'linkId -> "actions_menu_print_overview_link", 'data -> Seq("form" -> "openpayments_printoverview_form", "all" -> "true")),
              Seq('_label -> api("GeneralMessages.exportOverview"), 'icon -> "fa fa-file-export", 'linkId -> "actions_menu_export_overview_link", 'data -> Seq("form" -> "openpayments_exportoverview_form", "all" -> "true")),
              Seq('divider -> true),
              Seq('_label -> api("GeneralMessages.delete"), 'icon -> "fa fa-remove", 'linkId -> "actions_menu_delete_link", 'class -> "btn-danger", 'data -> Seq("form" -> "openpayments_delete_form", "confirm" -> api("GeneralMessages.confirmDeletePayments", Integer.valueOf(999))))))))
        } (folderselection(folder, PaymentContextType.OPEN_PAYMENT, sorting))),
        _display_(if (filter != null && filter.getOpenExpression != null) activefilter(Payments.getFilterDescription(filter, user, true, false, false, messages), routes.OpenPayments.filterForm(false)) else null),
        format.raw("<div class=\"alert alert-info d-none\" role=\"alert\" id=\"selection_info\"></div>"),
        _display_(pagingsortingtable(routes.OpenPayments.indexWithPage(sorting.getPageNumber, sorting.getPageSize, folderId), list.size,
            '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> m("payment.pagenumber.end", sorting.getTotalCount))("paymentsTable",
            routes.OpenPayments.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
          0 -> List('_label -> api("GeneralMessages.account")),
          7 -> List('_label -> api("GeneralMessages.iban")),
          3 -> List('_label -> api("GeneralMessages.paymentType"), 'class -> "d-none d-sm-table-cell"),
          9 -> List('_label -> api("GeneralMessages.originator")),
          1 -> List('_label -> api("GeneralMessages.recipient"), 'class -> "d-none d-md-table-cell"),
          2 -> List('_label -> api("GeneralMessages.amount"), 'class -> "text-end"),
          4 -> List('_label -> api("GeneralMessages.purpose"), 'class -> "d-none d-lg-table-cell"),
          8 -> List('_label -> m("payment.creator"), 'class -> "d-none d-sm-table-cell"),
          5 -> List('_label -> api("GeneralMessages.executionDate"), 'class -> "d-none d-md-table-cell"),
          6 -> List('_label -> api("GeneralMessages.folder"), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)) {
          // Header and cells are paired by numeric keys, listed in the same order in both lists:
          // 0, 7, 3, 9, 1, 2, 4, 8, 5, 6. A new column needs the same key in both lists. Paging
          // uses the page number, page size and folderId, with the total count in the label
          // suffix. Each row's id is the payment id and its link is the payment page, and the row
          // starts selected when its id is in selection. Credits add negativeAmount to the amount
          // cell, and a payment without a folder shows an empty folder cell.
          _display_(for (payment <- list.asScala.toSeq) yield sortingtablerow("paymentsTable", String.valueOf(payment.getId), routes.OpenPayments.payment(payment.getId),
              selected = GeneralUtils.isIdInSelection(payment.getId, selection), sorting = sorting)(
            0 -> List('_label -> bankiconandaccount(payment.getAccount, true), 'noBreak -> true, 'class -> (if (locked(payment)) "bl-locked" else "")),
            7 -> List('_label -> payment.getAccount.getIban),
            3 -> List('_label -> new PaymentTypeUtil(messages.lang.locale).getNameForOpenPaymentOverview(payment), 'class -> "d-none d-sm-table-cell"),
            9 -> List('_label -> payment.getOriginator),
            1 -> List('_label -> payment.getRecipient, 'class -> "d-none d-md-table-cell"),
            2 -> List('_label -> amount(payment.getAmount, payment.getAmountCurrency), 'class -> (if (payment.isCredit) "text-end negativeAmount" else "text-end")),
            4 -> List('_label -> payment.getPurpose, 'class -> "d-none d-lg-table-cell"),
            8 -> List('_label -> Utils.getPaymentCreatorName(payment.getCreator, messages), 'class -> "d-none d-sm-table-cell"),
            5 -> List('_label -> date(payment.getExecutionDate), 'class -> "d-none d-md-table-cell"),
            6 -> List('_label -> (if (payment.getFolder != null) payment.getFolder.getName else ""), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)))
        })))
    })
  }

  /**
   * Positional form of apply, with the request and messages passed last.
   */
  def render(list: java.util.List[OpenPayment], sorting: SortingHandler, folder: PaymentFolder, lockedPayments: String, paymentFilterForm: Form[PaymentFilterForm], filter: PaymentFilter, selection: String, moveToFolderForm: Form[MovePaymentToFolderForm], modifyForm: Form[ModifyOpenPaymentsForm], paymentTemplateNameForm: Form[SimpleTextForm], periodicParametersForm: Form[PeriodicParametersForm], newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[SimpleTextForm], deleteFolderForm: Form[DeleteFolderForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(list, sorting, folder, lockedPayments, paymentFilterForm, filter, selection, moveToFolderForm, modifyForm, paymentTemplateNameForm, periodicParametersForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm)(request, messages)

  /**
   * Curried form: the fourteen template arguments, then the request and messages.
   */
  def f: (java.util.List[OpenPayment], SortingHandler, PaymentFolder, String, Form[PaymentFilterForm], PaymentFilter, String, Form[MovePaymentToFolderForm], Form[ModifyOpenPaymentsForm], Form[SimpleTextForm], Form[PeriodicParametersForm], Form[PaymentFolderForm], Form[SimpleTextForm], Form[DeleteFolderForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (list, sorting, folder, lockedPayments, paymentFilterForm, filter, selection, moveToFolderForm, modifyForm, paymentTemplateNameForm, periodicParametersForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm) => (request, messages) => apply(list, sorting, folder, lockedPayments, paymentFilterForm, filter, selection, moveToFolderForm, modifyForm, paymentTemplateNameForm, periodicParametersForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
