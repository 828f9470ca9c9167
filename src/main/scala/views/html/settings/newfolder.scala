package views.html.settings

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import models.FolderForm
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}

/**
 * A new send folder: the bank, the folder the program watches, the pattern of the file names to
 * take, the archive folder and the order type the files are sent with. Saved by Folders.newFolder.
 */
object newfolder extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[Form[FolderForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[FolderForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    val title = play.api.i18n.Messages("folders.new")
    _display_(main(title, play.api.i18n.Messages("folders.new.lead"), Menu.SendFolders, "settings/send-folders") {
      _display_(Seq[Any](
        breadcrumbs("folders.title" -> Seq('link -> routes.Folders.index()), title -> null),
        helperForm(routes.Folders.newFolder(true), 'id -> "folderform") { _display_(Seq[Any](CSRF.formField, editfolder.fields(form, null, true))) }))
    })
  }

  def render(form: Form[FolderForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form)(request, messages)

  def f: (Form[FolderForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form) => (request, messages) => apply(form)(request, messages)

  def ref: this.type = this
}
