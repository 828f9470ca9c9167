/*
 * Builds Play Call values (HTTP method plus URL) for the application's routes. Each method joins
 * the by-name prefix, the separator from _defaultPrefix and a fixed path. Methods with parameters
 * add a query string built by queryString from QueryStringBindable unbind results. Because _prefix
 * is by-name, it is evaluated again on every use.
 */
package controllers

import play.api.mvc.{QueryStringBindable, Call}
import play.core.routing.{ReverseRouteContext, queryString}

/**
 * This class accepts parameters injected by Play's router which may be used to generate reverse URLs.
 *
 */
class ReverseApplication(_prefix: => String) {

  /**
   * Makes sure exactly one slash joins prefix and path: "/" gives "" and "/bookbalance", while
   * "/app" gives "/" and "/app/bookbalance".
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }


  def index(): Call = {
    Call("GET", _prefix)
  }

  def handleAccountTableBookingBalance(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "bookbalance")
  }

  def setTableColumns(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "sorting/setTableColumns")
  }

  def disableVopHint(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "disableVopHint")
  }

  def addSumsWithCurrencyDecimals(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "find/addSumsWithCur")
  }

  def multiplyDecimals(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "find/multiplyDecimals")
  }

  def addDecimals(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "find/addDecimals")
  }

  def registerUserNotification(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "register_user_notification")
  }

  def usersWithPage(pageNumber: Int = 0, pageSize: Int = 200): Call = {
    // Each Option is one parameter, and queryString keeps only the defined ones. Values equal to
    // their defaults become None. With prefix "/", usersWithPage(2) gives "/page?pageNumber=2",
    // and usersWithPage() gives "/page".
    Call("GET", _prefix + { _defaultPrefix } + "page" + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
  }

  def usersSort(sort:Int = -1, ascending:Boolean = true): Call = {
    // sort -1 and ascending true are omitted, so usersSort(3, false) gives
    // "sort?sort=3&ascending=false".
    Call("GET", _prefix + { _defaultPrefix } + "sort" + queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
  }

  def fetchDesOverview(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "index/fetch_desoverview")
  }

  def usersFilter(filterActive: Boolean): Call = {
    
    (filterActive: @unchecked) match {
      case (filterActive) if filterActive == false =>
        lazy val _rrc = new ReverseRouteContext(Map(("filterActive", false))); _rrc
        Call("GET", _prefix + { _defaultPrefix } + "index_filter")
      case (filterActive) if filterActive == true =>
        lazy val _rrc = new ReverseRouteContext(Map(("filterActive", true))); _rrc
        Call("POST", _prefix + { _defaultPrefix } + "index_filter")
    }
    
  }
                        

  def qrCode(toEncode: String): Call = {
    // toEncode has no default, so it is always sent, URL-encoded by the String binder.
    Call("GET", _prefix + { _defaultPrefix } + "appsync/qr" + queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("toEncode", toEncode)))))
  }

  def handleAccountTableValueBalance(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "valueBalance")
  }

  def accountsWithPage(pageNumber: java.lang.Integer, pageSize: java.lang.Integer, valueBalances: Boolean): Call = {
    // The boxed pageNumber and pageSize are always emitted, and valueBalances is added only when
    // true.
    Call("GET", _prefix + { _defaultPrefix } + "bookbalance/page" + queryString(List(Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[QueryStringBindable[java.lang.Integer]].unbind("pageSize", pageSize)), if(valueBalances == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)))))
  }

  def accountsWithSort(valueBalances:Boolean, sort:Int = -1, ascending:Boolean = true): Call = {
    // valueBalances has no default but is still dropped when false. Parameters keep the order
    // valueBalances, sort, ascending.
    Call("GET", _prefix + { _defaultPrefix } + "bookbalance/sort" + queryString(List(if(valueBalances == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("valueBalances", valueBalances)), if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
  }

}
