package controllers.javascript {

  // The JavaScript reverse router of controllers.AutomaticExports: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseAutomaticExports(_prefix: => String)

}
