/*
 * Builds a filter dialog for fetched files inside a form posted to action with a CSRF token. It
 * has a bank select, comparison fields for order type and fetcher, a date comparison, and submit,
 * abort and reset buttons. The form id is derived as id + "_form", and the reset button refers
 * back to it by that same string. The modal's data-has-error attribute is set from form.hasErrors.
 * render and f forward to apply.
 */
package views.html.orders

import controllers.util.GeneralUtils
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.FetchFilterForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Utils.getFormFieldConstructor
import views.html.{globalErrors, modal, submitbutton}
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template7}

/**
 * The filter of the fetched files (modal id): bank, order type, who fetched and fetch date.
 * Posted to action; reset empties the fields before posting.
 */
object fetchfiltermodal extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template7[play.api.mvc.Call, String, String, User, Form[FetchFilterForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * id is the modal id and the prefix of the other ids. For id "x", the form is x_form and the
   * submit button x_submit. user.getName selects the banks offered.
   */
  def apply(action: play.api.mvc.Call, id: String, title: String, user: User, form: Form[FetchFilterForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Made implicit so that every field helper in the body picks it up; the layout that true
    // selects is decided in views.Utils.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(true)
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The form wraps the whole modal, so the footer's submit button lies inside the form and posts
    // it.
    _display_(helperForm(action, 'id -> (id + "_form")) { _display_(Seq[Any](CSRF.formField,
      modal(title, 'id -> id, Symbol("data-has-error") -> form.hasErrors) {
        _display_(Seq[Any](globalErrors(form.globalErrors),
          select(form("bank"), GeneralUtils.getBanks(user.getName, true), '_label -> api("GeneralMessages.bank")),
          comparetexts(form, "orderType", 'maxlength -> 255, '_label -> api("GeneralMessages.orderType")),
          comparetexts(form, "fetcher", 'maxlength -> 255, '_label -> api("GeneralMessages.fetcher")),
          comparedates(form, "date", null, null, true, '_label -> api("GeneralMessages.date"))))
      } (submitbutton(id + "_submit", m("general.submit"), 'icon -> "fa-filter"),
         HtmlFormat.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">" + HtmlFormat.escape(m("general.abort")) + "</button>"),
         HtmlFormat.raw("<button type=\"button\" class=\"btn btn-secondary\" data-reset-form=\"" + id + "_form\">" + HtmlFormat.escape(api("GeneralMessages.reset")) + "</button>")))) })
  }

  /**
   * render is the Template7 form of apply, with the implicit request and messages as plain
   * parameters.
   */
  def render(action: play.api.mvc.Call, id: String, title: String, user: User, form: Form[FetchFilterForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(action, id, title, user, form)(request, messages)

  def f: (play.api.mvc.Call, String, String, User, Form[FetchFilterForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (action, id, title, user, form) => (request, messages) => apply(action, id, title, user, form)(request, messages)

  def ref: this.type = this
}
