package controllers.javascript {

  // The JavaScript reverse router of controllers.Cluster: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseCluster(_prefix: => String)

}
