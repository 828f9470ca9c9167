package controllers.javascript {

  // The JavaScript reverse router of controllers.Fetched: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseFetched(_prefix: => String)

}
