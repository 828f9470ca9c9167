/*
 * Renders the balance-list page as HTML for a value group, its balance data, a date window and
 * three forms. apply defines local helpers that look up the current user from the request and list
 * the folders and accounts that user may see. It then emits the main layout holding the page
 * script, an action navbar, a date-picker form modal, the group modals, a chart and a table.
 * render and f only forward to apply with the same arguments, so every entry point yields the same
 * markup.
 */
package views.html.cm

import java.util.Date

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Account, CmFolder, CmValueGroup, User}
import de.garvovio.banking.mt940.api.ValueBalancesDataProvider
import models.cm.CmUtils
import models.{BalancelistsDatepickerForm, NewValueGroupForm}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template12}
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.helper.{CSRF, form}
import views.html.{forms, groupmodals, javascript, main, modal, navbar, navbarbutton}

/**
 * The twelve type slots of Template12 are the ten page arguments, then Request and Messages, with
 * Html as the result.
 */
object balancelists extends BaseScalaTemplate[Html, Format[Html]](HtmlFormat)
  with Template12[CmValueGroup, Array[ValueBalancesDataProvider#Data], Date, Integer, java.lang.Boolean,
    java.lang.Boolean, controllers.util.SortingHandler, Form[BalancelistsDatepickerForm], Form[NewValueGroupForm],
    Form[NewValueGroupForm], Request, Messages, Html] {

  /**
   * A null group selects the all-accounts view, where no group name is shown and the edit and
   * delete group controls are hidden or left out. valueBalances is threaded into every route built
   * here, so following any link keeps the current balance mode.
   */
  def apply(group: CmValueGroup,
            data: Array[ValueBalancesDataProvider#Data],
            dateFrom: Date,
            dateCount: Integer,
            valueBalances: java.lang.Boolean,
            balancesWithAdvices: java.lang.Boolean,
            sorting: controllers.util.SortingHandler,
            dateForm: Form[BalancelistsDatepickerForm],
            newGroupForm: Form[NewValueGroupForm],
            editGroupForm: Form[NewValueGroupForm]
           )
           (implicit request: Request,
            messages: Messages): Html = {
    // Made implicit so that forms.datepicker and forms.number below resolve this constructor
    // without it being passed to them.
    implicit def implicitFieldConstructor = getFormFieldConstructor(true)

    // A def, not a val, so every call looks the user up again from the username attribute stored
    // on the request.
    def user(implicit request: Request) = User.getUser(request.attrs().get(Security.USERNAME))

    // Yields pairs of folder id and (tenant id, folder name), which folderTenants and
    // selectOptions take apart again.
    def selectableFolders(implicit request: Request) = CmFolder.findAll(user).map({ folder =>
      folder.getId -> (folder.getTenant.getId, folder.getName)
    })

    // The account label joins the bank display name and the account's default display name with "
    // - ", for example "Bank - Account".
    def selectableAccounts(implicit request: Request) =
      Account.findAccounts(user, null, null, CmUtils.checkAccountPermission(user)).map({ account =>
        account.getId -> (account.getBank.getTenant.getId, account.getBank.getDisplayName + " - " + Account.getDefaultDisplayName(account))
      })

    // maps each folder to its tenant id for the page script
    def folderTenants()(implicit request: Request) = if (user.getTenants.size > 0) {
      // Destructures each folder entry and keeps only the id and the tenant. For example, folder 7
      // in tenant 3 yields ("foldertenant_7", "3"). A user without tenants gets an empty buffer,
      // so no such attributes are emitted.
      for (
        (folderId, (tenantId, folderName)) <- selectableFolders
      ) yield ("foldertenant_" + folderId, tenantId.toString())
    } else scala.collection.mutable.ListBuffer.empty

    // maps each account to its tenant id for the page script
    def accountTenants()(implicit request: Request) = if (user.getTenants.size > 0) {
      // Same shape as folderTenants but keyed "accounttenant_", so account 12 in tenant 3 yields
      // ("accounttenant_12", "3").
      for (
        (accountId, (tenantId, accountName)) <- selectableAccounts
      ) yield ("accounttenant_" + accountId, tenantId.toString())
    } else scala.collection.mutable.ListBuffer.empty

    // A null group accepts every tenant; otherwise only the group's own tenant matches.
    def isGroupInTenant(group: CmValueGroup, tenantId: Integer) = {
      group == null || tenantId == group.getTenant.getId
    }

    // Builds (value, label) option pairs, with folders prefixed "f:" (folder 7 becomes "f:7").
    // When onlyCurrentTenant is true, entries whose tenant does not match the implicit group are
    // dropped.
    def selectOptions(onlyCurrentTenant: java.lang.Boolean)(implicit group: CmValueGroup, request: Request) = {
      for (
          (folderId, (tenantId, folderName)) <- selectableFolders
          if (!onlyCurrentTenant || isGroupInTenant(group, tenantId))
      ) yield ("f:" + folderId, folderName)
    } ++ {
      // Appended after the folders, so folder options always come first, followed by accounts
      // prefixed "a:".
      for (
          (accountId, (tenantId, accountName)) <- selectableAccounts
          if (!onlyCurrentTenant || isGroupInTenant(group, tenantId))
      ) yield ("a:" + accountId, accountName)
    }

    // Returns raw attribute text, or an empty string when not active.
    def activeClass(active: java.lang.Boolean) = if (active) """class=active""" else ""

    // The prefix button turns dark once the user owns at least one group, and is secondary
    // otherwise.
    def prefixButtonClass()(implicit request: Request) = if (CmValueGroup.hasGroups(user)) 'prefixClass -> "btn-dark"
    else 'prefixClass -> "btn-secondary"

    // The main layout gets the localized title and lead, the Balancelists menu entry and a fixed
    // path string, and wraps the content block below.
    _display_(Seq[Any](format.raw("\n"),
      format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
      format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
      _display_(main(play.api.i18n.Messages("balancelists.title"), play.api.i18n.Messages("balancelists.lead"), Menu.Balancelists, "statements/balance-lists") {
        // The page script receives the folder and account tenant pairs as data attributes,
        // followed by the navbar, the forms, the chart and the table in that order.
        _display_(Seq[Any](format.raw("\n\n    "),

          _display_(javascript("cm/balancelists.js", "balancelists_js", dataAttributes = folderTenants().toSeq ++ accountTenants())),
          format.raw("\n\n    "),

          _display_(navbar('id -> "balanceslist_actions_menu", 'class -> "bl-action-menu") {
            // The first navbar block holds the date button, which opens datepicker-modal, and the
            // CSV export link for the current balance mode.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(navbarbutton("balancelists.dates.change", "fa fa-calendar-days", 'modal -> "datepicker-modal")),
              format.raw("\n        "),
              _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportOverview"), "fa fa-file-export", 'link -> routes.BalanceLists.createCSVExport(valueBalances))),
              format.raw("\n    ")))
          } {
            // The second block is the group dropdown. It lists "all accounts" (group id -1), a
            // divider, one entry per group, and then a divider that is hidden when there are no
            // groups. After those come create, edit and delete entries; edit and delete are hidden
            // unless a group with an id is selected.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(navbarbutton(
                if (null != group) CmUtils.getGroupName(group.getId, user) else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.allAccounts"),
                null,
                'prefix -> "balancelists.groups.label",
                prefixButtonClass(),
                'dropdownItems -> (
                  Array(
                    Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.allAccounts"), 'link -> routes.BalanceLists.balancelists_group(-1, valueBalances)),
                    Seq('divider -> true)
                  ) ++
                    CmValueGroup.findAll(user).map(g => {
                      // Each group links to its own view and reuses the group-name lookup for its
                      // label.
                      Seq('_label -> CmUtils.getGroupName(g.getId, user),
                        'class -> {
                          // Marks the currently shown group as "active". For other groups this if
                          // has no else, so it yields Unit.
                          if (g.equals(group)) "active"
                        },
                        'link -> routes.BalanceLists.balancelists_group(g.getId, valueBalances))
                    }) ++
                    Array(
                      Seq('divider -> true, 'hidden -> !CmValueGroup.hasGroups(user)),
                      Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.createNewGroup"), 'modal -> "newgroup-modal"),
                      Seq('_label -> (if (group != null && group.getId != null) play.api.i18n.Messages("balancelists.groups.edit", CmUtils.getGroupName(group.getId, user)) else ""),
                        'modal -> "editgroup-modal",
                        'hidden -> (group == null || group.getId == null)),
                      Seq('_label -> (if (group != null && group.getId != null) play.api.i18n.Messages("balancelists.groups.delete", CmUtils.getGroupName(group.getId, user)) else ""),
                        'modal -> "deletegroup-modal",
                        'hidden -> (group == null || group.getId == null))
                    )
                  )
              )),
              format.raw("\n    ")))
          }),
          format.raw("\n\n    "),

          _display_(form(routes.BalanceLists.balancelists_form(valueBalances)) {
            // The form posts to balancelists_form and starts with the CSRF token field. The modal
            // carries dateForm.hasErrors() as data-has-error.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(CSRF.formField),
              format.raw("\n        "),
              _display_(modal("balancelists.dates.change", 'id -> "datepicker-modal", Symbol("data-has-error") -> dateForm.hasErrors()) {
                // Shows global form errors first. The date picker is prefilled with dateFrom
                // formatted for the locale, and the count field with dateCount, limited to 1–20 by
                // its min and max attributes.
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(views.html.globalErrors(dateForm.globalErrors)),
                  format.raw("\n            "),
                  _display_(forms.datepicker(dateForm("dateFrom", messages.lang), null, null, true, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.openingDate"), 'value -> views.Utils.getDatePickerFormattedDate(messages.lang.locale, dateFrom))),
                  format.raw("\n            "),
                  _display_(forms.number(dateForm("dateCount"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.dateCount"), 'value -> dateCount, 'min -> "1", 'max -> "20")),
                  format.raw("\n        ")))
              } {
                // The footer offers submit, an abort button that dismisses the modal, and a reset
                // button whose id lets the page script find it.
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(views.html.submitbutton("balancelists_dates_submit", play.api.i18n.Messages("general.submit"))),
                  format.raw("\n            "),
                  format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
                  _display_(play.api.i18n.Messages("general.abort")),
                  format.raw("</button>\n            <button id=\"balancelists_dates_reset_button\" type=\"button\" class=\"btn btn-secondary\">\n            "),
                  _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reset")),
                  format.raw("\n            "),
                  format.raw("</button>\n        ")))
              }),
              format.raw("\n    ")))
          }),
          format.raw("\n\n\n    "),

          _display_(groupmodals(group, valueBalances, true, newGroupForm)),
          format.raw("\n\n    "),

          _display_(if (null != group && null != group.getId) {
            // Rendered only for a group with an id, the same condition that un-hides the edit and
            // delete dropdown entries. The create modal above is always present.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(groupmodals(group, valueBalances, false, editGroupForm)),
              format.raw("\n\n        "),
              _display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.ungroup"), 'id -> "deletegroup-modal") {
                // The body of the delete modal is only a localized confirmation label.
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(play.api.i18n.Messages("balancelists.groups.delete.label")),
                  format.raw("\n        ")))
              } {
                // Deleting is a plain link to the deleteGroup route carrying the current balance
                // mode, next to an abort button that closes the modal.
                _display_(Seq[Any](format.raw("\n            "),
                  format.raw("<a class=\"btn btn-danger\" role=\"button\" href=\""),
                  _display_(routes.BalanceLists.deleteGroup(valueBalances)),
                  format.raw("\">\n            "),
                  _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.ungroup")),
                  format.raw("\n            "),
                  format.raw("</a>\n            <button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
                  _display_(play.api.i18n.Messages("general.abort")),
                  format.raw("</button>\n        ")))
              }),
              format.raw("\n    ")))
          } else null),
          format.raw("\n\n    "),

          _display_(balancelistchart(data, play.api.i18n.Messages("balances.graph"), true)),
          format.raw("\n    "),

          _display_(balanceliststable(data, dateFrom, dateCount, valueBalances, balancesWithAdvices, sorting, false)),
          format.raw("\n")))
      }),
      format.raw("\n")))
  }

  /**
   * Takes request and messages as ordinary parameters and passes them to apply's implicit list.
   */
  def render(group: CmValueGroup, data: Array[ValueBalancesDataProvider#Data], dateFrom: Date, dateCount: Integer,
             valueBalances: java.lang.Boolean, balancesWithAdvices: java.lang.Boolean, sorting: controllers.util.SortingHandler,
             dateForm: Form[BalancelistsDatepickerForm],
             newGroupForm: Form[NewValueGroupForm],
             editGroupForm: Form[NewValueGroupForm],
             request: Request, messages: Messages): Html =
    apply(group, data, dateFrom, dateCount, valueBalances, balancesWithAdvices, sorting, dateForm,
          newGroupForm, editGroupForm)(request, messages)

  /**
   * The same page as a curried function value: the ten page arguments first, then request and
   * messages.
   */
  def f: ((CmValueGroup, Array[ValueBalancesDataProvider#Data], Date, Integer, java.lang.Boolean, java.lang.Boolean,
    controllers.util.SortingHandler, Form[BalancelistsDatepickerForm],
    Form[NewValueGroupForm], Form[NewValueGroupForm]) => (Request, Messages) => Html) =
    (group: CmValueGroup, data: Array[ValueBalancesDataProvider#Data], dateFrom: Date, dateCount: Integer,
      valueBalances: java.lang.Boolean, balancesWithAdvices: java.lang.Boolean, sorting: controllers.util.SortingHandler,
      dateForm: Form[BalancelistsDatepickerForm],
      newGroupForm: Form[NewValueGroupForm],
      editGroupForm: Form[NewValueGroupForm]) => (request: Request, messages: Messages) =>
      apply(group, data, dateFrom, dateCount, valueBalances, balancesWithAdvices, sorting, dateForm,
            newGroupForm, editGroupForm)(request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
