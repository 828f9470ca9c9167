/*
 * Emits the fields of a distributed-signature payment as reported by the bank, all read-only. They
 * are the presenter's name, account and bank code, the other holder's name, account and bank code,
 * the amount, details and comment. It returns only the field sequence, without a form element or
 * page frame, so the caller must embed it. The FieldConstructor comes implicitly from the caller,
 * so the caller's layout applies. paymentdetailsform supplies
 * Utils.getFormFieldConstructor(false).
 */
package views.html.orders

import de.garvovio.banking.api.BankingApiMessages.getString
import models.HvtPaymentForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.html.forms.{tenantSelect => _, _}
import views.html.helper.FieldConstructor
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}

/**
 * The details of a payment of a distributed-signature order as the bank reports them (HVT),
 * read-only: presenter, the other account holder, details and comment.
 */
object hvtpayment extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template4[Form[HvtPaymentForm], FieldConstructor, Http.Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * Unlike the page templates here, the FieldConstructor is a parameter, not created inside.
   */
  def apply(form: Form[HvtPaymentForm])(implicit fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    def api(key: String) = getString(messages.lang.locale, key)
    _display_(Seq[Any](
      text(form("presenterName"), '_label -> api("GeneralMessages.presenter"), 'readonly -> true),
      text(form("presenterAccount"), '_label -> api("GeneralMessages.account"), 'readonly -> true),
      text(form("presenterBankcode"), '_label -> api("GeneralMessages.bankCode"), 'readonly -> true),
      text(form("otherHolderName"), '_label -> api("GeneralMessages.otherAccountHolder"), 'readonly -> true),
      text(form("otherHolderAccount"), '_label -> api("GeneralMessages.account"), 'readonly -> true),
      text(form("otherHolderBankcode"), '_label -> api("GeneralMessages.bankCode"), 'readonly -> true),
      text(form("amount", messages.lang), '_label -> api("GeneralMessages.amount"), 'readonly -> true),
      area(form("details"), '_label -> api("GeneralMessages.details"), 'readonly -> true),
      area(form("comment"), '_label -> api("GeneralMessages.comment"), 'readonly -> true)))
  }

  /**
   * render takes fieldConstructor before request and messages, the same order as apply's implicit
   * list.
   */
  def render(form: Form[HvtPaymentForm], fieldConstructor: FieldConstructor, request: Http.Request, messages: play.i18n.Messages): HtmlFormat.Appendable = apply(form)(fieldConstructor, request, messages)

  def f: (Form[HvtPaymentForm]) => (FieldConstructor, Http.Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (form) => (fieldConstructor, request, messages) => apply(form)(fieldConstructor, request, messages)

  def ref: this.type = this
}
