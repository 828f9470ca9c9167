/*
 * Builds Play Call values (HTTP method plus URL) for the booking pages and actions under the cm/
 * path, so callers get links without writing URLs by hand. Each route method joins the constructor
 * prefix, a separator from _defaultPrefix and a fixed path, then encodes any arguments with Play's
 * bindables. Optional arguments are compared with their default values and left out of the query
 * string when they are equal, so calls that keep the defaults get shorter URLs. The bookings
 * method instead chooses one of five URL shapes, depending on which arguments are null or -1.
 */
package controllers

import play.api.mvc.{Call, PathBindable, QueryStringBindable}
import play.core.routing.ReverseRouteContext
import play.core.routing.queryString
import play.core.routing.dynamicString

/**
 * _prefix is a by-name parameter, so it is read again on every use: twice per route, once in
 * _defaultPrefix and once in the concatenation. A prefix whose value changes shows up in URLs
 * built afterwards.
 */
class ReverseBookings(_prefix: => String) {

  /**
   * Adds a slash only when the prefix lacks one. With prefix "/app" it gives "/", so the URL is
   * "/app/cm/..."; with "/app/" it gives "", which avoids "//"; with "" it gives "/", so the URL
   * is "/cm/...".
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  
  /**
   * id is always sent. The Integer arguments are sent only when not null, and filterActive only
   * when true. With an empty prefix, bookings_filterForm(3, filterActive = true) gives POST
   * "/cm/bookings_filterForm?id=3&filterActive=true".
   */
  def bookings_filterForm(id:Integer, year:Integer = null, stmt:Integer = null, page:Integer = null, folder:Integer = null, filterActive:Boolean = false, selectedIds:String = null): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/bookings_filterForm" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), if(stmt == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("stmt", stmt)), if(page == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("page", page)), if(folder == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("folder", folder)), if(filterActive == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("filterActive", filterActive)), if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
  }
  

  /**
   * Besides the null checks, sort is left out while it equals -1 and ascending while it is true.
   * So sort = 2, ascending = false adds "&sort=2&ascending=false" after id, and the defaults add
   * nothing.
   */
  def bookings_sort(id:Integer, year:Integer = null, stmt:Integer = null, page:Integer = null, folder:Integer = null, sort:Int = -1, ascending:Boolean = true): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "cm/bookings_sort" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), if(stmt == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("stmt", stmt)), if(page == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("page", page)), if(folder == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("folder", folder)), if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
  }
  

  /**
   * Every argument is optional, so calling it with all defaults gives the bare POST path
   * "cm/bookings_printall" with no query part.
   */
  def printAllBookings(printDtiOnly:Boolean = false, accountId:Integer = null, year:Integer = null, statementId:Integer = null, pageId:Integer = null, folderId:Integer = null, bookingId:Integer = null): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/bookings_printall" + queryString(List(if(printDtiOnly == false) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("printDtiOnly", printDtiOnly)), if(accountId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("accountId", accountId)), if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), if(statementId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("statementId", statementId)), if(pageId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageId", pageId)), if(folderId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("folderId", folderId)), if(bookingId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("bookingId", bookingId)))))
  }
  

  /**
   * accId and stmtId are always sent; only year may be omitted. Because year sits between them, a
   * caller that skips year must name the last argument, as in deleteStatement(1, stmtId = 4).
   */
  def deleteStatement(accId:Integer, year:Integer = null, stmtId:Integer): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "cm/bookings_deletestmt" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("accId", accId)), if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), Some(implicitly[QueryStringBindable[Integer]].unbind("stmtId", stmtId)))))
  }
  

  /**
   * Same shape as deletePage but a different path: accId, stmtId and pageId are always sent, and
   * year only when not null.
   */
  def printPage(accId:Integer, year:Integer = null, stmtId:Integer, pageId:Integer): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "cm/bookings_printpage" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("accId", accId)), if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), Some(implicitly[QueryStringBindable[Integer]].unbind("stmtId", stmtId)), Some(implicitly[QueryStringBindable[Integer]].unbind("pageId", pageId)))))
  }
  

  /**
   * Takes no arguments, so the Call is a fixed POST to "cm/bookings_print".
   */
  def printBookings(): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/bookings_print")
  }
  

  /**
   * Builds a GET URL, like printPage. The request's effect depends on the handler bound to
   * "cm/bookings_deletepage", not on this method.
   */
  def deletePage(accId:Integer, year:Integer = null, stmtId:Integer, pageId:Integer): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "cm/bookings_deletepage" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("accId", accId)), if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), Some(implicitly[QueryStringBindable[Integer]].unbind("stmtId", stmtId)), Some(implicitly[QueryStringBindable[Integer]].unbind("pageId", pageId)))))
  }
  

  /**
   * All three identifiers are optional and are sent in this order only when not null.
   */
  def exportDtiBookings(accId:Integer = null, stmtId:Integer = null, bookingId:Integer = null): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/dti_export" + queryString(List(if(accId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("accId", accId)), if(stmtId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("stmtId", stmtId)), if(bookingId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("bookingId", bookingId)))))
  }
  

  // Chooses the route whose fixed parameters match the given values
  def bookings(id:Integer, year:Integer = null, stmt:Integer, page:Integer, folder:Integer, selectedIds:String = null): Call = {
    (id, year, stmt, page, folder, selectedIds) match {
  
    // The guards overlap, so order matters: this case's conditions also satisfy the next two, and
    // the most specific shape must be tried first. Example: id = -1 with stmt, page and folder all
    // null gives "cm/bookings" with only year and selectedIds in the query.
    case (id, year, stmt, page, folder, selectedIds)  if id == -1 && stmt == null && page == null && folder == null =>
      // Puts the fixed parameter values of the chosen route into an implicit context for the rest
      // of this case. The trailing _rrc expression forces the lazy val to be created.
      implicit lazy val _rrc = new ReverseRouteContext(Map(("id", -1), ("stmt", null), ("page", null), ("folder", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings" + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
  
    // Reached when id is -1 and stmt and page are null but folder is set. Example: folder = 9
    // gives "cm/bookings/f/9".
    case (id, year, stmt, page, folder, selectedIds)  if id == -1 && stmt == null && page == null =>
      implicit lazy val _rrc = new ReverseRouteContext(Map(("id", -1), ("stmt", null), ("page", null))); _rrc
      // folder goes into the path through PathBindable, and dynamicString escapes it as a path
      // segment rather than as a query value.
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/f/" + dynamicString(implicitly[PathBindable[Integer]].unbind("folder", folder)) + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
  
    // id here is never -1: an id of -1 with stmt and page null is always caught by one of the two
    // cases above. Example: id = 5 gives "cm/bookings/5".
    case (id, year, stmt, page, folder, selectedIds)  if stmt == null && page == null && folder == null =>
      implicit lazy val _rrc = new ReverseRouteContext(Map(("stmt", null), ("page", null), ("folder", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
  
    // stmt is non-null here, otherwise the previous case would have matched. Example: id = 5, stmt
    // = 7 gives "cm/bookings/5/7".
    case (id, year, stmt, page, folder, selectedIds)  if page == null && folder == null =>
      implicit lazy val _rrc = new ReverseRouteContext(Map(("page", null), ("folder", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/" + dynamicString(implicitly[PathBindable[Integer]].unbind("stmt", stmt)) + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
  
    // page is non-null here, so all three of id, stmt and page are path segments. Example: id = 5,
    // stmt = 7, page = 2 gives "cm/bookings/5/7/2". year and selectedIds stay in the query string
    // in every case.
    case (id, year, stmt, page, folder, selectedIds)  if folder == null =>
      implicit lazy val _rrc = new ReverseRouteContext(Map(("folder", null))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "cm/bookings/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/" + dynamicString(implicitly[PathBindable[Integer]].unbind("stmt", stmt)) + "/" + dynamicString(implicitly[PathBindable[Integer]].unbind("page", page)) + queryString(List(if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), if(selectedIds == null) None else Some(implicitly[QueryStringBindable[String]].unbind("selectedIds", selectedIds)))))
  
  }
}

  /**
   * Every filter is optional and sent only when not null; with all defaults the POST goes to bare
   * "cm/bookings_export".
   */
  def exportBookings(accId:Integer = null, year:Integer = null, stmtId:Integer = null, pageId:Integer = null, folderId:Integer = null): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "cm/bookings_export" + queryString(List(if(accId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("accId", accId)), if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), if(stmtId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("stmtId", stmtId)), if(pageId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageId", pageId)), if(folderId == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("folderId", folderId)))))
  }
  

  /**
   * Same argument rules as deleteStatement: accId and stmtId are always sent, and year only when
   * not null.
   */
  def printStatement(accId:Integer, year:Integer = null, stmtId:Integer): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "cm/bookings_printstmt" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("accId", accId)), if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), Some(implicitly[QueryStringBindable[Integer]].unbind("stmtId", stmtId)))))
  }
  

  /**
   * pageNumber is left out when it equals 0 and pageSize when it equals 200, so only non-default
   * paging reaches the URL. Example: id = 3, pageSize = 50 gives
   * "cm/bookings_pagesize?id=3&pageSize=50".
   */
  def bookings_pageSize(id:Integer, year:Integer = null, stmt:Integer = null, page:Integer = null, folder:Integer = null, pageNumber:Integer = 0, pageSize:Int = 200): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "cm/bookings_pagesize" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), if(year == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("year", year)), if(stmt == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("stmt", stmt)), if(page == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("page", page)), if(folder == null) None else Some(implicitly[QueryStringBindable[Integer]].unbind("folder", folder)), if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
  }
  

}
