/*
 * Renders the tenant settings page as HTML inside the shared main layout. The page holds a filter
 * modal, admin-only modals for adding and importing tenants, hidden export forms, an action menu,
 * a notice for an active filter, and a paged, sortable table with one row per tenant. `apply`
 * builds the whole page from the tenant list, sorting state, filter form and filter text, plus the
 * request and messages; `render` and `f` only forward to `apply`. Local helpers look up the
 * operating user and their preferences, which decide which controls appear. Per-row helpers
 * compute each tenant's user count, limit and customer id, and several cells and buttons depend on
 * whether the branding ties tenants to banks.
 */
package views.html.settings

import controllers.Tenants
import controllers.branding.Branding
import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.garvovio.banking.database.vo.{BankSettings, Preference, Tenant, User}
import de.garvovio.banking.preferences.PreferenceConstants
import models.{SimpleTextForm, TenantForm}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format}
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html._
import views.html.forms._

/**
 * Implements the seven-argument template interface: five page arguments plus the request and
 * messages, in the same order that `render` and `f` accept them.
 */
object tenants extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[java.util.List[Tenant],SortingHandler,Form[SimpleTextForm],String,Boolean,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * `filter` decides the active-filter notice: null hides it, and any other text is shown with a
   * link to `routes.Tenants.filter(false)`. The filter modal reads `filterForm`'s global errors
   * and its "text" field, so rendering needs a real form even though the parameter defaults to
   * null. `openNewTenant` only reaches the page script through `Tenants.loadJsParameters`.
   */
  def apply(list: java.util.List[Tenant], sorting: SortingHandler, filterForm: Form[SimpleTextForm] = null, filter: String = null, openNewTenant: Boolean)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The `helper._` import brings Play's form helpers, such as `form` and `CSRF`, into scope for
    // the whole body.
    _display_ {import helper._

/**
 * Passes the negation of the branding's bank flag as the boolean argument. For example, with
 * bank-linked tenants the call becomes `getNonLocalUserCountForTenant(tenant, false)`. This value
 * fills the table's column key 2.
 */
def userCount(tenant: Tenant):Int = {if(Utils.getBranding.doTenantsWithBank()) User.getNonLocalUserCountForTenant(tenant, false) else User.getNonLocalUserCountForTenant(tenant, true);}

/**
 * Looks up the user again on every call, by the username stored in the request attributes. The
 * admin checks and each table row call it, so one page render runs this lookup many times.
 */
def operatingUser()= {User.getUser(request.attrs.get(Security.USERNAME))}

/**
 * Creates a new preference store for the BANKING application and the operating user on each call.
 * The `ALLOW_TENANT_CREATION` flag it returns gates the second add-tenant modal, the new-tenant
 * button and the delete button.
 */
def preferences() = {new DatabasePreferenceStore(Preference.ApplicationId.BANKING, operatingUser())}

/**
 * A tenant with no user count shows the localized "GeneralMessages.unlimited" text; otherwise the
 * stored count is shown unchanged. For example, null gives the "unlimited" text and 5 gives 5.
 */
def userLimit(tenant: Tenant) = {defining(tenant.getUserCount) { limit => if(limit != null) limit else BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.unlimited") }}
/**
 * Returns null whenever the branding does not tie tenants to banks, and `customerId` relies on
 * that null to show an empty cell.
 */
def bankForTenant(tenant: Tenant):BankSettings = {if(Utils.getBranding.doTenantsWithBank()) TenantForm.getBankForTenant(tenant) else null;}
/**
 * Gives the bank's customer id, or "" when `bankForTenant` returned null, so the customer-id
 * column stays blank for tenants without a bank.
 */
def customerId(tenant: Tenant) = {defining(bankForTenant(tenant)) { bank => if(bank != null) bank.getCustomerId else "" }}

// In the admin block, the first add-tenant modal (null, true, true) shows for every admin. The
// second (null, false, true) and the delete button also need the `ALLOW_TENANT_CREATION`
// preference. The import button needs both bank-linked branding and a non-null Excel source, while
// the import modal checks only the Excel source. In the table, the header and every row use the
// same numeric keys, 0 to 4, so each cell matches its heading. Only key 0, the name, can be
// sorted; the others carry `_noSort`.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(Messages("tenants.title"), Messages("tenants.lead"), Menu.Tenants, "settings/tenants") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("settings/tenants.js", "tenants_js")("params" -> Tenants.loadJsParameters(openNewTenant))),format.raw("""
    """),format.raw("""
    """),_display_(form(routes.Tenants.filter(true)) {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField(request.asScala)),format.raw("""
        """),_display_(modal(BankingApiMessages.getString(messages.lang().locale,"Filter.tenants.title"), 'id -> "filter_modal") {_display_(Seq[Any](format.raw("""
            """),format.raw("""<p>"""),_display_(Messages("tenants.filter.info")),format.raw("""</p>
            """),_display_(globalErrors(filterForm.globalErrors(), messages)),format.raw("""
            """),_display_(text(filterForm("text"), 'maxlength -> 255, '_label -> Messages("general.filter"))),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("apply_filter", Messages("general.submit"), 'icon -> "fa-filter")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(Messages("general.abort")),format.raw("""
            """),format.raw("""</button>
            <button type="button" class="btn btn-secondary" id="tenants_filter_reset_button">
            """),_display_(BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.reset")),format.raw("""
            """),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(operatingUser().isAdmin) {_display_(Seq[Any](format.raw("""
        """),_display_(javascript("settings/tenantsaddmodal.js", "tenantsaddmodal_js")("newlink" -> routes.Tenants.newTenantModal("NAME", 999, "CUSTOMERID").toString)),format.raw("""
        """),format.raw("""
        """),_display_(tenantsaddmodal(null, true, true)),format.raw("""
        """),_display_(if(Branding.getBranding.getTenantFromExcel != null) {_display_(Seq[Any](format.raw("""
            """),_display_(tenantsimportmodal()),format.raw("""
        """)))}),format.raw("""
        """),_display_(if(preferences().getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION)) {_display_(Seq[Any](format.raw("""
            """),format.raw("""
            """),_display_(tenantsaddmodal(null, false, true)),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
    """),_display_(form(routes.Tenants.exportCustomer(),'id -> "export_customer_form")(CSRF.formField(request.asScala))),format.raw("""
    """),_display_(form(routes.Tenants.exportUser(),'id -> "export_user_form")(CSRF.formField(request.asScala))),format.raw("""

    """),_display_(navbar('id->"tenants_action_menu", 'class->"bl-action-menu") {_display_(Seq[Any](format.raw("""

        """),_display_(if(operatingUser().isAdmin) {_display_(Seq[Any](format.raw("""
            """),_display_(if(preferences().getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION)) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton("tenants.new", "fa fa-plus bl-action-menu-icon", 'id -> "actions_menu_new_tenant", 'linkId -> "actions_menu_new_tenant_link", 'modal -> "new_tenant_prepare_question_modal")),format.raw("""
            """)))}),format.raw("""
            """),_display_(navbarbutton("tenants.edit", "fa fa-paste bl-action-menu-icon", 'id -> "actions_menu_edit_tenant", 'class -> "btn-secondary disabled disabled-menu-item", 'data -> Seq("link" -> routes.Tenants.editTenantModal(777, "NAME", 999, true), "link-temp" -> routes.Tenants.editTenantModal(777, "NAME", 999, true)), 'linkId -> "actions_menu_edit_tenant_link", 'modal -> "edit_tenant_prepare_question_modal")),format.raw("""
        """)))}),format.raw("""
        """),_display_(if(preferences().getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION) && operatingUser().isAdmin) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'link -> routes.Tenants.prepareDeleteTenant(999), 'class -> "btn-danger disabled disabled-menu-item", 'data -> Seq("link" -> routes.Tenants.prepareDeleteTenant(999)))),format.raw("""
        """)))}),format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale,"Filter.tenants.title"), "fa fa-filter", 'id -> "filter_button", 'modal -> "filter_modal")),format.raw("""
        """),_display_(if(Branding.getBranding.doTenantsWithBank()) {_display_(Seq[Any](format.raw("""
            """),_display_(if(Branding.getBranding.getTenantFromExcel != null){_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton("tenants.importCustomer", "fa fa-file", 'id -> "import_customer", 'modal -> "new_tenant_import_modal")),format.raw("""
            """)))}),format.raw("""
            """),_display_(navbarbutton("tenants.exportCustomers", "fa fa-file", 'id -> "export_customer")),format.raw("""
            """),_display_(navbarbutton("tenants.exportUser", "fa fa-file", 'id -> "export_user")),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(filter != null){_display_(Seq[Any](format.raw("""
        """),_display_(activefilter(filter, routes.Tenants.filter(false))),format.raw("""
    """)))}),format.raw("""

    """),_display_(pagingsortingtable(routes.Tenants.indexPageSize(sorting.getPageNumber(), sorting.getPageSize), list.size())("tenantsTable", routes.Tenants.indexSort(sorting.getSortingColumn(), sorting.isSortingAscending()), sorting, operatingUser().isAdmin)(
            0 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.name")),
            3 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.customerID"), '_noSort -> true),
            2 -> Seq('_label -> "tenants.userCount", '_noSort -> true),
            1 -> Seq('_label -> "tenants.maxUserCount", '_noSort -> true),
            4 -> Seq('_label -> "tenants.activeFetchPlans", '_noSort -> true)) {_display_(Seq[Any](format.raw("""
        """),_display_(for( t <- list) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("tenantsTable", t.getId(), routes.Tenants.editTenant(t.getId()), operatingUser().isAdmin, sorting = sorting)(
                0 -> Seq('_label -> t.getName),
                3 -> Seq('_label -> customerId(t)),
                2 -> Seq('_label -> userCount(t)),
                1 -> Seq('_label -> userLimit(t)),
                4 -> Seq('_label -> Tenants.getNumberOfFetchingPlans(t)))),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  // Positional entry point of the template interface. Every argument is passed explicitly, so the
  // defaults on `apply` never apply here.
  def render(list:java.util.List[Tenant],sorting:SortingHandler,filterForm:Form[SimpleTextForm],filter:String,openNewTenant:Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,filterForm,filter,openNewTenant)(request,messages)

  // The same rendering as a curried function: page arguments first, then the request and messages,
  // ending in `apply`.
  def f:((java.util.List[Tenant],SortingHandler,Form[SimpleTextForm],String,Boolean) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,filterForm,filter,openNewTenant) => (request,messages) => apply(list,sorting,filterForm,filter,openNewTenant)(request,messages)

  // Returns this template object itself, typed as its singleton type.
  def ref: this.type = this

}
