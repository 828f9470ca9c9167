package views.html.orders

import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.html._
import views.html.helper.{CSRF, FieldConstructor, form}
import views.Utils

object fetched extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[java.util.List[de.garvovio.banking.database.vo.Fetch],SortingHandler,Form[models.FetchFilterForm],de.garvovio.banking.database.vo.FetchFilter,de.garvovio.banking.database.vo.Tenant,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(
    list: java.util.List[de.garvovio.banking.database.vo.Fetch],
    sorting : SortingHandler,
    filterForm: Form[models.FetchFilterForm],
    filter: de.garvovio.banking.database.vo.FetchFilter,
    selectedTenant : de.garvovio.banking.database.vo.Tenant)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

def user(): de.garvovio.banking.database.vo.User = {
 de.garvovio.banking.database.vo.User.getUser(request.attrs().get(play.mvc.Security.USERNAME))
};implicit def implicitFieldConstructor: FieldConstructor = {{ Utils.getFormFieldConstructor(true) }};def tableCellClass(fetchHasErrors : java.lang.Boolean) = {{
    if (fetchHasErrors) "bl-table-cell-failed" else null
}};def hideTenantColumn = {{ selectedTenant != null || user().getManageableTenants().size() <= 1 }};def getFileSize(file : de.garvovio.banking.database.vo.Fetch): java.lang.Long = {{
    if (file.getFile() != null) file.getFile().getSize() else 0L
}};
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fetchedFiles"), play.api.i18n.Messages("fetched.lead"), Menu.Fetched, "orders/retrieved-files") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("orders/fetched.js", "fetched_js")("params" -> controllers.Fetched.loadJsParameters(messages))),format.raw("""
    """),_display_(form(controllers.routes.Fetched.getZipFile(), 'id -> "zipfile_form")(CSRF.formField)),format.raw("""
    """),_display_(form(controllers.routes.Fetched.restartPostProcessing(), 'id -> "reprocess_form")(CSRF.formField)),format.raw("""

    """),_display_(navbar('id -> "fetched_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(if(!user().isLocalUser()) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fetchFile"), "fa fa-download", 'link -> controllers.routes.Fetched.fetchFileForm())),format.raw("""
        """)))} else null),format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), "fa fa-remove", 'class -> "btn-danger", 'modal -> "delete-modal", 'id -> "delete_button")),format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "Filter.fetch.title"), "fa fa-filter", 'id -> "filter_button", 'modal -> "filter_modal")),format.raw("""
        """),_display_(navbarbutton("fetchschedule.title", "fa fa-tasks", 'link -> controllers.routes.FetchSchedule.index())),format.raw("""

        """),_display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(
            Seq('_label -> play.api.i18n.Messages("fetched.zipfile"), 'icon -> "fa fa-file-zipper", 'id -> "zipfile_button", 'linkId -> "zipfile_link"),
            Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.executePostProcessing"), 'icon -> "fa fa-redo", 'id -> "restart_postprocessing_button", 'linkId -> "restart_postprocessing_link")
        ))),format.raw("""

    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(defining(user().getVisibleTenantsSorted().map(t => t.getName() -> controllers.routes.Fetched.index_tenant(t.getId()))) { tenants => _display_(Seq[Any](format.raw("""
            """),_display_(tenantSelectButton(selectedTenant, controllers.routes.Fetched.index_tenant(null), tenants.toSeq)),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(modal("fetched.delete.title", 'id -> "delete-modal") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="delete_question">"""),_display_(play.api.i18n.Messages("fetched.delete.label", 0)),format.raw("""</p>
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(form(controllers.routes.Fetched.delete(), 'id -> "delete_prepare_question_form") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField),format.raw("""
            """),_display_(submitbutton("delete_prepare_question_apply", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(play.api.i18n.Messages("general.abort")),format.raw("""
            """),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(fetchfiltermodal(controllers.routes.Fetched.filter(true), "filter_modal", BankingApiMessages.getString(messages.lang().locale, "Filter.fetch.title"), user(), filterForm)),format.raw("""

    """),_display_(if(filter.isFetchActive()) {_display_(Seq[Any](format.raw("""
        """),_display_(activefilter(controllers.Fetched.getFilterDescription(filter, messages), controllers.routes.Fetched.filter(false))),format.raw("""
    """)))} else null),format.raw("""

    """),_display_(for((f, i) <- list.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
        """),_display_(if(f.getError() != null && f.getError().nonEmpty) {_display_(Seq[Any](format.raw("""
            """),_display_(form(controllers.routes.Fetched.restartPostProcessing(), 'id -> s"reprocess_form_${f.getId()}")(CSRF.formField)),format.raw("""
        """)))} else null),format.raw("""
        """),_display_(modal(bankicon(f.getBank(), false, HtmlFormat.escape(controllers.Fetched.fetchTypeDescription(f, messages))), 'id -> s"fetch_details_modal_$i") {_display_(Seq[Any](format.raw("""
            """),_display_(if(list.zipWithIndex.size > 1) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="text-right">
                    <div class="btn-group">
                        <button type="button" class="btn btn-outline-secondary """),_display_(if(i == 0) {_display_(Seq[Any](format.raw(""" """),format.raw("""disabled """)))} else null),format.raw(""""
                        data-bs-toggle="modal" data-bs-target="#fetch_details_modal_"""),_display_({i-1}),format.raw("""">
                            <span class="fa fa-chevron-left"></span>&nbsp;"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.back")),format.raw("""
                        """),format.raw("""</button>
                        <button type="button" class="btn btn-outline-secondary """),_display_(if(i >= list.size()-1) {_display_(Seq[Any](format.raw(""" """),format.raw("""disabled""")))} else null),format.raw(""""
                        data-bs-toggle="modal" data-bs-target="#fetch_details_modal_"""),_display_({i+1}),format.raw("""">
                            """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.next")),format.raw(""" """),format.raw("""&nbsp;
                            <span class="fa fa-chevron-right"></span>
                        </button>
                    </div>
                </div>
            """)))} else null),format.raw("""
            """),format.raw("""<table class="table table-condensed borderless description-table">
                <tbody>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank")),format.raw("""</td>
                        <td>"""),_display_(f.getBank().getDisplayName()),format.raw("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fetchTime")),format.raw("""</td>
                        <td>"""),_display_(dateTimeSeconds(f.getFetched())),format.raw("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fetchStrategy")),format.raw("""</td>
                        <td>
                        """),_display_(if(f.getFromDate() != null && f.getToDate() != null) {_display_(Seq[Any](format.raw("""
                            """),_display_(play.api.i18n.Messages("fetched.fetchModes.period", f.getFromDate(), f.getToDate())),format.raw("""
                        """)))} else {_display_(Seq[Any](format.raw("""
                            """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fromProvision")),format.raw("""
                        """)))}),format.raw("""
                        """),format.raw("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.size")),format.raw("""</td>
                        <td>"""),_display_(Utils.getFormattedDataSize(messages, getFileSize(f))),format.raw("""</td>
                    </tr>
                </tbody>
            </table>
            """),_display_(if(f.getError() != null && f.getError().nonEmpty) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="card mb-3">
                    <div class="card-header">
                        <h5 class="card-title">"""),_display_(play.api.i18n.Messages("fetched.postprocessing.error")),format.raw("""</h5>
                    </div>
                    <div class="card-body">
                        <table class="table table-condensed borderless">
                            <tbody>
                                <tr>
                                    <td class="bl-table-cell-failed">"""),_display_(HtmlFormat.escape(f.getError())),format.raw("""</td>
                                </tr>
                                <tr>
                                    <td>
                                        <div class="btn btn-secondary" id="restart_postprocessing_button_"""),_display_(f.getId()),format.raw("""">
                                            <span class="fa fa-redo bl-button-icon"></span>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.executePostProcessing")),format.raw("""
                                        """),format.raw("""</div>
                                    </td>
                                </tr>
                            </tbody>
                        </table>
                    </div>
                </div>
            """)))} else null),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(if("HAC" == f.getOrderType() || "PTK" == f.getOrderType()) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<a href=""""),_display_(controllers.routes.Fetched.print(f.getId())),format.raw("""" class="btn btn-secondary" id="print_modal_button_"""),_display_(f.getId()),format.raw("""">
                    <span class="fa fa-print bl-button-icon"></span>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.print")),format.raw("""
                """),format.raw("""</a>
            """)))} else null),format.raw("""
            """),format.raw("""<a href=""""),_display_(controllers.routes.Fetched.getFetchedFile(f.getId())),format.raw("""" class="btn btn-secondary" id="download_modal_button_"""),_display_(f.getId()),format.raw("""">
                <span class="fa fa-download bl-button-icon"></span>
                """),_display_(play.api.i18n.Messages("notifications.save")),format.raw("""
            """),format.raw("""</a>
            <a href=""""),_display_(controllers.routes.Fetched.deleteFetchedFile(f.getId())),format.raw("""" class="btn btn-danger" id="delete_modal_button_"""),_display_(f.getId()),format.raw(""""
            role="button">
                <span class="fa fa-remove bl-button-icon"></span>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete")),format.raw("""
            """),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(pagingsortingtable(controllers.routes.Fetched.index_pageSize(sorting.getPageNumber(), sorting.getPageSize()), list.size())("fetchedTable", controllers.routes.Fetched.index_sort(sorting.getSortingColumn(), sorting.isSortingAscending()), sorting)(
        4 -> Seq('_noSort -> true),
        0 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.order")),
        1 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fetchTime"), '_sortAscending -> false),
        2 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.size")),
        5 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.user")),
        3 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn)
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(for((f, i) <- list.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
            """),_display_(defining(f.getError() != null && f.getError().nonEmpty) { hasError => _display_(Seq[Any](format.raw("""
                """),_display_(sortingtablerow("fetchedTable", f.getId(), null, true, false, false, Seq('role -> "button", 'rownumber -> Integer.toString(i)), sorting,
                    4 -> Seq('_label -> (if (hasError) <span class="fa fa-circle-exclamation"></span> else <span></span>), 'class -> tableCellClass(hasError), 'tooltip -> (if (hasError) HtmlFormat.escape(s"${play.api.i18n.Messages("fetched.postprocessing.error")}: ${f.getError()}") else HtmlFormat.escape(play.api.i18n.Messages("fetched.postprocessing.noErrors")))),
                    0 -> Seq('_label -> defining(if (f.getFromDate() != null && f.getToDate() != null) s"${date(f.getFromDate())}-${date(f.getToDate())}" else "") { period => bankicon(f.getBank(), true, HtmlFormat.escape(s"${controllers.Fetched.fetchTypeDescription(f, messages)}$period")) }, 'class -> tableCellClass(hasError)),
                    1 -> Seq('_label -> dateTimeSeconds(f.getFetched()), 'class -> tableCellClass(hasError)),
                    2 -> Seq('_label -> Utils.getFormattedDataSize(messages, getFileSize(f)), 'class -> tableCellClass(hasError)),
                    5 -> Seq('_label -> f.getFetcher(), 'class -> tableCellClass(hasError)),
                    3 -> Seq('_label -> f.getBank().getTenant().getName(), 'class -> tableCellClass(hasError), '_hidden -> hideTenantColumn)
                )),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  def render(list:java.util.List[de.garvovio.banking.database.vo.Fetch],sorting:SortingHandler,filterForm:Form[models.FetchFilterForm],filter:de.garvovio.banking.database.vo.FetchFilter,selectedTenant:de.garvovio.banking.database.vo.Tenant,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,filterForm,filter,selectedTenant)(request,messages)

  def f:((java.util.List[de.garvovio.banking.database.vo.Fetch],SortingHandler,Form[models.FetchFilterForm],de.garvovio.banking.database.vo.FetchFilter,de.garvovio.banking.database.vo.Tenant) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,filterForm,filter,selectedTenant) => (request,messages) => apply(list,sorting,filterForm,filter,selectedTenant)(request,messages)

  def ref: this.type = this

}
