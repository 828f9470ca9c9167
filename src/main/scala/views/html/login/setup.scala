/*
 * Renders the first-login setup page, where the initial user account is created, inside the main
 * layout with the navigation bar hidden. The form posts to Logins.createUser and carries a CSRF
 * token, a hidden license field, username, two password fields, the password rules, a local-user
 * checkbox and a submit button. Global form errors are shown above the fields. The entry point is
 * apply, and render and f both forward to it with the same arguments.
 */
package views.html.login

import de.garvovio.banking.api.BankingApiMessages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.i18n.Messages
import play.mvc.Http.Request
import views.html.helper.FieldConstructor
import views.html.main
import models.LoginSetup
import views.Utils.getFormFieldConstructor

/**
 * Output is built as HtmlFormat.Appendable, so the fragments below are joined as HTML rather than
 * as plain text.
 */
object setup extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[play.data.Form[LoginSetup],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The bound form fills each input with its value and errors. The request is needed implicitly by
   * CSRF.formField, and messages is adapted through the PlayMagicForJava import for the Scala
   * Messages lookups.
   */
  def apply/*1.2*/(form: play.data.Form[LoginSetup])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Being implicit, this constructor is picked up by every field helper in the body below.
        implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)

        // Unless autocomplete is disabled, a placeholder attribute without value is passed
        def usernameAutocomplete: (Symbol, String) = if (controllers.Setup.DISABLE_LOGIN_AUTOCOMPLETE) 'autocomplete -> "off" else '_a -> null

        // Fragments are written in sequence order; the raw fragments here add only line breaks.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(

        main(
          play.api.i18n.Messages("setup.bankSetup"),
          play.api.i18n.Messages("login.setup.lead", controllers.Setup.DISPLAY_NAME),
          menu = null,
          helpUrl = null,
          showNavBar = false) {
          // The username and password labels are looked up in BankingApiMessages for the locale of
          // the current language. The confirm-password and local-user labels are passed as keys.
          _display_(Seq[Any](format.raw/*9.2*/("""

    """),_display_(views.html.helper.form(controllers.routes.Logins.createUser())/*10.10*/ {_display_(Seq[Any](format.raw/*10.12*/("""
        """),_display_(views.html.helper.CSRF.formField),format.raw/*11.9*/("""
        """),_display_(views.html.globalErrors(form.globalErrors)),format.raw/*12.9*/("""
        """),_display_(views.html.forms.mandatoryDescription()),format.raw/*13.9*/("""
        """),_display_(views.html.forms.hidden(form("license"))),format.raw/*14.9*/("""

        """),_display_(views.html.forms.text(
          form("username"),
          '_label ->  BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.username"),
          '_class -> "mandatory",
          'placeholder -> play.api.i18n.Messages("login.username.placeholder"),
          usernameAutocomplete)),format.raw/*19.12*/("""
        """),_display_(views.html.forms.password(
          form("password"),
          '_label ->  BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.password"),
          '_class -> "mandatory",
          'autocomplete -> "off")),format.raw/*24.12*/("""
        """),_display_(views.html.forms.password(
          form("password2"),
          '_label -> "users.confirmpassword",
          '_class -> "mandatory",
          'autocomplete -> "off")),format.raw/*29.12*/("""

        """),_display_(views.html.forms.passwordrequirements()),format.raw/*31.9*/("""

        """),_display_(views.html.forms.checkbox(
          form("localUser"),
          '_label -> "login.localuser",
        )),format.raw/*35.10*/("""
        """),_display_(views.html.forms.free()/*36.18*/ {_display_(Seq[Any](format.raw/*36.20*/("""
            """),_display_(views.html.submitbutton("setup_bank_submit", play.api.i18n.Messages("setup.bankSetup"))),format.raw/*37.23*/("""
        """)))}),format.raw/*38.10*/("""
    """)))}),format.raw/*39.6*/("""
""")))}),format.raw/*40.2*/("""
"""))
      }
    }
  }

  /**
   * Takes all three arguments at once, as Template3 requires, and passes them to apply.
   */
  def render(form:play.data.Form[LoginSetup],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  /**
   * Curried form of apply, taking the form first and then the request and messages.
   */
  def f:((play.data.Form[LoginSetup]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  /**
   * Returns this same object.
   */
  def ref: this.type = this

}
