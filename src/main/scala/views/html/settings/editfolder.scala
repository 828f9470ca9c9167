/*
 * Renders one send folder by id in a read-only or an editing state, chosen by inEditMode. Outside
 * edit mode, an action bar offers edit and delete. Delete points through its data form attribute
 * at a separate form that holds only the CSRF token and posts to deleteFolder. The main form posts
 * to editMode(id, true) while editing and to edit(id, true) otherwise. Its fields come from the
 * package-private fields method, which also accepts a null id for a new folder. That method
 * derives editability from id and inEditMode and switches each input between mandatory and
 * disabled.
 */
package views.html.settings

import controllers.routes
import controllers.util.GeneralUtils
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import models.FolderForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * One send folder, read-only until the edit button is pressed, with its delete action. Saved by
 * Folders.edit.
 */
object editfolder extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[FolderForm], Integer, Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * id is a nullable Integer because it is handed to fields, where null stands for a new folder.
   * The links built here assume an existing id.
   */
  def apply(form: Form[FolderForm], id: Integer, inEditMode: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Becomes the implicit fieldConstructor that fields requires in its second parameter list.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // api reads labels from the banking API message bundle for the request's locale. m reads
    // Play's message files.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // The title appears as the page heading and as the last breadcrumb.
    val title = m("folders.edit")
    // The SendFolders menu entry is marked. The fourth argument is passed to main as it stands.
    _display_(main(title, m("folders.edit.lead"), Menu.SendFolders, "settings/send-folders") {
      // The delete form with id folder_delete_form is rendered in both states. It must keep the id
      // named in the delete button's data, because the button submits that form after the confirm
      // question. Example: inEditMode true posts to editMode(id, true); inEditMode false posts to
      // edit(id, true).
      _display_(Seq[Any](
        breadcrumbs("folders.title" -> Seq('link -> routes.Folders.index()), title -> null),
        _display_(if (!inEditMode) navbar('id -> "editfolder_action_menu", 'class -> "bl-action-menu") {
          // The action bar is shown only outside edit mode. Edit links to editMode(id, false).
          _display_(Seq[Any](
            navbarbutton(api("GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.Folders.editMode(id, false)),
            navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'class -> "btn-danger", 'id -> "delete_button", 'data -> Seq("form" -> "folder_delete_form", "confirm" -> m("folders.delete.question")))))
        } else null),
        helperForm(routes.Folders.deleteFolder(id), 'id -> "folder_delete_form") { CSRF.formField },
        helperForm(if (inEditMode) routes.Folders.editMode(id, true) else routes.Folders.edit(id, true), 'id -> "folderform") { _display_(Seq[Any](CSRF.formField, fields(form, id, inEditMode))) }))
    })
  }

  /**
   * Explicit-parameter entry point. It renders the whole page through apply, not just fields.
   */
  def render(form: Form[FolderForm], id: Integer, inEditMode: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, id, inEditMode)(request, messages)

  /** The fields and buttons of a send folder, for a new one (id null) and an existing one. */
  private[settings] def fields(form: Form[FolderForm], id: Integer, inEditMode: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    // The same message lookups as in apply, repeated here because fields has its own scope.
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // Example: a null id (a new folder) is editable whatever inEditMode is. id 7 with inEditMode
    // false is read-only. id 7 with inEditMode true is editable.
    val editable = id == null || inEditMode
    // Each input receives exactly one of two attribute pairs, so the same argument lists serve
    // both states. The pair is '_a -> false when editable, and 'disabled -> true when read-only.
    // Browsers do not submit disabled inputs.
    val dis: (Symbol, Any) = if (editable) '_a -> false else 'disabled -> true
    // The mandatory marker class is set only when the folder is editable. Otherwise the class is
    // empty, so read-only fields show no mandatory marking.
    val mandatory: (Symbol, Any) = '_class -> (if (editable) "mandatory" else "")
    // Looks up the logged-in user by the username stored in the request attributes. The user's
    // name limits the bank choices that getReadyBanks returns.
    val user = User.getUser(request.attrs().get(Security.USERNAME))
    // In the editable state, the mandatory legend, the order-type modal script and the modal
    // itself are added. Then come submit, a reject link back to the read-only view (only when id
    // is not null), and abort to the list. The read-only state has only a back link. The
    // directory, regex and archive fields are capped at 255 characters.
    _display_(Seq[Any](globalErrors(form.globalErrors),
      _display_(if (editable) _display_(Seq[Any](mandatoryDescription(),
        javascript("btfmodal.js", "btf_modal_js", "params" -> models.SendFileForm.loadBtfModalJsParameters("sendordertype_btf_modal", "orderOrFileType", "sendordertype_btf_modify_button")),
        btfmodal(api("Btf.enter"), "sendordertype_btf_modal", false, true))) else null),
      select(form("bankId"), GeneralUtils.getReadyBanks(user.getName, false, false), '_label -> api("GeneralMessages.bank"), mandatory, dis),
      text(form("directory"), '_label -> m("folders.directory"), mandatory, dis, 'maxlength -> 255),
      text(form("regex"), '_label -> m("folders.regex"), dis, 'maxlength -> 255, '_help -> m("folders.regex.help")),
      text(form("archiveDirectory"), '_label -> m("folders.archiveDirectory"), dis, 'maxlength -> 255),
      views.html.sendordertypefield(form("orderOrFileType"), api("GeneralMessages.orderType"), "bankId", editable),
      free() { _display_(if (editable) _display_(Seq[Any](submitbutton("folder_submit", m("general.submit")),
          _display_(if (id != null) _display_(Seq[Any](format.raw(" <a class=\"btn btn-secondary\" role=\"button\" id=\"no_edit_button\" href=\""), _display_(routes.Folders.edit(id, false).url), format.raw("\">"), _display_(m("bank.edit.reject")), format.raw("</a>"))) else null),
          format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Folders.index().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>")))
        else _display_(Seq[Any](format.raw("<a class=\"btn btn-secondary\" role=\"button\" id=\"back-button\" href=\""), _display_(routes.Folders.index().url), format.raw("\">"), _display_(api("GeneralMessages.back")), format.raw("</a>")))) }))
  }

  /**
   * Curried form of apply, not of fields.
   */
  def f: (Form[FolderForm], Integer, Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, id, inEditMode) => (request, messages) => apply(form, id, inEditMode)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
