package controllers.javascript {

  // The JavaScript reverse router of controllers.Yubikeys: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseYubikeys(_prefix: => String)

}
