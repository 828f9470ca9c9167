/*
 * Renders an HTML table of account balances over a run of consecutive dates, topped by two tabs
 * that switch between value balances and booking balances. apply builds paging and sorting routes
 * that point either at the start page or at the balance-list pages, depending on isStartpage. It
 * then passes a list of column headers to pagingsortingtable and renders one sortingtablerow per
 * data entry inside it. Header and row cells share integer column keys: 0 for the account, 1 for
 * the display name, and 3 upward for one column per date. render and f expose the same apply with
 * every parameter passed explicitly.
 */
package views.html.cm

import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.Account
import de.garvovio.banking.mt940.api.{EclipseFreeHelper, ValueBalancesDataProvider}
import play.api.mvc.Call
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports.defining
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template10}
import views.Utils
import views.html.{amount, bankiconandaccount, date, pagingsortingtable, sortingtablerow}

import java.util.Date

/**
 * The ten type arguments are, in order, the eight template parameters, the request and the
 * messages, with Html as the result, matching render's parameter order.
 */
object balanceliststable extends BaseScalaTemplate[Html,Format[Html]](HtmlFormat) with Template10[Array[ValueBalancesDataProvider#Data],Date,Integer,java.lang.Boolean,java.lang.Boolean,SortingHandler,java.lang.Boolean,java.lang.Boolean,Request,Messages,Html] {

  /**
   * Every entry of data must hold at least dateCount balances, because each row reads
   * d.balances(i) for every i below dateCount. valueBalances chooses which tab is active, and it
   * is also passed to EclipseFreeHelper.getBalance together with balancesWithAdvices to pick the
   * figure shown in each cell. stickyTop defaults to true only here; render and f require it.
   */
  def apply(data: Array[ValueBalancesDataProvider#Data], dateFrom: Date, dateCount: Integer, valueBalances: java.lang.Boolean, balancesWithAdvices: java.lang.Boolean, sorting: SortingHandler, isStartpage: java.lang.Boolean, stickyTop: java.lang.Boolean = true)(implicit request: Request, messages: Messages):Html = {
    // The markup is built as one sequence of raw fragments and escaped values, and it is rendered
    // through _display_ as a single Html result.
    _display_ {
      {

/**
 * Both routes carry valueBalances, so sorting or paging stays on the current tab. The sorting
 * route also carries the current column and direction, and the paging route carries the page
 * number and size. elementsOnPage is two fewer than the number of data entries and never below
 * zero: five entries give 3, and two or fewer give 0.
 */
def sortingRoute: Call = if (isStartpage) controllers.routes.Application.accountsWithSort(valueBalances, sorting.getSortingColumn, sorting.isSortingAscending) else controllers.routes.BalanceLists.balancelists_sort(valueBalances, sorting.getSortingColumn, sorting.isSortingAscending);def pagingRoute: Call = if (isStartpage) controllers.routes.Application.accountsWithPage(sorting.getPageNumber, sorting.getPageSize, valueBalances) else controllers.routes.BalanceLists.balancelists_page(sorting.getPageNumber, sorting.getPageSize, valueBalances);def elementsOnPage: Int = if (data.length > 2) data.length - 2 else 0;

// A tab's link gets the active class from valueBalances, true for the first tab and false for the
// second. Each href leads to the start page's handler when isStartpage is set and to the
// balance-list action otherwise; the second tab passes false there.
Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""<ul class="nav nav-tabs" role="tablist">
        <li class="nav-item" role="presentation">
            <a class="nav-link """),_display_(if(valueBalances){_display_(Seq[Any](format.raw("""active""")))}),format.raw("""" role="tab" """),_display_(if(isStartpage) {_display_(Seq[Any](format.raw("""
                """),format.raw("""href=""""),_display_(controllers.routes.Application.handleAccountTableValueBalance()),format.raw(""""
            """)))} else {_display_(Seq[Any](format.raw("""
                """),format.raw("""href=""""),_display_(controllers.routes.BalanceLists.balancelists()),format.raw(""""""")))}),format.raw(""">
            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueBalances")),format.raw("""
            """),format.raw("""</a>
        </li>
        <li class="nav-item" role="presentation">
            <a class="nav-link """),_display_(if(!valueBalances){_display_(Seq[Any](format.raw("""active""")))}),format.raw("""" role="tab" """),_display_(if(isStartpage) {_display_(Seq[Any](format.raw("""
                """),format.raw("""href=""""),_display_(controllers.routes.Application.handleAccountTableBookingBalance()),format.raw(""""
            """)))} else {_display_(Seq[Any](format.raw("""
                """),format.raw("""href=""""),_display_(controllers.routes.BalanceLists.balancelists(false)),format.raw(""""""")))}),format.raw(""">
            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingBalances")),format.raw("""
            """),format.raw("""</a>
        </li>
    </ul>

    """),_display_(defining((0 until dateCount).map{i =>
        // Each date header's text comes from the date template applied to dateFrom shifted by i
        // through Utils.addToDate, and its key is 3 + i, so dateCount 3 gives keys 3, 4 and 5. The
        // row cells below use the same keys, and their label varies by entry: an entry with an
        // account gets the bank icon, a single sum gets the credit-limit, free-liquidity or total
        // text, a non-empty currency gets the per-currency variant, and anything else gets a null
        // label.
        val dateText = date(Utils.addToDate(dateFrom, i)).toString()
        (3 + i) -> List[(Symbol,String)]('_label -> dateText, 'class -> "text-right")
    }){dateColumns =>_display_(Seq[Any](format.raw("""
    """),_display_(pagingsortingtable(pagingRoute, elementsOnPage)(
            "balancelistsTable",
            sortingRoute,
            sorting,
            false,
            stickyTop)((List[(Int, List[(Symbol,Any)])](
                0 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account")),
                1 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.standardName"), 'class -> "d-none d-lg-table-cell")
            ) ++ dateColumns): _*
        ){_display_(Seq[Any](format.raw("""
            """),_display_(for((d,i) <- data.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
                """),_display_(defining((0 until dateCount).map{i =>
                        (3 + i) -> List[(Symbol,AnyRef)](
                            '_label -> amount(EclipseFreeHelper.getBalance(d.balances(i), valueBalances, balancesWithAdvices), if (d.currency != null) d.currency else d.account.getCurrency()),
                            'class -> ("text-right " + Utils.amountColor(EclipseFreeHelper.getBalance(d.balances(i), valueBalances, balancesWithAdvices)))
                        )
                    }){rowDateColumns =>_display_(Seq[Any](format.raw("""
                    """),_display_(defining(if(d.account != null) bankiconandaccount(d.account, true, true) else if (d.onlyOneSum) (if (d.creditLimit) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sumCreditLimits") else (if (d.freeLiquidity) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.freeLiquiditySum") else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sumTotal"))) else (if (d.currency != null && d.currency.nonEmpty) (if (d.creditLimit) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sumInCurrencyCreditLimit", d.currency) else (if (d.freeLiquidity) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.freeLiquiditySumInCurrency", d.currency) else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sumInCurrency", d.currency))) else null)){accountLabel =>_display_(Seq[Any](format.raw("""
                        """),_display_(sortingtablerow(
                                "balancelistsTable",
                                i,
                                null,
                                false,
                                sorting,
                                List[(Int, List[(Symbol,AnyRef)])](
                                    0 -> List('_label -> accountLabel),
                                    1 -> List('_label -> Account.getCmDisplayName(d.account), 'class -> "d-none d-lg-table-cell")
                                ) ++ rowDateColumns
                            )),format.raw("""
                    """)))}),format.raw("""
                """)))}),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""


"""))
      }
    }
  }

  // Calls apply with request and messages passed explicitly instead of implicitly.
  def render(data:Array[ValueBalancesDataProvider#Data],dateFrom:Date,dateCount:Integer,valueBalances:java.lang.Boolean,balancesWithAdvices:java.lang.Boolean,sorting:SortingHandler,isStartpage:java.lang.Boolean,stickyTop:java.lang.Boolean,request:Request,messages:Messages): Html = apply(data,dateFrom,dateCount,valueBalances,balancesWithAdvices,sorting,isStartpage,stickyTop)(request,messages)

  // Curried in two steps: the eight template parameters first, then the request and messages, and
  // it ends in the same apply call.
  def f:((Array[ValueBalancesDataProvider#Data],Date,Integer,java.lang.Boolean,java.lang.Boolean,SortingHandler,java.lang.Boolean,java.lang.Boolean) => (Request,Messages) => Html) = (data,dateFrom,dateCount,valueBalances,balancesWithAdvices,sorting,isStartpage,stickyTop) => (request,messages) => apply(data,dateFrom,dateCount,valueBalances,balancesWithAdvices,sorting,isStartpage,stickyTop)(request,messages)

  // Returns this object under its singleton type.
  def ref: this.type = this

}
