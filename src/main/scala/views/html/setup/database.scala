/*
 * Renders the database setup page by placing the databasesettings form partial inside the main
 * layout. The form posts to Setup.databaseCreate. The page title comes from BankingApiMessages for
 * the request's locale, and the lead and button texts come from Messages. render and f are other
 * ways to call apply, and both pass their arguments straight through to it.
 */
package views.html.setup

import controllers.routes
import models.Database
import views.html.main
import views.html.databasesettings
import play.api.i18n.Messages
import play.data.Form
import play.mvc.Http
import play.twirl.api.Format
import de.garvovio.banking.api.BankingApiMessages

object database extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[Database],Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The title uses messages.lang().locale as the lookup key. The two nulls and the false are
   * handed unchanged to main.
   */
  def apply/*1.2*/(form: Form[Database])(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
Seq[Any](format.raw/*1.49*/("""
"""),_display_(/*3.2*/main(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.database"), Messages("setup.database.lead"), null, null, false)/*3.116*/ {_display_(Seq[Any](format.raw/*3.118*/("""
  """),_display_(/*5.4*/databasesettings(form, routes.Setup.databaseCreate(), Messages("setup.completeDatabase"))),format.raw/*5.92*/("""
""")))}/*7.3*/),format.raw/*7.6*/("""
"""))}
  }

  // Takes the request and messages as explicit arguments instead of implicits, so callers can pass
  // all three values positionally.
  def render(form:Form[Database],request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // Curried form: supply the form first, then the request and messages.
  def f:((Form[Database]) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  def ref: this.type = this

}
