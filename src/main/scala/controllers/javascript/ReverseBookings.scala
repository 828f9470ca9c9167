/*
 * Builds, for each booking action, a JavaScriptReverseRoute that pairs the action's name with the
 * source of a browser-side function. That function turns its call arguments into an HTTP method
 * and URL and hands them to _wA. Each Scala method assembles that source at call time from several
 * pieces: the by-name _prefix, the slash chosen by _defaultPrefix, a fixed path, and the inlined
 * unbinder code of each parameter's query or path binder. Every function that takes parameters
 * builds its query string through _qS from a list in which a null argument becomes a null entry
 * rather than a key=value pair. Only bookings picks among several URL shapes; the rest map to one
 * path each.
 */
package controllers.javascript {
  import play.api.routing.JavaScriptReverseRoute

  // JavaScript reverse routes for the Bookings controller actions.
  class ReverseBookings(_prefix: => String) {

    /**
     * Returns the separator placed between _prefix and each route path: empty when the prefix
     * already ends in a slash, otherwise "/". With prefix "/" this gives "" and a URL like
     * "/cm/bookings"; with "/app" it gives "/" and "/app/cm/bookings". Because _prefix is by-name,
     * it is read again each time a route's source is built, so a changed prefix shows up in routes
     * built afterwards.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * The client function POSTs to cm/bookings_filterForm. id is written to the query without a
     * null test, so it must be supplied; year, stmt, page, folder, filterActive and selectedIds
     * are each guarded and dropped when null. The if (true) guard is constant, so the POST is the
     * only result. filterActive goes through the Boolean binder and selectedIds through the String
     * one.
     */
    def bookings_filterForm: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.bookings_filterForm",
      """
        function(id0,year1,stmt2,page3,folder4,filterActive5,selectedIds6) {
        
          if (true) {
            return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings_filterForm" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("id", id0), (year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (stmt2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmt", stmt2)), (page3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("page", page3)), (folder4 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("folder", folder4)), (filterActive5 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("filterActive", filterActive5)), (selectedIds6 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds6))])})
          }
        
        }
      """
    )
  
    /**
     * GET to cm/bookings_sort with id required and every other argument optional. sort is unbound
     * with the Int binder rather than the Integer binder used for the identifiers. For example, id
     * 4, sort 2 and ascending true with the rest null yields a query holding only id, sort and
     * ascending.
     */
    def bookings_sort: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.bookings_sort",
      """
        function(id0,year1,stmt2,page3,folder4,sort5,ascending6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings_sort" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("id", id0), (year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (stmt2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmt", stmt2)), (page3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("page", page3)), (folder4 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("folder", folder4)), (sort5 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("sort", sort5)), (ascending6 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("ascending", ascending6))])})
        }
      """
    )
  
    /**
     * POSTs to cm/bookings_printall. All seven parameters, printDtiOnly through bookingId, pass a
     * null test, so a call with no arguments still yields a URL; each undefined argument equals
     * null under == and becomes a null entry. The query keys here are accountId, statementId,
     * pageId and folderId, not the short id, stmt and page names used by the listing routes.
     */
    def printAllBookings: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.printAllBookings",
      """
        function(printDtiOnly0,accountId1,year2,statementId3,pageId4,folderId5,bookingId6) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings_printall" + _qS([(printDtiOnly0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Boolean]].javascriptUnbind + """)("printDtiOnly", printDtiOnly0)), (accountId1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accountId", accountId1)), (year2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year2)), (statementId3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("statementId", statementId3)), (pageId4 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageId", pageId4)), (folderId5 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("folderId", folderId5)), (bookingId6 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("bookingId", bookingId6))])})
        }
      """
    )
  
    /**
     * GET to cm/bookings_deletestmt. accId and stmtId are unbound without a null test and are
     * therefore required; only year may be null, and then it drops out. For example, (7, null, 12)
     * gives cm/bookings_deletestmt with accId 7 and stmtId 12 in the query.
     */
    def deleteStatement: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.deleteStatement",
      """
        function(accId0,year1,stmtId2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings_deletestmt" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accId", accId0), (year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmtId", stmtId2)])})
        }
      """
    )
  
    /**
     * GET to cm/bookings_printpage. accId, stmtId and pageId are required and year is optional. It
     * shares its argument layout and null rules with deletePage, so the two differ only in path.
     */
    def printPage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.printPage",
      """
        function(accId0,year1,stmtId2,pageId3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings_printpage" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accId", accId0), (year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmtId", stmtId2), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageId", pageId3)])})
        }
      """
    )
  
    /**
     * Takes no arguments and builds no query string: the POST goes to the bare cm/bookings_print
     * path, so nothing about which bookings to print is carried in the URL.
     */
    def printBookings: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.printBookings",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings_print"})
        }
      """
    )
  
    /**
     * GET to cm/bookings_deletepage with the same four parameters and null rules as printPage:
     * accId, stmtId and pageId are always present, and year is dropped when null.
     */
    def deletePage: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.deletePage",
      """
        function(accId0,year1,stmtId2,pageId3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings_deletepage" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accId", accId0), (year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmtId", stmtId2), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageId", pageId3)])})
        }
      """
    )
  
    /**
     * POSTs to cm/dti_export. accId, stmtId and bookingId are all optional, and unlike most routes
     * here no year is taken.
     */
    def exportDtiBookings: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.exportDtiBookings",
      """
        function(accId0,stmtId1,bookingId2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/dti_export" + _qS([(accId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accId", accId0)), (stmtId1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmtId", stmtId1)), (bookingId2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("bookingId", bookingId2))])})
        }
      """
    )
  
    /**
     * Picks among five URL shapes by testing arguments in order; the first true test wins, and
     * that order keeps a null out of path segments. JavaScript == makes undefined count as null.
     * Traces: id -1 with stmt, page and folder null gives cm/bookings; id -1 with folder 7 gives
     * cm/bookings/f/7; id 5 alone gives cm/bookings/5; id 5 with stmt 3 gives cm/bookings/5/3;
     * adding page 2 gives cm/bookings/5/3/2. A non-null folder with id other than -1, or with stmt
     * or page set, matches no test and returns undefined. year and selectedIds always go in the
     * query.
     */
    def bookings: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.bookings",
      """
        function(id0,year1,stmt2,page3,folder4,selectedIds5) {
        
          if (id0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(-1) + """ && stmt2 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """ && page3 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """ && folder4 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings" + _qS([(year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (selectedIds5 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds5))])})
          }
        
          if (id0 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(-1) + """ && stmt2 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """ && page3 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings/f/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("folder", folder4)) + _qS([(year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (selectedIds5 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds5))])})
          }
        
          if (stmt2 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """ && page3 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """ && folder4 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + _qS([(year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (selectedIds5 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds5))])})
          }
        
          if (page3 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """ && folder4 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("stmt", stmt2)) + _qS([(year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (selectedIds5 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds5))])})
          }
        
          if (folder4 == """ + implicitly[play.api.mvc.JavascriptLiteral[Integer]].to(null) + """) {
            return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("id", id0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("stmt", stmt2)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Integer]].javascriptUnbind + """)("page", page3)) + _qS([(year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (selectedIds5 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[String]].javascriptUnbind + """)("selectedIds", selectedIds5))])})
          }
        
        }
      """
    )
  
    /**
     * POSTs to cm/bookings_export with all five parameters optional, so any subset of account,
     * year, statement, page and folder can be sent; the keys use the Id-suffixed names rather than
     * the short ones of the listing routes.
     */
    def exportBookings: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.exportBookings",
      """
        function(accId0,year1,stmtId2,pageId3,folderId4) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings_export" + _qS([(accId0 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accId", accId0)), (year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (stmtId2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmtId", stmtId2)), (pageId3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageId", pageId3)), (folderId4 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("folderId", folderId4))])})
        }
      """
    )
  
    /**
     * GET to cm/bookings_printstmt with the same argument rules as deleteStatement: accId and
     * stmtId are required and year is optional.
     */
    def printStatement: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.printStatement",
      """
        function(accId0,year1,stmtId2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings_printstmt" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("accId", accId0), (year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmtId", stmtId2)])})
        }
      """
    )
  
    /**
     * GET to cm/bookings_pagesize carrying the current view (id required; year, stmt, page and
     * folder optional) plus pageNumber and pageSize, both optional. pageSize uses the Int binder
     * while pageNumber uses Integer. For example, id 5 and pageSize 50 with the rest null yields a
     * query of just id and pageSize.
     */
    def bookings_pageSize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.Bookings.bookings_pageSize",
      """
        function(id0,year1,stmt2,page3,folder4,pageNumber5,pageSize6) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "cm/bookings_pagesize" + _qS([(""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("id", id0), (year1 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("year", year1)), (stmt2 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("stmt", stmt2)), (page3 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("page", page3)), (folder4 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("folder", folder4)), (pageNumber5 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Integer]].javascriptUnbind + """)("pageNumber", pageNumber5)), (pageSize6 == null ? null : (""" + implicitly[play.api.mvc.QueryStringBindable[Int]].javascriptUnbind + """)("pageSize", pageSize6))])})
        }
      """
    )
  
  }

}
