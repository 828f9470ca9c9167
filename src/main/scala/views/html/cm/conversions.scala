/*
 * Renders the HTML page that lists conversions for the signed-in user, one page at a time. The
 * template takes the page's conversions, a tenant-select form, the sorting state and an optional
 * selected tenant, and receives the request and messages implicitly. apply places the content
 * inside the main layout under the conversions menu entry. That content is a duplicate form with a
 * tenant-choosing modal, a delete form holding only a CSRF field, an action menu, a tenant filter
 * and a paged, sortable table. The current user is looked up from the request each time it is
 * needed, and render and f only reshape arguments before calling apply.
 */
package views.html.cm

import controllers.util.SortingHandler
import models.TenantSelectForm
import de.garvovio.banking.api._
import de.garvovio.banking.database.vo.{Conversion, Tenant, User}
import de.garvovio.banking.mt940.api.ConversionHelper
import views.Menu
import views.html._
import views.html.helper.CSRF
import play.data.Form
import play.mvc.Security
import play.mvc.Http.Request
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.twirl.api.TwirlFeatureImports._

/**
 * Implements the six-argument template interface with the four page values first and then Request
 * and Messages, which apply takes as its implicit second parameter list. The HtmlFormat output
 * escapes interpolated values, while format.raw pieces pass through unchanged.
 */
object conversions extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[java.util.List[Conversion], play.data.Form[TenantSelectForm], SortingHandler, Tenant, Request, play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Resolves the User named by the request's Security.USERNAME attribute. Nothing is cached, so
   * each use does a fresh lookup: the script parameters, the default-conversions check, the tenant
   * list and each tenant-column decision.
   */
  private def user(implicit request:Request): User = User.getUser(request.attrs().get(Security.USERNAME))
  /**
   * Hides the tenant column when a tenant is already selected or the user manages at most one
   * tenant. For example, with no selected tenant and 3 manageable tenants the result is false, so
   * the column is shown. With 1 manageable tenant, or with any selected tenant, it is true.
   * Because `||` short-circuits, a selected tenant skips the user lookup.
   */
  private def hideTenantColumn(selectedTenant: Tenant, request:Request): Boolean = (selectedTenant ne null) || user(request).getManageableTenants.size <= 1

  /*
   * Conversions listing
   *
   * @param List of conversion to display (one page)
   * @param HandlingSorting Record
   */
  def apply/*1.2*/(list: java.util.List[Conversion], tenantSelectForm: Form[TenantSelectForm], sorting: SortingHandler, selectedTenant: Tenant)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Builds the page as one sequence of fragments inside main. The action menu's
    // default-conversions button gets the class "btn-secondary disabled" when ConversionHelper
    // reports that defaults exist for the user's tenants. Otherwise that class is null. The header
    // cell and each row call hideTenantColumn with the same arguments, so the header and the cells
    // are hidden together.
    _display_ {
      {


// Each conversion in list becomes one sortingtablerow that links to its edit route. Its type label
// is looked up under "GeneralMessages.conversion.type." plus the type id, and the tenant cell
// shows c.getTenant.getName. The table receives list.size as the row count, while the paging
// suffix shows sorting.getTotalCount, so the suffix can exceed the rows shown. An empty list
// yields only the header. Sort links are built from the current sorting column and direction.
Seq[Any](format.raw/*6.49*/("""
"""),format.raw("""

"""),format.raw/*10.1*/("""

"""),_display_(/*12.2*/main(play.api.i18n.Messages("conversions.header"), play.api.i18n.Messages("conversions.lead"), Menu.Conversions, "statements/conversions")/*12.140*/ {_display_(Seq[Any](format.raw/*12.142*/("""

    """),_display_(/*14.6*/javascript("cm/conversions.js", "conversions_js", args = "params" -> controllers.Conversions.loadJsParameters(user(request).getVisibleTenants().size()))),format.raw/*14.140*/("""

    """),_display_(/*17.6*/helper/*17.16*/.form(action = controllers.routes.Conversions.duplicate(), Symbol("id") -> "conversions_duplicate_form")/*17.120*/ {_display_(Seq[Any](format.raw/*17.122*/("""
        """),_display_(/*18.10*/CSRF/*18.14*/.formField),format.raw/*18.23*/("""
        """),_display_(/*19.10*/_root_.views.html.modal("tenants.select.title", Symbol("id") -> "conversions_duplicate_modal")/*19.109*/ {_display_(Seq[Any](format.raw/*19.111*/("""
            """),format.raw/*20.13*/("""<p>"""),_display_(/*20.17*/play/*20.21*/.api.i18n.Messages("conversions.selecttenant.info")),format.raw/*20.72*/("""</p>
            """),_display_(/*21.14*/_root_.views.html.tenantSelect(tenantSelectForm("tenantId"), true)(List(Symbol("id") -> "conversions_duplicate_tenant_select"))),format.raw/*21.137*/("""
        """)))}/*22.11*/ {_display_(Seq[Any](format.raw/*22.13*/("""
            """),_display_(/*23.14*/_root_.views.html.submitbutton("duplicate_conversions_submit", play.api.i18n.Messages("general.duplicate"), Symbol("icon") -> "fa-clone")),format.raw/*23.148*/("""
            """),format.raw/*24.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*24.87*/play/*24.91*/.api.i18n.Messages("general.abort")),format.raw/*24.126*/("""</button>
        """)))}),format.raw/*25.10*/("""
    """)))}),format.raw/*26.6*/("""
    """),_display_(/*29.6*/helper/*29.16*/.form(action = controllers.routes.Conversions.askDelete(), Symbol("id") -> "conversions_delete_form")(CSRF.formField)),format.raw/*31.6*/("""

    """),_display_(/*34.6*/navbar(Symbol("id") -> "conversions_action_menu", Symbol("class") -> "bl-action-menu")/*34.90*/ {_display_(Seq[Any](format.raw/*34.92*/("""
        """),_display_(/*36.10*/navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.newConversion"), "fa fa-plus", Symbol("link") -> controllers.routes.Conversions.newConversion())),format.raw/*36.196*/("""
        """),_display_(/*37.10*/navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.createDefaultConversions"), "fa fa-bookmark", Symbol("id") -> "default_conversions_button", Symbol("link") -> controllers.routes.Conversions.defaultConversions(), Symbol("class") -> { if(ConversionHelper.defaultConversionsExist(user(request).getTenants(), false)) "btn-secondary disabled" else null })),format.raw/*37.372*/("""
        """),_display_(/*38.10*/navbarbutton("general.more", "fa fa-ellipsis", Symbol("dropdownItems") -> Array[Seq[(Symbol, Any)]](
            List(
                Symbol("_label") -> "general.import",
                Symbol("icon") -> "fa fa-file-import",
                Symbol("id") -> "import_button",
                Symbol("link") -> controllers.routes.Conversions.importConversion()
            ),
            List(
                Symbol("_label") -> "general.save",
                Symbol("icon") -> "fa fa-download",
                Symbol("id") -> "export_button",
                Symbol("linkId") -> "export_link",
                Symbol("link") -> "",
                Symbol("data") -> List(
                    "linktemplate" -> controllers.routes.Conversions.exportConversions("999")
                )
            ),
            List(
                Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"),
                Symbol("icon") -> "fa fa-remove",
                Symbol("id") -> "delete_button",
                Symbol("linkId") -> "delete_button_link",
                Symbol("class") -> "btn-danger dropdown-item"
            ),
            List(
                Symbol("_label") -> "general.duplicate",
                Symbol("icon") -> "fa fa-clone",
                Symbol("id") -> "duplicate_button",
                Symbol("linkId") -> "duplicate_button_link"
            )
        ))),format.raw/*74.10*/("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(defining(user(request).getVisibleTenantsSorted.map(t => t.getName -> controllers.routes.Conversions.index_Tenant(t.getId))) {tenants =>_display_(Seq[Any](format.raw("""
            """),_display_(tenantSelectButton(selectedTenant, controllers.routes.Conversions.index_Tenant(), tenants.toSeq)),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(pagingsortingtable(controllers.routes.Conversions.index_pageSize(sorting.getPageNumber, sorting.getPageSize), list.size, Symbol("_labelprefix") -> "general.pagingPrefix", Symbol("_labelsuffix") -> play.api.i18n.Messages("general.pagingSuffix", sorting.getTotalCount))("conversionsTable", controllers.routes.Conversions.index_sort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
            0 -> List(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name")),
            1 -> List(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.type")),
            2 -> List(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.tenant"), Symbol("_hidden") -> hideTenantColumn(selectedTenant, request))
        ) {_display_(Seq[Any](format.raw("""
        """),_display_(list.map { c =>_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("conversionsTable", c.getId, controllers.routes.Conversions.edit(c.getId), sorting = sorting)(
                0 -> List(Symbol("_label") -> c.getName),
                1 -> List(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.conversion.type." + c.getType.getId)),
                2 -> List(Symbol("_label") -> c.getTenant.getName, Symbol("_hidden") -> hideTenantColumn(selectedTenant, request))
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw/*110.2*/("""
"""))
      }
    }
  }

  // Takes all six values in one flat parameter list and passes them on to apply, with the request
  // and messages given explicitly to its implicit list.
  def render(list:java.util.List[Conversion],tenantSelectForm:Form[TenantSelectForm],sorting:SortingHandler,selectedTenant:Tenant,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,tenantSelectForm,sorting,selectedTenant)(request,messages)

  // Exposes apply as a curried function value: the first call takes the four page values and
  // returns a function that needs the request and messages before it renders.
  def f:((java.util.List[Conversion],Form[TenantSelectForm],SortingHandler,Tenant) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,tenantSelectForm,sorting,selectedTenant) => (request,messages) => apply(list,tenantSelectForm,sorting,selectedTenant)(request,messages)

  // Returns this same singleton object, with its precise singleton type.
  def ref: this.type = this

}
