/*
 * Renders the HTML page of sent orders as a paged, sortable table of Send records. Around the
 * table it places hidden CSRF-bearing forms, an action menu with a tenant selector, an
 * active-filter notice, and filter and password modals. The private helpers at the end resolve the
 * current user from the request's username attribute and read that user's banking or transfer
 * preferences. Their results decide which menu entries are hidden, whether cancelling goes through
 * the password modal, and which suffix each table row id gets. No state is kept between calls, so
 * each helper looks the user up again.
 */
package views.html.orders

import java.lang.Boolean
import java.util

import controllers.routes
import controllers.util.SortingHandler
import models.{PasswordForm, SendFilterForm, WebAuthnData}
import models.payments.{PaymentUtils, PaymentContextType}
import play.data.Form
import play.i18n.Messages
import de.garvovio.banking.api.{DatabasePreferenceStore, PaymentTypeUtil}
import de.garvovio.banking.database.vo.{Preference, Send, SendFilter, Tenant, User}
import de.garvovio.banking.database.vo.SendFilter.SendFilterType
import de.garvovio.banking.preferences.PreferenceConstants
import de.garvovio.banking.sepa.api.SepaCallbackApi
import de.garvovio.banking.transfer.api.SendUtil
import de.garvovio.banking.transfer.gui.PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES
import play.mvc.Security
import play.mvc.Http.Request
import play.twirl.api.HtmlFormat
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.html._

/**
 * A Twirl template object with ten parameters: eight page arguments plus the implicit request and
 * messages. The apply, render and f members are three ways of calling the same rendering.
 */
object sent extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template10[util.List[Send],SortingHandler,Form[SendFilterForm],SendFilter,Form[PasswordForm],Boolean,WebAuthnData,Tenant,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * showCancelModal and webAuthnData are only passed on to the password modal, which is built only
   * when quick sign is on. selectedTenant is null when no tenant is chosen, and hideTenantColumn
   * relies on that.
   */
  def apply(list: util.List[Send], sorting: SortingHandler, filterForm: Form[SendFilterForm], filter: SendFilter, cancelPasswordForm: Form[PasswordForm], showCancelModal:Boolean,  webAuthnData: WebAuthnData, selectedTenant: Tenant)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The imports inside this block are visible only while the page body is built, and not in the
    // helper methods below.
    _display_ {
      {import controllers.Sent.{getFilterDescription, loadJsParameters}
       import views.html.helper.{CSRF, form}
       import play.core.j.PlayMagicForJava._
       import views.Utils.getFormattedDataSize
       import de.garvovio.banking.api.BankingApiMessages.getString
       import views.Utils.getBranding

// The page is a sequence of raw markup pieces and rendered fragments. The many empty raw pieces
// add only whitespace to the output.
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

"""),_display_(main(play.api.i18n.Messages("sent.title"), play.api.i18n.Messages("sent.lead"), Menu.Sent, "orders/sent-files") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("orders/sent.js", "sent_js")("params" -> loadJsParameters(messages, list, useQuickSign(request), user(request)))),format.raw("""

    """),_display_(protocolmodal("sentTable_select", protocolForUpload = false)),format.raw("""

    """),_display_(sendfiltermodal(routes.Sent.filter(true), "filter_modal", getString(messages.lang.locale, "Filter.sent.title"), user(request), filterForm, SendFilterType.SENT_FILES, true)),format.raw("""

    """),format.raw("""<div id="sent_modals"></div>

    """),_display_(form(routes.Sent.exportOverview(), 'id -> "export_overview_form") {
      // Each of these hidden forms carries only a CSRF token, so whatever is posted through them
      // includes a token that Play's CSRF check can verify.
      CSRF.formField
    }),format.raw("""
    """),_display_(form(routes.DesOverview.prepareCancelSent(), 'id -> "actions_menu_cancel_form") {
      // The cancel form posts to the cancel preparation route, while the final cancel with a
      // password goes through the password modal further down.
      CSRF.formField
    }),format.raw("""
    """),_display_(form(routes.Sent.prepareCallbackOrders(PaymentContextType.SENT_PAYMENT.name), 'id -> "sent_callback_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
    """)))}),format.raw("""

    """),_display_(navbar('id -> "sent_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(if(!User.getUser(request.attrs.get(Security.USERNAME)).isLocalUser) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("sent.refresh", "fa fa-refresh", 'id -> "navbar-refresh-button")),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(if(!User.getUser(request.attrs.get(Security.USERNAME)).isLocalUser) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(getString(messages.lang.locale, "GeneralMessages.sendFile"), "fa fa-upload", 'link -> routes.Sent.sendFileForm())),format.raw("""
        """)))} else {null}),format.raw("""
        """),_display_(navbarbutton(getString(messages.lang.locale, "GeneralMessages.cancel"), "fa fa-remove", 'id -> "actions_menu_cancel", 'linkId -> "actions_menu_cancel_link", 'class -> "btn-danger disabled disabled-menu-item", 'hidden -> ! userCanCancel(request), 'modal -> {if(useQuickSign(request)) "sent_cancelmodal" else null})),format.raw("""
        """),_display_(navbarbutton(getString(messages.lang.locale, "Filter.sent.title"), "fa fa-filter", 'modal -> "filter_modal")),format.raw("""

        """),_display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(Seq('_label -> getString(messages.lang.locale, "GeneralMessages.callbackOrders", 2), 'icon -> "fa fa-cancel", 'id -> "actions_menu_callback", 'linkId -> "actions_menu_callback_link", 'hidden -> ! userCanCallback(request), 'class -> "btn-danger disabled disabled-menu-item"), Seq('_label -> play.api.i18n.Messages("general.save"), 'icon -> "fa fa-download", 'id -> "actions_menu_save", 'linkId -> "actions_menu_save_link", 'class -> "disabled disabled-menu-item", 'link -> "", 'data -> Seq("linktemplate" -> routes.Sent.save("999")), 'hidden -> getBranding.hideSaveInSentFiles), Seq('_label -> getString(messages.lang.locale, "GeneralMessages.exportOverview"), 'icon -> "fa fa-arrow-right-from-file", 'id -> "export_overview_button", 'linkId -> "export_overview_link")))),format.raw("""

    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(defining(user(request).getVisibleTenantsSorted.map(t => t.getName -> routes.Sent.index_tenant(t.getId))) { tenants => _display_(Seq[Any](format.raw("""
            """),_display_(tenantSelectButton(selectedTenant, routes.Sent.index_tenant(null), tenants.toSeq)),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(filter.isSendActive) {_display_(Seq[Any](format.raw("""
        """),_display_(activefilter(getFilterDescription(filter, messages, SendFilterType.SENT_FILES), routes.Sent.filter(false))),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(if(useQuickSign(request)) {_display_(Seq[Any](format.raw("""
        """),_display_(passwordmodal(cancelPasswordForm, Some(routes.DesOverview.cancelSentOrders(-1)), "sent_cancelmodal", PasswordForm.PasswordOperation.CANCEL, webAuthnData, showCancelModal)),format.raw("""
    """)))} else {null}),format.raw("""

    """),format.raw("""<div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(pagingsortingtable(routes.Sent.indexPageSize(sorting.getPageNumber, sorting.getPageSize), list.size())("sentTable", routes.Sent.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
            0 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.paymentTypeOrder")),
            1 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.sendingTime"), '_sortingAscending -> false),
            2 -> Seq('_label -> getString(messages.lang.locale, getBranding.getSignedPaymentStateLabel) ,  'class -> "d-none d-sm-table-cell"),
            3 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.amount") ,  'class -> "text-right d-none d-md-table-cell"),
            4 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.size") ,  'class -> "d-none d-md-table-cell"),
            6 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.submitter")),
            5 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn(selectedTenant,request)),
        ) {_display_(Seq[Any](format.raw("""
        """),_display_(for((s, i) <- list.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
            """),_display_(views.html.sortingtablerow("sentTable", rowId(s), routes.Sent.orderDetails(s.getId()), clickable = true, disabled = false, invisible = false, Seq('rownumber -> i.toString(), 'role -> "button"))(sorting)(

                0 -> Seq('_label -> views.html.bankicon(s.getBank, iconOnly = true, HtmlFormat.escape(new PaymentTypeUtil(messages.lang.locale).getNameForSendOverview(s))), 'noBreak -> true),
                1 -> Seq('_label -> views.html.dateTimeSeconds(s.getSent)),
                2 -> Seq('_label -> PaymentUtils.getSendStateDescription(s, messages) , 'class -> defining(if (PaymentUtils.isErrorState(s.getState)) " text-danger" else "")(dangerClass => "d-none d-sm-table-cell" + dangerClass)),
                3 -> Seq('_label -> views.html.amount(s.getAmount, s.getCurrency), 'class -> defining(if (PaymentUtils.isCredit(s.getOrderType, s.getFileType)) " negativeAmount" else "")(negativeClass => "d-none d-md-table-cell text-right" + negativeClass)),
                4 -> Seq('_label -> getFormattedDataSize(messages, s.getSize), 'class -> "d-none d-md-table-cell"),
                6 -> Seq('_label -> s.getSender),
                5 -> Seq('_label -> s.getBank.getTenant.getName, '_hidden -> hideTenantColumn(selectedTenant, request))

                )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // render is the non-curried form required by Template10. It takes the request and messages as
  // ordinary arguments and hands them to apply as the implicit list.
  def render(list:util.List[Send],sorting:SortingHandler,filterForm:Form[SendFilterForm],filter:SendFilter,cancelPasswordForm:Form[PasswordForm],showCancelModal:Boolean,webAuthnData:WebAuthnData,selectedTenant:Tenant,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,filterForm,filter,cancelPasswordForm,showCancelModal,webAuthnData,selectedTenant)(request,messages)

  // f gives apply as a curried function value. The eight page arguments come first, then the
  // request and messages.
  def f:((util.List[Send],SortingHandler,Form[SendFilterForm],SendFilter,Form[PasswordForm],Boolean,WebAuthnData,Tenant) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,filterForm,filter,cancelPasswordForm,showCancelModal,webAuthnData,selectedTenant) => (request,messages) => apply(list,sorting,filterForm,filter,cancelPasswordForm,showCancelModal,webAuthnData,selectedTenant)(request,messages)

  // ref returns this same object.
  def ref: this.type = this

  // This looks the user up again on every call. During one render it runs many times, once per
  // helper call, and twice inside userCanCallback.
  private def user(request: Request) = User.getUser(request.attrs.get(Security.USERNAME))

  // The banking store holds the quick-sign, VEU and send-files flags used below. A new store is
  // built for every lookup.
  private def bankingPreferenceStore(request: Request) = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user(request))
  // The transfer store is read only for the callback-for-all-states flag used by isRecallable.
  private def transferPreferenceStore(request: Request) = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user(request))

  // The result is used in three places: the JS parameters, the modal target of the cancel button,
  // and whether the password modal is rendered at all.
  private def useQuickSign(request: Request) = {
   bankingPreferenceStore(request).getBoolean(PreferenceConstants.DS_QUICK_SIGN)
  }

  private def userCanCancel(request: Request):scala.Boolean = {
    // When this is false, the cancel menu entry is rendered but hidden.
    bankingPreferenceStore(request).getBoolean(PreferenceConstants.ALLOW_VEU)
  }

  private def hideTenantColumn(selectedTenant: Tenant, request: Request):scala.Boolean = {
      // The column is hidden when a tenant is selected or the user manages at most one tenant.
      // Because of the short-circuit, the tenant list is only loaded when no tenant is selected.
      // For example, with no tenant selected and three manageable tenants, the result is false and
      // the column shows.
      selectedTenant != null  || user(request).getManageableTenants().size() <= 1
  }

  // The transfer preference decides whether callbacks are allowed for all states. SepaCallbackApi
  // then judges the given order under that setting.
  private def isRecallable(order: Send, request: Request) = {
    SepaCallbackApi.isCallbackAllowed(transferPreferenceStore(request).getBoolean(ALLOW_CALLBACK_FOR_ALL_STATES), order)
  }

  // Row ids carry "_c" for cancellable and "_r" for recallable orders
  private def rowId(order: Send)(implicit request: Request) = {
    // The cancellable check runs first, so an order that is both cancellable and recallable gets
    // the cancellable suffix. For example, a cancellable order with id 42 yields 42_c.
    if (SendUtil.isCancellableState(order.getState))
      // The recall check and its preference lookup run only for orders that are not cancellable.
      order.getId + "_c"
    else if (isRecallable(order, request))
         // A recallable order with id 42 yields 42_r. An order that is neither gets its bare id
         // with no suffix.
         order.getId + "_r"
    else order.getId.toString
  }

  // All three conditions must hold for the callback entry to be shown.
  private def userCanCallback(request: Request) = {
    // The conditions short-circuit, so for a local user neither the preference nor the callback
    // permissions are read.
    !user(request).isLocalUser &&
    bankingPreferenceStore(request).getBoolean(PreferenceConstants.ALLOW_SEND_FILES) &&
    SepaCallbackApi.hasUserAnyCallbackPermissions(user(request))
  }
}
