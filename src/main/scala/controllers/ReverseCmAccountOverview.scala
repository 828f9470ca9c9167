/*
 * Builds Play `Call` values, each an HTTP method plus URL, for the account overview routes under
 * "cm". Every URL is the current prefix, then a slash only if the prefix lacks one, then a fixed
 * path. Some methods add query parameters, and they leave out any parameter that equals its
 * default value.
 */
package controllers {

  import play.api.mvc.{Call, QueryStringBindable}

  /**
   * `_prefix` is by-name, so it is evaluated again on each call and every URL reflects the
   * prefix's value at that moment.
   */
  class ReverseCmAccountOverview(_prefix: => String) {

    def _defaultPrefix: String = {
      // A prefix of "/app" gives "/app/cm" from `index()`, while a prefix of "/" gives "/cm" and
      // avoids a double slash.
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def runExports(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm/runexports")
    }
  
    def moveToFolderPost(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm/movetofolder")
    }
  
    def index_filter(active:Boolean): Call = {
      // Both branches target "cm_filter" with no query string: false yields a GET and true yields
      // a POST.
      if (!active) {
        // route context carrying the fixed "active" parameter, forced but not passed on
        implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", false))); _rrc
        Call("GET", _prefix + { _defaultPrefix } + "cm_filter")
      } else {
        implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", true))); _rrc
        Call("POST", _prefix + { _defaultPrefix } + "cm_filter")
      }
    }
  
    def index_newFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm_newfolder")
    }
  
    def print(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm/print")
    }
  
    def importStatementsForm(): Call = {
      // This path is shared with `importStatements`, which POSTs to it, while this method GETs it.
      Call("GET", _prefix + { _defaultPrefix } + "cm/importstatments")
    }
  
    def index_deleteFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm_deletefolder")
    }
  
    def index_sort(sort:Int = -1, ascending:Boolean = true): Call = {
      // The defaults -1 and true are dropped, so `index_sort()` gives ".../cm_sort" and
      // `index_sort(3, false)` gives ".../cm_sort?sort=3&ascending=false".
      Call("GET", _prefix + { _defaultPrefix } + "cm_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def exportAccounts(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm/export")
    }
  
    def index_folder(folderId:Int): Call = {
      // `folderId` is never optional, so it always appears in the query string.
      Call("GET", _prefix + { _defaultPrefix } + "cm_folder" + play.core.routing.queryString(List(Some(implicitly[QueryStringBindable[Int]].unbind("folderId", folderId)))))
    }
  
    def printOverview(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm/print_overview")
    }
  
    def index_pageSize(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      // `index_pageSize(2)` gives ".../cm_pagesize?pageNumber=2" because a `pageSize` of 200 is
      // omitted, and `index_pageSize()` adds no parameters.
      Call("GET", _prefix + { _defaultPrefix } + "cm_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def index_renameFolder(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm_renamefolder")
    }
  
    def delete(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm/delete")
    }
  
    def exportStatements(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm/exportsingle")
    }
  
    def index(): Call = {
      Call("GET", _prefix + { _defaultPrefix } + "cm")
    }
  
    def importStatements(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm/importstatments")
    }
  
    def getBalanceSums(selectedAccountIds:String): Call = {
      // `selectedAccountIds` is always sent as one String parameter, unbound as it is given.
      Call("GET", _prefix + { _defaultPrefix } + "cm/balance_sums" + play.core.routing.queryString(List(Some(implicitly[QueryStringBindable[String]].unbind("selectedAccountIds", selectedAccountIds)))))
    }
  
    def markStatementsAsRead(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm/markasread")
    }
  
    def exportOverview(): Call = {
      Call("POST", _prefix + { _defaultPrefix } + "cm/export_overview")
    }
  
  }

}
