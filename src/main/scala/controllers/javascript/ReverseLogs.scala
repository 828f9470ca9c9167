package controllers.javascript {

  // The JavaScript reverse router of controllers.Logs: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseLogs(_prefix: => String)

}
