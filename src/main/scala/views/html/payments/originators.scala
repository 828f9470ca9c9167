/*
 * Renders the payment originators list page as HTML inside the shared main layout, with the page
 * script included. The current user, looked up from the request, decides whether originator
 * recording is allowed and whether the tenant column is shown. When recording is allowed, the page
 * adds the originator modals, an action bar (new-originator dropdown, delete, duplicate) and a
 * tenant selector. A paged, sortable table then lists one row per originator. render and f give
 * other ways to call apply with the same six inputs.
 */
package views.html.payments

import java.util.List

import de.garvovio.banking.api.BankingApiMessages
import models.TenantSelectForm
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.twirl.api.{BaseScalaTemplate, Format}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.html.{javascript, main, navbar, navbarbutton, pagingsortingtable, sortingtablerow, tenantSelectButton}
import views.html.helper.FieldConstructor

/**
 * The six type parameters are the four page arguments plus request and messages, in that order;
 * the result is appendable HTML.
 */
object originators extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[List[de.garvovio.banking.database.vo.PaymentOriginator],Form[TenantSelectForm],controllers.util.SortingHandler,de.garvovio.banking.database.vo.Tenant,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The implicit request is needed to find the user; the implicit messages supply the locale for
   * every label and for the payment type names.
   */
  def apply/*1.2*/(list: List[de.garvovio.banking.database.vo.PaymentOriginator], tenantSelectForm: Form[TenantSelectForm], sorting: controllers.util.SortingHandler, tenant: de.garvovio.banking.database.vo.Tenant)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Because this is a def, every use calls User.getUser again with the username attribute stored on
 * the request. It is used for the preference, the script parameters, the tenant list and the
 * column rule.
 */
def user: de.garvovio.banking.database.vo.User = {de.garvovio.banking.database.vo.User.getUser(request.attrs.get(play.mvc.Security.USERNAME))}

/**
 * Builds a new preference store for the payments application and this user on each use. Both the
 * script parameters and the check that adds the action bar read it.
 */
def allowOriginatorRecording = new de.garvovio.banking.api.DatabasePreferenceStore(de.garvovio.banking.database.vo.Preference.ApplicationId.PAYMENTS, user).getBoolean(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING)

/**
 * Marked implicit so that form helpers rendered in this body pick up this field constructor
 * without it being passed by hand.
 */
implicit def implicitField: FieldConstructor = views.Utils.getFormFieldConstructor(true)

/**
 * Example: with no tenant given and a user with three tenants this is false, so the tenant column
 * shows. If a tenant is given, or the user has exactly one tenant, the column is hidden. The
 * header and every row read this same value.
 */
def hideMandateColumn = tenant != null || user.getTenants.size == 1

// Columns are keyed 0 name, 1 payment type, 3 default account, 2 tenant. Each row must use the
// same keys as the header. Only the default account column turns off sorting. When recording is
// not allowed, the else branch yields null, so no modals or action bar appear.
Seq[Any](format.raw/*1.293*/("""
"""),format.raw/*2.1*/("""

"""),format.raw/*7.2*/("""

"""),format.raw/*11.2*/("""

"""),format.raw/*20.2*/("""

"""),_display_(/*22.2*/main(Messages("originators"), Messages("originators.lead"), Menu.Originators, "payments/originators")/*22.145*/ {_display_(Seq[Any](format.raw/*22.147*/("""

    """),_display_(/*24.6*/javascript("payments/originators.js", "originators_js", "params" -> controllers.Originators.loadJsParameters(messages, allowOriginatorRecording, user.getTenants.size()))),format.raw/*24.204*/("""

    """),_display_(/*26.6*/if(allowOriginatorRecording)/*26.34*/ {_display_(Seq[Any](format.raw/*26.36*/("""
        """),_display_(/*27.10*/originatormodals(tenantSelectForm, null)),format.raw/*27.50*/("""

        """),_display_(/*29.10*/navbar(Seq('id -> "originators_action_menu", 'class -> "bl-action-menu"), {_display_(Seq[Any](format.raw/*29.85*/("""
            """),_display_(/*30.14*/navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newOriginator"), "fa fa-plus", Seq(
                'dropdownItems -> (for((originatorType, name) <- PaymentUtils.getOriginatorTypes(messages)) yield {
                    // Makes one dropdown entry per originator type, each with its name, its icon
                    // and a create link for that type; the toArray result is what the navbarbutton
                    // entry is given.
                    Seq('_label -> name, 'icon -> PaymentUtils.getPaymentTypeIcon(originatorType), 'link -> controllers.routes.Originators.create(originatorType))}).toArray
            ): _*)),
            format.raw/*33.27*/("""

            """),_display_(/*35.14*/navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), "fa fa-remove", Seq('id -> "actions_menu_delete", 'modal -> "delete_prepare_question_modal", 'class -> "btn-danger disabled disabled-menu-item"): _*)),format.raw/*35.177*/("""

            """),_display_(/*37.14*/navbarbutton("general.duplicate", "fa fa-clone", Seq('id -> "actions_menu_duplicate", 'class -> "btn-secondary disabled disabled-menu-item"): _*)),format.raw/*37.157*/("""
        """)))}, {_display_(Seq[Any](format.raw/*38.12*/("""
            """),_display_(/*40.10*/defining(user.getTenants map { t => t.getName -> controllers.routes.Originators.indexWithTenant(t.getId)}) { tenants =>_display_(Seq[Any](format.raw/*40.199*/("""
                """),_display_(/*41.18*/tenantSelectButton(tenant, controllers.routes.Originators.indexWithTenant(null), tenants.toSeq)),format.raw/*41.112*/("""
            """)))}),format.raw/*42.14*/("""
        """)))})),format.raw/*43.10*/("""
    """)))} else {null} ),format.raw/*44.6*/("""

    """),_display_(/*46.6*/pagingsortingtable(controllers.routes.Originators.indexWithPage(sorting.getPageNumber, sorting.getPageSize),
        list.size,
        '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> Messages("originators.pagenumber.end", sorting.getTotalCount))(
        "originatorsTable",
        controllers.routes.Originators.indexSort(sorting.getSortingColumn, sorting.isSortingAscending),
        sorting)(
        0 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name")),
        1 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentType")),
        3 -> Seq('_label -> "originators.defaultaccount", '_noSort -> true),
        2 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.tenant"), '_hidden -> hideMandateColumn)
    )/*54.6*/ {_display_(Seq[Any](format.raw/*54.8*/("""
        """),_display_(/*55.10*/for( originator <- list ) yield /*55.91*/ {_display_(Seq[Any](format.raw/*55.93*/("""
            """),_display_(/*56.14*/sortingtablerow("originatorsTable", originator.getId, controllers.routes.Originators.edit(originator.getId), sorting = sorting)(
                0 -> Seq('_label -> originator.getName),
                1 -> Seq('_label -> PaymentUtils.getPaymentTypeName(messages, originator.getPaymentType)),
                3 -> Seq('_label -> (if(originator.getDefaultAccount != null) originator.getDefaultAccount.getName else "")),
                2 -> Seq('_label -> originator.getTenant.getName, '_hidden -> hideMandateColumn)
            )),format.raw/*61.14*/("""
        """)))}),format.raw/*62.10*/("""
    """)))}),format.raw/*63.6*/("""
""")))}),format.raw/*64.2*/("""
"""))
      }
    }
  }

  // Does the same as apply but takes request and messages as plain parameters, matching the
  // Template6 signature.
  def render(list:List[de.garvovio.banking.database.vo.PaymentOriginator],tenantSelectForm:Form[TenantSelectForm],sorting:controllers.util.SortingHandler,tenant:de.garvovio.banking.database.vo.Tenant,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,tenantSelectForm,sorting,tenant)(request,messages)

  // Curried form: the page arguments come first, then request and messages, and the call goes on
  // to apply.
  def f:((List[de.garvovio.banking.database.vo.PaymentOriginator],Form[TenantSelectForm],controllers.util.SortingHandler,de.garvovio.banking.database.vo.Tenant) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,tenantSelectForm,sorting,tenant) => (request,messages) => apply(list,tenantSelectForm,sorting,tenant)(request,messages)

  // Returns this same object.
  def ref: this.type = this

}
