/*
 * Renders the HTML for two modal dialogs about originators: a delete confirmation and a dialog
 * that duplicates to a chosen tenant. apply picks each form's target route from databaseId, then
 * emits both dialogs in order, each with its own CSRF form field. render and f only forward to
 * apply, in the shapes the Play template traits expect.
 */
package views.html.payments

import de.garvovio.banking.api.BankingApiMessages
import models.TenantSelectForm
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.i18n
import play.mvc.Http
import views.html.helper
import views.html.helper.form
import views.html.{modal, submitbutton, tenantSelect}

object originatormodals extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Form[TenantSelectForm],java.lang.Integer,Http.Request,i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * databaseId may be null. Null switches both forms to routes that carry no id, as the two local
   * route helpers below show.
   */
  def apply(tenantSelectForm: Form[TenantSelectForm], databaseId: java.lang.Integer)(implicit request: Http.Request, messages: i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * A null databaseId selects the id-less delete route; otherwise the id goes into the route, so 7
 * gives deleteOriginator(7).
 */
def deleteRoute = {{
  if(databaseId != null) {
      controllers.routes.Originators.deleteOriginator(databaseId);
  } else {
      controllers.routes.Originators.delete();
  }
}};

/**
 * Same null rule as deleteRoute: null yields duplicate(), while 7 yields duplicateOriginator(7).
 */
def duplicateRoute = {{
      if(databaseId != null) {
          controllers.routes.Originators.duplicateOriginator(databaseId);
      } else {
          controllers.routes.Originators.duplicate();
      }
  }};

// The delete form sits inside the confirmation modal's second block. The duplicate form instead
// wraps its whole modal, so the required tenant select, bound to the tenantId field, and the
// submit button both post to duplicateRoute. The delete label comes from BankingApiMessages using
// the locale of messages.lang; every other text uses Messages keys.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""
"""),_display_(modal("originators.reallydelete.title", Symbol("id") -> "delete_prepare_question_modal") {_display_(Seq[Any](format.raw("""
    """),format.raw("""<p id="delete_prepare_question_text">"""),_display_(Messages("originators.reallydelete.message.single")),format.raw("""</p>
""")))} {_display_(Seq[Any](format.raw("""
    """),_display_(form(deleteRoute, Symbol("id") -> "delete_prepare_question_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(submitbutton("delete_originator_submit", BankingApiMessages.getString({messages.lang.locale},{"GeneralMessages.delete"}), Symbol("icon") -> "fa-remove", Symbol("_class") -> "btn btn-danger")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
        """),_display_(Messages("general.abort")),format.raw("""
        """),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""

"""),_display_(form(duplicateRoute, Symbol("id") -> "originators_duplicate_form") {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField),format.raw("""
    """),_display_(modal("tenants.select.title", Symbol("id") -> "originators_duplicate_modal") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p>"""),_display_(Messages("originators.selecttenant.info")),format.raw("""</p>
        """),_display_(tenantSelect(tenantSelectForm("tenantId"), required = true, args = Seq(Symbol("id") -> "originators_duplicate_tenant_select"): _*)),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(submitbutton("duplicate_originator_submit", Messages("general.duplicate"), Symbol("icon") -> "fa-clone")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
        """),_display_(Messages("general.abort")),format.raw("""
        """),format.raw("""</button>
    """)))}),format.raw("""
""")))}))
      }
    }
  }

  // Same result as apply, with the implicit request and messages passed as plain arguments.
  def render(tenantSelectForm:Form[TenantSelectForm],databaseId:java.lang.Integer,request:Http.Request,messages:i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(tenantSelectForm,databaseId)(request,messages)

  // Curried form of apply: the first call takes the form and id, and the second takes the request
  // and messages.
  def f:((Form[TenantSelectForm],java.lang.Integer) => (Http.Request,i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (tenantSelectForm,databaseId) => (request,messages) => apply(tenantSelectForm,databaseId)(request,messages)

  def ref: this.type = this

}
