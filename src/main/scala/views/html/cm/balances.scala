/*
 * Renders one account's balances page as HTML inside the main layout: title, breadcrumbs with an
 * account switcher, an action bar for recalculating value balances and exporting, a balances
 * chart, and a paged, sortable table of balance rows. The row list feeds the table and, under the
 * default sort, the chart. Booking balances are looked up per row by value date in the supplied
 * map. render and f forward their arguments to apply.
 */
package views.html.cm

import controllers.util.SortingHandler
import controllers.Balances
import controllers.Banks
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.Account
import de.garvovio.banking.database.vo.CmBalance
import de.garvovio.util.Currency
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.i18n.{Messages => JMessages}
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.Utils
import views.html.{amount, breadcrumbs, date, main, navbar, navbarbutton, pagingsortingtable, sortingtablerow}

/**
 * Template object taking eight parameters: six page values plus the request and messages, which
 * apply takes implicitly.
 */
object balances extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Account,Currency,java.util.List[Account],java.util.List[CmBalance],java.util.Map[java.sql.Date, java.math.BigDecimal],SortingHandler,Request,JMessages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the page top to bottom. The account's id goes into every link and action, sorting
   * supplies page number, page size, sort column and direction, and currency is printed as text
   * beside each amount.
   */
  def apply(account: Account, currency: Currency, accounts: java.util.List[Account], list : java.util.List[CmBalance], bookingBalanceMap: java.util.Map[java.sql.Date, java.math.BigDecimal], sorting: SortingHandler)(implicit request: Request, messages: JMessages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // With a non-null account the title reads like "Balances - My Account", from the localized
        // title and the account's default display name; otherwise it is the localized title alone.
        def title = if (account != null) Messages("balances.title") + " - " + Account.getDefaultDisplayName(account) else Messages("balances.title")

Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(main(title, Messages("balances.lead"), Menu.Balances, "statements/balances") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs("GeneralMessages.accountOverview" -> Seq('link -> routes.CmAccountOverview.index),
          Account.getDefaultDisplayName(account) -> Seq('dropdownItems -> accounts.map { a =>
            // Each dropdown entry gets its bank icon as Base64 and a link to that account's
            // balances page. The class is "active" only when the entry equals the current account,
            // so the switcher highlights the page being viewed.
            Seq('_label -> Account.getDefaultDisplayName(a), 'image -> Banks.getB64BankIcon(Banks.getBankIcon(a.getBank)), 'link -> routes.Balances.balances(a.getId), 'class -> {if (a.equals(account)) "active"})}.toArray))),format.raw("""

    """),_display_(navbar('id -> "balances_actions_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(Messages("balances.recalculateValueBalances"), "fa fa-redo", 'link -> routes.Balances.recalculateValueBalances(account.getId()))),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.exportOverview"), "fa fa-file-export", 'link -> routes.Balances.createCSVExport(account.getId()))),format.raw("""
    """)))}),format.raw("""

    """),_display_(if (sorting.getSortingColumn == 0) {_display_(Seq[Any](format.raw("""
        """),_display_(balanceschart(account -> list)),format.raw("""
    """)))} else {_display_(Seq[Any](format.raw("""
        """),_display_(balanceschart(account -> Balances.getBalancesForAccount(account, sorting))),format.raw("""
    """)))}),format.raw("""

    """),_display_(pagingsortingtable(routes.Balances.balances_pageSize(account.getId(), sorting.getPageNumber(), sorting.getPageSize), list.size())("balancesTable",
        routes.Balances.balances_sort(account.getId(), sorting.getSortingColumn(), sorting.isSortingAscending), sorting, false)(
          0 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.date"), '_sortAscending -> false),
          1 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.valueBalance"), 'class -> "text-right"),
          2 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.valueBalanceWithAdvice"), 'class -> "text-right"),
          3 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bookingBalance"), 'class -> "text-right", '_noSort -> true)
        ) {_display_(Seq[Any](format.raw("""
        """),_display_(for (b <- list) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("balancesTable", b.getId(), null, false)(sorting)(
                0 -> Seq('_label -> date(b.getVauleDate)),
                1 -> Seq('_label -> amount(b.getValueBalance(), currency.toString()), 'class -> defining(Utils.amountColor(b.getValueBalance)) { color => "text-right " + color }),
                2 -> Seq('_label -> (if (b.getValueBalance.compareTo(b.getValueBalanceWithAdvice) != 0) amount(b.getValueBalanceWithAdvice(), currency.toString()) else ""), 'class -> defining(Utils.amountColor(b.getValueBalanceWithAdvice)) { color => "text-right " + color }),
                3 -> Seq('_label -> amount(bookingBalanceMap.get(b.getVauleDate), currency.toString()), 'class -> defining(Utils.amountColor(bookingBalanceMap.get(b.getVauleDate))) { color => "text-right " + color })
              )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Uncurried entry point: takes request and messages as ordinary arguments and passes them to
  // apply.
  def render(account:Account,currency:Currency,accounts:java.util.List[Account],list:java.util.List[CmBalance],bookingBalanceMap:java.util.Map[java.sql.Date, java.math.BigDecimal],sorting:SortingHandler,request:Request,messages:JMessages): play.twirl.api.HtmlFormat.Appendable = apply(account,currency,accounts,list,bookingBalanceMap,sorting)(request,messages)

  // Curried function form of apply: page values first, then request and messages.
  def f:((Account,Currency,java.util.List[Account],java.util.List[CmBalance],java.util.Map[java.sql.Date, java.math.BigDecimal],SortingHandler) => (Request,JMessages) => play.twirl.api.HtmlFormat.Appendable) = (account,currency,accounts,list,bookingBalanceMap,sorting) => (request,messages) => apply(account,currency,accounts,list,bookingBalanceMap,sorting)(request,messages)

  // Returns this object, typed as its singleton type.
  def ref: this.type = this

}
