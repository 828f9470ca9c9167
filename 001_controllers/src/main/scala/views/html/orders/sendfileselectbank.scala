package views.html.orders

import controllers.routes
import controllers.util.BankOrderWithPayments
import de.garvovio.banking.api.BankingApiMessages
import models.{BankOrderWithFileAndPossibleBanks, BankSelectionForm}
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import scala.jdk.CollectionConverters._
import views.Menu
import views.html._
import views.html.helper.{CSRF, form => helperForm}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}

/**
 * When the bank of a file to be sent is not clear from its content, the user chooses one of the
 * banks that can take it, per file; the choice is posted to prepareSendSelectBank.
 */
object sendfileselectbank extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template5[Form[BankSelectionForm], java.util.List[BankOrderWithFileAndPossibleBanks], java.util.List[BankOrderWithPayments], Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(form: Form[BankSelectionForm], bankOrdersWithFileAndBanks: java.util.List[BankOrderWithFileAndPossibleBanks], bankOrders: java.util.List[BankOrderWithPayments])(implicit request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def m(key: String, args: Any*) = play.api.i18n.Messages(key, args: _*)
    def api(key: String) = BankingApiMessages.getString(messages.lang.locale, key)
    _display_(main(m("sent.selectbank.title"), m("sent.selectbank.lead"), Menu.Sent) {
      _display_(Seq[Any](
        breadcrumbs("sent.title" -> List('link -> routes.Sent.index()), api("GeneralMessages.sendFile") -> List('link -> routes.Sent.sendFileForm()), m("sent.selectbank.title") -> null),
        helperForm(routes.Sent.prepareSendSelectBank(null), 'id -> "select_bank_form") {
          _display_(Seq[Any](CSRF.formField, globalErrors(form.globalErrors),
            format.raw("<table class=\"table\"><tbody>"),
            _display_(for ((entry, i) <- bankOrdersWithFileAndBanks.asScala.toSeq.zipWithIndex) yield _display_(Seq[Any](format.raw("<tr><td>"), _display_(entry.getFileName),
              format.raw("</td><td><select class=\"form-select\" name=\"entries["), _display_(i), format.raw("].bankId\">"),
              _display_(for (b <- entry.getPossibleBanks.asScala.toSeq) yield _display_(Seq[Any](format.raw("<option value=\""), _display_(b.getBankId), format.raw("\">"), _display_(b.getDisplayName), format.raw("</option>")))),
              format.raw("</select></td></tr>")))),
            format.raw("</tbody></table>"),
            submitbutton("select_bank_submit", m("general.next"), 'icon -> "fa-chevron-right"),
            format.raw(" <a class=\"btn btn-secondary\" role=\"button\" href=\""), _display_(routes.Sent.sendFileForm().url), format.raw("\">"), _display_(m("general.abort")), format.raw("</a>")))
        }))
    })
  }

  def render(form: Form[BankSelectionForm], bankOrdersWithFileAndBanks: java.util.List[BankOrderWithFileAndPossibleBanks], bankOrders: java.util.List[BankOrderWithPayments], request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form, bankOrdersWithFileAndBanks, bankOrders)(request, messages)

  def f: (Form[BankSelectionForm], java.util.List[BankOrderWithFileAndPossibleBanks], java.util.List[BankOrderWithPayments]) => (Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form, bankOrdersWithFileAndBanks, bankOrders) => (request, messages) => apply(form, bankOrdersWithFileAndBanks, bankOrders)(request, messages)

  def ref: this.type = this
}
