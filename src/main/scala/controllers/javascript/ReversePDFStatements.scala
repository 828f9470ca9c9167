package controllers.javascript {

  // The JavaScript reverse router of controllers.PDFStatements: routes.java holds one; no page uses a JavaScript route of it.
  class ReversePDFStatements(_prefix: => String)

}
