/*
 * Renders a compact HTML table that describes one bank statement or advice, optionally narrowed to
 * a single page of it. The table lists the account display name, the statement or advice number,
 * the legal number, a creation-date row and two reference rows, then balance and credit/debit
 * summaries drawn by the stmtdetailsbalancegroup and stmtdetailscreditdebitgroup templates.
 * Whenever cmPage is non-null, its dates, references, balances and counts replace the statement's
 * own values. Row labels come from CmUtils, and a null label drops its row. The render and f
 * members both delegate to apply.
 */
package views.html.cm

import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.api.GeneralMessages
import de.garvovio.banking.database.vo._
import play.api.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._
import models.cm.CmUtils
import views.html.{date, dateTime}

/**
 * The Twirl base class with HtmlFormat escapes each dynamic value passed to _display_ unless it is
 * already Html. Template5 fixes the five inputs: statement, page, debit-sign flag, request and
 * messages.
 */
object bookingviewstatmenttablesmall extends play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[CmStatement,CmPage,java.lang.Boolean,Request,play.i18n.Messages,play.twirl.api.Html] {

/**
 * A null cmPage means the whole statement is shown. Otherwise page-level values are used, but
 * currency, account and numbers still come from stmt. usePositiveDebits is passed unchanged to the
 * credit/debit group.
 */
def apply(stmt: CmStatement, cmPage: CmPage, usePositiveDebits: java.lang.Boolean)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.Html = {
    // The number label is chosen in three ways. A statement with a legal number uses the
    // electronic-number message, a statement without one uses the statement-number text, and an
    // advice uses the advice-number text. The number row appears only when the item is a statement
    // or an advice.
    _display_ {
        {


// The number cell is the statement number plus a page suffix. The suffix is the cmPage page number
// when a page is given. Without a page it is the statement's own page number, but only if the
// statement has no pages and that number is non-null; for example, statement 12 with page number 3
// reads "12 / 3". The creation date uses the same page-over-statement choice. If its label equals
// the localized CREATION_DATE text, the date is shown through the date template, and any other
// label shows it through dateTime. The reference rows call stmtReferenceNumbers with true for the
// first reference and false for the second. The empty row before the balance group only adds
// vertical spacing.
Seq[Any](format.raw("""
"""),format.raw("""<table class="table table-condensed borderless bl-description-table-small">
    <tbody>
        <tr>
            <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account")),format.raw("""</td>
            <td>"""),_display_(Account.getCmDisplayName(stmt.getAccount)),format.raw("""</td>
        </tr>
        """),_display_(if(stmt.isStatement || stmt.isAdvice) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<tr>
                <td>
                """),_display_(if(stmt.isStatement) {_display_(Seq[Any](format.raw("""
                    """),_display_(if(stmt.getLegalNumber != null) {_display_(Seq[Any](format.raw("""
                        """),_display_(Messages("bookings.stmtdetails.electronicNumber")),format.raw("""
                    """)))} else {_display_(Seq[Any](format.raw("""
                        """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.statementNumber")),format.raw("""
                    """)))}),format.raw("""
                """)))} else {_display_(Seq[Any](format.raw("""
                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.adviceNumber")),format.raw("""
                """)))}),format.raw("""
                """),format.raw("""</td>
                <td>"""),_display_(stmt.getStatementNumber),format.raw(""" """),_display_(if(cmPage != null) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""/ """),_display_(cmPage.getPageNumber)))} else {_display_(Seq[Any](format.raw("""
                    """),_display_(if(!stmt.isHasPages() && stmt.getPageNumber != null) {_display_(Seq[Any](format.raw("""/ """),_display_(stmt.getPageNumber)))}),format.raw("""
                """)))}),format.raw("""</td>
            </tr>
        """)))}),format.raw("""
        """),_display_(if(stmt.getLegalNumber != null) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<tr>
                <td>"""),_display_(Messages("bookings.stmtdetails.legalNumber")),format.raw("""</td>
                <td>"""),_display_(stmt.getLegalNumber),format.raw("""</td>
            </tr>
        """)))}),format.raw("""
        """),_display_(defining(if (cmPage != null) { cmPage.getCreationDate() } else { stmt.getCreationDate() } ) { creationDate =>_display_(Seq[Any](format.raw("""
            """),_display_(defining(CmUtils.stmtCreationDate(stmt, creationDate, messages.lang.toLocale)) { creationDateLabel =>_display_(Seq[Any](format.raw("""
                """),_display_(if(creationDateLabel != null) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<tr>
                        <td>"""),_display_(creationDateLabel),format.raw("""</td>
                        <td>
                        """),_display_(if(GeneralMessages.getInstance(messages.lang.toLocale()).CREATION_DATE.equals(creationDateLabel)) {_display_(Seq[Any](format.raw("""
                            """),_display_(date(creationDate)),format.raw("""
                        """)))} else {_display_(Seq[Any](format.raw("""
                            """),_display_(dateTime(creationDate)),format.raw("""
                        """)))}),format.raw("""
                        """),format.raw("""</td>
                    </tr>
                """)))}),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
        """),_display_(defining(if (cmPage != null) { cmPage.getReference1() } else { stmt.getReference1() } ) { reference1 =>_display_(Seq[Any](format.raw("""
            """),_display_(defining(CmUtils.stmtReferenceNumbers(true, stmt, reference1, messages)) { reference1Label =>_display_(Seq[Any](format.raw("""
                """),_display_(if(reference1Label != null) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<tr>
                        <td>"""),_display_(reference1Label),format.raw("""</td>
                        <td>"""),_display_(reference1),format.raw("""</td>
                    </tr>
                """)))}),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
        """),_display_(defining(if (cmPage != null) { cmPage.getReference2() } else { stmt.getReference2() } ) { reference2 =>_display_(Seq[Any](format.raw("""
            """),_display_(defining(CmUtils.stmtReferenceNumbers(false, stmt, reference2, messages)) { reference2Label =>_display_(Seq[Any](format.raw("""
                """),_display_(if(reference2Label != null) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<tr>
                        <td>"""),_display_(reference2Label),format.raw("""</td>
                        <td>"""),_display_(reference2),format.raw("""</td>
                    </tr>
                """)))}),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
        """),format.raw("""<tr><td></td></tr>
        """),_display_(if(cmPage != null) {_display_(Seq[Any](format.raw("""
            """),_display_(stmtdetailsbalancegroup(stmt.getCurrency.toString(), cmPage.getOpeningDate(), cmPage.getOpeningBalance(), cmPage.getClosingDate(), cmPage.getClosingBalance())),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(stmtdetailsbalancegroup(stmt.getCurrency.toString(), stmt.getOpeningDate, stmt.getOpeningBalance, stmt.getClosingDate, stmt.getClosingBalance)),format.raw("""
        """)))}),format.raw("""
        """),_display_(if(cmPage != null) {_display_(Seq[Any](format.raw("""
            """),_display_(stmtdetailscreditdebitgroup(stmt.getCurrency.toString(), cmPage.getCountCredit(), cmPage.getSumCredit(), cmPage.getMaxCredit(), cmPage.getMinCredit(), cmPage.getCountDebit(), cmPage.getSumDebit(), cmPage.getMaxDebit(), cmPage.getMinDebit(), usePositiveDebits)),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(stmtdetailscreditdebitgroup(stmt.getCurrency.toString(), stmt.getCountCredit, stmt.getSumCredit, stmt.getMaxCredit, stmt.getMinCredit, stmt.getCountDebit, stmt.getSumDebit, stmt.getMaxDebit, stmt.getMinDebit, usePositiveDebits)),format.raw("""
        """)))}),format.raw("""
    """),format.raw("""</tbody>
</table>

"""))
      }
    }
  }

  // Takes request and messages as ordinary parameters, for callers using the Template5 interface,
  // and passes them on to apply's implicit list.
  def render(stmt:CmStatement,cmPage:CmPage,usePositiveDebits:java.lang.Boolean,request:Request,messages:play.i18n.Messages): play.twirl.api.Html = apply(stmt,cmPage,usePositiveDebits)(request,messages)

  // Same rendering as apply, but curried as a function value, so the template can be passed around
  // with its two parameter groups applied separately.
  def f:((CmStatement,CmPage,java.lang.Boolean) => (Request,play.i18n.Messages) => play.twirl.api.Html) = (stmt,cmPage,usePositiveDebits) => (request,messages) => apply(stmt,cmPage,usePositiveDebits)(request,messages)

  // Returns this singleton typed as itself, giving access to the template object.
  def ref: this.type = this

}
