/**
 * Index page view.
 *
 */
package views.html

import models.UserForm
import controllers.routes
import views.Utils
import play.api.i18n.Messages
import play.data.Form
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import views.html.helper.form

/**
 * Index page template.
 */
object index extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template13[java.util.List[de.garvovio.banking.database.vo.BankUser],controllers.util.SortingHandler,Array[de.garvovio.banking.mt940.api.ValueBalancesDataProvider#Data],java.util.Date,java.lang.Integer,java.lang.Boolean,controllers.util.SortingHandler,java.lang.Long,java.lang.Long,Form[models.SimpleTextForm],String,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import de.garvovio.banking.preferences.PreferenceConstants.BUTTONS_ON_START_PAGE

  /**
   * Renders the index page.
   *
   * @param bankUserList list of bank users to handle
   * @param sort sorting
   * @param data data for the balance listings
   * @param dateFrom start date for the balance listings
   * @param dateCount number of days to process for the balance listings
   * @param valueBalances flag if the account listings should be shown in value balances mode or not
   * @param accountSort sorting for the account listing
   * @param numberOfNewDesOrders number of new DES orders detected
   * @param numberOfNewStatements number of new statements detected
   * @param filterForm form for applying filters
   * @param filter filter text, if any
   */
  def apply(bankUserList: java.util.List[de.garvovio.banking.database.vo.BankUser], sort: controllers.util.SortingHandler, data: Array[de.garvovio.banking.mt940.api.ValueBalancesDataProvider#Data], dateFrom: java.util.Date, dateCount: java.lang.Integer, valueBalances: java.lang.Boolean, accountSort: controllers.util.SortingHandler, numberOfNewDesOrders: java.lang.Long= 0L, numberOfNewStatements: java.lang.Long= 0L, filterForm: Form[models.SimpleTextForm] = null, filter: String = null)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Builds the page by handing one Seq of fragments to _display_, which joins them into a single
    // HtmlFormat.Appendable. The helpers defined first are local defs, so they see this call's
    // request and messages, but they are recomputed at every use. For example, each of the seven
    // dashboard buttons calls showStartPageButton, which calls user and startPageButtons again, so
    // one render looks up the user and builds a new DatabasePreferenceStore for every check.
    // Per-request values must stay local like this: index is a singleton object shared by all
    // requests, so a field on it cannot hold one user's data.
    _display_ {
      {


        /**
         * Returns the landing page specific style of the text messages for showing it in the landing page buttons area
         * @param messages localization resource
         * @return the landing page specific style of the text messages
         */
        def landingStyle()(implicit messages:play.i18n.Messages):String = {
          // Picks the CSS class for each dashboard button's wrapper div from the language part of
          // the current locale only, so region variants follow their base language. A locale fr-CA
          // has language "fr" and yields "bl-landing-element-threeline", while "de" or "en" falls
          // through to "bl-landing-element". The match is exact and case-sensitive through equals.
          // The result is written unquoted straight after class= in the button markup, so any
          // class name returned here must stay a single token with no spaces or quotes.
          if(messages.lang.language.equals("fr") ||
            messages.lang.language.equals("pt") ||
            messages.lang.language.equals("es") ||
            messages.lang.language.equals("nl")) {
            "bl-landing-element-threeline"
          } else {
            "bl-landing-element"
          }
        }

        /**
         * current user
         */
        def user = de.garvovio.banking.database.vo.User.getUser(request.attrs.getOptional(play.mvc.Security.USERNAME).orElse(null))

        /**
         * @return true if balances with advice info should be shown, false otherwise
         */
        def balancesWithAdvices() = {
          // Reads the per-user boolean stored under the CM application id rather than BANKING. Its
          // only use is as the fifth argument of cm.balanceliststable in the balances card, so it
          // is evaluated only when accountSort is non-null. Each call looks up user again and
          // opens a new store, so the value is the stored preference as it stands at render time.
          new de.garvovio.banking.api.DatabasePreferenceStore(de.garvovio.banking.database.vo.Preference.ApplicationId.CM, user)
            .getBoolean(de.garvovio.banking.preferences.CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO)
        }

        /**
         * Returns the startpage buttons visibility for the user
         * @return the startpage buttons visibility for the user
         */
        def startPageButtons() = {
          // Returns the user's STARTPAGE_BUTTONS preference under the BANKING application id as an
          // int bit mask. showStartPageButton ANDs it with a button's getValue() and shows the
          // button only if the result is above zero and Preferences.hideSelectableOption does not
          // hide that option for the user. For example, with made-up numbers, a mask of 5 (binary
          // 101) and a button value of 4 give 5 & 4 = 4, so the button is a candidate. A value of
          // 2 gives 0, so that button is left out. A mask of 0 leaves the bl-landing div empty.
          new de.garvovio.banking.api.DatabasePreferenceStore(de.garvovio.banking.database.vo.Preference.ApplicationId.BANKING, user)
            .getInt(de.garvovio.banking.preferences.PreferenceConstants.STARTPAGE_BUTTONS)
        }

        /**
         * Tests if a element should be shown in start panel
         * @param ofType type of button to test
         * @return true if the button should be shown, false otherwise
         */
        def showStartPageButton(ofType: BUTTONS_ON_START_PAGE) = {
          (startPageButtons() & ofType.getValue()) > 0 && !controllers.Preferences.hideSelectableOption(ofType.getValueAsString(), de.garvovio.banking.preferences.PreferenceConstants.STARTPAGE_BUTTONS, user)
        }

        // Supplies the helper.FieldConstructor that form helpers called further down pick up
        // implicitly, such as the text field inside the user filter modal. Because it is a def,
        // Utils.getFormFieldConstructor(false) is called again each time a helper needs it, and
        // the result is not kept between renders. It is declared before the fragment Seq so that
        // it is in implicit scope for every helper call in that Seq.
        implicit def implicitField: helper.FieldConstructor = Utils.getFormFieldConstructor(false)

        // All visible content sits in the main(null, null) body, in this order. First comes the
        // index.js include, whose flag is true only when DS_OVERVIEW_ON_STARTUP is set and no last
        // DES fetch date exists. The update banner shows when branding allows it,
        // UPDATE_INFORMATION is true and Setup.NEW_VERSION is non-null. The VoP hint needs
        // VopUtil's login flag, a non-local user and HIDE_VOP_HINT unset. Then come the masthead
        // and the landing buttons, each using a branding icon if non-null, else a font icon. Last
        // are the admin user table, needing a non-null bankUserList, and the balances card,
        // needing a non-null accountSort.
        Seq[Any](format.raw("""
    """),format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(main(null, null) {_display_(Seq[Any](format.raw("""
        """),_display_(javascript("index.js", "index_js")("params" -> controllers.Application.loadIndexPageJsParameters(new de.garvovio.banking.api.DatabasePreferenceStore(de.garvovio.banking.database.vo.Preference.ApplicationId.BANKING, user).getBoolean(de.garvovio.banking.preferences.PreferenceConstants.DS_OVERVIEW_ON_STARTUP) && controllers.DesOverview.getLastDesFetchDateString(user, messages) == null))),format.raw("""

        """),_display_(/**
         * ****************************************************
         * Update notification
         * ****************************************************/
        if(!controllers.branding.Branding.getBranding().hideUpdateAvailableBanner() && Utils.getPreferenceBoolean(request, de.garvovio.banking.database.vo.Preference.ApplicationId.UPDATE, de.garvovio.banking.update.PreferenceConstants.UPDATE_INFORMATION) && controllers.Setup.NEW_VERSION != null) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="alert alert-info">"""),_display_(Messages("landing.newVersion", controllers.Setup.NEW_VERSION)),format.raw("""
                """),format.raw("""<a class="alert-link" target="_blank" href=""""),_display_(System.getProperty("bl.changelog.link", "https://www.vendor.example/changeweb.html")),format.raw("""?from="""),_display_(controllers.Setup.VERSION),format.raw("""">
                """),_display_(Messages("landing.newVersion.label")),format.raw("""</a>.
            </div>
        """)))}/**
         * ****************************************************
         * VoP info Banner for login page
         * ****************************************************/),format.raw("""

        """),_display_(if(de.garvovio.banking.api.VopUtil.showVopInfoOnLogin() && !user.isLocalUser && !Utils.getPreferenceBoolean(request, de.garvovio.banking.database.vo.Preference.ApplicationId.BANKING, de.garvovio.banking.preferences.PreferenceConstants.HIDE_VOP_HINT)) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="alert alert-info" role="alert" id="vop_infos">
                <div>
                <strong>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "VoP.info.header")),format.raw("""</strong>
                <br>
                """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "VoP.info.lead")),format.raw("""
                """),format.raw("""</div>
                <ul>
                    <li>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "Vop.info.bullet1")),format.raw("""</li>
                    <li>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "Vop.info.bullet2")),format.raw("""</li>
                    <li>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "Vop.info.bullet3")),format.raw("""</li>
                    <li>"""),_display_(Html(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "Vop.info.bullet4"))),format.raw("""</li>
                    <li>"""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "Vop.info.bullet5")),format.raw("""</li>
                    <li>"""),_display_(Html(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "Vop.info.furtherInfos", "https://www.vendor.example/changeweb.html"))),format.raw("""</li>
                </ul>
                <div>
                    <button class="btn bl-btn-flash" id="vop_infos_hide">
                        <span class="bl-button-icon fa fa-minus"></span> """),_display_(Messages("general.close")),format.raw("""
                    """),format.raw("""</button>
                    <a role="button" class="btn bl-btn-flash" id="vop_infos_hide_forever" href=""""),_display_(routes.Application.disableVopHint()),format.raw("""">
                        <span class="bl-button-icon fa fa-remove"></span> """),_display_(Messages("general.dontShowAgain")),format.raw("""
                    """),format.raw("""</a>
                </div>
            </div>
        """)))}),format.raw("""

        """),_display_(if(!controllers.branding.Branding.getBranding().hideMastheadOnIndex()) {_display_(Seq[Any](format.raw("""
            """),_display_(controllers.branding.Branding.getBranding().getMasthead(messages)),format.raw("""
        """)))}),format.raw("""

        """),format.raw("""<div class="bl-landing">

            """),_display_(/**
             * ****************************************************
             * Dashboard button: Receive DES files
             * ****************************************************/
            if(showStartPageButton(BUTTONS_ON_START_PAGE.EDS)) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="""),_display_(landingStyle),format.raw(""">
                    <h3>
                        <a href=""""),_display_(routes.DesOverview.index()),format.raw("""">
                            <p>
                            """),_display_(if(controllers.branding.Branding.getBranding().getCustomDashboardIconEds() != null) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<img class=""""),_display_(controllers.branding.Branding.getBranding().getCustomDashboardIconClass()),format.raw(""""
                                    src=""""),_display_(routes.Assets.versioned(controllers.branding.Branding.getBranding().getCustomDashboardIconEds())),format.raw(""""
                                    alt=""""),_display_(Messages("desoverview")),format.raw("""">
                            """)))}else{_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-pen" aria-hidden="true"></span>
                            """)))}),format.raw("""
                            """),format.raw("""</p>
                            """),_display_(Messages("desoverview")),format.raw("""
                            """),_display_(if(numberOfNewDesOrders > 0) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="badge bl-bg-landing-badge" id="newDesOrdersCounterBadge" title=""""),_display_(Messages("landing.info.newDesOrdersCounter")),format.raw("""">"""),_display_(numberOfNewDesOrders),format.raw("""</span>
                            """)))}),format.raw("""
                        """),format.raw("""</a>
                    </h3>
                </div>
            """)))}),format.raw("""

            """),_display_(/**
             * ****************************************************
             * Dashboard button: Payments
             * ****************************************************/
            if(showStartPageButton(BUTTONS_ON_START_PAGE.OPEN_PAYMETS)) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div>
                    <div class="""),_display_(landingStyle),format.raw(""">
                        <h3>
                            <a href=""""),_display_(routes.OpenPayments.index()),format.raw("""">
                                <p>
                                """),_display_(if(controllers.branding.Branding.getBranding().getCustomDashboardIconPayments() != null) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<img class=""""),_display_(controllers.branding.Branding.getBranding().getCustomDashboardIconClass()),format.raw(""""
                                    src=""""),_display_(routes.Assets.versioned(controllers.branding.Branding.getBranding().getCustomDashboardIconPayments())),format.raw(""""
                                    alt=""""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, views.Utils.getBranding().getOpenPaymentsLabel())),format.raw("""">
                                """)))}else{_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<span class="fa fa-edit" aria-hidden="true"></span>
                                """)))}),format.raw("""
                                """),format.raw("""</p>
                                """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, views.Utils.getBranding().getOpenPaymentsLabel())),format.raw("""
                            """),format.raw("""</a>
                        </h3>
                    </div>
                </div>
            """)))}),format.raw("""

            """),_display_(/**
             * ****************************************************
             * Dashboard button: MT940
             * ****************************************************/
            if(showStartPageButton(BUTTONS_ON_START_PAGE.CM)) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="""),_display_(landingStyle),format.raw(""">
                    <h3>
                        <a href=""""),_display_(routes.CmAccountOverview.index()),format.raw("""">
                            <p>
                            """),_display_(if(controllers.branding.Branding.getBranding().getCustomDashboardIconStatements() != null) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<img class=""""),_display_(controllers.branding.Branding.getBranding().getCustomDashboardIconClass()),format.raw(""""
                                src=""""),_display_(routes.Assets.versioned(controllers.branding.Branding.getBranding().getCustomDashboardIconStatements())),format.raw(""""
                                alt=""""),_display_(Messages("cm.overview")),format.raw("""">
                            """)))}else{_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-list" aria-hidden="true"></span>
                            """)))}),format.raw("""
                            """),format.raw("""</p>
                            """),_display_(Html(Messages("cm.overview"))),format.raw("""
                            """),_display_(if(numberOfNewStatements > 0) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="badge bl-bg-landing-badge" id="newStatementsCounterBadge" title=""""),_display_(Messages("landing.info.newStatementsCounter")),format.raw("""">"""),_display_(numberOfNewStatements),format.raw("""</span>
                            """)))}),format.raw("""
                        """),format.raw("""</a>
                    </h3>
                </div>
            """)))}),format.raw("""

            """),_display_(/**
             * ****************************************************
             * Dashboard button: Banks
             * ****************************************************/
            if(showStartPageButton(BUTTONS_ON_START_PAGE.BANKS)) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="""),_display_(landingStyle),format.raw(""">
                    <h3>
                        <a href=""""),_display_(routes.Banks.index()),format.raw("""">
                            <p>
                            """),_display_(if(controllers.branding.Branding.getBranding().getCustomDashboardIconBanks() != null) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<img class=""""),_display_(controllers.branding.Branding.getBranding().getCustomDashboardIconClass()),format.raw(""""
                                src=""""),_display_(routes.Assets.versioned(controllers.branding.Branding.getBranding().getCustomDashboardIconBanks())),format.raw(""""
                                alt=""""),_display_(Messages("banks")),format.raw("""">
                            """)))}else{_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-bank" aria-hidden="true"></span>
                            """)))}),format.raw("""
                            """),format.raw("""</p>
                            """),_display_(Messages("banks")),format.raw("""
                        """),format.raw("""</a>
                    </h3>
                </div>
            """)))}),format.raw("""

            """),_display_(/**
             * ****************************************************
             * Dashboard button: Tenants and their users
             * ****************************************************/
            if(showStartPageButton(BUTTONS_ON_START_PAGE.TENANTS)) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div>
                    <div class="""),_display_(landingStyle),format.raw(""">
                        <h3>
                            <a href=""""),_display_(routes.Tenants.index()),format.raw("""">
                                <p>
                                """),_display_(if(controllers.branding.Branding.getBranding().getCustomDashboardIconTenants() != null) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<img class=""""),_display_(controllers.branding.Branding.getBranding().getCustomDashboardIconClass()),format.raw(""""
                                    src=""""),_display_(routes.Assets.versioned(controllers.branding.Branding.getBranding().getCustomDashboardIconTenants())),format.raw(""""
                                    alt=""""),_display_(Messages("tenants.title")),format.raw("""">
                                """)))}else{_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<span class="fa fa-building" aria-hidden="true"></span>
                                """)))}),format.raw("""
                                """),format.raw("""</p>
                                """),_display_(Messages("tenants.title")),format.raw("""
                            """),format.raw("""</a>
                        </h3>
                    </div>
                </div>
            """)))}),format.raw("""

            """),_display_(/**
             * ****************************************************
             * Dashboard button: Send file
             * ****************************************************/
            if(showStartPageButton(BUTTONS_ON_START_PAGE.SEND_FILE)) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="""),_display_(landingStyle),format.raw(""">
                    <h3>
                        <a href=""""),_display_(routes.Sent.sendFileForm()),format.raw("""">
                            <p>
                            """),_display_(if(controllers.branding.Branding.getBranding().getCustomDashboardIconSendFile() != null) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<img class=""""),_display_(controllers.branding.Branding.getBranding().getCustomDashboardIconClass()),format.raw(""""
                                src=""""),_display_(routes.Assets.versioned(controllers.branding.Branding.getBranding().getCustomDashboardIconSendFile())),format.raw(""""
                                alt=""""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sendFile")),format.raw("""">
                            """)))}else{_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-upload" aria-hidden="true"></span>
                            """)))}),format.raw("""
                            """),format.raw("""</p>
                            """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sendFile")),format.raw("""
                        """),format.raw("""</a>
                    </h3>
                </div>
            """)))}),format.raw("""

            """),_display_(/**
             * ****************************************************
             * Dashboard button: Fetch file
             * ****************************************************/
            if(showStartPageButton(BUTTONS_ON_START_PAGE.FETCH_FILE)) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="""),_display_(landingStyle),format.raw(""">
                    <h3>
                        <a href=""""),_display_(routes.Fetched.fetchFileForm()),format.raw("""">
                            <p>
                            """),_display_(if(controllers.branding.Branding.getBranding().getCustomDashboardIconFetchFile() != null) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<img class=""""),_display_(controllers.branding.Branding.getBranding().getCustomDashboardIconClass()),format.raw(""""
                                src=""""),_display_(routes.Assets.versioned(controllers.branding.Branding.getBranding().getCustomDashboardIconFetchFile())),format.raw(""""
                                alt=""""),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fetchFile")),format.raw("""">
                            """)))}else{_display_(Seq[Any](format.raw("""
                                """),format.raw("""<span class="fa fa-download" aria-hidden="true"></span>
                            """)))}),format.raw("""
                            """),format.raw("""</p>
                            """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fetchFile")),format.raw("""
                        """),format.raw("""</a>
                    </h3>
                </div>
            """)))}),format.raw("""
        """),format.raw("""</div> """),format.raw("""

        """),format.raw("""
        """),_display_(/**
         * ****************************************************
         * User filter
         * ****************************************************/
        if(user.isAdmin && bankUserList != null) {_display_(Seq[Any](format.raw("""
            """),_display_(if(filterForm != null) {_display_(Seq[Any](format.raw("""
                """),_display_(/* context menu */
                navbar('id -> "index_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
                    """),_display_(/* Filter */
                    navbarbutton(
                        de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "Filter.users.title"),
                        "fa fa-filter", 'modal -> "filter_modal")),format.raw("""
                """)))}),format.raw("""

                """),format.raw("""
                """),_display_(form(routes.Application.usersFilter(true)) {_display_(Seq[Any](format.raw("""
                    """),_display_(helper.CSRF.formField),format.raw("""
                    """),_display_(/* Modal */
                    modal(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "Filter.users.title"), 'id -> "filter_modal") {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<p>"""),_display_(Messages("users.filter.info")),format.raw("""</p>
                        """),_display_(globalErrors(filterForm.globalErrors)),format.raw("""
                        """),_display_(forms.text(filterForm("text"), 'maxlength -> 255, '_label -> Messages("general.filter"))),format.raw("""
                    """)))}/* Buttons */{_display_(Seq[Any](format.raw("""
                        """),_display_(submitbutton("filter_users_submit", Messages("general.submit"), 'icon -> "fa-filter")),format.raw("""
                        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                        """),_display_(Messages("general.abort")),format.raw("""
                        """),format.raw("""</button>
                        <button type="button" class="btn btn-secondary" id="filter_reset_button">
                        """),_display_(de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reset")),format.raw("""
                        """),format.raw("""</button>
                    """)))}),format.raw("""
                """)))}/* Form end */),format.raw("""
            """)))}),format.raw("""

            """),_display_(if(filter != null) {_display_(Seq[Any](format.raw("""
                """),_display_(activefilter(filter, routes.Application.usersFilter(false))),format.raw("""
            """)))}),format.raw("""

            """),_display_(pagingsortingtable(routes.Application.usersWithPage(sort.getPageNumber, sort.getPageSize), bankUserList.size(),
                '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> Messages("users.pagenumber.end", sort.getTotalCount()))(
                "startPageUsersTable", routes.Application.usersSort(sort.getSortingColumn, sort.isSortingAscending), sort, false)/* Table headers */(
                0 -> List('_label -> "bank.customerName", '_sortAscending -> false),
                1 -> List('_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.customerID"), '_sortAscending -> false),
                2 -> List('_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.userID")),
                3 -> List('_label -> de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.status")),
                4 -> List('_label -> "users.lastlogin", '_sortAscending -> false, 'class -> "d-none d-sm-table-cell")
                )/* Table rows */{_display_(Seq[Any](format.raw("""
                """),_display_(for(bu <- bankUserList) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(sortingtablerow("startPageUsersTable",
                        bu.getUser.getId(), routes.Users.edit(bu.getUser.getId(), UserForm.Tab.GENERAL.label), false, sort = sort)/* Row content */(
                        0 -> List('_label -> bu.getBank.getTenant().getName()),
                        1 -> List('_label -> bu.getBank.getCustomerId()),
                        2 -> List('_label -> bu.getDefaultUser()),
                        3 -> List('_label -> { if (bu.isDeactivated()) { de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank.state.deactivated")} else { de.garvovio.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank.state."+bu.getState().name) } }),
                        4 -> List('_label -> dateTime(bu.getUser.getLastLogin), 'class -> "d-none d-sm-table-cell", 'noBreak -> true)
                    )),format.raw("""

                """)))}),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
        """),format.raw("""
        """),_display_(/**
         * ****************************************************
         * MT940 section of the start page
         * ****************************************************/
        if(accountSort != null) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                <div class="card-header">
                    <h4 class="card-title">"""),_display_(Messages("balancelists.title")),format.raw("""</h4>
                </div>
                <div class="card-body">
                """),_display_(cm.balanceliststable(data, dateFrom, dateCount, valueBalances, balancesWithAdvices(), accountSort, true, false)),format.raw("""
                """),format.raw("""</div>
            </div>
            """),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Meets the Template13 contract, whose type arguments are the thirteen parameter types (the
   * eleven page values, the request and the messages) followed by the result type. Here the
   * implicit request and messages are passed as an ordinary list. Unlike apply, no parameter has a
   * default, so a caller of render must pass 0L or null itself for the two counts, the filter form
   * and the filter text. The output is exactly what apply produces for the same arguments.
   */
  def render(bankUserList:java.util.List[de.garvovio.banking.database.vo.BankUser],sort:controllers.util.SortingHandler,data:Array[de.garvovio.banking.mt940.api.ValueBalancesDataProvider#Data],dateFrom:java.util.Date,dateCount:java.lang.Integer,valueBalances:java.lang.Boolean,accountSort:controllers.util.SortingHandler,numberOfNewDesOrders:java.lang.Long,numberOfNewStatements:java.lang.Long,filterForm:Form[models.SimpleTextForm],filter:String,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(bankUserList,sort,data,dateFrom,dateCount,valueBalances,accountSort,numberOfNewDesOrders,numberOfNewStatements,filterForm,filter)(request,messages)

  /**
   * Exposes the template as a curried function value. The first call takes the eleven page values
   * and returns a function that waits for the request and messages and then calls apply. Default
   * arguments do not carry over into this function type, so every value must be given, with null
   * or 0L where apply would default. A caller can fix the page data first and supply the request
   * later.
   */
  def f:((java.util.List[de.garvovio.banking.database.vo.BankUser],controllers.util.SortingHandler,Array[de.garvovio.banking.mt940.api.ValueBalancesDataProvider#Data],java.util.Date,java.lang.Integer,java.lang.Boolean,controllers.util.SortingHandler,java.lang.Long,java.lang.Long,Form[models.SimpleTextForm],String) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (bankUserList,sort,data,dateFrom,dateCount,valueBalances,accountSort,numberOfNewDesOrders,numberOfNewStatements,filterForm,filter) => (request,messages) => apply(bankUserList,sort,data,dateFrom,dateCount,valueBalances,accountSort,numberOfNewDesOrders,numberOfNewStatements,filterForm,filter)(request,messages)

  /**
   * Returns this object typed as its own singleton type. Code holding the reference therefore
   * keeps apply, render and f with their exact signatures instead of a wider template type.
   */
  def ref: this.type = this

}
