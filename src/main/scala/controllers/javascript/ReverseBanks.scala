package controllers.javascript {

  // The JavaScript reverse router of controllers.Banks: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseBanks(_prefix: => String)

}
