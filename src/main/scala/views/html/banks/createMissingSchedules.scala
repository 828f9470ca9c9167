/*
 * Renders a form that lists every missing fetch schedule for each bank. Each row has a checkbox,
 * the bank, the schedule type, its order or file types, and a frequency select. The map is
 * flattened into one row per (bank, detail) pair. Each row's fields are named from a key built
 * from the bank id and the scheduler type id, so the posted form binds the selected flag and the
 * frequency per pair. The form posts to FetchSchedule.createMissingSchedules, and the abort link
 * goes to redirectTo.
 */
package views.html.banks

import controllers.FetchSchedule.MissingSchedulerDetails
import scala.jdk.CollectionConverters._
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.BankSettings
import models.CreateMissingSchedulesForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Call, Http}
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * Offers the fetch schedules that ready bank accesses still lack (statements, advices,
 * protocols, ...): each can be chosen with its frequency and is created by createMissingSchedules.
 */
object createMissingSchedules extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[java.util.Map[BankSettings, java.util.List[MissingSchedulerDetails]], Form[CreateMissingSchedulesForm], Call, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(missingSchedulesPerBank: java.util.Map[BankSettings, java.util.List[MissingSchedulerDetails]], form: Form[CreateMissingSchedulesForm], redirectTo: Call)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Shorthand for Play's Scala messages with arguments, resolved through the implicit messages.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Computed once and reused for every row's select, as (value, label) pairs.
    val frequencies = CreateMissingSchedulesForm.getSelectableFrequencyTypes(messages)
    // Returns "" when the form has no value for the field, so the comparisons below never see an
    // empty Optional.
    def fieldValue(name: String) = form(name).value.orElse("")
    _display_(main(m("fetchschedule.createMissing.title"), m("fetchschedule.createMissing.lead"), Menu.FetchSchedule) {
      _display_(Seq[Any](
        breadcrumbs("fetchschedule.title" -> List('link -> routes.FetchSchedule.index()), m("fetchschedule.createMissing.title") -> null),
        helperForm(routes.FetchSchedule.createMissingSchedules(), 'id -> "create_missing_schedules_form") {
          // The CSRF token and global errors come before the table, inside the form.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            format.raw("<table class=\"table table-sm\"><thead><tr><th></th><th>"), _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank")),
            format.raw("</th><th>"), _display_(m("fetchschedule.fetchType")), format.raw("</th><th>"), _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.orderType")),
            format.raw("</th><th>"), _display_(m("fetchschedule.fetchInterval")), format.raw("</th></tr></thead><tbody>"),
            _display_(for ((bank, details) <- missingSchedulesPerBank.asScala.toSeq; d <- details.asScala.toSeq) yield {
              // For example, bank 7 with scheduler type 3 gives selectedSchedules[7_3], with
              // fields selectedSchedules[7_3].selected and selectedSchedules[7_3].frequency.
              val key = s"selectedSchedules[${bank.getBankId}_${d.getSchedulerType.getId}]"
              // On first display this is usually "", so no option is marked and the browser shows
              // the first one.
              val current = fieldValue(key + ".frequency")
              // With no raw data (first display), every checkbox is checked unless its value is
              // exactly "false". After a post, only boxes posted as "true" stay checked, because a
              // browser does not post an unchecked box.
              _display_(Seq[Any](format.raw("<tr><td><input type=\"checkbox\" class=\"form-check-input\" name=\""), _display_(key + ".selected"), format.raw("\" value=\"true\""),
                format.raw(if (if (form.rawData().isEmpty) fieldValue(key + ".selected") != "false" else fieldValue(key + ".selected") == "true") " checked" else ""), format.raw("></td><td>"), bankiconandname(bank),
                format.raw("</td><td>"), _display_(d.getSchedulerType.getLabel(messages)), format.raw("</td><td>"), _display_(d.getOrderOrFileTypesAsString),
                format.raw("</td><td><select class=\"form-select form-select-sm\" name=\""), _display_(key + ".frequency"), format.raw("\">"),
                _display_(frequencies.map { case (v, l) => _display_(Seq[Any](format.raw("<option value=\""), _display_(v), format.raw("\""),
                  format.raw(if (v == current) " selected" else ""), format.raw(">"), _display_(l), format.raw("</option>"))) }),
                format.raw("</select></td></tr>")))
            }),
            format.raw("</tbody></table>"),
            submitbutton("create_missing_schedules_submit", m("fetchschedule.createMissing.submit"), 'icon -> "fa-plus"),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(redirectTo.url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>")))
        }))
    })
  }

  /**
   * Positional form required by Template5.
   */
  def render(missingSchedulesPerBank: java.util.Map[BankSettings, java.util.List[MissingSchedulerDetails]], form: Form[CreateMissingSchedulesForm], redirectTo: Call, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(missingSchedulesPerBank, form, redirectTo)(request, messages)

  /**
   * Curried function form of apply.
   */
  def f: (java.util.Map[BankSettings, java.util.List[MissingSchedulerDetails]], Form[CreateMissingSchedulesForm], Call) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (missingSchedulesPerBank, form, redirectTo) => (request, messages) => apply(missingSchedulesPerBank, form, redirectTo)(request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
