/*
 * Builds the HTML for a modal filter form over sent orders. The form posts to the given action and
 * carries a CSRF token. The local predicates sort the filter type into sent-files, DS overview and
 * DS history groups, and those groups decide which fields appear. Account selects appear only for
 * sent-files, the signed/unsigned select only for DS overview, and the state select only when
 * showState is true. The bank list comes from the request's username and feeds both the bank
 * select and the per-bank account lookup. render and f are other entry points that both call
 * apply.
 */
package views.html.orders
import _root_.controllers._
import _root_.controllers.util.GeneralUtils

import _root_.views.html._
import _root_.views.html.forms._
import _root_.de.garvovio.banking.database.vo.User
import _root_.models._
import _root_.models.payments.PaymentUtils
import _root_.de.garvovio.banking.api.BankingApiMessages
import _root_.play.i18n.Messages
import _root_.play.mvc.Http
import _root_.play.mvc.Security
import _root_.de.garvovio.banking.database.vo.SendFilter.SendFilterType
import _root_.play.data.Form
import _root_.play.core.j.PlayMagicForJava._
import _root_.play.core.j.PlayFormsMagicForJava._
import _root_.play.twirl.api.TwirlFeatureImports._

/**
 * Template9 fixes the signature at nine inputs: the seven explicit parameters of apply plus the
 * request and messages, which apply takes implicitly.
 */
object sendfiltermodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template9[play.api.mvc.Call,String,String,User,Form[SendFilterForm],SendFilterType,java.lang.Boolean,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Renders the whole modal. request supplies the username for the bank, account and payment-type
   * lists, and messages supplies the locale for every label.
   */
  def apply/*1.2*/(action: play.api.mvc.Call, id : String, title : String, user : User, form : Form[SendFilterForm], filterType : SendFilterType, showState : java.lang.Boolean)(implicit request : Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The helper defs below are declared inside this block so they can read the apply parameters,
    // such as request, without taking them as arguments.
    _display_ {
      // Placed in implicit scope so the select and compare* helpers in the body pick it up. The
      // true argument is passed through unchanged.
      implicit def implicitFieldConstructor : helper.FieldConstructor = views.Utils.getFormFieldConstructor(true);

      

/**
 * True only for DS_OVERVIEW. That gates the signed/unsigned select, and it also makes isDsFilter
 * true.
 */
def /*47.2*/isDsOverviewFilter(filterType : SendFilterType) = {{ filterType == SendFilterType.DS_OVERVIEW }};

/**
 * True for DS_SIGNED or DS_CANCELLED. For example, DS_CANCELLED gives true, while DS_OVERVIEW and
 * SENT_FILES give false.
 */
def /*50.2*/isDsHistoryFilter(filterType : SendFilterType) = {{ (filterType == SendFilterType.DS_SIGNED) || (filterType == SendFilterType.DS_CANCELLED) }};

/**
 * Selects the sent-files layout: the sent description, the per-bank account selects and a sender
 * limit of 255 instead of 40.
 */
def /*52.2*/isSentFilesFilter(filterType : SendFilterType) = {{ filterType == SendFilterType.SENT_FILES }};

/**
 * Passed to Sent.getStatesForFilter to choose which state options the state select offers.
 * DS_OVERVIEW, DS_SIGNED and DS_CANCELLED give true; SENT_FILES gives false.
 */
def /*54.2*/isDsFilter(filterType : SendFilterType) = {{ isDsOverviewFilter(filterType) || isDsHistoryFilter(filterType) }};

/**
 * Looks up the intro text in the locale of messages. SENT_FILES uses "Filter.sent.description",
 * and every other filter type falls through to "Filter.veu.description".
 */
def /*56.2*/description(messages : Messages, filterType : SendFilterType) = {{
    if(isSentFilesFilter(filterType)) {
        BankingApiMessages.getString(messages.lang().locale, "Filter.sent.description")
    }
    else {
        BankingApiMessages.getString(messages.lang().locale, "Filter.veu.description")
    }
}};

/**
 * Being a def, this reads the request attribute again on each use. It is used by banks, by the
 * account lookup and by the payment-type list.
 */
def /*66.2*/username/*66.10*/ = {{ request.attrs().get(Security.USERNAME) }};

/**
 * Because this is a def, GeneralUtils.getBanks runs at each reference: once for the bank select
 * and again for the account lookup. The first element of each row is the bank id, which is mapped
 * out to fetch accounts, giving one account select per bank id.
 */
def /*68.2*/banks/*68.10*/ = {{ GeneralUtils.getBanks(username, true) }};_display_(Seq[Any](format.raw/*37.2*/("""
"""),format.raw/*45.3*/("""

"""),format.raw/*48.3*/("""

"""),format.raw/*51.3*/("""

"""),format.raw/*53.3*/("""

"""),format.raw/*55.3*/("""

"""),format.raw/*58.2*/("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*60.2*/views.html.javascript("orders/sendfiltermodal.js", "sendfiltermodal_js", ("id" -> id), ("has-errors" -> String.valueOf(form.hasErrors)))),format.raw/*60.154*/("""

"""),_display_(/*62.2*/helper.form(action)/*62.14*/ {_display_(Seq[Any](format.raw/*62.16*/("""
    """),_display_(/*64.6*/helper/*64.12*/.CSRF.formField),format.raw/*64.27*/("""
    """),_display_(/*66.6*/modal(title, 'id -> id)/*66.30*/ {_display_(Seq[Any](format.raw/*66.32*/("""
        """),_display_(/*68.10*/globalErrors(form.globalErrors(), messages)),format.raw/*68.53*/("""
        """),_display_(/*70.10*/description(messages, filterType)),format.raw/*70.45*/("""
        """),_display_(/*72.10*/select(form("bank"), banks, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank"))),format.raw/*72.136*/("""

        """),_display_(/*74.10*/if(isSentFilesFilter(filterType))/*74.43*/ {_display_(Seq[Any](format.raw/*74.45*/("""
            """),_display_(/*75.14*/for((bankid, accounts) <- SendFilterForm.getAccountsSeq(username, banks.map(bankRow => bankRow._1))) yield /*75.166*/ {_display_(Seq[Any](format.raw/*75.168*/("""
                """),_display_(/*76.18*/select(form("account"), accounts, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.account"), '_class -> "account-select", 'id -> ("account-select-" + bankid))),format.raw/*76.205*/("""
            """)))}),format.raw/*77.14*/("""
        """)))}),format.raw/*78.10*/("""

        """),_display_(/*80.10*/comparePmtType(form = form, selectkey = "filterPmtType", values = PaymentUtils.getPaymentTypesForFilter(messages, username), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentType"))),format.raw/*82.203*/("""

        """),_display_(/*84.10*/comparetexts(form = form, selectkey = "orderType", 'maxlength -> 255, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.orderType"))),format.raw/*84.154*/("""
        """),_display_(/*85.10*/comparetexts(form = form, selectkey = "orderNumber", 'maxlength -> 255, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.orderNumber"))),format.raw/*85.158*/("""

        """),_display_(/*87.10*/defining(if(isSentFilesFilter(filterType)) 255 else 40) { maxLength =>_display_(Seq[Any](format.raw/*87.80*/("""
            """),_display_(/*88.14*/comparetexts(form = form, selectkey = "sender", 'maxlength -> maxLength, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.submitter"))),format.raw/*88.167*/("""
        """)))}),format.raw/*89.10*/("""

        """),_display_(/*91.10*/if(showState)/*91.23*/ {_display_(Seq[Any](format.raw/*91.25*/("""
            """),_display_(/*92.14*/select(form("state"), Sent.getStatesForFilter(isDsFilter(filterType), messages.lang().locale), '_label -> BankingApiMessages.getString(messages.lang().locale, views.Utils.getBranding.getSignedPaymentStateLabel))),format.raw/*92.187*/("""
        """)))}),format.raw/*93.10*/("""

        """),_display_(/*95.10*/if(isDsOverviewFilter(filterType))/*95.44*/ {_display_(Seq[Any](format.raw/*95.46*/("""
            """),_display_(/*96.14*/select(form("isSigned"), Seq("" -> "", "true" -> messages.at("sent.filter.signed.label"), "false" -> messages.at("sent.filter.notSigned.label")), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.status"))),format.raw/*96.209*/("""
        """)))}),format.raw/*97.10*/("""

        """),_display_(/*99.10*/comparedates(form, "date", null, null, true, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.transferDate"))),format.raw/*99.173*/("""

        """),_display_(/*101.10*/compareamounts(form, "amount", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amount"))),format.raw/*101.143*/("""
    """)))}/*102.7*/ {_display_(Seq[Any](format.raw/*102.9*/("""
        """),_display_(/*103.10*/submitbutton( "send_filter_submit", play.api.i18n.Messages("general.submit"), ('icon -> "fa-filter"))),format.raw/*103.97*/("""
        """),format.raw/*104.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*104.83*/play.api.i18n.Messages("general.abort")),format.raw/*104.108*/("""</button>
        <button id="send_filter_reset_button" type="button" class="btn btn-secondary">
        """),_display_(/*106.10*/BankingApiMessages/*106.28*/.getString(messages.lang().locale, "GeneralMessages.reset")),format.raw/*106.89*/("""
        """),format.raw/*107.9*/("""</button>
    """)))}),format.raw/*108.6*/("""
""")))}),format.raw/*109.2*/("""
""")))}
    }

    // Same result as apply, with request and messages passed explicitly instead of implicitly, as
    // the Template9 interface requires.
    def render(action:play.api.mvc.Call,id:String,title:String,user:User,form:Form[SendFilterForm],filterType:SendFilterType,showState:java.lang.Boolean,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(action,id,title,user,form,filterType,showState)(request,messages)

    // The curried form of apply. Applying the seven explicit arguments first returns a function
    // that waits for request and messages.
    def f:((play.api.mvc.Call,String,String,User,Form[SendFilterForm],SendFilterType,java.lang.Boolean) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (action,id,title,user,form,filterType,showState) => (request,messages) => apply(action,id,title,user,form,filterType,showState)(request,messages)

    // Returns this template object itself, with its singleton type.
    def ref: this.type = this

}
