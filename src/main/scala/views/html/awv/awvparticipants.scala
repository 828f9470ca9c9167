/*
 * Renders the page listing AWV participant contact persons for the current user. apply wraps
 * everything in the main layout and emits, in order, a delete confirmation modal, an action menu
 * with a tenant selector, and a paging and sorting table with one row per participant. The user
 * looked up from the request and the derived hideTenantColumn flag are shared by the header, every
 * row and the tenant selector. render and f only forward their arguments to apply.
 */
package views.html.awv

import java.util.List

import controllers.Awv
import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson
import de.garvovio.banking.database.vo.Tenant
import de.garvovio.banking.database.vo.User
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.i18n.{Messages => JMessages}
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.Utils
import views.html.javascript
import views.html.main
import views.html.modal
import views.html.navbar
import views.html.navbarbutton
import views.html.pagingsortingtable
import views.html.sortingtablerow
import views.html.submitbutton
import views.html.tenantSelectButton
import views.html.helper.CSRF
import views.html.helper.form

/**
 * Implements Template5 over the five parameters (participants, sort handler, tenant, request,
 * messages) so callers can render it either curried or flat.
 */
object awvparticipants extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[List[AwzelParticipantContactPerson],SortingHandler,Tenant,Request,JMessages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * participants holds only the current page, while sort supplies page number, page size, total
   * count and sort column and direction; a null tenant means no tenant is selected.
   */
  def apply/*1.2*/(participants: List[AwzelParticipantContactPerson], sort: SortingHandler, tenant: Tenant)(implicit request: Request, messages: JMessages):play.twirl.api.HtmlFormat.Appendable = {
    // Combines the sequence of raw and escaped fragments below into one HtmlFormat.Appendable.
    _display_ {
      {

      // Implicit so that form helpers inside this template pick up the field constructor from
      // Utils without it being passed explicitly.
      implicit def /*5.13*/implicitFieldConstructor/*5.37*/ = {{ Utils.getFormFieldConstructor(true) }};

      // Declared with def, so every reference calls User.getUser again with the username stored
      // under Security.USERNAME in the request attributes.
      def /*13.2*/user/*13.6*/ = {{ User.getUser(request.attrs().get(Security.USERNAME)) }};

      // The tenant column is hidden when a tenant is selected or the user only has one tenant
      def /*15.2*/hideTenantColumn/*15.18*/ = {{
        (tenant != null) || (user.getTenants().size() == 1)
      }};

      
// The modal paragraph carries delete texts for counts 0, 1 and 999 as data attributes and shows
// the count-0 text at first. The action menu's delete button opens this modal by its id, and the
// modal's form posts to Awv.deleteParticipants with a CSRF token. The tenant selector maps each of
// the user's tenants to name -> participantsTenant(id), with participantsTenant(null) as the route
// for no tenant. Header and row column keys 0 to 3 must match: column 2 is hidden on extra small
// screens by the Bootstrap d-none d-sm-table-cell classes, and column 3 follows hideTenantColumn.
// For example, a user with tenants A and B and no tenant selected sees the tenant column, but once
// A is selected it is hidden. Each row links to Awv.participant(personId).
Seq[Any](format.raw/*1.153*/("""
"""),format.raw/*5.3*/("""

"""),format.raw/*13.66*/("""

"""),format.raw/*15.106*/("""

"""),_display_(/*17.2*/main(Messages("awv.participants.title"), Messages("awv.participants.lead"), Menu.AwvParticipants, "awv/participants")/*17.132*/ {_display_(Seq[Any](format.raw("""

    """),_display_(/*19.6*/javascript("awv/awvparticipants.js")),format.raw("""

    """),_display_(/*21.6*/modal("awv.participants.delete.title", 'id -> "awvparticipants_delete_modal")/*21.82*/ {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="awvparticipants_delete_question" data-templatenone=""""),_display_(/*22.94*/BankingApiMessages/*22.112*/.getString(messages.lang.locale, "GeneralMessages.deleteAwvParticipant", 0)),format.raw(""""
        data-templatesingular=""""),_display_(/*23.32*/BankingApiMessages/*23.50*/.getString(messages.lang.locale, "GeneralMessages.deleteAwvParticipant", 1)),format.raw(""""
        data-templateplural=""""),_display_(/*24.30*/BankingApiMessages/*24.48*/.getString(messages.lang.locale, "GeneralMessages.deleteAwvParticipant", 999)),format.raw("""">
        """),_display_(/*25.10*/BankingApiMessages/*25.28*/.getString(messages.lang.locale, "GeneralMessages.deleteAwvParticipant", 0)),format.raw("""</p>
    """)))}/*26.6*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*27.10*/form(routes.Awv.deleteParticipants(), 'id -> "awvparticipants_delete_form")/*27.84*/ {_display_(Seq[Any](format.raw("""
            """),_display_(/*28.14*/CSRF/*28.18*/.formField),format.raw("""
            """),_display_(/*29.14*/submitbutton("delete_apply_button", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*30.83*/Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(/*33.6*/navbar('id -> "awvparticipants_action_menu", 'class -> "bl-action-menu")/*33.80*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*34.10*/navbarbutton("awv.participants.new", "fa fa-plus", 'link -> routes.Awv.newParticipant(false))),format.raw("""
        """),_display_(/*35.10*/navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "awvparticipants_delete_button", 'modal -> "awvparticipants_delete_modal", 'class -> "btn-danger")),format.raw("""
    """)))}/*36.6*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*37.10*/defining(user.getTenants().map((t) => t.getName() -> routes.Awv.participantsTenant(t.getId()))) { tenants =>_display_(Seq[Any](format.raw("""
            """),_display_(/*38.14*/tenantSelectButton(tenant, routes.Awv.participantsTenant(null), tenants.toSeq)),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(/*41.6*/pagingsortingtable(routes.Awv.participantsPage(sort.getPageNumber(), sort.getPageSize()), participants.size(),
      '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> Messages("awv.participants.pagingsuffix", sort.getTotalCount()))(
      "awvparticipantsTable", routes.Awv.participantsSort(sort.getSortingColumn(), sort.isSortingAscending()), sort)(0 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.company")),
        1 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.contactPerson")),
        2 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.departement"),
          'class -> "d-none d-sm-table-cell"),
        3 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn))/*50.8*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*51.10*/participants.map( p => {_display_(Seq[Any](format.raw("""
            """),_display_(/*52.14*/sortingtablerow("awvparticipantsTable", p.getPersonId(), routes.Awv.participant(p.getPersonId()), sort,
              0 -> Seq('_label -> Awv.getParticipantCompany(p)),
              1 -> Seq('_label -> Awv.getParticipantContactPerson(p)),
              2 -> Seq('_label -> p.getDepartment(), 'class -> "d-none d-sm-table-cell"),
              3 -> Seq('_label -> p.getCompany().getTenant().getName(), '_hidden -> hideTenantColumn)
            )),format.raw("""
        """)))})),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Flat form required by Template5 that takes request and messages explicitly and forwards them
  // to the curried apply.
  def render(participants:List[AwzelParticipantContactPerson],sort:SortingHandler,tenant:Tenant,request:Request,messages:JMessages): play.twirl.api.HtmlFormat.Appendable = apply(participants,sort,tenant)(request,messages)

  // Exposes apply as a curried function value, with explicit arguments first and request and
  // messages second.
  def f:((List[AwzelParticipantContactPerson],SortingHandler,Tenant) => (Request,JMessages) => play.twirl.api.HtmlFormat.Appendable) = (participants,sort,tenant) => (request,messages) => apply(participants,sort,tenant)(request,messages)

  // Returns this singleton template object itself.
  def ref: this.type = this

}
