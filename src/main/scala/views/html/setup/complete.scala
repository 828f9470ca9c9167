package views.html.setup

import de.garvovio.banking.api.BankingApiMessages
import play.i18n.Messages
import play.mvc.Http.Request
import views.html._
import views.html.forms._

object complete extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Last page of the setup wizard: the workspace and the database are ready. The button leads to
   * the login, which asks for the licence and the first user while there is none.
   */
  def apply()(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

import controllers.Setup.DISPLAY_NAME

Seq[Any](format.raw("""
"""),_display_(main(play.api.i18n.Messages("setup.complete"), play.api.i18n.Messages("setup.complete.lead", DISPLAY_NAME), null, null, false) {_display_(Seq[Any](format.raw("""
    """),_display_(free() {_display_(Seq[Any](format.raw("""
        <a class="btn btn-primary" href=""""),_display_(controllers.routes.Logins.index()),format.raw("""">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  def render(request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply()(request,messages)

  def f:(() => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = () => (request,messages) => apply()(request,messages)

  def ref: this.type = this

}
