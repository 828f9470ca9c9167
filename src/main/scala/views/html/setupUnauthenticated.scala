/*
 * Renders a warning page in the main layout for a request that may not run the setup wizard. The
 * same message, with ipAddress as its argument, serves as the lead and again as the alert text.
 */
package views.html

import play.i18n.Messages
import play.mvc.Http.Request

/**
 * The Template3 interface: ipAddress, then the request and messages.
 */
object setupUnauthenticated extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[String,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Shown to every visitor but the first while the setup wizard runs: only the address that
   * opened the wizard may complete it.
   */
  def apply(ipAddress: String)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// main receives null for menu and path and false as its last flag, as on the other setup pages.
Seq[Any](format.raw("""
"""),_display_(main(play.api.i18n.Messages("setup.header"), play.api.i18n.Messages("setup.unauthenticated", ipAddress), null, null, false) {_display_(Seq[Any](format.raw("""
    <div class="alert alert-warning" role="alert">"""),_display_(play.api.i18n.Messages("setup.unauthenticated", ipAddress)),format.raw("""</div>
""")))}),format.raw("""
"""))
      }
    }
  }

  // Passes the implicits explicitly and delegates to apply.
  def render(ipAddress:String,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(ipAddress)(request,messages)

  def f:((String) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (ipAddress) => (request,messages) => apply(ipAddress)(request,messages)

  def ref: this.type = this

}
