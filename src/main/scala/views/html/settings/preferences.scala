/*
 * Renders the personal preferences page as HTML. The page has a change-password form with its
 * modal, then a form that posts preference values to updatePreferences, laid out as Bootstrap
 * tabs: general, transfer, des, payments, cm and, when present, awzel. apply takes the two forms,
 * the user, a defaultsLoaded flag and WebAuthn data, with the request and messages as implicits;
 * render and f only forward to it. Inside apply, local helpers build tab buttons and accordions.
 * Each list of preferences fetched from Preferences is emitted entry by entry through the
 * preference template, tagged with an application id.
 */
package views.html.settings

import controllers.Preferences
import controllers.branding.Branding
import controllers.routes
import de.garvovio.banking.api._
import de.garvovio.banking.database.vo.{ClusterNode, Preference, User}
import models.{ChangePasswordForm, WebAuthnData}
import play.{data, mvc}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.Utils._
import views.html.{javascript, submitbutton}
import views.html.forms._

/**
 * Mixing in Template7 fixes the seven parameters Play passes to a template: the five page
 * arguments, then the request, then the messages. With HtmlFormat as the format, strings handed to
 * _display_ are HTML-escaped, while format.raw text is written unchanged.
 */
object preferences extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[Form[data.DynamicForm.Dynamic],Form[ChangePasswordForm],User,Boolean,WebAuthnData,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import views.html.helper
  import views.html.helper.CSRF

  /**
 * Generates the preferences page.
 *
 * @param form A preferences form that is used to retrieve the current preferences.
 * @param user The user
 * @param request The current client request.
 */
def apply(form: Form[data.DynamicForm.Dynamic], passwordForm: Form[ChangePasswordForm], user: User, defaultsLoaded: Boolean, webAuthnData: WebAuthnData)(implicit request: mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Every local def below is created anew on each call of apply, so branding, the cluster node
    // and the preference lists are read per rendering, not once for the object. The block's value
    // is the final Seq, which _display_ joins into one Appendable. Interpolated strings such as
    // ids, labels and translated texts are escaped, so a label containing "<" shows as text, not
    // markup.
    _display_ {

      // Builds one tab button. The id yields both the button id (id plus "-tab") and its target
      // ("#" plus id). For "tabgeneral" these are "tabgeneral-tab" and "#tabgeneral", which must
      // match a pane below with id "tabgeneral" and aria-labelledby "tabgeneral-tab", or the tab
      // opens nothing. Keys starting with "GeneralMessages." are looked up through
      // BankingApiMessages in the request's locale, and other keys through Play Messages. So
      // "GeneralMessages.general" and "preferences.tabtransfer" take different paths. clazz
      // defaults to empty; only the first tab passes "active", matching the one pane marked "show
      // active".
      def tabHeader(labelKey: String, id: String, clazz: String = ""): play.twirl.api.HtmlFormat.Appendable = {_display_(Seq[Any](format.raw("""
    """),format.raw("""<li class="nav-item" role="presentation">
        <button class="nav-link """),_display_(clazz),format.raw("""" id=""""),_display_(id),format.raw("""-tab" data-bs-toggle="tab" data-bs-target="#"""),_display_(id),format.raw("""" type="button"
        role="tab" aria-controls=""""),_display_(id),format.raw("""" aria-selected="true">
            """),_display_(if (labelKey.startsWith("GeneralMessages.")) {_display_(Seq[Any](format.raw("""
                """),_display_(BankingApiMessages.getString(messages.lang().locale, labelKey)),format.raw("""
            """)))} else {_display_(Seq[Any](format.raw("""
                """),_display_(Messages(labelKey)),format.raw("""
            """)))}),format.raw("""
        """),format.raw("""</button>
    </li>
""")))};

      // Builds an accordion that starts open: the collapse div carries "show" and the button has
      // aria-expanded="true". Element ids are derived from id with the suffixes "-accordion",
      // "-header" and "-collapse". For id "x", the button targets "#x-collapse" and the body names
      // "#x-accordion" as its parent, so two calls with the same id would put duplicate ids on the
      // page. content goes to _display_ as it is, so an already rendered Html block keeps its
      // markup. The heading text comes from Messages(labelKey) only, unlike the two-way lookup in
      // tabHeader.
      def openAccordion(id: String, labelKey: String, content: Any): play.twirl.api.HtmlFormat.Appendable = {_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="accordion mb-3" id=""""),_display_(id),format.raw("""-accordion">
        <div class="accordion-item">
            <h2 class="accordion-header" id=""""),_display_(id),format.raw("""-header">
                <button class="accordion-button" type="button" data-bs-toggle="collapse"
                data-bs-target="#"""),_display_(id),format.raw("""-collapse" aria-expanded="true" aria-controls=""""),_display_(labelKey),format.raw("""">
                """),_display_(Messages(labelKey)),format.raw("""
                """),format.raw("""</button>
            </h2>
            <div id=""""),_display_(id),format.raw("""-collapse" class="accordion-collapse collapse show" aria-labelledby=""""),_display_(id),format.raw("""-header"
            data-bs-parent="#"""),_display_(id),format.raw("""-accordion">
                <div class="accordion-body">
                """),_display_(content),format.raw("""
                """),format.raw("""</div>
            </div>
        </div>
    </div>
""")))};

      // Same markup as openAccordion, but it starts closed: the button gets "collapsed",
      // aria-expanded is false, and the body lacks "show". Several tabs reuse the same labelKey
      // ("preferences.printsettings" appears three times). The id must therefore stay unique on
      // the page, for example "banking-printsettings", "payments-print" and "cm-print". Otherwise
      // the derived "-collapse" targets would clash across tabs.
      def collapsedAccordion(id: String, labelKey: String, content: Any): play.twirl.api.HtmlFormat.Appendable = {_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="accordion mb-3" id=""""),_display_(id),format.raw("""-accordion">
        <div class="accordion-item">
            <h2 class="accordion-header" id=""""),_display_(id),format.raw("""-header">
                <button class="accordion-button collapsed" type="button" data-bs-toggle="collapse"
                data-bs-target="#"""),_display_(id),format.raw("""-collapse" aria-expanded="false" aria-controls=""""),_display_(labelKey),format.raw("""">
                """),_display_(Messages(labelKey)),format.raw("""
                """),format.raw("""</button>
            </h2>
            <div id=""""),_display_(id),format.raw("""-collapse" class="accordion-collapse collapse" aria-labelledby=""""),_display_(id),format.raw("""-header"
            data-bs-parent="#"""),_display_(id),format.raw("""-accordion">
                <div class="accordion-body">
                """),_display_(content),format.raw("""
                """),format.raw("""</div>
            </div>
        </div>
    </div>
""")))};

      // A def, so each use calls getAwzelPreferences again: once for the null check, once for the
      // shown-count check, and once each for the tab pane's null check and loop. The tab header appears only when the
      // result is non-null and getNumberOfPreferencesShownForUser is above zero. Binding it with
      // defining would fetch it once.
      def awzelPreferences = Preferences.getAwzelPreferences(Preferences.Type.PERSONAL_SETTING);

      // True when ClusterNode.getThisNode() returns a node and false when it returns null. Because
      // it is a def, getThisNode is called again on every use instead of being cached.
      def inClusterMode = ClusterNode.getThisNode() != null;

      // An implicit FieldConstructor in scope for the whole body, so any helper called here that
      // takes one implicitly receives the result of getFormFieldConstructor(false) without it
      // being passed at each call. Because it is a def, the constructor is requested again at each
      // implicit use.
      implicit def implicitField: helper.FieldConstructor = getFormFieldConstructor(false);

      // Passed as showLead to the main layout. The lead text is shown unless the current
      // branding's hidePreferencesLeadDescription returns true, which makes this false.
      def leadExpanded = !Branding.getBranding().hidePreferencesLeadDescription();

// Page body inside the main layout. The preferences script gets "show-passwordmodal" as "true" or
// "false" from passwordForm.hasErrors, and passwordmodal.js is added only when webAuthnData is
// non-null. The password form sits beside the preferences form, because HTML forms cannot nest,
// and each has its own CSRF field. The page selector appears only for more than one page option.
// Collapsible groups render only for non-empty lists, except "cm-display", which also appears when
// doAllowViewAccountStatements(user) holds, possibly with an empty body. The "tabawzel" pane is
// always emitted, even when its header is not.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(views.html.main(Messages("preferences"), Messages("preferences.lead"), Menu.Preferences, "settings/preferences/introduction", showLead = leadExpanded) {_display_(Seq[Any](format.raw("""
    """),_display_(javascript("settings/preferences.js", "preferences_js", args = "show-passwordmodal" -> String.valueOf(passwordForm.hasErrors))),format.raw("""
    """),_display_(if (webAuthnData != null) {_display_(Seq[Any](format.raw("""
        """),_display_(javascript("passwordmodal.js", "pwdChange_passwordmodal_js", args = "params" -> WebAuthnData.loadJsParameters(webAuthnData))),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(helper.form(routes.Preferences.changePassword, Symbol("id") -> "pwdChange_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(changePasswordModal(passwordForm, webAuthnData)),format.raw("""
    """)))}),format.raw("""

    """),_display_(if (form.hasErrors) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-danger">"""),_display_(Messages("general.formerror")),format.raw("""</div>
    """)))} else {null}),format.raw("""
    """),_display_(if (defaultsLoaded) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-info">"""),_display_(Messages("preferences.defaultsloaded")),format.raw("""</div>
    """)))} else {null}),format.raw("""

    """),_display_(helper.form(action = routes.Preferences.updatePreferences) {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(views.html.globalErrors(form.globalErrors())),format.raw("""

        """),_display_(defining(Preferences.getSelectablePreferencePages(user, messages)) { pageOptions =>_display_(Seq[Any](format.raw("""
            """),_display_(if (pageOptions.size > 1) {_display_(Seq[Any](format.raw(""" """),format.raw("""
                """),_display_(select(form("settingsPage"), pageOptions,
                    Symbol("_label") -> messages.at("adminsettings.for"),
                    Symbol("data-url-template-settings") -> routes.Preferences.showAdminPreferences(null),
                    Symbol("data-url-template-preferences") -> routes.Preferences.showPreferences)),format.raw("""
            """)))} else {null}),format.raw("""
        """)))}),format.raw("""


        """),format.raw("""<ul class="nav nav-tabs" role="tablist">
            """),_display_(tabHeader("GeneralMessages.general", "tabgeneral", "active")),format.raw("""
            """),_display_(tabHeader("preferences.tabtransfer", "tabtransfer")),format.raw("""
            """),_display_(tabHeader("bankdetails.des", "tabdes")),format.raw("""
            """),_display_(tabHeader("preferences.tabpayments", "tabpayments")),format.raw("""
            """),_display_(tabHeader("preferences.tabcm", "tabcm")),format.raw("""
            """),_display_(if (awzelPreferences != null && Preferences.getNumberOfPreferencesShownForUser(user, awzelPreferences) > 0) {_display_(Seq[Any](format.raw("""
                """),_display_(tabHeader("awv", "tabawzel")),format.raw("""
            """)))} else {null}),format.raw("""
        """),format.raw("""</ul>

        <div class="tab-content">
            <div id="tabgeneral" class="tab-pane fade show active" role="tabpanel" aria-labelledby="tabgeneral-tab">
                """),_display_(free() {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-toggle="modal"
                    data-bs-target="#changepassword-modal">
                        <span class="fa fa-key bl-button-icon"></span>
                        """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.changePassword")),format.raw("""
                    """),format.raw("""</button>
                """)))}),format.raw("""

                """),_display_(for(pref <- Preferences.getBankingPreferences(Preferences.Type.PERSONAL_SETTING)) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(preference(form, pref, Preference.ApplicationId.BANKING, user)),format.raw("""
                """)))}),format.raw("""
                """),_display_(for(pref <- Preferences.getUpdatePreferences(Preferences.Type.PERSONAL_SETTING)) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(preference(form, pref, Preference.ApplicationId.UPDATE, user)),format.raw("""
                """)))}),format.raw("""

                """),_display_(defining(Preferences.getBankingPrintPreferences(Preferences.Type.PERSONAL_SETTING)) { printPrefs =>_display_(Seq[Any](format.raw("""
                    """),_display_(if (!printPrefs.isEmpty) {_display_(Seq[Any](format.raw("""
                        """),_display_(defining(_display_(Seq[Any](format.raw("""
                            """),_display_(for(pref <- printPrefs) yield {_display_(Seq[Any](format.raw("""
                                """),_display_(preference(form, pref, Preference.ApplicationId.BANKING, user)),format.raw("""
                            """)))}),format.raw("""
                        """)))) { content =>_display_(Seq[Any](format.raw("""
                            """),_display_(collapsedAccordion("banking-printsettings", "preferences.printsettings", content)),format.raw("""
                        """)))}),format.raw("""
                    """)))} else {null}),format.raw("""
                """)))}),format.raw("""
            """),format.raw("""</div>

            <div id="tabtransfer" class="tab-pane fade" role="tabpanel" aria-labelledby="tabtransfer-tab">
                """),_display_(for(pref <- Preferences.getTransferPreferences(Preferences.Type.PERSONAL_SETTING)) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(preference(form, pref, Preference.ApplicationId.TRANSFER, user)),format.raw("""
                """)))}),format.raw("""

                """),_display_(defining(Preferences.getTransferSendReportPreferences(Preferences.Type.PERSONAL_SETTING)) { transferSendReportPrefs =>_display_(Seq[Any](format.raw("""
                    """),_display_(if (!transferSendReportPrefs.isEmpty) {_display_(Seq[Any](format.raw("""
                        """),_display_(defining(_display_(Seq[Any](format.raw("""
                            """),_display_(for(pref <- transferSendReportPrefs) yield {_display_(Seq[Any](format.raw("""
                                """),_display_(preference(form, pref, Preference.ApplicationId.TRANSFER, user)),format.raw("""
                            """)))}),format.raw("""
                        """)))) { content =>_display_(Seq[Any](format.raw("""
                            """),_display_(collapsedAccordion("transfer-sendreport", "preferences.sendreport", content)),format.raw("""
                        """)))}),format.raw("""
                    """)))} else {null}),format.raw("""
                """)))}),format.raw("""
            """),format.raw("""</div>

            <div id="tabdes" class="tab-pane fade" role="tabpanel" aria-labelledby="tabdes-tab">
            """),_display_(for(pref <- Preferences.getDesPreferences(Preferences.Type.PERSONAL_SETTING)) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(preference(form, pref, Preference.ApplicationId.BANKING, user)),format.raw("""
                """)))}),format.raw("""
            """),format.raw("""</div>

            <div id="tabpayments" class="tab-pane fade" role="tabpanel" aria-labelledby="tabpayments-tab">
                """),_display_(for(pref <- Preferences.getPaymentPreferences(Preferences.Type.PERSONAL_SETTING)) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(preference(form, pref, Preference.ApplicationId.PAYMENTS, user)),format.raw("""
                """)))}),format.raw("""

                """),_display_(defining(Preferences.getSepaPaymentPreferences(Preferences.Type.PERSONAL_SETTING)) { sepaSettings =>_display_(Seq[Any](format.raw("""
                    """),_display_(if (!sepaSettings.isEmpty) {_display_(Seq[Any](format.raw("""
                        """),_display_(defining(_display_(Seq[Any](format.raw("""
                            """),_display_(for(pref <- sepaSettings) yield {_display_(Seq[Any](format.raw("""
                                """),_display_(preference(form, pref, Preference.ApplicationId.SEPA, user)),format.raw("""
                            """)))}),format.raw("""
                        """)))) { content =>_display_(Seq[Any](format.raw("""
                            """),_display_(collapsedAccordion("payments-sepa", "bankdetails.sepaPayments", content)),format.raw("""
                        """)))}),format.raw("""
                    """)))} else {null}),format.raw("""
                """)))}),format.raw("""

                """),_display_(defining(Preferences.getPaymentDisplayPreferences(Preferences.Type.PERSONAL_SETTING)) { displaySettings =>_display_(Seq[Any](format.raw("""
                    """),_display_(if (!displaySettings.isEmpty) {_display_(Seq[Any](format.raw("""
                        """),_display_(defining(_display_(Seq[Any](format.raw("""
                            """),_display_(for(pref <- displaySettings) yield {_display_(Seq[Any](format.raw("""
                                """),_display_(preference(form, pref, Preference.ApplicationId.PAYMENTS, user)),format.raw("""
                            """)))}),format.raw("""
                        """)))) { content =>_display_(Seq[Any](format.raw("""
                            """),_display_(collapsedAccordion("payments-display", "preferences.displaysettings", content)),format.raw("""
                        """)))}),format.raw("""
                    """)))} else {null}),format.raw("""
                """)))}),format.raw("""

                """),_display_(defining(Preferences.getPaymentPrintPreferences(Preferences.Type.PERSONAL_SETTING)) { printSettings =>_display_(Seq[Any](format.raw("""
                    """),_display_(if (!printSettings.isEmpty) {_display_(Seq[Any](format.raw("""
                        """),_display_(defining(_display_(Seq[Any](format.raw("""
                            """),_display_(for(pref <- printSettings) yield {_display_(Seq[Any](format.raw("""
                                """),_display_(preference(form, pref, Preference.ApplicationId.PAYMENTS, user)),format.raw("""
                            """)))}),format.raw("""
                        """)))) { content =>_display_(Seq[Any](format.raw("""
                            """),_display_(collapsedAccordion("payments-print", "preferences.printsettings", content)),format.raw("""
                        """)))}),format.raw("""
                    """)))} else {null}),format.raw("""
                """)))}),format.raw("""

                """),_display_(free() {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<a href=""""),_display_(routes.Preferences.unlockAllPayments),format.raw("""" class="btn btn-secondary">
                        <span class="fa fa-unlock bl-button-icon"></span>
                        """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.unlockPayments")),format.raw("""
                    """),format.raw("""</a>
                """)))}),format.raw("""
            """),format.raw("""</div>

            <div id="tabcm" class="tab-pane fade" role="tabpanel" aria-labelledby="tabcm-tab">
                """),_display_(for(pref <- Preferences.getCmPreferences(Preferences.Type.PERSONAL_SETTING)) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(preference(form, pref, Preference.ApplicationId.CM, user)),format.raw("""
                """)))}),format.raw("""

                """),_display_(defining(Preferences.getCmDisplayPreferences(Preferences.Type.PERSONAL_SETTING)) { cmDisplayPrefs =>_display_(Seq[Any](format.raw("""
                    """),_display_(if (!cmDisplayPrefs.isEmpty || PreferenceUtil.doAllowViewAccountStatements(user)) {_display_(Seq[Any](format.raw("""
                        """),_display_(defining(_display_(Seq[Any](format.raw("""
                            """),_display_(for(pref <- cmDisplayPrefs) yield {_display_(Seq[Any](format.raw("""
                                """),_display_(preference(form, pref, Preference.ApplicationId.CM, user)),format.raw("""
                            """)))}),format.raw("""
                        """)))) { content =>_display_(Seq[Any](format.raw("""
                            """),_display_(collapsedAccordion("cm-display", "preferences.displaysettings", content)),format.raw("""
                        """)))}),format.raw("""
                    """)))} else {null}),format.raw("""
                """)))}),format.raw("""

                """),_display_(defining(Preferences.getCmPrintPreferences(Preferences.Type.PERSONAL_SETTING)) { cmPrintPrefs =>_display_(Seq[Any](format.raw("""
                    """),_display_(if (!cmPrintPrefs.isEmpty) {_display_(Seq[Any](format.raw("""
                        """),_display_(defining(_display_(Seq[Any](format.raw("""
                            """),_display_(for(pref <- cmPrintPrefs) yield {_display_(Seq[Any](format.raw("""
                                """),_display_(preference(form, pref, Preference.ApplicationId.CM, user)),format.raw("""
                            """)))}),format.raw("""
                        """)))) { content =>_display_(Seq[Any](format.raw("""
                            """),_display_(collapsedAccordion("cm-print", "preferences.printsettings", content)),format.raw("""
                        """)))}),format.raw("""
                    """)))} else {null}),format.raw("""
                """)))}),format.raw("""
            """),format.raw("""</div>

            <div id="tabawzel" class="tab-pane fade" role="tabpanel" aria-labelledby="tabawzel-tab">
            """),_display_(if (awzelPreferences != null) {for(pref <- awzelPreferences) yield {_display_(Seq[Any](format.raw("""
                """),_display_(preference(form, pref, Preference.ApplicationId.AWZEL, user)),format.raw("""
            """)))}} else {null}),format.raw("""
            """),format.raw("""</div>
        </div>

        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("preferences_submit", Messages("general.submit"))),format.raw("""
            """),format.raw("""<a href=""""),_display_(routes.Preferences.loadDefaultPreferences),format.raw("""" class="btn btn-secondary">
            """),_display_(Messages("preferences.loadDefaults")),format.raw("""
            """),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  // Template7's entry point with every parameter explicit. It passes request and messages as
  // apply's second argument list, so render and apply give the same HTML for the same inputs.
  def render(form:Form[data.DynamicForm.Dynamic],passwordForm:Form[ChangePasswordForm],user:User,defaultsLoaded:Boolean,webAuthnData:WebAuthnData,request:mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,passwordForm,user,defaultsLoaded,webAuthnData)(request,messages)

  // The same template as a curried function value. The first call takes the five page arguments;
  // the function it returns takes request and messages and then calls apply, so nothing is
  // rendered until that second call.
  def f:((Form[data.DynamicForm.Dynamic],Form[ChangePasswordForm],User,Boolean,WebAuthnData) => (mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,passwordForm,user,defaultsLoaded,webAuthnData) => (request,messages) => apply(form,passwordForm,user,defaultsLoaded,webAuthnData)(request,messages)

  // Returns this object itself, typed as its singleton type, so callers can hold the template as a
  // value.
  def ref: this.type = this

}
