/*
 * Renders an HTML setup page whose form posts to GevaSetup.initialize inside the shared main
 * layout, carrying a CSRF token, the form's global errors, six text fields, one number field and a
 * submit button. apply assembles the page as a sequence of raw markup and displayed fragments;
 * render and f only forward to apply.
 */
package views.html.setup

import de.garvovio.banking.api.BankingApiMessages
import models.GevaSetupForm
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import views.Utils
import views.html.forms._
import views.html.globalErrors
import views.html.helper.{CSRF, FieldConstructor, form}
import views.html.main
import views.html.submitbutton

object geva extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Form[GevaSetupForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The field helpers take their layout from implicitField. Labels for licenseCode and
   * refreshInterval are passed as key strings unchanged; the other labels are looked up in
   * BankingApiMessages using the locale of messages.lang.
   */
  def apply(setupForm : Form[GevaSetupForm] )(implicit request:Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Field constructor picked up implicitly by the form helpers below
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

    _display_ {

      Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_ {

        main(play.api.i18n.Messages("geva.setup.header"), play.api.i18n.Messages("geva.setup.lead"), null, null, false) {

        _display_(Seq[Any](format.raw("""

    """),_display_ {
          // CSRF.formField sits inside this form so the token is posted together with the fields.
          form(controllers.routes.GevaSetup.initialize()) {

            _display_(Seq[Any](format.raw("""
        """),_display_ {CSRF.formField},format.raw("""
        """),_display_ {
              // Shows errors attached to the whole form rather than to one field.
              globalErrors(setupForm.globalErrors())
            },format.raw("""

        """),_display_ {

              // Each setupForm("name") lookup is by string, so these names must match the keys the
              // form binds, or the input will not be filled or read back.
              text(setupForm("licenseCode"), '_label -> "users.license")

            },format.raw("""
        """),_display_ {

              text(setupForm("url"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.url"))

            },format.raw("""
        """),_display_ {

              text(setupForm("hostId"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.hostID"))

            },format.raw("""
        """),_display_ {

              text(setupForm("customerId"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.customerID"))

            },format.raw("""
        """),_display_ {

              text(setupForm("userId"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.userID"))

            },format.raw("""
        """),_display_ {

              text(setupForm("orderType"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.orderType"))

            },format.raw("""
        """),_display_ {

              number(setupForm("refreshInterval"), '_label -> "geva.setup.refreshInterval")

            },format.raw("""
        """),_display_ {

              // The submit button, with id geva_setup_submit, goes through free() instead of a
              // field helper.
              free() {
                _display_(Seq[Any](format.raw("""
            """),_display_ {
                      submitbutton("geva_setup_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next"))
                    },format.raw("""
        """)))
              }

            },format.raw("""
    """)))
          }
        },format.raw("""
""")))
        }
      },format.raw("""
"""))
    }
  }

  /**
   * Template3 entry point taking all arguments explicitly and passing them to apply.
   */
  def render(setupForm:Form[GevaSetupForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(setupForm)(request,messages)

  /**
   * Curried form of apply: first the form, then request and messages.
   */
  def f:((Form[GevaSetupForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (setupForm) => (request,messages) => apply(setupForm)(request,messages)

  def ref: this.type = this

}
