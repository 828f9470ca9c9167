/*
 * Renders one bank access as a tabbed page: bank, statements, protocol, send parameters,
 * distributed signature and users. Every pane sits inside a single form that posts to
 * BankDetails.submit, so a submit carries the fields of all tabs. The editable helper decides per
 * field whether an input is disabled, based on edit mode and BankDetailsForm.isFieldEnabled. The
 * action menu links to BankDetails actions and passes the active tab along, so the page returns to
 * the same tab. Four small forms that carry only a CSRF token back the print, activate, deactivate
 * and delete items.
 */
package views.html.banks

import controllers.{Banks, routes}
import controllers.branding.Branding
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{BankSettings, BankUser, PaymentTransferType, User}
import de.garvovio.banking.mt940.api.CMBank
import de.garvovio.banking.transfer.api.CustomerProtocolSettings
import de.garvovio.ebics.schema.types.{ProtocolVersion, SignatureVersion}
import models.BankDetailsForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import views.{Menu, Utils}
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template9}
import scala.jdk.CollectionConverters._

/**
 * The details of a bank access in tabs: the access itself with its keys and the actions on it
 * (initialise, renew or lock the keys, change the protocol version, refresh the bank parameters,
 * copy to another user, activate, deactivate, delete), the fetching of statements, advices and
 * documents, the protocols and notifications, and the parameters for sending payments and for the
 * distributed signature. In edit mode the fields can be changed and are posted to submit.
 */
object details extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template9[BankSettings, BankUser, Form[BankDetailsForm], ProtocolVersion, SignatureVersion, Boolean, String, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(bank: BankSettings, bankUser: BankUser, form: Form[BankDetailsForm], protocolVersion: ProtocolVersion, signatureVersion: SignatureVersion, inEditMode: Boolean, tab: String)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // All form helpers on the page take this field constructor implicitly.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // A def, so the user is looked up again from the request's username attribute on each use.
    def user: User = User.getUser(request.attrs().get(Security.USERNAME))
    def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Boxed once as Integer and used in every route call below.
    val id: Integer = bank.getBankId
    // A null or empty tab falls back to the bank tab. The chosen label selects the active tab
    // button and pane and is passed to the action routes.
    val activeTab = if (tab == null || tab.isEmpty) BankDetailsForm.Tab.BANK.label else tab
    // Every input passed this pair is disabled unless the page is in edit mode and BankDetailsForm
    // allows the field for this bank and user. Outside edit mode, every field that uses it is
    // disabled.
    def editable(field: String): (Symbol, Any) = if (inEditMode && BankDetailsForm.isFieldEnabled(field, bank, user)) '_a -> false else 'disabled -> true
    // A def, so CMBank.get(bank) runs on each use; the statement and advice format lists each call
    // it.
    def cmBank = CMBank.get(bank)
    // The order here is the order of the tab buttons. The panes are written separately in the same
    // order.
    def tabs = Seq(BankDetailsForm.Tab.BANK -> api("GeneralMessages.bank"), BankDetailsForm.Tab.STATEMENTS -> m("bankdetails.tab.statements"),
      BankDetailsForm.Tab.PROTOCOL -> m("bankdetails.tab.protocol"), BankDetailsForm.Tab.SEND_PARAMETERS -> m("bankdetails.tab.sendparameters"),
      BankDetailsForm.Tab.DES -> m("bankdetails.tab.des"), BankDetailsForm.Tab.USERS -> api("GeneralMessages.users"))
    // Only the pane whose label equals activeTab gets "show active". Its id tab-<label> is the
    // data-bs-target of the matching button.
    def pane(t: BankDetailsForm.Tab)(content: Html) = _display_(Seq[Any](format.raw("<div class=\"tab-pane fade"),
      format.raw(if (t.label == activeTab) " show active" else ""), format.raw("\" id=\"tab-" + t.label + "\" role=\"tabpanel\">"), content, format.raw("</div>")))
    // Builds a fetch block from a field prefix. For example, "statement" gives statementActive,
    // statementFormat, statementFetchType, statementFetchMode and statementLastFetch. Null formats
    // leave out the format select, withFetchType false leaves out the order type, and the
    // last-fetch field is always read-only.
    def fetchRow(prefix: String, label: String, formats: Seq[(String, String)], withFetchType: Boolean = true) = _display_(Seq[Any](
      format.raw("<h5 class=\"mt-3\">"), _display_(label), format.raw("</h5>"),
      checkbox(form(prefix + "Active"), '_label -> "", '_text -> "bankdetails.fetchactive", editable(prefix + "Active")),
      _display_(if (formats != null) select(form(prefix + "Format"), formats, '_label -> api("GeneralMessages.format"), editable(prefix + "Format")) else null),
      _display_(if (withFetchType) text(form(prefix + "FetchType"), '_label -> api("GeneralMessages.orderType"), editable(prefix + "FetchType"), 'maxlength -> 255) else null),
      select(form(prefix + "FetchMode"), BankDetailsForm.fetchModes(messages), '_label -> api("GeneralMessages.fetchStrategy"), editable(prefix + "FetchMode")),
      text(form(prefix + "LastFetch", messages.lang), '_label -> m("bankdetails.lastfetch"), 'readonly -> true)))
    // Three strings for the signature, encryption and authentication keys. They are read only when
    // bankUser is not null.
    def keyInfo = if (bankUser != null) BankDetailsForm.getKeyInfo(bankUser, messages) else Array("", "", "")
    // Builds one dropdown entry that links to call.
    def actionButton(label: String, icon: String, call: play.api.mvc.Call, id: String) =
      Seq('_label -> label, 'icon -> icon, 'link -> call, 'id -> id)
    _display_(main(bank.getDisplayName, null, Menu.Banks, "settings/banks/details") {
      // Each small form holds only the CSRF token, and the dropdown items submit them through
      // their data "submit" entry. The print form opens its result in a new window.
      _display_(Seq[Any](
        breadcrumbs("banks" -> List('link -> routes.Banks.index()), bank.getDisplayName -> null),
        javascript("banks/details.js", "details_js", "params" -> BankDetailsForm.loadJsParameters(user, bank, inEditMode, messages)),
        helperForm(routes.BankDetails.activateQuestion(id), 'id -> "bank_activate_form")(CSRF.formField),
        helperForm(routes.BankDetails.deactivateQuestion(id), 'id -> "bank_deactivate_form")(CSRF.formField),
        helperForm(routes.BankDetails.deleteQuestion(id), 'id -> "bank_delete_form")(CSRF.formField),
        helperForm(routes.BankDetails.printHTD(id, activeTab), 'id -> "bank_printhtd_form", 'target -> "_blank")(CSRF.formField),
        _display_(navbar('id -> "bankdetails_action_menu", 'class -> "bl-action-menu") {
          // The edit button appears only outside edit mode and only for users who may modify the
          // bank. When branding hides key sharing, the copy entry is replaced by a hidden item.
          _display_(Seq[Any](
            _display_(if (!inEditMode && Banks.canUserModifyBank(user, bank)) navbarbutton(api("GeneralMessages.edit"), "fa fa-pen", 'link -> routes.BankDetails.indexEditMode(id, activeTab), 'id -> "edit_button") else null),
            navbarbutton(api("GeneralMessages.updateBankParameters"), "fa fa-refresh", 'link -> routes.BankDetails.runHTDUpdate(id, activeTab), 'id -> "htd_button"),
            navbarbutton("general.more", "fa fa-ellipsis", 'id -> "bank_more", 'dropdownItems -> Array(
              actionButton(api("GeneralMessages.doIni"), "fa fa-key", routes.BankDetails.reIniGet(id, activeTab), "reini_button"),
              actionButton(m("bank.renewKeys"), "fa fa-key", routes.BankDetails.changeSignatureVersionGet(id, activeTab), "renewkeys_button"),
              actionButton(m("bank.iniLetter"), "fa fa-envelope", routes.BankDetails.showIniLetter(id, activeTab), "iniletter_button"),
              actionButton(m("bank.protocolversion.change"), "fa fa-code-branch", routes.BankDetails.updateProtocolVersionGet(id, activeTab), "protocol_button"),
              (if (Branding.getBranding.hideShareUserKeysButton) Seq('hidden -> true) else actionButton(m("bank.copyKeys"), "fa fa-copy", routes.BankDetails.copyBankGet(id, activeTab), "copy_button")),
              actionButton(m("bank.lock"), "fa fa-lock", routes.BankDetails.lockBankGet(id, activeTab), "lock_button"),
              Seq('divider -> true),
              Seq('_label -> api("GeneralMessages.printBankParameters"), 'icon -> "fa fa-print", 'id -> "print_htd_button", 'data -> Seq("submit" -> "bank_printhtd_form")),
              Seq('_label -> api("GeneralMessages.activate"), 'icon -> "fa fa-toggle-on", 'id -> "activate_button", 'data -> Seq("submit" -> "bank_activate_form")),
              Seq('_label -> api("GeneralMessages.deactivate"), 'icon -> "fa fa-toggle-off", 'id -> "deactivate_button", 'data -> Seq("submit" -> "bank_deactivate_form")),
              Seq('_label -> api("GeneralMessages.delete"), 'icon -> "fa fa-remove", 'id -> "delete_button", 'data -> Seq("submit" -> "bank_delete_form"))))))
        }),
        format.raw("<ul class=\"nav nav-tabs mb-3\" role=\"tablist\">"),
        _display_(for ((t, label) <- tabs) yield _display_(Seq[Any](format.raw("<li class=\"nav-item\" role=\"presentation\"><button class=\"nav-link"),
          format.raw(if (t.label == activeTab) " active" else ""), format.raw("\" id=\"tab-" + t.label + "-link\" data-bs-toggle=\"tab\" data-bs-target=\"#tab-" + t.label + "\" type=\"button\" role=\"tab\">"),
          _display_(label), format.raw("</button></li>")))),
        format.raw("</ul>"),
        helperForm(routes.BankDetails.submit(id), 'id -> "bankdetails_form") {
          // One form wraps all panes, so fields on inactive tabs are posted too. Disabled inputs,
          // and so every field that editable disables, are not posted by browsers.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors), format.raw("<div class=\"tab-content\">"),
            pane(BankDetailsForm.Tab.BANK)(_display_(Seq[Any](
              tenantSelect(form("tenant"), true, disabled = !inEditMode || !BankDetailsForm.isFieldEnabled("tenant", bank, user)),
              bankiconselection(inEditMode && BankDetailsForm.isFieldEnabled("icon", bank, user), form("icon"), Seq(), '_label -> api("GeneralMessages.icon")),
              text(form("name"), '_label -> api("GeneralMessages.bank"), '_class -> "mandatory", 'maxlength -> 64, editable("name")),
              text(form("url"), '_label -> api("GeneralMessages.url"), '_class -> "mandatory", 'maxlength -> 256, editable("url")),
              text(form("hostId"), '_label -> api("GeneralMessages.hostID"), '_class -> "mandatory", 'maxlength -> 35, editable("hostId")),
              text(form("customerId"), '_label -> api("GeneralMessages.customerID"), '_class -> "mandatory", 'maxlength -> 35, editable("customerId")),
              text(form("userId"), '_label -> api("GeneralMessages.userID"), 'maxlength -> 35, 'disabled -> true),
              select(form("countryCode"), Banks.getBankCountries(messages.lang.locale), '_label -> api("GeneralMessages.country"), editable("countryCode")),
              hidden(form("oldCountryCode")),
              formtext(null, '_label -> api("GeneralMessages.protocolVersion"))(if (protocolVersion != null) protocolVersion.getValue else bank.getProtocolVersion),
              formtext(null, '_label -> api("GeneralMessages.state"))(Utils.getBankUserIconAndName(bankUser)),
              _display_(if (bankUser != null) _display_(Seq[Any](
                formtext(null, '_label -> m("bankdetails.key.signature"))(keyInfo(0)),
                formtext(null, '_label -> m("bankdetails.key.encryption"))(keyInfo(1)),
                formtext(null, '_label -> m("bankdetails.key.authentication"))(keyInfo(2)),
                text(form("orderNumber"), '_label -> m("bankdetails.ordernumber"), editable("orderNumber"), 'maxlength -> 4))) else null),
              text(form("encHash"), '_label -> api("GeneralMessages.e002hash"), editable("encHash"), 'maxlength -> 64),
              text(form("authHash"), '_label -> api("GeneralMessages.x002hash"), editable("authHash"), 'maxlength -> 64),
              checkbox(form("transportOnly"), '_label -> "", '_text -> "bankdetails.transportOnly", editable("transportOnly"))))),
            pane(BankDetailsForm.Tab.STATEMENTS)(_display_(Seq[Any](
              fetchRow("statement", m("bankdetails.statements"), BankDetailsForm.statementFormats(cmBank)),
              fetchRow("advice", m("bankdetails.advices"), BankDetailsForm.adviceFormats(cmBank)),
              checkbox(form("adviceCumulative"), '_label -> "", '_text -> "bankdetails.adviceCumulative", editable("adviceCumulative")),
              checkbox(form("adviceMultipleBooking"), '_label -> "", '_text -> "bankdetails.adviceMultipleBooking", editable("adviceMultipleBooking")),
              fetchRow("creditAdvicesForSepaInstantCreditTransfers", m("bankdetails.creditadvices"), null),
              checkbox(form("vbCalculationWithCreditAdvices"), '_label -> "", '_text -> "bankdetails.vbCalculationWithCreditAdvices", editable("vbCalculationWithCreditAdvices")),
              fetchRow("batchedTransactionFiles", m("bankdetails.dti"), BankDetailsForm.dtiFormats()),
              fetchRow("bka", m("bankdetails.bka"), null),
              fetchRow("bki", m("bankdetails.bki"), null)))),
            pane(BankDetailsForm.Tab.PROTOCOL)(_display_(Seq[Any](
              fetchRow("protocol", m("bankdetails.protocols"), BankDetailsForm.protocolFormats(CustomerProtocolSettings.byBank(bank), protocolVersion), false),
              format.raw("<h5 class=\"mt-3\">"), _display_(m("bankdetails.notifications")), format.raw("</h5>"),
              checkbox(form("notificationsActive"), '_label -> "", '_text -> "bankdetails.fetchactive", editable("notificationsActive")),
              select(form("notificationsFetchMode"), BankDetailsForm.fetchModes(messages), '_label -> api("GeneralMessages.fetchStrategy"), editable("notificationsFetchMode")),
              text(form("notificationsLastFetch", messages.lang), '_label -> m("bankdetails.lastfetch"), 'readonly -> true),
              _display_(for (kind <- Seq("SepaTransfer", "SepaInstantTransfer", "SepaDebit", "SepaCallback", "SepaForeign", "Vop")) yield _display_(Seq[Any](
                checkbox(form("notifications" + kind + "Active"), '_label -> "", '_text -> ("bankdetails.notifications." + kind), editable("notifications" + kind + "Active")),
                text(form("notifications" + kind + "FetchType"), '_label -> api("GeneralMessages.orderType"), editable("notifications" + kind + "FetchType"), 'maxlength -> 255))))))),
            pane(BankDetailsForm.Tab.SEND_PARAMETERS)(_display_(Seq[Any](
              _display_(for (pmtType <- BankDetailsForm.getPmtTypes(user, bank, messages.lang.locale).asScala) yield {
                // pmtType is a (label, name) pair. The name must be a PmtType constant, because
                // valueOf throws IllegalArgumentException for any other name.
                val name = pmtType._2
                // For example, name N and key btf give the field sendParameters[N].btf.
                def field(key: String) = form("sendParameters[" + name + "]." + key)
                // With no schemes, an existing scheme value is kept as a hidden field so it is
                // posted again. Otherwise nothing is rendered for it.
                val schemes = BankDetailsForm.sepaSchemaVersions(PaymentTransferType.PmtType.valueOf(name))
                // All send-parameter inputs share the single "sendParameters" switch in editable.
                _display_(Seq[Any](format.raw("<h5 class=\"mt-3\">"), _display_(pmtType._1), format.raw("</h5>"),
                  text(field("orderType"), '_label -> api("GeneralMessages.orderType"), editable("sendParameters"), 'maxlength -> 3),
                  text(field("btf"), '_label -> "BTF", editable("sendParameters"), 'maxlength -> 255),
                  // The verification-of-payee variants only where the payment type has them: an empty one is refused.
                  _display_(if (field("orderTypeVop").value.isPresent || field("btfVop").value.isPresent) _display_(Seq[Any](
                    text(field("orderTypeVop"), '_label -> (api("GeneralMessages.orderType") + " (VOP)"), editable("sendParameters"), 'maxlength -> 3),
                    text(field("btfVop"), 'id -> ("sendParametersVop_" + name + "_btf_vop"), '_label -> "BTF (VOP)", editable("sendParameters"), 'maxlength -> 255))) else null),
                  _display_(if (schemes.nonEmpty) select(field("scheme"), schemes, '_label -> api("GeneralMessages.format"), editable("sendParameters"))
                    else if (field("scheme").value.orElse("").nonEmpty) hidden(field("scheme")) else null)))
              }),
              checkbox(form("dtazvOneLogicalFile"), '_label -> "", '_text -> "bankdetails.dtazvOneLogicalFile", editable("dtazvOneLogicalFile")),
              checkbox(form("mt101OneLogicalFile"), '_label -> "", '_text -> "bankdetails.mt101OneLogicalFile", editable("mt101OneLogicalFile")),
              checkbox(form("mt101SwiftHeader"), '_label -> "", '_text -> "bankdetails.mt101SwiftHeader", editable("mt101SwiftHeader")),
              checkbox(form("vopActivated"), '_label -> "", '_text -> "bankdetails.vopActivated", editable("vopActivated")),
              checkbox(form("vopMandatory"), '_label -> "", '_text -> "bankdetails.vopMandatory", editable("vopMandatory")),
              number(form("maxExecutionDate"), '_label -> m("bankdetails.maxExecutionDate"), 'min -> 0, editable("maxExecutionDate")),
              number(form("leadTimeForDebits"), '_label -> m("bankdetails.leadTimeForDebits"), 'min -> 0, editable("leadTimeForDebits")),
              number(form("urgentPaymentNumberPerFile"), '_label -> m("bankdetails.urgentPaymentNumberPerFile"), 'min -> 0, editable("urgentPaymentNumberPerFile"))))),
            pane(BankDetailsForm.Tab.DES)(_display_(Seq[Any](
              checkbox(form("desActive"), '_label -> "", '_text -> "bankdetails.desActive", editable("desActive")),
              checkbox(form("desHvz"), '_label -> "", '_text -> "bankdetails.desHvz", editable("desHvz"))))),
            // The access of each user of the bank's tenant; submit takes a state for every one of them.
            pane(BankDetailsForm.Tab.USERS)(_display_(for (u <- User.getAllForTenants(java.util.Collections.singletonList(bank.getTenant), true).asScala.toSeq) yield
              select(form("users[" + u.getId + "]"), controllers.BankDetails.getUserOptions(messages, BankUser.findBankUser(bank, u)), '_label -> u.getName, editable("users")))),
            format.raw("</div>"),
            _display_(if (inEditMode) free() {
              // Submit and abort appear only in edit mode. Abort returns to the read-only view on
              // the same tab.
              _display_(Seq[Any](submitbutton("bankdetails_submit", m("general.submit")), format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""),
                _display_(routes.BankDetails.index(id, activeTab).url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>")))
            } else null)))
        }))
    })
  }

  /**
   * Positional form required by Template9.
   */
  def render(bank: BankSettings, bankUser: BankUser, form: Form[BankDetailsForm], protocolVersion: ProtocolVersion, signatureVersion: SignatureVersion, inEditMode: Boolean, tab: String, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(bank, bankUser, form, protocolVersion, signatureVersion, inEditMode, tab)(request, messages)

  /**
   * Curried function form of apply.
   */
  def f: (BankSettings, BankUser, Form[BankDetailsForm], ProtocolVersion, SignatureVersion, Boolean, String) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (bank, bankUser, form, protocolVersion, signatureVersion, inEditMode, tab) => (request, messages) => apply(bank, bankUser, form, protocolVersion, signatureVersion, inEditMode, tab)(request, messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this
}
