/*
 * Renders the page for changing an existing notification's entry type, inside the shared main
 * layout. apply is the only real renderer; render and f are alternate entry points that forward to
 * it. Title, lead and breadcrumb text come from message keys parameterised by the entry type's
 * ordinal. The page has a navbar of two disabled buttons, a form that posts the edited fields
 * together with oldEntryId and the entry type's name, and, for TRANSIT or DIRINV only, a hidden
 * extra panel.
 */
package views.html.awv
import _root_.play.data.Form
import _root_.play.i18n.Messages
import models.AwvDirinvNotificationForm
import models.AwvNotificationForm
import models.AwvTransitNotificationForm
import _root_.play.mvc.Http.Request
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.AwzelEntry.EntryType
import views.Menu
import views.Utils
import views.html.breadcrumbs
import views.html.helper
import views.html.helper.FieldConstructor
import views.html.main
import views.html.navbar
import views.html.navbarbutton
import play.core.j.PlayMagicForJava._;

/**
 * The five Template5 type arguments match apply's two parameter lists in order: form, entry type
 * and old entry id, then the implicit messages and request.
 */
object convertawvnotification extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[Form[_ <: models.AwvNotificationForm],EntryType,Integer,Messages,Request,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Requires a non-null entryType, because its ordinal() and name() are called unconditionally.
   * The form's concrete class should match entryType, since the panel branches below cast it
   * without a runtime check.
   */
  def apply/*1.2*/(form: Form[_ <: AwvNotificationForm], entryType : EntryType, oldEntryId : Integer)/*1.84*/(implicit messages: Messages, request: Request):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ merges the sequence of fragments into a single HtmlFormat.Appendable, which is
    // what the page returns.
    _display_ {
      {
// field constructor picked up implicitly by the form panels below
implicit def implicitFieldConstructor: FieldConstructor = {{Utils.getFormFieldConstructor(false)}};

// Each conditional panel yields null when its entry type does not match, and Twirl's _display_
// renders null as nothing. So a non-TRANSIT, non-DIRINV type gets only the main form, and TRANSIT
// gets only the transit template div. The form-level casts to the transit and dirinv form types
// are unchecked because of erasure, so a mismatched form would only fail inside the panel
// templates.
Seq[Any](format.raw/*1.122*/("""
"""),format.raw/*3.1*/("""

"""),_display_(/*5.2*/main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.editAwvNotification", entryType.ordinal()), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.editAwvNotificationLead", entryType.ordinal()), Menu.AwvNotifications, controllers.Awv.editHelpUrl(entryType))/*5.263*/ {_display_(Seq[Any](format.raw/*5.265*/("""

    """),_display_(/*7.6*/breadcrumbs(("awv.notifications",List('link -> routes.Awv.notifications())), (BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.editAwvNotification", entryType.ordinal()),null))),format.raw/*7.196*/("""

    """),_display_(/*9.6*/navbar('id -> "awv_convert_action_menu", 'class -> "bl-action-menu")/*9.77*/ {_display_(Seq[Any](format.raw/*9.79*/("""
        """),_display_(/*10.10*/navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.awv.changenotificationtype"), "fa fa-arrow-right", 'id -> "awvnotifications_convert", 'class -> "btn btn-secondary disabled", 'tooltip -> _root_.play.api.i18n.Messages("bank.error.noActionWhileEditing"))),format.raw/*10.323*/("""

        """),_display_(/*12.10*/navbarbutton(_root_.play.api.i18n.Messages("awv.notifications.createcancellation", 1), "fa fa-undo", 'id -> "awvnotifications_cancellation", 'class -> "btn btn-secondary disabled", 'tooltip -> _root_.play.api.i18n.Messages("bank.error.noActionWhileEditing"))),format.raw/*12.315*/("""
    """)))}),format.raw/*13.6*/("""

    """),_display_(/*15.6*/helper/*15.12*/.form(routes.Awv.postChangeNotificationType(oldEntryId, entryType.name())) {_display_(Seq[Any](format.raw/*15.85*/("""
        """),_display_(/*16.10*/helper/*16.16*/.CSRF.formField),format.raw/*16.30*/("""
        """),_display_(/*17.10*/awvnotificationform(form, entryType, oldEntryId, true, false)),format.raw/*17.71*/("""
    """)))}),format.raw/*18.6*/("""

    """),_display_(/*20.6*/if(entryType == EntryType.TRANSIT)/*20.40*/ {_display_(Seq[Any](format.raw/*20.42*/("""
        """),format.raw/*21.55*/("""<div class="hidden" id="awv_transit_entry_panel_template">
        """),_display_(/*22.10*/awvtransitentrypanel(form.asInstanceOf[Form[AwvTransitNotificationForm]], "XXXX", 999, true)),format.raw/*22.101*/("""
        """),format.raw/*23.55*/("""</div>
    """)))} else {null}),format.raw/*24.6*/("""
    """),_display_(/*25.6*/if(entryType == EntryType.DIRINV)/*25.39*/ {_display_(Seq[Any](format.raw/*25.41*/("""
        """),format.raw/*26.55*/("""<div class="hidden" id="awv_dirinv_entry_panel_template">
        """),_display_(/*27.10*/awvdirinventrypanel(form.asInstanceOf[Form[AwvDirinvNotificationForm]], "XXXX", 999, true)),format.raw/*27.100*/("""
        """),format.raw/*28.55*/("""</div>
    """)))} else {null}),format.raw/*29.6*/("""
""")))}),format.raw/*30.2*/("""
"""))
      }
    }
  }

  // Twirl's uncurried entry point, which passes the implicit messages and request explicitly.
  def render(form:Form[_ <: AwvNotificationForm],entryType:EntryType,oldEntryId:Integer,messages:Messages,request:Request): play.twirl.api.HtmlFormat.Appendable = apply(form,entryType,oldEntryId)(messages,request)

  // Curried function form of apply for callers that supply the implicits later.
  def f:((Form[_ <: AwvNotificationForm],EntryType,Integer) => (Messages,Request) => play.twirl.api.HtmlFormat.Appendable) = (form,entryType,oldEntryId) => (messages,request) => apply(form,entryType,oldEntryId)(messages,request)

  // Returns this singleton template object.
  def ref: this.type = this

}
