package controllers.javascript {

  // The JavaScript reverse router of controllers.UserSetup: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseUserSetup(_prefix: => String)

}
