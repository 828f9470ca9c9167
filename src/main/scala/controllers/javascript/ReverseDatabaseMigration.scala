package controllers.javascript {

  // The JavaScript reverse router of controllers.DatabaseMigration: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseDatabaseMigration(_prefix: => String)

}
