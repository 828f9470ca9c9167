/*
 * Renders the HTML page that lists DS orders which were either signed or cancelled; the signed
 * flag picks one of the two variants for every part of the page. apply wraps everything in main,
 * with a title, lead text and menu entry chosen by signed. Inside it places the script parameters,
 * a filter modal, an action navbar, a banner for an active filter and a paging, sorting table with
 * one row per order. The current user is looked up from the request's username attribute. render
 * and f only forward to apply in other call shapes.
 */
package views.html.orders

import controllers.DesHistory
import controllers.Sent
import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.api.PaymentTypeUtil
import de.garvovio.banking.database.vo.DsOrderDetails
import de.garvovio.banking.database.vo.SendFilter.SendFilterType
import de.garvovio.banking.database.vo.User
import de.garvovio.banking.ds.api.DsUtil
import models.SendFilterForm
import models.payments.PaymentUtils
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api._
import play.twirl.api.TwirlFeatureImports.defining
import views.Menu
import views.Utils
import views.html._

/**
 * Page template taking the order list, the signed flag, sorting state, filter form and saved
 * filter, plus the request and messages.
 */
object deshistory extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[java.util.List[DsOrderDetails],Boolean,controllers.util.SortingHandler,Form[SendFilterForm],de.garvovio.banking.database.vo.SendFilter,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * signed switches message keys, menu entry, filter routes and SendFilterType together. For
   * example, signed = false gives title key "deshistory.cancelled", Menu.DesCancelled,
   * routes.DesHistory.filterRejected(true) for the modal, and SendFilterType.DS_CANCELLED. The
   * filter banner then appears only when filter.isDsCancelledActive holds.
   */
  def apply/*1.2*/(list: java.util.List[DsOrderDetails], signed: Boolean, sorting: SortingHandler, filterForm: Form[SendFilterForm], filter:de.garvovio.banking.database.vo.SendFilter)(implicit request: play.mvc.Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the sequence of raw text and nested fragments into one HTML value, in the
    // order given.
    _display_ {
      {

/**
 * Because this is a def, User.getUser runs again each time user is referenced. That happens once
 * for the filter modal and once for the isLocalUser check that hides the refresh button for local
 * users.
 */
def user = User.getUser(request.attrs.get(Security.USERNAME));

/**
 * Link for re-sorting, built from the current sort column and direction and carrying signed. The
 * table therefore stays on the same variant after a sort.
 */
def/*12.2*/ sortRoute/*12.12*/ = {{ routes.DesHistory.indexSort(sorting.getSortingColumn(), sorting.isSortingAscending, signed) }};

def/*14.2*/ implicitFieldConstructor/*14.27*/ = {{ Utils.getFormFieldConstructor(true) }};

// The body is built in this order: the deshistory.js script, with parameters from
// DesHistory.loadIndexJsParameters over the same list; the filter modal; the navbar; the
// active-filter banner; an empty selection_info alert; then the table. The save and print buttons
// get an empty link and a linktemplate data value built from routes.DesHistory.save or print with
// signed. The table header defines nine columns, indexed 0 to 8. Column 2 carries '_sortAscending
// -> false and column 8 carries '_noSort -> true, and the d-none classes hide columns 3 to 8 on
// narrow screens. Each row is keyed by the order id and links to routes.DesHistory.details(signed,
// id). The submitter cell falls back to the user id when the user name is null. The amount cell's
// class gains " negativeAmount" when PaymentUtils.isCredit(fileType, null) is true, giving "d-none
// d-md-table-cell text-right negativeAmount"; otherwise it ends at "text-right".
Seq[Any](format.raw/*1.73*/("""
"""),format.raw/*7.1*/("""

"""),format.raw/*10.1*/("""

"""),format.raw/*18.2*/("""

"""),_display_(/*22.2*/main(play.api.i18n.Messages(if(signed) "deshistory.signed" else "deshistory.cancelled"), play.api.i18n.Messages(if(signed) "deshistory.signed.lead" else "deshistory.cancelled.lead"), if(signed) Menu.DesSigned else Menu.DesCancelled, helpUrl = "orders/signed-orders")/*22.249*/ {_display_(Seq[Any](format.raw/*22.251*/("""


    """),_display_(/*27.6*/javascript("orders/deshistory.js", "deshistory_js", "params" -> DesHistory.loadIndexJsParameters(messages, signed, list))/*27.130*/ ),format.raw/*27.132*/("""

    """),_display_(/*29.6*/defining((if(signed) routes.DesHistory.filterSigned(true) else if(!signed) routes.DesHistory.filterRejected(true) else null)) { action =>_display_(Seq[Any](format.raw/*29.159*/("""
        """),_display_(/*30.10*/if(action != null)/*30.28*/ {_display_(Seq[Any](format.raw/*30.30*/("""
            """),_display_(/*31.14*/sendfiltermodal(action, "filter_modal", getString(messages.lang.locale, "Filter.veu.title"), user, filterForm, if(signed) SendFilterType.DS_SIGNED else SendFilterType.DS_CANCELLED, true)),format.raw/*31.166*/("""
        """)))}/*32.11*/ else {null} ),format.raw/*32.22*/("""
    """)))}),format.raw/*33.6*/("""

    """),_display_(/*35.6*/navbar('id -> "deshistory_action_menu", 'class -> "bl-action-menu")/*35.22*/ {_display_(Seq[Any](format.raw/*35.24*/("""
        """),_display_(/*36.10*/if(!user.isLocalUser)/*36.31*/ {_display_(Seq[Any](format.raw/*36.33*/("""
            """),_display_(/*37.14*/navbarbutton("deshistory.refresh", "fa fa-refresh", 'id -> "menu_refresh_button")),format.raw/*37.95*/("""
        """)))} else {null} ),format.raw/*38.10*/("""

        """),_display_(/*40.10*/navbarbutton(BankingApiMessages.getString(messages.lang().locale, "Filter.veu.title"), "fa fa-filter", 'modal -> "filter_modal")),format.raw/*40.132*/("""

        """),_display_(/*45.10*/navbarbutton("general.save", "fa fa-download", 'id -> "deshistory_save_button", 'link -> "", 'data -> Seq("linktemplate" -> routes.DesHistory.save(signed, "999")))),format.raw/*45.177*/("""

        """),_display_(/*50.10*/navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.print"), "fa fa-print", 'id -> "deshistory_print_button", 'link -> "", 'data -> Seq("linktemplate" -> routes.DesHistory.print(signed, "999")))),format.raw/*50.191*/("""
    """)))}),format.raw/*51.6*/("""

    """),_display_(/*53.6*/if(signed && filter.isDsSignedActive)/*53.43*/ {_display_(Seq[Any](format.raw/*53.45*/("""
        """),_display_(/*54.10*/activefilter(Sent.getFilterDescription(filter, messages, SendFilterType.DS_SIGNED), routes.DesHistory.filterSigned(false))),format.raw/*54.131*/("""
    """)))} else {null} ),format.raw/*55.6*/("""
    """),_display_(/*56.6*/if(!signed && filter.isDsCancelledActive)/*56.47*/ {_display_(Seq[Any](format.raw/*56.49*/("""
        """),_display_(/*57.10*/activefilter(Sent.getFilterDescription(filter, messages, SendFilterType.DS_CANCELLED), routes.DesHistory.filterRejected(false))),format.raw/*57.136*/("""
    """)))} else {null} ),format.raw/*58.6*/("""

    """),format.raw/*60.5*/("""<div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(/*61.6*/pagingsortingtable(routes.DesHistory.indexPage(sorting.getPageNumber, sorting.getPageSize, signed), list.size)("des_history_table", sortRoute, sorting)(
                    0 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.paymentTypeOrder")),
                    1 -> Seq('_label -> getString(messages.lang.locale, "SendUtil.state.origfilename")),
                    2 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.submissionTime"), '_sortAscending -> false),
                    3 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.customerID"), 'class -> "d-none d-sm-table-cell"),
                    4 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.submitter"), 'class -> "d-none d-sm-table-cell"),
                    5 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.signatures"), 'class -> "d-none d-md-table-cell"),
                    6 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.amount"), 'class -> "text-right d-none d-md-table-cell"),
                    7 -> Seq('_label -> getString(messages.lang.locale, Utils.getBranding.getSignedPaymentStateLabel), 'class -> "d-none d-md-table-cell"),
                    8 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.executionDate"), 'class -> "d-none d-md-table-cell", '_noSort -> true))/*107.60*/ {_display_(Seq[Any](format.raw/*107.62*/("""
        """),_display_(/*108.10*/for(order <- list) yield /*108.38*/ {_display_(Seq[Any](format.raw/*108.40*/("""
            """),_display_(/*109.14*/sortingtablerow("des_history_table", String.valueOf(order.getId), routes.DesHistory.details(signed, order.getId), sorting = sorting)(
                    0 -> Seq('_label -> bankicon(order.getBank, true, HtmlFormat.escape(new PaymentTypeUtil(messages.lang.locale).getNameForDSOverview(order))), 'noBreak -> true),
                    1 -> Seq('_label -> order.getFilename),
                    2 -> Seq('_label -> dateTimeSeconds(order.getSubmissionDate)),
                    3 -> Seq('_label -> order.getCustomerId, 'class -> "d-none d-sm-table-cell"),
                    4 -> Seq('_label -> (if(order.getUserName != null) order.getUserName else order.getUserId), 'class -> "d-none d-sm-table-cell"),
                    5 -> Seq('_label -> DesHistory.getSignatures(order, messages), 'class -> "d-none d-md-table-cell"),
                    6 -> Seq('_label -> amount(order.getAmount, order.getAmountCurrency), 'class -> defining(if(PaymentUtils.isCredit(order.getFileType, null)) " negativeAmount" else "") { negativeClass => s"d-none d-md-table-cell text-right$negativeClass" }),
                    7 -> Seq('_label -> DesHistory.getState(order, messages), 'class -> "d-none d-md-table-cell"),
                    8 -> Seq('_label -> DsUtil.getUniqueExecutionDate(order), 'class -> "d-none d-md-table-cell")
            )),format.raw/*120.14*/("""
        """)))}),format.raw/*121.10*/("""
    """)))}),format.raw/*122.6*/("""
""")))}),format.raw/*123.2*/("""
"""))
      }
    }
  }

  // Takes all seven arguments in one list and passes request and messages to apply's second
  // parameter list.
  def render(list:java.util.List[DsOrderDetails],signed:Boolean,sorting:SortingHandler,filterForm:Form[SendFilterForm],filter:de.garvovio.banking.database.vo.SendFilter,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,signed,sorting,filterForm,filter)(request,messages)

  // Exposes apply as a curried function: first the five page arguments, then request and messages.
  def f:((java.util.List[DsOrderDetails],Boolean,SortingHandler,Form[SendFilterForm],de.garvovio.banking.database.vo.SendFilter) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,signed,sorting,filterForm,filter) => (request,messages) => apply(list,signed,sorting,filterForm,filter)(request,messages)

  // Returns this same template object.
  def ref: this.type = this

}
