/*
 * Renders the read-only detail page for one sent payment order. apply builds a title from the Send
 * and wraps everything in the main layout with breadcrumbs. It adds an export menu only for some
 * form types. It then picks a payment sub-template by the form's backed type and renders it with
 * editable off and the SENT_PAYMENT context. That fragment is bound through defining and, when
 * there is more than one page, placed in a card with pager links to routes.Sent.paymentDetails.
 * render and f both delegate to apply.
 */
package views.html.orders

import controllers.routes
import de.garvovio.banking.api.{BankingApiMessages, SendParameters}
import de.garvovio.banking.database.vo.{PaymentTransferType, Send}
import models._
import models.payments.{PaymentContextType, PaymentUtils}
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.Utils.navigationPages
import views.html.{breadcrumbs, main, navbar, navbarbutton}
import views.html.forms.free
import views.html.helper.FieldConstructor

/**
 * The template is a singleton with four explicit parameters plus the request and Messages,
 * matching the Template6 type parameters.
 */
object sentpaymentdetails  extends BaseScalaTemplate[play.twirl.api.Html,Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[Send, Form[_ <: PaymentForm], Integer, Integer, Request, Messages, play.twirl.api.Html] {

  /**
   * pageNumber is zero-based: the Previous item is disabled at 0, the Next item is disabled at
   * pageCount - 1, and labels print i + 1. A null paymentForm is allowed and produces the salary
   * payment hint instead of form content.
   */
  def apply(send : Send, paymentForm : Form[_ <: PaymentForm], pageNumber : Integer, pageCount : Integer)(implicit request: Request, messages: Messages):play.twirl.api.Html = {
    _display_ {
      {

      // This implicit FieldConstructor is in scope for the form helpers inside the payment
      // sub-templates called below.
      implicit def implicitFieldConstructor : FieldConstructor = {{ views.Utils.getFormFieldConstructor(false) }};

      def pmtType : PaymentTransferType.PmtType = {{
          send.getPmtType

      }};

      // Sends without a payment type are described by their order type
      def sendTitle : String = {{
          if (send.getPmtType == null) {
              // The two branches call different PaymentUtils.getOrderDescription overloads. This
              // one passes the order type and a null where the other passes the order number. The
              // other branch also passes a transfer type looked up from the bank and payment type
              // through SendParameters.
              play.api.i18n.Messages("sentdetails.titlepayment", PaymentUtils.getOrderDescription(send.getBank, send.getOrderType, null, send.getOrderNumber, messages))
          } else {
              play.api.i18n.Messages("sentdetails.titlepayment", PaymentUtils.getOrderDescription(send.getBank, send.getPmtType, send.getOrderNumber, SendParameters.getTransferTypeByBank(send.getBank, send.getPmtType), messages))
          }
      }};

Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(sendTitle, play.api.i18n.Messages("editpayment.lead.readonly"), Menu.Sent, null) {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs("sent.title" -> List('link -> routes.Sent.index()), "sentdetails.title" -> List('link -> routes.Sent.orderDetails(send.getId)), BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentDetails") -> null)),format.raw("""
    """),format.raw("""
    """),_display_(paymentForm match {case p if p != null && (p.getBackedType == classOf[SepaPaymentForm] || p.getBackedType == classOf[TaxOfficePaymentForm] || p.getBackedType == classOf[PostbarPaymentForm] || p.getBackedType == classOf[DtazvPaymentForm]) => {_display_(Seq[Any](format.raw("""
        """),_display_(navbar('id -> "sentpaymentdetails_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(
            BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.export"),
            "fa fa-file-export",
            'link -> controllers.routes.Sent.exportSend(send.getId), 'id -> "sent_payment_details_export_button")),format.raw("""
        """)))}),format.raw("""
    """)))}
      // The export button appears only when the form is non-null and backed by SepaPaymentForm,
      // TaxOfficePaymentForm, PostbarPaymentForm or DtazvPaymentForm. For every other case this
      // branch yields null, which Twirl displays as nothing.
      case _ => {null}
    }),format.raw("""

    """),_display_(defining({_display_(Seq[Any](format.raw("""
        """),_display_(if(paymentForm != null && paymentForm.getBackedType != null) {_display_(Seq[Any](format.raw("""
            """),_display_(paymentForm.getBackedType match {
        // Each case compares the backed type with an exact class equality test, so a subclass of
        // one of these forms matches none of the cases. After the match, the cast narrows the
        // wildcard Form to the concrete type the sub-template expects.
        case t if t == classOf[PostbarPaymentForm] => views.html.payments.postbarpayment(paymentForm.asInstanceOf[Form[PostbarPaymentForm]], false, false, PaymentContextType.SENT_PAYMENT, false)
        case t if t == classOf[TaxOfficePaymentForm] => views.html.payments.taxofficepayment(paymentForm.asInstanceOf[Form[TaxOfficePaymentForm]], false, false, PaymentContextType.SENT_PAYMENT, false)
        case t if t == classOf[AustrianForeignPaymentForm] => views.html.payments.austrianforeignpayment(paymentForm.asInstanceOf[Form[AustrianForeignPaymentForm]], false, false, PaymentContextType.SENT_PAYMENT, false)
        case t if t == classOf[SepaPaymentForm] => views.html.payments.sepapayment(paymentForm.asInstanceOf[Form[SepaPaymentForm]], false, false, PaymentContextType.SENT_PAYMENT, false)
        // The DTAZV and MT101 templates are called with named arguments and no fifth argument,
        // unlike the four positional calls above.
        case t if t == classOf[DtazvPaymentForm] => views.html.payments.dtazvpayment(paymentForm.asInstanceOf[Form[DtazvPaymentForm]], editable = false, isNew = false, context = PaymentContextType.SENT_PAYMENT)
        case t if t == classOf[Mt101PaymentForm] => views.html.payments.mt101payment(paymentForm.asInstanceOf[Form[Mt101PaymentForm]], editable = false, isNew = false, context = PaymentContextType.SENT_PAYMENT)
        // hvtpayment receives only the form, with no editable, isNew or context flags.
        case t if t == classOf[HvtPaymentForm] => hvtpayment(paymentForm.asInstanceOf[Form[HvtPaymentForm]])
        // Unmatched form types render empty HTML. The page then shows only the pager, if any, and
        // the back button.
        case _ => Html("")
    }),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(free() {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="alert alert-warning">"""),_display_(BankingApiMessages.getString(messages.lang().locale, "SepaDetailsPrinter.salaryPaymentHint")),format.raw("""</div>
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}) {(paymentForm: Html) => _display_(Seq[Any](format.raw("""
        """),_display_(if(pageCount > 1) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                <ul class="list-group">
                    <li class="list-group-item">
                        <nav class="pull-right-not-xs">
                            <ul class="pagination bl-pagination">
                                <li class="page-item """),_display_(if(pageNumber == 0) {_display_(Seq[Any](format.raw("""disabled""")))} else {null}),format.raw("""">
                                    <a class="page-link" href=""""),_display_(routes.Sent.paymentDetails(send.getId, pageNumber - 1)),format.raw("""" aria-label="Previous">
                                        <span aria-hidden="true">&laquo;</span>
                                    </a>
                                </li>
                                """),_display_(navigationPages(pageCount, pageNumber).map { i =>_display_(Seq[Any](format.raw("""
                                    """),_display_(if( i == -1 ) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""<li class="page-item disabled"><a class="page-link">&hellip;</a></li>
                                    """)))} else {_display_(Seq[Any](format.raw("""
                                        """),_display_(if( i == pageNumber ) {_display_(Seq[Any](format.raw("""
                                            """),format.raw("""<li class="page-item active">
                                                <a class="page-link">"""),_display_({i + 1}),format.raw(""" """),format.raw("""<span class="sr-only">(current)</span></a>
                                            </li>
                                        """)))} else {_display_(Seq[Any](format.raw("""
                                            """),format.raw("""<li class="page-item">
                                                <a class="page-link" href=""""),_display_(routes.Sent.paymentDetails(send.getId, i)),format.raw("""">
                                                """),_display_({i + 1}),format.raw("""
                                                """),format.raw("""</a>
                                            </li>
                                        """)))}),format.raw("""
                                    """)))}),format.raw("""
                                """)))}),format.raw("""
                                """),format.raw("""<li class="page-item """),_display_(if (pageNumber == pageCount - 1) {_display_(Seq[Any](format.raw(""" """),format.raw("""disabled """)))} else {null}),format.raw("""">
                                    <a class="page-link" href=""""),_display_(routes.Sent.paymentDetails(send.getId, pageNumber + 1)),format.raw("""" aria-label="Next">
                                        <span aria-hidden="true">&raquo;</span>
                                    </a>

                                </li>
                            </ul>
                        </nav>
                    </li>
                    <li class="list-group-item">"""),_display_(paymentForm),format.raw("""</li>
                </ul>
            </div>
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(paymentForm),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),format.raw("""<a href=""""),_display_(routes.Sent.orderDetails(send.getId)),format.raw("""" class="btn btn-secondary" role="button">
        """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.back")),format.raw("""
        """),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // render takes the request and Messages as ordinary parameters, as the Template6 render
  // signature requires, and forwards them to apply's implicit list.
  def render(send:Send,paymentForm:Form[_ <: PaymentForm],pageNumber:Integer,pageCount:Integer,request:Request,messages:Messages): play.twirl.api.Html = apply(send,paymentForm,pageNumber,pageCount)(request,messages)

  // f exposes apply as a curried function: the four page arguments first, then the request and
  // Messages.
  def f:((Send,Form[_ <: PaymentForm],Integer,Integer) => (Request,Messages) => play.twirl.api.Html) = (send,paymentForm,pageNumber,pageCount) => (request,messages) => apply(send,paymentForm,pageNumber,pageCount)(request,messages)

  // ref returns this singleton typed as itself, so callers can refer to the template object
  // directly.
  def ref: this.type = this

}
