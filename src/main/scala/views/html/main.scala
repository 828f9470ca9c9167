/*
 * Renders the common HTML page shell that a view passes its own body into. It produces a head with
 * icons, branded stylesheets and scripts, then a fixed top navbar whose menus depend on the
 * signed-in user's permissions. After that come a header with the title, optional collapsible lead
 * text and flash alerts, then the body and a footer. apply builds the page as one sequence of raw
 * markup strings and displayed values, and HtmlFormat escapes those values unless they are wrapped
 * in Html. The private helpers emit repeated fragments and answer permission questions, and every
 * permission check first resolves the user from the request through user(), so the request must be
 * in implicit scope wherever they are called.
 */
package views.html

import controllers.branding.Branding
import controllers.util.UserNotificationHandler
import controllers.{BLSyncCache, Logins, Setup, routes}
import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.api.{PreferenceUtil, Util}
import de.garvovio.banking.database.vo.User
import de.garvovio.util.StringUtils
import play.api.i18n.Messages
import play.api.mvc.Call
import play.core.j.PlayMagicForJava.{javaRequestHeader2ScalaRequestHeader, `list asScalaBuffer` => list}
import play.mvc.Security
import play.twirl.api.{Html, Template9}
import play.twirl.api.TwirlFeatureImports.defining
import views.html.helper.{CSRF, form}
import views.{Menu, Utils}
import models.payments.PaymentUtils;
import java.lang.Boolean

/**
 * Implements the nine-argument template interface in the order title, lead, menu, helpUrl,
 * showNavBar, showLead, content, request, messages, so callers that only know that interface can
 * use render. Because of the import above, Boolean here is java.lang.Boolean, so showNavBar and
 * showLead are boxed. They are unboxed where they meet && or if, so passing null for either fails
 * where it is used. The helpers below declare scala.Boolean results to keep clear of that boxed
 * type. The object holds no fields, so all per-page data arrives through parameters and the
 * request.
 */
object main extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template9[String,String,Menu,String,Boolean,Boolean,Html,play.mvc.Http.Request,play.i18n.Messages, play.twirl.api.HtmlFormat.Appendable] {

  /**
    * My super template which diplays title and my navBarBrandings.
    *
    * @param title The page title.
    * @param content The page content.
    **/
  def apply/*1.2*/(title: String, lead: String, menu: Menu = null, helpUrl: String = null, showNavBar: Boolean = true, showLead: Boolean = false)(content: Html)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Writes the page in document order as one sequence of literal markup and displayed values.
    // Several blocks depend on the request: the push script and consent modal need
    // activatePushNotification(), the menus need showNavBar and a non-null user(), the language
    // switcher is skipped on POST, and the header block needs a non-empty title, with lead adding
    // a collapsible card only then. The <title> holds the display name, plus a dash and the title
    // only when title is non-empty, so null and "" render alike. A "newUser" flash value is
    // escaped before it goes into its message, while the message itself stays markup.
    _display_(Seq[Any](format.raw/*1.3*/("""
    """),format.raw/*6.5*/("""

    """),format.raw/*8.5*/("""

    """),format.raw/*10.5*/("""

    """),format.raw/*12.5*/("""

    """),format.raw/*14.5*/("""

    """),format.raw/*16.5*/("""

    """),format.raw/*18.5*/("""

    """),format.raw/*20.5*/("""

    """),format.raw/*22.5*/("""

    """),format.raw/*24.5*/("""

    """),format.raw/*26.5*/("""

    """),format.raw/*28.5*/("""

    """),format.raw/*30.5*/("""

    """),format.raw/*32.5*/("""

    """),format.raw/*34.5*/("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw/*36.5*/("""<!DOCTYPE html>
    <html lang="en">
        <head>
            <meta charset="utf-8">
            <meta http-equiv="X-UA-Compatible" content="IE=edge">
            <meta name="viewport" content="width=device-width, initial-scale=1">

            <link rel="shortcut icon" href=""""),_display_(routes.Assets.versioned(Setup.FAVICON_ICO)),format.raw/*44.46*/("""">
            <link rel="icon" type="image/png" href=""""),_display_(routes.Assets.versioned(Setup.FAVICON_PNG)),format.raw/*45.54*/("""" sizes="32x32">
            <link rel="apple-touch-icon" sizes="180x180" href=""""),_display_(routes.Assets.versioned(Setup.APPLE_TOUCH_ICON)),format.raw/*46.65*/("""">
            <meta name="msapplication-TileImage" content=""""),_display_(routes.Assets.versioned(Setup.MSTILE)),format.raw/*47.58*/("""">
            """),format.raw/*48.13*/("""
            """),format.raw/*49.13*/("""<title>"""),_display_(Setup.DISPLAY_NAME),format.raw/*49.52*/(""" """),_display_(if(title != null && title.nonEmpty)/*49.102*/ {_display_(Seq[Any](format.raw/*49.104*/(""" """),format.raw/*49.105*/("""- """),_display_(title)))}),format.raw/*49.123*/("""</title>
            """),format.raw/*50.13*/("""
            """),_display_(/*51.14*/for(cssFile <- list(Branding.getBranding.getBootstrapCSS)) yield /*51.71*/ {_display_(Seq[Any](format.raw/*51.73*/("""
                """),_display_(/*52.18*/stylesheet(cssFile)),format.raw/*52.37*/("""
            """)))}),format.raw/*53.14*/("""
            """),format.raw/*54.13*/("""
            """),_display_(/*55.14*/stylesheet("main.css", "screen")),format.raw/*55.46*/("""
            """),_display_(/*56.14*/stylesheet("font-awesome.css", "screen")),format.raw/*56.54*/("""
            """),_display_(/*57.14*/stylesheet("dropzone.css", "screen")),format.raw/*57.50*/("""
            """),format.raw/*58.13*/("""
            """),_display_(/*59.14*/for(cssFile <- list(Branding.getBranding.getBrandingCSS)) yield /*59.71*/ {_display_(Seq[Any](format.raw/*59.73*/("""
                """),_display_(/*60.18*/stylesheet(cssFile)),format.raw/*60.37*/("""
            """)))}),format.raw/*61.14*/("""
            """),format.raw/*62.13*/("""
            """),_display_(/*63.14*/javascript("jquery-3.7.1.js")()),format.raw/*63.43*/("""
            """),format.raw/*64.13*/("""
            """),_display_(/*65.14*/javascript("bootstrap.bundle.js")()),format.raw/*65.47*/("""
            """),format.raw/*66.13*/("""
            """),_display_(/*67.14*/javascript("blutils.js", "blutils-js")("lang" -> messages.lang().language())),format.raw/*67.93*/("""
            """),format.raw/*68.13*/("""
            """),_display_(/*69.14*/if(activatePushNotification())/*69.44*/{_display_(Seq[Any](format.raw/*69.45*/("""
                """),_display_(/*70.18*/javascript("pushnotification/register.js", "push_service_handler")(
                        "serviceworker" -> routes.Assets.versioned("javascripts/pushnotification/serviceworker.js").toString,
                        // the key is converted from URL-safe to standard Base64 without padding
                        "vapidpubkey" -> UserNotificationHandler.getInstance.getPublicKey.replace('_', '/').replace('-', '+').replaceAll("=", "")
                )),format.raw/*74.18*/("""
            """)))}),format.raw/*75.14*/("""
            """),_display_(Html(Setup.HTML_HEADER)),format.raw/*76.50*/("""
        """),format.raw/*77.9*/("""</head>
        <body class="bl-main-body">

            """),_display_(if(activatePushNotification())/*80.56*/{_display_(Seq[Any](format.raw/*80.57*/("""
                """),_display_(modal("pushnotification.request.title", 'id -> "pushnotification_request_modal") {_display_(Seq[Any](format.raw("""
                    """),_display_(Messages("pushnotification.request.message")),format.raw("""
                """)))} {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<button type="button" class="btn btn-primary" id="pushnotification_request_accept">
                    """),_display_(Messages("general.yes")),format.raw("""
                    """),format.raw("""</button>
                    <button type="button" class="btn btn-default" id="pushnotification_request_decline">
                    """),_display_(Messages("general.no")),format.raw("""
                    """),format.raw("""</button>
                """)))}),format.raw/*84.18*/("""
                """),_display_(form(routes.Application.registerUserNotification, 'id -> "user_notification_form") {_display_(Seq[Any](format.raw("""
                    """),_display_(CSRF.formField),format.raw("""
                    """),format.raw("""<input type="hidden" id="text" name="text">
                """)))}),format.raw/*88.18*/("""
            """)))}),format.raw/*89.14*/("""

            """),format.raw("""
        """),format.raw/*91.13*/("""<div class="container-fluid">
            """),format.raw/*93.13*/("""
            """),_display_(navbar('id -> "top", '_label -> productName(), '_labelAction -> controllers.routes.Application.index, 'class -> "fixed-top") {_display_(Seq[Any](format.raw/*94.85*/("""
                """),format.raw/*95.17*/("""<ul class="nav navbar-nav">
                """),_display_(if(showNavBar && user() != null)/*96.61*/{_display_(Seq[Any](format.raw/*96.62*/("""
                    """),_display_(if(allowVEU() || allowFetchedFiles() || allowSentFiles() || allowFolderFiles() || allowNotifications())/*97.133*/{_display_(Seq[Any](format.raw/*97.134*/("""
                        """),_display_(menuDropdown(Menu.isOrdersMenu(menu),"fa fa-exchange","GeneralMessages.orders")/*98.151*/  {_display_(Seq[Any](format.raw/*98.154*/("""
                            """),_display_(if(allowVEU())/*99.42*/{_display_(Seq[Any](format.raw/*99.43*/("""
                                """),_display_(if(!user().isLocalUser)/*100.53*/{_display_(Seq[Any](format.raw/*100.54*/("""
                                    """),_display_(menuDropdownItem(routes.DesOverview.index, Menu.DesOverview,"fa fa-pen","desoverview", menu)),format.raw/*101.130*/("""
                                """)))}),format.raw/*102.50*/("""
                                """),_display_(menuDropdownItem(routes.DesHistory.index(), Menu.DesSigned,"fa fa-check","deshistory.signed", menu)),format.raw/*103.141*/("""
                                """),_display_(menuDropdownItem(routes.DesHistory.index(false),Menu.DesCancelled,"fa fa-remove","deshistory.cancelled", menu)),format.raw/*104.153*/("""
                                """),_display_(if(allowFetchedFiles() || allowSentFiles())/*105.93*/{_display_(Seq[Any](format.raw/*105.94*/("""
                                    """),format.raw/*106.37*/("""<li><hr class="dropdown-divider"></li>
                                """)))}),format.raw/*107.34*/("""
                            """)))}),format.raw/*108.30*/("""
                            """),_display_(if(allowFetchedFiles())/*109.66*/{_display_(Seq[Any](format.raw/*109.67*/("""
                                """),_display_(menuDropdownItem(routes.Fetched.index(), Menu.Fetched,"fa fa-circle-arrow-down",getString(messages.lang().locale, "GeneralMessages.fetchedFiles"), menu)),format.raw/*110.169*/("""
                            """)))}),format.raw/*111.30*/("""
                            """),_display_(if(allowSentFiles())/*112.64*/{_display_(Seq[Any](format.raw/*112.65*/("""
                                """),_display_(menuDropdownItem(routes.Sent.index(), Menu.Sent,"fa fa-circle-arrow-up","sent.title", menu)),format.raw/*113.132*/("""
                            """)))}),format.raw/*114.30*/("""
                            """),_display_(if(allowFolderFiles())/*115.66*/{_display_(Seq[Any](format.raw/*115.67*/("""
                                """),_display_(menuDropdownItem(routes.Folders.listFiles(), Menu.SendFolderFiles,"fa fa-external-link","folders.files.title", menu)),format.raw/*116.164*/("""
                            """)))}),format.raw/*117.30*/("""
                            """),_display_(if(allowNotifications())/*118.67*/{_display_(Seq[Any](format.raw/*118.68*/("""
                                """),_display_(menuDropdownItem(routes.Notifications.index, Menu.Notifications,"fa fa-envelope",getString(messages.lang().locale, "GeneralMessages.notifications"), menu)),format.raw/*119.177*/("""
                            """)))}),format.raw/*120.30*/("""
                        """)))}),format.raw/*121.27*/("""
                    """)))}),format.raw/*122.22*/("""
                    """),_display_(if(allowPayments())/*123.55*/{_display_(Seq[Any](format.raw/*123.56*/("""
                        """),_display_(menuDropdown(Menu.isPaymentsMenu(menu), "fa fa-money-bill", "GeneralMessages.payments")  {_display_(Seq[Any](format.raw/*124.172*/("""
                            """),_display_(menuDropdownItem(routes.OpenPayments.index(), Menu.OpenPayments,"fa fa-edit",Utils.getBranding.getOpenPaymentsLabel, menu)),format.raw/*125.142*/("""
                            """),_display_(menuDropdownItem(routes.SignedPayments.index(), Menu.SignedPayments,"fa fa-square-check","GeneralMessages.signedPayments", menu)),format.raw/*126.151*/("""
                            """),_display_(menuDropdownItem(routes.PeriodicPayments.index(), Menu.PeriodicPayments,"fa fa-repeat","GeneralMessages.periodicPayments", menu)),format.raw/*127.154*/("""
                            """),_display_(menuDropdownItem(routes.PaymentTemplates.index(), Menu.PaymentTemplates,"fa fa-file","paymenttemplates", menu)),format.raw/*128.139*/("""
                            """),format.raw/*129.29*/("""<li><hr class="dropdown-divider"></li>
                            """),_display_(menuDropdownItem(routes.Originators.index, Menu.Originators,"fa fa-user","originators", menu)),format.raw/*130.133*/("""
                            """),_display_(menuDropdownItem(routes.Recipients.index(), Menu.Recipients,"fa fa-address-book",Branding.getBranding.getRecipientsLabel(messages), menu)),format.raw/*131.171*/("""
                            """),_display_(if(Utils.useSepaMandates(user()))/*132.67*/{_display_(Seq[Any](format.raw/*132.68*/("""
                                """),_display_(menuDropdownItem(routes.Recipients.index(true), Menu.SepaMandates,"fa fa-eur","mandates", menu)),format.raw/*133.173*/("""
                            """)))}),format.raw/*134.30*/("""
                        """)))}),format.raw/*135.27*/("""
                    """)))}),format.raw/*136.22*/("""
                    """),_display_(if(allowCM())/*138.47*/{_display_(Seq[Any](format.raw/*138.48*/("""
                        """),_display_(menuDropdown(Menu.isCmMenu(menu), "fa fa-align-justify", Branding.getBranding.getCmNavbarLabel(messages))  {_display_(Seq[Any](format.raw/*139.133*/("""
                            """),_display_(menuDropdownItem(routes.CmAccountOverview.index, Menu.CmAccountoverview,"fa fa-list","GeneralMessages.accountOverview", menu)),format.raw/*140.154*/("""
                            """),_display_(menuDropdownItem(routes.Bookings.bookings(-1, null, null, null, null), Menu.Bookings,"fa fa-tag","GeneralMessages.bookings", menu)),format.raw/*141.164*/("""
                            """),_display_(menuDropdownItem(routes.DtiView.dti(-1, null), Menu.Dti,"fa fa-tags","dti.title", menu)),format.raw/*142.113*/("""
                            """),format.raw/*143.29*/("""<li><hr class="dropdown-divider"></li>
                            """),_display_(menuDropdownItem(routes.Balances.balances(-1), Menu.Balances,"fa fa-signal","balances.title", menu)),format.raw/*144.136*/("""
                            """),_display_(menuDropdownItem(routes.BalanceLists.balancelists(), Menu.Balancelists,"fa fa-align-left","balancelists.title", menu)),format.raw/*145.154*/("""
                            """),format.raw/*146.29*/("""<li><hr class="dropdown-divider"></li>
                            """),_display_(menuDropdownItem(routes.Conversions.index(), Menu.Conversions,"fa fa-share","conversions.header", menu)),format.raw/*147.140*/("""
                            """),_display_(if(Utils.showAutomaticExports(user()))/*148.80*/{_display_(Seq[Any](format.raw/*148.81*/("""
                                """),_display_(menuDropdownItem(routes.AutomaticExports.index, Menu.AutExports,"fa fa-file-export",getString(messages.lang().locale, "GeneralMessages.automaticExports"), menu)),format.raw/*149.174*/("""
                            """)))}),format.raw/*150.30*/("""
                            """),_display_(menuDropdownItem(routes.AutomaticExports.files, Menu.AutExportsFiles,"fa fa-file","autexports.files.header", menu)),format.raw/*151.147*/("""
                            """),format.raw/*152.29*/("""<li><hr class="dropdown-divider"></li>
                            """),_display_(if(!Branding.getBranding.hidePDFStatements())/*153.87*/{_display_(Seq[Any](format.raw/*153.88*/("""
                                """),_display_(menuDropdownItem(routes.PDFStatements.index, Menu.PDFStatements,"fa fa-file-pdf","pdfstatements.header", menu)),format.raw/*154.157*/("""
                            """)))}),format.raw/*155.30*/("""
                        """)))}),format.raw/*156.27*/("""
                    """)))}),format.raw/*157.22*/("""
                    """),_display_(if(allowAWV())/*159.50*/{_display_(Seq[Any](format.raw/*159.51*/("""
                        """),_display_(menuDropdown(Menu.isAwvMenu(menu), "fa fa-map-signs", "awv")  {_display_(Seq[Any](format.raw/*160.101*/("""
                            """),_display_(menuDropdownItem(routes.Awv.notifications(), Menu.AwvNotifications,"fa fa-th-list","awv.notifications", menu)),format.raw/*161.133*/("""
                            """),_display_(menuDropdownItem(routes.Awv.participants, Menu.AwvParticipants,"fa fa-id-card","awv.participants.title", menu)),format.raw/*162.132*/("""
                        """)))}),format.raw/*163.27*/("""
                    """)))}),format.raw/*164.22*/("""
                    """),_display_(if(allowSettings)/*166.53*/{_display_(Seq[Any](format.raw/*166.54*/("""
                        """),_display_(menuDropdown(Menu.isSettingsMenu(menu), "fa fa-cog", "settings")  {_display_(Seq[Any](format.raw/*167.104*/("""
                            """),_display_(if(user().isAdmin || user().isTenantAdmin)/*168.61*/{_display_(Seq[Any](format.raw/*168.62*/("""
                                """),_display_(menuDropdownItem(routes.Tenants.index(), Menu.Tenants,"fa fa-building","tenants.title", menu)),format.raw/*169.136*/("""
                            """)))}),format.raw/*170.30*/("""
                            """),_display_(if(allowBankAndAccounts())/*171.69*/{_display_(Seq[Any](format.raw/*171.70*/("""
                                """),_display_(menuDropdownItem(routes.Banks.index, Menu.Banks,"fa fa-bank","banks", menu)),format.raw/*172.117*/("""
                                """),_display_(menuDropdownItem(routes.Accounts.index, Menu.Accounts,"fa fa-id-card","GeneralMessages.accounts", menu)),format.raw/*173.125*/("""
                            """)))}),format.raw/*174.30*/("""

                            """),format.raw/*176.29*/("""
                            """),_display_(if(allowBankAndAccounts() || user().isAdmin || user().isTenantAdmin)/*177.112*/{_display_(Seq[Any](format.raw/*177.113*/("""
                                """),format.raw/*178.33*/("""<li><hr class="dropdown-divider"></li>
                            """)))}),format.raw/*179.30*/("""

                            """),_display_(menuDropdownItem(routes.FetchSchedule.index, Menu.FetchSchedule,"fa fa-tasks","fetchschedule.title", menu)),format.raw/*181.143*/("""
                            """),_display_(if(user().isAdmin && !Branding.getBranding.hideSendDirectories() && allowFolderFiles)/*182.93*/{_display_(Seq[Any](format.raw/*182.94*/("""
                                """),_display_(menuDropdownItem(routes.Folders.index, Menu.SendFolders,"fa fa-folder-open","folders.title", menu)),format.raw/*183.141*/("""
                            """)))}),format.raw/*184.30*/("""

                            """),format.raw/*186.29*/("""<li><hr class="dropdown-divider"></li>

                            """),_display_(if(!user().getManageableTenants.isEmpty)/*188.87*/{_display_(Seq[Any](format.raw/*188.88*/("""
                                """),_display_(menuDropdownItem(routes.Users.index, Menu.Users,"fa fa-users",getString(messages.lang().locale, "GeneralMessages.userAdministration"), menu)),format.raw/*189.158*/("""
                            """)))}),format.raw/*190.30*/("""
                            """),_display_(menuDropdownItem(routes.Preferences.showPreferences, Menu.Preferences,"fa fa-wrench","preferences", menu)),format.raw/*191.142*/("""
                            """),_display_(if(user().isAdmin)/*192.61*/{_display_(Seq[Any](format.raw/*192.62*/("""
                                """),_display_(menuDropdownItem(routes.Preferences.showAdminPreferences(), Menu.Settings,"fa fa-cog","adminsettings", menu)),format.raw/*193.147*/("""
                            """)))}),format.raw/*194.30*/("""

                           
                            """),_display_(menuDropdownItem(routes.Yubikeys.index(null), Menu.Yubikeys,"fa fa-shield","yubikeys", menu)),format.raw/*197.129*/("""
                            """),_display_(if(!user().isLocalUser && Util.isSyncronizationAllowed(user()))/*198.105*/{_display_(Seq[Any](format.raw/*198.106*/("""
                                """),_display_(menuDropdownItem(routes.AppSync.start, Menu.SyncWithApp,"fa fa-mobile-alt","syncwithapp", menu)),format.raw/*199.138*/("""
                            """)))}),format.raw/*200.30*/("""

                            """),format.raw/*202.29*/("""
                            """),format.raw/*203.29*/("""<li><hr class="dropdown-divider"></li>

                            """),_display_(menuDropdownItem(routes.Logs.index, Menu.Logs,"fa fa-receipt","logs", menu)),format.raw/*205.113*/("""

                            """),_display_(if(Branding.getBranding.showSendLogsMenu())/*207.86*/{_display_(Seq[Any](format.raw/*207.87*/("""
                                """),_display_(menuDropdownItem(routes.SendLogs.index, Menu.SendTraces,"fa fa-chart-column",Branding.getBranding.sendLogsButtonLabel(messages), menu)),format.raw/*208.184*/("""
                            """)))}),format.raw/*209.30*/("""
                            """),_display_(if(Branding.getBranding.getRemoteSupportURL.isPresent)/*210.87*/{_display_(Seq[Any](format.raw/*210.88*/("""
                                """),format.raw/*211.33*/("""<li>
                                    <a class="dropdown-item" href=""""),_display_(Branding.getBranding.getRemoteSupportURL.get),format.raw/*212.89*/(""""
                                    target="_blank">
                                        <span class="bl-action-menu-icon fa fa-desktop"></span>"""),_display_(Messages(Branding.getBranding.getRemoteSupportLabel)),format.raw/*214.123*/("""
                                    """),format.raw/*215.37*/("""</a>
                                </li>
                            """)))}),format.raw/*217.30*/("""
                        """)))}),format.raw/*218.26*/("""
                    """)))}),format.raw/*219.22*/("""
                """)))}),format.raw/*220.18*/("""
                """),format.raw/*221.17*/("""</ul>
            """)))} {_display_(Seq[Any](format.raw/*222.15*/("""
                """),_display_(if (showNavBar && user() != null && allowPayments() && !BLSyncCache.getCachedPaymentTypesForNewPayment(messages,user.getName).isEmpty)/*223.134*/ {_display_(Seq[Any](format.raw/*223.136*/("""
                    """),format.raw/*225.21*/("""
                    """),_display_(navbarbutton("openpayments.new", "fa fa-plus", 'class -> Branding.getBranding.getNavbarQuickButtonsClass, 'dropdownItems -> {
                        // Builds one dropdown entry per cached (payment type, label) pair: a link
                        // to the new-payment page for the type's name, the type's icon, and the
                        // label. The cache is read twice per page: once in the enclosing
                        // condition, which skips the whole button when no types come back, and
                        // again here. The button also needs showNavBar, a user and
                        // allowPayments(). Each entry is a Seq of symbol/value options, and the
                        // results are collected into an array for navbarbutton's dropdownItems
                        // option.
                        for(paymentType <- list(BLSyncCache.getCachedPaymentTypesForNewPayment(messages, user.getName))) yield Seq('link -> controllers.routes.OpenPayments.newPayment(paymentType._1.name()), 'icon -> PaymentUtils.getPmtTypeIcon(paymentType._1), '_label -> paymentType._2)
                    }.toArray)),format.raw/*227.23*/("""
                """)))}),format.raw/*228.18*/("""
                """),_display_(if (showNavBar && user() != null && allowSettings && user().isAdmin && Branding.getBranding.doTenantsWithBank())/*229.145*/ {_display_(Seq[Any](format.raw/*229.147*/("""
                    """),format.raw/*231.21*/("""
                    """),_display_(navbarbutton("tenants.new", "fa fa-plus", 'link -> controllers.routes.Tenants.newTenantDirect, 'class -> Branding.getBranding.getNavbarQuickButtonsClass)),format.raw/*232.144*/("""
                """)))}),format.raw/*233.18*/("""

                """),_display_(if(Utils.getBranding.showSendLogsButton())/*235.50*/ {_display_(Seq[Any](format.raw/*235.52*/("""
                    """),_display_(navbarbutton("main.help", "fa fa-circle-question", 'link -> controllers.routes.SendLogs.index, 'class -> Branding.getBranding.getNavbarHelpButtonClass)),format.raw/*236.180*/("""
                """)))}/*237.19*/else/*237.24*/{_display_(Seq[Any](format.raw/*237.25*/("""
                    """),_display_(navbarbutton(Branding.getBranding.getOnlineHelpLabel, "fa fa-circle-question", 'link -> Utils.helpUrl(helpUrl, messages.lang().locale, request), 'linkInNewTab -> true, 'class -> Branding.getBranding.getNavbarHelpButtonClass)),format.raw/*238.240*/("""
                """)))}),format.raw/*239.18*/("""
                """),_display_(if (Utils.getBranding.hasContactButton())/*241.73*/ {_display_(Seq[Any](format.raw/*241.75*/("""
                    """),_display_(navbarbutton(Utils.getBranding.getContactButtonLabel, "fa fa-id-card", 'link -> Utils.getBranding.getContactButtonLink, 'linkInNewTab -> true, 'class -> Branding.getBranding.getNavbarHelpButtonClass)),format.raw/*242.198*/("""
                """)))}),format.raw/*243.18*/("""
                """),_display_(if (!isPostPage())/*245.50*/{_display_(Seq[Any](format.raw/*245.51*/("""
                    """),_display_(navbarbutton(
                        StringUtils.capitalize(messages.lang.locale.getDisplayLanguage(messages.lang.locale)),
                        "fa fa-flag",
                        'id -> "lang-button",
                        'class -> Branding.getBranding.getNavbarHelpButtonClass,
                        'dropdownItems -> {
                            // Lists every language from Logins.getLanguages() except the one
                            // currently in use, each given as (code, text). An entry links to
                            // switchLang for its code and gets the id "lang-" plus the code, e.g.
                            // "lang-en". The button label is the current language named in its own
                            // locale (French gives "français"), passed through
                            // StringUtils.capitalize. With only one configured language the
                            // dropdown list comes out empty.
                            for(
                                    (code, text) <- list(Logins.getLanguages()) if !code.equals(messages.lang().language()))
                                yield Seq('link -> routes.Logins.switchLang(code), '_label -> text, 'id -> ("lang-" + code))
                            }.toArray)),format.raw/*256.25*/("""
                """)))}),format.raw/*257.18*/("""
                """),_display_(if (Setup.SETUP_COMPLETE && user() != null) {_display_(Seq[Any](format.raw/*258.75*/("""
                    """),_display_(navbarbutton("login.logoff", "fa fa-sign-out", 'link -> (if(Logins.openIdLogOffUrl != null) Logins.openIdLogOffUrl else routes.Logins.logoff), 'class -> Branding.getBranding.getLogoffButtonClass)),format.raw/*259.226*/("""
                """)))}),format.raw/*260.18*/("""
            """)))}),format.raw/*261.14*/("""
        """),format.raw/*262.9*/("""<header>
            """),_display_(if(title != null && title.nonEmpty)/*263.54*/ {_display_(Seq[Any](format.raw/*263.56*/("""
                """),format.raw/*264.17*/("""<div id="page-title" class="page-title">
                """),_display_(if(lead != null && lead.nonEmpty)/*265.53*/ {_display_(Seq[Any](format.raw/*265.55*/("""
                    """),format.raw/*266.21*/("""<h3>
                        <a data-bs-toggle="collapse" href="#lead-collapse" role="button" aria-expanded=""""),_display_(showLead.toString),format.raw/*267.107*/("""" aria-controls="lead-collapse">
                            """),_display_(title),format.raw/*268.30*/(""" """),format.raw/*268.31*/("""<small>&nbsp;<span class="fa fa-circle-info" aria-hidden="true"></span></small>
                        </a>
                    </h3>
                    <div id="lead-collapse" class="collapse """),_display_(if(showLead)/*271.62*/{_display_(Seq[Any](format.raw/*271.63*/("""show""")))}),format.raw/*271.67*/("""">
                        <div class="card card-body">"""),_display_(lead),format.raw/*272.54*/("""</div>
                    </div>
                """)))}/*274.19*/else/*274.24*/{_display_(Seq[Any](format.raw/*274.25*/("""
                    """),format.raw/*275.21*/("""<h3>"""),_display_(title),format.raw/*275.27*/("""</h3>
                """)))}),format.raw/*276.18*/("""
                """),format.raw/*277.17*/("""</div>
                <hr>
            """)))}),format.raw/*279.14*/("""
        """),format.raw/*280.9*/("""<noscript>
            <div class="alert alert-danger" role="alert">
            """),_display_(Messages("general.javascriptWarning", Setup.DISPLAY_NAME)),format.raw/*282.86*/("""
            """),format.raw/*283.13*/("""</div>
        </noscript>
            """),_display_(flashItem("success","alert-success",false, if (request.flash().get("sendItems").isPresent) printSendReport(request.flash().get("sendItems").get)  else null)),format.raw/*285.151*/("""
            """),_display_(flashItem("HTMLsuccess", "alert-success", true)),format.raw/*286.38*/("""
            """),_display_(flashItem("info", "alert-info", false)),format.raw/*287.38*/("""
            """),_display_(flashItem("HTMLinfo", "alert-info", true)),format.raw/*288.38*/("""
            """),_display_(flashItem("warning", "alert-warning", false)),format.raw/*289.40*/("""
            """),_display_(flashItem("HTMLwarning", "alert-warning", true)),format.raw/*290.54*/("""
            """),_display_(flashItem("error", "alert-danger", false)),format.raw/*291.32*/("""
            """),_display_(flashItem("HTMLerror", "alert-danger", true)),format.raw/*292.38*/("""
            """),_display_(if (request.flash().get("newUser").isPresent) {_display_(Seq[Any](format.raw/*293.64*/("""
                """),format.raw/*294.17*/("""<div class="alert alert-success">
                """),_display_(Html(Messages("users.created", play.twirl.api.HtmlFormat.escape(request.flash().get("newUser").get)))),format.raw/*295.72*/("""
                """),format.raw/*296.17*/("""</div>
            """)))}),format.raw/*297.14*/("""

            """),_display_(if (request.flash().get("sendItems").isPresent && !request.flash().get("success").isPresent) {_display_(Seq[Any](format.raw/*299.60*/("""
                """),format.raw/*300.17*/("""<div class="alert alert-info">
                """),_display_(printSendReport(request.flash().get("sendItems").get)),format.raw/*301.74*/("""
                """),format.raw/*302.17*/("""</div>
            """)))}),format.raw/*303.14*/("""
        """),format.raw/*304.9*/("""</header>
            """),_display_(content),format.raw/*305.22*/("""
        """),format.raw/*306.9*/("""</div>"""),format.raw/*306.15*/("""

        """),format.raw/*308.9*/("""<footer class="footer">
            <div class="container-fluid">
                <div id="footer-info" class="footer-element pull-left-not-xs">
                    <span class="text-muted">
                        """),_display_(if(Setup.SETUP_COMPLETE && user() != null) {if (user() != null) {_display_(Seq[Any](format.raw/*312.144*/("""
                            """),_display_(Messages("main.footer.login", user().getName)),format.raw/*313.89*/("""
                        """)))}} else {_display_(Seq[Any](format.raw/*314.93*/("""
                            """),_display_(if (Branding.getBranding.showCreatedByBLText) {_display_(Seq[Any](format.raw/*315.98*/("""
                                """),format.raw/*316.33*/("""<a href="https://www.software-vendor.example" target="_blank">"""),_display_(Messages("main.footer")),format.raw/*316.120*/("""</a>
                            """)))}),format.raw/*317.30*/("""
                        """)))}),format.raw/*318.26*/("""
                    """),format.raw/*319.21*/("""</span>
                    """),_display_(if(request.session.get("iid").isPresent)/*320.50*/{_display_(Seq[Any](format.raw/*320.51*/("""
                        """),format.raw/*320.52*/("""<a href=""""),_display_(routes.Logins.deImpersonate),format.raw/*320.83*/("""">back</a>
                    """)))}),format.raw/*320.93*/("""
                """),format.raw/*321.17*/("""</div>
                <div id="footer-version" class="footer-element pull-right-not-xs">
                    <span class="text-muted">"""),_display_(Messages("landing.version", Setup.VERSION)),format.raw/*323.100*/("""</span>
                    """),_display_(if (Setup.IMPRINT_URL != null) {_display_(Seq[Any](format.raw/*324.66*/("""
                        """),format.raw/*325.25*/("""<span>&nbsp;&#124;&nbsp;</span>
                        <a href=""""),_display_(Setup.IMPRINT_URL),format.raw/*326.35*/("""" target="_blank">"""),_display_(Messages("general.imprint")),format.raw/*326.95*/("""</a>
                    """)))}),format.raw/*327.22*/("""
                    """),_display_(if (Setup.PRIVACY_PAGE_URL != null) {_display_(Seq[Any](format.raw/*328.71*/("""
                        """),format.raw/*329.24*/("""<span>&nbsp;&#124;&nbsp;</span>
                        <a href=""""),_display_(Setup.PRIVACY_PAGE_URL),format.raw/*330.39*/("""" target="_blank">"""),_display_(Messages("general.privacyPolicy")),format.raw/*330.104*/("""</a>
                    """)))}),format.raw/*331.21*/("""
                    """),_display_(if (Setup.ACCESSIBILITY_PAGE_URL != null) {_display_(Seq[Any](format.raw/*332.82*/("""
                        """),format.raw/*333.24*/("""<span>&nbsp;&#124;&nbsp;</span>
                        <a href=""""),_display_(Setup.ACCESSIBILITY_PAGE_URL),format.raw/*334.40*/("""" target="_blank">"""),_display_(Messages("general.accessibility")),format.raw/*334.106*/("""</a>
                    """)))}),format.raw/*335.21*/("""
                    """),format.raw/*336.21*/("""&nbsp;
                </div>
            </div>
        </footer>
        </body>
    </html>
""")))
  }

  /**
   * Flat form of apply taking all nine values positionally, with request and messages passed
   * explicitly rather than implicitly. It always supplies every argument, so apply's defaults
   * (null menu and helpUrl, showNavBar true, showLead false) never take effect through this path.
   */
  def render(title:String,lead:String,menu:Menu,helpUrl:String,showNavBar:Boolean,showLead:Boolean,content:Html,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(title,lead,menu,helpUrl,showNavBar,showLead)(content)(request,messages)

  /**
   * The same call in curried shape, grouped like apply's parameter lists: the six page settings,
   * then content, then request and messages. A caller can therefore fix the settings first and
   * supply the body and the request later.
   */
  def f:((String,String,Menu,String,Boolean,Boolean) => (Html) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (title,lead,menu,helpUrl,showNavBar,showLead) => (content) => (request,messages) => apply(title,lead,menu,helpUrl,showNavBar,showLead)(content)(request,messages)

  /**
   * Returns the singleton itself with its exact type, for callers that need the template as a
   * value.
   */
  def ref: this.type = this

  /**
   * Emits one top-level navbar dropdown: a toggle link with icon and label, and a list holding
   * content, which apply fills with menuDropdownItem calls and divider items. active adds the
   * active class to the toggle. apply passes the result of a Menu check on the current menu value,
   * so the group's toggle is highlighted together with the entry.
   */
  private[this] def menuDropdown(active: Boolean, icon: String, labelKey: String)(content: Html)(implicit messages: play.i18n.Messages) = {
    // Label keys beginning with "GeneralMessages." are looked up with getString for the request's
    // locale, and every other key goes through Play's Messages. For example,
    // "GeneralMessages.payments" takes the first path and "settings" the second. The icon span
    // comes before the label in both cases.
    _display_(
      Seq[Any](format.raw/*344.6*/("""
        """),format.raw/*345.9*/("""<li class="nav-item dropdown">
            <a class="nav-link dropdown-toggle """),_display_(if(active)/*346.49*/{_display_(Seq[Any](format.raw/*346.50*/("""active""")))}),format.raw/*346.56*/("""" role="button" data-bs-toggle="dropdown"
            aria-expanded="false" tabindex="0">
                <span class="bl-action-menu-icon """),_display_(icon),format.raw/*348.51*/(""""></span>
                """),_display_(if (labelKey.startsWith("GeneralMessages."))/*349.50*/{_display_(Seq[Any](format.raw/*349.51*/("""
                    """),_display_(getString(messages.lang().locale, labelKey)),format.raw/*350.62*/("""
                """)))}/*351.19*/else/*351.23*/{_display_(Seq[Any](format.raw/*351.24*/("""
                    """),_display_(Messages(labelKey)),format.raw/*352.53*/("""
                """)))}),format.raw/*353.18*/("""
            """),format.raw/*354.13*/("""</a>
            <ul class="dropdown-menu">
            """),_display_(content),format.raw/*356.14*/("""
            """),format.raw/*357.13*/("""</ul>
        </li>
    """)))
  }

  /**
   * Emits one entry of a dropdown, linking to url. activeMenu is the Menu value this entry stands
   * for, and menu is the current page's value passed down from apply; the entry is marked active
   * when the two are equal. Labels resolve as in menuDropdown.
   */
  private[this] def menuDropdownItem(url: Call, activeMenu: Menu, icon: String, labelKey: String, menu: Menu)(implicit messages: play.i18n.Messages) = {
    // The class attribute becomes "dropdown-item" followed by "active" only on a match. For
    // example, activeMenu Menu.Sent with menu Menu.Sent yields "dropdown-item active", while any
    // other current menu leaves just "dropdown-item".
    _display_(
      Seq[Any](format.raw/*364.6*/("""
        """),format.raw/*365.9*/("""<li>
            <a class="dropdown-item """),_display_(if(activeMenu == menu)/*366.66*/{_display_(Seq[Any](format.raw/*366.67*/("""active""")))}),format.raw/*366.73*/("""" href=""""),_display_(url),format.raw/*366.81*/("""">
                """),_display_(if (labelKey.startsWith("GeneralMessages."))/*367.50*/{_display_(Seq[Any](format.raw/*367.51*/("""
                    """),format.raw/*368.21*/("""<span class="bl-action-menu-icon """),_display_(icon),format.raw/*368.55*/(""""></span>
                    """),_display_(getString(messages.lang().locale, labelKey)),format.raw/*369.80*/("""
                """)))}/*370.19*/else/*370.23*/{_display_(Seq[Any](format.raw/*370.24*/("""
                    """),format.raw/*371.21*/("""<span class="bl-action-menu-icon """),_display_(icon),format.raw/*371.55*/(""""></span>
                    """),_display_(Messages(labelKey)),format.raw/*372.53*/("""
                """)))}),format.raw/*373.18*/("""
            """),format.raw/*374.13*/("""</a>
        </li>
    """)))
  }

  /**
   * Renders one alert box for a flash key, or nothing when the request's flash lacks that key.
   * apply calls it once per level in a plain and an HTML variant, e.g. "info" and "HTMLinfo" both
   * use alert-info. suffix, when given, goes after the message inside the same box. apply passes
   * the send report as suffix for the "success" key when a "sendItems" flash exists, and shows
   * that report in its own info box only when "success" is absent, so the report appears exactly
   * once either way.
   */
  private[this] def flashItem(key: String, divClass: String, renderHtml: Boolean, suffix: Html = null)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages) = {
    // With renderHtml true, the flash value is inserted as markup without escaping. Otherwise it
    // is treated as message keys. A value containing newlines is split into one list item per
    // line, each translated on its own, so "a.done\nb.failed" gives two <li> entries. A value
    // without a newline is translated whole. The translated text is then escaped as ordinary text.
    // defining reads the flash value once and binds it for all branches.
    _display_(
      Seq[Any](format.raw/*381.6*/("""
        """),_display_(if(request.flash().get(key).isPresent)/*382.49*/ {_display_(Seq[Any](format.raw/*382.51*/("""
            """),format.raw/*383.13*/("""<div class="alert """),_display_(divClass),format.raw/*383.33*/("""" role="alert">
                """),_display_(defining(request.flash().get(key).get()) { flashInfo =>_display_(Seq[Any](format.raw/*384.88*/("""
                    """),_display_(if(renderHtml)/*385.49*/ {_display_(Seq[Any](format.raw/*385.51*/("""
                        """),_display_(Html(flashInfo)),format.raw/*386.54*/("""
                    """)))}/*387.23*/else/*387.28*/{_display_(Seq[Any](format.raw/*387.29*/("""
                        """),_display_(if(flashInfo.contains("\n"))/*388.67*/{_display_(Seq[Any](format.raw/*388.68*/("""
                            """),format.raw/*389.29*/("""<ul>
                            """),_display_(for(_s <- flashInfo.split("\n")) yield /*390.66*/ {_display_(Seq[Any](format.raw/*390.68*/("""
                                """),format.raw/*391.33*/("""<li>"""),_display_(Messages(_s)),format.raw/*391.41*/("""</li>
                            """)))}),format.raw/*392.30*/("""
                            """),format.raw/*393.29*/("""</ul>
                        """)))}/*394.27*/else/*394.32*/{_display_(Seq[Any](format.raw/*394.33*/("""
                            """),_display_(Messages(flashInfo)),format.raw/*395.45*/("""
                        """)))}),format.raw/*396.26*/("""
                    """)))}),format.raw/*397.22*/("""
                    """),_display_(suffix),format.raw/*398.42*/("""
                """)))}),format.raw/*399.18*/("""
            """),format.raw/*400.13*/("""</div>
        """)))}),format.raw/*401.10*/("""
    """)))
  }

  /**
   * True only when the request method is exactly POST. apply uses it to leave the language
   * switcher off such pages.
   */
  private[this] def isPostPage()(implicit request: play.mvc.Http.Request): scala.Boolean = {
    // The comparison calls equals on the constant, so a null method yields false rather than
    // throwing.
    play.mvc.Http.HttpVerbs.POST.equals(request.method);
  }

  /**
   * Resolves the signed-in user from the username stored in the request attributes under
   * Security.USERNAME. Before setup is complete it returns null without any lookup, which hides
   * every user-dependent part of the page. The result is not cached, so each call repeats the
   * lookup, including the call every allow helper makes.
   */
  private[this] def user()(implicit request: play.mvc.Http.Request): User = {
    if(Setup.SETUP_COMPLETE) {
      // A request without the attribute passes null to User.getUser. When the result is null,
      // apply shows no menus, no quick buttons, no logoff button and no user line in the footer.
      return User.getUser(request.attrs.getOptional(Security.USERNAME).orElse(null));
    }
    // Reached only when setup is incomplete, since the explicit return above leaves the method
    // otherwise.
    null;
  }

  /**
   * Gates the signature entries of the orders menu (overview, signed and cancelled). The overview
   * entry additionally requires a user that is not local.
   */
  private[this] def allowVEU()(implicit request: play.mvc.Http.Request): scala.Boolean = {
    // Delegates wholly to PreferenceUtil with the current user. apply also ORs it with the other
    // file and notification permissions to decide whether the orders menu appears at all.
    return PreferenceUtil.doAllowVEU(user());
  }

  /**
   * Gates the fetched-files entry. Together with allowSentFiles it also decides whether a divider
   * follows the signature entries.
   */
  private[this] def allowFetchedFiles()(implicit request: play.mvc.Http.Request): scala.Boolean = {
    PreferenceUtil.doAllowViewFetchedFiles(user())
  }

  /**
   * Gates the sent-files entry in the orders menu.
   */
  private[this] def allowSentFiles()(implicit request: play.mvc.Http.Request): scala.Boolean = {
    return PreferenceUtil.doAllowViewSentFiles(user());
  }

  /**
   * Needs both the branding and the user preference: when the branding hides send directories, the
   * result is false whatever the preference says. It gates the folder-files entry, and the admin
   * folder-setup entry in settings checks the same branding flag again besides calling this.
   */
  private[this] def allowFolderFiles()(implicit request: play.mvc.Http.Request): scala.Boolean = {
    // && short-circuits, so PreferenceUtil is not consulted at all when the branding hides send
    // directories.
    return !Branding.getBranding.hideSendDirectories() && PreferenceUtil.doAllowFolderFiles(user());
  }

  /**
   * Gates the notifications entry in the orders menu.
   */
  private[this] def allowNotifications()(implicit request: play.mvc.Http.Request): scala.Boolean = {
      return PreferenceUtil.doAllowNotifications(user());
  }

  /**
   * Gates the whole payments menu and is also one of the conditions for the new-payment quick
   * button.
   */
  private[this] def allowPayments()(implicit request: play.mvc.Http.Request): scala.Boolean = {
    return PreferenceUtil.doAllowPaymentRecording(user());
  }

  /**
   * Gates the menu labelled by the branding's CM label, which holds the bookings, balances,
   * conversions, exports and PDF statement entries.
   */
  private[this] def allowCM()(implicit request: play.mvc.Http.Request): scala.Boolean = {
    return PreferenceUtil.doAllowViewAccountStatements(user());
  }

  /**
   * Gates the awv menu with its notifications and participants entries.
   */
  private[this] def allowAWV()(implicit request: play.mvc.Http.Request): scala.Boolean = {
    return PreferenceUtil.doAllowAWVRecording(user());
  }

  /**
   * Gates the settings menu and, for admins, the new-tenant quick button.
   */
  private[this] def allowSettings()(implicit request: play.mvc.Http.Request): scala.Boolean = {
    return PreferenceUtil.doAllowSettings(user());
  }

  /**
   * Label for the navbar brand link. It uses the branding's logo markup when present and otherwise
   * the display name. The fallback is escaped here, so the display name shows as text even if it
   * contains markup.
   */
  private[this] def productName() = {
    Branding.getBranding.getLogoHtmlForNavbar.orElse(play.twirl.api.HtmlFormat.escape(Setup.DISPLAY_NAME));
  }

  /**
   * Gates the banks and accounts entries in settings. The divider after them is shown when this or
   * either admin flag holds, so it appears exactly when the tenants entry or these entries were
   * rendered above it.
   */
  private def allowBankAndAccounts()(implicit request: play.mvc.Http.Request) = PreferenceUtil.doAllowBanksAndAccounts(user());

  /**
   * True only when a user is signed in, the browser sends no PUSH_NOTIFICATION_ACTIVE cookie, and
   * the notification handler reports push notifications active for that user. apply checks it
   * twice, once in the head to include the register script and once in the body for the consent
   * modal and hidden form, so both are included under the same condition.
   */
  private def activatePushNotification()(implicit request: play.mvc.Http.Request) = {
    // Each && short-circuits, so a missing user or a present cookie means the notification handler
    // is never asked.
    user() != null && !request.cookies().get("PUSH_NOTIFICATION_ACTIVE").isPresent() &&
      UserNotificationHandler.getInstance().isPushNotificationActive(user())
  }

  /**
   * Builds one stylesheet link for a file under stylesheets/, resolved through the versioned
   * assets route. For example, stylesheet("main.css", "screen") yields a link with media="screen"
   * and an href from routes.Assets.versioned("stylesheets/main.css"). With media null, the
   * attribute is left out.
   */
  private def stylesheet(css: String, media: String = null) = {
    // The media attribute text is built only when media is non-null, giving an empty string
    // otherwise. apply passes either "screen" or nothing.
    defining(if (media != null) "media=\"" + media + "\"" else "") { mediaHtml =>
      // The tag is assembled as a string with the route's URL concatenated in, then wrapped in
      // Html so it is emitted as markup. Without the wrap, the whole tag would be escaped and
      // shown as text.
      Html("<link rel=\"stylesheet\" " + mediaHtml + " href=\"" + routes.Assets.versioned("stylesheets/".concat(css)) + "\">")
    }
  }

}
