/*
 * Renders the page that lists folder files from which new bank orders are created, inside the
 * shared main layout. apply builds, in order, the page scripts, a CSRF form posting to
 * createBankOrders, a delete confirmation modal, an action menu, a paged and sortable file table,
 * and one upload modal per directory scanner. The upload dropdown in the menu and the upload
 * modals are linked only by the id "upload-modal-<scanner id>", so both places must build it the
 * same way. render and f adapt apply to the Template5 interface, and the current user comes from
 * the request's Security.USERNAME attribute.
 */
package views.html.orders

import java.util.{List => JavaList}

import controllers.{Banks, Folders, routes}
import controllers.util.{FolderFileItem, SortingHandler}
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{DirectoryScanner, User}
import models.payments.PaymentUtils
import play.api.i18n.{Messages => ScalaMessages}
import play.core.j.PlayMagicForJava._
import play.i18n.Messages
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template5}
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html._
import views.html.helper.{CSRF, form}

/**
 * The order of the Template5 type parameters (files, sorting, scanners, request, messages) must
 * match the parameter order of apply and render.
 */
object folderfiles extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[JavaList[FolderFileItem], SortingHandler, java.util.List[DirectoryScanner],
  Request, Messages, HtmlFormat.Appendable] {

  /**
   * request and messages are implicit so helper calls in the body can take them without passing
   * them. files must not be null, since its size() is called directly, while scanners is
   * null-checked before each use.
   */
  def apply(files: JavaList[FolderFileItem], sorting: SortingHandler, scanners: java.util.List[DirectoryScanner])
           (implicit request: Request, messages: Messages) = {

    // Being a def, User.getUser runs again at each use: once for isLocalUser and once for isAdmin.
    // A request without the username attribute passes null to getUser.
    def user = User.getUser(request.attrs().getOptional(Security.USERNAME).orElse(null))

    // main receives the title, the lead text, the Menu.SendFolderFiles entry and
    // "orders/files-transfer"; the block that follows is the page body.
    _display_(Seq[Any](format.raw("\n"), format.raw("\n\n\n"),
      _display_(main(ScalaMessages("folders.files.title"), ScalaMessages("folders.files.lead"), Menu.SendFolderFiles,
        "orders/files-transfer") {
        // The page script gets its params from Folders.loadJsParameters, built from the messages
        // and the listed files.
        _display_(Seq[Any](format.raw("\n\n    "),
          _display_(javascript("dropzone.js")),
          format.raw("\n    "),
          _display_(javascript("dropzone-options.js")),
          format.raw("\n    "),
          _display_(javascript("orders/folderfiles.js", "folderfiles_js", "params" -> Folders.loadJsParameters(messages, files))),
          format.raw("\n\n    "),

          // The new orders will be created from the selected folder files
          _display_(form(routes.Folders.createBankOrders(), 'id -> "folder_files_sign_form")(CSRF.formField)),
          format.raw("\n\n    "),

          // Delete files modal dialog
          _display_(modal("folders.files.delete.title", 'id -> "folder_files_delete_modal", 'titleId -> "folder_files_delete_modal_title") {
            // Modal body: the delete question is rendered with 0 as its message argument.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(ScalaMessages("folders.files.delete.question", 0)),
              format.raw("\n    ")))
          } {
            // Modal footer: a form posting to deleteFiles that carries the CSRF token, a red
            // submit button, and a cancel button closed through Bootstrap's data-bs-dismiss.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(form(routes.Folders.deleteFiles(), 'id -> "folder_files_delete_form") {
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(CSRF.formField),
                  format.raw("\n            "),
                  _display_(submitbutton("delete_folder_files_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"),
                    '_class -> "btn btn-danger", 'icon -> "fa-remove")),
                  format.raw("\n            "),
                  format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),
                  _display_(ScalaMessages("general.abort")),
                  format.raw("</button>\n        ")))
              }),
              format.raw("\n    ")))
          }),
          format.raw("\n\n    "),

          // Folders action menu
          _display_(navbar('id -> "folders_files_action_menu", Symbol("class") -> "bl-action-menu") {
            // The upload dropdown appears only if scanners is non-null and non-empty, sign only
            // for non-local users, delete always, and the folders link only for admins. Sign and
            // delete are rendered with disabled classes.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(if (scanners != null && scanners.size() > 0) {
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(defining(scanners.map { scanner =>
                    // Each scanner becomes one dropdown entry holding the modal to open, a label
                    // of bank display name plus payment type description, and the bank icon as
                    // base64. A scanner with id 7 opens "upload-modal-7".
                    Seq('modal -> s"upload-modal-${scanner.getId}",
                      '_label -> s"${scanner.getBank.getDisplayName} ${PaymentUtils.getPaymentTypeDescription(
                        scanner.getBank, scanner.getOrderOrFileType, true, messages)}",
                      'image -> Banks.getB64BankIcon(Banks.getIcon(scanner.getBank.getIcon)))
                  }.toArray) { args =>
                    // defining binds the entry array to args, so all scanners share a single
                    // upload button through 'dropdownItems.
                    _display_(Seq[Any](format.raw("\n                "),
                      _display_(navbarbutton("folders.upload", "fa fa-upload", 'dropdownItems -> args)),
                      format.raw("\n            ")))
                  }),
                  format.raw("\n        ")))
              } else {
                // In Twirl, _display_(null) renders empty output, so this branch leaves the upload
                // button out.
                null
              }),
              format.raw("\n\n        "),
              _display_(if (!user.isLocalUser()) {
                // The sign button has the id folders_files_sign_button and no modal or link of its
                // own.
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sign"),
                    "fa fa-check", 'id -> "folders_files_sign_button", Symbol("class") -> "btn-success disabled disabled-menu-item")),
                  format.raw("\n        ")))
              } else {
                null
              }),
              format.raw("\n        "),
              _display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove",
                'id -> "folders_files_delete_button", 'modal -> "folder_files_delete_modal",
                Symbol("class") -> "btn-danger disabled disabled-menu-item")),
              format.raw("\n\n        "),
              _display_(if (user.isAdmin()) {
                // Admins also get a link back to the folders index.
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(navbarbutton("folders.title", "fa fa-folder-open", 'link -> routes.Folders.index())),
                  format.raw("\n        ")))
              } else {
                null
              }),
              format.raw("\n    ")))
          }),
          format.raw("\n\n    "),

          _display_(pagingsortingtable(routes.Folders.listFilesPage(sorting.getPageNumber, sorting.getPageSize), files.size(),
            '_labelprefix -> ScalaMessages("general.pagingPrefix"), '_labelsuffix -> ScalaMessages("folders.files.paging.suffix", files.size()))(
            "folder_files", routes.Folders.listFilesSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
            0 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.orderType")),
            1 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.file")),
            2 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.creationDate"), '_sortAscending -> false),
            3 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fileSize"), Symbol("class") -> "d-none d-sm-table-cell")) {

            // Paging links go to listFilesPage with the current page number and size, and the
            // count shown is files.size(). Of the four header columns, the creation date first
            // sorts descending, and the file size column uses "d-none d-sm-table-cell" on header
            // and cells alike, so both hide together on narrow screens.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(for ((f, i) <- files.zipWithIndex) yield {
                // Each row is keyed by its zero-based index as a string, so the third file gets
                // "2". Its cells are the bank icon with the escaped payment type, the filename,
                // the formatted date and the formatted size.
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(sortingtablerow("folder_files", String.valueOf(i), null, sorting = sorting)(
                    0 -> List('_label -> bankicon(f.getBank, true, play.twirl.api.HtmlFormat.escape(PaymentUtils.getPaymentTypeDescription(
                      f.getBank, f.getOrderOrFileType, true, messages)))),
                    1 -> List('_label -> f.getFilename),
                    2 -> List('_label -> _root_.views.html.dateTime(f.getCreationDate, messages)),
                    3 -> List('_label -> Utils.getFormattedDataSize(messages, f.getFileSize), Symbol("class") -> "d-none d-sm-table-cell"))),
                  format.raw("\n        ")))
              }),
              format.raw("\n    ")))
          }),
          format.raw("\n\n    "),

          _display_(if (scanners != null && scanners.size() > 0) {
            // The same condition as the menu's upload dropdown, so every dropdown entry has a
            // modal to open.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(scanners.map { scanner =>
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(modal("folders.upload", 'id -> s"upload-modal-${scanner.getId}") {
                    // The dropzone form gets the id "dropzone<scanner id>" and the class dropzone,
                    // posts to uploadChunk with that scanner's id, and includes the CSRF token.
                    _display_(Seq[Any](format.raw("\n                "),
                      _display_(form(routes.Folders.uploadChunk(scanner.getId), 'id -> s"dropzone${scanner.getId}", Symbol("class") -> "dropzone") {
                        _display_(Seq[Any](format.raw("\n                    "),
                          _display_(CSRF.formField),
                          format.raw("\n                    "), format.raw("<p>"),
                          _display_(bankiconandname(scanner.getBank)), format.raw(" "),
                          _display_(PaymentUtils.getPaymentTypeDescription(scanner.getBank, scanner.getOrderOrFileType, true, messages)),
                          format.raw("</p>\n                ")))
                      }),
                      format.raw("\n            ")))
                  } {
                    // The upload modal footer holds only a cancel button.
                    _display_(Seq[Any](format.raw("\n                "),
                      format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">\n                "),
                      _display_(ScalaMessages("general.abort")),
                      format.raw("\n                "), format.raw("</button>\n            ")))
                  }),
                  format.raw("\n        ")))
              }),
              format.raw("\n    ")))
          } else {
            null
          }),
          format.raw("\n")))
      }),
      format.raw("\n")))
  }

  /**
   * Satisfies Template5 by passing request and messages explicitly into apply's implicit parameter
   * list.
   */
  def render(files: JavaList[FolderFileItem], sorting: SortingHandler, scanners: java.util.List[DirectoryScanner],
             request: Request, messages: Messages): HtmlFormat.Appendable =
    apply(files, sorting, scanners)(request, messages)

  /**
   * The same rendering as a curried function, explicit arguments first and then request and
   * messages.
   */
  def f = (files: JavaList[FolderFileItem], sorting: SortingHandler, scanners: JavaList[DirectoryScanner]) =>
    (request: Request, messages: Messages) => apply(files, sorting, scanners)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref = this

}
