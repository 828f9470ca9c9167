/*
 * Builds the HTML fragment for a transit notification form: it loads a page script, then renders
 * one entry panel per transit entry id taken from the bound form. Each panel comes from
 * awvtransitentrypanel and gets the form, the entry id, its zero-based position and the edit flag.
 * Only in edit mode does the fragment also add a delete-confirmation modal and an add-entry
 * button, whose fixed element ids are the markup's hooks for client-side behaviour.
 */
package views.html.awv

import play.core.j.PlayMagicForJava._
import play.i18n.Messages
import views.html.forms.free
import views.html.helper.FieldConstructor
import views.html._

/**
 * Takes five parameters in order: the bound form, the edit flag, the request, the messages and the
 * field constructor.
 */
object awvtransitnotificationform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[play.data.Form[models.AwvTransitNotificationForm],java.lang.Boolean,play.mvc.Http.Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /*
   * @param fieldConstructor This constructor used to render every field
   */
  def apply/*1.2*/(form: play.data.Form[models.AwvTransitNotificationForm], inEditMode: java.lang.Boolean)(implicit request: play.mvc.Http.Request, messages: Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Re-reads the entry ids from the form on every call; the loop below calls it once, so ids [7, 12]
 * yield panels (7, 0) and (12, 1), and an empty list leaves the entries area empty.
 */
def /*5.2*/ids/*5.5*/(): java.util.List[Integer] = {{
    models.AwvTransitNotificationForm.getTransitEntryIds(form);
}};
// inEditMode is a boxed Boolean unboxed by both if tests, so it must not be null; the delete
// button label is looked up by the request language's locale rather than through the implicit
// messages.
Seq[Any](format.raw/*1.136*/("""

"""),format.raw/*6.1*/("""

"""),_display_(/*8.2*/javascript("awv/awvtransitnotificationform.js")),format.raw/*8.48*/("""

"""),_display_(/*10.2*/if(inEditMode)/*10.16*/ {_display_(Seq[Any](format.raw/*10.18*/("""
    """),_display_(/*11.6*/modal("awv.notifications.transit.deleteentry", 'id->"awv_transit_entry_delete_modal")/*11.82*/ {_display_(Seq[Any](format.raw/*11.84*/("""
        """),format.raw/*12.9*/("""<p>"""),_display_(/*12.13*/play.api.i18n.Messages("awv.notifications.transit.deleteentry.question")),format.raw/*12.70*/("""</p>
    """)))}/*13.7*/ {_display_(Seq[Any](format.raw/*13.9*/("""
        """),format.raw/*14.9*/("""<button class="btn btn-danger" id="awv_transit_entry_delete_ok_button" type="button">
            <span class="fa fa-remove bl-button-icon"></span>
            """),_display_(/*16.14*/de/*16.16*/.garvovio.banking.api.BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.delete")),format.raw/*16.130*/("""
        """),format.raw/*17.9*/("""</button>
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*18.82*/play.api.i18n.Messages("general.abort")),format.raw/*18.107*/("""</button>
    """)))}),format.raw/*19.6*/("""
""")))} else {null} ),format.raw/*20.2*/("""

"""),format.raw/*22.1*/("""<div id="awv_transit_entries_area">
"""),_display_(/*23.2*/for((entryId, i) <- ids().zipWithIndex) yield /*23.48*/ {_display_(Seq[Any](format.raw/*23.50*/("""
    """),_display_(/*24.6*/awvtransitentrypanel(form, entryId, i, inEditMode)),format.raw/*24.56*/("""
""")))}),format.raw/*25.2*/("""
"""),format.raw/*26.1*/("""</div>

"""),_display_(/*28.2*/if(inEditMode) {_display_(Seq[Any](format.raw/*28.17*/("""
    """),_display_(/*29.6*/free()/*29.12*/ {_display_(Seq[Any](format.raw/*29.14*/("""
        """),format.raw/*30.9*/("""<button class="btn btn-secondary" id="awv_transit_add_entry_button" type="button">
            <span class="fa fa-plus bl-button-icon"></span>"""),_display_(/*31.60*/play.api.i18n.Messages("awv.notifications.transit.addentry")),format.raw/*31.106*/("""
        """),format.raw/*32.9*/("""</button>
    """)))}),format.raw/*33.6*/("""
""")))} else {null} ),format.raw/*34.2*/("""
"""))
      }
    }
  }

  // Same output as apply, with the request, messages and field constructor passed explicitly
  // instead of implicitly.
  def render(form:play.data.Form[models.AwvTransitNotificationForm],inEditMode:java.lang.Boolean,request:play.mvc.Http.Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,inEditMode)(request,messages,fieldConstructor)

  // Curried form of apply: template arguments first, then the request, messages and field
  // constructor.
  def f:((play.data.Form[models.AwvTransitNotificationForm],java.lang.Boolean) => (play.mvc.Http.Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,inEditMode) => (request,messages,fieldConstructor) => apply(form,inEditMode)(request,messages,fieldConstructor)

  // Returns this singleton template object.
  def ref: this.type = this

}
