/*
 * Lists the send folders in a paged, sortable table. Each row links to the folder's read-only view
 * through Folders.edit(id, false). Row selections belong to folders_delete_form, which the delete
 * button submits after a confirm question. The action bar also carries a tenant selector with one
 * entry per visible tenant, sorted. Choosing a tenant goes to index_tenant with that tenant's id;
 * a null id clears the choice. The tenant column is hidden when the user sees at most one tenant
 * or when a tenant is already chosen.
 */
package views.html.settings

import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{DirectoryScanner, Tenant, User}
import play.core.j.PlayMagicForJava._
import play.mvc.{Http, Security}
import scala.jdk.CollectionConverters._
import views.Menu
import views.html._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * The send folders: folders the program watches for files to send to a bank. A row opens the
 * folder's settings; new folders are added here, selected ones deleted.
 */
object folders extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[java.util.List[DirectoryScanner], SortingHandler, Tenant, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * tenant is null when no tenant is chosen. The tenant column and the selector's current value
   * depend on it.
   */
  def apply(list: java.util.List[DirectoryScanner], sorting: SortingHandler, tenant: Tenant)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // A def, so the user is looked up again on each use. That happens twice per render: in
    // hideTenant and for the tenant list.
    def user: User = User.getUser(request.attrs().get(Security.USERNAME))
    // api reads labels from the banking API message bundle for the request's locale. m reads
    // Play's message files.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Example: a user who sees tenants A and B, with tenant null, gets the tenant column. With
    // tenant A chosen, or with only one visible tenant, the column is hidden.
    val hideTenant = user.getVisibleTenants.size <= 1 || tenant != null
    // The SendFolders menu entry is marked. The fourth argument is passed to main as it stands.
    _display_(main(m("folders.title"), m("folders.lead"), Menu.SendFolders, "settings/send-folders") {
      // The form is bound to foldersTable by id. Its id must match the data form of the delete
      // button further on.
      _display_(Seq[Any](
        selectionForm("folders_delete_form", routes.Folders.delete(), "foldersTable"),
        _display_(navbar('id -> "folders_action_menu", 'class -> "bl-action-menu") {
          // New links to newFolder(false). The files button opens the list of files in the
          // folders.
          _display_(Seq[Any](
            navbarbutton(m("folders.new"), "fa fa-plus", 'id -> "new_button", 'link -> routes.Folders.newFolder(false)),
            navbarbutton(m("folders.files.title"), "fa fa-file", 'id -> "files_button", 'link -> routes.Folders.listFiles()),
            navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'class -> "btn-danger", 'id -> "delete_button", 'data -> Seq("form" -> "folders_delete_form", "confirm" -> m("folders.delete.question")))))
        } (tenantSelectButton(tenant, routes.Folders.index_tenant(null), user.getVisibleTenantsSorted.asScala.toSeq.map(t => t.getName -> routes.Folders.index_tenant(t.getId))))),
        _display_(pagingsortingtable(routes.Folders.indexPage(sorting.getPageNumber, sorting.getPageSize), list.size())("foldersTable",
            routes.Folders.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
          0 -> Seq('_label -> api("GeneralMessages.bank")),
          1 -> Seq('_label -> api("GeneralMessages.orderType")),
          2 -> Seq('_label -> m("folders.directory")),
          3 -> Seq('_label -> api("GeneralMessages.tenant"), '_hidden -> hideTenant)) {
          // Cell indexes 0 to 3 must match the header definitions above. The tenant cell is an
          // empty string when the bank or its tenant is null, and it is hidden by the same
          // hideTenant as its header.
          _display_(for (s <- list.asScala.toSeq) yield sortingtablerow("foldersTable", s.getId, routes.Folders.edit(s.getId, false), sorting = sorting)(
            0 -> Seq('_label -> bankiconandname(s.getBank)),
            1 -> Seq('_label -> s.getOrderOrFileType),
            2 -> Seq('_label -> s.getDirectory),
            3 -> Seq('_label -> (if (s.getBank != null && s.getBank.getTenant != null) s.getBank.getTenant.getName else ""), '_hidden -> hideTenant)))
        })))
    })
  }

  /**
   * Explicit-parameter entry point that forwards to apply.
   */
  def render(list: java.util.List[DirectoryScanner], sorting: SortingHandler, tenant: Tenant, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(list, sorting, tenant)(request, messages)

  /**
   * Curried form: list, sorting and tenant first, then request and messages.
   */
  def f: (java.util.List[DirectoryScanner], SortingHandler, Tenant) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (list, sorting, tenant) => (request, messages) => apply(list, sorting, tenant)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
