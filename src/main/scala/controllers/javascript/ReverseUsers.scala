package controllers.javascript {

  // The JavaScript reverse router of controllers.Users: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseUsers(_prefix: => String)

}
