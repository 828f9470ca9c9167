/*
 * Renders the HTML page for importing notification files. It is built inside the shared main
 * layout under the Notifications menu. The page holds a multipart form aimed at the chunk-upload
 * route, with a CSRF token, the form's global errors, a bank select filled from the current user's
 * banks, a notification-type select and a multi-file input. Below these sit a file-name list, an
 * alert placeholder and a progress bar. The submit button is type="button" and starts disabled, so
 * the browser won't submit the form by itself; the page includes orders/notificationimport.js.
 * Localized labels for the empty-file alert and the button's working state sit in data attributes.
 */
package views.html.orders

import controllers.util.GeneralUtils
import controllers.{Notifications, routes}
import de.garvovio.banking.api.BankingApiMessages
import models.NotificationImportForm
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.{breadcrumbs, cardheaderinfo, globalErrors, javascript, main}
import views.html.forms.{file, free, mandatoryDescription, select}
import views.html.helper.{CSRF, FieldConstructor}

/**
 * Implements Play's three-argument template interface: the form, the request and the messages in,
 * HTML out.
 */
object notificationimport extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template3[Form[NotificationImportForm],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Passed explicitly to select and mandatoryDescription, and found implicitly by the other form
   * helpers, so the form's fields share one field layout.
   */
  implicit private def implicitFieldConstructor: FieldConstructor = getFormFieldConstructor(false)

  /**
   * The bank list is looked up with the request's Security.USERNAME attribute, so the request must
   * carry it. The banks offered therefore depend on who is logged in.
   */
  def apply/*1.2*/(form: Form[NotificationImportForm])(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the pieces into one Appendable: Html values pass through as they are, while other
    // values are escaped as text.
    _display_ {
      {

      // Breadcrumbs lead from the notifications index, which has a link, to this page, whose null
      // entry gives the last crumb no link. The card header repeats the layout's title and lead
      // keys. The button's label span starts with the plain import text, while the working text
      // waits in its data attribute. The abort link goes back to Notifications.index without
      // sending anything.
      Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(/*3.2*/main(play.api.i18n.Messages("notifications.import")(messages), play.api.i18n.Messages("notifications.import.lead")(messages), Menu.Notifications, "orders/import-notification")/*3.138*/ {_display_(Seq[Any](format.raw/*3.140*/("""

    """),_display_(/*5.6*/javascript("orders/notificationimport.js")),format.raw/*5.48*/("""

    """),_display_(/*7.6*/breadcrumbs(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.notifications") -> List(Symbol("link")->routes.Notifications.index), "notifications.import" -> null)),format.raw/*7.216*/("""

    """),_display_(/*9.6*/views.html.helper.form(routes.Notifications.uploadChunk, Symbol("enctype") -> "multipart/form-data", Symbol("id") -> "notificationUploadForm")/*9.133*/ {_display_(Seq[Any](format.raw/*9.135*/("""
        """),_display_(/*10.10*/CSRF/*10.14*/.formField(request.asScala)),format.raw/*10.32*/("""
        """),_display_(/*11.10*/globalErrors(form.globalErrors())(messages)),format.raw/*11.48*/("""

        """),_display_(/*13.10*/free()/*13.16*/ {_display_(Seq[Any](format.raw/*13.18*/("""
            """),format.raw/*14.13*/("""<div class="card">
                """),_display_(/*15.18*/cardheaderinfo(play.api.i18n.Messages("notifications.import")(messages), play.api.i18n.Messages("notifications.import.lead")(messages))),format.raw/*15.199*/("""
                """),format.raw/*16.17*/("""<div class="card-body">
                    """),_display_(/*17.22*/mandatoryDescription()(implicitFieldConstructor, messages)),format.raw/*17.50*/("""
                    """),_display_(/*18.22*/select(form("bankId"), GeneralUtils.getBanks(request.attrs().get(play.mvc.Security.USERNAME), false),Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank"), Symbol("_class") -> "mandatory")(implicitFieldConstructor, messages)),format.raw/*18.277*/("""
                    """),_display_(/*19.22*/select(form("notificationType"), Notifications.getNotificationTypes,Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fileType"), Symbol("_class") -> "mandatory")(implicitFieldConstructor, messages)),format.raw/*19.254*/("""
                    """),_display_(/*20.22*/file(form("importFiles"),Symbol("multiple") -> "multiple", Symbol("_label") -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.file"), Symbol("required") -> true, Symbol("_class") -> "mandatory")),format.raw/*20.228*/("""
                    """),_display_(/*21.22*/free()/*21.28*/ {_display_(Seq[Any](format.raw/*21.30*/("""
                        """),format.raw/*22.25*/("""<ul id="file-names"></ul>
                    """)))}),format.raw/*23.22*/("""
                    """),format.raw/*24.21*/("""<div id="liveAlertPlaceholder" data-label-emptyfile=""""),_display_(/*24.74*/play/*24.78*/.api.i18n.Messages("notificaitons.import.emptyFile")(messages)),format.raw/*24.145*/(""""></div>
                    <div class="progress" role="progressbar" aria-label="Basic example" aria-valuenow="0" aria-valuemin="0" aria-valuemax="100">
                        <div id="progress" class="progress-bar overflow-visible"></div>
                    </div>
                </div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    <button id="notifications_import_submit" type="button" class="btn btn-primary disabled">
                        <span id="notifications_import_submit_label"
                              data-label-template=""""),_display_(/*31.61*/play/*31.65*/.api.i18n.Messages("general.import")(messages)),format.raw/*31.117*/(""""
                              data-label-template-working=""""),_display_(/*32.61*/play/*32.65*/.api.i18n.Messages("general.importing")(messages)),format.raw/*32.120*/("""">"""),_display_(/*32.123*/play/*32.127*/.api.i18n.Messages("general.import")(messages)),format.raw/*32.179*/("""</span>
                    </button>
                    <a href=""""),_display_(/*34.31*/routes/*34.37*/.Notifications.index),format.raw/*34.56*/("""" class="btn btn-secondary" role="button">"""),_display_(/*34.99*/play/*34.103*/.api.i18n.Messages("general.abort")(messages)),format.raw/*34.153*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*37.10*/("""
    """)))}),format.raw/*38.6*/("""
""")))}),format.raw/*39.2*/("""
"""))
      }
    }
  }

  /**
   * Takes all three arguments in one list and passes them on to apply, which is the form Play's
   * template interface calls.
   */
  def render(form:Form[NotificationImportForm],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  /**
   * Gives the same rendering as a curried function: first the form, then request and messages,
   * ending in apply.
   */
  def f:((Form[NotificationImportForm]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  /**
   * Returns this same singleton, typed as its own type, so callers can refer to the template
   * object itself.
   */
  def ref: this.type = this

}
