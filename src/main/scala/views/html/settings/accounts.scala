/*
 * Renders the account settings page as HTML inside the shared main layout. The page holds a filter
 * modal, a hidden delete-preparation form, an action bar, a tenant selector, an optional
 * active-filter banner and a pageable, sortable table with one row per account. The current user
 * comes from the request's username attribute. That user decides whether the create and delete
 * buttons appear and whether the tenant column is hidden. render and f only forward to apply, so
 * callers can pass the implicit request and messages either explicitly or as a curried function.
 */
package views.html.settings

import controllers.routes
import java.lang.String
import models.SimpleTextForm
import de.garvovio.banking.api.BankingApiMessages
import controllers.Accounts.AccountType
import de.garvovio.banking.database.vo.Tenant
import scala.Predef._
import views.html.helper.form
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._

/**
 * The seven type arguments match the five explicit and two implicit parameters of apply, in that
 * order, with Html as the result type that render returns.
 */
object accounts extends play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[java.util.List[de.garvovio.banking.database.vo.Account],controllers.util.SortingHandler,play.data.Form[models.SimpleTextForm],String,de.garvovio.banking.database.vo.Tenant,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.Html] {

  import BankingApiMessages._

  /**
   * filter is the active filter text, and null means no banner is shown; selectedTenant null means
   * no tenant is picked, which is one of the cases where the tenant column can appear. request
   * supplies the CSRF token and the user, and messages supplies the locale for every label lookup.
   */
  def apply/*1.2*/(
              list: java.util.List[de.garvovio.banking.database.vo.Account],
              sorting: controllers.util.SortingHandler,
              filterForm: play.data.Form[SimpleTextForm],
              filter: String,
              selectedTenant: Tenant)(
              implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.Html = {
      // Joins the raw text fragments and nested template results into one Html value; the null
      // branches of the if expressions further down add nothing to the output.
      _display_ {

/**
 * The form helpers below, such as the filter text field, pick up this field constructor
 * implicitly, so it has to be in scope before the body is built.
 */
implicit def implicitField = views.Utils.getFormFieldConstructor(true)

// Everything after the leading blank fragments is the block passed to views.html.main, together
// with the localized title, the lead text, the Accounts menu entry and a path string.
Seq[Any](format.raw/*7.1*/("""
"""),format.raw/*12.1*/("""

"""),format.raw/*14.1*/("""

"""),format.raw/*16.1*/("""

"""),format.raw("""

"""),_display_(views.html.main(
    getString(messages.lang().locale, "GeneralMessages.accounts"),
    play.api.i18n.Messages("accounts.lead"),
    views.Menu.Accounts,
    "settings/accounts/overview") {

    // The tenant column is hidden when a tenant is selected or when the user manages at most one
    // tenant. For example, with no tenant selected and three manageable tenants the result is
    // false and the column shows; with one it hides. It is called once for the header and once for
    // each row.
    def hideTenantColumn() = selectedTenant != null || user.getManageableTenants.size() <= 1
    // Being a def, each use reads the username attribute again and calls User.getUser again;
    // nothing is cached across the checks and rows.
    def user = de.garvovio.banking.database.vo.User.getUser(request.attrs().get(play.mvc.Security.USERNAME))

    // Builds the lock icon whose title is the localized tooltip; only rows of accounts where
    // isHTDAccount() is true place it in column 6.
    def htdToolTip = {
        Html("""<span class="bl-button-icon fa fa-lock" title="""" + play.api.i18n.Messages("accounts.isHTDAccountTooltip") + """"></span>""")
    }

    // Order of the body: script include with parameters from loadJsParameters, filter modal form,
    // delete form posting to deleteQuestion with only the CSRF field, action bar, optional filter
    // banner, selection info box, then the table. The create dropdown gets one item per
    // AccountType; DOMESTIC gets the home icon and the others the globe. Header columns are
    // declared in the order 6, 0 to 5, 7, with 6 unsortable, and each row must list its cells in
    // that same order. Rows of accounts where isHTDAccount() is true get a row key with "_x"
    // appended, so id 42 becomes "42_x".
    _display_(Seq[Any](format.raw/*53.6*/("""

    """),_display_(views.html.javascript(
                   "settings/accounts.js",
                   "accounts_js",
                   args = "params" -> controllers.Accounts.loadJsParameters(messages)
    )),format.raw/*56.6*/("""


    """),format.raw("""
    """),_display_(form(routes.Accounts.indexWithFilter(true))/*58.38*/ {_display_(Seq[Any](format.raw/*58.40*/("""
        """),_display_(views.html.helper.CSRF.formField(request.asScala)),format.raw/*59.16*/("""
        """),_display_(views.html.modal(BankingApiMessages.getString(messages.lang().locale, "Filter.accounts.title"), 'id -> "filter_modal" )/*60.147*/ {_display_(Seq[Any](format.raw/*60.149*/("""
            """),format.raw/*61.13*/("""<p>"""),_display_(getString(messages.lang().locale, "GeneralMessages.accounts.filterDescription")),format.raw/*61.107*/("""</p>
            """),_display_(views.html.globalErrors(filterForm.globalErrors, messages)),format.raw/*62.60*/("""
            """),_display_(views.html.forms.text(filterForm("text"),
                'maxlength -> 255,
                '_label -> "general.filter"
            )),format.raw/*66.14*/("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(views.html.submitbutton("filter_accounts_submit", play.api.i18n.Messages("general.submit"), 'icon -> "fa-filter")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</button>
            <button type="button" class="btn btn-secondary" id="filter_reset_button">"""),_display_(getString(messages.lang().locale, "GeneralMessages.reset")),format.raw("""</button>
        """)))}),format.raw/*67.10*/("""
    """)))}),format.raw/*68.6*/("""

    """),_display_(form(
        action = routes.Accounts.deleteQuestion(),
        args = 'id -> "delete_prepare_form")
    /*71.43*/(views.html.helper.CSRF.formField(request.asScala))),format.raw/*73.6*/("""


    """),_display_(views.html.navbar('id -> "accounts_action_menu", 'class -> "bl-action-menu") /*75.97*/ {_display_(Seq[Any](format.raw/*75.99*/("""
        """),_display_(if(user.isAdminOrTenantAdmin) /*76.21*/ {_display_(Seq[Any](format.raw/*76.23*/("""
            """),_display_(/*77.14*/defining(for(accountType <- AccountType.values()) yield Seq(
                'link -> routes.Accounts.create(accountType.name()),
                '_label -> ("accounts.create."+ accountType.name().toLowerCase()),
                'icon -> (if(AccountType.DOMESTIC == accountType) "fa fa-home" else "fa fa-globe")
            )) { types =>_display_(Seq[Any](format.raw/*81.43*/("""
                """),_display_(views.html.navbarbutton(getString(messages.lang().locale, "GeneralMessages.newAccount"), "fa fa-plus", 'dropdownItems -> types)),format.raw/*82.122*/("""
            """)))}),format.raw/*83.14*/("""

            """),_display_(views.html.navbarbutton(getString(messages.lang().locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "accounts_delete", 'class -> "btn-danger")),format.raw/*85.135*/("""
        """)))} else {null} ),format.raw/*86.10*/("""

        """),_display_(views.html.navbarbutton(BankingApiMessages.getString(messages.lang().locale, "Filter.accounts.title"), "fa fa-filter", 'modal -> "filter_modal" )),format.raw/*88.142*/("""
    """)))}/*89.7*/ {_display_(Seq[Any](format.raw("""
        """),_display_(defining(user.getVisibleTenantsSorted().map(t => (t.getName, routes.Accounts.index_tenant(t.getId)))) { tenants =>_display_(Seq[Any](format.raw("""
            """),_display_(views.html.tenantSelectButton(selectedTenant, routes.Accounts.index_tenant(null), tenants.toSeq)),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw/*91.5*/("""

    """),_display_(if(filter != null)/*93.37*/{_display_(Seq[Any](format.raw/*93.38*/("""
        """),_display_(views.html.activefilter(filter, routes.Accounts.indexWithFilter(false))),format.raw/*94.95*/("""
    """)))} else {null} ),format.raw/*95.6*/("""
    """),format.raw/*96.5*/("""<div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(views.html.pagingsortingtable(
            routes.Accounts.indexWithPage(sorting.getPageNumber(), sorting.getPageSize()),
            list.size(),
            '_labelprefix -> "general.pagingPrefix",
            '_labelsuffix -> play.api.i18n.Messages("cm.pagingSuffix", sorting.getTotalCount()))(
            "accountsTable",
            routes.Accounts.indexSort(sorting.getSortingColumn(), sorting.isSortingAscending()),
            sorting,
            user.isAdminOrTenantAdmin())(
            (6, Seq('_noSort -> true)),
            (0, Seq('_label -> getString(messages.lang().locale, "GeneralMessages.bank"))),
            (1, Seq('_label -> getString(messages.lang().locale, "GeneralMessages.name"))),
            (2, Seq('_label -> getString(messages.lang().locale, "GeneralMessages.description"), 'class -> "d-none d-lg-table-cell")),
            (3, Seq('_label -> getString(messages.lang().locale, "GeneralMessages.accountNumberIban"), 'class -> "d-none d-sm-table-cell")),
            (4, Seq('_label -> getString(messages.lang().locale, "GeneralMessages.bankCodeBic"), 'class -> "d-none d-md-table-cell")),
            (5, Seq('_label -> getString(messages.lang().locale, "GeneralMessages.currency"), 'class -> "d-none d-md-table-cell")),
            (7, Seq('_label -> getString(messages.lang().locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn()))
    ) {_display_(Seq[Any](format.raw/*116.10*/("""
        """),_display_(for(a <- list) yield /*117.36*/{_display_(Seq[Any](format.raw/*38.10*/("""
            """),_display_(views.html.sortingtablerow(
                "accountsTable",
                if(a.isHTDAccount()) a.getId + "_x" else a.getId,
                routes.Accounts.view(a.getId, controllers.Accounts.EditContext.ACCOUNT_LIST.name()),
                user.isAdminOrTenantAdmin,
                sorting = sorting,
                columns = (6, Seq('_label -> (if(a.isHTDAccount()) htdToolTip else ""))),
                (0, Seq('_label -> views.html.bankiconandname(a.getBank()))),
                (1, Seq('_label -> a.getName())),
                (2, Seq('_label -> a.getDescription(), 'class -> "d-none d-lg-table-cell")),
                (3, Seq('_label -> controllers.Accounts.getAccountNumber(a), 'class -> "d-none d-sm-table-cell")),
                (4, Seq('_label -> controllers.Accounts.getBankCode(a), 'class -> "d-none d-md-table-cell")),
                (5, Seq('_label -> a.getCurrency(), 'class -> "d-none d-md-table-cell")),
                (7, Seq('_label -> a.getBank().getTenant().getName(), '_hidden -> hideTenantColumn()))
                )),format.raw/*51.18*/("""
        """)))}),format.raw/*117.61*/("""
    """)))}),format.raw/*118.6*/("""
""")))}),format.raw("""
"""))
      }
  }

  // Same as apply but with the implicit request and messages passed as ordinary arguments, in the
  // order of the Template7 type parameters.
  def render(
    list: java.util.List[de.garvovio.banking.database.vo.Account],
    sorting: controllers.util.SortingHandler,
    filterForm: play.data.Form[SimpleTextForm],
    filter: String,
    selectedTenant: Tenant,
    request: play.mvc.Http.Request,
    messages: play.i18n.Messages): play.twirl.api.Html = apply(list, sorting, filterForm, filter, selectedTenant)(request,messages)

  // Curried form of apply: the first call takes the five page arguments, and the returned function
  // takes request and messages and then renders.
  def f:((java.util.List[de.garvovio.banking.database.vo.Account],controllers.util.SortingHandler,play.data.Form[SimpleTextForm],String,Tenant) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.Html) = (list,sorting,filterForm,filter,selectedTenant) => (request,messages) => apply(list,sorting,filterForm,filter,selectedTenant)(request,messages)

  // Returns this template object itself, typed as its own singleton type.
  def ref: this.type = this

}
