package controllers {

  // The reverse router of controllers.Cluster: routes.java holds one; the nodes call each other's cluster URLs
  // directly, so no page or job needs a reverse route of it.
  class ReverseCluster(_prefix: => String)

}
