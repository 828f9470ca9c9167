/*
 * Renders a localized modal dialog holding a multipart form that uploads a customer file and a
 * password to the tenant import route. The form body carries the CSRF token field, a table pairing
 * each label with its input, and submit and abort buttons. apply builds the markup from its
 * implicit request, messages and field constructor. render and f expose the same output through
 * the three-argument template interface.
 */
package views.html.settings

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.api.i18n.Messages
import controllers._
import play.core.j.PlayMagicForJava._
import play.mvc._
import views.html._
import views.html.helper._

object tenantsimportmodal extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Http.Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Takes no explicit arguments: the implicit request supplies what the CSRF field needs, and the
   * implicit messages resolve every localized label.
   */
  def apply/*1.2*/()(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// The multipart enctype is required for the browser to send the chosen file's contents; without it
// only the file name would be posted.
Seq[Any](format.raw/*1.70*/("""

"""),_display_(form(routes.Tenants.importCustomer(), 'enctype -> "multipart/form-data")/*3.88*/ {_display_(Seq[Any](format.raw/*3.90*/("""
    """),_display_(helper.CSRF.formField),format.raw/*4.18*/("""
    """),_display_(modal("tenants.new", 'id -> "new_tenant_import_modal")/*5.5*/ {_display_(Seq[Any](format.raw/*5.7*/("""
    """),format.raw/*6.5*/("""<p id="new_tenant_prepare_question_text">"""),_display_(Messages("tenants.new.lead")),format.raw/*6.62*/("""</p>
    <table class="table table-condensed borderless description-table">
        <tbody>
            <tr>
                <td>
                    <label for="importTenant">
                    """),_display_(Messages("tenants.importCustomerFile")),format.raw/*12.22*/("""
                    """),format.raw/*13.21*/("""</label>
                </td>
                <td>
                    <input type="file" id="importTenant" name="importTenant" class="form-control">
                </td>
            </tr>
            <tr>
                <td>
                    <label for="importPassword">
                    """),_display_(Messages("tenants.importCustomerPassword")),format.raw/*22.22*/("""
                    """),format.raw/*23.21*/("""</label>
                </td>
                <td>
                    <input type="text" id="importPassword" name="importPassword" class="form-control" autocomplete="new-password">
                </td>
            </tr>
        </tbody>
    </table>
""")))}/*29.6*/ {_display_(Seq[Any](format.raw("""
    """),format.raw("""<button type="submit" class="btn btn-primary">"""),_display_(Messages("general.import")),format.raw("""</button>
    <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
    """),_display_(Messages("general.abort")),format.raw("""
    """),format.raw("""</button>
""")))}),format.raw/*38.3*/("""
""")))}),format.raw/*39.2*/("""
"""))
      }
    }
  }

  // Gives the same result as apply, but with the implicits passed as ordinary arguments to satisfy
  // Template3.
  def render(request:Http.Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply()(request,messages,fieldConstructor)

  // Curried function form of apply: an empty call first, then the three context values.
  def f:(() => (Http.Request, play.i18n.Messages, FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = () => (request,messages,fieldConstructor) => apply()(request,messages,fieldConstructor)

  def ref: this.type = this

}
