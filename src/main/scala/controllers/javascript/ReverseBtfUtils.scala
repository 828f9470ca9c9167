package controllers.javascript {

  // The JavaScript reverse router of controllers.BtfUtils: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseBtfUtils(_prefix: => String)

}
