/*
 * Builds an HTML page for one setup step, placing a block built by free inside the main layout
 * with translated header and lead text. The block holds a translated completion note, an optional
 * error alert, a link to the PDF route and a link back to the start route. apply builds the
 * markup; render and f offer the same call in flat and curried shapes.
 */
package views.html.setup

import play.mvc.Http.Request
import views.html.main
import views.html.forms.free

object geva2 extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[String,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A null errorMessage leaves out the alert div; any other value is written into it through
   * Twirl's HTML escaping.
   */
  def apply/*1.2*/(errorMessage: String)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


import controllers._

Seq[Any](format.raw/*1.69*/("""

"""),_display_(main(play.api.i18n.Messages("geva.setup.header"),play.api.i18n.Messages("geva.setup.lead"),null,null,false)/*4.72*/ {_display_(Seq[Any](format.raw/*4.74*/("""

    """),_display_(free()/*6.6*/ {_display_(Seq[Any](format.raw/*6.8*/("""
        """),format.raw/*7.9*/("""<p>"""),_display_(play.api.i18n.Messages("geva.setup.done")),format.raw/*7.68*/("""</p>
        """),_display_(if(errorMessage != null)/*8.46*/ {_display_(Seq[Any](format.raw/*8.48*/("""
            """),format.raw/*9.13*/("""<div class="alert alert-danger" role="alert">"""),_display_(errorMessage),format.raw/*9.59*/("""</div>
        """)))}),format.raw/*10.10*/("""
        """),format.raw/*11.9*/("""<a class="btn btn-success" href=""""),_display_(routes.GevaSetup.getPDF()),format.raw/*11.44*/("""">INI.pdf</a>
        <a class="btn btn-primary" href=""""),_display_(routes.GevaSetup.start()),format.raw/*12.72*/("""">"""),_display_(_root_.de.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.next")),format.raw/*12.195*/("""</a>
    """)))}),format.raw/*13.6*/("""
""")))}),format.raw/*14.2*/("""
"""))
      }
    }
  }

  // Takes all three arguments in one list and forwards them to apply.
  def render(errorMessage:String,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(errorMessage)(request,messages)

  // Returns apply as a function value, taking the message first and the request and messages
  // second.
  def f:((String) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (errorMessage) => (request,messages) => apply(errorMessage)(request,messages)

  def ref: this.type = this

}
