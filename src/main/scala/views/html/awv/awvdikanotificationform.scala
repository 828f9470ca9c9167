/*
 * Renders the HTML fragment of a notification form: a script include, then amount, reference
 * amount, settlement-key select, country select and purpose textarea, each bound to the same-named
 * form field and labelled through a locale-based message lookup. The isEditable flag feeds two
 * local helpers, one marking amount, country and purpose as mandatory and one disabling all five
 * inputs when the form is read-only. render and f reach the same apply with the implicit arguments
 * passed explicitly or curried.
 */
package views.html.awv

import java.lang.Boolean
import play.core.j.PlayFormsMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import views.html.forms.{select, text}
import views.html.helper.{FieldConstructor, textarea}
import views.html.javascript
import de.garvovio.banking.api.BankingApiMessages
import models.{AwvDikaNotificationForm, AwvNotificationForm}
import controllers.Awv

object awvdikanotificationform extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[Form[AwvDikaNotificationForm],Boolean,Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the markup as a sequence of pieces shown in order; the implicit request, messages and
   * field constructor reach the field helpers, and messages also supplies the locale for labels
   * and option lists.
   */
  def apply(form : Form[AwvDikaNotificationForm], isEditable : Boolean)(implicit request: Request, messages: Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

      {
        // extra field argument marking the field as mandatory while editable
        def mandatoryField =  if (isEditable) '_class -> "mandatory" else '_class -> "";

        // disables the field when the form is read-only
        def disabledArg =  if (!isEditable) 'disabled -> true else '_a -> false;

        // When editable, disabledArg yields the harmless pair '_a -> false so every field call
        // keeps one argument shape; the purpose textarea switches its class to "form-control
        // is-invalid" while that field has errors.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(javascript("awv/awvdikanotificationform.js")),format.raw("""

"""),_display_(text(form("amount", messages.lang), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amountInEuro"), mandatoryField, disabledArg)),format.raw("""

"""),_display_(text(form("amountReference"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.referenceAmount"), 'maxlength -> 30, disabledArg)),format.raw("""

"""),_display_(select(form("settlementKey"), AwvNotificationForm.getSettlementKeys(messages), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.settlementKey"), disabledArg)),format.raw("""

"""),_display_(select(form("country"), Awv.getCountries(messages.lang.toLocale), '_label ->BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.country"), mandatoryField, disabledArg)),format.raw("""


"""),_display_(textarea(form("purpose"), '_label ->BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose"), mandatoryField, (if (form("purpose").hasErrors) 'class -> "form-control is-invalid" else 'class -> "form-control"), 'maxlength -> 140, disabledArg)),format.raw("""
"""))}
    }
  }

  /**
   * Positional form of apply required by the five-argument template interface.
   */
  def render(form:Form[AwvDikaNotificationForm],isEditable:Boolean,request:Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,isEditable)(request,messages,fieldConstructor)

  /**
   * Curried function: form and flag first, then request, messages and field constructor.
   */
  def f:((Form[AwvDikaNotificationForm],Boolean) => (Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,isEditable) => (request,messages,fieldConstructor) => apply(form,isEditable)(request,messages,fieldConstructor)

  /**
   * Returns this same template object.
   */
  def ref: this.type = this

}
