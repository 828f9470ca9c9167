/*
 * Renders a modal dialog holding a payment filter form that posts to the given action. apply first
 * emits a script tag for the modal's JavaScript, passing whether the form has errors. It then
 * opens a form with a CSRF token and places every field inside the modal. The operation string
 * decides which optional fields appear. The username read from the request feeds the lookups that
 * list accounts, payment types and users. render and f expose the same output through other call
 * shapes.
 */
package views.html.payments

import de.garvovio.banking.api.BankingApiMessages._
import models.PaymentFilterForm
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.mvc.Security
import views.Utils
import views.html.{javascript, modal, submitbutton}
import views.html.forms.{comparePmtType, compareamounts, comparedates, comparetexts, select}
import views.html.helper
import views.html.helper.form

/**
 * The singleton takes six parameters: the form, the action and the operation given explicitly,
 * then the request, the messages and the field constructor, which apply receives implicitly.
 */
object paymentfiltermodal extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[play.data.Form[PaymentFilterForm],play.api.mvc.Call,String,play.mvc.Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Filter form for payments.
   *
   * @param filterForm the filter form with params prefilled
   * @param action the action to perform
   * @param operation the operation of payments
   */
  def apply/*6.2*/(filterForm : play.data.Form[PaymentFilterForm], action : play.api.mvc.Call, operation : String)(implicit request : play.mvc.Http.Request, messages : play.i18n.Messages, fieldConstructor : views.html.helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // Each else branch below yields null, and the output shows nothing there, so a field that is
    // switched off leaves no markup behind.
    _display_ {
      {

        // The string literal is the receiver, so a null operation gives false rather than
        // throwing. For example, "SIGNED" gives true, which shows the state select and hides the
        // user select.
        def /*14.2*/signed/*14.8*/ = {{ "signed".equalsIgnoreCase(operation) }};

        // Because periodic and template are each tested with the other, "periodic" hides only the
        // execution date. "template" hides both the execution date and the user select.
        def periodic = {{ "periodic".equalsIgnoreCase(operation) }};

        // The comparison ignores case in the same way as signed and periodic. An unrecognised
        // operation such as "" leaves all three false, so the execution date and the user select
        // both appear and the state select does not.
        def template = {{ "template".equalsIgnoreCase(operation) }};

        // Holds whatever the request attributes store under Security.USERNAME. It is passed
        // unchanged to the three PaymentUtils lookups that build the account, payment-type and
        // user options.
        def /*19.2*/username/*19.10*/ = {{request.attrs.get(Security.USERNAME)}}

        // The fragments print in sequence order: the script, the form, the modal body, then a
        // second block that modal receives as its footer. The footer holds the submit, abort and
        // reset buttons. The abort button closes the modal through the data-bs-dismiss attribute,
        // and the reset button is left to the loaded script by its id.
        Seq[Any](format.raw/*5.1*/("""
    """),format.raw/*13.3*/("""

    """),format.raw/*17.5*/("""

    """),format.raw/*21.5*/("""

    """),format.raw("""

    """),_display_(/*23.6*/javascript("payments/paymentfiltermodal.js", "paymentfiltermodal_js", "has-errors" -> filterForm.hasErrors().toString())),format.raw/*23.141*/("""


    """),_display_(/*25.6*/form(action)/*25.47*/{_display_(Seq[Any](format.raw/*25.48*/("""
        """),_display_(/*26.10*/helper/*26.16*/.CSRF.formField),format.raw/*26.30*/("""
        """),_display_(/*27.10*/modal(getString(messages.lang.locale,"Filter.payment.title"), 'id -> "payment_filter_modal")/*27.102*/ {_display_(Seq[Any](format.raw/*27.104*/("""
            """),_display_(/*28.14*/getString(messages.lang.locale,"Filter.payment.description")),format.raw/*28.74*/("""

            """),_display_(/*30.14*/select(
                filterForm("account"),
                PaymentUtils.getAccountsSeq(username, null, null, true, true),
                '_label -> getString(messages.lang.locale,"GeneralMessages.account")
            )),format.raw/*34.14*/("""

            """),_display_(/*36.14*/comparePmtType(
                filterForm,
                "filterPmtType",
                PaymentUtils.getPaymentTypesForFilter(messages, username),
                '_label -> getString(messages.lang.locale,"GeneralMessages.paymentType")
            )),format.raw/*41.14*/("""

            """),_display_(/*43.14*/if(signed)/*43.24*/ {_display_(Seq[Any](format.raw/*43.26*/("""
                """),_display_(/*44.18*/select(
                    filterForm("filterState"),
                    PaymentUtils.getStatesForFilter(messages.lang.locale),
                    '_label -> getString(messages.lang.locale, Utils.getBranding().getSignedPaymentStateLabel())
                )),format.raw/*48.18*/("""
            """)))} else {null} ),format.raw/*49.14*/("""

            """),_display_(/*51.14*/comparetexts(
                filterForm,
                "text",
                '_label -> getString(messages.lang.locale,"GeneralMessages.text")
            )),format.raw/*55.14*/("""
            """),_display_(/*56.14*/if(!periodic && !template)/*56.40*/ {_display_(Seq[Any](format.raw/*56.42*/("""
                """),_display_(/*57.18*/comparedates(
                    filterForm,
                    "executionDate",
                    null,
                    null,
                    true,
                    '_label -> getString(messages.lang.locale,"GeneralMessages.executionDate")
                )),format.raw/*64.18*/("""
            """)))} else {null} ),format.raw/*65.14*/("""
            """),_display_(/*66.14*/compareamounts(
                filterForm,
                "amount",
                '_label -> getString(messages.lang.locale,"GeneralMessages.amount")
            )),format.raw/*70.14*/("""

            """),_display_(/*72.14*/if(!signed && !template)/*72.38*/ {_display_(Seq[Any](format.raw/*72.40*/("""
                """),_display_(/*73.18*/select(
                    filterForm("filterUser"),
                    PaymentUtils.getUsers(username),
                    '_label -> Messages("payment.filter.user")
                )),format.raw/*77.18*/("""
            """)))} else {null} ),format.raw/*78.14*/("""
        """)))}/*79.10*/{_display_(Seq[Any](format.raw/*79.12*/("""
            """),_display_(/*81.10*/submitbutton("payment_filter_submit", Messages("general.submit"), 'icon -> "fa-filter")),format.raw/*81.97*/("""
            """),format.raw/*82.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*82.84*/Messages("general.abort")),format.raw/*82.109*/("""</button>
            <button type="button" class="btn btn-secondary" id="payment_filter_reset_button">
            """),_display_(/*84.14*/getString(messages.lang.locale,"GeneralMessages.reset")),format.raw/*84.69*/("""
            """),format.raw/*85.13*/("""</button>
        """)))}),format.raw/*86.10*/("""
    """)))}),format.raw/*87.6*/("""
"""))
      }
    }
  }

  /**
   * Takes all six arguments in one list and forwards them to apply, for callers that cannot supply
   * the implicit parameters.
   */
  def render(filterForm:play.data.Form[PaymentFilterForm],action:play.api.mvc.Call,operation:String,request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:views.html.helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(filterForm,action,operation)(request,messages,fieldConstructor)

  /**
   * Curried form of apply with the same two argument groups, useful where the template must be
   * passed around as a function value.
   */
  def f:((play.data.Form[PaymentFilterForm],play.api.mvc.Call,String) => (play.mvc.Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (filterForm,action,operation) => (request,messages,fieldConstructor) => apply(filterForm,action,operation)(request,messages,fieldConstructor)

  /**
   * Returns the singleton itself, so callers can hold the template as a value.
   */
  def ref: this.type = this

}
