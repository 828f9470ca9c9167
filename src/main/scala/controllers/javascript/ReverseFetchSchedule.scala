package controllers.javascript {

  // The JavaScript reverse router of controllers.FetchSchedule: routes.java holds one; no page uses a JavaScript route of it.
  class ReverseFetchSchedule(_prefix: => String)

}
