/*
 * Renders the page for editing the pattern under which PDF statements are exported. The page sits
 * in the main layout under the PDF statements menu entry, with a breadcrumb back to the statements
 * index. Its form posts to setExportDir and holds a CSRF token, the form's global errors, the
 * pattern field, an empty example element with id pattern_example, and submit and abort buttons.
 * The script cm/pdfstatementsexportform.js receives the getExampleFileName route built with the
 * literal argument "PATTERN" as its example-url.
 */
package views.html.cm

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import models.PdfStatementsExportDirForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.{CSRF, FieldConstructor, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}

/**
 * The pattern of the directory and file name under which PDF statements are exported; the
 * example below the field is fetched for the pattern as it is typed.
 */
object pdfstatementsexportform extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[Form[PdfStatementsExportDirForm], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[PdfStatementsExportDirForm])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    // Declared implicit so that text and formtext pick up this field constructor without it being
    // passed to each call.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // Looks keys up through the Scala Messages API; the PlayMagicForJava import bridges the
    // implicit Java messages into the provider this call needs.
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    _display_(main(m("pdfstatements.exportdir"), m("pdfstatements.exportdir.lead"), Menu.PDFStatements) {
      _display_(Seq[Any](
        breadcrumbs("pdfstatements.header" -> List('link -> routes.PDFStatements.index()), m("pdfstatements.exportdir") -> null),
        javascript("cm/pdfstatementsexportform.js", "pdfstatementsexportform_js", "example-url" -> routes.PDFStatements.getExampleFileName("PATTERN").url),
        helperForm(routes.PDFStatements.setExportDir(), 'id -> "exportdir_form") {
          // The CSRF field has to sit inside the form so the POST to setExportDir carries the
          // token. The browser limits the pattern to 1024 characters. formtext with a null field
          // and an empty body only renders the labelled pattern_example element. The abort link
          // goes back to the index without submitting.
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            text(form("pattern"), '_label -> m("pdfstatements.exportdir.pattern"), 'maxlength -> 1024, 'description -> m("pdfstatements.exportdir.help")),
            formtext(null, 'id -> "pattern_example", '_label -> m("pdfstatements.exportdir.example"))(""),
            free() { _display_(Seq[Any](submitbutton("exportdir_submit", m("general.submit")), format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""),
              _display_(routes.PDFStatements.index().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>"))) }))
        }))
    })
  }

  /**
   * Template3 entry point taking every argument in one list; it only forwards to apply.
   */
  def render(form: Form[PdfStatementsExportDirForm], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form)(request, messages)

  /**
   * Curried form of apply: the form first, then the request and messages.
   */
  def f: (Form[PdfStatementsExportDirForm]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form) => (request, messages) => apply(form)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
