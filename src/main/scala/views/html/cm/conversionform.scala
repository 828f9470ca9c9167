/*
 * Renders the page that creates, shows or edits a conversion definition, choosing among three
 * modes: new (null id), read-only view (existing id, not editing) and editing (existing id,
 * inEditMode true). Local helpers work out the title, the option lists, the disabled and mandatory
 * arguments, the button styles and the back link from those two inputs, and the body then uses
 * them. The output is, in order, a script block configuring the client script, breadcrumbs, an
 * action menu with hidden duplicate and delete forms (existing conversions only) and the main form
 * posting to postForm. The read-only view disables every input, drops the dropdown helpers and
 * offers only a back link; the other modes get submit and abort buttons and an unused-fields area.
 */
package views.html.cm

import java.nio.charset.StandardCharsets
import java.util.Base64

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.Conversion
import de.garvovio.banking.mt940.api.ConversionHelper
import de.garvovio.banking.mt940.api.Converter
import models.ConversionForm
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.twirl.api.Html
import views.Menu
import views.Utils
import views.html.{breadcrumbs, globalErrors, helper, javascript, modal, navbar, navbarbutton, submitbutton}
import views.html.forms._
import views.html.helper.CSRF

/**
 * Implements the five-argument template contract, so callers can use apply with implicit request
 * and messages, render with all arguments positional, or the curried function f.
 */
object conversionform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Integer,Form[ConversionForm],java.lang.Boolean,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
 * @param id The id of the conversion, null for a new one
 * @param form The conversion form
 * @param inEditMode Edit mode, if true
 * @param request The http request
 * @param messages The messages
 */
  def apply(id: Integer, form: Form[ConversionForm], inEditMode: java.lang.Boolean)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The helper definitions below are local to this block and close over the parameters, so each
    // render recomputes them; the Seq after them is the page content, turned into one HTML
    // appendable.
    _display_ {
      {


/**
 * Implicit field constructor picked up by the text, select, checkbox, hidden and free helpers used
 * in the main form.
 */
implicit def implicitFieldConstructor = Utils.getFormFieldConstructor(false)

/**
 * Page heading, also used as the last breadcrumb entry (with a null link) and passed as the main
 * layout title.
 */
def title = {
	// New conversions take their heading from BankingApiMessages in the request locale; existing
	// ones use the Play message key.
	if(isNew){
		BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newConversion")
	} else {
		Messages("conversions.edit.header")
	}
}

/**
 * Looks up the current user by the username attribute stored on the request; only its visible
 * tenant count is used, sent to the script as numberoftenants.
 */
def user() = {
	de.garvovio.banking.database.vo.User.getUser(request.attrs().get(play.mvc.Security.USERNAME))
}
/**
 * A null boxed id marks a conversion that is not saved yet; together with inEditMode it drives
 * every mode branch on the page.
 */
def isNew = {id == null}

/**
 * Yields (submitted value, label) pairs for the type select: the enum name is submitted, and the
 * label key ends with the type's getId, e.g. a type whose getId is 3 reads
 * "GeneralMessages.conversion.type.3".
 */
def typeOptions() = {
	for(t <- Conversion.getGermanTypes()) yield (t.name, BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.conversion.type."+t.getId))
}

/**
 * Builds JSON object members for the statement fields, one string per field, with a leading ", "
 * on all but the first; e.g. fields X and Y labelled Lx and Ly give "\"X\":\"Lx\"" and ",
 * \"Y\":\"Ly\"", which the script block joins and wraps in braces to get {"X":"Lx", "Y":"Ly"}.
 */
def statementFieldOptions() = {
	for((f,i) <- ConversionHelper.statementFields.zipWithIndex) yield {
	   (if(i > 0) ", " else "") + "\"" + f.name + "\":\"" + Converter.getFieldName(f, messages.lang().locale) + "\""
	}
}

/**
 * Same member format as statementFieldOptions, built from the booking fields; an empty field list
 * yields "{}" once wrapped.
 */
def bookingFieldOptions() = {
	for((f,i) <- ConversionHelper.bookingFields.zipWithIndex) yield {
	   (if(i > 0) ", " else "") + "\"" + f.name + "\":\"" + Converter.getFieldName(f, messages.lang().locale) + "\""
	}
}

/**
 * Returns one argument pair for a form helper: 'disabled -> true when the page is read-only or
 * ConversionForm.isFieldEnabled rejects the field for this id, else the placeholder '_a -> false,
 * so every call keeps the same argument shape. Most fields pass an empty name; only tenantId
 * passes its own name.
 */
def disabledArg(fieldName: String) = if ((!isNew && !inEditMode) || !ConversionForm.isFieldEnabled(fieldName, id)) 'disabled -> true else '_a -> false
/**
 * Export and duplicate look disabled while editing, so an unsaved edit is not exported or copied;
 * tooltip explains why.
 */
def buttonStyle = if(inEditMode){"btn btn-secondary disabled"} else{"btn btn-secondary"}
/**
 * Empty when not editing, so the tooltip argument carries no text in the other modes.
 */
def tooltip = if(inEditMode){Messages("bank.error.noActionWhileEditing")} else ""
/**
 * Only editable pages mark name and fieldSeparator as mandatory; read-only view gets an empty
 * class.
 */
def mandatoryField = if(isNew || inEditMode){'_class -> "mandatory"} else '_class -> ""
/**
 * Target of the back and abort links in every mode.
 */
def backRoute = {
	// Leaving edit mode on an existing conversion returns to its read-only view rather than to the
	// referring page.
	if(!isNew && inEditMode){
		routes.Conversions.edit(id)
	} else {
		// Otherwise uses the referer value carried in the form; the hidden referer input re-posts
		// it, so it survives a failed submit.
		Utils.fieldValue(form, "referer")
	}
}

// The script parameters come first: the statement and booking field maps are UTF-8 JSON encoded as
// Base64, so the client script must decode them, and editmode is the string "true" for new or
// editing pages. The action menu is only emitted for existing ids; its duplicate form opens a
// tenant-select modal before posting to duplicateId, and the delete form holds only a CSRF token.
// In the main form the separator and date-format dropdowns are null when read-only, and the
// display_used, display_unused and example-date elements start empty.
Seq[Any](format.raw("\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),
_display_(views.html.main(title = title, lead = if(isNew){Messages("conversions.new.lead")} else {Messages("conversions.edit.lead")}, menu = Menu.Conversions, helpUrl = "statements/conversion") {_display_(Seq[Any](format.raw("\n\n    "),

	_display_(javascript("cm/conversionform.js", "conversionform_js")(
			"statementfields" -> Base64.getEncoder().encodeToString(("{"+statementFieldOptions().mkString+"}").getBytes(StandardCharsets.UTF_8)),
			"bookingfields" -> Base64.getEncoder().encodeToString(("{"+bookingFieldOptions().mkString+"}").getBytes(StandardCharsets.UTF_8)),
			"emptyfieldname" -> Converter.getFieldName(Conversion.Field.EMPTY, messages.lang().locale),
			"exampledatelinktemplate" -> routes.Conversions.getExampleDate(null).toString(),
			"dateformaterrormessage" -> Messages("error.invalid.java.util.Date"),
			"editmode" -> (isNew || inEditMode).toString,
			"numberoftenants" -> user().getVisibleTenants().size().toString
	)),format.raw("\n\n    "),

	_display_(breadcrumbs(
		"conversions.header" -> Seq('link -> routes.Conversions.index()),
		title -> null
	)),format.raw("\n\n    "),

	_display_(if(!isNew){_display_(Seq[Any](format.raw("\n        "),
		_display_(navbar('id -> "editconversion_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("\n            "),
			_display_(if(!inEditMode){_display_(Seq[Any](format.raw("\n                "),
				_display_(navbarbutton(label = BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.edit"), icon="fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.Conversions.editEditMode(id))),format.raw("\n            ")))} else {null}),format.raw("\n\n            "),

			_display_(navbarbutton(label = BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), icon="fa fa-remove", 'id -> "delete_button", 'class -> "btn-danger btn-secondary")),format.raw("\n\n            "),

			_display_(navbarbutton(label = Messages("general.save"), icon="fa fa-download", 'id -> "export_button", 'link -> routes.Conversions.exportConversions(String.valueOf(id)), 'class -> buttonStyle, 'tooltip -> tooltip)),format.raw("\n\n            "),

			_display_(navbarbutton(label = "general.duplicate", icon="fa fa-clone", 'id -> "duplicate_button", 'class -> buttonStyle, 'tooltip -> tooltip)),format.raw("\n\n        ")))}),format.raw("\n\n        "),

		_display_(helper.form(action = routes.Conversions.duplicateId(id), 'id -> "conversions_duplicate_form") {_display_(Seq[Any](format.raw("\n            "),
			_display_(CSRF.formField),format.raw("\n            "),
			_display_(modal(label = "tenants.select.title", 'id -> "conversions_duplicate_modal") {_display_(Seq[Any](format.raw("\n                "),
				format.raw("<p>"),_display_(Messages("conversions.selecttenant.info")),format.raw("</p>\n                "),
				_display_(views.html.tenantSelect(field = form("tenantId"), autofocus = true, selectCurrentTenant = true, args = Seq('id -> "conversions_duplicate_tenant_select"))),format.raw("\n            ")))} {_display_(Seq[Any](format.raw("\n                "),
				_display_(submitbutton("duplicate_conversion_submit", Messages("general.duplicate"), 'icon -> "fa-clone")),format.raw("\n                "),
				format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),_display_(Messages("general.abort")),format.raw("</button>\n            ")))}),format.raw("\n        ")))}),format.raw("\n\n        "),

		_display_(helper.form(action = routes.Conversions.askDeleteConversion(id), 'id -> "conversions_delete_form") {CSRF.formField}),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),

	_display_(helper.form(routes.Conversions.postForm(id)) {_display_(Seq[Any](format.raw("\n        "),
		_display_(CSRF.formField),format.raw("\n        "),
		_display_(globalErrors(form.globalErrors())),format.raw("\n        "),
		_display_(if(isNew || inEditMode) {_display_(Seq[Any](format.raw("\n            "),
			_display_(mandatoryDescription()),format.raw("\n        ")))} else {null}),format.raw("\n        "),
		_display_(tenantSelect(field = form("tenantId"), autofocus = true, customDisabled = disabledArg("tenantId"))),format.raw("\n        "),
		_display_(text(field = form("name"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"), mandatoryField, disabledArg(""))),format.raw("\n        "),
		_display_(select(field = form("type"), options = typeOptions().toSeq, '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.type"), disabledArg(""))),format.raw("\n        "),
		_display_(checkbox(field = form("includeHeader"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.includeHeader"), disabledArg(""))),format.raw("\n\n        "),

		_display_(text(field = form("fieldSeparator"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fieldSeparator"), mandatoryField, disabledArg(""),
			if(!inEditMode && !isNew) 'dropdownItems -> null
			else 'dropdownItems -> Array(Seq('_label -> ";", 'linkId -> "field_separator_link_semicolon"), Seq('_label -> ",", 'linkId -> "field_separator_link_comma"), Seq('_label -> ConversionHelper.blankString(messages.lang().locale), 'linkId -> "field_separator_link_blank"), Seq('_label -> ConversionHelper.tabString(messages.lang().locale), 'linkId -> "field_separator_link_tab"))
		)),format.raw("\n\n        "),

		_display_(text(field = form("textSeparator"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.textSeparator"), disabledArg(""),
			if(!inEditMode && !isNew) 'dropdownItems -> null
			else 'dropdownItems -> Array(Seq('_label -> "\"", 'linkId -> "text_separator_link_quot"), Seq('_label -> "'", 'linkId -> "text_separator_link_apos"))
		)),format.raw("\n\n        "),

		_display_(text(field = form("dateFormat"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.dateFormat"), disabledArg(""),
			if(!inEditMode && !isNew) 'dropdownItems -> null
			else 'dropdownItems -> Array(Seq('_label -> "yyyy-MM-dd", 'linkId -> "date_format_link_1"), Seq('_label -> "dd.MM.yyyy", 'linkId -> "date_format_link_2"), Seq('_label -> "dd-MMM-yyyy", 'linkId -> "date_format_link_3"), Seq('_label -> "MMM d, yyyy", 'linkId -> "date_format_link_4")),
			'description -> Html("<p id=example-date></p>")
		)),format.raw("\n\n        "),

		_display_(hidden(field = form("fields"))),format.raw("\n        "),
		_display_(hidden(field = form("referer"))),format.raw("\n\n        "),

		_display_(if(inEditMode || isNew){_display_(Seq[Any](format.raw("\n            "),
			_display_(free() {_display_(Seq[Any](format.raw("\n                "),format.raw("<hr>\n            ")))}),format.raw("\n        ")))} else {null}),format.raw("\n\n        "),

		_display_(free('_label -> "conversions.form.used") {_display_(Seq[Any](format.raw("\n            "),
			format.raw("<div id=\"display_used\">\n            </div>\n        ")))}),format.raw("\n        "),
		_display_(if(inEditMode || isNew){_display_(Seq[Any](format.raw("\n            "),
			_display_(free() {_display_(Seq[Any](format.raw("\n                "),format.raw("<hr>\n            ")))}),format.raw("\n\n            "),

			_display_(free('_label -> "conversions.form.unused") {_display_(Seq[Any](format.raw("\n                "),
				format.raw("<div id=\"display_unused\">\n                </div>\n            ")))}),format.raw("\n\n            "),
			_display_(free() {_display_(Seq[Any](format.raw("\n                "),
				format.raw("<button class=\"add-empty form-control btn btn-secondary\" type=\"button\">\n                "),
				_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.addEmptyField")),format.raw("\n                "),
				format.raw("</button>\n            ")))}),format.raw("\n        ")))} else {null}),format.raw("\n\n        "),

		_display_(free() {_display_(Seq[Any](format.raw("\n            "),
			_display_(if(!inEditMode && !isNew){_display_(Seq[Any](format.raw("\n                "),
				format.raw("<a href=\""),_display_(backRoute),format.raw("\" class=\"btn btn-secondary\" role=\"button\" id=\"back-button\">\n                "),
				_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.back")),format.raw("\n                "),
				format.raw("</a>\n            ")))} else {_display_(Seq[Any](format.raw("\n                "),
				_display_(submitbutton("submit-button", Messages("general.submit"))),format.raw("\n                "),
				_display_(if(inEditMode){_display_(Seq[Any](format.raw("\n                    "),
					format.raw("<a class=\"btn btn-secondary\" role=\"button\" href=\""),_display_(routes.Conversions.edit(id)),format.raw("\" id=\"no_edit_button\">\n                    "),
					_display_(Messages("bank.edit.reject")),format.raw("\n                    "),
					format.raw("</a>\n                ")))} else {null}),format.raw("\n                "),
				format.raw("<a href=\""),_display_(backRoute),format.raw("\" class=\"btn btn-secondary\" role=\"button\" id=\"back-button\">\n                "),
				_display_(Messages("general.abort")),format.raw("\n                "),
				format.raw("</a>\n            ")))}),format.raw("\n        ")))}),format.raw("\n    ")))}),format.raw("\n")))}),format.raw("\n"))
      }
    }
  }
    
    // Positional entry point for the template contract; passes request and messages explicitly to
    // apply's implicit list.
    def render(id:Integer,form:Form[ConversionForm],inEditMode:java.lang.Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(id,form,inEditMode)(request,messages)
    
    // Curried function form of apply: the three page arguments first, then request and messages.
    def f:((Integer,Form[ConversionForm],java.lang.Boolean) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (id,form,inEditMode) => (request,messages) => apply(id,form,inEditMode)(request,messages)
    
    // Returns this singleton template object.
    def ref: this.type = this
    
}
