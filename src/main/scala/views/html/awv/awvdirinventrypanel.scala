/*
 * Renders one card panel of HTML for a single dirinv entry of a notification form, binding each
 * input to the form path "entries[<entryId>].<field>". The panel title shows the one-based
 * position, and every input is disabled unless the panel is in edit mode. A delete button appears
 * only in edit mode. render and f hand their arguments to apply, so all markup comes from apply.
 */
package views.html.awv

import controllers.Awv
import de.garvovio.banking.api.BankingApiMessages
import models.{ AwvDirinvNotificationForm, AwvNotificationForm }
import play.data.Form
import play.core.j.PlayFormsMagicForJava._
import play.twirl.api._
import play.api.i18n._
import play.api.templates.PlayMagic._
import java.lang._
import views.html._
import views.html.forms._

/**
 * Fixes the template's six inputs: the form, entry id, position, edit flag, messages and field
 * constructor.
 */
object awvdirinventrypanel extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template6[Form[AwvDirinvNotificationForm], Any, Int, Boolean, play.i18n.Messages, helper.FieldConstructor, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * entryId goes into DOM ids and field paths, e.g. 3 gives "awv_dirinv_entry_panel_3" and
   * "entries[3].isin". pos is zero-based, so pos 0 titles the card as entry 1. In edit mode, isin,
   * label, stockNumber, amount and country get the "mandatory" class, while amountReference and
   * settlementKey never do. Outside edit mode each input gets disabled -> true; in edit mode the
   * pair '_a -> false is passed in its place.
   */
  def apply(form: Form[AwvDirinvNotificationForm], entryId: Any, pos: Int, inEditMode: Boolean)(implicit messages: play.i18n.Messages, fieldConstructor: helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = {
    // Output is raw markup joined with values through _display_, which HTML-escapes strings such
    // as entryId. The data-template attribute holds the title rendered with 999 rather than the
    // position. The delete branch yields null when not editing, which adds no markup.
    _display_(Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("\n\n"),_display_(free() {_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="card mb-3" id="awv_dirinv_entry_panel_"""),_display_(entryId),format.raw("""">
        <div class="card-header" id="awv_dirinv_entry_title_"""),_display_(entryId),format.raw("""">
            <h4 class="card-title" data-template=""""),_display_(Messages("awv.notifications.dirinv.entry", 999)),format.raw("""">
            """),_display_(Messages("awv.notifications.dirinv.entry", pos+1)),format.raw("""
            """),format.raw("""</h4>
        </div>
        <div class="card-body">
            """),_display_(hidden(form("entries["+entryId+"].id"))),format.raw("""

            """),_display_(text(form("entries["+entryId+"].isin"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.awv.dirInv.isin"), if(inEditMode) { '_class -> "mandatory" } else { '_class -> "" }, if(!inEditMode) { 'disabled -> true } else { '_a -> false})),format.raw("""

            """),_display_(text(form("entries["+entryId+"].label"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.label"), if(inEditMode) { '_class -> "mandatory" } else { '_class -> "" }, if(!inEditMode) { 'disabled -> true } else { '_a -> false})),format.raw("""

            """),_display_(number(form("entries["+entryId+"].stockNumber"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.stockNumber"), if(inEditMode) { '_class -> "mandatory" } else { '_class -> "" }, 'min -> 0, if(!inEditMode) { 'disabled -> true } else { '_a -> false})),format.raw("""

            """),_display_(text(form("entries["+entryId+"].amount"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amountInEuro"), if(inEditMode) { '_class -> "mandatory" } else { '_class -> "" }, if(!inEditMode) { 'disabled -> true } else { '_a -> false})),format.raw("""

            """),_display_(text(form("entries["+entryId+"].amountReference"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.referenceAmount"), if(!inEditMode) { 'disabled -> true } else { '_a -> false})),format.raw("""

            """),_display_(select(form("entries["+entryId+"].settlementKey"), AwvNotificationForm.getSettlementKeys(messages), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.settlementKey"), if(!inEditMode) { 'disabled -> true } else { '_a -> false})),format.raw("""

            """),_display_(select(form("entries["+entryId+"].country"), Awv.getCountries(messages.lang.locale), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.country"), if(inEditMode) { '_class -> "mandatory" } else { '_class -> "" }, if(!inEditMode) { 'disabled -> true } else { '_a -> false})),format.raw("""

            """),_display_(if(inEditMode) {_display_(Seq[Any](format.raw("""
                """),_display_(free() {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<button id="awv_dirinv_entry_panel_delete_"""),_display_(entryId),format.raw("""" class="btn btn-danger" type="button">
                        <span class="fa fa-remove bl-button-icon"> </span>
                        """),_display_(Messages("awv.notifications.dirinv.deleteentry")),format.raw("""
                    """),format.raw("""</button>
                """)))}),format.raw("""
            """)))} else {null}),format.raw("""
        """),format.raw("""</div >
    </div >
""")))}),format.raw("""
""")))
  }

  /**
   * Takes the implicit messages and field constructor as plain arguments and passes them on to
   * apply unchanged.
   */
  def render(form: Form[AwvDirinvNotificationForm], entryId: Any, pos: Int, inEditMode: Boolean, messages: play.i18n.Messages, fieldConstructor: helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form, entryId, pos, inEditMode)(messages, fieldConstructor)

  /**
   * Curried form of apply: the first call takes the four template values, and the second takes
   * messages and the field constructor.
   */
  def f: ((Form[AwvDirinvNotificationForm], Any, Int, Boolean) => (play.i18n.Messages, helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form, entryId, pos, inEditMode) => (messages, fieldConstructor) => apply(form, entryId, pos, inEditMode)(messages, fieldConstructor)

  /**
   * Returns this object itself.
   */
  def ref: this.type = this

}
