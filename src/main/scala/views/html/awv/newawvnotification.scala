/*
 * Renders the page for starting a new AWV notification of one entry type. The shared form partial
 * sits inside the main layout, with localized title and lead text and breadcrumbs whose dropdown
 * links to every entry type. The form posts to the route for that type and carries a CSRF field.
 * TRANSIT and DIRINV pages also get a hidden div holding an entry panel rendered with fixed
 * placeholder arguments.
 */
package views.html.awv

import controllers.{Awv, routes}
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.AwzelEntry.EntryType
import models.{AwvDirinvNotificationForm, AwvNotificationForm, AwvTransitNotificationForm}
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.{breadcrumbs, helper, main}
import views.html.helper.FieldConstructor

/**
 * Implements Template4 so the page can be rendered positionally with form, entry type, messages
 * and request.
 */
object newawvnotification extends play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Form[_ <: AwvNotificationForm],EntryType,Messages,Request,play.twirl.api.Html] {

  def apply(form: Form[_ <: AwvNotificationForm], entryType: EntryType)(implicit messages: Messages, request: Request):play.twirl.api.Html = {
    _display_ {

      {

      // Makes the FieldConstructor from getFormFieldConstructor(false) implicit for helper calls
      // written directly in this body.
      implicit def implicitFieldConstructor: FieldConstructor = getFormFieldConstructor(false)

// Title and lead pass entryType.ordinal() as a message argument, so reordering EntryType constants
// changes the value each message receives. The breadcrumb label uses the type's name() instead.
// Each form cast below matches the type its branch checks.
Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.newAwvNotification", entryType.ordinal()), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.newAwvNotificationLead", entryType.ordinal()), Menu.AwvNotifications, Awv.editHelpUrl(entryType)) {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs(Seq("awv.notifications" -> Seq('link -> routes.Awv.notifications()), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.awv.notifications.type."+entryType.name()) -> Seq(
      'dropdownItems -> (for(entryType <- EntryType.values) yield Seq('link -> routes.Awv.newNotification(entryType.name()), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.awv.notifications.type."+entryType.name()))))
    ))),format.raw("""

    """),_display_(helper.form(routes.Awv.postNewNotification(entryType.name())) { _display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField(request.asScala)),format.raw("""
        """),_display_(awvnotificationform(form, entryType, null, true, true)),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(entryType == EntryType.TRANSIT) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="hidden" id="awv_transit_entry_panel_template">
        """),_display_(awvtransitentrypanel(form.asInstanceOf[Form[AwvTransitNotificationForm]], "XXXX", 999, true)),format.raw("""
        """),format.raw("""</div>
    """)))} else {null} ),format.raw("""
    """),_display_(if(entryType == EntryType.DIRINV) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="hidden" id="awv_dirinv_entry_panel_template">
        """),_display_(awvdirinventrypanel(form.asInstanceOf[Form[AwvDirinvNotificationForm]], "XXXX", 999, true)),format.raw("""
        """),format.raw("""</div>
    """)))} else {null} ),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Same as apply, with messages and request given explicitly instead of implicitly.
  def render(form:Form[_ <: AwvNotificationForm],entryType:EntryType,messages:Messages,request:Request): play.twirl.api.Html = apply(form,entryType)(messages,request)

  // Curried function value whose second step supplies messages and request to apply.
  def f:((Form[_ <: AwvNotificationForm],EntryType) => (Messages,Request) => play.twirl.api.Html) = (form,entryType) => (messages,request) => apply(form,entryType)(messages,request)

  // Returns this singleton with its precise type.
  def ref: this.type = this

}
