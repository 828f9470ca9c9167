package controllers.javascript {

  // The JavaScript reverse router of controllers.CmAccountOverview: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseCmAccountOverview(_prefix: => String)

}
