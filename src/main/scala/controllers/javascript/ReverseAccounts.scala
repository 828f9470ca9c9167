package controllers.javascript {

  // The JavaScript reverse router of controllers.Accounts: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseAccounts(_prefix: => String)

}
