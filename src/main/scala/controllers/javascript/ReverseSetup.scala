package controllers.javascript {

  // The JavaScript reverse router of controllers.Setup: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseSetup(_prefix: => String)

}
