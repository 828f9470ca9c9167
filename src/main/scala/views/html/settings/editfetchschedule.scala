/*
 * Renders one fetch schedule, given by id, in a form posted to FetchSchedule.update. The fields
 * come from the shared fetchscheduleform. inEditMode picks between two states. When it is false,
 * an action bar with edit, fetch now, reschedule and delete links is shown, and fetchscheduleform
 * receives false. When it is true, the bar is left out and the fields are passed true. Both states
 * post to the same update route.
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
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * One fetch schedule, read-only until the edit button is pressed, with the actions fetch now,
 * reschedule and delete. Saved by FetchSchedule.update.
 */
object editfetchschedule extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[SchedulerForm], Int, Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * id is a primitive Int, so this page always refers to an existing schedule. newfetchschedule
   * instead passes null for a new one.
   */
  def apply(form: Form[SchedulerForm], id: Int, inEditMode: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Implicit field constructor picked up by the helpers inside fetchscheduleform.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // api reads labels from the banking API message bundle for the request's locale. m reads
    // Play's message files. Edit and delete use api; the other labels use m.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The title is used both as the page heading and as the last, unlinked breadcrumb.
    val title = m("fetchschedule.edit")
    // The FetchSchedule menu entry is marked. The fourth argument is passed to main as it stands.
    _display_(main(title, m("fetchschedule.edit.lead"), Menu.FetchSchedule, "settings/fetch-schedule") {
      // The breadcrumb label is given as a message key, unlike the translated title next to it.
      _display_(Seq[Any](
        breadcrumbs("fetchschedule.title" -> Seq('link -> routes.FetchSchedule.index()), title -> null),
        _display_(if (!inEditMode) navbar('id -> "editschedule_action_menu", 'class -> "bl-action-menu") {
          // These buttons exist only outside edit mode. The null branch renders nothing. Delete
          // links straight to deleteSchedule and carries a confirm question as a data attribute.
          // Edit leads to editMode(id), which renders this page again with inEditMode true.
          _display_(Seq[Any](
            navbarbutton(api("GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.FetchSchedule.editMode(id)),
            navbarbutton(m("fetchschedule.fetchnow"), "fa fa-download", 'id -> "fetch_button", 'link -> routes.FetchSchedule.fetchSchedule(id)),
            navbarbutton(m("fetchschedule.reschedule"), "fa fa-clock", 'id -> "reschedule_button", 'link -> routes.FetchSchedule.reschedule(id)),
            navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'class -> "btn-danger", 'id -> "delete_button", 'link -> routes.FetchSchedule.deleteSchedule(id), 'data -> Seq("confirm" -> m("fetchschedule.delete.question")))))
        } else null),
        helperForm(routes.FetchSchedule.update(id), 'id -> "scheduleform") { _display_(Seq[Any](CSRF.formField, fetchscheduleform(form, id, inEditMode))) }))
    })
  }

  /**
   * Explicit-parameter entry point that forwards to apply.
   */
  def render(form: Form[SchedulerForm], id: Int, inEditMode: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, id, inEditMode)(request, messages)

  /**
   * Curried form of apply: page data first, then request and messages.
   */
  def f: (Form[SchedulerForm], Int, Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, id, inEditMode) => (request, messages) => apply(form, id, inEditMode)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
