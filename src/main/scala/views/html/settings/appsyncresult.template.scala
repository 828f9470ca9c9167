/*
 * Renders the page shown once app synchronization is ready: the main layout under the SyncWithApp
 * menu entry, breadcrumbs back to the sync start, a page script, and a green card holding the
 * result. The encrypted result only travels inside the QR code image URL, while the plain result
 * is shown as text and also placed on the copy button. Visible text comes from the given messages,
 * except the back link label, which BankingApiMessages looks up by the locale of those messages.
 * apply builds the markup, and render and f just forward to it.
 */
package views.html.settings

import controllers.AppSync
import de.garvovio.banking.api.BankingApiMessages
import play.api.i18n.Messages
import play.mvc.Http.Request
import views.Menu
import views.Utils
import views.html.{breadcrumbs, cardheaderinfo, javascript, main}
import views.html.forms.free
import views.html.helper.FieldConstructor

/**
 * Fixes the parameter shape for every entry point: the encrypted result, the plain result, the
 * request and the messages, producing HTML output.
 */
object appsyncresult extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[String,String,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Request and messages are implicit so that the nested layout, breadcrumb, card and form helpers
   * receive them without being passed by hand.
   */
  def apply/*1.2*/(resultEncrypted: String, resultPlain: String)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
// field constructor picked up implicitly by the form helpers
implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

// Fragments are appended in the order listed, so reordering them moves markup on the page. Dynamic
// values such as resultPlain go through _display_ rather than format.raw, so they are escaped for
// HTML, including inside the data-tocopy attribute.
Seq(format.raw/*1.95*/("""
"""),format.raw/*7.1*/("""

"""),_display_(/*8.2*/main(Messages("syncwithapp.ready"), Messages("syncwithapp.ready.lead"), Menu.SyncWithApp, "settings/synchronize-app")/*8.133*/ {_display_(Seq[Any](format.raw/*8.135*/("""
    """),_display_(/*9.6*/breadcrumbs(Seq("syncwithapp" -> List('link -> controllers.routes.AppSync.start()), "syncwithapp.ready" -> null))),format.raw/*9.137*/("""
    """),_display_(/*10.6*/javascript("settings/appsyncresult.js")()),format.raw/*10.45*/("""

    """),_display_(/*12.6*/free(Seq())/*12.17*/ {_display_(Seq[Any](format.raw/*12.19*/("""
        """),format.raw/*13.9*/("""<div class="card border-success">
            """),_display_(/*14.14*/cardheaderinfo(Messages("syncwithapp.ready"), Messages("syncwithapp.ready.lead"), "card-header bg-success")),format.raw/*14.118*/("""
            """),format.raw/*15.13*/("""<div class="card-body">
                <p>"""),_display_(/*16.21*/Messages("syncwithapp.result.description")),format.raw/*16.63*/("""</p>
                <p>"""),_display_(/*17.21*/Messages("syncwithapp.result.description.qrcode", AppSync.getMobileAppName(messages))),format.raw/*17.95*/("""</p>
                <div class="d-flex justify-content-center">
                    <img src=""""),_display_(/*19.32*/controllers/*19.43*/.routes.Application.qrCode(resultEncrypted)),format.raw/*19.86*/("""" alt=""""),_display_(/*19.94*/Messages("syncwithapp.qrcodefailed")),format.raw/*19.129*/("""">
                </div>
                <p>"""),_display_(/*21.21*/Messages("syncwithapp.result.description.noqrcode")),format.raw/*21.72*/("""</p>
                <p id="syncid" class="d-flex justify-content-center">
                    """),_display_(/*23.22*/resultPlain),format.raw/*23.33*/("""
                """),format.raw/*24.17*/("""</p>
                <p class="d-flex justify-content-center">
                <button class="btn btn-secondary" id="appsyncresult_copy2clipboard" data-tocopy=""""),_display_(/*26.99*/resultPlain),format.raw/*26.110*/(""""
                data-donetext=""""),_display_(/*27.32*/Messages("general.copiedtoclipboard")),format.raw/*27.69*/("""">
                    <span class="fa fa-clipboard bl-button-icon"></span>"""),_display_(/*28.73*/Messages("general.copytoclipboard")),format.raw/*28.108*/("""
                """),format.raw/*29.17*/("""</button>
                </p>
            </div>
            <div class="card-footer">
                <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                <a href=""""),_display_(/*34.27*/controllers/*34.38*/.routes.AppSync.start()),format.raw/*34.61*/("""" class="btn btn-secondary" role="button">"""),_display_(/*34.104*/BankingApiMessages/*34.122*/.getString(messages.lang().locale, "GeneralMessages.back")),format.raw/*34.182*/("""</a>
            </div>
        </div>
    """)))}),format.raw/*37.6*/("""
""")))}),format.raw/*38.2*/("""
"""))
      }
    }
  }

  // Same result as apply, but with all four arguments in one list, for callers that cannot supply
  // implicits.
  def render(resultEncrypted:String,resultPlain:String,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(resultEncrypted,resultPlain)(request,messages)

  // Curried form keeping the two argument groups of apply, so the results can be bound before the
  // request and messages are known.
  def f:((String,String) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (resultEncrypted,resultPlain) => (request,messages) => apply(resultEncrypted,resultPlain)(request,messages)

  // Returns this singleton with its precise type.
  def ref: this.type = this

}
