/*
 * Renders the BTF dialog as HTML strings: one labelled text input per part, a hidden error box,
 * then submit and abort buttons in the footer. Both go to the shared modal template. Every element
 * id comes from modalId (modalId_serviceName, modalId_error, modalId_submit), so anything that
 * looks these elements up depends on that pattern. render and f only forward to apply.
 */
package views.html

import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}
import views.Utils.escapeNullsafe

/**
 * The dialog in which an EBICS 3.0 business transaction format (BTF) is entered by its parts.
 * btfmodal.js fills it from the order type field, joins the parts through BtfUtils.mergeBtfString
 * and writes the result back. modalAutoShow opens it when the page loads.
 */
object btfmodal extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[String, String, Boolean, Boolean, MessagesProvider, HtmlFormat.Appendable] {

  /**
   * The order here is the order of the rows. The first name of each pair becomes the data-btf-part
   * value and the id suffix; the second is the message key of its label.
   */
  private val parts = Seq("serviceName" -> "btf.serviceName", "serviceOption" -> "btf.serviceOption", "scope" -> "btf.scope",
    "container" -> "btf.container", "messageName" -> "btf.messageName", "variant" -> "btf.variant", "version" -> "btf.version", "format" -> "btf.format")

  def apply(title: String, modalId: String, modalAutoShow: Boolean = false, fadeInOut: Boolean = true)(implicit messages: MessagesProvider): HtmlFormat.Appendable = {
    def text(key: String) = Messages(key)
    val body = Html(parts.map { case (part, key) =>
      // Html takes the string as it is, so only values passed through escapeNullsafe are treated;
      // part comes from the fixed list above. For modalId btf, the serviceName row gets input id
      // btf_serviceName, which the label's for attribute repeats.
      s"""<div class="mb-3 row"><label class="col-form-label col-sm-4" for="${escapeNullsafe(modalId)}_$part">${escapeNullsafe(text(key))}</label>""" +
      s"""<div class="col-sm-8"><input type="text" class="form-control bl-btf-part" data-btf-part="$part" id="${escapeNullsafe(modalId)}_$part" autocomplete="off"></div></div>"""
    }.mkString + s"""<div class="alert alert-danger d-none" id="${escapeNullsafe(modalId)}_error"></div>""")
    val footer = Html(s"""<button type="button" class="btn btn-primary" id="${escapeNullsafe(modalId)}_submit">${escapeNullsafe(Messages("general.submit"))}</button>""" +
      s"""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">${escapeNullsafe(Messages("general.abort"))}</button>""")
    // The class stays empty unless fadeInOut is false, which adds bl-no-fade. data-show carries
    // modalAutoShow, and messages.messages turns the provider into Messages.
    modal(title, 'id -> modalId, 'class -> (if (fadeInOut) "" else "bl-no-fade"), Symbol("data-show") -> modalAutoShow, 'size -> "lg")(body)(footer)(messages.messages)
  }

  def render(title: String, modalId: String, modalAutoShow: Boolean, fadeInOut: Boolean, messages: MessagesProvider): HtmlFormat.Appendable =
    apply(title, modalId, modalAutoShow, fadeInOut)(messages)

  def f: (String, String, Boolean, Boolean) => MessagesProvider => HtmlFormat.Appendable =
    (title, modalId, modalAutoShow, fadeInOut) => messages => render(title, modalId, modalAutoShow, fadeInOut, messages)

  def ref: this.type = this
}
