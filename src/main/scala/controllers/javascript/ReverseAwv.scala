package controllers.javascript {

  // The JavaScript reverse router of controllers.Awv: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseAwv(_prefix: => String)

}
