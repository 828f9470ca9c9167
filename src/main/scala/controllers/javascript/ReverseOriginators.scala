package controllers.javascript {

  // The JavaScript reverse router of controllers.Originators: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseOriginators(_prefix: => String)

}
