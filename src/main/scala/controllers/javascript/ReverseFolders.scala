package controllers.javascript {

  // The JavaScript reverse router of controllers.Folders: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseFolders(_prefix: => String)

}
