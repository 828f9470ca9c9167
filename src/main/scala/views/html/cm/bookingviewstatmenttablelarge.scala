/*
 * Renders an HTML detail table for a cash-management statement or advice. When a page object is
 * supplied, creation date, references, balances and turnover figures come from the page; otherwise
 * they come from the statement itself. Labels are looked up by key for the request locale. CmUtils
 * supplies the creation-date and reference labels, and a null label leaves out or blanks the
 * related cells. The balance section and the credit/debit section are delegated to
 * stmtdetailsbalancegroup and stmtdetailscreditanddebittable, and render and f both forward to
 * apply.
 */
package views.html.cm

import _root_.play.twirl.api.TwirlFeatureImports._

import models.cm.CmUtils
import views.html._
import _root_.de.garvovio.banking.api.GeneralMessages
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo._
import play.mvc.Http.Request
import play.i18n.Messages

/**
 * Template object taking five arguments: statement, page, debit-sign flag, request and messages.
 * It holds no fields, so one shared instance serves every call.
 */
object bookingviewstatmenttablelarge extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[CmStatement,CmPage,java.lang.Boolean,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * stmt must be non-null, since account, numbers, legal number and currency are read from it
   * unconditionally, while cmPage may be null. The third row is filled only when the statement has
   * a legal number or a reference-2 label exists for either the page's or the statement's
   * reference 2. With a legal number, the row holds the legal-number pair and then the reference-2
   * pair if its label is non-null; without one, it holds the reference-2 pair and then two empty
   * cells. The reference 2 shown is the page's whenever cmPage is set. usePositiveDebits reaches
   * only the credit/debit table.
   */
  def apply/*1.2*/(stmt: CmStatement, cmPage: CmPage, usePositiveDebits: java.lang.Boolean)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Each dynamic value passes through _display_, which HTML-escapes plain strings under
    // HtmlFormat, while format.raw fragments are emitted unchanged. In the second row, the
    // creation date is formatted as a date only when its label equals the localized CREATION_DATE
    // text, and as a date and time otherwise. A null date label drops both date cells entirely. A
    // null reference-1 label instead yields two empty cells, so that row always ends with a
    // reference pair.
    _display_ {
      {


// First row: account label and display name. For a statement, the number label reads electronic
// number when a legal number exists and statement number otherwise; an advice gets the
// advice-number label, and any other kind gets two empty cells. The number cell appends " / n",
// using the page's number when cmPage is set. Without a page, it uses the statement's page number
// only if the statement has no pages and that number is non-null. For example, statement 12 with
// page 3 shows "12 / 3".
Seq[Any](format.raw/*1.100*/("""
"""),format.raw/*3.1*/("""<table class="table table-condensed borderless bl-description-table-large">
    <tbody>
        <tr>
            <td>"""),_display_(/*6.18*/BankingApiMessages/*6.36*/.getString(messages.lang().locale, "GeneralMessages.account")),format.raw/*6.99*/("""</td>
            <td>"""),_display_(/*7.18*/Account/*7.25*/.getCmDisplayName(stmt.getAccount())),format.raw/*7.61*/("""</td>
            """),_display_(/*8.14*/if(stmt.isStatement() || stmt.isAdvice())/*8.55*/ {_display_(Seq[Any](format.raw/*8.57*/("""
                """),format.raw/*9.17*/("""<td>
                """),_display_(/*10.18*/if(stmt.isStatement())/*10.40*/{_display_(Seq[Any](format.raw/*10.41*/("""
                    """),_display_(/*11.22*/if(stmt.getLegalNumber() != null)/*11.55*/ {_display_(Seq[Any](format.raw/*11.57*/("""
                        """),_display_(/*12.26*/_root_.play.api.i18n.Messages("bookings.stmtdetails.electronicNumber")),format.raw/*12.75*/("""
                    """)))}/*13.23*/else/*13.28*/{_display_(Seq[Any](format.raw/*13.29*/("""
                        """),_display_(/*14.26*/BankingApiMessages/*14.44*/.getString(messages.lang().locale, "GeneralMessages.statementNumber")),format.raw/*14.115*/("""
                    """)))}),format.raw/*15.22*/("""
                """)))}/*16.19*/else/*16.24*/{_display_(Seq[Any](format.raw/*16.25*/("""
                    """),_display_(/*17.22*/BankingApiMessages/*17.40*/.getString(messages.lang().locale, "GeneralMessages.adviceNumber")),format.raw/*17.108*/("""
                """)))}),format.raw/*18.18*/("""
                """),format.raw/*19.17*/("""</td>
                <td>"""),_display_(/*20.22*/stmt/*20.26*/.getStatementNumber()),format.raw/*20.46*/(""" """),_display_(/*20.48*/if(cmPage != null)/*20.66*/ {_display_(Seq[Any](format.raw/*20.68*/("""
                    """),format.raw/*21.21*/("""/ """),_display_(/*21.24*/cmPage/*21.30*/.getPageNumber())))}/*22.19*/else/*22.24*/{_display_(Seq[Any](format.raw/*22.25*/("""
                    """),_display_(/*23.22*/if(!stmt.isHasPages() && stmt.getPageNumber() != null)/*23.76*/ {_display_(Seq[Any](format.raw/*23.78*/("""/ """),_display_(/*23.81*/stmt/*23.85*/.getPageNumber())))}),format.raw/*23.102*/("""
                """)))}),format.raw/*24.18*/("""</td>
            """)))} else {_display_(Seq[Any](format.raw("""
                """),format.raw("""<td></td>
                <td></td>
            """)))}),format.raw/*25.14*/("""
        """),format.raw/*26.9*/("""</tr>

        <tr>
        """),_display_(/*29.10*/defining(if(cmPage != null) cmPage.getCreationDate() else stmt.getCreationDate)/*29.89*/ { creationDate =>_display_(Seq[Any](format.raw/*29.107*/("""
            """),_display_(/*30.14*/defining(CmUtils.stmtCreationDate(stmt, creationDate, messages.lang().toLocale))/*30.94*/ { dateLabel =>_display_(Seq[Any](format.raw/*30.109*/("""
                """),_display_(/*31.18*/if(dateLabel != null)/*31.39*/ {_display_(Seq[Any](format.raw/*31.41*/("""
                    """),format.raw/*32.21*/("""<td>"""),_display_(/*32.26*/dateLabel),format.raw/*32.35*/("""</td>
                    <td>
                    """),_display_(/*34.22*/if(GeneralMessages.getInstance(messages.lang().toLocale).CREATION_DATE.equals(dateLabel))/*34.112*/ {_display_(Seq[Any](format.raw/*34.114*/("""
                        """),_display_(/*35.26*/date(creationDate)),format.raw/*35.44*/("""
                    """)))}/*36.23*/else/*36.28*/{_display_(Seq[Any](format.raw/*36.29*/("""
                        """),_display_(/*37.26*/dateTime(creationDate)),format.raw/*37.48*/("""
                    """)))}),format.raw/*38.22*/("""
                    """),format.raw/*39.21*/("""</td>
                """)))}),format.raw/*40.18*/("""
            """)))}),format.raw/*41.14*/("""
            """),_display_(/*42.14*/defining(if(cmPage != null) cmPage.getReference1() else stmt.getReference1)/*42.88*/ { ref1 =>_display_(Seq[Any](format.raw/*42.98*/("""
                """),_display_(/*43.18*/defining(CmUtils.stmtReferenceNumbers(true, stmt, ref1, messages))/*43.74*/ { refLabel =>_display_(Seq[Any](format.raw/*43.88*/("""
                    """),_display_(/*44.22*/if(refLabel != null)/*44.42*/ {_display_(Seq[Any](format.raw/*44.44*/("""
                        """),format.raw/*45.21*/("""<td>"""),_display_(/*45.26*/refLabel),format.raw/*45.34*/("""</td>
                        <td>"""),_display_(/*46.26*/ref1),format.raw/*46.30*/("""</td>
                    """)))}/*47.19*/else/*47.24*/{_display_(Seq[Any](format.raw/*47.25*/("""
                        """),format.raw/*48.21*/("""<td></td>
                        <td></td>
                    """)))}),format.raw/*50.18*/("""
                """)))}),format.raw/*51.14*/("""
            """)))}),format.raw/*52.10*/("""
        """),format.raw/*53.9*/("""</tr>
        <tr>
            """),_display_(/*55.14*/if(stmt.getLegalNumber() != null ||
                (cmPage != null && CmUtils.stmtReferenceNumbers(false, stmt, cmPage.getReference2(), messages) != null) ||
                (stmt != null && CmUtils.stmtReferenceNumbers(false, stmt, stmt.getReference2(), messages) != null))/*58.109*/ {_display_(Seq[Any](format.raw/*58.111*/("""
                """),_display_(/*59.18*/if(stmt.getLegalNumber() != null)/*59.51*/ {_display_(Seq[Any](format.raw/*59.53*/("""
                    """),format.raw/*60.21*/("""<td>"""),_display_(/*60.26*/_root_.play.api.i18n.Messages("bookings.stmtdetails.legalNumber")),format.raw/*60.70*/("""</td>
                    <td>"""),_display_(/*61.26*/stmt/*61.30*/.getLegalNumber()),format.raw/*61.47*/("""</td>
                    """),_display_(/*62.22*/defining(if(cmPage != null) cmPage.getReference2() else stmt.getReference2)/*62.96*/ { ref2 =>_display_(Seq[Any](format.raw/*62.106*/("""
                        """),_display_(/*63.26*/defining(CmUtils.stmtReferenceNumbers(false, stmt, ref2, messages))/*63.82*/ {refLabel =>_display_(Seq[Any](format.raw/*63.95*/("""
                            """),_display_(if(refLabel != null) {_display_(Seq[Any](format.raw("""
                                """),format.raw/*66.29*/("""<td>"""),_display_(/*66.34*/refLabel),format.raw/*66.42*/("""</td>
                                <td>"""),_display_(/*67.34*/ref2),format.raw/*67.38*/("""</td>
                            """)))}),format.raw("""
                        """)))}),format.raw/*69.30*/("""
                    """)))}),format.raw/*70.22*/("""
                """)))}/*71.19*/else/*71.24*/{_display_(Seq[Any](format.raw/*71.25*/("""
                    """),_display_(/*72.22*/defining(if(cmPage != null) cmPage.getReference2() else stmt.getReference2)/*72.96*/ { ref2 =>_display_(Seq[Any](format.raw/*72.106*/("""
                        """),_display_(/*73.26*/defining(CmUtils.stmtReferenceNumbers(false, stmt, ref2, messages))/*73.82*/ {refLabel =>_display_(Seq[Any](format.raw/*73.95*/("""
                            """),_display_(/*74.30*/if(refLabel != null)/*74.50*/ {_display_(Seq[Any](format.raw/*74.52*/("""
                                """),format.raw/*75.29*/("""<td>"""),_display_(/*75.34*/refLabel),format.raw/*75.42*/("""</td>
                                <td>"""),_display_(/*76.34*/ref2),format.raw/*76.38*/("""</td>
                            """)))}),format.raw/*77.26*/("""
                        """)))}),format.raw/*78.22*/("""
                    """)))}),format.raw/*78.23*/("""
                    """),_display_(/*79.22*/if(stmt.getLegalNumber() == null)/*79.55*/ {_display_(Seq[Any](format.raw/*79.57*/("""
                        """),format.raw/*80.25*/("""<td></td>
                        <td></td>
                    """)))}),format.raw/*82.22*/("""
                """)))}),format.raw/*83.18*/("""
            """)))}),format.raw/*84.14*/("""
        """)))}),format.raw/*84.15*/("""
        """),format.raw/*85.9*/("""</tr>
        """),_display_(/*86.10*/if(cmPage != null)/*86.28*/ {_display_(Seq[Any](format.raw/*86.30*/("""
            """),_display_(/*87.14*/stmtdetailsbalancegroup(stmt.getCurrency.toString(),
                cmPage.getOpeningDate(), cmPage.getOpeningBalance, cmPage.getClosingDate, cmPage.getClosingBalance, colorize = false)),format.raw/*88.135*/("""
        """)))}/*89.11*/else/*89.16*/{_display_(Seq[Any](format.raw/*89.17*/("""
            """),_display_(/*90.14*/stmtdetailsbalancegroup(stmt.getCurrency.toString(),
                stmt.getOpeningDate, stmt.getOpeningBalance, stmt.getClosingDate, stmt.getClosingBalance, colorize = false)),format.raw/*91.123*/("""
        """)))}),format.raw/*92.10*/("""
        """),_display_(/*93.10*/if(cmPage != null)/*93.28*/ {_display_(Seq[Any](format.raw/*93.30*/("""
            """),_display_(/*94.14*/stmtdetailscreditanddebittable(stmt.getCurrency.toString(), cmPage.getCountCredit,
                cmPage.getSumCredit, cmPage.getMaxCredit, cmPage.getMinCredit, cmPage.getCountDebit, cmPage.getSumDebit, cmPage.getMaxDebit,
                cmPage.getMinDebit, usePositiveDebits = usePositiveDebits)),format.raw/*96.76*/("""
        """)))}/*97.11*/else/*97.16*/{_display_(Seq[Any](format.raw/*97.17*/("""
            """),_display_(/*98.14*/stmtdetailscreditanddebittable(stmt.getCurrency.toString(), stmt.getCountCredit,
                stmt.getSumCredit, stmt.getMaxCredit, stmt.getMinCredit, stmt.getCountDebit, stmt.getSumDebit, stmt.getMaxDebit,
                stmt.getMinDebit, usePositiveDebits = usePositiveDebits)),format.raw/*100.73*/("""
        """)))}),format.raw/*101.10*/("""
    """),format.raw/*102.5*/("""</tbody>
</table>


"""))
      }
    }
  }

  // Positional form with the implicit request and messages passed as ordinary arguments; it
  // returns exactly what apply returns for the same values.
  def render(stmt:CmStatement,cmPage:CmPage,usePositiveDebits:java.lang.Boolean,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(stmt,cmPage,usePositiveDebits)(request,messages)

  // Curried function value: it takes the three data arguments first, then request and messages,
  // and finally calls apply. This lets the template be passed where a function is expected.
  def f:((CmStatement,CmPage,java.lang.Boolean) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (stmt,cmPage,usePositiveDebits) => (request,messages) => apply(stmt,cmPage,usePositiveDebits)(request,messages)

  // Returns this same singleton, so callers can hold the template as a value of its own type.
  def ref: this.type = this

}
