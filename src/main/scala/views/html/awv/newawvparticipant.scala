/*
 * Builds the HTML page for creating a new participant. The content goes inside the main layout,
 * which gets a localized title and lead, a menu entry and a page id. The content is breadcrumbs,
 * the form's global errors, and a form that holds a CSRF field and the shared awvparticipantform
 * fragment. The render and f members both reach the same output by calling apply.
 */
package views.html.awv

import de.garvovio.banking.api.BankingApiMessages
import models.AwvParticipantForm
import play.core.j.PlayMagicForJava._
import play.mvc._
import play.data._
import play.twirl.api.{BaseScalaTemplate, Format}
import views.{Menu, Utils}
import views.html.{breadcrumbs, globalErrors, helper, main}
import views.html.helper.{FieldConstructor, form}

object newawvparticipant extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[models.AwvParticipantForm],play.i18n.Messages,Http.Request,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The title and lead text are looked up in BankingApiMessages using the locale of the implicit
   * Messages. The last breadcrumb has a null link, so it marks the current page.
   */
  def apply(participantForm: Form[AwvParticipantForm])(implicit messages:play.i18n.Messages, request: Http.Request):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(main(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newAwvParticipant"), BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newAwvParticipantLead"), Menu.AwvParticipants, "awv/participant-create") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs(("awv.participants.title" -> List('link -> controllers.routes.Awv.participants())), (BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newAwvParticipant") -> null))),format.raw("""
    """),_display_(globalErrors(participantForm.globalErrors())),format.raw("""
    """),_display_(form(controllers.routes.Awv.newParticipant(true)) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(awvparticipantform(participantForm, null, false)),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    
  }

  // Takes all arguments in one parameter list and passes them on to apply.
  def render(participantForm:Form[AwvParticipantForm],messages:play.i18n.Messages,request:Http.Request): play.twirl.api.HtmlFormat.Appendable = apply(participantForm)(messages,request)

  // Curried version of apply.
  def f:((Form[AwvParticipantForm]) => (play.i18n.Messages,Http.Request) => play.twirl.api.HtmlFormat.Appendable) = (participantForm) => (messages,request) => apply(participantForm)(messages,request)

  def ref: this.type = this

  // Form helpers in this object pick up this field constructor implicitly.
  private implicit def implicitFieldConstructor: FieldConstructor =
    Utils.getFormFieldConstructor(false)
}
