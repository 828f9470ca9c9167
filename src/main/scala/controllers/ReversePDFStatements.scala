/*
 * Builds the Call values for the PDF statement routes under "cm/pdfstatements". These cover the
 * list, deleting, the example file name, the export directory, the zip download, single files,
 * filter, paging and sorting. Each URL is the prefix, the separator from _defaultPrefix and a
 * fixed path. Optional parameters are added as escaped path segments or as query values that
 * differ from their defaults.
 */
import play.api.mvc.Call


package controllers {

  class ReversePDFStatements(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements")
    }

    def delete(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "cm/pdfstatements/delete")
    }

    def getExampleFileName(pattern:String): Call = {

      ((pattern): @unchecked) match {

        // A null pattern gives the path ending in "example/" with no segment after it. Any other
        // value, the empty string included, falls to the next case and is appended escaped.
        case (pattern) if pattern == null =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("pattern", null))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements/example/")

        case (pattern)  =>

          Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements/example/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pattern", pattern)))

      }

    }

    def exportDirForm(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements/exportdir")
    }

    def setExportDir(): Call = {

      // Shares its path with exportDirForm. The POST method alone tells the two routes apart.
      Call("POST", _prefix + { _defaultPrefix } + "cm/pdfstatements/exportdir")
    }

    def getZipFile(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "cm/pdfstatements/zip")
    }

    def file(id:Int): Call = {

      // The numeric id is the last segment, as in "/cm/pdfstatements/4".
      Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("id", id)))
    }

    /**
     * false gives a GET and true a POST, both to "cm/pdfstatements_filter".
     */
    def filter(active:Boolean): Call = {

      ((active): @unchecked) match {

        case (active) if active == false =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements_filter")

        case (active) if active == true =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "cm/pdfstatements_filter")

      }

    }

    def index_pageSize(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      // index_pageSize(0, 200) gives a bare "/cm/pdfstatements_pagesize". A change to either value
      // adds only that parameter.
      Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    def index_sort(sort:Int = -1, ascending:Boolean = true): Call = {

      // index_sort(2) gives "/cm/pdfstatements_sort?sort=2", since ascending true is omitted.
      Call("GET", _prefix + { _defaultPrefix } + "cm/pdfstatements_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

  }


}
