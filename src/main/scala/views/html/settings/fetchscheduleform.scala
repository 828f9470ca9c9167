/*
 * Renders the HTML form for creating, viewing or editing a fetch schedule. The form covers the
 * bank and per-bank user, fetch type and order type, date range, an optional export directory, a
 * weekly or monthly rhythm, a daily time or interval window, and the closing buttons. A null
 * schedulerId means a new schedule. For an existing one, inEditMode decides whether the form is
 * read-only. The private helpers look up the logged-in user from the implicit request each time
 * they are called, and the entry points render and f both delegate to apply.
 */
package views.html.settings

import java.lang.{ Boolean => JavaBoolean, Integer => JavaInt }

import controllers.FetchSchedule
import controllers.Fetched
import controllers.Setup
import controllers.routes
import controllers.routes.FetchSchedule.getExampleExportDir
import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.database.vo.BankSettings
import de.garvovio.banking.database.vo.User
import models.FetchFileForm
import models.SchedulerForm
import models.SchedulerForm.getMonthName
import models.SchedulerForm.getSelectableBanks
import models.SchedulerForm.getSelectableUsersForPossibleTenantAdmin
import play.api.templates.PlayMagic.toHtmlArgs
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.data.Form
import play.mvc.Http
import play.mvc.Security
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports.defining
import views.Utils.fieldValue
import views.html.fetchordertypefield
import views.html.forms.buildArgs
import views.html.forms.free
import views.html.forms.mandatoryDescription
import views.html.forms.select
import views.html.globalErrors
import views.html.helper.input
import views.html.javascript
import views.html.submitbutton
import views.html.timeinput

/**
 * Twirl template taking six parameters (form, scheduler id, edit flag, request, messages, field
 * constructor) and producing HTML; the private helpers compute the user, the bank lists and the
 * per-field arguments that decide whether each field is mandatory or disabled.
 */
object fetchscheduleform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[Form[SchedulerForm],JavaInt,JavaBoolean,Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

    /**
     * Reads the user name stored in the request attributes under Security.USERNAME; every
     * user-dependent helper below starts from this value.
     */
    private def loggedInUserName(implicit request : Http.Request) = request.attrs.get(Security.USERNAME)
    /**
     * Declared as a def, so each use repeats the User.getUser lookup; within one render it is
     * reached from the JavaScript parameters, from both uses of banksForUser and from every
     * per-bank user select.
     */
    private def loggedInUser(implicit request : Http.Request) = User.getUser(loggedInUserName) 
    /**
     * Bank options for the logged-in user; each element is a pair whose first part is used both as
     * the option key and as the bank id string handed to bank and to the "user[...]" field name.
     */
    private def banksForUser(implicit request : Http.Request) = getSelectableBanks(loggedInUser)
    /**
     * The id string is parsed with Integer.parseInt, so a non-numeric bank key throws
     * NumberFormatException before BankSettings is queried.
     */
    private def bank(id : String) = BankSettings.getById(Integer.parseInt(id))
    /**
     * A null scheduler id is the only marker of a form for a new schedule; any non-null id,
     * including 0, counts as an existing one.
     */
    private def isNew(schedulerId : JavaInt) = schedulerId == null
    // An existing scheduler shown outside of edit mode gets its fields disabled
    private def disableArg(inEditMode : JavaBoolean)(schedulerId : JavaInt) : (Symbol, Any) = if(!isNew(schedulerId) && (isNew(schedulerId) || !inEditMode)) 'disabled -> true else '_a -> false
    // Fields are marked mandatory while creating or editing a scheduler
    private def mandatoryField(inEditMode : JavaBoolean)(schedulerId : JavaInt) = if(!isNew(schedulerId) && inEditMode || isNew(schedulerId)) '_class -> "mandatory" else '_class -> "" 	
	
  /**
   * Emits the fields in a fixed order: the script includes, global errors, then the bank and
   * per-bank user selects, then the free-scheduler block, the weekly and monthly rhythm blocks,
   * the daily and interval time blocks, and the buttons. The element ids fetch-rhythm-week,
   * fetch-rhythm-month, fetch-rhythm-daily and fetch-rhythm-interval, plus the button ids, are
   * what the included scripts can target. inEditMode must be non-null, because the button block
   * unboxes it with !inEditMode whatever the scheduler id is.
   */
  def apply(form: Form[SchedulerForm], schedulerId : JavaInt, inEditMode : JavaBoolean)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: views.html.helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the sequence of raw markup and nested fragments into one HTML value. The
    // branches that yield null for a false condition add nothing to the output.
    _display_ {

// The inline test !isNew && (isNew || !inEditMode) reduces to "existing and not in edit mode", the
// same read-only rule as disableArg. Example: with schedulerId 7 and inEditMode false, the
// mandatory note and the select-all buttons are left out, and fields get 'disabled -> true and an
// empty '_class. With a null schedulerId, fields get '_class -> "mandatory" and the harmless '_a
// -> false. The fetchordertypefield call receives both the editable flag and its complement.
// Minutes in the time inputs are always disabled, and startMinute is fixed at "00". Read-only mode
// shows only a back link; otherwise a submit button, an edit-reject link (existing schedules only)
// and an abort link appear.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""


"""),_display_(javascript("settings/fetchscheduleform.js", "fetch_schedule_js")("params" -> FetchFileForm.loadJsParameters(loggedInUser))),format.raw("""
"""),_display_(javascript("btfmodal.js", "btf_modal_js")("params" -> FetchFileForm.loadBtfModalJsParameters("fetchordertype_btf_modal", "orderType", "fetchordertype_btf_modify_button"))),format.raw("""

"""),_display_(globalErrors(form.globalErrors, messages)),format.raw("""

    """),_display_(if(!(!isNew(schedulerId) && (isNew(schedulerId) || !inEditMode))) {_display_(Seq[Any](format.raw("""
        """),_display_(mandatoryDescription()(fieldConstructor, messages)),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(select(form("bankId"), banksForUser, '_label -> getString(messages.lang.locale, "GeneralMessages.bank"), mandatoryField(inEditMode)(schedulerId), disableArg(inEditMode)(schedulerId))(fieldConstructor, messages)),format.raw("""

    """),_display_(banksForUser.map(b ⇒ {_display_(Seq[Any](format.raw("""
        """),_display_(select(form("user[" + b._1 + "]"), getSelectableUsersForPossibleTenantAdmin(messages, bank(b._1), loggedInUser), '_label -> getString(messages.lang.locale, "GeneralMessages.user"), disableArg(inEditMode)(schedulerId))(fieldConstructor, messages)),format.raw("""
    """)))})),format.raw("""

    """),_display_(select(form("schedulerType"), FetchSchedule.getSchedulers(messages), '_label -> "fetchschedule.fetchType", mandatoryField(inEditMode)(schedulerId), disableArg(inEditMode)(schedulerId))(fieldConstructor, messages)),format.raw("""

    """),format.raw("""<div id="free-scheduler">
        """),_display_(fetchordertypefield(form("orderType"), getString(messages.lang.locale, "GeneralMessages.orderType"), "bankId",
		isNew(schedulerId) || (!isNew(schedulerId) && inEditMode), !isNew(schedulerId) && (isNew(schedulerId) || !inEditMode))(fieldConstructor, request, messages)),format.raw("""
        """),_display_(select(form("fromToFetch"), Fetched.getFetchModes(messages), '_label -> getString(messages.lang.locale, "GeneralMessages.fetchStrategy"), disableArg(inEditMode)(schedulerId))(fieldConstructor, messages)),format.raw("""
        """),_display_(input(form("fromDate"), '_label -> "", disableArg(inEditMode)(schedulerId)) { (id, name, value, args) =>
		 // The fromDate helper body draws two number inputs in one input group, with labels for
		 // "from today", "to today" and "days". The first takes its id, name and value from the
		 // helper, while the second is hard-wired to id and name "toDate" and reads
		 // form("toDate"). Both receive the same args, so the disabled flag from disableArg
		 // applies to both. Both set min="0", but only fromDate errors add the is-invalid class.
		 _display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="input-group"""),_display_(if(form("fromDate").hasErrors) {_display_(Seq[Any](format.raw(""" """),format.raw("""is-invalid""")))} else {null} ),format.raw("""">
                <div class="input-group-text">"""),_display_(play.api.i18n.Messages("fetchschedule.fromToday")),format.raw("""</div>
                <input type="number" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" class="form-control text-right" value=""""),_display_(value),format.raw("""" min="0" """),_display_(toHtmlArgs(args)),format.raw(""">
                <div class="input-group-text">"""),_display_(play.api.i18n.Messages("fetchschedule.toToday")),format.raw("""</div>
                <input type="number" id="toDate" name="toDate" class="form-control text-right" value=""""),_display_(form("toDate").value),format.raw("""" min="0" """),_display_(toHtmlArgs(args)),format.raw(""">
                <div class="input-group-text">"""),_display_(play.api.i18n.Messages("fetchschedule.days")),format.raw("""</div>
            </div>
        """)))}),format.raw("""

        """),_display_(if(Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.isEmpty) {_display_(Seq[Any](format.raw("""
            """),_display_(input(form("exportDir"), '_label -> play.api.i18n.Messages("fetchschedule.exportFile")) {(id, name, value, args) =>
				// Only drawn when Setup.AUTOMATIC_EXPORT_PATH is null or empty. The value
				// attribute is written only when the field has a value, and disabled="true"
				// follows the read-only rule. The example paragraph carries a link template from
				// the getExampleExportDir reverse route and message texts as data attributes for
				// client-side use. The explanation message is wrapped in Html, so any markup
				// inside it is emitted unescaped.
				_display_(Seq[Any](format.raw("""
                """),format.raw("""<input type="text" id=""""),_display_(id),format.raw("""" """),_display_(if(!isNew(schedulerId) && (isNew(schedulerId) || !inEditMode)) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""disabled="true"
                """)))} else {null} ),format.raw(""" """),format.raw("""name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""value=""""),_display_(value.get),format.raw("""" """)))} else {null} ),format.raw("""
                    """),_display_(buildArgs(form("exportDir"), args)),format.raw(""">
                <p class="form-text" id="exportDir-example"
                data-linktemplate=""""),_display_(getExampleExportDir(null)),format.raw(""""
                data-successmessage=""""),_display_(getString(messages.lang.locale, "GeneralMessages.exampleAppend", "")),format.raw(""""
                data-incorrectpatternmessage=""""),_display_(play.api.i18n.Messages("fetchschedule.exportDir.error.incorrectPattern")),format.raw(""""
                data-patternerrormessage=""""),_display_(play.api.i18n.Messages("fetchschedule.exportDir.error.incorrectPattern")),format.raw(""""></p>
                <span class="form-text">"""),_display_(Html(play.api.i18n.Messages("fetchschedule.exportDir.explanation"))),format.raw("""</span>
            """)))}),format.raw("""
        """)))} else {null} ),format.raw("""

    """),format.raw("""</div>

    """),_display_(select(form("weekOrMonth"), FetchSchedule.getExecutionTypeOptions(messages), '_label -> "fetchschedule.executetype", mandatoryField(inEditMode)(schedulerId), disableArg(inEditMode)(schedulerId), '_hidden -> Boolean.box(true))(fieldConstructor, messages)),format.raw("""

    """),format.raw("""<div id="fetch-rhythm-week">
    """),_display_(input(form("monday"), '_label -> "fetchschedule.weekdays", mandatoryField(inEditMode)(schedulerId)) { (id, name, value, args) =>
		 // Seven checkboxes named monday through sunday, each posting "true" under its own name.
		 // Per standard HTML, an unchecked box posts nothing. The checked attribute comes from
		 // fieldValue(form, day) passed through JavaBoolean.valueOf. 'noformcontrol is appended to
		 // the helper args before buildArgs renders the wrapping div's attributes. The select-all
		 // and weekdays buttons appear only when the form is editable.
		 _display_(Seq[Any](format.raw("""
        """),format.raw("""<div """),_display_(buildArgs(form("monday"), args ++ Seq('noformcontrol -> true))),format.raw(""">
            """),_display_(for(d <- Array("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")) yield {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="form-check form-check-inline">
                    """),_display_(defining(JavaBoolean.valueOf(fieldValue(form, d))) { v => _display_(Seq[Any](format.raw("""
                        """),_display_(defining((if(v) "checked" else "")) { checkedValue =>_display_(Seq[Any](format.raw("""
                            """),format.raw("""<input class="form-check-input" type="checkbox" id=""""),_display_(d),format.raw("""" value="true" name=""""),_display_(d),format.raw("""" """),_display_(checkedValue),format.raw("""
                                """),_display_(if(!isNew(schedulerId) && (isNew(schedulerId) || !inEditMode)) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""disabled="true"""")))} else {null} ),format.raw(""">
                        """)))}),format.raw("""
                    """)))}),format.raw("""
                """),format.raw("""<p class="form-check-label-inline">"""),_display_(play.api.i18n.Messages("general.weekday.short." + d)),format.raw("""</p>
                </div>
            """)))}),format.raw("""
        """),format.raw("""</div>
    """),_display_(if(!(!isNew(schedulerId) && (isNew(schedulerId) || !inEditMode))) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div>
            <button type="button" class="btn btn-secondary" id="select_all_button">
            """),_display_(play.api.i18n.Messages("general.all")),format.raw("""
            """),format.raw("""</button>
            <button type="button" class="btn btn-secondary" id="select_weekdays_button">
            """),_display_(play.api.i18n.Messages("fetchschedule.selectWeekDays")),format.raw("""
            """),format.raw("""</button>
        </div>
    """)))} else {null} ),format.raw("""
    """)))}),format.raw("""
    """),format.raw("""</div>

    <div id="fetch-rhythm-month">
        """),_display_(input(form("caldays"), '_label -> getString(messages.lang.locale, "GeneralMessages.days"), mandatoryField(inEditMode)(schedulerId)) { (id, name, value, args) =>
 		 // Thirty-one checkboxes for calendar days, where d runs 1 to 31 inclusive. Example: d =
 		 // 15 gives id and name "day15", label "15", and its checked state read from the "day15"
 		 // form value. Disabling uses the same read-only test as the weekday boxes.
 		 _display_(Seq[Any](format.raw("""
            """),format.raw("""<div """),_display_(buildArgs(form("caldays"), args ++ Seq('noformcontrol -> true))),format.raw(""">
                """),_display_(for(d <- (1 to 31).toArray) yield {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<div class="form-check form-check-inline">
                        """),_display_(defining(JavaBoolean.valueOf(fieldValue(form, "day" + d.toString))) { v => _display_(Seq[Any](format.raw("""
                            """),_display_(defining((if(v) "checked" else "")) { checkedValue =>_display_(Seq[Any](format.raw("""
                                """),format.raw("""<input class="form-check-input" type="checkbox" id="day"""),_display_(d),format.raw("""" value="true" name="day"""),_display_(d),format.raw("""" """),_display_(checkedValue),format.raw("""
                                    """),_display_(if(!isNew(schedulerId) && (isNew(schedulerId) || !inEditMode)) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""disabled="true"""")))} else {null} ),format.raw(""">
                            """)))}),format.raw("""
                        """)))}),format.raw("""
                    """),format.raw("""<p class="form-check-label-inline">"""),_display_(d.toString),format.raw("""</p>
                    </div>
                """)))}),format.raw("""
            """),format.raw("""</div>
        """)))}),format.raw("""

        """),_display_(input(form("months"), '_label -> getString(messages.lang.locale, "GeneralMessages.taxoffice.periodType.MONTH"), mandatoryField(inEditMode)(schedulerId)) { (id, name, value, args) =>
            // The loop index is zero-based but field names are not. Example: d = 0 yields id and
            // name "month1" and reads the "month1" value, while getMonthName still receives 0. So
            // month1 through month12 map to getMonthName indexes 0 through 11. The all-months and
            // quarter buttons are shown only when the form is editable.
            _display_(Seq[Any](format.raw("""
            """),format.raw("""<div """),_display_(buildArgs(form("months"), args ++ Seq('noformcontrol -> true))),format.raw(""">
                """),_display_(for(d <- (0 to 11).toArray) yield {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<div class="form-check form-check-inline">
                        """),_display_(defining(JavaBoolean.valueOf(fieldValue(form, "month" + (d + 1).toString))) { v => _display_(Seq[Any](format.raw("""
                            """),_display_(defining((if(v) "checked" else "")) { checkedValue => _display_(Seq[Any](format.raw("""
                                """),format.raw("""<input class="form-check-input" type="checkbox" id="month"""),_display_((d + 1)),format.raw("""" value="true" name="month"""),_display_((d + 1)),format.raw("""" """),_display_(checkedValue),format.raw("""
                                    """),_display_(if(!isNew(schedulerId) && (isNew(schedulerId) || !inEditMode)) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""disabled="true"""")))} else {null} ),format.raw(""">
                            """)))}),format.raw("""
                        """)))}),format.raw("""
                    """),format.raw("""<p class="form-check-label-inline">"""),_display_(getMonthName(d, messages.lang.locale)),format.raw("""</p>
                    </div>
                """)))}),format.raw("""
                """),_display_(if(!(!isNew(schedulerId) && (isNew(schedulerId) || !inEditMode))) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<div>
                        <button type="button" class="btn btn-secondary" id="select_all_month_button">
                        """),_display_(play.api.i18n.Messages("general.all")),format.raw("""
                        """),format.raw("""</button>
                        <button type="button" class="btn btn-secondary" id="select_all_quarter_button">
                        """),_display_(getString(messages.lang.locale, "GeneralMessages.taxoffice.periodType.QUARTER")),format.raw("""
                        """),format.raw("""</button>
                    </div>
                """)))} else {null} ),format.raw("""
            """),format.raw("""</div>
        """)))}),format.raw("""
    """),format.raw("""</div>


    """),_display_(select(form("onceADay"), FetchSchedule.getRepeatOptions(messages), '_label -> "fetchschedule.fetchtime", mandatoryField(inEditMode)(schedulerId), disableArg(inEditMode)(schedulerId))(fieldConstructor, messages)),format.raw("""

    """),format.raw("""<div id="fetch-rhythm-daily">
    """),_display_(timeinput(form("dailyHours"), disableArg(inEditMode)(schedulerId))(form("dailyMins"), 'disabled -> true)('_label -> getString(messages.lang.locale, "GeneralMessages.timeOfDay"), mandatoryField(inEditMode)(schedulerId))(fieldConstructor, request, messages)),format.raw("""
    """),format.raw("""</div>

    <div id="fetch-rhythm-interval">
        """),_display_(select(form("interval"), FetchSchedule.getIntervals(messages), '_label -> "fetchschedule.intervalSize", mandatoryField(inEditMode)(schedulerId), disableArg(inEditMode)(schedulerId))(fieldConstructor, messages)),format.raw("""

        """),_display_(timeinput(form("startHours"), disableArg(inEditMode)(schedulerId))(form("startMinute"), 'disabled -> Boolean.box(true), 'value -> "00")('_label -> play.api.i18n.Messages("fetchschedule.startTime"), mandatoryField(inEditMode)(schedulerId))(fieldConstructor, request, messages)),format.raw("""

        """),_display_(timeinput(form("endHours"), disableArg(inEditMode)(schedulerId))(form("endMinute"), 'disabled ->  Boolean.box(true), 'id -> "endMinute")('_label -> play.api.i18n.Messages("fetchschedule.lastFetch"), mandatoryField(inEditMode)(schedulerId))(fieldConstructor, request, messages)),format.raw("""
    """),format.raw("""</div>

    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),_display_(if(!inEditMode && !isNew(schedulerId)) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<a class="btn btn-secondary" role="button" id="back-button" href=""""),_display_(routes.FetchSchedule.index()),format.raw("""">"""),_display_(getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""</a>
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("scheduleform_submit", play.api.i18n.Messages("general.submit"))),format.raw("""
            """),_display_(if(inEditMode && !isNew(schedulerId)) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.FetchSchedule.edit(schedulerId)),format.raw("""" id="no_edit_button">
                """),_display_(play.api.i18n.Messages("bank.edit.reject")),format.raw("""
                """),format.raw("""</a>
            """)))} else {null} ),format.raw("""
            """),format.raw("""<a class="btn btn-secondary" role="button" id="back-button" href=""""),_display_(routes.FetchSchedule.index()),format.raw("""">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""
"""))}
  }

  // Entry point with the six parameters passed positionally, as the Template6 interface requires;
  // it forwards to apply, supplying the last three explicitly as that method's implicit arguments.
  def render(form:Form[SchedulerForm],schedulerId:JavaInt,inEditMode:JavaBoolean,request:Http.Request,messages:play.i18n.Messages,fieldConstructor:views.html.helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,schedulerId,inEditMode)(request,messages,fieldConstructor)

  // The same rendering exposed as a curried function value: the first call takes form, id and edit
  // flag, and the second takes request, messages and field constructor before calling apply.
  def f:((Form[SchedulerForm],JavaInt,JavaBoolean) => (Http.Request,play.i18n.Messages,views.html.helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,schedulerId,inEditMode) => (request,messages,fieldConstructor) => apply(form,schedulerId,inEditMode)(request,messages,fieldConstructor)

  // Returns this template object itself, typed as its own singleton type.
  def ref: this.type = this

}
