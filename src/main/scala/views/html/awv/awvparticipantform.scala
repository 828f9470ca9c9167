/*
 * Renders the HTML form for creating, viewing or editing one participant entry, together with its
 * company details and contact fields. Two values choose the state: a null id means a new entry,
 * and editMode decides whether an existing entry can be changed. `apply` builds the page from a
 * sequence of fragments, some of which are conditional. `render` and `f` are other ways to call
 * `apply` with the same arguments. The field helpers, modal, script and buttons come from shared
 * view helpers.
 */
package views.html.awv

import controllers.Awv

import play.i18n.Messages
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template6}
import play.core.j.PlayFormsMagicForJava._

import play.data.Form
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.AwvParticipantForm
import views.html.helper.FieldConstructor

/**
 * Being a Template6 over Form, Integer, Boolean, Messages, Request and FieldConstructor lets the
 * object be called with six arguments and return Html.
 */
object awvparticipantform extends BaseScalaTemplate[Html, Format[Html]](HtmlFormat)
  with Template6[Form[AwvParticipantForm], Integer, java.lang.Boolean, Messages, Request, FieldConstructor, Html] {

  /**
   * Produces one of three layouts. For a new entry (id null), fields are editable and marked
   * mandatory, with submit and abort. For an existing entry with editMode false, fields are
   * disabled and only a back link is shown. For an existing entry with editMode true, fields are
   * editable and submit, reject and abort are shown. editMode is unboxed only after isNew is
   * false, so null is accepted only when id is null.
   */
  def apply(form: Form[AwvParticipantForm], id: Integer, editMode: java.lang.Boolean)(implicit messages: Messages, request: Request, fieldConstructor: FieldConstructor): Html = {
    _display_ {
      // Because this is a def, every reference repeats the lookup of the logged-in user by the
      // name in the request attributes. It is referenced twice, for the script parameters and for
      // the company list.
      def user: User = User.getUser(request.attrs.get(Security.USERNAME))
      def noCompany = AwvParticipantForm.isNoCompany(user)
      // A null Integer marks an entry that has not been stored yet. Every other condition in the
      // page is built from this flag.
      def isNew = id == null
      // Fields passed this argument get the CSS class "mandatory" only while they are editable. In
      // read-only mode the class is empty, so no required marking appears.
      def mandatoryField = if (isNew || editMode) '_class -> "mandatory" else '_class -> ""
      // fields stay editable for new entries and in edit mode; '_a is a harmless placeholder attribute
      def disabledArg = if (isNew || editMode) '_a -> false else 'disabled -> true
      // A form with validation errors renders the company accordion open. The "collapsed" class,
      // aria-expanded and "show" below all follow this one flag, so they stay consistent.
      def companyAccordionExpanded = form.hasErrors

      import views.html.forms._
      import views.html.{globalErrors, javascript, submitbutton}

      // Fragments render in order. A branch that yields null adds nothing to the page.
      Seq[Any](format.raw("\n"),
        format.raw("\n\n"),
        format.raw("\n\n"),
        format.raw("\n\n"),
        format.raw("\n\n"),
        format.raw("\n\n"),
        format.raw("\n\n"),
        _display_(javascript("awv/awvparticipantform.js", "awvparticipantform_js", params = "params" -> AwvParticipantForm.loadJsParameters(user, form))),
        format.raw("\n\n"),
        _display_(globalErrors(form.globalErrors)),
        format.raw("\n\n"),
        _display_(if (isNew || editMode) {
          // The mandatory-field legend appears only when fields can be edited, which matches when
          // mandatoryField adds its class.
          _display_(Seq[Any](format.raw("\n    "),
            _display_(mandatoryDescription()),
            format.raw("\n")))
        } else null),
        format.raw("\n"),
        _display_(if (!isNew) {
          // The confirmation dialog exists only for stored entries. Its id,
          // awv_participant_delete_company_modal, is the data-bs-target of the delete button
          // rendered further down.
          _display_(Seq[Any](format.raw("\n    "),
            _display_(views.html.modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.deleteCompanyTitle"), 'id -> "awv_participant_delete_company_modal") {
              // The body of the dialog: the localized delete-company message.
              _display_(Seq[Any](format.raw("\n        "),
                _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.deleteCompany")),
                format.raw("\n    ")))
            } {
              // The footer holds a danger button with id awv_participant_delete_company_button and
              // no href or form action in this markup. It also holds a secondary button that
              // dismisses the dialog through data-bs-dismiss.
              _display_(Seq[Any](format.raw("\n        "),
                format.raw("<button type=\"button\" class=\"btn btn-danger\" id=\"awv_participant_delete_company_button\">\n            <span class=\"fa fa-remove bl-button-icon\"></span>"),
                _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.deleteCompanyTitle")),
                format.raw("\n        "),
                format.raw("</button>\n        <button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
                _display_(play.api.i18n.Messages("general.abort")),
                format.raw("</button>\n    ")))
            }),
            format.raw("\n")))
        } else null),
        format.raw("\n\n"),
        _display_(select(form("companyId"), AwvParticipantForm.getCompanies(user, true, " - " + play.api.i18n.Messages("awv.participants.createcompany") + " -"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.company"), mandatoryField, disabledArg)),
        format.raw("\n\n"),
        _display_(if (!isNew) {
          // The delete button is shown for every stored entry, but it can open the dialog only in
          // edit mode.
          _display_(Seq[Any](format.raw("\n    "),
            _display_(free() {
              // `free()` wraps the button in the shared field layout without binding it to a form
              // field.
              _display_(Seq[Any](format.raw("\n        "),
                format.raw("<button type=\"button\" class=\"btn btn-danger "),
                _display_(if (!editMode) {
                  // Outside edit mode the "disabled" class is added, so the button is visible but
                  // cannot be activated.
                  _display_(Seq[Any](format.raw("disabled")))
                } else null),
                format.raw("\" id=\"delete_company_button\" data-bs-toggle=\"modal\"\n        data-bs-target=\"#awv_participant_delete_company_modal\">\n            <span class=\"fa fa-remove bl-button-icon\"></span>"),
                _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.deleteCompanyTitle")),
                format.raw("\n        "),
                format.raw("</button>\n    ")))
            }),
            format.raw("\n")))
        } else null),
        format.raw("\n"),
        format.raw("<div class=\"accordion mb-3\" id=\"awv_participant_company_details-accordion\">\n    <div class=\"accordion-item\">\n        <h2 class=\"accordion-header\" id=\"awv_participant_company_details-header\">\n            <button class=\"accordion-button "),
        _display_(if (!companyAccordionExpanded) {
          // Without errors the header button carries "collapsed", which matches the closed panel.
          _display_(Seq[Any](format.raw("collapsed")))
        } else null),
        format.raw("\" type=\"button\" data-bs-toggle=\"collapse\"\n            data-bs-target=\"#awv_participant_company_details-collapse\"\n            aria-expanded=\""),
        _display_(if (companyAccordionExpanded) {
          // aria-expanded is always written, as "true" or "false", and mirrors
          // companyAccordionExpanded.
          _display_(Seq[Any](format.raw("true")))
        } else {
          // Collapsed state when the form has no errors.
          _display_(Seq[Any](format.raw("false")))
        }),
        format.raw("\"\n            aria-controls=\"awv.participants.companydetails\">\n            "),
        _display_(play.api.i18n.Messages("awv.participants.companydetails")),
        format.raw("\n            "),
        format.raw("</button>\n        </h2>\n        <div id=\"awv_participant_company_details-collapse\" class=\"accordion-collapse collapse "),
        _display_(if (companyAccordionExpanded) {
          // "show" opens the panel on first render. For example, if hasErrors is true, the header
          // has no "collapsed", aria-expanded is "true" and the panel has "show".
          _display_(Seq[Any](format.raw("show")))
        } else null),
        format.raw("\"\n        aria-labelledby=\"awv_participant_company_details-header\"\n        data-bs-parent=\"#awv_participant_company_details-accordion\">\n            <div class=\"accordion-body\">\n                "),
        _display_(tenantSelect(form("companyTenantId"), disabled = !isNew && !editMode)),
        format.raw("\n                "),
        _display_(text(form("companyNumber"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.companyNumber"), mandatoryField, disabledArg)),
        format.raw("\n                "),
        _display_(text(form("companyName"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.companyName"), mandatoryField, disabledArg)),
        format.raw("\n                "),
        _display_(text(form("companyStreet"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.street"), disabledArg)),
        format.raw("\n                "),
        _display_(text(form("companyPostbox"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.postBox"), disabledArg)),
        format.raw("\n                "),
        _display_(text(form("companyPostcode"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.postCode"), disabledArg)),
        format.raw("\n                "),
        _display_(text(form("companyTown"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.city"), disabledArg)),
        format.raw("\n                "),
        _display_(select(form("companyCountry"), Awv.getCountries(messages.lang.locale, true), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.country"), mandatoryField, disabledArg)),
        format.raw("\n            "),
        format.raw("</div>\n        </div>\n    </div>\n</div>\n\n"),
        _display_(text(form("contactTitle"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.contactTitle"), disabledArg)),
        format.raw("\n\n"),
        _display_(text(form("contactFirstname"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.firstName"), disabledArg)),
        format.raw("\n\n"),
        _display_(text(form("contactLastname"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.lastName"), mandatoryField, disabledArg)),
        format.raw("\n\n"),
        _display_(text(form("contactDepartment"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.departement"), disabledArg)),
        format.raw("\n\n"),
        _display_(text(form("contactPhone"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.contactPhone"), mandatoryField, disabledArg)),
        format.raw("\n\n"),
        _display_(text(form("contactFax"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fax"), disabledArg)),
        format.raw("\n\n"),
        _display_(text(form("contactEmail"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.email"), mandatoryField, disabledArg)),
        format.raw("\n\n"),
        _display_(text(form("contactExtranetId"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.extranetid"), disabledArg)),
        format.raw("\n\n"),
        _display_(hidden(form("companiesToDelete"))),
        format.raw("\n\n"),
        _display_(free() {
          // The action row depends on the same two flags. For example, id 7 with editMode false
          // gives only the back link. Id 7 with editMode true gives submit, reject and abort. A
          // null id gives submit and abort.
          _display_(Seq[Any](format.raw("\n    "),
            _display_(if (!isNew && !editMode) {
              // Read-only view: a single link back to the participant list.
              _display_(Seq[Any](format.raw("\n        "),
                format.raw("<a href=\""),
                _display_(controllers.routes.Awv.participants()),
                format.raw("\" class=\"btn btn-secondary\" role=\"button\" id=\"back-button\">\n        "),
                _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),
                format.raw("\n        "),
                format.raw("</a>\n    ")))
            } else {
              // Editable states always start with the submit button followed by an abort link to
              // the list.
              _display_(Seq[Any](format.raw("\n        "),
                _display_(submitbutton("awv_participant_submit", play.api.i18n.Messages("general.submit"))),
                format.raw("\n        "),
                _display_(if (!isNew && editMode) {
                  // Only while editing a stored entry, a link to that entry's own page without
                  // edit mode throws away the changes.
                  _display_(Seq[Any](format.raw("\n            "),
                    format.raw("<a class=\"btn btn-secondary\" role=\"button\" href=\""),
                    _display_(controllers.routes.Awv.participant(id)),
                    format.raw("\" id=\"no_edit_button\">\n            "),
                    _display_(play.api.i18n.Messages("bank.edit.reject")),
                    format.raw("\n            "),
                    format.raw("</a>\n        ")))
                } else null),
                format.raw("\n        "),
                format.raw("<a class=\"btn btn-secondary\" role=\"button\" href=\""),
                _display_(controllers.routes.Awv.participants()),
                format.raw("\">"),
                _display_(play.api.i18n.Messages("general.abort")),
                format.raw("</a>\n    ")))
            }),
            format.raw("\n")))
        }),
        format.raw("\n"))
    }
  }

  /**
   * Takes every argument in a single list, as the template interface requires, and passes the last
   * three as the implicit list of `apply`.
   */
  def render(form: Form[AwvParticipantForm], id: Integer, editMode: java.lang.Boolean, messages: Messages, request: Request, fieldConstructor: FieldConstructor): Html = apply(form, id, editMode)(messages, request, fieldConstructor)

  /**
   * A curried function value with two parameter groups, matching the two lists of `apply`, so the
   * template can be passed around as a function.
   */
  def f: ((Form[AwvParticipantForm], Integer, java.lang.Boolean) => (Messages, Request, FieldConstructor) => Html) = (form, id, editMode) => (messages, request, fieldConstructor) => apply(form, id, editMode)(messages, request, fieldConstructor)

  /**
   * Returns this singleton with its exact type.
   */
  def ref: this.type = this

}
