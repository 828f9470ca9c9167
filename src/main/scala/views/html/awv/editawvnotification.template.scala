/*
 * Renders the page for one existing notification entry and, when the flag is set, lets the user
 * edit it. The apply method builds the page inside the shared main layout: breadcrumbs; an action
 * bar with edit, delete, change-type and cancellation buttons; a delete dialog inside its own
 * CSRF-protected form; a change-type dialog; and the notification form posting to
 * postNotification. The inEditMode flag and the entry's exported state decide which buttons are
 * shown, styled as disabled or given tooltips. For TRANSIT and DIRINV entries, a hidden panel
 * template is added after the form.
 */
package views.html.awv

import controllers.Awv
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.AwzelEntry
import de.garvovio.banking.database.vo.AwzelEntry.EntryType
import java.lang._
import models._
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.twirl.api.{BaseScalaTemplate, Format}
import play.twirl.api.TwirlFeatureImports._
import views._
import views.html._
import views.html.helper.CSRF

/**
 * Singleton page object whose five parameters (form, entry, edit flag, messages, request) match
 * Template5, so render and f below can adapt to the generic template interfaces.
 */
object editawvnotification extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[_ <: AwvNotificationForm],AwzelEntry,Boolean,play.i18n.Messages,play.mvc.Http.Request,play.twirl.api.HtmlFormat.Appendable] {

  /**/
  def apply/*1.2*/(form: Form[_ <: AwvNotificationForm], entry: AwzelEntry, inEditMode: Boolean = false)
           (implicit messages: play.i18n.Messages, request: play.mvc.Http.Request):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the Seq of raw and rendered fragments below into one HTML value in the order listed.
    _display_ {
      {

        // Declared implicit so form-field helpers called inside this block pick it up without
        // passing it explicitly.
        implicit def /*4.22*/implicitFieldConstructor/*4.46*/ = {{ Utils.getFormFieldConstructor(false) }};
        

/**
 * Used by the change-type button: in edit mode it gets the extra "disabled" class, otherwise the
 * plain secondary style.
 */
def /*6.2*/buttonStyle/*6.13*/ = {{if (inEditMode) "btn btn-secondary disabled" else "btn btn-secondary"}}

/**
 * Paired with buttonStyle; outside edit mode no message text is supplied as the tooltip.
 */
def /*8.2*/tooltip/*8.9*/ = {{if (inEditMode) Messages("bank.error.noActionWhileEditing") else ""}}

/**
 * The cancellation button is enabled only when both hold: not editing and the entry is exported.
 * For example, inEditMode=false with isExported=false still yields the disabled style.
 */
def /*10.2*/buttonStyleCancel/*10.19*/ = {{if (!inEditMode && entry.isExported) "btn btn-secondary" else "btn btn-secondary disabled"}}

/**
 * The edit-mode message is checked first, so an unexported entry being edited shows the editing
 * message, not the cancellation hint. Only a non-edited, exported entry gets no tooltip text.
 */
def /*12.2*/tooltipCancel/*12.15*/ = {{if(inEditMode) Messages("bank.error.noActionWhileEditing") else if(!entry.isExported) Messages("awv.notifications.cancellation.tooltip") else ""}}

/**
 * Because this is a def, the map is rebuilt on each use; it is used twice below, once for the data
 * attributes and once for the option list.
 */
def /*14.2*/entryTypeTexts/*14.16*/ = {{
    // Keys each EntryType constant to its localised label, looked up under the shared key prefix
    // plus the constant's name(). The dropdown options follow this Map's iteration order, which
    // need not match the enum's declaration order.
    EntryType.values().map{entryType => (entryType, BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.awv.notifications.type." + entryType.name()))}.toMap
}}

// Title and lead text are chosen by passing the entry type's ordinal as a message argument. The
// select's data-entrytype-* attributes are escaped by hand before being inserted through
// HtmlFormat.raw, since raw output skips escaping. An entry type named TRANSIT gives the attribute
// data-entrytype-transit. The change-type link carries the route built with the literal "AWVTYPE"
// as its type argument. The delete dialog sits inside the delete form, so its submit button posts
// to deleteNotification with the CSRF token. The casts to the transit and dirinv form types happen
// only inside the matching entry-type branch.
Seq[Any](format.raw/*1.75*/("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw/*16.1*/("""

"""),_display_(/*18.2*/main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.editAwvNotification", entry.getType.ordinal()), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.editAwvNotificationLead", entry.getType.ordinal()), Menu.AwvNotifications, Awv.editHelpUrl(entry.getType))/*18.237*/ {_display_(Seq[Any](format.raw/*18.239*/("""

    """),_display_(breadcrumbs( "awv.notifications" -> Seq('link -> routes.Awv.notifications()), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.editAwvNotification", entry.getType.ordinal()) -> null)),format.raw/*20.36*/("""

    """),_display_(navbar('id -> "awvnotifications_actions_menu", 'class -> "bl-action-menu" )/*21.102*/ {_display_(Seq[Any](format.raw/*21.104*/("""
        """),_display_(if(!inEditMode) /*22.15*/{_display_(Seq[Any](format.raw/*22.17*/("""
            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.Awv.notificationEdit(entry.getId))),format.raw/*23.223*/("""
        """)))}),format.raw/*24.10*/("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "awvnotifications_delete_button", 'modal -> "awvnotifications_delete_modal", 'class -> "btn-danger")),format.raw/*26.155*/("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.awv.changenotificationtype"), "fa fa-arrow-right", 'id -> "awvnotifications_convert", 'linkId -> "awvnotifications_convert_link", 'modal -> "awvnotifications_convert_modal", 'class -> {buttonStyle}, 'tooltip -> {tooltip})),format.raw/*28.243*/("""

        """),_display_(navbarbutton(Messages("awv.notifications.createcancellation", 1), "fa fa-undo", 'id -> "awvnotifications_cancellation", 'link -> routes.Awv.createCancellationSingle(entry.getId), 'class -> {buttonStyleCancel}, 'tooltip -> {tooltipCancel})),format.raw/*30.224*/("""

    """)))}),format.raw/*32.6*/("""

    """),_display_(helper.form(action = routes.Awv.deleteNotification(entry.getId), 'id -> "awvnotifications_delete_form")/*33.124*/ {_display_(Seq[Any](format.raw/*33.126*/("""
        """),_display_(CSRF.formField(request.asScala)),format.raw/*34.46*/("""
        """),_display_(modal(title = "awv.notifications.delete.title", 'id -> "awvnotifications_delete_modal")/*35.134*/ {_display_(Seq[Any](format.raw/*35.136*/("""
            """),format.raw/*36.13*/("""<p id="awvnotifications_delete_question">
            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.deleteAwvNotifications", 1)),format.raw/*37.119*/("""
            """),format.raw/*38.13*/("""</p>
        """)))}/*39.11*/ {_display_(Seq[Any](format.raw/*39.13*/("""
            """),_display_(submitbutton("delete_apply_button", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw/*40.163*/("""
            """),format.raw/*41.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*41.87*/("""</button>
        """)))}),format.raw/*42.10*/("""
    """)))}),format.raw/*43.6*/("""

    """),_display_(javascript("awv/awvconvertnotificationsmodal.js", "awvconvertnotificationsmodal_js", args = "entrytype" -> entry.getType.name())),format.raw/*45.97*/("""

    """),_display_(modal(title = BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.awv.changenotificationtype"), 'id -> "awvnotifications_convert_modal")/*46.159*/ {_display_(Seq[Any](format.raw/*46.161*/("""
        """),format.raw/*47.9*/("""<label for="awvnotifications_convert_select">
        """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.changeAwvNotificationType")),format.raw/*48.117*/("""
        """),format.raw/*49.9*/("""</label>
        """),_display_(defining(entryTypeTexts.map(e => "data-entrytype-" + e._1.name().toLowerCase() + "=\"" + play.twirl.api.HtmlFormat.escape(e._2).body + "\"")) { texts =>_display_(Seq[Any](format.raw/*50.114*/("""
            """),format.raw/*51.13*/("""<select class="form-control form-select" id="awvnotifications_convert_select" """),_display_(play.twirl.api.HtmlFormat.raw(texts.mkString(" "))),format.raw/*51.121*/(""">
            """),_display_(for(e <- entryTypeTexts) yield /*52.51*/ {_display_(Seq[Any](format.raw/*52.53*/("""
                """),format.raw/*53.17*/("""<option value=""""),_display_(e._1.name()),format.raw/*53.57*/("""">"""),_display_(e._2),format.raw/*53.75*/("""</option>
            """)))}),format.raw/*54.14*/("""
            """),format.raw/*55.13*/("""</select>
        """)))}),format.raw/*56.10*/("""
    """)))}/*57.7*/ {_display_(Seq[Any](format.raw/*57.9*/("""
        """),format.raw/*58.9*/("""<a data-linktemplate=""""),_display_(routes.Awv.changeNotificationType(entry.getId, "AWVTYPE")),format.raw/*58.103*/(""""
        class="btn btn-primary" role="button" id="awvnotifications_convert_button">
            <span class="fa fa-arrow-right bl-button-icon"></span>
            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.awv.changenotificationtype")),format.raw/*61.124*/("""
        """),format.raw/*62.9*/("""</a>
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*63.84*/("""</button>
    """)))}),format.raw/*64.6*/("""

    """),_display_(helper.form(action=routes.Awv.postNotification(entry.getId))/*66.73*/ {_display_(Seq[Any](format.raw/*66.75*/("""
        """),_display_(CSRF.formField(request.asScala)),format.raw/*67.46*/("""
        """),_display_(awvnotificationform(form, entry.getType, entry.getId, isEditable=inEditMode, isNew=false)),format.raw/*68.113*/("""
    """)))}),format.raw/*69.6*/("""
    """),_display_(if(entry.getType == EntryType.TRANSIT )/*70.57*/ {_display_(Seq[Any](format.raw/*70.59*/("""
        """),format.raw/*71.9*/("""<div class="hidden" id="awv_transit_entry_panel_template">
        """),_display_(awvtransitentrypanel(form.asInstanceOf[Form[AwvTransitNotificationForm]], "XXXX", 999, inEditMode=inEditMode)),format.raw/*72.136*/("""
        """),format.raw/*73.9*/("""</div>
    """)))}),format.raw/*74.6*/("""
    """),_display_(if(entry.getType == EntryType.DIRINV )/*75.57*/ {_display_(Seq[Any](format.raw/*75.59*/("""
        """),format.raw/*76.9*/("""<div class="hidden" id="awv_dirinv_entry_panel_template">
        """),_display_(awvdirinventrypanel(form.asInstanceOf[Form[AwvDirinvNotificationForm]], "XXXX", 999, inEditMode=inEditMode)),format.raw/*77.139*/("""
        """),format.raw/*78.9*/("""</div>
    """)))}),format.raw/*79.6*/("""
""")))}),format.raw/*80.2*/("""
"""))
      }
    }
  }

  // Positional entry point for the Template5 interface; because it always passes inEditMode, the
  // default of false in apply never applies here.
  def render(form:Form[_ <: AwvNotificationForm],entry:AwzelEntry,inEditMode:Boolean,messages:play.i18n.Messages,request:play.mvc.Http.Request): play.twirl.api.HtmlFormat.Appendable = apply(form,entry,inEditMode)(messages,request)

  // The same rendering as a curried function: page arguments first, then messages and request, for
  // callers that need a function value.
  def f:((Form[_ <: AwvNotificationForm],AwzelEntry,Boolean) => (play.i18n.Messages,play.mvc.Http.Request) => play.twirl.api.HtmlFormat.Appendable) = (form,entry,inEditMode) => (messages,request) => apply(form,entry,inEditMode)(messages,request)

  // Returns this singleton, typed as its own type.
  def ref: this.type = this

}
