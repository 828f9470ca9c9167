/*
 * Renders the database update status page: a card inside the main layout, plus a link back to
 * Setup.databaseUpdateCheck. The card text comes from the shared Setup.DB_UPDATE_RUNNER, which
 * supplies the current update version, the number of pending updates, and any recorded exception
 * with its line number. Those values are read each time apply runs, so the page shows the runner's
 * state at that moment. render and f both pass their arguments to apply.
 */
package views.html.setup

import play.api.i18n.Messages
import play.mvc.Http
import play.twirl.api.Format
import controllers.Setup
import controllers.routes
import views.html.main
import views.html.cardheaderinfo

object dbUpdate extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Takes no explicit arguments, because everything shown comes from the request, the messages and
   * the runner's shared state.
   */
  def apply/*1.2*/()(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
// The exception paragraph is produced only when getUpdateException is non-null. Otherwise the else
// branch contributes null, which adds no markup. For example, with no recorded failure, the body
// holds just the hint with the version and the size of getUpdatesToDo.
Seq[Any](format.raw/*1.35*/("""
"""),_display_(/*3.2*/main(Messages("setup.database.update"), Messages("setup.database.update.lead"), null, null, false)/*3.93*/ {_display_(Seq[Any](format.raw/*3.95*/("""
  """),format.raw/*5.3*/("""<div class="card">
    """),_display_(/*6.6*/cardheaderinfo(Messages("setup.database.update"), Messages("setup.database.update.lead"))),format.raw/*6.94*/("""
    """),format.raw/*7.5*/("""<div class="card-body">
      """),_display_(/*8.8*/Messages("setup.database.update.hint", Setup.DB_UPDATE_RUNNER.getCurrentUpdateVersion, Setup.DB_UPDATE_RUNNER.getUpdatesToDo.size())),format.raw/*8.136*/("""
      """),_display_(/*9.8*/if(Setup.DB_UPDATE_RUNNER.getUpdateException != null)/*9.61*/ {_display_(Seq[Any](format.raw/*9.63*/("""
        """),_display_(/*10.10*/Messages("setup.database.update.exception", Setup.DB_UPDATE_RUNNER.getUpdateException, Setup.DB_UPDATE_RUNNER.getUpdateExceptionLineNumber)),format.raw/*10.144*/("""
      """)))} else null),format.raw/*12.8*/("""
    """),format.raw/*13.5*/("""</div>
    <div class="card-footer">
      <a href=""""),_display_(/*15.17*/routes/*15.23*/.Setup.databaseUpdateCheck()),format.raw/*15.51*/("""" class="btn btn-secondary" role="button">"""),_display_(/*15.94*/Messages("setup.database.update.recheck")),format.raw/*15.135*/("""</a>
    </div>
  </div>

""")))}/*19.3*/),format.raw/*19.6*/("""
"""))}
  }

  // Same output as apply, with the request and messages passed explicitly.
  def render(request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply()(request,messages)

  // Returns a function that takes no arguments first and then the request and messages, and calls
  // apply.
  def f:(() => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = () => (request,messages) => apply()(request,messages)

  // Returns this same template object.
  def ref: this.type = this

}
