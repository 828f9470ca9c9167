/*
 * Renders the form of one automatic export in one of three states set by id and inEditMode: new
 * (id null, editable), the read-only view of an existing export with edit, files and delete
 * actions, and edit mode. Field helpers get their disabled pair from dis. Account and folder
 * choices are checkboxes, pre-checked from the comma-separated ids in the hidden accounts and
 * folders fields. The page script is loaded with parameters from AutomaticExports. The form posts
 * to postForm with null for a new export and with id otherwise.
 */
package views.html.cm

import controllers.{AutomaticExports, Conversions, Setup, routes}
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Account, CmFolder, User}
import models.AutExportForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * A new automatic export (id null) or an existing one, read-only until the edit button is
 * pressed: name, active, tenant, kind of file, conversion, directory, file-name pattern and, if
 * chosen, the accounts and folders whose data it exports. Saved by AutomaticExports.postForm.
 */
object autexportform extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Integer, Form[AutExportForm], Boolean, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(id: Integer, form: Form[AutExportForm], inEditMode: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // The flag is false here, where the files list passes true; its effect lies in
    // getFormFieldConstructor.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // This is a def, so the user is looked up again at each use: script parameters, conversions,
    // accounts and folders.
    def user: User = User.getUser(request.attrs().get(Security.USERNAME))
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    // A null id means the form creates a new export; inEditMode then has no effect.
    val isNew = id == null
    // Only an existing export outside edit mode is read-only.
    val editable = isNew || inEditMode
    // Returns one attribute pair for the field helpers. It is disabled when the page is read-only
    // or AutExportForm.isFieldEnabled refuses the field for this id. Otherwise it is '_a -> false,
    // so each call site passes exactly one argument either way.
    def dis(field: String): (Symbol, Any) = if (!editable || !AutExportForm.isFieldEnabled(field, id)) 'disabled -> true else '_a -> false
    // Splits the field's value at commas into trimmed, non-empty ids; an absent value gives an
    // empty set. For example, "3, 7,,12" gives 3, 7 and 12.
    def ids(field: String): Set[String] = Option(form(field).value().orElse(null)).map(_.split(",").map(_.trim).filter(_.nonEmpty).toSet).getOrElse(Set())
    val accountIds = ids("accounts"); val folderIds = ids("folders")
    // With a configured export path, the directory is sent as a hidden field instead of an
    // editable text input.
    val hideDirectory = Setup.AUTOMATIC_EXPORT_PATH != null && Setup.AUTOMATIC_EXPORT_PATH.nonEmpty
    // A new export shows the generic title. An existing one shows its saved name, or an empty
    // string when the form has none.
    val title = if (isNew) api("GeneralMessages.newAutomaticExport") else form("name").value().orElse("")
    // The checkbox has no name attribute, so the browser never submits it; data-join-into names
    // the hidden field, accounts or folders, that is sent instead. Its id is field_value, e.g.
    // accounts_42, and it is disabled whenever the page is read-only.
    def choice(field: String, value: String, label: Any, checked: Boolean) = _display_(Seq[Any](format.raw("<div class=\"form-check\"><input class=\"form-check-input\" type=\"checkbox\" data-join-into=\""),
      _display_(field), format.raw("\" value=\""), _display_(value), format.raw("\" id=\""), _display_(field + "_" + value), format.raw("\""), format.raw(if (checked) " checked" else ""),
      format.raw(if (editable) "" else " disabled"), format.raw("><label class=\"form-check-label\" for=\""), _display_(field + "_" + value), format.raw("\">"), _display_(label), format.raw("</label></div>")))
    // The lead text differs between a new and an existing export.
    _display_(main(title, m(if (isNew) "autexports.new.lead" else "autexports.edit.lead"), Menu.AutExports, "statements/automatic-exports") {
      // The page script gets its parameters from AutomaticExports.loadJsParameters for this user.
      _display_(Seq[Any](
        javascript("cm/autexportform.js", "autexportform_js", "params" -> AutomaticExports.loadJsParameters(user, messages)),
        breadcrumbs(api("GeneralMessages.automaticExports") -> Seq('link -> routes.AutomaticExports.index()), title -> null),
        _display_(if (!isNew && !inEditMode) navbar('id -> "autexport_action_menu", 'class -> "bl-action-menu") {
          // Shown only in the read-only view of an existing export. Files and delete submit the
          // forms rendered just below, which exist only for existing exports and send the id in a
          // hidden field named text. Delete asks its confirm question first.
          _display_(Seq[Any](
            navbarbutton(api("GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.AutomaticExports.editMode(id)),
            navbarbutton("autexports.files.header", "fa fa-file", 'id -> "files_button", 'data -> Seq("form" -> "filesbyid_form")),
            navbarbutton(api("GeneralMessages.delete"), "fa fa-remove", 'class -> "btn-danger", 'id -> "delete_button", 'data -> Seq("form" -> "delete_form", "confirm" -> m("autexports.delete.label")))))
        } else null),
        _display_(if (!isNew) _display_(Seq[Any](
          helperForm(routes.AutomaticExports.filesByID(), 'id -> "filesbyid_form") { _display_(Seq[Any](CSRF.formField, format.raw("<input type=\"hidden\" name=\"text\" value=\""), _display_(id), format.raw("\">"))) },
          helperForm(routes.AutomaticExports.delete(), 'id -> "delete_form") { _display_(Seq[Any](CSRF.formField, format.raw("<input type=\"hidden\" name=\"text\" value=\""), _display_(id), format.raw("\">"))) })) else null),
        helperForm(if (isNew) routes.AutomaticExports.postForm(null) else routes.AutomaticExports.postForm(id), 'id -> "autexport_form") { _display_(Seq[Any](
          CSRF.formField, globalErrors(form.globalErrors),
          _display_(if (editable) mandatoryDescription() else null),
          tenantSelect(field = form("tenantId"), autofocus = true, customDisabled = dis("tenantId")),
          text(form("name"), '_label -> api("GeneralMessages.name"), '_class -> (if (editable) "mandatory" else ""), 'maxlength -> 255, dis("name")),
          checkbox(form("active"), '_label -> api("GeneralMessages.activated"), dis("active")),
          select(form("type"), AutomaticExports.getExportTypes(messages), '_label -> api("GeneralMessages.fileType"), dis("type")),
          select(form("conversion"), Conversions.conversionOptions(messages, user, true, true), '_label -> api("GeneralMessages.conversion"), dis("conversion")),
          _display_(if (hideDirectory) hidden(form("directory")) else text(form("directory"), '_label -> api("GeneralMessages.directory"), '_class -> (if (editable) "mandatory" else ""), dis("directory"))),
          text(form("pattern"), '_label -> api("GeneralMessages.fileNamePattern"), '_class -> (if (editable) "mandatory" else ""), dis("pattern"),
            'dropdownItems -> (if (editable) Array(AutExportForm.DATE_PATTERN, AutExportForm.BANK_PATTERN, AutExportForm.BANK_DATE_PATTERN, AutExportForm.ACCOUNT_DATE_PATTERN).map(p => Seq('_label -> p)) else null),
            '_help -> m("autexports.pattern.help"), 'description -> Html("<p id=\"example-filename\" class=\"form-text\"></p>")),
          checkbox(form("selectAccounts"), '_label -> "", '_text -> m("autexports.selectAccounts"), dis("selectAccounts")),
          hidden(form("accounts")), hidden(form("folders")),
          free('_label -> api("GeneralMessages.accounts"), 'id -> "autexport_accounts") {
            // One checkbox per account from AutomaticExports.getAccounts. It is checked when its
            // id is already in the accounts field.
            _display_(for (a <- AutomaticExports.getAccounts(user).asScala.toSeq) yield choice("accounts", a.getId.toString, Account.getDefaultDisplayName(a), accountIds.contains(a.getId.toString)))
          },
          _display_(if (CmFolder.hasFolders(user)) free('_label -> api("GeneralMessages.folders"), 'id -> "autexport_folders") {
            // The folder block is rendered only when CmFolder.hasFolders is true for the user.
            _display_(for (f <- CmFolder.findAll(user).asScala.toSeq) yield choice("folders", f.getId.toString, f.getName, folderIds.contains(f.getId.toString)))
          } else null),
          free() { _display_(if (editable) _display_(Seq[Any](submitbutton("autexport_submit", m("general.submit")),
              _display_(if (!isNew) _display_(Seq[Any](format.raw(" <a class=\"btn btn-secondary\" role=\"button\" id=\"no_edit_button\" href=\""), _display_(routes.AutomaticExports.edit(id).url), format.raw("\">"), _display_(m("bank.edit.reject")), format.raw("</a>"))) else null),
              format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.AutomaticExports.index().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>")))
            else _display_(Seq[Any](format.raw("<a class=\"btn btn-secondary\" role=\"button\" id=\"back-button\" href=\""), _display_(routes.AutomaticExports.index().url), format.raw("\">"), _display_(api("GeneralMessages.back")), format.raw("</a>")))) }))
        }))
    })
  }

  /**
   * Template5 entry point, with request and messages passed explicitly.
   */
  def render(id: Integer, form: Form[AutExportForm], inEditMode: Boolean, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(id, form, inEditMode)(request, messages)

  /**
   * Curried form: id, form and mode first, then request and messages.
   */
  def f: (Integer, Form[AutExportForm], Boolean) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (id, form, inEditMode) => (request, messages) => apply(id, form, inEditMode)(request, messages)

  def ref: this.type = this
}
