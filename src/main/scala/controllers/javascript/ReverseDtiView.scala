package controllers.javascript {

  // The JavaScript reverse router of controllers.DtiView: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseDtiView(_prefix: => String)

}
