/*
 * Builds Play Call values, each holding an HTTP method and a URL, for the account routes; a Call
 * only describes a request and sends nothing. Each method joins the by-name _prefix, the separator
 * chosen by _defaultPrefix and a fixed path. It then adds ids and types as URL-encoded path
 * segments through dynamicString, and other inputs as query parameters through queryString.
 * Optional parameters that hold their default (null, 0, 200, -1 or true) are left out of the URL.
 * No state is kept between calls, and the prefix is read afresh each time.
 */
import play.api.mvc.Call


package controllers {

  /**
   * _prefix is passed by name, so it is evaluated again whenever a method builds a URL; a prefix
   * that changes after construction shows up in later Calls.
   */
  class ReverseAccounts(_prefix: => String) {
    /**
     * Returns the separator between prefix and route path: prefix "/" gives "" and so "/accounts",
     * while prefix "/app" gives "/" and so "/app/accounts", so the two parts are never joined
     * without a slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def index(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "accounts")
    }

    /**
     * All four values are always sent. The Scala keyword type can't name a parameter, so
     * _pf_escape_type goes out under the key "type": with prefix "/", ("x", true, 5, "c") gives
     * POST /accounts/calculatebic?type=x&newAccount=true&id=5&context=c.
     */
    def calculateBic(_pf_escape_type:String, newAccount:Boolean, id:Int, context:String): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "accounts/calculatebic" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("type", _pf_escape_type)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("newAccount", newAccount)), Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("id", id)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("context", context)))))
    }

    /**
     * Sends the same four query keys in the same order as calculateBic, but to
     * accounts/calculateiban.
     */
    def calculateIban(_pf_escape_type:String, newAccount:Boolean, id:Int, context:String): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "accounts/calculateiban" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("type", _pf_escape_type)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("newAccount", newAccount)), Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("id", id)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("context", context)))))
    }

    def delete(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "accounts/delete")
    }

    def deleteQuestion(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "accounts/deleteQuestion")
    }

    /**
     * The type becomes a single path segment encoded by dynamicString, so a slash inside it is
     * escaped rather than adding a path level; create and saveNew build the same URL, GET versus
     * POST.
     */
    def create(_pf_escape_type:String): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "accounts/new/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("type", _pf_escape_type)))
    }

    def saveNew(_pf_escape_type:String): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "accounts/new/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("type", _pf_escape_type)))
    }

    /**
     * context is always sent, and tab only when non-null: view(7, "c") gives
     * /accounts/7?context=c, while view(7, "c", "t") gives /accounts/7?context=c&tab=t.
     */
    def view(id:Integer, context:String, tab:String = null): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "accounts/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("context", context)), if(tab == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("tab", tab)))))
    }

    /**
     * Shares the accounts/<id> path with view but is a POST, and always carries type and context
     * in place of the optional tab.
     */
    def update(id:Integer, _pf_escape_type:String, context:String): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "accounts/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("type", _pf_escape_type)), Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("context", context)))))
    }

    def deleteSingleAccountQuestion(id:Integer): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "accounts/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/deleteQuestion")
    }

    def edit(id:Integer, context:String, tab:String = null): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "accounts/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + "/edit" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("context", context)), if(tab == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[String]].unbind("tab", tab)))))
    }

    def indexWithFilter(active:Boolean): Call = {

      ((active): @unchecked) match {

        case (active) if active == false =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", false))); _rrc
          Call("GET", _prefix + { _defaultPrefix } + "accounts_filter")

        case (active) if active == true =>
          implicit lazy val _rrc = new play.core.routing.ReverseRouteContext(Map(("active", true))); _rrc
          Call("POST", _prefix + { _defaultPrefix } + "accounts_filter")

      }

    }

    /**
     * Values equal to the defaults are dropped: indexWithPage() gives /accounts_pagesize,
     * indexWithPage(2, 200) gives /accounts_pagesize?pageNumber=2, and indexWithPage(0, 50) gives
     * /accounts_pagesize?pageSize=50.
     */
    def indexWithPage(pageNumber:Int = 0, pageSize:Int = 200): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "accounts_pagesize" + play.core.routing.queryString(List(if(pageNumber == 0) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageNumber", pageNumber)), if(pageSize == 200) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("pageSize", pageSize)))))
    }

    /**
     * sort -1 and ascending true are left out: indexSort(3) gives /accounts_sort?sort=3, and
     * indexSort(3, false) gives /accounts_sort?sort=3&ascending=false.
     */
    def indexSort(sort:Int = -1, ascending:Boolean = true): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "accounts_sort" + play.core.routing.queryString(List(if(sort == -1) None else Some(implicitly[play.api.mvc.QueryStringBindable[Int]].unbind("sort", sort)), if(ascending == true) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)))))
    }

    /**
     * A null tenant leaves the query empty, giving the bare /accounts_tenant; any other value is
     * sent as tenant=<n>.
     */
    def index_tenant(tenant:Integer = null): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "accounts_tenant" + play.core.routing.queryString(List(if(tenant == null) None else Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("tenant", tenant)))))
    }

  }


}
