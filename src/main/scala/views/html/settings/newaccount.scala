/*
 * Renders the page for a new account of the given account type. The shared accountform provides
 * the fields, and the page posts to Accounts.saveNew. The title and lead depend on accountType and
 * come from Accounts. Breadcrumbs and abort lead back to the account list.
 */
package views.html.settings

import controllers.{Accounts, routes}
import models.AccountForm
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * A new account of the given type (domestic or foreign): the fields of accountform, saved by
 * Accounts.saveNew.
 */
object newaccount extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[AccountForm], Accounts.AccountType, java.lang.Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * showUsers is a nullable java.lang.Boolean that is handed on to accountform unchanged.
   */
  def apply(form: Form[AccountForm], accountType: Accounts.AccountType, showUsers: java.lang.Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Supplies the implicit field constructor used inside accountform and by free.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // The title is the page heading and the last breadcrumb.
    val title = Accounts.getNewTitle(messages, accountType)
    // The Accounts menu entry is marked. The fourth argument is passed to main as it stands.
    _display_(main(title, Accounts.getNewLead(messages, accountType), Menu.Accounts, "settings/accounts") {
      // The breadcrumb label is read from the banking API message bundle for the request's locale.
      _display_(Seq[Any](
        breadcrumbs(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accounts") -> Seq('link -> routes.Accounts.index()), title -> null),
        helperForm(routes.Accounts.saveNew(accountType.name), 'id -> "new_account_form") {
          // The form posts to saveNew with the enum constant's name, so the route carries the type
          // as a string. accountform is called in the ACCOUNT_LIST edit context, with showUsers
          // and the further arguments null, true and null. Submit and abort follow the fields.
          _display_(Seq[Any](CSRF.formField, accountform(form, accountType, Accounts.EditContext.ACCOUNT_LIST, showUsers, null, true, null),
            views.html.forms.free() { _display_(Seq[Any](submitbutton("new_account_submit", play.api.i18n.Messages("general.submit")),
              format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Accounts.index().url), format.raw("\">"), _display_(play.api.i18n.Messages("general.abort")), format.raw("</a>"))) }))
        }))
    })
  }

  /**
   * Explicit-parameter entry point that forwards to apply.
   */
  def render(form: Form[AccountForm], accountType: Accounts.AccountType, showUsers: java.lang.Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, accountType, showUsers)(request, messages)

  /**
   * Curried form: form, type and showUsers first, then request and messages.
   */
  def f: (Form[AccountForm], Accounts.AccountType, java.lang.Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, accountType, showUsers) => (request, messages) => apply(form, accountType, showUsers)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
