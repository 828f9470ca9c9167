/*
 * Renders the account page, which shows one account either read-only or as an editable form,
 * depending on `inEditMode`. `apply` first works out the back link and the titles. It then wraps
 * everything in the `main` layout: breadcrumbs, a hidden delete form, an action bar with edit and
 * delete buttons, an error alert, and the update form built around `accountform`. The private
 * helpers load the current user from the request and the account by `id`, and the button
 * visibility and styling are derived from these. `render` and `f` are just other entry points that
 * forward to `apply`.
 */
package views.html.settings

import controllers.Accounts
import controllers.Accounts.EditContext

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages.getString
import models.AccountForm
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import de.garvovio.banking.database.vo.{Account, BankUser, User}
import views.Utils
import views.html.{cardheaderinfo, main, navbar, navbarbutton, submitbutton}

import views.html.helper
import views.html.helper.FieldConstructor

/**
 * A Twirl template object with nine parameters: seven passed explicitly, plus `Request` and
 * `Messages`, which `apply` takes implicitly.
 */
object editaccount extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template9[Form[AccountForm],Accounts.AccountType,Accounts.EditContext,Integer,java.lang.Boolean,java.lang.Boolean,String,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  import views.html.breadcrumbs

  /*
   * Provides a page letting users view and edit an account.
   * @param accountType the account type affects which fields are available.
   * @param context where the page was opened from; decides the back link.
   * @param openTab state for viewing the correct tab.
   */
  def apply(form: Form[AccountForm], accountType: Accounts.AccountType, context: EditContext, id: Integer, showUsers: java.lang.Boolean, inEditMode: java.lang.Boolean, openTab: String)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {

    // Made implicit so the `helper` form calls below pick up this field constructor without
    // passing it by hand.
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)
    // A pair of (target route, message key for its label), shared by the breadcrumbs, the abort
    // link and the back link.
    val backLink = redirectTo(context, id)

    // Recomputed from the same inputs for the card header further down, so changing the title
    // logic in `Accounts` affects both places.
    val editTitle: String = Accounts.getEditTitle(messages, accountType, id)
    val editLead: String = Accounts.getEditLead(messages, accountType, id)
    val menu: views.Menu = views.Menu.Accounts

    _display_(Seq[Any](
      format.raw("""
"""),
      format.raw("""

"""),
      format.raw("""

"""),
      format.raw("""

"""),
      format.raw("""

"""),
      format.raw("""

"""),
      format.raw("""

"""),
      format.raw("""

"""),
      format.raw("""

"""),
      format.raw("""

"""),
      format.raw("""

"""),
      _display_(main(editTitle, editLead, menu, "settings/accounts/general")/*9.2*/ {
        // Page body, in order: breadcrumbs, delete form, action bar, error alert, update form.
        _display_(Seq[Any](
          format.raw("""
    """),
          _display_(breadcrumbs(backLink._2 -> List(Symbol("link") -> backLink._1), Accounts.getEditTitle(messages, accountType, id) -> null)),
          format.raw("""

    """),
          //user can only delete the account if the account itself can be deleted and the user is allowed to view the account details
          //(otherwise the button appears greyed out)
          _display_(helper.form(routes.Accounts.deleteSingleAccountQuestion(account(id).getId), Symbol("id") -> "accounts_delete_form") {
            // This form carries only the CSRF token and the account id in its target. It has no
            // visible button of its own; it is identified by `accounts_delete_form`.
            helper.CSRF.formField(javaRequestHeader2ScalaRequestHeader(request))
          }),
          format.raw("""

    """),
          _display_(if(showEditButton(inEditMode, id) || showDeleteButton) {
            _display_(Seq[Any](
              format.raw(""" """),
              format.raw("""
        """),
              _display_(navbar(Symbol("id") -> "editaccount_action_menu", Symbol("class") -> "bl-action-menu")/*19.98*/ {
                _display_(Seq[Any](
                  format.raw("""
            """),
                  _display_(if(showEditButton(inEditMode, id))/*20.44*/ {
                    // The edit link passes the context name and `openTab`, so the edit view comes
                    // back with the same back link and tab.
                    _display_(Seq[Any](
                      format.raw("""
                """),
                      _display_(navbarbutton(getString(messages.lang.locale, "GeneralMessages.edit"), "fa fa-paste", Symbol("id") -> "edit_button", Symbol("class") -> "btn btn-primary", Symbol("link") -> controllers.routes.Accounts.edit(id, context.name, openTab))),
                      format.raw("""
            """)
                    ))
                  } else null),
                  format.raw("""

            """),
                  _display_(if(showDeleteButton)/*25.33*/ {
                    // For admins the delete button is always shown, but when the account is not
                    // deletable it gets disabled classes and an explanatory tooltip instead of
                    // being hidden.
                    _display_(Seq[Any](
                      format.raw("""
                """),
                      _display_(navbarbutton(getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", Symbol("id") -> "accounts_delete", Symbol("class") -> deleteButtonClass(id), Symbol("tooltip") -> deleteButtonTooltip(messages, id))),
                      format.raw("""
            """)
                    ))
                  } else null),
                  format.raw("""
        """)
                ))
              }),
              format.raw("""
    """)
            ))
          } else null),
          format.raw("""

    """),
          _display_(if(form.hasErrors) {
            // Only a generic error message is shown here; any field-level errors are left to
            // `accountform`.
            _display_(Seq[Any](
              format.raw("""
        """),
              format.raw("""<div class="alert alert-danger">"""),
              _display_(play.api.i18n.Messages("general.formerror")(messages)),
              format.raw("""</div>
    """)
            ))
          } else null),
          format.raw("""

    """),
          _display_(helper.form(routes.Accounts.update(id, accountType.name, context.name))/*36.73*/ {
            // Posts to `update` with the account type and context names, so the handler can
            // rebuild the same page. The CSRF token must be included for the post to be accepted.
            _display_(Seq[Any](
              format.raw("""
        """),
              _display_(helper.CSRF.formField(javaRequestHeader2ScalaRequestHeader(request))),
              format.raw("""
        """),
              _display_(views.html.forms.free(Seq())/*38.26*/ {
                // A single card: a header with the edit title and lead, a body holding the account
                // fields, and a footer with the buttons.
                _display_(Seq[Any](
                  format.raw("""
            """),
                  format.raw("""<div class="card">
                """),
                  _display_(cardheaderinfo(Accounts.getEditTitle(messages, accountType, id), Accounts.getEditLead(messages, accountType, id))),
                  format.raw("""
                """),
                  format.raw("""<div class="card-body">
                """),
                  _display_(accountform(form, accountType, context, showUsers, id, inEditMode, openTab)),
                  format.raw("""
                """),
                  format.raw("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),
                  _display_(if(inEditMode)/*51.41*/ {
                    // In edit mode the footer offers three actions: submit; a reject link back to
                    // the read-only view on the same tab; and abort, which leaves via the back
                    // link.
                    _display_(Seq[Any](
                      format.raw("""
                        """),
                      _display_(submitbutton("edit_account_submit", play.api.i18n.Messages("general.submit")(messages))),
                      format.raw("""
                        """),
                      _display_(if(inEditMode)/*53.43*/ {
                        _display_(Seq[Any](
                          format.raw("""
                            """),
                          format.raw("""<a class="btn btn-secondary" role="button" href=""""),
                          _display_(controllers.routes.Accounts.view(id, context.name, openTab)),
                          format.raw("""" id="no_edit_button">
                            """),
                          _display_(play.api.i18n.Messages("bank.edit.reject")(messages)),
                          format.raw("""
                            """),
                          format.raw("""</a>
                        """)
                        ))
                      } else null),
                      format.raw("""
                        """),
                      format.raw("""<a class="btn btn-secondary" role="button" href=""""),
                      _display_(backLink._1),
                      format.raw("""">"""),
                      _display_(play.api.i18n.Messages("general.abort")(messages)),
                      format.raw("""</a>
                    """)
                    ))
                  } else {
                    // In view mode the footer has only the back button.
                    _display_(Seq[Any](
                      format.raw("""
                        """),
                      format.raw("""<a class="btn btn-secondary" role="button" href=""""),
                      _display_(backLink._1),
                      format.raw("""" id="back-button">
                        """),
                      _display_(getString(messages.lang.locale, "GeneralMessages.back")),
                      format.raw("""
                        """),
                      format.raw("""</a>
                    """)
                    ))
                  }),
                  format.raw("""
                """),
                  format.raw("""</div>
            </div>
        """)
                ))
              }),
              format.raw("""
    """)
            ))
          }),
          format.raw("""
""")
        ))
      }),
      format.raw("""
""")
    ))
  }

  /**
   * Same as `apply`, but with the request and messages passed as ordinary parameters.
   */
  def render(form: Form[AccountForm], accountType: Accounts.AccountType, context: EditContext, id: Integer, showUsers: java.lang.Boolean, inEditMode: java.lang.Boolean, openTab: String, request: Request, messages: Messages): play.twirl.api.HtmlFormat.Appendable = apply(form, accountType, context, id, showUsers, inEditMode, openTab)(request, messages)

  /**
   * Exposes `apply` as a curried function value: the seven page arguments first, then request and
   * messages.
   */
  def f: ((Form[AccountForm], Accounts.AccountType, EditContext, Integer, java.lang.Boolean, java.lang.Boolean, String) => (Request, Messages) => play.twirl.api.HtmlFormat.Appendable) = (form, accountType, context, id, showUsers, inEditMode, openTab) => (request, messages) => apply(form, accountType, context, id, showUsers, inEditMode, openTab)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref = this

  /**
   * Resolves the logged-in user from the username stored in the request attributes under
   * `Security.USERNAME`. The helpers below call this on each use.
   */
  private def user(implicit request: Request): User = {
    de.garvovio.banking.database.vo.User.getUser(request.attrs.get(play.mvc.Security.USERNAME))
  }
  /**
   * Picks the back target from where the page was opened. `CM` goes to the CM account overview.
   * `CM_DETAILS` goes to the bookings for this `id`, with all four other arguments null. Anything
   * else goes to the account list.
   */
  private def redirectTo(context: EditContext, id: Integer): Tuple2[_, String] = {
    if (EditContext.CM == context) {
      (controllers.routes.CmAccountOverview.index(), "GeneralMessages.accountOverview")
    }
    else if (EditContext.CM_DETAILS == context) {
      (controllers.routes.Bookings.bookings(id, null, null, null, null), "GeneralMessages.accountOverview")
    } else {
      (controllers.routes.Accounts.index(), "GeneralMessages.accounts")
    }
  }

  /**
   * Each helper below that needs the account calls this again instead of holding on to one result.
   */
  private def account(id: Integer): Account = Account.findById(id)

  /**
   * Deletable only when the account is not an HTD account and the current user has a bank-user
   * entry for the account's bank. Missing either condition gives false.
   */
  private def deletable(id: Integer)(implicit request: Request) = !account(id).isHTDAccount && BankUser.findBankUser(account(id).getBank, user) != null

  /**
   * A non-deletable account keeps the danger style but gets the disabled classes as well.
   */
  private def deleteButtonClass(id: Integer)(implicit request: Request) = if (deletable(id)) "btn-danger" else "btn-danger disabled disabled-menu-item"

  /**
   * The tooltip text is filled in only when the account is not deletable; otherwise it is an empty
   * string.
   */
  private def deleteButtonTooltip(messages: Messages, id: Integer)(implicit request: Request) = if (!deletable(id)) play.api.i18n.Messages("accounts.isHTDAccountTooltip")(messages) else ""

  //only forbit edits for HTD accounts if regular users
  private def userCanModifyAnyField(id: Integer)(implicit request: Request) = (!account(id).isHTDAccount || user.isAdminOrTenantAdmin || AccountForm.isFieldEnabled("name", user, account(id)))

  /**
   * Offered only outside edit mode. For example, a regular user looking at an HTD account whose
   * "name" field is not enabled for them gets no edit button.
   */
  private def showEditButton(inEditMode: java.lang.Boolean, id: Integer)(implicit request: Request) = !inEditMode && userCanModifyAnyField(id)

  /**
   * Depends only on the user's role, not on the account; whether the button is actually active is
   * decided by `deleteButtonClass`.
   */
  private def showDeleteButton(implicit request: Request) = (user.isAdminOrTenantAdmin)

}
