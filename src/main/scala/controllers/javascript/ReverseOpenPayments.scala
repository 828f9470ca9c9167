package controllers.javascript {

  // The JavaScript reverse router of controllers.OpenPayments: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseOpenPayments(_prefix: => String)

}
