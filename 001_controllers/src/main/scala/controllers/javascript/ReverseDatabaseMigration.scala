package controllers.javascript {

  import play.api.routing.JavaScriptReverseRoute

  class ReverseDatabaseMigration(_prefix: => String) {

    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def form: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DatabaseMigration.form",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "database/migration"})
        }
      """
    )

    def execute: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DatabaseMigration.execute",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "database/migration"})
        }
      """
    )

    def status: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DatabaseMigration.status",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "database/migration/status"})
        }
      """
    )

    def query: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DatabaseMigration.query",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "database/query"})
        }
      """
    )

    def executeQuery: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DatabaseMigration.executeQuery",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "database/query"})
        }
      """
    )

    def reorganize: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.DatabaseMigration.reorganize",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "database/reorganize"})
        }
      """
    )

  }


}
