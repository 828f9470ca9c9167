/*
 * Renders the setup page for choosing a workspace directory. It shows a form that posts to the
 * Setup workspace route, holding a CSRF token, the form's global errors, a mandatory-field note,
 * one text input bound to workspaceDir and a submit button, all inside the main layout. apply
 * builds the markup, while render and f reach apply with the request and messages passed
 * explicitly or curried. Labels come from BankingApiMessages in the locale of the implicit
 * Messages, and other text comes from Play message keys.
 */
package views.html.setup

import controllers.Setup
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import models.SetupForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import views.Utils
import views.html.forms._
import views.html.globalErrors
import views.html.helper._
import views.html.main
import views.html.submitbutton

object workspace extends play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[SetupForm],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.Html] {

  def apply(setupForm: Form[SetupForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.Html = {
    _display_ {
      {
        // The text helper below picks up this implicit, so Utils.getFormFieldConstructor(false)
        // decides how the field is wrapped.
        implicit def implicitField = { Utils.getFormFieldConstructor(false) }

// The pieces are emitted in sequence order, and the raw strings add only whitespace between
// elements.
Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(main(play.api.i18n.Messages("setup.header"), play.api.i18n.Messages("setup.lead", Setup.DISPLAY_NAME), null, null, false) {_display_(Seq[Any](format.raw("""

    """),_display_(form(routes.Setup.workspace()) {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField(request.asScala())),format.raw("""
        """),_display_(globalErrors(setupForm.globalErrors)),format.raw("""
        """),_display_(mandatoryDescription()),format.raw("""
        """),_display_(text(setupForm("workspaceDir"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.dataDirectory"), 'placeholder -> play.api.i18n.Messages("setup.workspace.placeholder"), '_class -> "mandatory")),format.raw("""
        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("workspace_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.next"))),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes all arguments in one list, for callers that have no implicits in scope.
  def render(setupForm: Form[SetupForm], request: play.mvc.Http.Request, messages: play.i18n.Messages): play.twirl.api.Html = apply(setupForm)(request, messages)

  // Curried form of apply: supply the form first, then the request and messages.
  def f:((Form[SetupForm]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.Html) = (setupForm) => (request,messages) => apply(setupForm)(request,messages)

  def ref: this.type = this

}
