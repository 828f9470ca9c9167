package controllers.javascript {

  // The JavaScript reverse router of controllers.Application: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseApplication(_prefix: => String)

}
