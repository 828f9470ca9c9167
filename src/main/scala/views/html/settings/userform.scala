/*
 * Renders the HTML page for creating, viewing or editing a user as a Play Twirl template, split
 * into general, permissions, banks and accounts tabs. apply receives several values: the bound
 * UserForm, the edited user's id (null when a new user is being created), the tenants whose banks
 * are listed, an import flag, an edit-mode flag and the label of the tab to open. It takes the
 * request, field constructor and messages implicitly. Helper methods defined inside the rendering
 * block look up the logged-in operator and the edited user, and turn permission rules into
 * attribute pairs for the form helpers. render and f both forward to apply.
 */
package views.html.settings

import java.util.{List => jList}

import controllers.branding.Branding
import controllers.util.GeneralUtils
import controllers.{Preferences, Users}
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo._
import de.garvovio.banking.preferences.PreferenceConstants
import models.UserForm
import models.payments.PaymentUtils
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.mvc.Http
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.forms._
import views.html.{bankiconandname, date, dateTime, globalErrors, javascript}
import views.html.helper.{FieldConstructor, input}

/**
 * The nine type arguments of Template9 are the six explicit and the three implicit parameters of
 * apply in declaration order, followed by the result type; render below must list its parameters
 * in that same order.
 */
object userform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template9[play.data.Form[UserForm],Integer,jList[Tenant],java.lang.Boolean,java.lang.Boolean,String,Http.Request,FieldConstructor,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Web UI to edit a user.
   */
  def apply/*1.2*/(form: play.data.Form[UserForm], userId: Integer, tenants: jList[Tenant], userImport: java.lang.Boolean, inEditMode: java.lang.Boolean, openTab: String)(implicit request: Http.Request, fieldConstructor: FieldConstructor, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
      import play.api.i18n._
// Everything from here to the Seq is evaluated again on each call of apply, so the local imports
// and helper methods see the current request, form and userId. The alias Bool for
// java.lang.Boolean is what the body uses to parse string field values with Bool.valueOf, which
// yields true only for the text true in any letter case and false for anything else, null
// included.
_display_ {import controllers.Users
import java.lang.{Boolean => Bool}
import de.garvovio.banking.database.vo.Account
import GeneralUtils.isSuperAdmin
import Branding.getBranding
import Preferences.getFormId
import models.UserForm.Tab
import Utils.getPreferenceBoolean
import de.garvovio.banking.database.vo.Preference.ApplicationId
import views.html.settings.preference;

    // Resolves the logged-in user from the username that Play's Security mechanism stored under
    // Security.USERNAME in the request attributes. As a def it repeats the lookup on every call,
    // and the template calls it many times per render, including inside each isFieldEnabled check.
    def operator(): User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))
    // Loads the edited user only from the tenants the operator may manage. The parameter shadows
    // the outer userId, but every call in this template passes the outer one. Like operator, it
    // queries again on each call. The permissions tab checks user(userId) != null before reading
    // isTenantAdmin or isAdmin.
    def user(userId: Integer): User = User.getByIdForTenants(userId, operator.getManageableTenants(), true)
    // Compares through equals rather than ==, so a null userId gives false instead of failing.
    def isCurrentUser(userId: Integer): Boolean = operator.getId.equals(userId)
    // Reads the payments preference CHECK_LIMIT; the fully qualified payments PreferenceConstants
    // is needed because the imported PreferenceConstants is the banking one. The accounts tab uses
    // the result to decide whether a limit input follows each account's permission choice.
    def allowLimitCheck(account: Account): Boolean = {
        // The tenant comes from account.getBank, so every account of one bank gets the same answer
        // within a request.
        getPreferenceBoolean(request, ApplicationId.PAYMENTS, account.getBank.getTenant, de.garvovio.banking.payments.core.PreferenceConstants.CHECK_LIMIT)
    }

    // Yields exactly one attribute pair, so each helper call can pass one tuple whatever the
    // outcome: disabled -> true when UserForm.isFieldEnabled rejects the field, otherwise the
    // placeholder pair _a -> false instead of disabled.
    def disabledArg(fieldName: String): (Symbol, Boolean) = {
        // The rule gets the operator, the edited user, the tenant list and the edit flag, so one
        // field can be open for one operator and locked for another; both lookups are repeated for
        // every field checked.
        if (!UserForm.isFieldEnabled(fieldName, operator, user(userId), tenants, inEditMode)) {
            Symbol("disabled") -> true
        } else Symbol("_a") -> false
    }

    // Locks the permission, bank and account inputs whenever an existing user is only being
    // viewed. Unlike disabledArg, it ignores field-level rules and looks only at the mode, the id
    // and the optional extra clause. Where branding hides the folder option, or the edited user is
    // not an admin shown to a super admin, the permissions tab writes hidden inputs for those
    // preferences instead of calling this.
    def disabledArgNotEditMode(additionalClause: Bool = false): (Symbol, Boolean) = {
        // Because && binds tighter than ||, the test is (!inEditMode && userId != null) ||
        // additionalClause. Viewing user 7 outside edit mode gives disabled, and editing user 7
        // gives the placeholder. A new user (userId null) stays enabled unless additionalClause is
        // true. inEditMode must not be null, since negating it unboxes the java.lang.Boolean.
        if (!inEditMode && userId != null || additionalClause) {
            Symbol("disabled") -> true
        } else Symbol("_a") -> false
    }

    // Same rule as disabledArg but emits readonly; the name field receives both pairs, so a locked
    // name is readonly and disabled at once.
    def readonlyArg(fieldName: String): (Symbol, Boolean) = {
        if (!UserForm.isFieldEnabled(fieldName, operator, user(userId), tenants, inEditMode)) {
            Symbol("readonly") -> true
        } else Symbol("_a") -> false
    }

    // Marks the name field mandatory only when the operator may edit it; a locked name gets an
    // empty string as _class and so no marker.
    def usernameMandatoryClass(): String = {
        if (UserForm.isFieldEnabled("name", operator, user(userId), tenants, inEditMode))
            "mandatory"
        else
            ""
    }

    // Collects the ids of all banks reachable from the given tenants. The result is joined with
    // commas and handed to userform.js as the banks value, so banks with ids 3 and 8 become 3,8,
    // and no banks give an empty string.
    def bankIds(tenants: jList[Tenant]) = {
        import scala.jdk.CollectionConverters._
        // asScala wraps the Java list so map can be used; the banks and accounts tabs each call
        // findBanksForTenants again on their own.
        BankSettings.findBanksForTenants(tenants).asScala.map(_.getBankId)
    }

    // Builds a suffix of a space and the bracketed state of the link between a bank and the edited
    // user. The localized text is read from the key GeneralMessages.bank.state followed by the
    // enum constant name. With no such link it returns an empty string.
    def bankUserStatusSuffix(bank: BankSettings) = {
        // defining is Twirl's helper that binds a value to a name for the following block, so
        // findBankUser runs only once here.
        defining(BankUser.findBankUser(bank, user(userId))) { bankUser =>
            // The state is read only after the null check, because a missing link has no state to
            // name.
            if (bankUser != null) " (" + BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank.state." + bankUser.getState.name()) + ")"
            else ""
        }
    }

    // Joins tenant names with a quote, comma, space, quote separator, so tenants A and B give A',
    // 'B. The separator supplies only the inner quotes, and an empty list gives an empty string.
    // The result fills the label of the tenant-admin checkbox shown for new users.
    def getTenantNames(tenants: jList[Tenant]): String = {
        import scala.jdk.CollectionConverters._
        tenants.asScala.map(tenant => tenant.getName).mkString("', '")
    }

    // Returns either the dateTime fragment or the no-login message, so the result type differs by
    // branch; the caller normalizes it with toString().trim() before passing it to formtext.
    def getLastLogin(user: User) = {
        defining(user.getLastLogin) { lastLogin =>
            // A user who never logged in has no last-login value, and the message then takes the
            // place of the formatted time.
            if (lastLogin != null) dateTime(lastLogin)
            else Messages("users.lastlogin.none")
        }
    }

    // The reset flag is checked first, so a user whose password was reset shows the reset message
    // even when a change date exists. The date branch converts its fragment to text so every
    // branch yields a string, though the declared type stays Any.
    def getLastPasswordChange(user: User): Any = {
        defining(user.getLastPasswordChange) { lastPasswordChange =>
            if (user.hasResetPassword) Messages("users.lastpasswordchange.reset")
            else if (lastPasswordChange != null) date(lastPasswordChange).toString
            else Messages("users.lastpasswordchange.none")
        }
    }

    // Counts two-factor as active as soon as the user has at least one Yubikey registered.
    def get2FAStatus(user: User) = {
        if (Yubikey.hasAnyKeys(user)) Messages("general.active") else Messages("general.inactive")
    }

    // Gives formtext failed -> true when no password tries remain (zero or below), which marks the
    // login error row; otherwise it gives the placeholder _a -> null.
    def errorCounterFailed(user: User) = {
        if (user.getRemainingPasswordTries <= 0) Symbol("failed") -> true
        else Symbol("_a") -> null
    }

    // Same rule as errorCounterFailed, applied to the remaining signature tries for the signature
    // error row.
    def errorSignCounterFailed(user: User) = {
        if (user.getRemainingSignatureTries <= 0) Symbol("failed") -> true
        else Symbol("_a") -> null
    }

    // Branch order decides the text. An admin reset wins first. Then any remaining tries show the
    // bare count. Then a count of exactly 99 shows the admin-lock message without a number.
    // Otherwise the count is followed by the locked message. With 0 tries left and a count of 3,
    // the result is 3 plus the locked text; with a count of 99 but 2 tries left, it is plain 99.
    def getErrorCounter(user: User): String =  {
        if (user.wasErrorCounterReset) user.getErrorCounter + " (" + Messages("users.passworderrors.resetByAdmin") + ")"
        else if (user.getRemainingPasswordTries > 0) user.getErrorCounter.toString
        else if (user.getErrorCounter == 99) Messages("users.locked.byAdmin")
        else user.getErrorCounter + " (" + Messages("users.locked") + ")"
    }

    // Mirrors getErrorCounter for signature errors, using its own reset flag and the remaining
    // signature tries; the same test for 99 selects the admin-lock message.
    def getErrorSignCounter(user: User): String =  {
        if (user.wasErrorSignCounterReset) user.getErrorSignCounter + " (" + Messages("users.passworderrors.resetByAdmin") + ")"
        else if (user.getRemainingSignatureTries > 0) user.getErrorSignCounter.toString
        else if (user.getErrorSignCounter == 99) Messages("users.locked.byAdmin")
        else user.getErrorSignCounter + " (" + Messages("users.locked") + ")"
    }

    // Returns the Bootstrap class is-invalid when the named form field carries errors. The license
    // code and account limit inputs build their input-group wrapper by hand, so they add this
    // class themselves: the license code to wrapper and input, the limit to the wrapper.
    def invalidClass(fieldHtmlId: String) = if (form(fieldHtmlId).hasErrors) "is-invalid" else ""


// Output follows this order: the page script receiving bank ids and userId, global form errors, a
// warning block, the tab buttons and the four tab panes. Each button and each pane compares
// openTab with its Tab label separately, so a label matching none leaves every tab inactive. The
// permissions button appears only for admins or tenant admins, while its pane is always rendered.
// A null userId gives the general tab password fields and a local or import checkbox; an existing
// id gives license code and login statistics instead.
Seq[Any](format.raw/*1.337*/("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*31.2*/javascript("settings/userform.js", "userform_js")("banks" -> bankIds(tenants).mkString(","), "userId" -> String.valueOf(userId))),format.raw/*31.159*/("""

"""),_display_(/*33.2*/globalErrors(form.globalErrors, messages)),format.raw/*33.43*/("""

"""),format.raw/*34.1*/("""<div class="alert alert-warning" id="flashRemovingBankDeletesKeys">
"""),_display_(/*35.2*/Messages("users.warning.removingBankDeletesKeys")),format.raw/*35.51*/("""
"""),format.raw/*36.1*/("""</div>

<ul class="nav nav-tabs">
    <li class="nav-item" role="presentation">
        <button class="nav-link """),_display_(if(openTab.equals(Tab.GENERAL.label))/*39.46*/ {_display_(Seq[Any](format.raw/*39.48*/("""active""")))}),format.raw/*39.55*/("""" data-bs-toggle="tab" data-bs-target="#tabgeneral" id="tabgeneral-tab"
        role="tab" type="button">
        """),_display_(/*41.10*/BankingApiMessages/*41.27*/.getString(messages.lang().locale, "GeneralMessages.general")),format.raw/*41.127*/("""
        """),format.raw/*42.9*/("""</button>
    </li>
    """),_display_(if(operator().isAdminOrTenantAdmin)/*44.35*/ {_display_(Seq[Any](format.raw/*44.37*/("""
        """),format.raw/*45.9*/("""<li class="nav-item" role="presentation">
            <button class="nav-link """),_display_(if(openTab.equals(Tab.PERMISSIONS.label))/*46.62*/ {_display_(Seq[Any](format.raw/*46.64*/("""active""")))}),format.raw/*46.71*/("""" data-bs-toggle="tab" data-bs-target="#tabpermissions" id="tabpermissions-tab"
            role="tab" type="button">
            """),_display_(/*48.14*/BankingApiMessages/*48.31*/.getString(messages.lang().locale, "GeneralMessages.permissions")),format.raw/*48.134*/("""
            """),format.raw/*49.13*/("""</button>
        </li>
    """)))}),format.raw/*51.6*/("""
    """),format.raw/*52.5*/("""<li class="nav-item" role="presentation">
        <button class="nav-link """),_display_(if(openTab.equals(Tab.BANKS.label))/*53.62*/ {_display_(Seq[Any](format.raw/*53.64*/("""active""")))}),format.raw/*53.71*/("""" data-bs-toggle="tab" data-bs-target="#tabbanks" id="tabbanks-tab" role="tab"
        type="button">
        """),_display_(/*55.10*/BankingApiMessages/*55.27*/.getString(messages.lang().locale, "GeneralMessages.bankSelection")),format.raw/*55.130*/("""
        """),format.raw/*56.9*/("""</button>
    </li>
    <li class="nav-item" role="presentation">
        <button class="nav-link """),_display_(if(openTab.equals(Tab.ACCOUNTS.label))/*58.62*/ {_display_(Seq[Any](format.raw/*58.64*/("""active""")))}),format.raw/*58.71*/("""" data-bs-toggle="tab" data-bs-target="#tabaccounts" id="tabaccounts-tab" role="tab"
        type="button">
        """),_display_(/*60.10*/Messages("users.tabaccounts")),format.raw/*60.39*/("""
        """),format.raw/*61.9*/("""</button>
    </li>
</ul>

<div class="tab-content">
    <div id="tabgeneral" class="tab-pane fade  """),_display_(if(openTab.equals(Tab.GENERAL.label))/*65.50*/ {_display_(Seq[Any](format.raw/*65.52*/("""show active""")))}),format.raw/*65.63*/("""" >
        """),_display_(if(inEditMode || userId == null)/*66.18*/ {_display_(Seq[Any](format.raw/*66.20*/("""
            """),_display_(mandatoryDescription()),format.raw/*67.30*/("""
        """)))}),format.raw/*68.10*/("""
        """),_display_(text(
            form("name"),
            Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"),
            readonlyArg("name"),
            disabledArg("name"),
            Symbol("_class") -> usernameMandatoryClass(),
        )),format.raw/*73.10*/("""

        """),_display_(if(operator().isAdmin && !getBranding.doTenantsWithBank())/*75.46*/ {_display_(Seq[Any](format.raw/*75.48*/("""
            """),_display_(checkbox(
                form("isAdmin"),
                Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.userWithAdminRights"),
                disabledArg("isAdmin")
            )),format.raw/*80.14*/("""
        """)))}),format.raw/*81.10*/("""

        """),_display_(if(userId == null)/*83.27*/ {_display_(Seq[Any](format.raw/*83.29*/("""
            """),format.raw/*84.13*/("""
            """),_display_(if(userImport)/*85.22*/ {_display_(Seq[Any](format.raw/*85.24*/("""
                """),_display_(checkbox(
                    form("toBeImported"),
                    Symbol("_label") -> "users.import.checkbox",
                    Symbol("disabled") -> true,
                )),format.raw/*90.18*/("""
            """)))}/*91.15*/else/*91.20*/{_display_(Seq[Any](format.raw/*91.21*/("""
                """),_display_(checkbox(
                    form("localUser"),
                    Symbol("_label") -> "users.islocal",
                    disabledArg("localUser")
                )),format.raw/*96.18*/("""
            """)))}),format.raw/*97.14*/("""
            """),_display_(passwordrequirements()),format.raw/*98.49*/("""
            """),_display_(password(
                form("password"),
                Symbol("autocomplete") -> "off",
                Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.password"),
                Symbol("_class") -> "mandatory",
            )),format.raw/*103.14*/("""
            """),_display_(password(
                form("confirmPassword"),
                Symbol("autocomplete") -> "off",
                Symbol("_label") -> "users.confirmpassword",
                Symbol("_class") -> "mandatory",
            )),format.raw/*108.14*/("""
            """),_display_(if(getBranding.doTenantsWithBank)/*109.44*/ {_display_(Seq[Any](format.raw/*109.46*/("""
                """),_display_(checkbox(
                    form("isTenantAdmin"),
                    Symbol("_label") -> Messages("tenants.users.createAsTenantAdmin", getTenantNames(tenants)),
                )),format.raw/*113.18*/("""
            """)))}),format.raw/*114.14*/("""
        """)))}/*115.10*/else/*115.15*/{_display_(Seq[Any](format.raw/*115.16*/("""
            """),format.raw/*117.13*/("""
            """),_display_(if(!Bool.valueOf(Utils.fieldValue(form, "localUser")))/*118.45*/{_display_(Seq[Any](format.raw/*118.46*/("""
                """),_display_(if(Bool.valueOf(Utils.fieldValue(form, "toBeImported")))/*119.39*/ {_display_(Seq[Any](format.raw/*119.41*/("""
                    """),_display_(checkbox(
                        form("toBeImported"),
                        Symbol("_label") -> "users.import.checkbox",
                        disabledArg("toBeImported")
                    )),format.raw/*124.22*/("""
                """)))}),format.raw/*125.18*/("""
                """),_display_(input(
                    form("licenseCode"),
                    Symbol("_label") -> "users.license",
                    readonlyArg("licenseCode")
                ) { (id, name, value, args) =>
                    // Body handed to the input helper for the license code; it receives the field
                    // id, name, optional value and the remaining arguments. The input is always
                    // readonly here, a value attribute is written only when the form holds one,
                    // and buildArgs adds the rest. The block appears only when the localUser field
                    // does not parse as true, and the toBeImported checkbox above it only when
                    // that field does.
                    _display_(Seq[Any](format.raw/*130.22*/("""
                    """),format.raw/*131.21*/("""<div class="input-group """),_display_(invalidClass("licenseCode")),format.raw/*131.91*/("""">
                        <input type="text" id=""""),_display_(id),format.raw/*132.48*/("""" name=""""),_display_(name),format.raw/*132.57*/("""" class="form-control """),_display_(invalidClass("licenseCode")),format.raw/*132.127*/("""" readonly
                            """),_display_(if(value.isDefined)/*133.46*/ {_display_(Seq[Any](format.raw/*133.48*/("""
                                """),format.raw/*134.33*/("""value=""""),_display_(value.get),format.raw/*134.43*/("""" """)))}),format.raw/*134.46*/(""" """),_display_(buildArgs(form("licenseCode"), args)),format.raw/*134.97*/(""">
                    </div>
                """)))}
                ),format.raw/*137.18*/("""
            """)))}),format.raw/*138.14*/("""
            """),_display_(checkbox(
                form("localUser"),
                Symbol("_label") -> "users.islocal",
                Symbol("disabled") -> true,
            )),format.raw/*143.14*/("""

            """),format.raw/*145.13*/("""<hr>
            """),_display_(formtext(form("lastlogin"), Symbol("_label") -> "users.lastlogin") (getLastLogin(user(userId)).toString().trim())),format.raw/*146.142*/("""
            """),_display_(formtext(form("lastpasswordchange"), Symbol("_label") -> "users.lastpasswordchange") (getLastPasswordChange(user(userId)).toString().trim())),format.raw/*147.157*/("""
            """),_display_(formtext(form("active2fa"), Symbol("_label") -> "yubikeys") (get2FAStatus(user(userId)))),format.raw/*148.85*/("""
            """),_display_(formtext(form("loginerrors"), Symbol("_label") -> "users.passworderrors.login", errorCounterFailed(user(userId))) (getErrorCounter(user(userId)))),format.raw/*149.168*/("""
            """),_display_(formtext(form("signatureerrors"), Symbol("_label") -> "users.passworderrors.signature", errorSignCounterFailed(user(userId))) (getErrorSignCounter(user(userId)))),format.raw/*150.189*/("""
            """),format.raw/*151.13*/("""<hr>
            """)))}),format.raw/*152.14*/("""

    """),format.raw/*154.5*/("""</div>

    <div id="tabpermissions" class="tab-pane fade """),_display_(if(openTab.equals(Tab.PERMISSIONS.label))/*156.51*/ {_display_(Seq[Any](format.raw/*156.53*/("""show active""")))}),format.raw/*156.64*/("""">
        """),format.raw/*157.27*/("""
        """),_display_(preference(
            form,
            PreferenceConstants.ALLOW_FETCH_FILES,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*163.10*/("""
        """),_display_(preference(
            form,
            PreferenceConstants.ALLOW_SEND_FILES,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*169.10*/("""
        """),_display_(if(getBranding.hideSendDirectories())/*170.44*/ {_display_(Seq[Any](format.raw/*170.46*/("""
            """),_display_(hidden(form(getFormId(ApplicationId.BANKING, PreferenceConstants.ALLOW_FOLDER_FILES)))),format.raw/*171.66*/("""
        """)))}else/*172.15*/{_display_(Seq[Any](format.raw/*172.16*/("""
            """),_display_(preference(
                form,
                PreferenceConstants.ALLOW_FOLDER_FILES,
                ApplicationId.BANKING,
                operator(),
                Seq(disabledArgNotEditMode()): _*
            )),format.raw/*178.14*/("""
        """)))}),format.raw/*179.10*/("""
        """),_display_(preference(
            form,
            PreferenceConstants.ALLOW_VEU,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*185.10*/("""
        """),_display_(preference(
            form,
            PreferenceConstants.ALLOW_NOTIFICATIONS,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*191.10*/("""
        """),_display_(preference(
            form,
            PreferenceConstants.ALLOW_PAYMENT_RECORDING,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*197.10*/("""
        """),_display_(preference(
            form,
            PreferenceConstants.SALARY_PERMISSIONS,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*203.10*/("""
        """),_display_(preference(
            form,
            PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*209.10*/("""
        """),_display_(preference(
            form,
            PreferenceConstants.ALLOW_AWV_RECORDING,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*215.10*/("""
        """),format.raw/*216.9*/("""
    """),format.raw/*217.5*/("""<hr>
        """),_display_(preference(
            form,
            PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*223.10*/("""
        """),_display_(if(user(userId) != null && user(userId) != null && user(userId).isTenantAdmin)/*224.104*/ {}/*225.11*/else/*225.16*/{_display_(Seq[Any](format.raw/*225.17*/("""
            """),_display_(preference(
                form,
                PreferenceConstants.ALLOW_EDIT_BANK_SETTINGS,
                ApplicationId.BANKING,
                operator(),
                Seq(disabledArgNotEditMode()): _*
            )),format.raw/*231.14*/("""
        """)))}),format.raw/*232.10*/("""
        """),_display_(preference(
            form,
            PreferenceConstants.ALLOW_SYNCHRONISATION,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*238.10*/("""
        """),format.raw("""
    """),format.raw/*239.5*/("""<hr>
        """),_display_(preference(
            form,
            PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*245.10*/("""
        """),_display_(preference(
            form,
            PreferenceConstants.ALLOW_DELETE_STATMENTS,
            ApplicationId.BANKING,
            operator(),
            Seq(disabledArgNotEditMode()): _*
        )),format.raw/*251.10*/("""

        """),format.raw/*253.9*/("""
        """),_display_(if(isSuperAdmin(operator()) && user(userId) != null && user(userId).isAdmin)/*254.100*/ {_display_(Seq[Any](format.raw/*254.102*/("""
            """),format.raw/*255.13*/("""<hr>
            """),_display_(preference(
                form,
                PreferenceConstants.ALLOW_USER_CREATION,
                ApplicationId.BANKING,
                operator(),
                Seq(disabledArgNotEditMode()): _*
            )),format.raw/*261.14*/("""
            """),_display_(preference(
                form,
                PreferenceConstants.ALLOW_TENANT_CREATION,
                ApplicationId.BANKING,
                operator(),
                Seq(disabledArgNotEditMode()): _*
            )),format.raw/*267.14*/("""
        """)))}/*268.15*/else/*268.20*/{_display_(Seq[Any](format.raw/*268.21*/("""
            """),_display_(hidden(form(getFormId(ApplicationId.BANKING, PreferenceConstants.ALLOW_USER_CREATION)))),format.raw/*269.66*/("""
            """),_display_(hidden(form(getFormId(ApplicationId.BANKING, PreferenceConstants.ALLOW_TENANT_CREATION)))),format.raw/*270.67*/("""
        """)))}),format.raw/*271.10*/("""
        """),_display_(if(Utils.getBranding.showSettingsMenuPref() && (!isSuperAdmin(operator()) || user(userId) == null || !user(userId).isAdmin))/*272.141*/ {_display_(Seq[Any](format.raw/*272.143*/("""
            """),format.raw/*273.13*/("""<hr>
        """)))}),format.raw/*274.10*/("""
        """),_display_(if(Utils.getBranding.showSettingsMenuPref())/*275.46*/ {_display_(Seq[Any](format.raw/*275.48*/("""
            """),_display_(preference(
                form,
                PreferenceConstants.ALLOW_SETTINGS,
                ApplicationId.BANKING,
                operator(),
                Seq(disabledArgNotEditMode()): _*
            )),format.raw/*281.14*/("""
        """)))}),format.raw/*282.10*/("""
    """),format.raw/*283.5*/("""</div>

    <div id="tabbanks" class="tab-pane fade """),_display_(if(openTab.equals(Tab.BANKS.label))/*285.46*/ {_display_(Seq[Any](format.raw/*285.48*/("""show active""")))}),format.raw/*285.59*/("""">
        """),_display_(if(inEditMode || userId == null)/*286.18*/ {_display_(Seq[Any](format.raw/*286.20*/("""
            """),format.raw/*287.13*/("""<div class="row mb-3 ">
                <label class="col-sm-3 col-form-label text-end fw-bold"></label>
                <div class="col-sm-8 col-md-7 col-lg-6 ">
                    <div class="input-group">
                        <button type="button" class="btn btn-secondary bl-button-icon" id="select_all_banks">
                        """),_display_(Messages("general.all")),format.raw/*292.26*/("""
                        """),format.raw/*293.25*/("""</button>

                        <button type="button" class="btn btn-secondary bl-button-icon" id="select_no_banks">
                        """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.none")),format.raw/*296.122*/("""
                        """),format.raw/*297.25*/("""</button>

                    </div>
                </div>
            </div>

        """)))}),format.raw/*302.10*/("""
        """),_display_(for(bank <- BankSettings.findBanksForTenants(tenants)) yield /*303.77*/ {_display_(Seq[Any](format.raw/*303.79*/("""
            """),_display_(checkbox(
                form("banks[" + bank.getBankId() + "]"),
                Symbol("_text") -> bankiconandname(bank,user(userId)),
                Symbol("_label") -> "",
                disabledArgNotEditMode(),
            )),format.raw/*307.14*/("""
            """),_display_(text(
                form("subscriberIDs[" + bank.getBankId() + "]"),
                Symbol("_label") -> "",
                (if (inEditMode || userId == null) Symbol("placeholder") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.userID") else Symbol("placeholder") -> ""),
                Symbol("autocomplete") -> "off",
                disabledArgNotEditMode(),
            )),format.raw/*314.14*/("""
        """)))}),format.raw/*315.10*/("""
    """),format.raw/*316.9*/("""</div>

    <div id="tabaccounts" class="tab-pane fade """),_display_(if(openTab.equals(Tab.ACCOUNTS.label))/*318.48*/ {_display_(Seq[Any](format.raw/*318.50*/("""show active""")))}),format.raw/*318.61*/("""">
    """),_display_(for(bank <- BankSettings.findBanksForTenants(tenants)) yield /*319.74*/ {_display_(Seq[Any](format.raw/*319.76*/("""
        """),format.raw/*320.9*/("""<div class="accordion mb-3" id="bank"""),_display_(bank.getBankId),format.raw/*320.47*/("""-accordion">
            <div class="accordion-item">
                <h2 class="accordion-header" id="bank"""),_display_(bank.getBankId),format.raw/*322.55*/("""-header">
                    <button class="accordion-button" type="button" data-bs-toggle="collapse"
                    data-bs-target="#bank"""),_display_(bank.getBankId),format.raw/*324.43*/("""-collapse" aria-expanded="true"
                    aria-controls="bank"""),_display_(bank.getBankId),format.raw/*325.41*/("""">
                    """),_display_(bankiconandname(bank)),format.raw/*326.39*/("""
                    """),format.raw/*327.21*/("""</button>
                </h2>
                <div id="bank"""),_display_(bank.getBankId),format.raw/*329.31*/("""-collapse" class="accordion-collapse collapse show"
                aria-labelledby="bank"""),_display_(bank.getBankId),format.raw/*330.39*/("""-header" data-bs-parent="#bank"""),_display_(bank.getBankId),format.raw/*330.71*/("""-accordion">
                    <div class="accordion-body" id="bank"""),_display_(bank.getBankId),format.raw/*331.58*/("""-accordion-body">
                        """),_display_(if(inEditMode || userId == null)/*332.54*/ {_display_(Seq[Any](format.raw/*332.56*/("""
                            """),format.raw/*333.29*/("""<div class="row mb-3 ">
                                <label class="col-sm-3 col-form-label text-end fw-bold">"""),_display_(Messages("users.accountpermission.selectall")),format.raw/*334.154*/("""</label>
                                <div class="col-sm-8 col-md-7 col-lg-6 ">
                                    <div class="input-group">
                                        <button type="button" class="btn btn-secondary bl-button-icon" id="select_all_bank_"""),_display_(bank.getBankId),format.raw/*336.150*/("""">
                                        """),_display_(Messages("users.accountpermission.authorization")),format.raw/*337.41*/("""
                                        """),format.raw/*338.41*/("""</button>

                                        <button type="button" class="btn btn-secondary bl-button-icon" id="select_none_bank_"""),_display_(bank.getBankId),format.raw/*340.127*/("""">
                                        """),_display_(Messages("users.accountpermission.authorization.no")),format.raw/*341.43*/("""
                                        """),format.raw/*342.41*/("""</button>
                                        """),_display_(if(userId == null || !Bool.valueOf(Utils.fieldValue(form, "localUser")))/*343.107*/ {_display_(Seq[Any](format.raw/*343.109*/("""
                                            """),format.raw/*344.45*/("""<button type="button" class="btn btn-secondary" id="select_default_bank_"""),_display_(bank.getBankId),format.raw/*344.120*/("""">
                                            """),_display_(Messages("users.accountpermission.fromprofile")),format.raw/*345.58*/("""
                                            """),format.raw/*346.45*/("""</button>
                                        """)))}),format.raw/*347.42*/("""
                                    """),format.raw/*348.37*/("""</div>
                                </div>
                            </div>
                            <hr>
                        """)))}),format.raw/*352.26*/("""
                        """),_display_(for(account <- Account.findAccountsForBank(bank)) yield /*353.88*/ {_display_(Seq[Any](format.raw/*353.90*/("""
                            """),_display_(radiogroup(
                                form("accounts[" + account.getId + "]"),
                                Users.getAccountOptions(userId, account, messages),
                                Symbol("_label") -> Account.getDefaultDisplayName(account),
                                Symbol("labeltitle") -> PaymentUtils.getAccountDisplayNameForTooltip(account, messages),
                                Symbol("class") -> "form-inline bl-radio-button",
                                disabledArgNotEditMode(),
                            )),format.raw/*360.30*/("""
                            """),_display_(if(allowLimitCheck(account))/*361.72*/ {_display_(Seq[Any](format.raw/*361.74*/("""
                                """),_display_(input(
                                    form("accountLimits[" + account.getId + "]"),
                                    Symbol("_label") -> "",
                                    disabledArgNotEditMode(additionalClause = !Bool.valueOf(Utils.fieldValue(form, "accounts[" + account.getId + "]"))),
                                ) { (id, name, value, args) =>
                                    // Body for an account limit input, shown only when
                                    // allowLimitCheck is true for the account's bank tenant.
                                    // disabledArgNotEditMode also locks it when the account's
                                    // permission value does not parse as true, so a limit can only
                                    // be entered for a permitted account. The currency symbol
                                    // comes from the account currency and the UI locale. Element
                                    // ids around it are built from the bank id, so bank 5 gives
                                    // bank5-accordion, bank5-header and bank5-collapse, the last
                                    // being what the accordion button targets.
                                    _display_(Seq[Any](format.raw/*366.38*/("""
                                    """),format.raw/*367.37*/("""<div class="input-group """),_display_(invalidClass("accountLimits[" + account.getId + "]")),format.raw/*367.133*/("""">
                                        <div class="input-group-text">"""),_display_(Messages("users.accountpermission.limit")),format.raw/*368.73*/("""</div>
                                        <input type="text" id=""""),_display_(id),format.raw/*369.64*/("""" name=""""),_display_(name),format.raw/*369.73*/("""" """),_display_(if(value.isDefined)/*369.83*/ {_display_(Seq[Any](format.raw/*369.85*/("""
                                            """),format.raw/*370.45*/("""value=""""),_display_(value.get),format.raw/*370.55*/("""" """)))}),format.raw/*370.58*/(""" """),_display_(buildArgs(form("accountLimits[" + account.getId + "]"), args)),format.raw/*370.134*/(""">
                                        <div class="input-group-text">"""),_display_(Utils.getCurrencySymbol(account.getCurrency, messages.lang().locale)),format.raw/*371.105*/("""</div>
                                    </div>
                                """)))}),format.raw/*373.34*/("""
                            """)))}),format.raw/*374.30*/("""
                        """)))}),format.raw/*375.26*/("""
                    """),format.raw/*376.21*/("""</div>
                </div>
            </div>
        </div>
    """)))}),format.raw/*380.6*/("""
    """),format.raw/*381.5*/("""</div>
</div>
"""))}
    }
    
    // Template9 entry point: it takes all nine values as one flat list and passes the last three
    // to the implicit group of apply, so callers without those implicits in scope can still
    // render.
    def render(form:play.data.Form[UserForm],userId:Integer,tenants:jList[Tenant],userImport:java.lang.Boolean,inEditMode:java.lang.Boolean,openTab:String,request:Http.Request,fieldConstructor:FieldConstructor,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,userId,tenants,userImport,inEditMode,openTab)(request,fieldConstructor,messages)
    
    // Curried function value of the template: the first call fixes the six page arguments and the
    // second the request, field constructor and messages, after which apply runs.
    def f:((play.data.Form[UserForm],Integer,jList[Tenant],java.lang.Boolean,java.lang.Boolean,String) => (Http.Request,FieldConstructor,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,userId,tenants,userImport,inEditMode,openTab) => (request,fieldConstructor,messages) => apply(form,userId,tenants,userImport,inEditMode,openTab)(request,fieldConstructor,messages)
    
    // Returns the template object itself.
    def ref: this.type = this

}
