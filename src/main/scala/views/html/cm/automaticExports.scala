package views.html.cm

import controllers.AutomaticExports._
import views.html._
import views.html.helper.form
import de.garvovio.banking.api.BankingApiMessages.getString
import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.database.vo._
import java.util.List
import play.i18n.Messages
import play.mvc.Http
import play.core.j.PlayMagicForJava._
import play.twirl.api.{Format, Html}
import play.twirl.api.TwirlFeatureImports._
import controllers.Setup

object automaticExports extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[List[AutomaticExport],SortingHandler,Tenant,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  private def user(implicit request: Http.Request) = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

  // the directory column is hidden when a global export path is configured
  private def hideDirectoryColumn: Boolean = Setup.AUTOMATIC_EXPORT_PATH != null && Setup.AUTOMATIC_EXPORT_PATH.nonEmpty

  // the tenant column is only shown when the user sees several tenants and none is selected
  private def hideTenantColumn(tenant: Tenant)(implicit request: Http.Request) = user.getVisibleTenants.size() <= 1 || tenant != null

  private def rowHtml(sort: SortingHandler, tenant: Tenant)(e : AutomaticExport)(implicit messages: Messages, request: Http.Request) = {
    _display_(Seq[Any](format.raw("\n            "),
    _display_(sortingtablerow("autexportsTable", e.getId, routes.AutomaticExports.edit(e.getId))(sort)(
      0 -> Seq('_label -> {if (e.isActivated) {<span class="fa fa-check" aria-hidden="true"></span>} else {<span class="fa fa-minus" aria-hidden="true"></span>}}),
      1 -> Seq('_label -> e.getName),
      2 -> Seq('_label -> getName(messages, e.getType)),
      3 -> Seq('_label -> (if (e.getConversion!=null) e.getConversion.getName else {if (e.isConvertToPdf) getString(messages.lang.locale, "GeneralMessages.pdfConversion") else getString(messages.lang.locale, "GeneralMessages.noConversion")})),
      4 -> Seq('_label -> e.getDirectory, '_hidden -> hideDirectoryColumn),
      5 -> Seq('_label -> e.getTenant.getName, '_hidden -> hideTenantColumn(tenant))
    )),
    format.raw("\n        ")))
  }

  def apply(list: List[AutomaticExport], sort: SortingHandler, tenant: Tenant)(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_(Seq[Any](format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
    _display_(main(getString(messages.lang.locale,"GeneralMessages.automaticExports"),
          play.api.i18n.Messages("autexports.lead"),
          views.Menu.AutExports,
          "statements/automatic-exports") {
      _display_(Seq[Any](
        format.raw("\n\n    "),
        _display_(javascript("cm/automaticExports.js", "autexports_js", "params" -> loadJsParametersOverview(messages))),
        format.raw("\n\n    "),
        _display_(form(routes.AutomaticExports.activate(true), 'id -> "activate_form")(helper.CSRF.formField)),
        format.raw("\n    "),
        _display_(form(routes.AutomaticExports.activate(false), 'id -> "deactivate_form")(helper.CSRF.formField)),
        format.raw("\n    "),
        _display_(form(routes.AutomaticExports.filesByID(), 'id -> "filesbyid_form")(helper.CSRF.formField)),
        format.raw("\n\n    "),
        _display_(navbar('id -> "autexports_action_menu", 'class -> "bl-action-menu")(
          _display_(Seq[Any](format.raw("\n        "),
          _display_(navbarbutton(getString(messages.lang.locale, "GeneralMessages.newAutomaticExport"), "fa fa-plus", 'link -> routes.AutomaticExports.newAutExport)),
          format.raw("\n        "),
          _display_(navbarbutton("autexports.files.header", "fa fa-file", 'id -> "automatic_export_filesbyid_button")),
          format.raw("\n        "),
          _display_(navbarbutton("general.more", "fa fa-ellipsis",
                        'dropdownItems -> Array(
                          Seq('_label -> getString(messages.lang.locale, "GeneralMessages.activate"), 'icon -> "fa fa-check", 'id-> "activate", 'linkId -> "automatic_export_activate_button"),
                          Seq('_label -> getString(messages.lang.locale, "GeneralMessages.deactivate"), 'icon -> "fa fa-minus", 'id-> "deactivate", 'linkId -> "automatic_export_deactivate_button"),
                          Seq('_label -> getString(messages.lang.locale, "GeneralMessages.delete"), 'icon -> "fa fa-remove", 'modal -> "delete-modal", 'id -> "delete", 'linkId -> "automatic_export_delete_button", 'class -> "btn-danger dropdown-item")
                        )
          )),
          format.raw("\n    ")))
        )(
          _display_(Seq[Any](format.raw("\n        "),
          _display_(defining(user.getVisibleTenantsSorted.map(t => t.getName -> routes.AutomaticExports.index_tenant(t.getId))) { tenants =>
            _display_(Seq[Any](format.raw("\n            "),
            _display_(tenantSelectButton(tenant, routes.AutomaticExports.index_tenant(), tenants.toSeq)),
            format.raw("\n        ")))
          }),
          format.raw("\n    ")))
        )),
        format.raw("\n\n    "),
        _display_(modal(getString(messages.lang.locale,"GeneralMessages.deleteAutomaticExportsTitle", 2), 'id -> "delete-modal")(Html(play.api.i18n.Messages("autexports.delete.label")))(
          _display_(Seq[Any](format.raw("\n        "),
          _display_(form(routes.AutomaticExports.delete(), 'id -> "delete_form") {
            _display_(Seq[Any](format.raw("\n            "),
            _display_(helper.CSRF.formField),
            format.raw("\n            "),
            _display_(submitbutton("delete_autexport_submit", getString(messages.lang.locale,"GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),
            format.raw("\n            "),
            format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">\n                "),
            _display_(play.api.i18n.Messages("general.abort")),
            format.raw("\n            "),
            format.raw("</button>\n        ")))
          }),
          format.raw("\n    ")))
        )),
        format.raw("\n    "),
        format.raw("<div class=\"alert alert-info\" role=\"alert\" id=\"selection_info\"></div>\n\n    "),
        _display_(pagingsortingtable(routes.AutomaticExports.index_pageSize(sort.getPageNumber, sort.getPageSize), list.size)("autexportsTable", routes.AutomaticExports.index_sort(sort.getSortingColumn, sort.isSortingAscending), sort)(
          0 -> Seq('_label -> getString(messages.lang.locale,"GeneralMessages.activated"), '_sortAscending -> false),
          1 -> Seq('_label -> getString(messages.lang.locale,"GeneralMessages.name")),
          2 -> Seq('_label -> getString(messages.lang.locale,"GeneralMessages.fileType")),
          3 -> Seq('_label -> getString(messages.lang.locale,"GeneralMessages.conversion")),
          4 -> Seq('_label -> getString(messages.lang.locale,"GeneralMessages.directory"), '_hidden -> hideDirectoryColumn),
          5 -> Seq('_label -> getString(messages.lang.locale,"GeneralMessages.tenant"), '_hidden -> hideTenantColumn(tenant))
        )(
          _display_(Seq[Any](format.raw("\n        "),
          _display_(list.map { e => rowHtml(sort, tenant)(e) }),
          format.raw("\n    ")))
        )),
        format.raw("\n")))
    }),
    format.raw("\n")))
  }

  def render(list:List[AutomaticExport],sort:SortingHandler,tenant:Tenant,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sort,tenant)(request,messages)

  def f:((List[AutomaticExport],SortingHandler,Tenant) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sort,tenant) => (request,messages) => apply(list,sort,tenant)(request,messages)

  def ref: this.type = this

}
