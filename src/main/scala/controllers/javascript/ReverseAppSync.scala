package controllers.javascript {

  // The JavaScript reverse router of controllers.AppSync: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseAppSync(_prefix: => String)

}
