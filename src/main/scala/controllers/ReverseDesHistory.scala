/*
 * Builds Play Call values (HTTP method plus URL) for the deshistory routes, so callers can link to
 * them without writing paths by hand. Each method joins the prefix, the separator from
 * _defaultPrefix, a fixed path, any encoded path segment, and a query string built from
 * QueryStringBindable encoders. Parameters that have a default are left out of the query when they
 * equal it, so a true signed flag adds nothing. The only state is the by-name prefix, which is
 * read again on every call.
 */
package controllers

import play.api.mvc.Call
import play.api.libs.json._

/**
 * The prefix is by-name, so any change in its value shows up in every URL built afterwards.
 */
class ReverseDesHistory(_prefix: => String) {

  /**
   * Returns the separator between prefix and path: empty when the prefix already ends with a
   * slash, else one slash; for prefix "/" the index URL is "/deshistory", for "/app" it is
   * "/app/deshistory".
   */
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  
  def indexSort(sort:Integer, ascending:Boolean, signed:Boolean = true): Call = {
    
    // sort and ascending are always written and signed only when false, e.g. indexSort(2, true,
    // false) gives deshistory_sort?sort=2&ascending=true&signed=false.
    Call("GET", _prefix + { _defaultPrefix } + "deshistory_sort" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("sort", sort)), Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("ascending", ascending)), if(signed) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("signed", signed)))))
  }
                        

  
  def save(signed:Boolean, ids:String): Call = {
    
    // ids goes into the path through dynamicString, which encodes it as one segment; signed has no
    // default here, so it is always in the query.
    Call("GET", _prefix + { _defaultPrefix } + "deshistory/save/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ids", ids)) + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("signed", signed)))))
  }
                        

  
  def print(signed:Boolean, ids:String): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "deshistory/print/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ids", ids)) + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("signed", signed)))))
  }
                        

  
  def index(signed:Boolean = true): Call = {
    
    // With the default signed=true the query list holds only None, so the URL is just the prefix
    // plus deshistory, with no question mark.
    Call("GET", _prefix + { _defaultPrefix } + "deshistory" + play.core.routing.queryString(List(if(signed) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("signed", signed)))))
  }
                        

  
  def exportHistory(signed:Boolean = true, id:Integer): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "deshistory/exportcsv/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(if(signed) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("signed", signed)))))
  }
                        

  
  def indexPage(pageNumber:Integer, pageSize:Integer, signed:Boolean = true): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "deshistory_page" + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageSize", pageSize)), if(signed) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("signed", signed)))))
  }
                        

  
  def filterRejected(active:Boolean): Call = {
    
    // POST route whose active flag is dropped when true, so only filterRejected(false) adds
    // active=false.
    Call("POST", _prefix + { _defaultPrefix } + "deshistory/filterrejected" + play.core.routing.queryString(List(if(active) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("active", active)))))
  }
                        

  
  def paymentDetails(signed:Boolean, id:Integer, pageNumber:Integer): Call = {
    
    // Both signed and pageNumber are always written, in that order, after the encoded id segment.
    Call("GET", _prefix + { _defaultPrefix } + "deshistory/paymentdetails/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("signed", signed)), Some(implicitly[play.api.mvc.QueryStringBindable[Integer]].unbind("pageNumber", pageNumber)))))
  }
                        

  
  def printProtocol(signed:Boolean, id:Integer): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "deshistory/printprotocol/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("signed", signed)))))
  }
                        

  
  def filterSigned(active:Boolean): Call = {
    
    Call("POST", _prefix + { _defaultPrefix } + "deshistory/filtersigned" + play.core.routing.queryString(List(if(active) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("active", active)))))
  }
                        

  
  def details(signed:Boolean = true, id:Integer): Call = {
    
    Call("GET", _prefix + { _defaultPrefix } + "deshistory/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Integer]].unbind("id", id)) + play.core.routing.queryString(List(if(signed) None else Some(implicitly[play.api.mvc.QueryStringBindable[Boolean]].unbind("signed", signed)))))
  }
                        

}
