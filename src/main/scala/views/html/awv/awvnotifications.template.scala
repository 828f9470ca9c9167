package views.html.awv

import _root_.play.twirl.api.TwirlFeatureImports._
import controllers.Awv
import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.api.SendParameters
import de.garvovio.banking.awzel.api.AwzelApi
import de.garvovio.banking.database.vo._
import models.AwvCreateReportForm
import models.payments.PaymentUtils
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.i18n.Messages
import play.twirl.api.Html
import scala.jdk.CollectionConverters._
import views.Utils
import views.Menu
import views.html.{amount, javascript, main, modal, navbar, navbarbutton, pagingsortingtable, sortingtablerow, submitbutton}
import views.html.forms.{formtext, hidden, select}
import views.html.helper.{CSRF, textarea}

object awvnotifications extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[java.util.Map[(Tenant, String), java.util.List[AwzelEntry]],Form[AwvCreateReportForm],SortingHandler,Messages,play.mvc.Http.Request,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * This template displays the AWV notifications in a table.
   *
   * @param entries the entries to display, per tenant and month.
   */
  def apply/*7.2*/(entries : java.util.Map[(Tenant, String), java.util.List[AwzelEntry]], form : Form[AwvCreateReportForm], sort : SortingHandler)(implicit messages: Messages, request: play.mvc.Http.Request):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

implicit def implicitFieldConstructor = {
  Utils.getFormFieldConstructor(true)
}

def countryProvider(implicit messages: Messages) = new _root_.de.garvovio.banking.awzel.api.CountryProvider(messages.lang.locale)

def cancellableIds(entries: java.util.Map[(Tenant, String), java.util.List[AwzelEntry]]): Iterable[java.lang.Integer] = {
  for(entry <- allEntries(entries) if AwzelApi.isEntryCancelable(entry)) yield { entry.getId }
}

def entryTypes(entries: java.util.Map[(Tenant, String), java.util.List[AwzelEntry]]): Iterable[String] = {
  for(entry <- allEntries(entries)) yield {
    entry.getId + ":" + entry.getType.name()
  }
}

def entryTypeTexts = {
  Map.from(
    for(entryType <- AwzelEntry.EntryType.values()) yield {
      entryType -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.awv.notifications.type."+entryType.name)
    }
  )
}

def allEntries(entries: java.util.Map[(Tenant, String), java.util.List[AwzelEntry]]): Iterable[AwzelEntry] = {
  entries.values().asScala.flatMap { _.asScala }
}

def user(implicit request: play.mvc.Http.Request) = User.getUser(request.attrs().get(play.mvc.Security.USERNAME));

def classReport(month: String)(implicit request: play.mvc.Http.Request) = {
  if (!Awv.isMonthExportable(month, user)) "btn btn-secondary disabled" else "btn btn-secondary"
}

def getReportFileButtonTenant(month: String, tenant : de.garvovio.banking.database.vo.Tenant, singleTenant: java.lang.Boolean)(implicit messages: Messages, request: play.mvc.Http.Request) : play.twirl.api.Html = {
  if(Awv.isMonthExportable(month, user)) {
    Html("<a class=\"" + play.twirl.api.HtmlFormat.escape(classReport(month)).body +
      "\" role=\"button\" id=\"awv-notification-report-" + play.twirl.api.HtmlFormat.escape(month).body +
      "\" data-bs-target=\"#awvnotifications_create_report_modal\" data-bs-toggle=\"modal\"" +
      "\" data-month-text=\"" + play.twirl.api.HtmlFormat.escape(Awv.getMonthString(tenant, month, messages.lang().locale, singleTenant)).body + "\"" +
      "\" data-month=\"" + play.twirl.api.HtmlFormat.escape(month).body + "\"" +
      "\">" +
      "<span class=\"fa fa-circle-down bl-button-icon\" aria-hidden=\"true\"></span>" +
      BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.createAvwReportFile") + "</a>" +
      "<span class=\"bl-shift-left-10\">"+play.twirl.api.HtmlFormat.escape(Awv.getMonthHeader(tenant, month, messages.lang().locale, singleTenant))+"</span>")
  } else {
    Html("<span title=\"\" data-toggle=\"tooltip\" data-bs-original-title=\"" + messages.at("awv.notifications.createreportfile.invalidentry") + "\">" +
      "<a class=\"" + play.twirl.api.HtmlFormat.escape(classReport(month)).body + "\" role=\"button\" disabled >" +
      "<span class=\"fa fa-circle-down bl-button-icon\" aria-hidden=\"true\"></span>" +
      BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.createAvwReportFile") + "</a>" +
      "<span class=\"bl-shift-left-10\">"+play.twirl.api.HtmlFormat.escape(Awv.getMonthHeader(tenant, month, messages.lang().locale, singleTenant))+"</span> </span>")
  }

}

// Helpers to disable the new notification button and show a hint if the user has no AWV participants
def buttonStyle() = {
  if(de.garvovio.banking.database.vo.AwzelParticipantContactPerson.countNumberOfParticipants(user) == 0) "btn btn-secondary disabled" else "btn btn-secondary"
}
def tooltip() = {
  if(de.garvovio.banking.database.vo.AwzelParticipantContactPerson.countNumberOfParticipants(user) == 0) Symbol("tooltip") -> play.api.i18n.Messages("awv.notifications.report.noparticipants") else Symbol("a") -> ""
}
Seq[Any](format.raw/*7.137*/("""
"""),format.raw/*37.2*/("""

"""),format.raw/*54.2*/("""

"""),format.raw/*66.2*/("""

"""),format.raw/*77.2*/("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""


"""),_display_(/*87.2*/main(play.api.i18n.Messages("awv.notifications"),play.api.i18n.Messages("awv.notifications.lead"), Menu.AwvNotifications, "awv/notifications")/*87.171*/ {_display_(Seq[Any](format.raw/*87.173*/("""

    """),_display_(/*89.6*/javascript("awv/awvnotifications.js", "awvnotifications_js")("cancellable-ids" -> cancellableIds(entries).mkString(","), "entry-types"-> entryTypes(entries).mkString(","), "updateLink" -> routes.Awv.update.toString, "fetchingMessage" -> messages.at("awv.update.fetching"), (if(form.hasErrors) "showModal" else "hideModal") -> "true"/*96.84*/)),format.raw/*96.85*/("""

    """),_display_(/*98.6*/modal(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.createAvwReportFile"), Symbol("id") -> "awvnotifications_create_report_modal")/*98.128*/ {_display_(Seq[Any](format.raw/*98.130*/("""
        """),_display_(/*99.10*/views.html.helper.form(if(form != null && form.hasErrors() && form("monthString").value.isPresent) routes.Awv.createReportFile(form("monthString").value.get) else routes.Awv.createReportFile("MONTH"), Symbol("id") -> "awvnotifications_create_report_form", Symbol("data_template") -> routes.Awv.createReportFile("MONTH").toString)/*99.281*/ {_display_(Seq[Any](format.raw/*99.283*/("""
            """),_display_(/*100.14*/CSRF/*100.18*/.formField),format.raw/*100.28*/("""
            """),_display_(/*101.14*/hidden(form("monthString"))),format.raw/*101.41*/("""
            """),_display_(/*102.14*/formtext(form("awvnotifications_create_report_modal_month"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.reportMonth"))(Awv.getMonthString(null, messages.lang.locale)/*102.191*/ )),format.raw/*102.193*/("""
            """),_display_(/*103.14*/select(form("sender"), Awv.getEntryReporters(user, false), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sender"))),format.raw/*103.195*/("""
            """),_display_(/*104.14*/select(form("originator"), Awv.getEntryReporters(user, true), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.creator"))),format.raw/*104.192*/("""
            """),_display_(/*105.14*/textarea(form("comment"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.comment"), 'class -> "form-control")),format.raw/*105.137*/("""
        """)))}),format.raw/*106.10*/("""
    """)))} {_display_(Seq[Any](format.raw/*107.38*/("""
        """),_display_(/*108.10*/submitbutton("awvnotifications_create_report_apply", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.createAvwReportFile"), Symbol("icon") -> "fa-circle-down")),format.raw/*108.172*/("""
    """)))}),format.raw/*109.6*/("""

    """),_display_(/*111.6*/modal("awv.notifications.delete.title", Symbol("id") -> "awvnotifications_delete_modal")/*111.94*/ {_display_(Seq[Any](format.raw/*111.96*/("""
        """),format.raw/*112.9*/("""<p id="awvnotifications_delete_question"
        data-templatenone=""""),_display_(/*113.29*/BankingApiMessages/*113.47*/.getString(messages.lang().locale, "GeneralMessages.deleteAwvNotifications", 0)),format.raw/*113.128*/(""""
        data-templatesingular=""""),_display_(/*114.33*/BankingApiMessages/*114.51*/.getString(messages.lang().locale, "GeneralMessages.deleteAwvNotifications", 1)),format.raw/*114.132*/(""""
        data-templateplural=""""),_display_(/*115.31*/BankingApiMessages/*115.49*/.getString(messages.lang().locale, "GeneralMessages.deleteAwvNotifications", 999)),format.raw/*115.132*/("""">
        """),_display_(/*116.10*/BankingApiMessages/*116.28*/.getString(messages.lang().locale, "GeneralMessages.deleteAwvNotifications", 0)),format.raw/*116.109*/("""
        """),format.raw/*117.9*/("""</p>
    """)))} {_display_(Seq[Any](format.raw/*118.38*/("""
        """),_display_(/*119.10*/views.html.helper.form(routes.Awv.deleteNotifications, Symbol("id") -> "awvnotifications_delete_form")/*119.95*/ {_display_(Seq[Any](format.raw/*119.97*/("""
            """),_display_(/*120.14*/CSRF/*120.18*/.formField),format.raw/*120.28*/("""
            """),_display_(/*121.14*/submitbutton("awv_delete_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), Symbol("_class") -> "btn btn-danger", Symbol("icon") -> "fa-remove")),format.raw/*121.153*/("""
            """),format.raw/*122.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*122.87*/play/*122.91*/.api.i18n.Messages("general.abort")),format.raw/*122.126*/("""</button>
        """)))}),format.raw/*123.10*/("""
    """)))}),format.raw/*124.6*/("""

    """),_display_(/*126.6*/modal(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.awv.changenotificationtype"), Symbol("id") -> "awvnotifications_convert_modal")/*126.126*/ {_display_(Seq[Any](format.raw/*126.128*/("""
        """),format.raw/*127.9*/("""<label for="awvnotifications_convert_select">
        """),_display_(/*128.10*/BankingApiMessages/*128.28*/.getString(messages.lang().locale, "GeneralMessages.changeAwvNotificationType")),format.raw/*128.109*/("""
        """),format.raw/*129.9*/("""</label>
        """),_display_(/*130.10*/defining(entryTypeTexts.map { e => "data-entrytype-"+e._1.name().toLowerCase+"="+e._2 }) { texts =>_display_(Seq[Any](format.raw/*130.138*/("""
            """),format.raw/*131.13*/("""<select class="form-control form-select" id="awvnotifications_convert_select" """),_display_(/*131.93*/{texts.mkString(" ")}),format.raw/*131.113*/(""">
            """),_display_(/*132.14*/for( e <- (entryTypeTexts)) yield /*132.41*/ {_display_(Seq[Any](format.raw/*132.43*/("""
                """),format.raw/*133.17*/("""<option value=""""),_display_(/*133.33*/e/*133.34*/._1.name()),format.raw/*133.44*/("""">"""),_display_(/*133.47*/e/*133.48*/._2),format.raw/*133.51*/("""</option>
            """)))}),format.raw/*134.14*/("""
            """),format.raw/*135.13*/("""</select>
        """)))}),format.raw/*136.10*/("""
    """)))} {_display_(Seq[Any](format.raw/*137.38*/("""
        """),format.raw/*138.9*/("""<a data-linktemplate=""""),_display_(/*138.32*/routes/*138.38*/.Awv.changeNotificationType(999, "AWVTYPE")),format.raw/*138.81*/(""""
        class="btn btn-primary" role="button" id="awvnotifications_convert_button">
            <span class="fa fa-arrow-right bl-button-icon"></span>
            """),_display_(/*140.14*/BankingApiMessages/*140.32*/.getString(messages.lang().locale, "GeneralMessages.awv.changenotificationtype")),format.raw/*140.113*/("""
        """),format.raw/*141.9*/("""</a>
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*142.83*/play/*142.87*/.api.i18n.Messages("general.abort")),format.raw/*142.122*/("""</button>
    """)))}),format.raw/*143.6*/("""

    """),_display_(/*145.6*/views.html.helper.form(routes.Awv.createCancellation, Symbol("id") -> "awvnotifications_cancel_form")(CSRF.formField)),format.raw/*147.6*/("""

    """),_display_(/*149.6*/navbar(Symbol("id") -> "awvnotifications_action_menu", Symbol("class") -> "bl-action-menu")/*149.97*/ {_display_(Seq[Any](format.raw/*149.99*/("""
        """),_display_(/*150.10*/navbarbutton("awv.update", "fa fa-refresh", Symbol("id") -> "navbar-refresh-button")),format.raw/*150.95*/("""

        """),_display_(/*152.10*/navbarbutton("awv.notifications.new", "fa fa-plus", Symbol("class") -> buttonStyle, tooltip, Symbol("dropdownItems") -> (for((t, label) <- entryTypeTexts) yield Seq(Symbol("_label") -> label, Symbol("link") -> routes.Awv.newNotification(t.name()))).toArray)),format.raw/*157.96*/("""
        """),_display_(/*158.10*/navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), "fa fa-remove", Symbol("id") -> "awvnotifications_delete_button", Symbol("modal") -> "awvnotifications_delete_modal", Symbol("class") -> "btn-danger")),format.raw/*158.229*/("""
        """),_display_(/*159.10*/navbarbutton("general.more", "fa fa-ellipsis", Symbol("dropdownItems") -> Array(Seq(Symbol("_label") -> play.api.i18n.Messages("awv.notifications.createcancellation", 1), Symbol("icon") -> "fa fa-undo", Symbol("id") -> "awvnotifications_cancellation", Symbol("linkId") -> "awvnotifications_cancellation_link", Symbol("class") -> "btn-secondary disabled disabled-menu-item", Symbol("data") -> Seq("templatenone" -> play.api.i18n.Messages("awv.notifications.createcancellation", 0), "templatesingular" -> play.api.i18n.Messages("awv.notifications.createcancellation", 1), "templateplural" -> play.api.i18n.Messages("awv.notifications.createcancellation", 999))), Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.awv.changenotificationtype"), Symbol("icon") -> "fa fa-arrow-right", Symbol("id") -> "awvnotifications_convert", Symbol("linkId") -> "awvnotifications_convert_link", Symbol("modal") -> "awvnotifications_convert_modal")))),format.raw/*159.961*/("""
    """)))}),format.raw/*160.6*/("""

    """),_display_(pagingsortingtable(routes.Awv.notificationsPage(sort.getPageNumber, sort.getPageSize), allEntries(entries).size, Symbol("_labelprefix") -> "general.pagingPrefix", Symbol("_labelsuffix") -> play.api.i18n.Messages("awv.notifications.pagingsuffix", sort.getTotalCount))("awvNotificationsTable", routes.Awv.notificationsSort(sort.getSortingColumn, sort.isSortingAscending), sort)(
        6 -> Seq(Symbol("_noSort") -> true),
        0 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.reportType")),
        1 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.category")),
        2 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.serviceCode"), Symbol("class") -> "d-none d-sm-table-cell"),
        3 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose"), Symbol("class") -> "d-none d-md-table-cell", Symbol("_noSort") -> true),
        4 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.country"), Symbol("class") -> "d-none d-sm-table-cell", Symbol("_noSort") -> true),
        5 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amount"), Symbol("class") -> "d-none d-sm-table-cell", Symbol("_noSort") -> true),
        7 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.account"), Symbol("class") -> "d-none d-sm-table-cell", Symbol("_noSort") -> true),
        8 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.origin"), Symbol("class") -> "d-none d-sm-table-cell", Symbol("_noSort") -> true),
        9 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.counterParty"), Symbol("class") -> "d-none d-sm-table-cell", Symbol("_noSort") -> true)
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(for((tenant, month) <- entries.keySet().asScala.toSeq.sortWith(_._2 > _._2)) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("awvNotificationsTable", null, null, false)(
                0 -> Seq(Symbol("_label") -> (if(user.getTenants.size > 1) getReportFileButtonTenant(month, tenant, true) else getReportFileButtonTenant(month, tenant, false)), Symbol("colspan") -> 11, Symbol("_header") -> true, Symbol("tooltip") -> Awv.getExportInformation(tenant, month, messages))
            )),format.raw("""
            """),_display_(for(entry <- entries.get((tenant, month)).asScala) yield {_display_(Seq[Any](format.raw("""
                """),_display_(defining(AwzelApi.isEntryValid(entry)) { validEntry =>_display_(Seq[Any](format.raw("""
                    """),_display_(sortingtablerow("awvNotificationsTable", entry.getId, routes.Awv.notification(entry.getId), true, false, false, Seq(Symbol("class") -> (if(!validEntry) "bl-table-cell-failed" else if(entry.isExported) "bl-table-cell-success" else null)), sort)(
                        6 -> Seq(Symbol("_label") -> (if(!validEntry) <span class="fa fa-circle-exclamation"></span> else if(entry.isExported) <span class="fa fa-clipboard-check"></span> else <span class="fa fa-circle-check"></span>)),
                        0 -> Seq(Symbol("_label") -> entryTypeTexts(entry.getType)),
                        1 -> Seq(Symbol("_label") -> (if(entry.getCategory != null && entry.getCategory >= 1 && entry.getCategory <= 6) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.awvNotificationCategory." + entry.getCategory) else null)),
                        2 -> Seq(Symbol("_label") -> entry.getServiceCode, Symbol("class") -> "d-none d-sm-table-cell"),
                        3 -> Seq(Symbol("_label") -> (if(entry.getDikaEntry != null) entry.getDikaEntry.getPurpose else ""), Symbol("class") -> "d-none d-md-table-cell"),
                        4 -> Seq(Symbol("_label") -> countryProvider.getCountryLabel(entry.getCountryCode), Symbol("class") -> "d-none d-sm-table-cell"),
                        5 -> Seq(Symbol("_label") -> defining(if(entry.getTotalAmount != null) { if(entry.isCancellation) new java.math.BigDecimal(-entry.getTotalAmount) else new java.math.BigDecimal(entry.getTotalAmount) } else null) { totalAmount => amount(totalAmount, "EUR") }, Symbol("class") -> "d-none d-sm-table-cell"),
                        7 -> Seq(Symbol("_label") -> (if(entry.getOrigin.equals(AwzelEntry.Origin.ACCOUNT_STATEMENT)) { if(entry.getCmBooking != null && entry.getCmBooking.getAccount != null) entry.getCmBooking.getAccount else "" } else if(entry.getOrigin.equals(AwzelEntry.Origin.PAYMENT)) { if(entry.getSignedPayment != null && entry.getSignedPayment.getAccount != null) entry.getSignedPayment.getAccount else "" } else ""), Symbol("class") -> "d-none d-sm-table-cell"),
                        8 -> Seq(Symbol("_label") -> (if(entry.getOrigin.equals(AwzelEntry.Origin.ACCOUNT_STATEMENT)) PaymentUtils.getAccountStatement(messages, entry) else if(entry.getOrigin.equals(AwzelEntry.Origin.PAYMENT)) { if(entry.getSignedPayment != null) defining(if(entry.getSignedPayment.getAccount != null) entry.getSignedPayment.getAccount.getBank else entry.getSignedPayment.getSend.getBank) { bank => if(entry.getSignedPayment.getPmtType != null) PaymentUtils.getOrderDescription(bank, entry.getSignedPayment.getPmtType, entry.getSignedPayment.getSend.getOrderNumber, SendParameters.getTransferTypeByAccount(entry.getSignedPayment.getAccount, entry.getSignedPayment.getPmtType), messages) else PaymentUtils.getOrderDescription(bank, entry.getSignedPayment.getSend.getOrderType, entry.getSignedPayment.getSend.getOrderNumber, messages) } else "" } else if(entry.getOrigin.equals(AwzelEntry.Origin.MANUAL)) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.awv.origin." + entry.getOrigin) else ""), Symbol("class") -> "d-none d-sm-table-cell"),
                        9 -> Seq(Symbol("_label") -> (if(entry.getOrigin.equals(AwzelEntry.Origin.ACCOUNT_STATEMENT)) { if(entry.getCmBooking != null) entry.getCmBooking.getCounterParty else "" } else if(entry.getOrigin.equals(AwzelEntry.Origin.PAYMENT)) { if(entry.getSignedPayment != null && entry.getSignedPayment.getRecipient != null) entry.getSignedPayment.getRecipient } else ""), Symbol("class") -> "d-none d-sm-table-cell")
                    )),format.raw("""
                """)))}),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  def render(entries:java.util.Map[(Tenant, String), java.util.List[AwzelEntry]],form:Form[AwvCreateReportForm],sort:SortingHandler,messages:Messages,request:play.mvc.Http.Request): play.twirl.api.HtmlFormat.Appendable = apply(entries,form,sort)(messages,request)

  def f:((java.util.Map[(Tenant, String), java.util.List[AwzelEntry]],Form[AwvCreateReportForm],SortingHandler) => (Messages,play.mvc.Http.Request) => play.twirl.api.HtmlFormat.Appendable) = (entries,form,sort) => (messages,request) => apply(entries,form,sort)(messages,request)

  def ref: this.type = this

}
