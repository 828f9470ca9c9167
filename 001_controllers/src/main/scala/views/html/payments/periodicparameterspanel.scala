package views.html.payments

import de.garvovio.banking.api.BankingApiMessages.getString
import models.PaymentForm
import models.payments.PaymentUtils
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}

/**
 * The schedule of a standing order: first, next and last execution, the interval and the
 * number of executions.
 */
object periodicparameterspanel extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Form[_], java.lang.Boolean, java.lang.Boolean, FieldConstructor, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[_], isNew: java.lang.Boolean, editable: java.lang.Boolean)(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = getString(messages.lang.locale, key)
    def lock: (Symbol, Any) = if (editable) '_a -> false else 'readonly -> true
    _display_(Seq[Any](
      format.raw("<div class=\"card mb-3 bl-periodic-parameters\"><div class=\"card-body\">"),
      datepicker(form("firstExecution", messages.lang), new java.util.Date, null, false, '_label -> api("GeneralMessages.firstExecutionDate"), '_class -> "mandatory", lock),
      _display_(if (!isNew) datepicker(form("nextExecution", messages.lang), new java.util.Date, null, false, '_label -> api("GeneralMessages.nextExecutionDate"), lock) else null),
      select(form("executionInterval"), PaymentUtils.getPeriodicPaymentIntervals(messages), '_label -> api("GeneralMessages.executionInterval"), '_class -> "mandatory", if (editable) '_a -> false else 'disabled -> true),
      number(form("executionCount"), 'min -> 0, '_label -> api("GeneralMessages.executionNumber"), lock),
      datepicker(form("lastExecution", messages.lang), new java.util.Date, null, false, '_label -> api("GeneralMessages.lastExecutionDate"), lock),
      format.raw("</div></div>")))
  }

  def render(form: Form[_], isNew: java.lang.Boolean, editable: java.lang.Boolean, fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, isNew, editable)(fieldConstructor, request, messages)

  def f: (Form[_], java.lang.Boolean, java.lang.Boolean) => (FieldConstructor, Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, isNew, editable) => (fieldConstructor, request, messages) => apply(form, isNew, editable)(fieldConstructor, request, messages)

  def ref: this.type = this
}
