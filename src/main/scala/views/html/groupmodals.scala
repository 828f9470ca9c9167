/*
 * Renders the HTML modal for creating or editing a value group of accounts and folders, as a Play
 * form posted to either the new-group or edit-group route. The isNew flag switches the route,
 * element ids, title and whether the tenant can be changed, while valueBalances is passed through
 * to the route. The user's folders and accounts become checkbox lists in two accordions, with
 * boxes pre-checked from the ids in the form's "accounts" and "folders" fields. Those two fields
 * are written back as hidden inputs, carrying the group's stored ids as their original values.
 */
package views.html

import java.lang._
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.mvc.Security
import play.twirl.api.TwirlFeatureImports._
import models.NewValueGroupForm
import models.payments.PaymentUtils
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{CmValueGroup, User}
import controllers.routes
import controllers.util.GeneralUtils
import controllers.BalanceLists
import views.Utils._
import views.html.helper._

/**
 * Template of six parameters: group, valueBalances, isNew and the bound form are explicit, while
 * the request and messages come in implicitly through apply.
 */
object groupmodals extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[CmValueGroup,Boolean,Boolean,play.data.Form[models.NewValueGroupForm],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the output in this order: the CSRF field, global form errors, a description text, the
   * tenant select, the name field, the selection accordions, the two hidden id fields, and then a
   * second block with the submit and abort buttons. The modal gets a data-has-error attribute from
   * editGroupForm.hasErrors.
   */
  def apply(group: CmValueGroup, valueBalances: Boolean, isNew: Boolean, editGroupForm: play.data.Form[models.NewValueGroupForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Turns the sequence of fragments below into one appendable HTML value.
    _display_ {
      {

        // Declared implicit so that helper calls in this scope asking for an implicit
        // FieldConstructor receive this one.
        implicit def implicitFieldConstructor: FieldConstructor = getFormFieldConstructor(true)

        // Reads the logged-in user name from the request attributes. As a def, it runs the lookup
        // again on each reference.
        def user = User.getUser(request.attrs().get(Security.USERNAME))

        def tenant = if (group ne null) group.getTenant else null

        // A def, so every reference calls getFolders again; the isEmpty check and the loop below
        // therefore make two calls.
        def foldersForTenant = BalanceLists.getFolders(user, null)

        // Listed unconditionally: unlike the folders accordion, the accounts accordion is rendered
        // even when this list is empty.
        def accountsForTenant = BalanceLists.getAccounts(user, null)

        // both selection accordions are always rendered expanded
        def selectedFoldersAccordionExpanded = true

        // While a flag is true, the button gets no "collapsed" class (the null branch adds
        // nothing), aria-expanded is "true" and the panel gets "show".
        def selectedAccountsAccordionExpanded = true

        // attribute marking which tenant a checkbox entry belongs to
        def tenantTag(tenant: String) = if (tenant.nonEmpty) s"tenant=$tenant" else ""

        // Ids parsed from the current value of the form's "accounts" field, so a re-rendered form
        // keeps the user's choice. For example, if the set contains 12, account 12 renders as
        // <input type="checkbox" id="acc_12" checked>.
        def selectedAccounts = GeneralUtils.getSelectionIds(fieldValue(editGroupForm, "accounts"))

        // Same parsing for the "folders" field; folder 7 in the set renders as id="folder_7" with
        // checked.
        def selectedFolders = GeneralUtils.getSelectionIds(fieldValue(editGroupForm, "folders"))

        // For a new group the original value is the empty string and the group is not read; when
        // editing, it is the group's stored account ids.
        def groupAccounts = if (isNew) "" else NewValueGroupForm.getAccountIds(group)

        // Folder counterpart of groupAccounts, also empty for a new group.
        def groupFolders = if (isNew) "" else NewValueGroupForm.getFolderIds(group)

        // Both routes receive the valueBalances flag unchanged; only the target action differs.
        def formRoute = if (isNew) routes.BalanceLists.newGroup(valueBalances) else routes.BalanceLists.editGroup(valueBalances)

        // Given to the form tag as its id: "newgroupform" when creating, "editgroupform" when
        // editing.
        def formId = if (isNew) "newgroupform" else "editgroupform"

        // For a new group the title is looked up through BankingApiMessages in the locale of the
        // implicit messages.
        def modalTitle = if (isNew) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newGroup") else "balancelists.groups.edit.title"

        // Button id passed to submitbutton, differing between creating and editing.
        def submitButtonId = if (isNew) "balancelists_new_group_submit" else "balancelists_edit_group_submit"

        // Id of the modal element, "newgroup-modal" or "editgroup-modal".
        def modalId = if (isNew) "newgroup-modal" else "editgroup-modal"

        def hiddenArg = if (!isNew) 'hidden -> true else '_a -> false

        // The leading raw fragments emit only whitespace; the markup proper starts at form. The
        // tenant select is disabled whenever isNew is false. Each checkbox div gets a tenant
        // attribute from tenantTag: folders use their own tenant id, accounts use their bank's
        // tenant id. Account rows also get a tooltip from PaymentUtils. The checkboxes carry no
        // name attribute, so under HTML form rules only the hidden accounts and folders inputs
        // submit the selection.
        Seq(format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(form(formRoute, 'id -> formId) {_display_(Seq(format.raw("""
    """),_display_(helper.CSRF.formField),format.raw("""
    """),_display_(modal(modalTitle, 'id -> modalId, Symbol("data-has-error") -> editGroupForm.hasErrors) {_display_(Seq(format.raw("""
        """),_display_(globalErrors(editGroupForm.globalErrors)),format.raw("""
        """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.groupValueBalance.description")),format.raw("""

        """),_display_(forms.tenantSelect(editGroupForm("tenantId"))('disabled -> !isNew)),format.raw("""

        """),_display_(forms.text(editGroupForm("name"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"))),format.raw("""

        """),_display_(forms.free() {_display_(Seq(format.raw("""
            """),format.raw("""<label for="selection" class="form-label fw-bold">"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.selection")),format.raw("""</label>
            <div class="accordion mb-3" id="account-well">
                """),_display_(if(!foldersForTenant.isEmpty) {_display_(Seq(format.raw("""
                    """),format.raw("""<div class="accordion" id="folders-accordion">
                        <div class="accordion-item">
                            <h2 class="accordion-header" id="folders-header">
                                <button id="folders-collapse-button" type="button"
                                class="accordion-button """),_display_(if(!selectedFoldersAccordionExpanded) {_display_(Seq(format.raw("""collapsed""")))} else {null}),format.raw(""""
                                data-bs-toggle="collapse" data-bs-target="#folders-collapse"
                                aria-expanded=""""),_display_(if(selectedFoldersAccordionExpanded) {_display_(Seq(format.raw("""true""")))} else {_display_(Seq(format.raw("""false""")))}),format.raw("""">
                                """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountGroup")),format.raw("""
                                """),format.raw("""</button>
                            </h2>
                            <div id="folders-collapse" class="accordion-collapse collapse """),_display_(if(selectedFoldersAccordionExpanded) {_display_(Seq(format.raw("""show""")))} else {null}),format.raw(""""
                            aria-labelledby="folders-header" data-bs-parent="#folders-accordion">
                                <div class="accordion-body">
                                """),_display_(for(f <- foldersForTenant) yield {_display_(Seq(format.raw("""
                                    """),format.raw("""<div class="checkbox" """),_display_(tenantTag(f.getTenant.getId.toString)),format.raw(""">
                                    """),_display_(defining( (if(selectedFolders.contains(f.getId)){ "checked" } else { "" }) ){ checked =>_display_(Seq(format.raw("""
                                        """),format.raw("""<input type="checkbox" id="folder_"""),_display_(f.getId),format.raw("""" """),_display_(checked),format.raw("""> &nbsp; """),_display_(f.getName),format.raw("""
                                    """)))}),format.raw("""
                                    """),format.raw("""</div>
                                """)))}),format.raw("""
                                """),format.raw("""</div>
                            </div>
                        </div>
                    </div>
                """)))} else {null}),format.raw("""
                """),format.raw("""<div class="accordion mb-3" id="accounts-accordion">
                    <div class="accordion-item">
                        <h2 class="accordion-header" id="accounts-header">
                            <button id="accounts-collapse-button" type="button"
                            class="accordion-button """),_display_(if(!selectedAccountsAccordionExpanded) {_display_(Seq(format.raw("""collapsed""")))} else {null}),format.raw(""""
                            data-bs-toggle="collapse" data-bs-target="#accounts-collapse"
                            aria-expanded=""""),_display_(if(selectedAccountsAccordionExpanded) {_display_(Seq(format.raw("""true""")))} else {_display_(Seq(format.raw("""false""")))}),format.raw("""">
                            """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.account")),format.raw("""
                            """),format.raw("""</button>
                        </h2>
                        <div id="accounts-collapse" class="accordion-collapse collapse """),_display_(if(selectedAccountsAccordionExpanded) {_display_(Seq(format.raw("""show""")))} else {null}),format.raw(""""
                        aria-labelledby="accounts-header" data-bs-parent="#accounts-accordion">
                            <div class="accordion-body">
                            """),_display_(for(account <- accountsForTenant) yield {_display_(Seq(format.raw("""
                                """),format.raw("""<div class="checkbox" title=""""),_display_(PaymentUtils.getAccountDisplayNameForTooltip(account, messages)),format.raw("""" """),_display_(tenantTag(account.getBank.getTenant.getId.toString)),format.raw(""">
                                """),_display_(defining( (if(selectedAccounts.contains(account.getId)){ "checked" } else { "" }) ){ checked =>_display_(Seq(format.raw("""
                                    """),format.raw("""<input type="checkbox" id="acc_"""),_display_(account.getId),format.raw("""" """),_display_(checked),format.raw(""">
                                    """),_display_(bankiconandaccount(account, true)),format.raw("""
                                """)))}),format.raw("""
                                """),format.raw("""</div>
                            """)))}),format.raw("""
                            """),format.raw("""</div>
                        </div>
                    </div>
                </div>

            </div>
        """)))}),format.raw("""
        """),_display_(forms.hidden(editGroupForm("accounts"), 'id -> "accounts", 'originalvalue -> groupAccounts)),format.raw("""
        """),_display_(forms.hidden(editGroupForm("folders"), 'id -> "folders", 'originalvalue -> groupFolders)),format.raw("""
    """)))} {_display_(Seq(format.raw("""
        """),_display_(submitbutton(submitButtonId, Messages("general.submit"))),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
        """),_display_(Messages("general.abort")),format.raw("""
        """),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""

"""))
      }
    }
  }

  /**
   * Uncurried entry point required by the template interface; it passes the request and messages
   * explicitly into apply's implicit list.
   */
  def render(group:CmValueGroup,valueBalances:Boolean,isNew:Boolean,editGroupForm:play.data.Form[models.NewValueGroupForm],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(group,valueBalances,isNew,editGroupForm)(request,messages)

  /**
   * Exposes apply as a curried function: first the four template arguments, then the request and
   * messages.
   */
  def f:((CmValueGroup,Boolean,Boolean,play.data.Form[models.NewValueGroupForm]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (group,valueBalances,isNew,editGroupForm) => (request,messages) => apply(group,valueBalances,isNew,editGroupForm)(request,messages)

  /**
   * Returns this template object itself, typed as its singleton type.
   */
  def ref: this.type = this

}
