package controllers.javascript {

  // The JavaScript reverse router of controllers.GevaSetup: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseGevaSetup(_prefix: => String)

}
