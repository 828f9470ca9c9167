/*
 * Renders one entry of a transit notification form as a Bootstrap-style card of HTML: a hidden id,
 * then ware code, amount, reference amount, settlement key and country inputs, each bound to a
 * form field named entries[entryId].<field>. entryId keys both the element ids and the field
 * paths, while pos only sets the number shown in the title. inEditMode decides three things:
 * whether inputs are disabled, whether required fields carry the "mandatory" class, and whether a
 * delete button appears. render and f both forward to apply.
 */
package views.html.awv

import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.awzel.api.WareCodeProvider
import models.{AwvTransitNotificationForm, AwvNotificationForm}
import play.data.Form
import play.api.i18n.Messages
import play.twirl.api.Html
import views.html.forms._

/**
 * Template object taking six arguments: the four entry arguments plus the messages and field
 * constructor that apply takes implicitly.
 */
object awvtransitentrypanel extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[play.data.Form[AwvTransitNotificationForm],Any,Int,Boolean,play.i18n.Messages,views.html.helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Field paths are built by string concatenation, so entryId must be the same index the bound
   * form uses. For example, entryId 3 with pos 0 gives the element id awv_transit_entry_panel_3,
   * the path entries[3].amount and an "entry 1" title, because the title shows pos + 1.
   */
  def apply(form: Form[AwvTransitNotificationForm], entryId: Any, pos: Int, inEditMode: Boolean)(implicit messages: play.i18n.Messages, fieldConstructor: views.html.helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the literal markup fragments and the rendered helper outputs, in order, into a single
    // HtmlFormat.Appendable.
    _display_ {

      import play.core.j.PlayFormsMagicForJava._;
      import play.core.j.PlayMagicForJava._
;
      import AwvNotificationForm._
      def wareCodeProvider = new WareCodeProvider(messages.lang().toLocale)
      // read-only fields are disabled outside of edit mode
      def disabledArg = if (!inEditMode) 'disabled -> true else '_a -> false
      // Only ware code, amount and country receive this class. Reference amount and settlement key
      // never do, so they are never marked mandatory even in edit mode.
      def mandatoryField = if (inEditMode) '_class -> "mandatory" else '_class -> ""
      // The title's data-template attribute holds the same message formatted with 999 in place of
      // the position. The amount field is the only lookup that also passes the current language.
      // Option lists come from getWareCodes, getSettlementKeys and controllers.Awv.getCountries,
      // each given the current locale or messages. The delete button, whose id ends in entryId, is
      // emitted only when inEditMode is true.
      Seq(format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*26.2*/free(Seq())/*26.13*/ {_display_(Seq(format.raw/*26.15*/("""
    """),format.raw/*27.5*/("""<div class="card mb-3" id="awv_transit_entry_panel_"""),_display_(/*27.57*/entryId),format.raw/*27.63*/("""">
        <div class="card-header" id="awv_transit_entry_title_"""),_display_(/*28.63*/entryId),format.raw/*28.69*/("""">
            <h4 class="card-title" data-template=""""),_display_(/*29.52*/Messages("awv.notifications.transit.entry", 999)),format.raw/*29.100*/("""">
            """),_display_(/*30.14*/Messages("awv.notifications.transit.entry", pos + 1)),format.raw/*30.66*/("""
            """),format.raw/*31.13*/("""</h4>
        </div>
        <div class="card-body">
            """),_display_(/*34.14*/hidden(form("entries[" + entryId + "].id"))),format.raw/*34.56*/("""

            """),_display_(/*36.14*/select(
            form("entries[" + entryId + "].wareCode"),
            getWareCodes(messages.lang().locale),
            '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.wareCode"),
            mandatoryField,
            'description -> Html(""),
            disabledArg
        )),format.raw/*43.10*/("""

            """),_display_(/*45.14*/text(
            form("entries[" + entryId + "].amount", messages.lang()),
            '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amountInEuro"),
            mandatoryField,
            disabledArg
        )),format.raw/*50.10*/("""

            """),_display_(/*52.14*/text(
            form("entries[" + entryId + "].amountReference"),
            '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.referenceAmount"),
            disabledArg
        )),format.raw/*56.10*/("""

            """),_display_(/*58.14*/select(
            form("entries[" + entryId + "].settlementKey"),
            getSettlementKeys(messages),
            '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.settlementKey"),
            disabledArg
        )),format.raw/*63.10*/("""

            """),_display_(/*65.14*/select(
            form("entries[" + entryId + "].country"),
            controllers.Awv.getCountries(messages.lang().locale),
            '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.country"),
            mandatoryField,
            disabledArg
        )),format.raw/*72.10*/("""

            """),_display_(/*74.14*/if(inEditMode)/*74.28*/ {_display_(Seq(format.raw/*74.30*/("""
                """),_display_(/*75.18*/free()/*75.24*/ {_display_(Seq(format.raw/*75.26*/("""
                    """),format.raw/*76.21*/("""<button class="btn btn-danger" id="awv_transit_entry_panel_delete_"""),_display_(/*76.87*/entryId),format.raw/*76.93*/("""" type="button">
                        <span class="fa fa-remove bl-button-icon"></span>
                        """),_display_(/*78.26*/Messages("awv.notifications.transit.deleteentry")),format.raw/*78.75*/("""
                    """),format.raw/*79.21*/("""</button>
                """)))}),format.raw/*80.18*/("""
            """)))}),format.raw/*82.5*/("""
        """),format.raw/*83.9*/("""</div>
    </div>
""")))}),format.raw/*85.2*/("""
"""))
    }
  }

  /**
   * Produces the same output as apply, but takes messages and fieldConstructor as ordinary
   * parameters.
   */
  def render(form:Form[AwvTransitNotificationForm],entryId:Any,pos:Int,inEditMode:Boolean,messages:play.i18n.Messages,fieldConstructor:views.html.helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,entryId,pos,inEditMode)(messages,fieldConstructor)

  /**
   * Curried function value of apply: the four entry arguments first, then messages and
   * fieldConstructor.
   */
  def f:((Form[AwvTransitNotificationForm],Any,Int,Boolean) => (play.i18n.Messages,views.html.helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,entryId,pos,inEditMode) => (messages,fieldConstructor) => apply(form,entryId,pos,inEditMode)(messages,fieldConstructor)

  /**
   * Returns this same singleton template object.
   */
  def ref: this.type = this

}
