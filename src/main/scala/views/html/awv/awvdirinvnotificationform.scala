/*
 * Builds the HTML page fragment for creating or editing a dirinv notification from a bound form.
 * apply loads a page script, then renders one entry panel per dirinv entry id in the form. When
 * inEditMode is true it also adds a delete-confirmation modal and an add-entry button. render and
 * f only forward their arguments to apply.
 */
package views.html.awv

import de.garvovio.banking.api.BankingApiMessages
import models.AwvDirinvNotificationForm
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import views.html.forms
import views.html.javascript
import views.html.modal
import views.html.helper.FieldConstructor
import play.data.Form

object awvdirinvnotificationform extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with
		// The five type parameters match the arguments of render: form, edit flag, request,
		// messages and field constructor, producing one HTML result.
		_root_.play.twirl.api.Template5[Form[AwvDirinvNotificationForm],Boolean,play.mvc.Http.Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable
] {

	/**
	 *  This template represents  a form to create and edit a dirinv notification
	 */
	def apply/*8.2*/(form: Form[AwvDirinvNotificationForm], inEditMode: Boolean)(implicit request : play.mvc.Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
		// _display_ joins the sequence below into a single HTML value, and the null returned by
		// each false edit-mode branch renders as nothing.
		_display_ {
			// ids of the dirinv entries held by the form
			def ids = AwvDirinvNotificationForm.getDirinvEntryIds(form)
// Each id is paired with its zero-based position, so ids a and b give panels (a, 0) and (b, 1);
// with no ids the entries area stays empty. The modal's delete label comes from BankingApiMessages
// using the locale of messages, while the other texts come from Messages.
Seq[Any](format.raw/*8.94*/("""
"""),format.raw/*11.2*/("""

"""),_display_(/*14.2*/javascript("awv/awvdirinvnotificationform.js")),format.raw/*14.47*/("""

"""),_display_(/*18.2*/if(inEditMode)/*18.16*/ {_display_(Seq[Any](format.raw/*18.18*/("""
    """),_display_(/*19.6*/modal("awv.notifications.dirinv.deleteentry", 'id -> "awv_dirinv_entry_delete_modal")/*19.91*/ {_display_(Seq[Any](format.raw/*19.93*/("""
        """),format.raw/*20.9*/("""<p>"""),_display_(/*20.13*/Messages("awv.notifications.dirinv.deleteentry.question")),format.raw/*20.70*/("""</p>
    """)))} {_display_(Seq[Any](format.raw("""
        """),format.raw/*23.9*/("""<button class="btn btn-danger" id="awv_dirinv_entry_delete_ok_button" type="button">
            <span class="fa fa-remove bl-button-icon"></span>
            """),_display_(/*25.14*/BankingApiMessages/*25.31*/.getString(messages.lang().locale, "GeneralMessages.delete")),format.raw/*25.94*/("""
        """),format.raw/*26.9*/("""</button>
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*27.83*/Messages("general.abort")),format.raw/*27.108*/("""</button>
    """)))}),format.raw/*28.6*/("""
""")))} else {null}),format.raw/*29.2*/("""

"""),format.raw/*31.1*/("""<div id="awv_dirinv_entries_area">
"""),_display_(/*32.2*/for((entryId, i) <- ids.zipWithIndex) yield /*32.45*/ {_display_(Seq[Any](format.raw/*32.47*/("""
    """),_display_(/*33.6*/awvdirinventrypanel(form, entryId, i, inEditMode)),format.raw/*33.55*/("""
""")))}),format.raw/*34.2*/("""
"""),format.raw/*35.1*/("""</div >

"""),_display_(/*37.2*/if(inEditMode)/*37.16*/ {_display_(Seq[Any](format.raw/*37.18*/("""
    """),_display_(/*38.6*/forms/*38.12*/.free()/*38.19*/ {_display_(Seq[Any](format.raw/*38.21*/("""
        """),format.raw/*39.9*/("""<button id="awv_dirinv_add_entry_button" class="btn btn-secondary" type="button">
            <span class="fa fa-plus bl-button-icon"> </span>
            """),_display_(/*41.14*/Messages("awv.notifications.dirinv.addentry")),format.raw/*41.59*/("""
        """),format.raw/*42.9*/("""</button>
    """)))}),format.raw/*43.6*/("""
""")))} else {null}),format.raw/*44.2*/("""
"""))
		}
	}
	
  // Takes all five arguments in one list, as Template5 requires, and passes the last three to
  // apply as its implicits.
  def render(form:Form[AwvDirinvNotificationForm],inEditMode:Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,inEditMode)(request,messages,fieldConstructor)
  
  // Curried form of render, with the form and edit flag applied first and the request, messages
  // and field constructor second.
  def f:((Form[AwvDirinvNotificationForm],Boolean) => (play.mvc.Http.Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,inEditMode) => (request,messages,fieldConstructor) => apply(form,inEditMode)(request,messages,fieldConstructor)
  
  // Returns this template object itself.
  def ref: this.type = this

}
