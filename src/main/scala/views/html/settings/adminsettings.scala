/*
 * Renders the system or tenant settings page inside main. It shows an info alert after defaults
 * were loaded, an action bar, and one form that posts every shown preference to
 * updateAdminPreferences. apply picks the preference type from tenantId and collects, per
 * category, the preferences this user may see. Each preference is rendered through the preference
 * template with an application id derived from the category name.
 */
package views.html.settings

import controllers.{Preferences, routes}
import controllers.Preferences.{Category, Type}
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Preference, Tenant, User}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.{DynamicForm, Form}
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * The settings for the whole system (administrator) or for one tenant (tenantId given): every
 * setting of that kind grouped by its area, the maintenance actions (clean up sent and fetched
 * files, distributed-signature and cash-management data, unlock all payments) and the database
 * tools. Saved by updateAdminPreferences.
 */
object adminsettings extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Form[DynamicForm.Dynamic], User, Integer, Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * tenantId null means system-wide settings; defaultsLoaded only switches on the confirmation
   * alert.
   */
  def apply(form: Form[DynamicForm.Dynamic], user: User, tenantId: Integer, defaultsLoaded: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Every field helper on this page uses the constructor from getFormFieldConstructor(false).
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Selects which preferences are listed: admin settings at system level, tenant settings
    // otherwise.
    val prefType = if (tenantId == null) Type.ADMIN_SETTING else Type.TENANT_SETTING
    // tenant is used only for the page title.
    val tenant: Tenant = if (tenantId == null) null else Tenant.findById(tenantId)
    // Maps a category to an application id by its enum name. Cases are tried in order, so the
    // exact PAYMENTS_SEPA match must stay ahead of the PAYMENTS prefix: PAYMENTS_SEPA gives SEPA,
    // while another name beginning with PAYMENTS gives PAYMENTS. Any unmatched name falls back to
    // BANKING.
    def appId(c: Category): Preference.ApplicationId = c.name match {
      case "GENERAL_UPDATE" => Preference.ApplicationId.UPDATE
      case n if n.startsWith("TRANSFER") => Preference.ApplicationId.TRANSFER
      case n if n.startsWith("CM") => Preference.ApplicationId.CM
      case "PAYMENTS_SEPA" => Preference.ApplicationId.SEPA
      case n if n.startsWith("PAYMENTS") => Preference.ApplicationId.PAYMENTS
      case "AWV" => Preference.ApplicationId.AWZEL
      case _ => Preference.ApplicationId.BANKING
    }
    // Pairs each category, in enum order, with those of its prefType preferences that
    // showPreferenceForUser allows, then drops the empty ones so that no empty card is rendered.
    val categories = Category.values.toSeq.map(c => c -> Preferences.getPreferences(prefType, c).asScala.toSeq.filter(p => Preferences.showPreferenceForUser(user, p))).filter(_._2.nonEmpty)
    // The tenant title passes the tenant's name as message argument.
    val title = if (tenant != null) m("tenantsettings.title", tenant.getName) else m("adminsettings")
    _display_(main(title, m("adminsettings.lead"), Menu.Settings, "settings/system-settings") {
      _display_(Seq[Any](
        _display_(if (defaultsLoaded) _display_(Seq[Any](format.raw("<div class=\"alert alert-info\">"), _display_(m("preferences.loadDefaults.loaded")), format.raw("</div>"))) else null),
        _display_(navbar('id -> "adminsettings_action_menu", 'class -> "bl-action-menu") {
          // Load defaults is offered at both levels and carries tenantId. The dropdown with
          // cleanups, unlock and database tools needs both tenantId null and an administrator
          // user.
          _display_(Seq[Any](
            navbarbutton(m("preferences.loadDefaults"), "fa fa-rotate-left", 'link -> routes.Preferences.loadDefaultAdminPreferences(tenantId), 'id -> "load_defaults_button"),
            _display_(if (tenantId == null && user.isAdmin) navbarbutton("general.more", "fa fa-ellipsis", 'id -> "adminsettings_more", 'dropdownItems -> Array(
              Seq('_label -> m("preferences.cleanup.transfers"), 'icon -> "fa fa-broom", 'link -> routes.Preferences.cleanupTransfers(), 'id -> "cleanup_transfers_button"),
              Seq('_label -> m("preferences.cleanup.des"), 'icon -> "fa fa-broom", 'link -> routes.Preferences.cleanupDes(), 'id -> "cleanup_des_button"),
              Seq('_label -> m("preferences.cleanup.cm"), 'icon -> "fa fa-broom", 'link -> routes.Preferences.cleanupCm(), 'id -> "cleanup_cm_button"),
              Seq('_label -> m("preferences.unlockallpayments"), 'icon -> "fa fa-unlock", 'link -> routes.Preferences.unlockAllPayments(), 'id -> "unlock_payments_button"),
              Seq('divider -> true),
              Seq('_label -> m("databasemigration.title"), 'icon -> "fa fa-database", 'link -> routes.DatabaseMigration.form(), 'id -> "dbmigration_button"),
              Seq('_label -> m("databasequery.title"), 'icon -> "fa fa-terminal", 'link -> routes.DatabaseMigration.query(), 'id -> "dbquery_button"),
              Seq('_label -> m("databasereorganize.title"), 'icon -> "fa fa-wrench", 'link -> routes.DatabaseMigration.reorganize(), 'id -> "dbreorganize_button"))) else null)))
        }),
        helperForm(routes.Preferences.updateAdminPreferences(tenantId), 'id -> "adminsettings_form") {
          // After the CSRF token and errors, one card per category shows its localized name and
          // the preference inputs, followed by submit and a cancel link to the index page.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            _display_(for ((category, prefs) <- categories) yield _display_(Seq[Any](
              format.raw("<div class=\"card mb-3\"><div class=\"card-header\"><h5 class=\"mb-0\">"), _display_(category.getLocalizedName(messages)), format.raw("</h5></div><div class=\"card-body\">"),
              _display_(for (p <- prefs) yield preference(form, p, appId(category), user)),
              format.raw("</div></div>")))),
            free() { _display_(Seq[Any](submitbutton("adminsettings_submit", m("general.submit")), format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""),
              _display_(routes.Application.index().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>"))) }))
        }))
    })
  }

  /**
   * Positional form that passes request and messages to apply explicitly.
   */
  def render(form: Form[DynamicForm.Dynamic], user: User, tenantId: Integer, defaultsLoaded: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, user, tenantId, defaultsLoaded)(request, messages)

  /**
   * Curried form of apply: form arguments first, then the two implicits.
   */
  def f: (Form[DynamicForm.Dynamic], User, Integer, Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, user, tenantId, defaultsLoaded) => (request, messages) => apply(form, user, tenantId, defaultsLoaded)(request, messages)

  def ref: this.type = this
}
