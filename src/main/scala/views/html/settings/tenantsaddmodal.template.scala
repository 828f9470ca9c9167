/*
 * Renders the HTML dialog used to create a tenant or edit one, built on the Twirl template
 * library. apply first derives the message keys, element ids and prefill values from editTenant
 * and overviewPage, then assembles the dialog body and footer through the modal and submitbutton
 * helpers. The body holds a name row, plus max-user-count and customer-id rows that appear only
 * when the current branding enables them. render and f hand their arguments on to apply.
 */
package views.html.settings

import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.Tenant
import play.api.i18n.Messages
import play.i18n
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.TwirlFeatureImports._
import models._
import java.lang._
import views.html._
import views.html.helper.FieldConstructor
import views.Utils

/**
 * The six type arguments to Template6 match the parameter order of render: the tenant, the two
 * mode flags, then the request, messages and field constructor.
 */
object tenantsaddmodal extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[Tenant,Boolean,Boolean,Request,i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param tenant The tenant
   * @param editTenant If true the modal is used to edit the tenant, if false the modal is used to create a tenant
   * @param overviewPage If true the modal is used in the overview page
   *
   */
  def apply/*7.2*/(tenant: Tenant, editTenant: Boolean, overviewPage: Boolean)(implicit request: Request, messages: i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // Every fragment below is joined into one HtmlFormat.Appendable; dynamic values pass through
    // _display_, which HTML-escapes plain strings such as the prefilled name.
    _display_ {
      {
/**
 * These are message keys rather than display text, chosen by mode.
 */
def title = if (editTenant) "tenants.edit" else "tenants.new"
/**
 * Each id has an edit and a create variant, so the two dialogs use different element ids.
 */
def modalId = if (editTenant) "edit_tenant_prepare_question_modal" else "new_tenant_prepare_question_modal"
def nameHtmlId = if (editTenant) "edit_tenant_modal_name" else "new_tenant_modal_name"
def maxHtmlId = if (editTenant) "edit_tenant_modal_maxusercount" else "new_tenant_modal_maxusercount"
def customerIdHtmlId = if (editTenant) "edit_tenant_modal_customerid" else "new_tenant_modal_customerid"
/**
 * The span carrying this id is emitted empty inside the text-danger block.
 */
def warningId = if (editTenant) "edit_invalid_name_warning" else "invalid_name_warning"
def leadText = if (editTenant) "tenants.edit.lead" else "tenants.new.lead"
// the fields are only prefilled when editing outside of the overview page
def name = if (editTenant && !overviewPage) tenant.getName else ""
/**
 * Integer rather than Int so that null can mean "no prefilled count"; when the tenant is shown,
 * getUserCount is boxed.
 */
def maxUserCount: Integer = if (editTenant && !overviewPage) tenant.getUserCount else null
/**
 * Binds the bank found by TenantForm.getBankForTenant to tenantBank; a null bank gives "",
 * otherwise its customer id. For example, editing outside the overview page with no bank yields an
 * empty field, and with overviewPage true the lookup is skipped entirely.
 */
def customerId = if (editTenant && !overviewPage) defining(TenantForm.getBankForTenant(tenant))(tenantBank => if (tenantBank != null) tenantBank.getCustomerId else "") else ""


// The raw fragments before the modal call emit only line breaks. The modal call gets two blocks,
// the table body and the footer. The max-user-count row needs showTenantMaxUserCount and the
// customer-id row needs doTenantsWithBank; when a flag is off, that row renders nothing. The
// footer shows the edit_tenant_modal_apply button when editing and new_tenant_modal_apply
// otherwise, followed by an abort button that closes the dialog through data-bs-dismiss.
Seq[Any](format.raw/*7.120*/("""

"""),format.raw/*9.1*/("""

"""),format.raw/*14.1*/("""

"""),format.raw/*20.1*/("""

"""),format.raw/*26.1*/("""

"""),format.raw/*30.1*/("""

"""),format.raw/*33.1*/("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*35.2*/modal(title, 'id -> modalId)/*35.60*/ {_display_(Seq[Any](format.raw/*35.62*/("""
    """),format.raw/*36.5*/("""<p id="new_tenant_prepare_question_text">"""),_display_(/*36.48*/Messages(leadText)),format.raw/*36.78*/("""</p>
    <table class="table table-condensed borderless description-table">
        <tbody>
            <tr>
                <td>
                    <label for=""""),_display_(/*40.34*/nameHtmlId),format.raw/*40.56*/("""">
                    """),_display_(/*41.22*/BankingApiMessages/*41.40*/.getString(messages.lang.locale,"GeneralMessages.name")),format.raw/*41.96*/("""
                    """),format.raw/*42.21*/("""</label>
                </td>
                <td>
                    <input type="text" id=""""),_display_(/*45.45*/nameHtmlId),format.raw/*45.67*/("""" name="name" value=""""),_display_(/*45.89*/name),format.raw/*45.127*/("""" class="form-control" maxlength="255">
                </td>
            </tr>
            """),_display_(if(Utils.getBranding().showTenantMaxUserCount()) {_display_(Seq[Any](format.raw/*48.14*/("""
                """),format.raw/*49.17*/("""<tr>
                    <td>
                        <label for=""""),_display_(/*51.38*/maxHtmlId),format.raw/*51.59*/("""">
                        """),_display_(/*52.26*/Messages("tenants.maxUserCount")),format.raw/*52.58*/("""
                        """),format.raw/*53.25*/("""</label>
                    </td>
                    <td>
                        <input type="number" id=""""),_display_(/*56.48*/maxHtmlId),format.raw/*56.69*/("""" name="maxusercount" class="form-control" value=""""),_display_(/*56.120*/maxUserCount),format.raw/*56.166*/("""" maxlength="255">
                    </td>
                </tr>
            """)))}/*59.14*/else/*59.18*/{null}),format.raw/*59.34*/("""
            """),_display_(if(Utils.getBranding().doTenantsWithBank()) {_display_(Seq[Any](format.raw/*60.14*/("""
                """),format.raw/*61.17*/("""<tr>
                    <td>
                        <label for=""""),_display_(/*63.38*/customerIdHtmlId),format.raw/*63.66*/("""">
                        """),_display_(/*64.26*/BankingApiMessages/*64.44*/.getString(messages.lang.locale,"GeneralMessages.customerID")),format.raw/*64.105*/("""
                        """),format.raw/*65.25*/("""</label>
                    </td>
                    <td>
                        <input type="text" id=""""),_display_(/*68.49*/customerIdHtmlId),format.raw/*68.77*/("""" name="customerId" class="form-control" value=""""),_display_(/*68.126*/customerId),format.raw/*68.170*/("""" maxlength="255">
                    </td>
                </tr>
            """)))}/*71.14*/else/*71.18*/{null}),format.raw/*71.34*/("""
        """),format.raw/*72.9*/("""</tbody>
    </table>
    <div class="text-danger">
        <span id=""""),_display_(/*75.20*/warningId),format.raw/*75.41*/("""" class="help-block"></span>
    </div>
""")))}/*77.3*/ {_display_(Seq[Any](format.raw/*77.5*/("""
    """),_display_(/*78.6*/if(editTenant)/*78.20*/ {_display_(Seq[Any](format.raw/*78.22*/("""
        """),_display_(/*79.10*/submitbutton("edit_tenant_modal_apply", Messages("tenants.edit"), 'icon -> "fa-paste")),format.raw/*79.99*/("""
    """)))}/*80.7*/else/*80.12*/{_display_(Seq[Any](format.raw/*80.13*/("""
        """),_display_(/*81.10*/submitbutton("new_tenant_modal_apply", Messages("tenants.new"), 'icon -> "fa-plus")),format.raw/*81.97*/("""
    """)))}),format.raw/*82.6*/("""
    """),format.raw/*83.5*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
    """),_display_(/*84.6*/Messages("general.abort")),format.raw/*84.31*/("""
    """),format.raw/*85.5*/("""</button>
""")))}),format.raw/*86.2*/("""
"""))
      }
    }
  }

  // Takes all six values in a single parameter list, as Template6 expects, and passes them to
  // apply's curried form unchanged.
  def render(tenant:Tenant,editTenant:Boolean,overviewPage:Boolean,request:Request,messages:i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(tenant,editTenant,overviewPage)(request,messages,fieldConstructor)

  // Exposes apply as a curried function value, so callers can supply the explicit arguments first
  // and the request, messages and field constructor later.
  def f:((Tenant,Boolean,Boolean) => (Request,i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (tenant,editTenant,overviewPage) => (request,messages,fieldConstructor) => apply(tenant,editTenant,overviewPage)(request,messages,fieldConstructor)

  // Returns this singleton template object itself.
  def ref: this.type = this

}
