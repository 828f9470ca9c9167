/*
 * Builds the HTML body of a modal that shows one foreign payment. It has a card for the
 * originator, a card for the counterparty, and a closing table with the reference, date, amount,
 * purpose and optional SEPA details. Every label is looked up in BankingApiMessages with the
 * locale taken from the passed Messages. The payment's isCredit flag picks the card headings, the
 * date label and the CSS class on the amount cell. Rows for address lines, country, bank name,
 * payment category, purpose code, service level and charge bearer appear only when their value is
 * non-null and non-empty; render and f both lead to the same apply.
 */
package views.html.payments

import de.garvovio.format.sepa.SEPAServiceLevel
import de.garvovio.format.sepa.SEPAPurposeCode
import de.garvovio.format.sepa.SEPAPaymentCategory
import de.garvovio.format.sepa.SEPAFeeType

import de.garvovio.banking.api.BankingApiMessages

import models.payments.AustrianForeignPaymentHandler
import models.payments.PaymentUtils

/**
 * Template3 fixes the three inputs in the order handler, request, messages. HtmlFormat makes every
 * String passed through _display_ HTML-escaped, while format.raw text and Html values are emitted
 * as they are. Payment fields such as names, address lines and the purpose are therefore escaped,
 * and only the fixed markup and amountClass go out unescaped.
 */
object austrianforeignpaymentmodalcontent extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[AustrianForeignPaymentHandler,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import play.mvc.Http.Request
  import play.i18n.Messages
  import play.twirl.api.Html
  import play.twirl.api.TwirlFeatureImports._
  import play.core.j.PlayMagicForJava._
  import views.html.date
  import views.html.paymentamount

  /*(payment: AustrianForeignPaymentHandler, request: Request, messages: Messages)*/
  def apply/*1.2*/(payment: AustrianForeignPaymentHandler, request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The outer _display_ turns the whole block into one Appendable. amountClass is declared first
    // so that it is in scope when the sequence below reaches the amount cell.
    _display_ {
      {

/**
 * amountClass is a def, so it is evaluated at each use, and it is used only once, inside the
 * opening td of the amount row. Its result is spliced straight after "<td ", so it has to be a
 * complete attribute or nothing. A credit payment yields <td class="negativeAmount">, and any
 * other payment yields <td > with only a trailing space.
 */
def /*34.2*/amountClass/*34.13*/ = {{
  // The same isCredit test drives three other choices further down. For a credit, the first card
  // is headed with the originator label, the second with the recipient label, and the date row is
  // labelled execution date. Otherwise the first card takes its label key from the branding's
  // originatorLabelForSEPADebit, the second is headed payer, and the date row says payment date.
  if (payment.isCredit()) {
    // The attribute is wrapped in Html rather than given as a String because a String would be
    // escaped, which would turn the quotes into entities. The browser would then not read it as a
    // class attribute.
    Html("""class="negativeAmount"""")  
  } else {
    // An empty Html keeps the result type the same in both branches and adds no characters to the
    // tag.
    Html("")
  }
}};


Seq[Any](format.raw/*1.41*/("""
"""),format.raw/*5.1*/("""

"""),format.raw/*22.2*/("""<div class="card mb-3">
    <div class="card-header">
        <h5 class="card-title">"""),_display_(/*24.33*/if(payment.isCredit())/*24.55*/ {_display_(Seq[Any](format.raw/*24.57*/("""
            """),_display_(/*25.14*/BankingApiMessages/*25.33*/.getString(messages.lang().locale, "GeneralMessages.originator")),format.raw/*25.103*/("""
        """)))}/*26.11*/else/*26.16*/{_display_(Seq[Any](format.raw/*26.17*/("""
            """),_display_(/*27.14*/BankingApiMessages/*27.33*/.getString(messages.lang().locale, views.Utils.getBranding().originatorLabelForSEPADebit())),format.raw/*27.130*/("""
        """)))}),format.raw/*28.10*/("""</h5>
    </div>
    <div class="card-body">
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(/*33.26*/BankingApiMessages/*33.45*/.getString(messages.lang().locale, "GeneralMessages.name")),format.raw/*33.109*/("""</td>
                    <td>"""),_display_(/*34.26*/payment/*34.33*/.getOriginator()),format.raw/*34.48*/("""</td>
                </tr>
                """),_display_(/*36.18*/defining(payment.getPayment().getOriginatorAddressData())/*36.75*/ { originatorAddressData =>_display_(Seq[Any](format.raw/*36.101*/("""
                    """),_display_(/*37.22*/if(originatorAddressData != null && originatorAddressData.getAddressLines() != null)/*37.106*/ {_display_(Seq[Any](format.raw/*37.108*/("""
                        """),_display_(/*38.26*/for((addressLine, i) <- originatorAddressData.getAddressLines().zipWithIndex) yield /*38.103*/ {_display_(Seq[Any](format.raw/*38.105*/("""
                            """),_display_(/*39.30*/if(addressLine.nonEmpty)/*39.79*/ {_display_(Seq[Any](format.raw/*39.81*/("""
                                """),format.raw/*40.33*/("""<tr>
                                    <td>"""),_display_(/*41.42*/if(i == 0)/*41.52*/ {_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.address"))}/*41.125*/else/*41.130*/{_display_(Seq[Any](format.raw/*41.131*/("""&nbsp;""")))}),format.raw/*41.138*/("""</td>
                                    <td>"""),_display_(/*42.42*/addressLine),format.raw/*42.53*/("""</td>
                                </tr>
                            """)))}/*44.31*/else/*44.36*/{null}),format.raw/*44.52*/("""
                        """)))}),format.raw/*45.26*/("""
                    """)))}/*46.23*/else/*46.28*/{null}),format.raw/*46.44*/("""
                    """),_display_(/*47.22*/if(originatorAddressData != null && originatorAddressData.getCountry() != null && originatorAddressData.getCountry().nonEmpty)/*47.154*/ {_display_(Seq[Any](format.raw/*47.156*/("""
                        """),format.raw/*48.25*/("""<tr>
                            <td>"""),_display_(/*49.34*/BankingApiMessages/*49.53*/.getString(messages.lang().locale, "GeneralMessages.country")),format.raw/*49.121*/("""</td>
                            <td>"""),_display_(/*50.34*/PaymentUtils/*50.46*/.getCountry(messages.lang().locale, originatorAddressData.getCountry())),format.raw/*50.120*/("""</td>
                        </tr>
                    """)))}/*52.23*/else/*52.28*/{null}),format.raw/*52.44*/("""
                """)))}),format.raw/*53.18*/("""
                """),format.raw/*54.17*/("""<tr>
                    <td>"""),_display_(/*55.26*/BankingApiMessages/*55.45*/.getString(messages.lang().locale, "GeneralMessages.iban")),format.raw/*55.110*/("""</td>
                    <td>"""),_display_(/*56.26*/payment/*56.33*/.getOriginatorAccount()),format.raw/*56.56*/("""</td>
                </tr>
                <tr>
                    <td>"""),_display_(/*59.26*/BankingApiMessages/*59.45*/.getString(messages.lang().locale, "GeneralMessages.bic")),format.raw/*59.108*/("""</td>
                    <td>"""),_display_(/*60.26*/payment/*60.33*/.getPayment.getOriginatorBic()),format.raw/*60.63*/("""</td>
                </tr>
            </tbody>
        </table>
    </div>
</div>

<div class="card mb-3">
    <div class="card-header">
        <h5 class="card-title">"""),_display_(/*69.33*/if(payment.isCredit())/*69.55*/ {_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.recipient"))}/*71.11*/else/*71.16*/{_display_(Seq[Any](format.raw/*71.17*/("""
            """),_display_(/*72.14*/BankingApiMessages/*72.33*/.getString(messages.lang().locale, "GeneralMessages.payer")),format.raw/*72.99*/("""
        """)))}),format.raw/*73.10*/("""</h5>
    </div>
    <div class="card-body">
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(/*78.26*/BankingApiMessages/*78.45*/.getString(messages.lang().locale, "GeneralMessages.name")),format.raw/*78.109*/("""</td>
                    <td>"""),_display_(/*79.26*/payment/*79.33*/.getRecipient()),format.raw/*79.48*/("""</td>
                </tr>
                """),_display_(/*81.18*/defining(payment.getPayment.getRecipientAddressData())/*81.72*/ { recipientAddressData =>_display_(Seq[Any](format.raw/*81.98*/("""
                    """),_display_(/*82.22*/if(recipientAddressData != null && recipientAddressData.getAddressLines() != null)/*82.102*/ {_display_(Seq[Any](format.raw/*82.104*/("""
                        """),_display_(/*83.26*/for((addressLine, i) <- recipientAddressData.getAddressLines().zipWithIndex) yield /*83.101*/ {_display_(Seq[Any](format.raw/*83.103*/("""
                            """),_display_(/*84.30*/if(addressLine.nonEmpty)/*84.79*/ {_display_(Seq[Any](format.raw/*84.81*/("""
                                """),format.raw/*85.33*/("""<tr>
                                    <td>"""),_display_(/*86.42*/if(i == 0)/*86.52*/ {_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.address"))}/*86.125*/else/*86.130*/{_display_(Seq[Any](format.raw/*86.131*/("""&nbsp;""")))}),format.raw/*86.138*/("""</td>
                                    <td>"""),_display_(/*87.42*/addressLine),format.raw/*87.53*/("""</td>
                                </tr>
                            """)))}/*89.31*/else/*89.36*/{null}),format.raw/*89.52*/("""
                        """)))}),format.raw/*90.26*/("""
                    """)))}/*91.23*/else/*91.28*/{null}),format.raw/*91.44*/("""
                    """),_display_(/*92.22*/if(recipientAddressData != null && recipientAddressData.getCountry() != null && recipientAddressData.getCountry().nonEmpty)/*92.150*/ {_display_(Seq[Any](format.raw/*92.152*/("""
                        """),format.raw/*93.25*/("""<tr>
                            <td>"""),_display_(/*94.34*/BankingApiMessages/*94.53*/.getString(messages.lang().locale, "GeneralMessages.country")),format.raw/*94.121*/("""</td>
                            <td>"""),_display_(/*95.34*/PaymentUtils/*95.46*/.getCountry(messages.lang().locale, recipientAddressData.getCountry())),format.raw/*95.118*/("""</td>
                        </tr>
                    """)))}/*97.23*/else/*97.28*/{null}),format.raw/*97.44*/("""
                """)))}),format.raw/*98.18*/("""
                """),format.raw/*99.17*/("""<tr>
                    <td>"""),_display_(/*100.26*/BankingApiMessages/*100.45*/.getString(messages.lang().locale, "GeneralMessages.iban")),format.raw/*100.110*/("""</td>
                    <td>"""),_display_(/*101.26*/payment/*101.33*/.getRecipientAccount()),format.raw/*101.55*/("""</td>
                </tr>
                <tr>
                    <td>"""),_display_(/*104.26*/BankingApiMessages/*104.45*/.getString(messages.lang().locale, "GeneralMessages.bic")),format.raw/*104.108*/("""</td>
                    <td>"""),_display_(/*105.26*/payment/*105.33*/.getRecipientBankcode()),format.raw/*105.56*/("""</td>
                </tr>
                """),_display_(/*107.18*/defining(payment.getPayment.getRecipientBankName())/*107.69*/ { recipientBankName =>_display_(Seq[Any](format.raw/*107.92*/("""
                    """),_display_(/*108.22*/if(recipientBankName != null && recipientBankName.nonEmpty)/*108.83*/ {_display_(Seq[Any](format.raw/*108.85*/("""
                        """),format.raw/*109.25*/("""<tr>
                            <td>"""),_display_(/*110.34*/BankingApiMessages/*110.53*/.getString(messages.lang().locale, "GeneralMessages.bank")),format.raw/*110.118*/("""</td>
                            <td>"""),_display_(/*111.34*/recipientBankName),format.raw/*111.50*/("""</td>
                        </tr>
                    """)))}/*113.23*/else/*113.28*/{null}),format.raw/*113.44*/("""
                """)))}),format.raw/*114.18*/("""
            """),format.raw/*115.13*/("""</tbody>
        </table>
    </div>
</div>

<table class="table table-condensed borderless description-table">
    <tbody>
        <tr>
            <td>"""),_display_(/*123.18*/BankingApiMessages/*123.37*/.getString(messages.lang().locale, "GeneralMessages.endToEndReference")),format.raw/*123.114*/("""</td>
            <td>"""),_display_(/*124.18*/payment/*124.25*/.getReference()),format.raw/*124.40*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*127.18*/if(payment.isCredit())/*127.40*/ {_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.executionDate"))}/*129.15*/else/*129.20*/{_display_(Seq[Any](format.raw/*129.21*/("""
                """),_display_(/*130.18*/BankingApiMessages/*130.37*/.getString(messages.lang().locale, "GeneralMessages.paymentDate")),format.raw/*130.108*/("""
            """)))}),format.raw/*131.14*/("""</td>
            <td>"""),_display_(/*132.18*/date(payment.getExecutionDate(), messages)),format.raw/*132.60*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*135.18*/BankingApiMessages/*135.37*/.getString(messages.lang().locale, "GeneralMessages.amount")),format.raw/*135.103*/("""</td>
            <td """),_display_(/*136.17*/amountClass),format.raw/*136.28*/(""">"""),_display_(/*136.30*/paymentamount(payment, request, messages)),format.raw/*136.71*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*139.18*/BankingApiMessages/*139.37*/.getString(messages.lang().locale, "GeneralMessages.purpose")),format.raw/*139.105*/("""</td>
            <td>"""),_display_(/*140.18*/payment/*140.25*/.getPurpose()),format.raw/*140.38*/("""</td>
        </tr>
        """),_display_(/*142.10*/if(payment.getPayment.getPaymentCategory() != null && payment.getPayment.getPaymentCategory().nonEmpty)/*142.114*/ {_display_(Seq[Any](format.raw/*142.116*/("""
            """),format.raw/*143.13*/("""<tr>
                <td>"""),_display_(/*144.22*/BankingApiMessages/*144.41*/.getString(messages.lang().locale, "GeneralMessages.paymentCategory")),format.raw/*144.116*/("""</td>
                <td>"""),_display_(/*145.22*/SEPAPaymentCategory/*145.41*/.getDescription(payment.getPayment.getPaymentCategory(), messages.lang().locale)),format.raw/*145.125*/("""</td>
            </tr>
        """)))}else/*147.18*/{null}),format.raw/*147.34*/("""
        """),_display_(/*148.10*/if(payment.getPayment.getPurposeCode() != null && payment.getPayment.getPurposeCode().nonEmpty)/*148.108*/ {_display_(Seq[Any](format.raw/*148.110*/("""
            """),format.raw/*149.13*/("""<tr>
                <td>"""),_display_(/*150.22*/BankingApiMessages/*150.41*/.getString(messages.lang().locale, "GeneralMessages.paymentMethod")),format.raw/*150.114*/("""</td>
                <td>"""),_display_(/*151.22*/SEPAPurposeCode/*151.37*/.getDescription(payment.getPayment.getPurposeCode(), messages.lang().locale)),format.raw/*151.116*/("""</td>
            </tr>
        """)))}else/*153.18*/{null}),format.raw/*153.34*/("""
        """),_display_(/*154.10*/if(payment.getPayment.getServiceLevel() != null && payment.getPayment.getServiceLevel().nonEmpty)/*154.110*/ {_display_(Seq[Any](format.raw/*154.112*/("""
            """),format.raw/*155.13*/("""<tr>
                <td>"""),_display_(/*156.22*/BankingApiMessages/*156.41*/.getString(messages.lang().locale, "GeneralMessages.serviceLevel")),format.raw/*156.113*/("""</td>
                <td>"""),_display_(/*157.22*/SEPAServiceLevel/*157.38*/.getLongDescription(payment.getPayment.getServiceLevel(), messages.lang().locale)),format.raw/*157.122*/("""</td>
            </tr>
        """)))}else/*159.18*/{null}),format.raw/*159.34*/("""
        """),_display_(/*160.10*/if(payment.getPayment.getChargeBearer() != null && payment.getPayment.getChargeBearer().nonEmpty)/*160.110*/ {_display_(Seq[Any](format.raw/*160.112*/("""
            """),format.raw/*161.13*/("""<tr>
                <td>"""),_display_(/*162.22*/BankingApiMessages/*162.41*/.getString(messages.lang().locale, "GeneralMessages.feeType")),format.raw/*162.109*/("""</td>
                <td>"""),_display_(/*163.22*/SEPAFeeType/*163.33*/.getDescription(payment.getPayment.getChargeBearer(), messages.lang().locale)),format.raw/*163.112*/("""</td>
            </tr>
        """)))}else/*165.18*/{null}),format.raw/*165.34*/("""
        """),format.raw/*166.9*/("""<tr>
            <td>"""),_display_(/*167.18*/BankingApiMessages/*167.37*/.getString(messages.lang().locale, "GeneralMessages.singleBooking")),format.raw/*167.111*/("""
                """),format.raw/*168.17*/("""<span class="fa fa-circle-info" title=""""),_display_(/*168.56*/BankingApiMessages/*168.75*/.getString(messages.lang().locale, "GeneralMessages.displayAsSingleBooking")),format.raw/*168.157*/("""" aria-hidden="true"></span>
            </td>
            <td>
            """),_display_(/*171.14*/BankingApiMessages/*171.33*/.getString(messages.lang().locale, if(payment.getPayment().displayAsSingleBooking()) "GeneralMessages.yes" else "GeneralMessages.no")),format.raw/*171.174*/("""
            """),format.raw/*172.13*/("""</td>
        </tr>
    </tbody>
</table>
"""))
      }
    }
  }

  // render has the same parameter order as apply and only forwards to it. It is the entry point
  // that the Template3 interface declares.
  def render(payment:AustrianForeignPaymentHandler,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(payment,request,messages)

  // f is a curried form of the same call: the handler is bound first, and the request and messages
  // are supplied later. For example, f(p)(req, msgs) renders exactly what apply(p, req, msgs)
  // renders.
  def f:((AustrianForeignPaymentHandler) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (payment) => (request,messages) => apply(payment,request,messages)

  // ref returns this singleton typed as itself, so callers can hold the template object as a
  // value.
  def ref: this.type = this

}
