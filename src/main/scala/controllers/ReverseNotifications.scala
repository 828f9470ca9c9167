/*
 * Builds Play Call values for the notification routes: listing, paging, sorting, detail views,
 * filtering, file import and deletion. Each method joins the by-name prefix, the separator from
 * _defaultPrefix and a fixed path, then where needed a URL-encoded id segment or a query string of
 * optional parameters. The HTTP method is fixed per route and several are POST, so callers should
 * use the method carried by the returned Call.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable, Call }
import play.core.routing.{ queryString, dynamicString }

package controllers {

  class ReverseNotifications(_prefix: => String) {

    /**
     * Adds "/" only when the prefix does not already end with one; the prefix is re-read on each
     * call because it is by-name.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getDetails(id:Integer): Call = {
      
      // dynamicString URL-encodes the id text so it stays one path segment, e.g. id 42 yields
      // "notifications/details/42".
      Call("GET", _prefix + { _defaultPrefix } + "notifications/details/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def fetch(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/fetch")
    }
  
    def print(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/print/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    /**
     * Defaults are omitted: indexPage() gives "notifications_page" with no query, indexPage(3)
     * gives "notifications_page?pageNumber=3", and pageSize appears only when it is not 200.
     */
    def indexPage(pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications_page" + queryString(List(if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def detailFilter(id:Integer, filter:String): Call = {
      
      // Both parameters are always written; filter is encoded as a query value, so spaces or
      // ampersands in it do not split the URL.
      Call("GET", _prefix + { _defaultPrefix } + "notifications/detailfilt" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), Some(implicitly[QueryStringBindable[String]].unbind("filter", filter)))))
    }
  
    def detailSort(id:Integer, sort:Integer, ascending:Boolean): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/detailsort" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), Some(implicitly[QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def fetchDetails(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/fetchDetails/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
    def filter(active:Boolean): Call = {
      
      // active=true is the default and is left out, so only active=false adds "?active=false".
      Call("POST", _prefix + { _defaultPrefix } + "notifications/filter" + queryString(List(if(active == true) None else Some(implicitly[QueryStringBindable[Boolean]].unbind("active", active)))))
    }
  
    def deleteNotification(id:Integer): Call = {
      
      // Here the id sits inside the path rather than at its end, e.g. id 9 gives
      // "notifications/9/delete".
      Call("GET", _prefix + { _defaultPrefix } + "notifications/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)) + "/delete")
    }
  
    def indexSort(sort:Integer, ascending:Boolean): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications_sort" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }
  
    def updateVopNamesPage(notificationId:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/updateVopNames" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("notificationId", notificationId)))))
    }
  
    def importForm(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/import")
    }
  
    def uploadChunk(): Call = {
      
      // Shares the path "notifications/upload" with uploadDone; the two routes differ only by
      // method, POST here and GET there.
      Call("POST", _prefix + { _defaultPrefix } + "notifications/upload")
    }
  
    def detailPage(id:Integer, pageNumber:Integer = 0, pageSize:Int = 200): Call = {
      
      // Only id is always present; pageNumber 0 and pageSize 200 are dropped from the query.
      Call("GET", _prefix + { _defaultPrefix } + "notifications/detailpage" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("id", id)), if(pageNumber == 0) None else Some(implicitly[QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }
  
    def uploadDone(numberOfFiles:Integer): Call = {
      
      // numberOfFiles is always written, e.g. 3 yields "notifications/upload?numberOfFiles=3".
      Call("GET", _prefix + { _defaultPrefix } + "notifications/upload" + queryString(List(Some(implicitly[QueryStringBindable[Integer]].unbind("numberOfFiles", numberOfFiles)))))
    }
  
    def delete(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "notifications/delete")
    }
  
    def index(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications")
    }
  
    def file(id:Integer): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "notifications/file/" + dynamicString(implicitly[PathBindable[Integer]].unbind("id", id)))
    }
  
  }

}
