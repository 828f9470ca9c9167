/*
 * Renders the database connection settings page as HTML. It emits a script include carrying the
 * database URL templates, then a form that posts to the given call. The form holds a CSRF token,
 * global errors, a note on mandatory fields, a database type select, URL, username and password
 * fields, and a submit button. apply builds the markup, and render and f hand the same arguments
 * through to it. Labels come from the request's Messages or BankingApiMessages for the current
 * locale.
 */
package views.html

import controllers.Preferences
import controllers.Setup
import de.garvovio.banking.api.BankingApiMessages
import models.Database
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http
import views.Utils
import views.html.helper.FieldConstructor

/**
 * Implements Template6 over the form, call, label, footer flag, request and messages. Text passed
 * through format.raw is appended as is, while values wrapped in _display_ are written through
 * HtmlFormat.
 */
object databasesettings extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[Form[Database],play.api.mvc.Call,String,Boolean,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  import views.html.forms._

  /**
   * footer defaults to false, so callers that omit it get the submit button inside free() instead
   * of a card footer. The implicit request is needed by helper.CSRF.formField, and messages
   * supplies the locale for the labels.
   */
  def apply(form: Form[Database], url: play.api.mvc.Call, submitButtonLabel: String, footer: Boolean = false)(implicit request: Http.Request, messages: Messages):  play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

      {
        // field constructor picked up by the form field helpers below
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        // The script include is emitted before the form. Each field is looked up by name in form
        // ("db_type", "url", "username", "password"), so those keys must match the Database form's
        // field names for values and errors to show.
        Seq[Any](format.raw("""
    """),format.raw("""

    """),_display_(javascript(file = "databasesettings.js", id = "databasesettings_js", data = Preferences.getDatabaseURLTemplates)),format.raw("""

    """),_display_(helper.form(url) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors)),format.raw("""
        """),_display_(mandatoryDescription()),format.raw("""

        """),_display_(select(form("db_type"), Preferences.getDatabaseTypes(messages), '_label->BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.database"), '_default -> play.api.i18n.Messages("setup.database.type.default", Setup.DISPLAY_NAME))),format.raw("""
        """),_display_(text(form("url"), '_label -> "setup.database.url", '_class -> "mandatory", 'title -> play.api.i18n.Messages("setup.database.url.placeholder"))),format.raw("""
        """),_display_(text(form("username"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.user"), '_class -> "mandatory", 'title -> play.api.i18n.Messages("setup.database.username.placeholder", Setup.DISPLAY_NAME))),format.raw("""
        """),_display_(password(form("password"), '_keepValue -> true, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.password"), 'title -> play.api.i18n.Messages("setup.database.password.placeholder", Setup.DISPLAY_NAME))),format.raw("""

        """),_display_(if(footer) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card-footer">
                <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                """),_display_(submitbutton("database_settings_submit", submitButtonLabel, 'icon -> "fa-external-link")),format.raw("""
            """),format.raw("""</div>
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(free() {_display_(Seq[Any](format.raw("""
                """),_display_(submitbutton("database_settings_submit", submitButtonLabel, 'icon -> "fa-external-link")),format.raw("""
            """)))}),format.raw("""
        """)))} ),format.raw("""
    """)))}))
      }
    }
  }

  /**
   * Takes all six arguments explicitly, with no implicits, and forwards them to apply.
   */
  def render(form:Form[Database],url:play.api.mvc.Call,submitButtonLabel:String,footer:Boolean,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,url,submitButtonLabel,footer)(request,messages)

  /**
   * Returns a curried function that mirrors apply's two parameter lists. It calls apply only when
   * both argument groups have been supplied.
   */
  def f:((Form[Database],play.api.mvc.Call,String,Boolean) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,url,submitButtonLabel,footer) => (request,messages) => apply(form,url,submitButtonLabel,footer)(request,messages)

  /**
   * Returns this same object, typed as its singleton type.
   */
  def ref: this.type = this

}
