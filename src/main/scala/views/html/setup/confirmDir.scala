/*
 * Renders the setup page that shows the proposed data directory read-only and asks the user to
 * confirm creating it or go back. apply wraps the page in the main layout and builds its HTML from
 * raw text pieces and displayed values. Page headings come from Play's i18n messages, while field
 * and button labels come from BankingApiMessages for the request's locale. render and f expose the
 * same output through the three-argument template interface and a curried function.
 */
package views.html.setup

import de.garvovio.banking.api.BankingApiMessages
import models.SetupForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import views.Utils
import views.html._
import views.html.forms._

object confirmDir extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[Form[SetupForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Being implicit, this constructor is picked up by the text helper below to lay out the field's
   * label, help text and warning.
   */
  private implicit def implicitField: (helper.FieldConstructor) = Utils.getFormFieldConstructor(false)

  /********************************************
  * setup page asking to confirm the creation *
  * of the data directory                     *
  ********************************************/
  def apply/*9.2*/(setupForm: Form[SetupForm])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {import helper._

import controllers.Setup.DISPLAY_NAME

// The form posts to Setup.confirmDir with a CSRF token. Both submit buttons send the same form and
// differ only in their name parameter, back or confirm. workspaceDir is shown read-only, so the
// user sees the value without editing it.
Seq[Any](format.raw/*9.63*/("""
"""),format.raw/*10.1*/("""

"""),_display_(/*13.2*/main(play.api.i18n.Messages("setup.header"), play.api.i18n.Messages("setup.lead", DISPLAY_NAME), null, null, false)/*13.69*/ {_display_(Seq[Any](format.raw/*13.71*/("""

    """),_display_(/*15.6*/helper/*15.12*/.form(controllers.routes.Setup.confirmDir)/*15.55*/ {_display_(Seq[Any](format.raw/*15.57*/("""
        """),_display_(/*16.10*/CSRF/*16.14*/.formField),format.raw/*16.24*/("""
        """),_display_(/*17.10*/globalErrors(setupForm.globalErrors())),format.raw/*17.48*/("""

        """),_display_(/*19.10*/text(setupForm("workspaceDir"),
            '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.dataDirectory"),
            'readonly -> true,
            '_warning -> true,
            '_help -> play.api.i18n.Messages("setup.workspace.create"),
            '_showIconWarning -> true)),format.raw/*24.38*/("""

        """),_display_(/*26.10*/free()/*26.16*/ {_display_(Seq[Any](format.raw/*26.18*/("""
            """),_display_(/*27.14*/submitbutton("confirm_dir_back", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back"), '_class -> "btn btn-secondary", '_name -> "back")),format.raw/*27.164*/("""
            """),_display_(/*28.14*/submitbutton("confirm_dir_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.createDirectory"), '_class -> "btn btn-warning", '_name -> "confirm")),format.raw/*28.176*/("""
        """)))}),format.raw/*29.10*/("""
    """)))}),format.raw/*30.6*/("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes all three arguments in one list and passes request and messages explicitly to apply's
  // implicit list.
  def render(setupForm:Form[SetupForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(setupForm)(request,messages)

  // Curried form of apply: the form first, then request and messages.
  def f:((Form[SetupForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (setupForm) => (request,messages) => apply(setupForm)(request,messages)

  // Returns this same template object.
  def ref: this.type = this

}
