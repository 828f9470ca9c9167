package controllers.javascript {

  // The JavaScript reverse router of controllers.Conversions: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseConversions(_prefix: => String)

}
