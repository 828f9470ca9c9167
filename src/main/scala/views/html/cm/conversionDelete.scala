/*
 * Renders the confirmation page for deleting conversions. A form posts to Conversions.delete with
 * the ids in a hidden field named text. A red card lists each conversion by name and, for those
 * used by automatic exports, how many exports use them. count fills the title, breadcrumb and
 * question, and the abort button goes back to the conversion index.
 */
package views.html.cm

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.Conversion
import play.core.j.PlayMagicForJava._
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * Asks to delete the chosen conversions and tells how many automatic exports use each of them.
 */
object conversionDelete extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[String, Int, java.util.Map[Conversion, Integer], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * ids is sent back unchanged, and conversionInfo maps each conversion to the number of exports
   * that use it.
   */
  def apply(ids: String, count: Int, conversionInfo: java.util.Map[Conversion, Integer])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    _display_(main(m("conversions.delete.title", count), null, Menu.Conversions) {
      _display_(Seq[Any](
        breadcrumbs("conversions.header" -> List('link -> routes.Conversions.index()), m("conversions.delete.title", count) -> null),
        helperForm(routes.Conversions.delete(), 'id -> "conversion_delete_form") {
          // ids is written into the value attribute through _display_, which escapes it as HTML.
          // The warning appears only for a count that is non-null and above zero. For example, 2
          // adds the usedByExports text with 2, while 0 or null shows the name alone. Entries
          // follow the Java map's iteration order.
          _display_(Seq[Any](CSRF.formField, format.raw("<input type=\"hidden\" name=\"text\" value=\""), _display_(ids), format.raw("\">"),
            format.raw("<div class=\"card\">"), cardheaderinfo(m("conversions.delete.title", count), m("conversions.delete.question", count), "card-header text-white bg-danger mb-3"),
            format.raw("<div class=\"card-body\"><ul>"),
            _display_(for ((c, n) <- conversionInfo.asScala.toSeq) yield _display_(Seq[Any](format.raw("<li>"), _display_(c.getName),
              _display_(if (n != null && n > 0) _display_(Seq[Any](format.raw(" &ndash; <span class=\"text-danger\">"), _display_(m("conversions.delete.usedByExports", n)), format.raw("</span>"))) else null),
              format.raw("</li>")))),
            format.raw("</ul></div><div class=\"card-footer\">"),
            submitbutton("conversion_delete_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove"),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Conversions.index().url), format.raw("\">"), _display_(m("general.abort")),
            format.raw("</a></div></div>")))
        }))
    })
  }

  /**
   * Passes request and messages on as apply's implicit arguments.
   */
  def render(ids: String, count: Int, conversionInfo: java.util.Map[Conversion, Integer], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(ids, count, conversionInfo)(request, messages)

  /**
   * The same rendering as a curried function: page arguments first, then request and messages.
   */
  def f: (String, Int, java.util.Map[Conversion, Integer]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (ids, count, conversionInfo) => (request, messages) => apply(ids, count, conversionInfo)(request, messages)

  def ref: this.type = this
}
