/*
 * Builds Play Calls for the database pages: migration and query each pair a GET with a POST on one
 * path, and reorganize is a GET only. The by-name prefix is read on every call.
 */
import play.api.mvc.Call


package controllers {

  class ReverseDatabaseMigration(_prefix: => String) {
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def form(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "database/migration")
    }

    def execute(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "database/migration")
    }

    def query(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "database/query")
    }

    def executeQuery(): Call = {

      Call("POST", _prefix + { _defaultPrefix } + "database/query")
    }

    def reorganize(): Call = {

      Call("GET", _prefix + { _defaultPrefix } + "database/reorganize")
    }

  }


}
