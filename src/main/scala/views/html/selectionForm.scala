package views.html

import play.api.mvc.Call
import play.mvc.Http
import views.Utils.escapeNullsafe
import views.html.helper.CSRF
import play.core.j.PlayMagicForJava._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

/**
 * A hidden form that posts the ids of the rows checked in the table tableId, separated by
 * commas, as the field "text" (read by the controllers through SimpleTextForm). A button with
 * data-form naming the form sends it (blutils.js fills the ids).
 */
object selectionForm extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[String, Call, String, Http.Request, HtmlFormat.Appendable] {

  def apply(id: String, call: Call, tableId: String)(implicit request: Http.Request): HtmlFormat.Appendable = {
    _display_(Seq[Any](format.raw("\n<form method=\"POST\" action=\""), _display_(escapeNullsafe(call.url)), format.raw("\" id=\""), _display_(escapeNullsafe(id)),
      format.raw("\" class=\"bl-selection-form d-none\" data-table=\""), _display_(escapeNullsafe(tableId)), format.raw("\">"),
      _display_(CSRF.formField), format.raw("<input type=\"hidden\" name=\"text\" class=\"bl-selection-ids\"></form>\n")))
  }

  def render(id: String, call: Call, tableId: String, request: Http.Request): HtmlFormat.Appendable = apply(id, call, tableId)(request)

  def f: (String, Call, String) => (Http.Request) => HtmlFormat.Appendable =
    (id, call, tableId) => (request) => apply(id, call, tableId)(request)

  def ref: this.type = this
}
