/*
 * Renders the settings page that lists a user's two-factor tokens in a sortable, paged table, with
 * a menu for adding tokens, editing a token's description and removing one. The local helper defs
 * in apply decide the title, the breadcrumbs and which buttons appear, by comparing the page's key
 * owner with the logged-in user and reading branding and setup flags. Every route the page links
 * to carries keyUser's id, so the actions target the shown user's tokens. render and f only
 * reshape the parameters and call apply.
 */
package views.html.settings

import controllers.Authenticator
import controllers.Setup
import controllers.branding.Branding
import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{User, Yubikey}
import models.UserForm
import play.core.j.PlayMagicForJava._
import play.i18n.Messages
import play.mvc.Http.Request
import views.Menu
import views.html._
import views.html.helper.CSRF

/**
 * Template6 fixes the parameter order as list, sort, keyUser, tenantId, request, messages, and
 * render and f follow that order.
 */
object yubikeys extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[java.util.List[Yubikey],SortingHandler,User,Integer,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The helpers below are defs, not vals, so each use re-runs its lookup; for example,
   * deleteForbidden queries the user's key ids twice per render, once for the button data and once
   * through removeTokenTooltip.
   */
  def apply(list : java.util.List[Yubikey], sort : SortingHandler, keyUser : User, tenantId : Integer)(implicit request : Request, messages:Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Play's TypedMap.get throws when the username attribute is missing, unlike the
        // getOptional call in otherUser.
        def loggedInUser() = User.getUser(request.attrs().get(play.mvc.Security.USERNAME));
        // Strings are compared by equals here; with keyUser named "b" and the session user "a"
        // this is true. With no session user the right side is null, so any non-null keyUser
        // counts as another user.
        def otherUser() = keyUser != null && keyUser.getName() != request.attrs().getOptional(play.mvc.Security.USERNAME).orElse(null);
        // The forUser header receives keyUser's name as its argument, so an admin sees whose
        // tokens are listed.
        def title() = if (otherUser()) play.api.i18n.Messages("yubikeys.header.forUser", keyUser.getName()) else play.api.i18n.Messages("yubikeys.header");
        // Only used when otherUser is true, to pick the breadcrumb trail: Tenants, edit tenant,
        // title when a tenant id is given, otherwise user administration, edit user, title.
        def inTenants() = tenantId != null;
        // Scala's != calls User.equals, so the outcome depends on how User defines equality.
        // Adding stays visible for one's own keys even when branding hides it for others.
        def hideAdding2FAButtons() = keyUser != loggedInUser() && Branding.getBranding.hideAdding2FAButtons();
        // Removal is hidden only when viewing another user's keys and the setup flag denies admins
        // deleting 2FA.
        def hideRemoving2FAButtons() = keyUser != loggedInUser() && !Setup.ALLOW_ADMINS_TO_DELETE_2FA;
        // deleting is refused when 2FA is required and this is the user's only key
        def deleteForbidden() = Authenticator.require2FAforLogin(keyUser) && Yubikey.findForUser(keyUser).findIds().size() == 1;
        // An empty string means no tooltip; the forbidden key is shown together with the forbidden
        // flag passed in the remove button's data.
        def removeTokenTooltip() = if (deleteForbidden()) "yubikeys.removeToken.forbiddenForLastKey" else "";
// Within the add buttons, the Yubikey and authenticator-app entries each have their own branding
// switch, while WebAuthn appears whenever adding is not hidden. The table's column keys run 0, 1,
// 3, 2 both in the header and in each row, so description is displayed before the added-on date.
// Each row uses the token id as its row id.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(title(), play.api.i18n.Messages("yubikeys.lead"), Menu.Yubikeys, "settings/two-factor-auth") {_display_(Seq[Any](format.raw("""

    """),_display_(if(otherUser()) {_display_(Seq[Any](format.raw("""
        """),_display_(if(inTenants()) {_display_(Seq[Any](format.raw("""
            """),_display_(breadcrumbs(("tenants.title" -> List('link -> routes.Tenants.index())), (play.api.i18n.Messages("tenants.edit") -> List('link -> routes.Tenants.editTenant(tenantId))), (title() -> null))),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(breadcrumbs((BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.userAdministration") -> List('link -> routes.Users.index())), ("users.edit" -> List('link -> routes.Users.edit(keyUser.getId, UserForm.Tab.GENERAL.label))), (title() -> null))),format.raw("""
        """)))}),format.raw("""
    """)))} else {null} ),format.raw("""
    """),_display_(javascript("settings/yubikeys.js")()),format.raw("""
    """),format.raw("""
    """),_display_(helper.form(routes.Yubikeys.editDescription(999, keyUser.getId), 'id -> "edit_description_prepare_question_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(modal("yubikeys.editDescription", 'id -> "edit_description_prepare_question_modal") {_display_(Seq[Any](format.raw("""
            """),format.raw("""<p id="edit_description_prepare_question_text">"""),_display_(play.api.i18n.Messages("yubikeys.editDescriptionText")),format.raw("""</p>
            <table class="table table-condensed borderless description-table">
                <tbody>
                    <tr>
                        <td>
                            <label for="edit_description_modal_description">
                            """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.description")),format.raw("""
                            """),format.raw("""</label>
                        </td>
                        <td>
                            <input type="text" id="edit_description_modal_description" name="description" class="form-control" maxlength="255">
                        </td>
                    </tr>
                </tbody>
            </table>
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("edit_description_submit", play.api.i18n.Messages("yubikeys.editDescription"), ('icon -> "fa-paste"))),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(play.api.i18n.Messages("general.abort")),format.raw("""
            """),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(navbar('id -> "yubikeys_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(if(!hideAdding2FAButtons()) {_display_(Seq[Any](format.raw("""
            """),_display_(if(!Branding.getBranding.hideYubikey2FAButton()) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton("yubikeys.add", "fa fa-plus", ('id -> "add_button"), ('link -> routes.Yubikeys.addTokenPage(keyUser.getId)))),format.raw("""
            """)))} else {null} ),format.raw("""
            """),_display_(if(!Branding.getBranding.hideAuthenticatorApp2FAButton()) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton("yubikeys.addOath", "fa fa-plus", ('id -> "addOath_button"), ('link -> routes.Yubikeys.addOathPage(keyUser.getId)))),format.raw("""
            """)))} else {null} ),format.raw("""
            """),_display_(navbarbutton("yubikeys.addWebAuthn", "fa fa-plus", ('id -> "addOWebAuthn_button"), ('link -> routes.Yubikeys.addWebAuthnPage(keyUser.getId)))),format.raw("""
        """)))} else {null} ),format.raw("""

        """),_display_(navbarbutton("yubikeys.editDescription",
            "fa fa-paste",
            ('id -> "actions_menu_edit_description"),
            ('linkId -> "actions_menu_edit_description_link"),
            ('modal -> "edit_description_prepare_question_modal")
        )),format.raw("""

        """),_display_(if(!hideRemoving2FAButtons()) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(
                BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"),
                "fa fa-remove",
                ('class -> "btn-danger"),
                ('id -> "remove_button"),
                ('link -> ""),
                ('data -> List("link" -> routes.Yubikeys.removeTokenPage(999, keyUser.getId),
                                "forbidden" -> deleteForbidden())),
                ('tooltip -> removeTokenTooltip())
            )),format.raw("""
        """)))} else {null} ),format.raw("""

    """)))}),format.raw("""

    """),_display_(pagingsortingtable(routes.Yubikeys.pageSize(sort.getPageNumber(), sort.getPageSize(), keyUser.getId), list.size())(
        "yubikeysTable",
        routes.Yubikeys.sort(sort.getSortingColumn(), sort.isSortingAscending(), keyUser.getId),
        sort)(
            0 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.type")),
            1 -> List('_label -> "yubikeys.publicId"),
            3 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.description")),
            2 -> List('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.addedOn"))
        ) {_display_(Seq[Any](format.raw("""
        """),_display_(for(t <- list) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("yubikeysTable", t.getId, null)(sort)(
                0 -> List('_label -> t.getSecurityType().getDisplayName()),
                1 -> List('_label -> t.getDisplayString()),
                3 -> List('_label -> t.getDescription()),
                2 -> List('_label -> date(t.getUsedSince())))),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // The uncurried entry point required by Template6; it passes the implicit parameters explicitly
  // to apply.
  def render(list:java.util.List[Yubikey],sort:SortingHandler,keyUser:User,tenantId:Integer,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sort,keyUser,tenantId)(request,messages)

  // The same call as a curried function, with the template arguments first and request and
  // messages second.
  def f:((java.util.List[Yubikey],SortingHandler,User,Integer) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sort,keyUser,tenantId) => (request,messages) => apply(list,sort,keyUser,tenantId)(request,messages)

  // Returns the singleton itself.
  def ref: this.type = this

}
