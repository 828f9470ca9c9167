/*
 * Renders the tenant edit page as HTML through a Play Twirl template, from the tenant form, a
 * sorting handler, the tenant's user list and the bank-user options. The Branding flag
 * doTenantsWithBank picks one of two layouts. One is an editable tenant form with bank connection
 * fields and an add-user modal. The other is a read-only name and user-limit summary with an admin
 * action menu and a user details modal. Both layouts end in a paged, sortable table of users whose
 * cells come from helper functions defined inside apply. Those helpers look up the signed-in
 * operator from the request and the tenant from the bound form on every call.
 */
package views.html.settings

import controllers.branding.Branding
import de.garvovio.banking.api.DatabasePreferenceStore
import de.garvovio.banking.database.vo.Preference.ApplicationId
import de.garvovio.banking.database.vo.{Tenant, User, Yubikey}
import de.garvovio.banking.preferences.PreferenceConstants
import models.{TenantForm, TenantUser, TenantsUsersAddForm}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports.defining
import views.Menu
import views.html.{breadcrumbs, dateTime, globalErrors, helper, javascript, main, modal, navbar, navbarbutton, pagingsortingtable, sortingtablerow, submitbutton}
import views.html.forms.{checkbox, free, mandatoryDescription, number, password, passwordrequirements, select, text}
import views.html.helper.FieldConstructor

/**
 * Template object whose ten type arguments are the eight page inputs plus the request and the
 * messages, producing Html; apply, render and f all reach the same apply body.
 */
object tenantform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template10[Form[TenantForm],controllers.util.SortingHandler,java.util.List[TenantUser],Seq[Tuple2[String, String]],java.lang.Boolean,Integer,Integer,Form[TenantsUsersAddForm],Request,play.i18n.Messages,play.twirl.api.Html] {

  /**
    * Edits a tenant.
    *
    * @param tenantForm The tenant form
    * @param sort Sorting handler
    * @param users User list
    * @param fetcher Bank user select elements
    * @param showUserModal Whether the add user modal is flagged as having errors
    * @param tenantId The ID of the tenant to edit/view
    * @param userId The ID of the user who should get a management modal opened
    * @param addForm Form data for adding existing user to tenant
    * @param request The current request
    * @param messages Messages context
    */
  def apply(tenantForm : Form[TenantForm], sort: controllers.util.SortingHandler, users: java.util.List[TenantUser], fetcher: Seq[Tuple2[String, String]], showUserModal: java.lang.Boolean, tenantId: Integer, userId: Integer, addForm: Form[TenantsUsersAddForm])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.Html = {
    // Every helper below is defined inside apply so that it closes over the parameters, notably
    // tenantId, request and messages; the Seq at the end is the page markup and calls these
    // helpers as it is built.
    _display_ {

    // Gives the DOM id shared by the paging table and each row it renders, so both must get this
    // same value and it should change only here. Bank tenants get the token table name; all others
    // get the plain users table name.
    def tableName() : String = {
        if (Branding.getBranding().doTenantsWithBank()) {
            "tenantUserTokenTable"
        }
        else {
            "tenantUsersTable"
        }
    }

    // Upper bound for the user-limit number field, taken from TenantForm.maxUserCount for the
    // current operator; operator() is looked up again on each call.
    def maxUserCount(): Integer =
        TenantForm.maxUserCount(operator())

    // Resolves the signed-in operator from the username stored in the request attributes under the
    // security key, then loads that User. Many menu conditions and the per-row table helpers call
    // this, so every call repeats the lookup.
    def operator(): User = {
        val username = request.attrs.get(play.mvc.Security.USERNAME)
        User.getUser(username)
    }

    // Link button to the WebAuthn management page for a user who already has a key; the URL
    // carries both the user's id and tenantId so the target page is tied to this tenant.
    def getManageTokenButton(user : User) = {
        Html("<a href=" + controllers.routes.Yubikeys.indexFromTenant(user.getId(), tenantId) +
            """ class="btn btn-secondary">""" +
            """<span class="bl-button-icon fa fa-check" aria-hidden="true"></span>""" +
            Messages("yubikeys.editWebAuthn") +
            """</a>""")
    }
    // Counterpart to the manage button, shown when the user has no WebAuthn key yet; it links to
    // the tenant's add-WebAuthn page for that user.
    def getCreateTokenButton(user : User) = {
        Html("<a href=" + controllers.routes.Tenants.addWebAuthnPage(user.getId(), tenantId) +
            """ class="btn btn-secondary">""" +
            """<span class="bl-button-icon fa fa-plus" aria-hidden="true"></span>""" +
            Messages("yubikeys.addWebAuthn") +
            """</a>""")
    }

    // Both privilege buttons link to the same toggle route and differ only in their icon and
    // title. This one is chosen when the row's user is currently a managing user, so its check
    // icon shows the present state and a click drops the permission.
    def getRemoveManagingPrivilegesButton(user: User) = {
        Html("<a class=\"btn btn-secondary\" role=\"button\"" +  "href=\"" +
            controllers.routes.Tenants.toggleManagingUserPermission(user.getId, tenantId) + "\"" + " title=\"" +
            Messages("tenants.users.droppermission") + "\">" +
            """<span class="fa fa-check" aria-hidden="true"></span></a>""")
    }
    // Chosen for users who are not managing users: a minus icon with the add-permission title,
    // pointing to the same toggle route as the remove button.
    def getGrantManagingPrivilegesButton(user: User) = {
        Html("<a class=\"btn btn-secondary\" role=\"button\"" +  "href=\"" +
            controllers.routes.Tenants.toggleManagingUserPermission(user.getId, tenantId) + "\"" + " title=\"" +
            Messages("tenants.users.addpermission") + "\">" +
            """<span class="fa fa-minus" aria-hidden="true"></span></a>""")
    }
    
    // Reads the tenant from the form's bound value. java.util.Optional.get throws when the form
    // holds no value, so every caller needs tenantForm to be filled; the value is read again on
    // each call rather than cached.
    def tenant(): Tenant = {
        tenantForm.value().get().getTenant
    }

    // Text for the user-limit row in the non-bank summary. A tenant with user count 10 yields
    // "10"; a null tenant or a null count yields the localized unlimited text from the banking API
    // messages.
    def max(): String = {
        if (tenant() != null && tenant().getUserCount != null) tenant().getUserCount.toString
        else de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.unlimited")
    }

    // Marked implicit so that the text, number, select, password and checkbox form helpers in the
    // markup pick it up without naming it.
    implicit def implicitFieldConstructor: FieldConstructor = views.Utils.getFormFieldConstructor(false)

    // Bank-access cell: a check icon when TenantForm reports a bank connection for this user in
    // this tenant, otherwise a minus icon.
    def localUserColumnLabel(user : User) = {
        if (TenantForm.hasUserBankConnection(user, tenant())) {
            Html("""<span class="fa fa-check"></span>""")
        } else {
            Html("""<span class="fa fa-minus"></span>""")
        }
    }

    // WebAuthn cell. A button is produced only when branding enables creating users with WebAuthn;
    // the outer if has no else, so otherwise the cell gets no button.
    def webAuthnColumnLabel(user: User) = {
        if (Branding.getBranding().createUserWithWebAuthn()) {
            // Only keys of the WEBAUTHN security type count here, so a user who holds only other
            // key types still gets the create button.
            if (Yubikey.hasKeyOfType(user, Array(Yubikey.SecurityType.WEBAUTHN))) {
                getManageTokenButton(user)
            }
            else {
                getCreateTokenButton(user)
            }
        }
    }

    // Managing-user cell. Without bank tenants it is a status icon. With bank tenants it is a
    // toggle button, and which button appears follows isManagingUser from the row's TenantUser
    // rather than the User record.
    def adminStatusColumnLabel(user : User, isManagingUser: java.lang.Boolean) = {
        if (!Branding.getBranding().doTenantsWithBank) {
            // Icon precedence puts admin first, so an admin who also manages this tenant shows
            // fa-cog. Otherwise a user whose managed tenants contain the Tenant returned by
            // tenant() shows fa-user, and anyone else shows fa-minus.
            defining(if (user.isAdmin) "fa-cog" else if (user.getManagedTenants.contains(tenant())) "fa-user" else "fa-minus") { icon =>
                Html(s"""<span class="fa ${icon}"></span>""")
            }
        } else {
            if (isManagingUser) {
                getRemoveManagingPrivilegesButton(user)
            }
            else {
                getGrantManagingPrivilegesButton(user)
            }
        }

    }

    // Tooltip for the managing-user cell. It is empty whenever bank tenants are off; with them on,
    // admins get the administrator text, tenant admins get the managing-user text and others get
    // nothing.
    def adminStatusTooltip(user : User) = {
        if (!Branding.getBranding().doTenantsWithBank) {
            ""
        }
        else if (user.isAdmin) {
            // The administrator text comes from the banking API bundle for the request's locale,
            // while the managing-user text uses Play messages. A user who is both admin and tenant
            // admin gets only the administrator text.
            de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.administrator")
        } else if (user.isTenantAdmin) {
            Messages("tenants.users.managingUser")
        } else {
            ""
        }
    }

    // Password-error cell showing the higher of the login and signing error counters. With
    // counters 2 and 5, a locked user shows "5 (locked text)" and an unlocked one shows just 5.
    // The two branches return a String and an Int, so the result type is Any.
    def lockedColumnLabel(user : User) = {
        if (user.isLocked) {
            s"""${Math.max(user.getErrorCounter, user.getErrorSignCounter)} (${Messages("users.locked")})"""
        }
        else {
            Math.max(user.getErrorCounter, user.getErrorSignCounter)
        }
    }

    // Tooltip listing both counters separately, because the cell shows only their maximum; when
    // both counters are zero the tooltip is the empty string.
    def getErrorCounterTooltip(u: User) = {
        if (u.getErrorCounter > 0 || u.getErrorSignCounter > 0) {
            Messages("users.passworderrors.tooltip", u.getErrorCounter, u.getErrorSignCounter)
        }
        else ""
    }

    // Other-tenants cell: a check when an admin operator views a user who belongs to more than one
    // tenant, or when Tenants.tenantAdminHasMoreTenants returns true for this user and operator; a
    // minus otherwise.
    def otherTenantsColumnLabel(user : User) = {
        if ((user.getTenants.size() > 1 && operator().isAdmin) || controllers.Tenants.tenantAdminHasMoreTenants(user, operator())) {
            Html("""<span class="fa fa-check"></span>""")
        } else {
            Html("""<span class="fa fa-minus"></span>""")
        }
    }

    // Adding users is always possible with bank tenants, otherwise only if there are users left to add
    def isAddUserButtonEnabled(): Boolean = {
        Branding.getBranding().doTenantsWithBank() || controllers.Tenants.getAddableUsers(tenantId).nonEmpty
    }

    // CSS class for the add-user menu button: null while adding is possible, a disabled look
    // otherwise. This and the tooltip below both go through isAddUserButtonEnabled, which asks
    // Tenants.getAddableUsers again on each call when bank tenants are off.
    def addUserButtonClass(): String = {
        if (isAddUserButtonEnabled()) null
        else "btn-secondary disabled disabled-menu-item"
    }

    // Message key for the tooltip of the disabled add-user button; it is null whenever the button
    // is enabled, matching addUserButtonClass.
    def addUserButtonTooltip(): String = {
        if (isAddUserButtonEnabled()) null
        else "tenants.users.add.canAddNone"
    }

    // Page markup inside the main layout. With bank tenants it shows tenantform.js, an action menu
    // whose add-user button opens user_modal, and the tenant form posting to Tenants.save,
    // including the add-user modal flagged by showUserModal. Without bank tenants, admins and
    // tenant admins get a menu whose edit, add and remove entries need admin rights; delete also
    // needs the tenant-creation preference. The user details modal follows. The table appears only
    // when users is non-null, and its header and rows use the same column keys, 0,1,5,6,3,4,7,2,
    // so the cells line up.
    Seq[Any](format.raw("\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    format.raw("\n\n    "),
    _display_(main(Messages("tenants.edit"), Messages("tenants.edit.lead"), Menu.Tenants, "settings/tenant-users")(_display_(Seq[Any](format.raw("\n        "),
        _display_(breadcrumbs("tenants.title" -> List('link -> controllers.routes.Tenants.index()), Messages("tenants.edit") -> null)),
        format.raw("\n\n        "),
        format.raw("\n        "),
        _display_(if (Branding.getBranding().doTenantsWithBank()) {_display_(Seq[Any](format.raw("\n            "),
            _display_(javascript("settings/tenantform.js")()),
            format.raw("\n\n            "),
            format.raw("\n            "),
            _display_(navbar('id -> "tenant_users_actions_menu", 'class -> "bl-action-menu")(_display_(Seq[Any](format.raw("\n                "),
                _display_(navbarbutton("tenantsettings.settings", "fa fa-cog bl-action-menu-icon", 'id -> "actions_menu_tenant_settings",
                    'link -> controllers.routes.Preferences.showAdminPreferences(tenantId), 'linkId -> "actions_menu_tenant_settings_link")),
                format.raw("\n\n                "),
                _display_(navbarbutton(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.userAdministration"), "fa fa-users bl-action-menu-icon", 'id -> "actions_menu_user_administration",
                    'link -> controllers.routes.Tenants.switchToUserAdministration(tenantId), 'linkId -> "actions_menu_user_administration_link")),
                format.raw("\n\n                "),
                _display_(navbarbutton("users.new", "fa fa-user-plus", 'id -> "tenant_users_add_button",
                    'class -> addUserButtonClass(),
                    'tooltip -> addUserButtonTooltip(),
                    'data -> List("bs-target" -> "#user_modal", "bs-toggle" -> "modal"))),
                format.raw("\n            "))))),
            format.raw("\n\n            "),
            _display_(helper.form(action = controllers.routes.Tenants.save(tenantId)) {_display_(Seq[Any](format.raw("\n                "),
                _display_(helper.CSRF.formField),
                format.raw("\n                "),
                _display_(globalErrors(tenantForm.globalErrors())),
                format.raw("\n                "),
                _display_(mandatoryDescription()),
                format.raw("\n                "),
                _display_(text(tenantForm("name"), '_class -> "mandatory", '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"))),
                format.raw("\n                "),
                _display_(if (views.Utils.getBranding().showTenantMaxUserCount()) {_display_(Seq[Any](format.raw("\n                    "),
                    _display_(number(tenantForm("maxUserCount"), '_label -> "tenants.maxUserCount", 'min -> 0, 'max -> maxUserCount())),
                    format.raw("\n                ")))} else {null}),
                format.raw("\n\n                "),
                format.raw("<hr/>\n                "),
                _display_(text(tenantForm("bank.displayName"), '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank"), 'placeholder -> Messages("ini.bankname.placeholder"))),
                format.raw("\n                "),
                _display_(text(tenantForm("bank.url"), '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.url"), 'placeholder -> Messages("ini.url.placeholder"))),
                format.raw("\n                "),
                _display_(text(tenantForm("bank.hostId"), '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.hostID"), 'placeholder -> Messages("ini.hostId.placeholder"), 'maxlength -> 35)),
                format.raw("\n                "),
                _display_(text(tenantForm("bank.customerId"), '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.customerID"), 'placeholder -> Messages("santander.customerId.placeholder"), 'maxlength -> 35)),
                format.raw("\n                "),
                _display_(select(tenantForm("bank.protocolVersion"), controllers.Banks.protocolVersions(), '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.protocolVersion"))),
                format.raw("\n                "),
                _display_(if (!Branding.getBranding().hideHashesForBankInTenant()) {_display_(Seq[Any](format.raw("\n                    "),
                    _display_(text(tenantForm("bank.expectedDigestE002"), '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.e002hash"), 'maxlength -> 64)),
                    format.raw("\n                    "),
                    _display_(text(tenantForm("bank.expectedDigestX002"), '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.x002hash"), 'maxlength -> 64)),
                    format.raw("\n                ")))} else {null}),
                format.raw("\n                "),
                _display_(select(tenantForm("statementBankUserId"), options = fetcher, '_label -> "tenants.scheduler.statementsUser")),
                format.raw("\n                "),
                _display_(select(tenantForm("adviceBankUserId"), options = fetcher, '_label -> "tenants.scheduler.adviceUser")),
                format.raw("\n\n                "),
                _display_(free()(_display_(Seq[Any](format.raw("\n                    "),
                    _display_(submitbutton("edit_tenant_submit", Messages("general.submit"))),
                    format.raw("\n                    "),
                    format.raw("<a class=\"btn btn-secondary\" role=\"button\" href=\""),
                    _display_(controllers.routes.Tenants.index()),
                    format.raw("\">"),
                    _display_(Messages("general.abort")),
                    format.raw("</a>\n                "))))),
                format.raw("\n\n                "),
                // Add new user modal
                format.raw("\n                "),
                _display_(modal("users.new", 'id -> "user_modal", Symbol("data-has-error") -> showUserModal)(_display_(Seq[Any](format.raw("\n                    "),
                    _display_(passwordrequirements()),
                    format.raw("\n                    "),
                    _display_(text(tenantForm("newUserName"), '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"))),
                    format.raw("\n                    "),
                    _display_(password(tenantForm("newUserPassword"), 'autocomplete -> "off", '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.password"))),
                    format.raw("\n                    "),
                    _display_(password(tenantForm("newUserConfirmPassword"), 'autocomplete -> "off", '_label -> "users.confirmpassword")),
                    format.raw("\n                    "),
                    _display_(checkbox(tenantForm("newUserIsLocalUser"), '_label -> "users.islocal")),
                    format.raw("\n                    "),
                    _display_(text(tenantForm("newUserUserId"), '_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.userID"))),
                    format.raw("\n                    "),
                    _display_(checkbox(tenantForm("newUserIsManagingUser"), '_label -> "tenants.users.managingUser")),
                    format.raw("\n                "))))(_display_(Seq[Any](format.raw("\n                    "),
                    _display_(submitbutton("addUser", Messages("general.submit"), '_name -> "addUser")),
                    format.raw("\n                    "),
                    format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">\n                    "),
                    _display_(Messages("general.abort")),
                    format.raw("\n                    "),
                    format.raw("</button>\n                "))))),
                format.raw("\n            ")))}),
            format.raw("\n        ")))} else {null}),
        format.raw("\n\n        "),
        format.raw("\n        "),
        _display_(if (!Branding.getBranding().doTenantsWithBank()) {_display_(Seq[Any](format.raw("\n            "),
            _display_(if (operator().isAdminOrTenantAdmin) {_display_(Seq[Any](format.raw("\n                "),
                _display_(navbar('id -> "tenant_users_actions_menu", 'class -> "bl-action-menu")(_display_(Seq[Any](format.raw("\n                    "),
                    _display_(if (operator().isAdmin) {_display_(Seq[Any](format.raw("\n                        "),
                        _display_(navbarbutton("tenants.edit", "fa fa-paste bl-action-menu-icon", 'id -> "actions_menu_edit_tenant",
                            'data -> List("link" -> controllers.routes.Tenants.editTenantModal(tenant().getId, "NAME", 999, false)),
                            'linkId -> "actions_menu_edit_tenant_link", 'modal -> "edit_tenant_prepare_question_modal")),
                        format.raw("\n                    ")))} else {null}),
                    format.raw("\n\n                    "),
                    _display_(navbarbutton("tenantsettings.settings", "fa fa-cog bl-action-menu-icon", 'id -> "actions_menu_tenant_settings",
                        'link -> controllers.routes.Preferences.showAdminPreferences(tenant().getId), 'linkId -> "actions_menu_tenant_settings_link")),
                    format.raw("\n\n                    "),
                    _display_(if (new DatabasePreferenceStore(ApplicationId.BANKING, operator())
                        .getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION) && operator().isAdmin) {_display_(Seq[Any](format.raw("\n                        "),
                        _display_(navbarbutton(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button",
                            'class -> "btn-danger", 'link -> controllers.routes.Tenants.prepareDeleteTenantDetails(tenantId))),
                        format.raw("\n                    ")))} else {null}),
                    format.raw("\n\n                    "),
                    _display_(if (operator().isAdmin) {_display_(Seq[Any](format.raw("\n                        "),
                        _display_(navbarbutton("users.new", "fa fa-user-plus", 'id -> "tenant_users_add_button",
                            'class -> addUserButtonClass(),
                            'tooltip -> addUserButtonTooltip())),
                        format.raw("\n                    ")))} else {null}),
                    format.raw("\n\n                    "),
                    _display_(if (operator().isAdmin) {_display_(Seq[Any](format.raw("\n                        "),
                        _display_(navbarbutton("tenants.users.delete", "fa fa-user-minus", 'id -> "tenant_users_remove_button",
                            'class -> "btn-danger")),
                        format.raw("\n                    ")))} else {null}),
                    format.raw("\n                "))))),
                format.raw("\n                "),
                _display_(javascript("settings/tenantsaddmodal.js", "tenantsaddmodal_js")(
                    "newlink" -> controllers.routes.Tenants.newTenantModal("NAME", 999, "CUSTOMERID").toString)),
                format.raw("\n                "),
                format.raw("\n                "),
                _display_(tenantsaddmodal(tenant(), true, false)),
                format.raw("\n            ")))} else {null}),
            format.raw("\n            "),
            format.raw("\n            "),
            _display_(tenantsuserdetailsmodal(tenant = tenant(), users = users, userId = userId, addForm = addForm)),
            format.raw("\n        ")))} else {null}),
        format.raw("\n        "),
        _display_(if (users != null) {_display_(Seq[Any](format.raw("\n            "),
            format.raw("<div class=\"card\">\n                "),
            _display_(if (Branding.getBranding().doTenantsWithBank()) {_display_(Seq[Any](format.raw("\n                    "),
                format.raw("\n                    "),
                format.raw("<div class=\"card-header\">\n                        <h4 class=\"card-title\">"),
                _display_(Messages("tenants.users.assigned")),
                format.raw("</h4>\n                    </div>\n                ")))} else {null}),
            format.raw("\n\n                "),
            format.raw("<div class=\"card-body\">\n                    "),
            _display_(if (!Branding.getBranding().doTenantsWithBank()) {_display_(Seq[Any](format.raw("\n                        "),
                format.raw("\n                        "),
                format.raw("<div class=\"row\">\n                            <div id=\"tenant_name\" >\n                                <label for=\"name\" class=\"col-sm-3 col-form-label fw-bold\">"),
                _display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name")),
                format.raw("</label>\n                                <span id=\"name\">"),
                _display_(tenant().getName),
                format.raw("</span>\n                            </div>\n                        </div>\n                        <div class=\"row\">\n                            <div id=\"tenant_maxusercount\" >\n                                <label for=\"maxusercount\" class=\"col-sm-3 col-form-label fw-bold\">"),
                _display_(messages("tenants.maxUserCount")),
                format.raw("</label>\n                                <span id=\"maxusercount\">"),
                _display_(max()),
                format.raw(" "),
                format.raw("</span>\n                            </div>\n                        </div>\n                    ")))} else {null}),
            format.raw("\n\n                    "),
            _display_(pagingsortingtable(
                controllers.routes.Tenants.editTenantWithPage(tenantId, sort.getPageNumber(), sort.getPageSize), users.size(),
                '_labelprefix -> "general.pagingPrefix",
                '_labelsuffix -> Messages("users.pagenumber.end", sort.getTotalCount() ))(
                tableName(),
                controllers.routes.Tenants.editTenantSort(tenantId, sort.getSortingColumn, sort.isSortingAscending),
                sort,
                ( !Branding.getBranding().doTenantsWithBank && operator().isAdmin()))(
                0 -> List('_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name")),
                1 -> List('_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bankAccess")),
                5 -> List('_label -> "yubikeys", '_noSort -> true),
                6 -> List('_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.userID"), '_noSort -> true, 'class -> "d-none d-sm-table-cell"),
                3 -> List('_label -> "users.lastlogin", 'class -> "d-none d-md-table-cell"),
                4 -> List('_label -> "users.passworderrors.title", 'class -> "d-none d-lg-table-cell"),
                7 -> List('_label -> "tenants.users.managingUser", '_noSort -> true),
                2 -> List('_label -> "tenants.users.othertenants", '_noSort -> true))(_display_(Seq[Any](format.raw("\n                        "),
                _display_(for ((u, i) <- users.zipWithIndex) yield {_display_(Seq[Any](format.raw("\n                            "),
                    _display_(sortingtablerow(
                        tableName(), u.user.getId, null,
                        withCheckbox = !Branding.getBranding().doTenantsWithBank && operator().isAdmin,
                        attributes = List('role -> "button", 'rownumber -> Integer.toString(i)),
                        sort = sort
                    )(0 -> List('_label -> u.user.getName),
                        1 -> List('_label -> localUserColumnLabel(u.user)),
                        5 -> List('_label -> webAuthnColumnLabel(u.user)),
                        6 -> List('_label -> views.Utils.getBankUserIconAndName(u.bankUser), 'tooltip -> views.Utils.getBankUserTooltip(u.bankUser, messages), 'class -> defining(views.Utils.getBankUserStateCSS(u.bankUser)) { state => s"d-none d-sm-table-cell ${state}" }),
                        3 -> List('_label -> dateTime(u.user.getLastLogin), 'class -> "d-none d-md-table-cell"),
                        4 -> List('_label -> lockedColumnLabel(u.user), 'class -> "d-none d-lg-table-cell", 'tooltip -> getErrorCounterTooltip(u.user)),
                        7 -> List('_label -> adminStatusColumnLabel(u.user, u.isManagingUser), 'tooltip -> adminStatusTooltip(u.user)),
                        2 -> List('_label -> otherTenantsColumnLabel(u.user)))),
                    format.raw("\n                        ")))}),
                format.raw("\n                    "))))),
            format.raw("\n                "),
            format.raw("</div>\n            </div>\n        ")))} else {null}),
        format.raw("\n    "))))),
    format.raw("\n"))
    }
  }

  /**
   * Uncurried form of apply that takes the request and messages as ordinary arguments, for callers
   * that have no implicits in scope.
   */
  def render(tenantForm: Form[TenantForm], sort: controllers.util.SortingHandler, users: java.util.List[TenantUser], fetcher: Seq[Tuple2[String, String]], showUserModal: java.lang.Boolean, tenantId: Integer, userId: Integer, addForm: Form[TenantsUsersAddForm], request: Request, messages: play.i18n.Messages): play.twirl.api.Html =
    apply(tenantForm, sort, users, fetcher, showUserModal, tenantId, userId, addForm)(request, messages)

  /**
   * The same rendering as a curried function value: the eight page inputs first, then the request
   * and messages.
   */
  def f: (Form[TenantForm], controllers.util.SortingHandler, java.util.List[TenantUser], Seq[Tuple2[String, String]], java.lang.Boolean, Integer, Integer, Form[TenantsUsersAddForm]) => (Request, play.i18n.Messages) => play.twirl.api.Html =
    (tenantForm, sort, users, fetcher, showUserModal, tenantId, userId, addForm) => (request, messages) =>
      apply(tenantForm, sort, users, fetcher, showUserModal, tenantId, userId, addForm)(request, messages)

  /**
   * Returns this template object itself, so callers can hold the template as a value.
   */
  def ref: this.type = this

}
