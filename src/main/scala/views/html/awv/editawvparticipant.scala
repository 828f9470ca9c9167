/*
 * Renders the page for viewing or editing one AWV participant, identified by `id`, inside the
 * `main` layout. The page holds breadcrumbs, a delete confirmation modal, an action bar, the
 * form's global errors and the participant form. Two forms post separately: the modal's form posts
 * to `deleteParticipant(id)` and the main form to `postParticipant(id)`. `render` and `f` both
 * forward to `apply`.
 */
package views.html.awv

import java.lang._

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import models.AwvParticipantForm
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n
import play.mvc.Http
import views.{Menu, Utils}
import views.html.{breadcrumbs, globalErrors, helper, main, modal, navbar, navbarbutton, submitbutton}
import views.html.helper.CSRF

object editawvparticipant extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[AwvParticipantForm],Int,Boolean,i18n.Messages,Http.Request,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * `inEditMode` only decides whether the Edit button appears; the same flag and `id` are passed
   * on to `awvparticipantform`.
   */
  def apply(form: Form[AwvParticipantForm], id: Int, inEditMode: Boolean)(implicit messages: i18n.Messages, request: Http.Request):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // Declared implicit so the helper calls in this page pick it up; `false` is passed to
        // `Utils.getFormFieldConstructor` as it stands.
        implicit def implicitFieldConstructor: views.html.helper.FieldConstructor = Utils.getFormFieldConstructor(false)

        // Title and lead texts are looked up through `BankingApiMessages` with the locale of the
        // implicit `messages`. `Menu.AwvParticipants` and `"awv/participant-create"` are handed to
        // `main` unchanged.
        Seq[Any](format.raw("\n"), format.raw("\n\n"), _display_(main(
          BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.editAwvParticipant"),
          BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.editAwvParticipantLead"),
          Menu.AwvParticipants,
          "awv/participant-create")(_display_(Seq[Any](format.raw("\n    "),

          _display_(breadcrumbs(
            "awv.participants.title" -> List('link -> routes.Awv.participants()),
            BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.editAwvParticipant") -> null
          )), format.raw("\n\n    "),

          _display_(modal("awv.participants.delete.title", 'id -> "awvparticipants_delete_modal")(_display_(Seq[Any](format.raw("\n        "),
            format.raw("<p id=\"awvparticipants_delete_question\" >\n        "),
            _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.deleteAwvParticipant", 1)),
            format.raw("</p>\n    "))))(_display_(Seq[Any](format.raw("\n        "),
            _display_(helper.form(routes.Awv.deleteParticipant(id), 'id -> "awvparticipants_delete_form") {
              // The delete form carries its own CSRF token, because it is a separate POST from the
              // main form. Its cancel button closes the dialog through Bootstrap's
              // `data-bs-dismiss` without submitting.
              _display_(Seq[Any](format.raw("\n            "),
                _display_(CSRF.formField), format.raw("\n            "),
                _display_(submitbutton("delete_apply_button", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")), format.raw("\n            "),
                format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(play.api.i18n.Messages("general.abort")), format.raw("</button>\n        ")))
            }), format.raw("\n    "))))), format.raw("\n\n    "),

          _display_(navbar('id -> "editconversion_action_menu", 'class -> "bl-action-menu")(_display_(Seq[Any](format.raw("\n        "),
            _display_(if(!inEditMode) {
              // Shown only outside edit mode; the button links to `participantEdit(id)`.
              _display_(Seq[Any](format.raw("\n            "),
                _display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary",
                  'link -> routes.Awv.participantEdit(id))), format.raw("\n        ")))
            } else {
              // A null in `_display_` renders as empty output, so in edit mode no Edit button
              // appears.
              null
            }), format.raw("\n\n        "),

            _display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'class -> "btn-danger btn-secondary",
              'modal -> "awvparticipants_delete_modal")), format.raw("\n    "))))), format.raw("\n    "),

          _display_(globalErrors(form.globalErrors())), format.raw("\n    "),

          _display_(helper.form(routes.Awv.postParticipant(id)) {
            // The CSRF field is required for the POST to `postParticipant(id)`; the input fields
            // themselves come from `awvparticipantform`.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(CSRF.formField), format.raw("\n        "),
              _display_(awvparticipantform(form, id, inEditMode)), format.raw("\n    ")))
          }), format.raw("\n")
        )))), format.raw("\n"))
      }
    }
  }

  /**
   * Takes all arguments in one flat list, including the otherwise implicit `messages` and
   * `request`, and forwards them to `apply`.
   */
  def render(form:Form[AwvParticipantForm],id:Int,inEditMode:Boolean,messages:i18n.Messages,request: Http.Request): play.twirl.api.HtmlFormat.Appendable = apply(form,id,inEditMode)(messages, request)

  /**
   * Curried form of `apply`: the form, id and mode come first, then the messages and request.
   */
  def f: ((Form[AwvParticipantForm],Int,Boolean) => (i18n.Messages, Http.Request) => play.twirl.api.HtmlFormat.Appendable) = (form,id,inEditMode) => (messages,request) => apply(form,id,inEditMode)(messages, request)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this

}
