package controllers.javascript {

  // The JavaScript reverse router of controllers.SignedPayments: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseSignedPayments(_prefix: => String)

}
