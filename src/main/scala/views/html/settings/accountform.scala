/*
 * Renders the account edit form as Bootstrap tabs after the page script, the global errors and,
 * only when editable, the mandatory-field note. apply looks up the operator from the request's
 * username attribute and the account by id, then derives editability and the active tab. Each tab
 * body is wrapped by the local pane helper, and dis decides per field whether it is disabled. The
 * standard fields go through the views.html.forms helpers with the implicit FieldConstructor,
 * while the users-tab selects are written as raw HTML.
 */
package views.html.settings

import controllers.Accounts
import controllers.util.GeneralUtils
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Account, BankUser, User}
import models.{AccountForm, CmFolderIdForm}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import scala.jdk.CollectionConverters._
import views.html.{globalErrors, javascript}
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template10}

/**
 * The fields of an account (new when id is null), in tabs: general data (bank, names, account
 * number, bank code, IBAN, BIC, currency, originators), cash management (credit limit, folder,
 * virtual balances) and, for an existing account and an administrator, which bank users may use it
 * (bankUsers[<bank user id>]). Fields the operator may not change are shown disabled.
 */
object accountform extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template10[Form[AccountForm], Accounts.AccountType, Accounts.EditContext, java.lang.Boolean, Integer, java.lang.Boolean, String, Http.Request, play.i18n.Messages, FieldConstructor, HtmlFormat.Appendable] {

  /**
   * id null means a new account, and inEditMode matters only for an existing one. A non-empty
   * openTab overrides the tab derived from context.
   */
  def apply(form: Form[AccountForm], accountType: Accounts.AccountType, context: Accounts.EditContext, showUsers: java.lang.Boolean, id: Integer, inEditMode: java.lang.Boolean, openTab: String)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    // api takes labels from BankingApiMessages in the request's locale, while m uses Play's
    // Messages; the form mixes both sources.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The operator is resolved from the username stored in the request attributes. It drives field
    // enabling, the bank list, folder options and the script parameters.
    val operator = User.getUser(request.attrs().get(Security.USERNAME))
    // account stays null for a new account, so each later use (tenant, balance fields, users tab)
    // is guarded by a null check or by usersTab.
    val account: Account = if (id == null) null else Account.findById(id)
    // A new account is always editable and an existing one only in edit mode. Short-circuiting
    // means inEditMode is unboxed only when id is set.
    val editable = id == null || inEditMode.booleanValue
    // Returns one attribute pair for a field helper: 'disabled -> true when the form is read-only
    // or AccountForm disallows field f for this operator and account, otherwise '_a -> false.
    // Every call site can therefore pass exactly one pair either way. Example: an existing account
    // viewed with inEditMode false disables every field that uses dis.
    def dis(f: String): (Symbol, Any) = if (!editable || !AccountForm.isFieldEnabled(f, operator, account)) 'disabled -> true else '_a -> false
    // Example: openTab null or "" picks the name AccountForm derives from context, while openTab
    // "tabcm" opens cash management whatever the context. The name is compared with the ids
    // tabgeneral, tabcm and tabusers; any other value leaves no tab active.
    val tab = if (openTab == null || openTab.isEmpty) AccountForm.getTabNameForEditContext(context) else openTab
    // The users tab needs an existing account, because its rows come from the account's bank.
    val usersTab = showUsers.booleanValue && account != null
    // List order is the order of the tab buttons, and the users tab is appended last only when
    // usersTab holds.
    val tabs = Seq("tabgeneral" -> api("GeneralMessages.general"), "tabcm" -> api("GeneralMessages.cashManagement")) ++ (if (usersTab) Seq("tabusers" -> m("accounts.users")) else Nil)
    // Wraps content in a tab pane. Only the pane whose name equals tab gets "show active",
    // matching the active button, so at most one pane is visible at first.
    def pane(name: String)(content: play.twirl.api.Html) = _display_(Seq[Any](format.raw("<div class=\"tab-pane fade"), format.raw(if (name == tab) " show active" else ""),
      format.raw("\" id=\""), _display_(name), format.raw("\" role=\"tabpanel\">"), content, format.raw("</div>")))
    // Tenant of the account's bank. It is null for a new account or an account without a bank, and
    // the three originator selects appear only when it is set.
    val tenant = if (account != null && account.getBank != null) account.getBank.getTenant else null
    // The script gets 0 as account id for a new account. For an existing account a hidden bank
    // field accompanies the select, because browsers do not submit disabled controls. The IBAN and
    // BIC buttons, shown only for domestic accounts while editable, submit the same form to other
    // actions through formaction. Balance, date and format values appear as read-only text only
    // for an existing account.
    _display_(Seq[Any](
      javascript("settings/accountform.js", "accountform_js", "params" -> AccountForm.loadJsParameters(operator, if (id == null) 0 else id.intValue, context, accountType, showUsers.booleanValue)),
      globalErrors(form.globalErrors),
      _display_(if (editable) mandatoryDescription() else null),
      format.raw("<ul class=\"nav nav-tabs mb-3\" role=\"tablist\">"),
      _display_(for ((name, label) <- tabs) yield _display_(Seq[Any](format.raw("<li class=\"nav-item\" role=\"presentation\"><button class=\"nav-link"), format.raw(if (name == tab) " active" else ""),
        format.raw("\" id=\""), _display_(name), format.raw("-tab\" data-bs-toggle=\"tab\" data-bs-target=\"#"), _display_(name), format.raw("\" type=\"button\" role=\"tab\">"), _display_(label), format.raw("</button></li>")))),
      format.raw("</ul><div class=\"tab-content\">"),
      pane("tabgeneral")(_display_(Seq[Any](
        select(form("bank"), GeneralUtils.getBanks(operator.getName, id == null), '_label -> api("GeneralMessages.bank"), '_class -> (if (editable) "mandatory" else ""), dis("bank")),
        _display_(if (id != null) hidden(form("bank")) else null),
        text(form("name"), '_label -> api("GeneralMessages.name"), 'maxlength -> 50, dis("name"), 'placeholder -> form("defaultName").value().orElse("")),
        text(form("description"), '_label -> api("GeneralMessages.description"), 'maxlength -> 255, dis("description")),
        text(form("accountHolder"), '_label -> api("GeneralMessages.accountHolder"), 'maxlength -> 255, dis("accountHolder")),
        text(form("accountNumber"), '_label -> api(if (accountType == Accounts.AccountType.DOMESTIC) "GeneralMessages.accountNumber" else "GeneralMessages.nationalAccountNumber"), 'maxlength -> 34, dis("accountNumber")),
        text(form("bankCode"), '_label -> api(if (accountType == Accounts.AccountType.DOMESTIC) "GeneralMessages.bankCode" else "GeneralMessages.nationalBankCode"), 'maxlength -> 34, dis("bankCode")),
        text(form("iban"), '_label -> api("GeneralMessages.iban"), 'maxlength -> views.Utils.IBAN_CHAR_LIMIT, dis("iban")),
        text(form("bic"), '_label -> api("GeneralMessages.bic"), 'maxlength -> views.Utils.BIC_CHAR_LIMIT, dis("bic")),
        _display_(if (editable && accountType == Accounts.AccountType.DOMESTIC) free() { _display_(Seq[Any](
          format.raw("<button type=\"submit\" class=\"btn btn-secondary\" id=\"calculate_iban_button\" formaction=\""),
          _display_(controllers.routes.Accounts.calculateIban(accountType.name, id == null, if (id == null) 0 else id.intValue, context.name).url), format.raw("\">"), _display_(m("accounts.calculateIban")), format.raw("</button> "),
          format.raw("<button type=\"submit\" class=\"btn btn-secondary\" id=\"calculate_bic_button\" formaction=\""),
          _display_(controllers.routes.Accounts.calculateBic(accountType.name, id == null, if (id == null) 0 else id.intValue, context.name).url), format.raw("\">"), _display_(m("accounts.calculateBic")), format.raw("</button>"))) } else null),
        text(form("currency"), '_label -> api("GeneralMessages.currency"), 'maxlength -> 3, dis("currency")),
        checkbox(form("allowPaymentRecording"), '_label -> "", '_text -> m("accounts.allowPaymentRecording"), dis("allowPaymentRecording")),
        _display_(if (tenant != null) _display_(Seq[Any](
          select(form("sepaOriginatorId"), Seq("" -> "") ++ AccountForm.loadSEPAOriginators(tenant), '_label -> m("accounts.sepaOriginator"), dis("sepaOriginatorId")),
          select(form("dtazvOriginatorId"), Seq("" -> "") ++ AccountForm.loadDTAZVOriginators(tenant), '_label -> m("accounts.dtazvOriginator"), dis("dtazvOriginatorId")),
          select(form("mt101OriginatorId"), Seq("" -> "") ++ AccountForm.loadMT101Originators(tenant), '_label -> m("accounts.mt101Originator"), dis("mt101OriginatorId")))) else null)))),
      pane("tabcm")(_display_(Seq[Any](
        _display_(if (account != null) _display_(Seq[Any](
          formtext(form("balance"), '_label -> api("GeneralMessages.balance"))(form("balance").value().orElse("")),
          formtext(form("balanceDate"), '_label -> api("GeneralMessages.date"))(form("balanceDate").value().orElse("")),
          formtext(form("statementFormat"), '_label -> m("accounts.statementFormat"))(form("statementFormat").value().orElse("")),
          formtext(form("adviceFormat"), '_label -> m("accounts.adviceFormat"))(form("adviceFormat").value().orElse("")))) else null),
        number(form("creditLimit"), '_label -> api("GeneralMessages.creditLimit"), 'step -> "0.01", dis("creditLimit")),
        number(form("investmentAmount"), '_label -> api("GeneralMessages.investmentAmount"), 'step -> "0.01", dis("investmentAmount")),
        text(form("infoText"), '_label -> api("GeneralMessages.infoText"), 'maxlength -> 255, dis("infoText")),
        select(form("folderId"), CmFolderIdForm.getFolderOptions(operator, ""), '_label -> api("GeneralMessages.folder"), dis("folderId")),
        checkbox(form("useVirtualBalances"), '_label -> "", '_text -> m("accounts.useVirtualBalances"), dis("useVirtualBalances")),
        number(form("virtualBalance"), '_label -> m("accounts.virtualBalance"), 'step -> "0.01", dis("virtualBalance")),
        datepicker(form("virtualStartDate"), null, null, true, '_label -> m("accounts.virtualStartDate"), dis("virtualStartDate")),
        checkbox(form("ignoreAccountInfo"), '_label -> "", '_text -> m("accounts.ignoreAccountInfo"), dis("ignoreAccountInfo"))))),
      _display_(if (usersTab) pane("tabusers")(_display_(Seq[Any](
        format.raw("<table class=\"table table-sm\"><tbody>"),
        _display_(for (bu <- BankUser.findAllBankUsersForBank(account.getBank).asScala.toSeq) yield {
          // Field name is bankUsers[<id>], e.g. bankUsers[42]. Its value comes from the bound form
          // data and defaults to "false", so an unset permission shows as No.
          val f = form("bankUsers[" + bu.getId + "]")
          val v = f.value().orElse("false")
          // The "default" option is offered only for HTD accounts whose bank user has no user or a
          // non-local one. Everyone else chooses only between yes and no.
          val opts = (if (account.getType == Account.Type.HTD && (bu.getUser == null || !bu.getUser.isLocalUser)) Seq("default" -> m("accounts.permission.default")) else Nil) ++ Seq("true" -> m("general.yes"), "false" -> m("general.no"))
          // This select follows editable alone and not dis, so in edit mode every permission can
          // be changed. The option whose key equals v is marked selected.
          _display_(Seq[Any](format.raw("<tr><td>"), _display_(if (bu.getUser == null) "" else bu.getUser.getName), format.raw("</td><td><select class=\"form-select form-select-sm\" name=\""), _display_(f.name().orElse("")),
            format.raw("\""), format.raw(if (editable) "" else " disabled"), format.raw(">"),
            _display_(for ((k, l) <- opts) yield _display_(Seq[Any](format.raw("<option value=\""), _display_(k), format.raw("\""), format.raw(if (k == v) " selected" else ""), format.raw(">"), _display_(l), format.raw("</option>")))),
            format.raw("</select></td></tr>")))
        }),
        format.raw("</tbody></table>")))) else null),
      format.raw("</div>")))
  }

  /**
   * Positional form that passes the three implicits to apply explicitly.
   */
  def render(form: Form[AccountForm], accountType: Accounts.AccountType, context: Accounts.EditContext, showUsers: java.lang.Boolean, id: Integer, inEditMode: java.lang.Boolean, openTab: String, request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = apply(form, accountType, context, showUsers, id, inEditMode, openTab)(request, messages, fieldConstructor)

  /**
   * Curried form: the seven form arguments first, then request, messages and field constructor.
   */
  def f: (Form[AccountForm], Accounts.AccountType, Accounts.EditContext, java.lang.Boolean, Integer, java.lang.Boolean, String) => (Http.Request, play.i18n.Messages, FieldConstructor) => HtmlFormat.Appendable =
    (form, accountType, context, showUsers, id, inEditMode, openTab) => (request, messages, fieldConstructor) => apply(form, accountType, context, showUsers, id, inEditMode, openTab)(request, messages, fieldConstructor)

  def ref: this.type = this
}
