/*
 * Renders the payment templates page as HTML. apply first defines helpers from the request's user
 * and the selected folder. It then builds the body in order: script parameters; the filter,
 * generate, delete and folder modals; the action menu with folder selection; an optional
 * active-filter banner; and a paged, sortable table with one row per template. Last, it wraps that
 * body in the main layout. render and f call apply with the request and messages passed
 * explicitly. The helpers are defs, so each use runs the user lookup or preference read again.
 */
package views.html.payments

import java.util.List

import controllers.{PaymentTemplates, Payments, routes}
import controllers.util.{GeneralUtils, SortingHandler}
import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.api.{DatabasePreferenceStore, PaymentTypeUtil}
import de.garvovio.banking.database.vo._
import de.garvovio.banking.sepa.PreferenceConstants
import models.payments.PaymentUtils.getPmtTypeIcon
import models.payments.{PaymentContextType, PaymentUtils}
import models._
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.{Messages => JMessages}
import play.mvc.{Http, Security}
import play.twirl.api.TwirlFeatureImports.defining
import views.{Menu, Utils}
import views.html.{activefilter, amount, bankiconandaccount, foldermodals, folderselection, javascript, main, modal, navbar, navbarbutton, pagingsortingtable, sortingtablerow, submitbutton}
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * Singleton template whose thirteen type arguments are the eleven page inputs, then the request
 * and messages, then the Html result type. apply, render and f all end in the same apply call.
 */
object paymenttemplates  extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,_root_.play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template13[List[PaymentTemplate],SortingHandler,PaymentFolder,Form[PaymentFilterForm],PaymentFilter,Form[GenerateOpenPaymentFromTemplateForm],String,Form[MovePaymentToFolderForm],Form[PaymentFolderForm],Form[SimpleTextForm],Form[DeleteFolderForm],Http.Request,JMessages,play.twirl.api.Html] {

  import scala.jdk.CollectionConverters._

  /**
   * <p>List of payment templates</p>
   *
   * @param list The payments to view
   * @param sorting Sorting information
   * @param folder The currently selected folder
   * @param paymentFilterForm Form for payment filter backend validation
   * @param filter current filter settings to preset form inputs
   */
  def apply(list: List[PaymentTemplate], sorting: SortingHandler, folder: PaymentFolder, paymentFilterForm: Form[PaymentFilterForm], filter: PaymentFilter,
            generateForm: Form[GenerateOpenPaymentFromTemplateForm], selection: String,
            moveToFolderForm: Form[MovePaymentToFolderForm],
            newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[SimpleTextForm],
            deleteFolderForm: Form[DeleteFolderForm])(implicit request: Http.Request, messages: JMessages):play.twirl.api.HtmlFormat.Appendable = {
    // Everything rendered below is collected into one HtmlFormat value, which becomes apply's
    // result.
    _display_ {
      {

        // Field constructor that form helpers in this page pick up implicitly when they render
        // inputs.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)

        // Looks up the user named by the request's username attribute. Being a def, this lookup
        // runs again at every reference, including once per table row where getUniqueName reads
        // the user's tenants.
        def user = User.getUser(request.attrs().get(Security.USERNAME))

        // -1 for all folders, -2 for payments without a folder
        def folderId: Int = folder match {
          // No folder selected gives -1, the "all folders" view.
          case null => -1
          // A folder object whose id is null stands for templates without a folder and gives -2.
          case f if f.getId == null => -2
          // Otherwise the real id is passed on, for example 17 for folder 17, so paging links keep
          // the current folder.
          case _ => folder.getId
        }

        def folderName(paymentFolder: PaymentFolder) = paymentFolder match {
          case null => Messages("openpayments.folders.all")
          case f if f.getId == null => Messages("openpayments.folders.without")
          case _ => defining(if (user.getTenants.size > 1) s" (${paymentFolder.getTenant.getName})" else "") { suffix =>
            s"${paymentFolder.getName}$suffix"
          }
        }

        // Reads the SEPA mandate-administration preference for the user through a fresh store on
        // every call. It feeds each row's recipient cell.
        def useMandates = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(PreferenceConstants.USE_MANDATE_ADMISTRATION)

        // Reads whether recipients are shown with their account number. Like useMandates, it is
        // evaluated once per row because it is a def.
        def showRecipientWithAccountNumber = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.SHOW_RECIPIENT_WITH_ACCOUNT_NUMBER)

        def activeClass(active: java.lang.Boolean) = if (active) "class=active" else ""

        // The folder column shows only in the all-folders view of a user who has folders. If the
        // user has no folders, or any folder is selected (including the without-folder case, which
        // is non-null), the column is hidden in both the header and every row.
        def hideFolderColumn = !PaymentFolder.hasFolders(user) || folder != null

        // Tooltip for the move-to-folder menu item. It is empty when the user has folders and
        // otherwise a message saying there are none.
        def noFolderTooltip = if (PaymentFolder.hasFolders(user)) "" else Messages("payment.movetofolder.nofolder")

        // heading, infoText and menu are handed to the main layout at the end, together with
        // content.
        val heading = Messages("paymenttemplates")
        val infoText = Messages("paymenttemplates.lead")
        val menu = Menu.PaymentTemplates

        // Page body, built as one fragment and passed to main as its content argument.
        def content = _display_ {{

          // The script receives its parameters from the controller based on the current list. The
          // filter modal posts to the filter form route in template mode.
          Seq[Any](format.raw("""

    """),_display_(javascript("payments/paymenttemplates.js", "paymenttemplates_js", jsParams = "params" -> PaymentTemplates.loadJsParameters(list, messages))),format.raw("""

    """),_display_(paymentfiltermodal(paymentFilterForm, routes.PaymentTemplates.filterForm(true), "template")),format.raw("""

    """),_display_(paymenttemplatesmodals(generateForm, null)),format.raw("""

    """),_display_(modal(Messages("paymenttemplates.delete.title", 1), 'id -> "payment_template_delete_modal", 'titleId -> "payment_template_delete_modal_title") {
        // Body of the single-template delete confirmation; count 1 selects the singular wording.
        _display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="payment_template_delete_modal_text">"""),_display_(getString(messages.lang().locale, "GeneralMessages.confirmDeleteTemplates", 1)),format.raw("""</p>
    """)))
      } {
        // Footer form posting to the delete route. It carries a CSRF field along with the submit
        // and abort buttons.
        _display_(Seq[Any](format.raw("""
        """),_display_(form(routes.PaymentTemplates.delete(), 'id -> "payment_template_delete_form") {
        // The CSRF token field must stay inside this form so the delete request passes the
        // framework's check.
        _display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField),format.raw("""
            """),_display_(submitbutton("delete_template_submit", getString(messages.lang().locale, "GeneralMessages.delete"),
                '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))
      }),format.raw("""
    """)))
      }),format.raw("""

    """),_display_(foldermodals(PaymentContextType.PAYMENT_TEMPLATE, folder, null, moveToFolderForm,
      deleteFolderForm, newFolderNameForm, changeFolderNameForm)),format.raw("""

    """),_display_(navbar('id -> "payment_templates_action_menu", 'class -> "bl-action-menu") {
        // Action menu buttons. Generate, delete, duplicate and move-to-folder start with the
        // disabled classes, whereas new template, filter, import and create-folder do not.
        _display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(getString(messages.lang().locale, "GeneralMessages.newPaymentTemplate"), "fa fa-plus",
            'dropdownItems -> (for ((paymentType, label) <- PaymentUtils.getPaymentTypesForNewPayment(messages, user.getName)) yield {
              // One dropdown entry per payment type returned for this user, each linking to
              // newTemplate with the enum's name and using that type's icon.
              Seq('_label -> label, 'icon -> getPmtTypeIcon(paymentType), 'link -> routes.PaymentTemplates.newTemplate(paymentType.name()))
            }).toArray)),format.raw("""

        """),_display_(navbarbutton(getString(messages.lang().locale, "Filter.payment.title"), "fa fa-filter", 'modal -> "payment_filter_modal")),format.raw("""

        """),_display_(navbarbutton(Messages("paymenttemplates.generate", 2), "fa fa-edit",
            'id -> "payment_template_generate_button", 'modal -> "payment_template_generate_modal", 'class -> "btn-secondary disabled disabled-menu-item")),format.raw("""

        """),_display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(
          Seq('_label -> "general.import", 'icon -> "fa fa-file-import", 'link -> routes.Payments.importForm(PaymentContextType.PAYMENT_TEMPLATE.name()),
'hidden -> views.Utils.getBranding.hidePaymentImport()),
          Seq('_label -> getString(messages.lang().locale, "GeneralMessages.delete"), 'icon -> "fa fa-remove", 'id -> "payment_template_delete_button", 'linkId -> "payment_template_delete_button_link",
              'modal -> "payment_template_delete_modal", 'class -> "btn-danger disabled disabled-menu-item"),
          Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'id -> "actions_menu_duplicate", 'linkId -> "actions_menu_duplicate_link",
              'class -> "disabled disabled-menu-item"),
          Seq('divider -> true),
          Seq('_label -> getString(messages.lang().locale, "GeneralMessages.createNewFolder"), 'icon -> "fa fa-plus", 'modal -> "new_folder_modal"),
          Seq('_label -> "payment.movetofolder", 'icon -> "fa fa-folder-open", 'id -> "actions_menu_movetofolder", 'linkId -> "actions_menu_movetofolder_link",
              'modal -> "change_folder_modal", 'class -> "disabled disabled-menu-item", 'tooltip -> noFolderTooltip)
        ))),format.raw("""
    """)))
      } {
        // Second block of the navbar, holding the folder picker for the template context with the
        // current sorting.
        _display_(Seq[Any](format.raw("""
        """),_display_(folderselection(folder, PaymentContextType.PAYMENT_TEMPLATE, sorting)),format.raw("""
    """)))
      }),format.raw("""

    """),_display_(if (filter != null && filter.getTemplateExpression != null) {
        // Shown only when a filter exists and its template expression is set. Otherwise the branch
        // yields null, which renders as nothing.
        _display_(Seq[Any](format.raw("""
        """),_display_(activefilter(Payments.getFilterDescription(filter, user, false, false, true, messages), routes.PaymentTemplates.filterForm())),format.raw("""
    """)))
      } else null),format.raw("""

    """),format.raw("""<div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(pagingsortingtable(routes.PaymentTemplates.indexPage(sorting.getPageNumber, sorting.getPageSize, folderId), list.size,
        '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> Messages("payment.pagenumber.end", sorting.getTotalCount))(
        "paymentsTable", routes.PaymentTemplates.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
        0 -> Seq('_label -> getString(messages.lang().locale, "GeneralMessages.name")),
        1 -> Seq('_label -> getString(messages.lang().locale, "GeneralMessages.account")),
        5 -> Seq('_label -> getString(messages.lang().locale, "GeneralMessages.iban")),
        2 -> Seq('_label -> getString(messages.lang().locale, "GeneralMessages.paymentType"), 'class -> "d-none d-sm-table-cell"),
        7 -> Seq('_label -> getString(messages.lang().locale, "GeneralMessages.originator")),
        3 -> Seq('_label -> getString(messages.lang().locale, "GeneralMessages.recipient"), 'class -> "d-none d-md-table-cell"),
        4 -> Seq('_label -> getString(messages.lang().locale, "GeneralMessages.amount"), 'class -> "text-right d-none d-sm-table-cell"),
        6 -> Seq('_label -> getString(messages.lang().locale, "GeneralMessages.folder"), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn)) {
        // Header keys and row keys pair cells with columns. The display order is 0, 1, 5, 2, 7, 3,
        // 4, 6, so a new column needs the same key in both places.
        _display_(Seq[Any](format.raw("""
        """),_display_(list.map { payment =>
          // One row per template, keyed by its id, linking to its details and pre-selected when
          // its id appears in the selection string.
          _display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("paymentsTable", String.valueOf(payment.getId), routes.PaymentTemplates.details(payment.getId),
              selected = GeneralUtils.isIdInSelection(payment.getId, selection), sorting = sorting)(
              0 -> Seq('_label -> payment.getUniqueName(user.getTenants)),
              1 -> Seq('_label -> bankiconandaccount(payment.getAccount, true)),
              5 -> Seq('_label -> payment.getAccount.getIban),
              2 -> Seq('_label -> new PaymentTypeUtil(messages.lang().locale).getNameForPaymentTemplateOverview(payment), 'class -> "d-none d-sm-table-cell"),
              7 -> Seq('_label -> payment.getOriginator),
              3 -> Seq('_label -> OpenPayment.getRecipientWithAccountNumber(payment.getRecipient, payment.isCredit, payment.getAccount, showRecipientWithAccountNumber, useMandates),
                'class -> "d-none d-md-table-cell"),
              4 -> Seq('_label -> amount(payment.getAmount, payment.getAmountCurrency),
                'class -> defining(if (payment.isCredit) " negativeAmount" else "") { negativeAmount => s"d-none d-sm-table-cell text-right$negativeAmount" }),
              6 -> Seq('_label -> (if (payment.getFolder != null) payment.getFolder.getName else ""), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn))),format.raw("""
        """)))
        }),format.raw("""
    """)))
      }),format.raw("""
"""))
        }}

        // Outer output: whitespace fragments followed by the main layout, which receives heading,
        // info text, menu, a layout key and the body.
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

"""),_display_(main(heading, infoText, menu, "payments/payment-templates")(content)),format.raw("""
"""))
      }
    }
  }

  /**
   * Entry point that takes request and messages as ordinary parameters instead of implicits.
   */
  def render(list: List[PaymentTemplate], sorting: SortingHandler, folder: PaymentFolder, paymentFilterForm: Form[PaymentFilterForm], filter: PaymentFilter,
             generateForm: Form[GenerateOpenPaymentFromTemplateForm], selection: String, moveToFolderForm: Form[MovePaymentToFolderForm],
             newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[SimpleTextForm], deleteFolderForm: Form[DeleteFolderForm],
             request: Http.Request, messages: JMessages): play.twirl.api.HtmlFormat.Appendable =
    // Forwards unchanged to apply, so both entry points produce identical HTML.
    apply(list, sorting, folder, paymentFilterForm, filter, generateForm, selection, moveToFolderForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm)(request, messages)

  /**
   * Curried function form: the eleven page inputs first, then request and messages, then the
   * rendered page.
   */
  def f: ((List[PaymentTemplate], SortingHandler, PaymentFolder, Form[PaymentFilterForm], PaymentFilter, Form[GenerateOpenPaymentFromTemplateForm], String,
    Form[MovePaymentToFolderForm], Form[PaymentFolderForm], Form[SimpleTextForm], Form[DeleteFolderForm]) => (Http.Request, JMessages) => play.twirl.api.HtmlFormat.Appendable) =
    (list, sorting, folder, paymentFilterForm, filter, generateForm, selection, moveToFolderForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm) =>
      (request, messages) => apply(list, sorting, folder, paymentFilterForm, filter, generateForm, selection, moveToFolderForm, newFolderNameForm, changeFolderNameForm, deleteFolderForm)(request, messages)

  /**
   * Returns this singleton with its precise type.
   */
  def ref: this.type = this

}
