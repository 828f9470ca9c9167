/*
 * Renders the page for creating a fetch schedule. The fields come from fetchscheduleform, and the
 * form posts to FetchSchedule.newScheduler. editfetchschedule uses the same fields and form id for
 * an existing schedule. Here they are given a null id and edit mode on.
 */
package views.html.settings

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import models.SchedulerForm
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}

/**
 * A new fetch schedule: the fields of fetchscheduleform, saved by FetchSchedule.newScheduler.
 */
object newfetchschedule extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[Form[SchedulerForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * The form is shown again with its values after a failed save.
   */
  def apply(form: Form[SchedulerForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Supplies the implicit field constructor for the helpers inside fetchscheduleform.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // The title is read from the banking API message bundle for the request's locale. It serves as
    // the heading and the last breadcrumb.
    val title = BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.newFetchSchedule")
    // The lead comes from Play's message files. The FetchSchedule menu entry is marked.
    _display_(main(title, play.api.i18n.Messages("fetchschedule.new.lead"), Menu.FetchSchedule, "settings/fetch-schedule") {
      // The breadcrumb label is a message key that links back to the schedule list.
      _display_(Seq[Any](
        breadcrumbs("fetchschedule.title" -> Seq('link -> routes.FetchSchedule.index()), title -> null),
        helperForm(routes.FetchSchedule.newScheduler(), 'id -> "scheduleform") { _display_(Seq[Any](CSRF.formField, fetchscheduleform(form, null, true))) }))
    })
  }

  /**
   * Explicit-parameter entry point that forwards to apply.
   */
  def render(form: Form[SchedulerForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form)(request, messages)

  /**
   * Curried form: the form first, then request and messages.
   */
  def f: (Form[SchedulerForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form) => (request, messages) => apply(form)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
