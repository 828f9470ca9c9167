/*
 * Renders the statement-details view for one account statement as two HTML tables. The first table
 * shows the account, the statement or advice number, the creation date, the references, the
 * balances, and the booking counts and sums. The second table, with id credit_debit_table, holds
 * the credit and debit figures. Wherever a CmPage is passed in, its values win over the
 * CmStatement's own values, so one page of a multi-page statement can be shown. The currency,
 * account, legal number and statement kind always come from the statement. Other templates, such
 * as stmtdetailsbalancegroup, amount, date and dateTime, render the nested pieces.
 */
package views.html.cm

import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.CmPage
import de.garvovio.banking.database.vo.CmStatement
import models.cm.CmUtils
import play.api.i18n.Messages
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports.defining
import views.Utils
import views.html.amount
import views.html.date
import views.html.dateTime

/**
 * Singleton Twirl template taking five parameters: statement, page, debit-sign flag, request and
 * Java messages. It produces HtmlFormat output. Callers may reach it through apply, render or f,
 * and all three lead to the same body. stmt must be non-null, because its account is read before
 * any null check. cmPage may be null, and then every page-dependent value falls back to the
 * statement. A Java Boolean is used for usePositiveDebits; it is only forwarded to
 * stmtdetailscreditanddebittable and never tested here.
 */
object bookingviewstatmenttableverylarge extends play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[CmStatement,CmPage,java.lang.Boolean,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the whole fragment in one pass, in this order: account row, number row, date and
   * reference1 row, reference2 or legal-number row, balance group, count row, total row, then the
   * second table. The number row emits two empty cells when the statement is neither a statement
   * nor an advice. Otherwise its label is the electronic number for a statement with a legal
   * number, the statement number for a statement without one, or the advice number. The value cell
   * gets a "/ n" suffix: n comes from cmPage if one is given, or from stmt's page number when stmt
   * has no pages and that number is non-null.
   */
  def apply/*1.2*/(stmt: CmStatement, cmPage: CmPage, usePositiveDebits: java.lang.Boolean)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Wraps the sequence of raw strings and nested fragments into one HtmlFormat value. Dynamic
    // values go through _display_, so they are escaped. The colour class is the one exception: it
    // is wrapped in Html on purpose, so that it is written out without escaping.
    _display_ {
      {import de.garvovio.banking.database.vo.Account


      // In the date row, the label comes from CmUtils.stmtCreationDate. A null label drops both
      // cells. If the label equals the localized CREATION_DATE text, only the date is shown; any
      // other label shows date and time. In the next row, the cells are left out only when the
      // legal number is null and reference2 gives a null label for both cmPage (when present) and
      // stmt. Even then, the empty tr tags are still written. Without a legal number, the row
      // always ends with two empty cells. The booking count is credits plus debits, for example 3
      // + 5 = 8. The total sum uses CmUtils.getCreditandDebitSum and is always formatted with
      // stmt's currency.
      Seq[Any](format.raw/*9.1*/("""
"""),format.raw/*12.1*/("""<table class="table table-condensed borderless bl-description-table-very-large">
    <tbody>
        <tr>
            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.account")),format.raw/*15.65*/("""</td>
            <td>"""),_display_(Account.getCmDisplayName(stmt.getAccount)),format.raw/*16.59*/("""</td>
            """),_display_(if(!stmt.isStatement&&(!stmt.isAdvice))/*17.38*/ {_display_(Seq[Any](format.raw/*17.40*/("""
                """),format.raw/*18.17*/("""<td></td>
                <td></td>
            """)))}else/*20.19*/{_display_(Seq[Any](format.raw/*20.21*/("""
                """),format.raw/*21.17*/("""<td>
                """),_display_(if(stmt.isStatement())/*22.34*/ {_display_(Seq[Any](format.raw/*22.36*/("""
                    """),_display_(if(stmt.getLegalNumber!=null)/*23.40*/{_display_(Seq[Any](format.raw/*23.41*/("""
                        """),_display_(Messages("bookings.stmtdetails.electronicNumber")),format.raw/*24.87*/("""
                    """)))}else/*25.23*/{_display_(Seq[Any](format.raw/*25.25*/("""
                        """),_display_(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.statementNumber")),format.raw/*26.121*/("""
                    """)))}),format.raw/*27.22*/("""
                """)))}else/*28.19*/{_display_(Seq[Any](format.raw/*28.21*/("""
                    """),_display_(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.adviceNumber")),format.raw/*29.113*/("""
                """)))}),format.raw/*30.18*/("""
                """),format.raw/*31.17*/("""</td>
                <td>"""),_display_(stmt.getStatementNumber),format.raw/*32.22*/(""" """),_display_(if(cmPage!=null)/*32.53*/ {_display_(Seq[Any](format.raw/*32.55*/("""
                    """),format.raw/*33.21*/("""/ """),_display_(cmPage.getPageNumber)))}else/*34.19*/{_display_(Seq[Any](format.raw/*34.21*/("""
                    """),_display_(if(!stmt.isHasPages&&stmt.getPageNumber!=null)/*35.46*/ {_display_(Seq[Any](format.raw/*35.48*/("""/ """),_display_(stmt.getPageNumber)))} else null),format.raw/*35.85*/("""
                """)))}),format.raw/*36.18*/("""</td>
            """)))}),format.raw/*37.14*/("""
        """),format.raw/*38.9*/("""</tr>

        <tr>
        """),_display_(/*41.10*/defining(if(cmPage!= null)cmPage.getCreationDate else stmt.getCreationDate)/*41.84*/ { creationDate =>_display_(Seq[Any](format.raw/*41.101*/("""
            """),_display_(/*42.14*/defining(CmUtils.stmtCreationDate(stmt, creationDate, messages.lang.toLocale))/*42.93*/ { dateLabel =>_display_(Seq[Any](format.raw/*42.109*/("""
                """),_display_(if(dateLabel!=null)/*43.34*/ {_display_(Seq[Any](format.raw/*43.36*/("""
                    """),format.raw/*44.21*/("""<td>"""),_display_(dateLabel),format.raw/*44.32*/("""</td>
                    <td>
                    """),_display_(if(de.garvovio.banking.api.GeneralMessages.getInstance(messages.lang.toLocale).CREATION_DATE.equals(dateLabel))/*46.126*/ {_display_(Seq[Any](format.raw/*46.128*/("""
                        """),_display_(date(creationDate)),format.raw/*47.37*/("""
                    """)))}else/*48.23*/{_display_(Seq[Any](format.raw/*48.25*/("""
                        """),_display_(dateTime(creationDate)),format.raw/*49.36*/("""
                    """)))}),format.raw/*50.22*/("""
                    """),format.raw/*51.21*/("""</td>
                """)))} else null),format.raw/*52.18*/("""
            """)))}),format.raw/*53.14*/("""
            """),_display_(defining(if(cmPage!= null)cmPage.getReference1 else stmt.getReference1)/*54.100*/ { ref1 =>_display_(Seq[Any](format.raw/*54.111*/("""
                """),_display_(defining(CmUtils.stmtReferenceNumbers(true, stmt, ref1, messages))/*55.97*/ { refLabel =>_display_(Seq[Any](format.raw/*55.111*/("""
                    """),_display_(if(refLabel!=null)/*56.37*/ {_display_(Seq[Any](format.raw/*56.39*/("""
                        """),format.raw/*57.25*/("""<td>"""),_display_(refLabel),format.raw/*57.36*/("""</td>
                        <td>"""),_display_(ref1),format.raw/*58.30*/("""</td>
                    """)))}else/*59.23*/{_display_(Seq[Any](format.raw/*59.25*/("""
                        """),format.raw/*60.25*/("""<td></td>
                        <td></td>
                    """)))}),format.raw/*62.22*/("""
                """)))}),format.raw/*63.18*/("""
            """)))}),format.raw/*64.14*/("""
        """),format.raw/*65.9*/("""</tr>
        <tr>
            """),_display_(if((stmt.getLegalNumber==null)&&((cmPage == null || CmUtils.stmtReferenceNumbers(false, stmt, cmPage.getReference2, messages) == null) && ( stmt == null ||CmUtils.stmtReferenceNumbers(false, stmt, stmt.getReference2, messages) == null)))/*67.286*/ {null}else/*68.19*/{_display_(Seq[Any](format.raw/*68.21*/("""
                """),_display_(if(stmt.getLegalNumber!=null)/*69.37*/ {_display_(Seq[Any](format.raw/*69.39*/("""
                    """),format.raw/*70.21*/("""<td>"""),_display_(Messages("bookings.stmtdetails.legalNumber")),format.raw/*70.83*/("""</td>
                    <td>"""),_display_(stmt.getLegalNumber),format.raw/*71.26*/("""</td>
                    """),_display_(defining(if (cmPage!=null) cmPage.getReference2 else stmt.getReference2) { ref2 =>_display_(Seq[Any](format.raw/*72.117*/("""
                        """),_display_(defining(CmUtils.stmtReferenceNumbers(false, stmt, ref2, messages))/*73.105*/ { refLabel =>_display_(Seq[Any](format.raw/*73.119*/("""
                            """),_display_(if(refLabel!=null)/*74.41*/ {_display_(Seq[Any](format.raw/*74.43*/("""
                                """),format.raw/*75.33*/("""<td>"""),_display_(refLabel),format.raw/*75.44*/("""</td>
                                <td>"""),_display_(ref2),format.raw/*76.38*/("""</td>
                            """)))} else null),format.raw/*77.30*/("""
                        """)))}),format.raw/*78.26*/("""
                    """)))}),format.raw("""
                """)))}else/*79.19*/{_display_(Seq[Any](format.raw/*79.21*/("""
                    """),_display_(defining(if (cmPage!=null) cmPage.getReference2 else stmt.getReference2) { ref2 =>_display_(Seq[Any](format.raw/*80.118*/("""
                        """),_display_(defining(CmUtils.stmtReferenceNumbers(false, stmt, ref2, messages))/*81.105*/ { refLabel =>_display_(Seq[Any](format.raw/*81.119*/("""
                            """),_display_(if(refLabel!=null)/*82.41*/ {_display_(Seq[Any](format.raw/*82.43*/("""
                                """),format.raw/*83.33*/("""<td>"""),_display_(refLabel),format.raw/*83.44*/("""</td>
                                <td>"""),_display_(ref2),format.raw/*84.38*/("""</td>
                            """)))} else null),format.raw/*85.30*/("""
                        """)))}),format.raw/*86.26*/("""
                    """)))}),format.raw/*87.21*/("""
                    """),_display_(if(stmt.getLegalNumber==null)/*88.45*/{_display_(Seq[Any](format.raw/*88.46*/("""
                        """),format.raw/*89.25*/("""<td></td>
                        <td></td>
                    """)))} else null),format.raw/*93.23*/("""
                """)))}),format.raw/*94.18*/("""
            """)))}),format.raw/*95.14*/("""
        """)))}),format.raw("""
        """),format.raw/*96.9*/("""</tr>
        """),_display_(if(cmPage!= null)/*97.23*/{_display_(Seq[Any](format.raw/*97.25*/("""
            """),_display_(stmtdetailsbalancegroup(stmt.getCurrency.toString(),cmPage.getOpeningDate,cmPage.getOpeningBalance,cmPage.getClosingDate,cmPage.getClosingBalance,false)),format.raw/*98.188*/("""
        """)))}else/*99.18*/{_display_(Seq[Any](format.raw/*99.20*/("""
            """),_display_(stmtdetailsbalancegroup(stmt.getCurrency.toString(),stmt.getOpeningDate,stmt.getOpeningBalance,stmt.getClosingDate,stmt.getClosingBalance,false)),format.raw/*99.178*/("""
        """)))}),format.raw/*100.10*/("""

        """),format.raw/*101.9*/("""<tr>
            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.stmt.countCredits")),format.raw/*102.117*/("""</td>
            """),_display_(if(cmPage!=null)/*103.42*/{_display_(Seq[Any](format.raw/*103.44*/("""
                """),format.raw/*104.17*/("""<td>"""),_display_(cmPage.getCountCredit),format.raw/*104.56*/("""</td>
            """)))}else/*105.19*/{_display_(Seq[Any](format.raw/*105.21*/("""
                """),format.raw/*106.17*/("""<td>"""),_display_(stmt.getCountCredit),format.raw/*106.54*/("""</td>
            """)))}),format.raw/*107.14*/("""
            """),format.raw/*108.13*/("""<td>"""),_display_(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.stmt.countDebits")),format.raw/*108.116*/("""</td>
            """),_display_(if(cmPage!=null)/*109.42*/{_display_(Seq[Any](format.raw/*109.44*/("""
                """),format.raw/*110.17*/("""<td>"""),_display_(cmPage.getCountDebit),format.raw/*110.55*/("""</td>
            """)))}else/*111.19*/{_display_(Seq[Any](format.raw/*111.21*/("""
                """),format.raw/*112.17*/("""<td>"""),_display_(stmt.getCountDebit),format.raw/*112.53*/("""</td>
            """)))}),format.raw/*113.14*/("""
        """),format.raw/*114.9*/("""</tr>

        <tr >
            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.countBookings")),format.raw/*117.95*/("""</td>
            """),_display_(if(cmPage!=null)/*118.42*/{_display_(Seq[Any](format.raw/*118.44*/("""
                """),format.raw/*119.17*/("""<td>"""),_display_(cmPage.getCountCredit+cmPage.getCountDebit),format.raw/*119.76*/("""</td>
            """)))}else/*120.19*/{_display_(Seq[Any](format.raw/*120.21*/("""
                """),format.raw/*121.17*/("""<td>"""),_display_(stmt.getCountCredit+stmt.getCountDebit),format.raw/*121.73*/("""</td>
            """)))}),format.raw/*122.14*/("""
            """),format.raw/*123.13*/("""<td>"""),_display_(BankingApiMessages.getString(messages.lang.locale,"GeneralMessages.sumBookings")),format.raw/*123.100*/("""</td>
            """),_display_(if(cmPage!=null)/*124.42*/{_display_(Seq[Any](format.raw/*124.44*/("""
                """),_display_(defining(CmUtils.getCreditandDebitSum(cmPage.getCountCredit,cmPage.getCountDebit,cmPage.getSumCredit,cmPage.getSumDebit)) {totalSum =>_display_(Seq[Any](format.raw/*125.160*/("""
                    """),format.raw/*126.21*/("""<td class=""""),_display_(Html(Utils.amountColor(totalSum))),format.raw/*126.75*/("""">
                    """),_display_(amount(totalSum,stmt.getCurrency.toString())),format.raw/*127.88*/("""
                    """),format.raw/*128.21*/("""</td>
                """)))}),format.raw/*129.18*/("""
            """)))}else/*130.19*/{_display_(Seq[Any](format.raw/*130.21*/("""
                """),_display_(defining(CmUtils.getCreditandDebitSum(stmt.getCountCredit,stmt.getCountDebit,stmt.getSumCredit,stmt.getSumDebit)) {totalSum =>_display_(Seq[Any](format.raw/*131.158*/("""
                    """),format.raw/*132.21*/("""<td class=""""),_display_(Html(Utils.amountColor(totalSum))),format.raw/*132.75*/("""">
                    """),_display_(amount(totalSum,stmt.getCurrency.toString())),format.raw/*133.88*/("""
                    """),format.raw/*134.21*/("""</td>
                """)))}),format.raw/*135.18*/("""
            """)))}),format.raw/*136.14*/("""
        """),format.raw/*137.9*/("""</tr>

    </tbody>
</table>
<table class="table table-condensed borderless bl-description-table-very-large" id="credit_debit_table">
    <tbody>
    """),_display_(if(cmPage!=null)/*143.19*/ {_display_(Seq[Any](format.raw/*143.21*/("""
        """),_display_(stmtdetailscreditanddebittable(stmt.getCurrency.toString(),cmPage.getCountCredit,cmPage.getSumCredit,cmPage.getMaxCredit,cmPage.getMinCredit,cmPage.getCountDebit,cmPage.getSumDebit,cmPage.getMaxDebit,cmPage.getMinDebit,usePositiveDebits,true)),format.raw/*144.448*/("""
    """)))}else/*145.15*/{_display_(Seq[Any](format.raw/*145.17*/("""
        """),_display_(stmtdetailscreditanddebittable(stmt.getCurrency.toString(),stmt.getCountCredit,stmt.getSumCredit,stmt.getMaxCredit,stmt.getMinCredit,stmt.getCountDebit,stmt.getSumDebit,stmt.getMaxDebit,stmt.getMinDebit,usePositiveDebits,true)),format.raw/*146.408*/("""
    """)))}),format.raw/*147.6*/("""
    """),format.raw/*148.5*/("""</tbody>
</table>
"""))}
    }
  }

  /**
   * Positional entry point required by Template5. It takes the request and messages as ordinary
   * arguments and passes them as the implicit list of apply. The output is therefore the same as
   * calling apply with the same five values. This is the form that Java controllers, which cannot
   * supply Scala implicits, can call directly.
   */
  def render(stmt:CmStatement,cmPage:CmPage,usePositiveDebits:java.lang.Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(stmt,cmPage,usePositiveDebits)(request,messages)

  /**
   * Curried function form of the template. The first call fixes statement, page and flag, and
   * returns a function that waits for request and messages. Nothing is rendered until that second
   * call. For example, f(stmt, null, true) gives a function; applying it to a request and messages
   * renders the statement with no page, exactly like apply(stmt, null, true).
   */
  def f:((CmStatement,CmPage,java.lang.Boolean) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (stmt,cmPage,usePositiveDebits) => (request,messages) => apply(stmt,cmPage,usePositiveDebits)(request,messages)

  /**
   * Returns this singleton typed as its own object type, so callers can pass the template itself
   * around as a value.
   */
  def ref: this.type = this

}
