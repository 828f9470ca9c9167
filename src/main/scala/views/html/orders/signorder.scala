/*
 * Renders the HTML page on which a user reviews one or more bank orders and signs them. The page
 * sits inside the shared main layout and adds a page script, breadcrumbs, flash messages and an
 * action bar. apply builds the whole page as one nested expression, and render and f only forward
 * to it. The private helpers at the end supply CSS classes, tooltips, VoP decisions and user
 * preferences as each order and payment row is written. The menu argument picks the breadcrumbs,
 * the abort and "no" targets and the form's submit route, so one page serves the open-payments,
 * sent-file and folder-file flows. All orders share one form and one password modal, each order
 * gets its own block numbered i, and each payment is addressed by the pair i, j.
 */
package views.html.orders

import controllers.{routes, Sent}
import controllers.util.BankOrder
import de.garvovio.banking.api.PaymentTypeUtil.getSendOrderName
import de.garvovio.banking.api.Util.hideSalariesCompletely
import de.garvovio.banking.api.{BankingApiMessages, BankUtils, DatabasePreferenceStore, VopUtil}
import de.garvovio.banking.database.vo.Preference.ApplicationId
import de.garvovio.banking.database.vo.{PaymentRecipient, Send, User}
import de.garvovio.banking.payments.core.PreferenceConstants
import de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION
import de.garvovio.banking.transfer.api.SendUtil.isBeforeVopDate
import models.payments.PaymentHandler
import models.payments.PaymentUtils.getSupportedVopPaymentTypes
import models.{BankOrderWithPayments, PasswordForm, SignOrdersForm, WebAuthnData}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.mvc.{Http, Security}
import play.twirl.api.TwirlFeatureImports.defining
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template10}
import views.Menu
import views.Utils
import views.Utils.getFormFieldConstructor
import views.html.helper.FieldConstructor

/**
 * A stateless singleton that is itself the template. Its Template10 type fixes the eight page
 * arguments plus the request and the messages, with Html as the result. Because it holds no
 * fields, every value on the page comes from the arguments or from lookups made during rendering.
 */
object signorder extends BaseScalaTemplate[Html, Format[Html]](HtmlFormat)
  with Template10[play.data.Form[SignOrdersForm], java.util.List[BankOrderWithPayments], Menu, java.lang.Boolean, java.util.Map[String, String], java.util.Map[String, Send], WebAuthnData, String, Http.Request, play.i18n.Messages, Html] {

  /**
   * The size of bankOrders drives the title and lead counts, the button badges, the pager and
   * which order blocks start hidden. existingOrders maps a file name, shown in the list items, to
   * its earlier Send. csvMd5Hash both suppresses the already-sent modal and becomes the argument
   * of the Sent.sendFile route. For example, with three orders the title gets 3, the badges read
   * 3, the pager shows page 1 of 3, and blocks bank_order_1 and bank_order_2 get class hidden.
   */
  def apply(form: play.data.Form[SignOrdersForm], bankOrders: java.util.List[BankOrderWithPayments],
            menu: Menu, showSignModal: java.lang.Boolean, flashMap: java.util.Map[String, String], existingOrders: java.util.Map[String, Send],
            webAuthnData: WebAuthnData, csvMd5Hash: String)
           (implicit request: Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {
    // The leading raw newline literals contribute only whitespace to the output. The real content
    // is the single main layout call that follows, which receives the title, the lead, the menu
    // and a page key, with the body as its second argument list.
    _display_(Seq[Any](
      format.raw("\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      format.raw("\n\n"),
      _display_(views.html.main(
        Messages("signorder.title", bankOrders.size),
        Messages("signorder.lead", bankOrders.size),
        menu,
        "orders/sign-order")(_display_(Seq[Any](
        format.raw("\n\n    "),
        _display_(views.html.javascript(
          "orders/signorder.js",
          "signorder_js",
          params = "params" -> Sent.loadSignOrderJsParameters(messages, bankOrders, request)
        )),
        format.raw("\n\n    "),
        _display_(defining(menu match {
          // Open payments take their breadcrumb label from the branding object rather than from a
          // message key. Each crumb pairs a label with a list of attributes for the breadcrumbs
          // template.
          case Menu.OpenPayments => List(Utils.getBranding.getOpenPaymentsLabel -> List(Symbol("link") -> routes.OpenPayments.index()))
          // Folder files get one crumb that links back to the file list.
          case Menu.SendFolderFiles => List("folders.files.title" -> List(Symbol("link") -> routes.Folders.listFiles()))
          // Every other menu value, Sent included, falls back to a two-crumb trail: the sent list
          // and the send-file form. The second label is resolved through BankingApiMessages with
          // the request locale, not through Messages.
          case _ => List("sent.title" -> List(Symbol("link") -> routes.Sent.index()), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sendFile") -> List(Symbol("link") -> routes.Sent.sendFileForm()))
        }) { items =>
          // The page title is appended as the last crumb with a null link, so the trail always
          // ends on the current page. For example, the Sent menu yields three crumbs: sent list,
          // send file and this page.
          _display_(Seq[Any](
            format.raw("\n        "),
            _display_(views.html.breadcrumbs(items ++ List(Messages("signorder.title", bankOrders.size) -> null))),
            format.raw("\n    ")))
        }),
        format.raw("\n\n    "),
        _display_(views.html.flash(flashMap)),
        format.raw("\n\n    "),
        format.raw("<div class=\"alert alert-warning\" id=\"signorder_warning\"></div>\n    "),
        _display_(if (bankOrders.size > 1) {
          // The info box appears only for two or more orders. A single order, or none, renders
          // nothing here.
          _display_(Seq[Any](
            format.raw("\n        "),
            format.raw("<div class=\"alert alert-info\" id=\"signorder_info_multiple_orders\">"),
            _display_(Messages("signorder.multipleOrders.info")),
            format.raw("</div>\n    ")))
        } else null),
        format.raw("\n\n    "),
        _display_(views.html.navbar(Symbol("id") -> "signorder_action_menu", Symbol("class") -> "bl-action-menu")(_display_(Seq[Any](
          format.raw("\n        "),
          format.raw("\n        "),
          _display_(views.html.navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sign"),
            "fa fa-check",
            Symbol("id") -> "signorder_sign_button",
            Symbol("decoration") -> (if (bankOrders.size > 0) Html("&nbsp;<span class=\"badge\">" + bankOrders.size + "</span>") else null),
            Symbol("modal") -> "signorder_signmodal",
            Symbol("tooltip") -> signButtonTooltip(bankOrders),
            Symbol("class") -> defining(if (bankOrders.size > 1) "disabled" else "") { disabledClass =>
              // With more than one order the sign button gets the disabled class. For example, two
              // orders give "btn-success disabled" and one order gives "btn-success " with a
              // trailing space. The badge is omitted only when the list is empty.
              s"btn-success $disabledClass"
            }
          )),
          format.raw("\n        "),
          format.raw("\n        "),
          _display_(views.html.navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submit"),
            "fa fa-check",
            Symbol("id") -> "signorder_sign_vop_button",
            Symbol("decoration") -> (if (bankOrders.size > 0) Html("&nbsp;<span class=\"badge\">" + bankOrders.size + "</span>") else null),
            Symbol("modal") -> "signorder_signmodal",
            Symbol("tooltip") -> signButtonTooltip(bankOrders),
            Symbol("class") -> defining(if (bankOrders.size > 1) "disabled" else "") { disabledClass =>
              // This second submit button mirrors the sign button's badge, modal, tooltip and
              // disabling rule, with btn-info styling and its own id. Both buttons open the same
              // sign modal, so the only difference between them here is the id and the style.
              s"btn-info $disabledClass"
            }
          )),
          format.raw("\n\n        "),
          _display_(views.html.navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"),
            "fa fa-print", Symbol("id") -> "signorder_print_button", Symbol("linkInNewTab") -> true, Symbol("link") -> "")),
          format.raw("\n\n        "),
          _display_(defining(
            if (menu == Menu.Sent) {
              // The abort target is chosen by menu: Sent returns to the send-file form, and
              // SendFolderFiles returns to the file list.
              routes.Sent.sendFileForm()
            } else if (menu == Menu.SendFolderFiles) {
              routes.Folders.listFiles()
            } else {
              // Every other menu value, including the default case, returns to open payments. This
              // differs from the "no" link in the already-sent modal, whose default is the
              // application index.
              routes.OpenPayments.index()
            }
          ) { returnUrl =>
            // The abort label is passed as a raw key, "general.abort", with a null icon. It is not
            // resolved here, unlike the neighbouring button labels.
            _display_(Seq[Any](
              format.raw("\n            "),
              _display_(views.html.navbarbutton("general.abort", null, Symbol("id") -> "abort_button", Symbol("link") -> returnUrl)),
              format.raw("\n        ")))
          }),
          format.raw("\n    "))))(_display_(Seq[Any](
          format.raw("\n        "),
          _display_(if (bankOrders.size > 1) {
            // The pager is the navbar's second body and is rendered only for more than one order.
            // It starts on page 1 with the back button disabled, because the first block is the
            // only visible one. Moving between the order blocks is left to the page script.
            _display_(Seq[Any](
              format.raw("\n            "),
              format.raw("<div class=\"btn-group\">\n                <button id=\"signorder_show_last_button\" type=\"button\" class=\"btn btn-secondary disabled\">\n                    <span class=\"fa fa-chevron-left\"></span>&nbsp;"),
              _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),
              format.raw("\n                "),
              format.raw("</button>\n                <div class=\"btn btn-secondary disabled-menu-item\" id=\"signorder_page\">\n                "),
              _display_(Messages("signorder.page", 1, bankOrders.size)),
              format.raw("\n                "),
              format.raw("</div>\n                <button id=\"signorder_show_next_button\" type=\"button\" class=\"btn btn-secondary\">\n                    "),
              _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next")),
              format.raw(" "),
              format.raw("&nbsp;\n                    <span class=\"fa fa-chevron-right\"></span>\n                </button>\n            </div>\n        ")))
          } else null),
          format.raw("\n    "))))),
        format.raw("\n\n    "),
        // Display modal if orders have already been submitted
        _display_(if (existingOrders != null && !existingOrders.isEmpty && csvMd5Hash == null) {
          // The already-sent modal sets data-show to true, so it opens as soon as the page loads.
          // With a single entry it shows one sentence; with more entries it shows a list.
          _display_(Seq[Any](
            format.raw("\n        "),
            _display_(views.html.modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sendTwice"),
              Symbol("id") -> "already_sent_modal", Symbol("data-show") -> true)(_display_(Seq[Any](
              format.raw("\n            "),
              _display_(if (existingOrders.size == 1) {
                // With exactly one entry, the first and only value of the map is bound as order,
                // and its bank, send type, order number and sent time fill one message.
                _display_(Seq[Any](
                  format.raw("\n                "),
                  _display_(defining(existingOrders.head._2) { order =>
                    // The argument order here is bank, type, number, time. The list item key below
                    // takes its arguments in a different order: file, time, type, number, bank.
                    _display_(Seq[Any](
                      format.raw("\n                    "),
                      format.raw("<p>\n                        "),
                      _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.alreadySentMessage", order.getBank.getDisplayName, order.getOriginalSendType, order.getOrderNumber, order.getSent)),
                      format.raw("\n                    "),
                      format.raw("</p>\n                ")))
                  }),
                  format.raw("\n            ")))
              } else {
                // With two or more entries, an intro paragraph is followed by one list item per
                // map entry.
                _display_(Seq[Any](
                  format.raw("\n                "),
                  format.raw("<p>"),
                  _display_(Messages("signorder.alreadysent.info.start")),
                  format.raw("</p>\n                <ul>\n                "),
                  _display_(for ((file, order) <- existingOrders) yield {
                    // Each list item names the file key together with the details of its earlier
                    // Send.
                    _display_(Seq[Any](
                      format.raw("\n                    "),
                      format.raw("<li>\n                    "),
                      _display_(Messages("signorder.alreadysent.info.item", file, order.getSent, order.getOriginalSendType, order.getOrderNumber, order.getBank.getDisplayName)),
                      format.raw("\n                    "),
                      format.raw("</li>\n                ")))
                  }),
                  format.raw("\n                "),
                  format.raw("</ul>\n            ")))
              }),
              format.raw("\n        "))))(_display_(Seq[Any](
              // Modal buttons
              format.raw("\n            "),
              format.raw("<button type=\"button\" class=\"btn btn-primary\" data-bs-dismiss=\"modal\">"),
              _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.yes")),
              format.raw("</button>\n            "),
              _display_(defining(
                if (menu == Menu.OpenPayments) {
                  // Choosing "no" leaves the page, and the target depends on the menu. Open
                  // payments go back to their index.
                  routes.OpenPayments.index()
                } else if (menu == Menu.Sent) {
                  routes.Sent.sendFileForm()
                } else if (menu == Menu.SendFolderFiles) {
                  routes.Folders.listFiles()
                } else {
                  // Any menu value not matched above, such as one from outside the three flows,
                  // goes to the application index.
                  routes.Application.index()
                }
              ) { backUrl =>
                // "Yes" only dismisses the modal so the user can carry on signing. "No" is a plain
                // link and sends nothing to the server.
                _display_(Seq[Any](
                  format.raw("\n                "),
                  format.raw("<a href=\""),
                  _display_(backUrl),
                  format.raw("\" class=\"btn btn-secondary\" role=\"button\">\n                "),
                  _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.no")),
                  format.raw("\n                "),
                  format.raw("</a>\n            ")))
              }),
              format.raw("\n        "))))),
            format.raw("\n    ")))
        } else null),
        format.raw("\n\n    "),
        // the form to sign the payments
        _display_(defining(
          if (menu == Menu.OpenPayments) {
            // The submit route depends on the menu. Open payments post to signOrder.
            routes.OpenPayments.signOrder()
          } else if (menu == Menu.Sent) {
            // For sent files the hash is part of the route. It is the same value whose null check
            // gates the already-sent modal above.
            routes.Sent.sendFile(csvMd5Hash)
          } else if (menu == Menu.SendFolderFiles) {
            routes.Folders.sendFiles()
          } else {
            // A menu value outside the three flows makes the form post to the application index.
            routes.Application.index()
          }
        ) { submitUrl =>
          // The single form wraps the CSRF field, the password modal, the request string and every
          // order block. Because of this, one submit carries the fields of all orders together.
          _display_(Seq[Any](
            format.raw("\n        "),
            _display_(views.html.helper.form(submitUrl, Symbol("id") -> "signorder_signmodal_form") {
              // The CSRF token field is written first, inside the form, so it is posted with every
              // submission.
              _display_(Seq[Any](
                format.raw("\n            "),
                _display_(views.html.helper.CSRF.formField),
                format.raw("\n            "),
                _display_(views.html.passwordmodal(
                  form, None, "signorder_signmodal", PasswordForm.PasswordOperation.SIGN, webAuthnData, showSignModal)),
                format.raw("\n\n            "),
                format.raw("<input type=\"hidden\" name=\"requestString\" id=\"requestString\" value=\""),
                _display_(BankOrder.getRequestStringForBankOrders(bankOrders)),
                format.raw("\"/>\n\n            "),
                _display_(for ((orderWithPayments, i) <- bankOrders.zipWithIndex) yield {
                  // i is the zero-based position of the order in bankOrders. It numbers the block
                  // id, the indexed form fields and the payment modal targets, so all three must
                  // use the same i.
                  _display_(Seq[Any](
                    format.raw("\n                "),
                    _display_(for ((payment, j) <- orderWithPayments.getBankOrder.getPayments.zipWithIndex) yield {
                      // One payment modal is rendered per payment before the order block. Each
                      // modal receives the indices i and j and the payment count of its order.
                      _display_(Seq[Any](
                        format.raw("\n                    "),
                        _display_(views.html.payments.paymentmodal(payment, i, j, orderWithPayments.getBankOrder.getPayments.size)),
                        format.raw("\n                ")))
                    }),
                    format.raw("\n\n                "),
                    format.raw("<div id=\"bank_order_"),
                    _display_(i),
                    format.raw("\" "),
                    _display_(if (i > 0) {
                      // Only the block with index 0 starts visible. Every later block gets class
                      // hidden, which matches the pager starting on page 1.
                      _display_(Seq[Any](
                        format.raw("\n                    "),
                        format.raw("class=\"hidden\"")))
                    } else null),
                    format.raw(">\n                    "),
                    _display_(if (orderWithPayments.getBankOrder.containsSingleBookingSalaPayment) {
                      // The warning about single-booking salary payments is shown only for orders
                      // whose bank order reports such a payment.
                      _display_(Seq[Any](
                        format.raw("\n                        "),
                        _display_(views.html.forms.free(Symbol("id") -> "batchBookingSalaWarning")(_display_(Seq[Any](
                          format.raw("\n                            "),
                          format.raw("<div class=\"alert alert-warning\" role=\"alert\">"),
                          _display_(Messages("sepapayment.batchBookingSalaWarning")),
                          format.raw("</div>\n                        "))))),
                        format.raw("\n                    ")))
                    } else null),
                    format.raw("\n\n                    "),
                    _display_(views.html.forms.hidden(form("bankOrdersStrings[" + i + "]"))),
                    format.raw("\n\n                    "),
                    _display_(if (vopIsActiveForBank(orderWithPayments.getBankOrder.getBank, orderWithPayments.getBankOrder.getPmtType) &&
                      orderWithPayments.getBankOrder.getPmtType != null && getSupportedVopPaymentTypes(true).contains(orderWithPayments.getBankOrder.getPmtType)) {
                      // The VoP checkbox appears only when VoP is active for the bank, the order
                      // has a payment type, and that type is in the supported list. It is disabled
                      // when VoP is mandatory and the order holds exactly one payment. The field
                      // name useVop[i] ties each checkbox to its own order.
                      _display_(Seq[Any](
                        format.raw("\n                        "),
                        _display_(views.html.forms.checkbox(form("useVop[" + i + "]"),
                          Symbol("_label") -> Html(BankingApiMessages.getString(messages.lang.locale, "VoP.checkRecipients") + " <span class=\"fa fa-circle-info\" data-bs-toggle=\"tooltip\" data-bs-placement=\"bottom\" data-bs-title=\"" + BankingApiMessages.getString(messages.lang.locale, "VoP.checkRecipients.tooltip") + "\"></span>"),
                          disabledArg(vopIsMandatoryForOrder(orderWithPayments.getBankOrder)))),
                        format.raw("\n                    ")))
                    } else null),
                    format.raw("\n\n                    "),
                    _display_(views.html.forms.formtext(form("bank"),
                      Symbol("id") -> ("bank_" + i),
                      Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank"),
                      Symbol("bankicon") -> controllers.Banks.getBankIcon(orderWithPayments.getBankOrder.getBankUser.getBank))(orderWithPayments.getBankOrder.getBankUser.getBank.getDisplayName)),
                    format.raw("\n\n                    "),
                    _display_(if (orderWithPayments.getBankOrder.getPmtType != null) {
                      // For orders with a payment type, the visible field shows the type name
                      // worked out without VoP.
                      _display_(Seq[Any](
                        format.raw("\n                        "),
                        _display_(views.html.forms.formtext(form("paymentType"),
                          Symbol("id") -> ("paymentType_" + i),
                          Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentType"))(getSendOrderName(messages.lang.toLocale, orderWithPayments.getBankOrder.getPmtType, SignOrdersForm.getOrderTypeOrBtfWithoutVOP(orderWithPayments.getBankOrder.getBankUser.getBank, orderWithPayments.getBankOrder.getPmtType), ""))),
                        format.raw("\n                        "),
                        _display_(if (orderWithPayments.getBankOrder.getPmtType.supportsVop) {
                          // Payment types that support VoP also get a hidden field with the VoP
                          // variant of the name. Its id is paymentType_i_vop, so each order has
                          // both names ready in the page.
                          _display_(Seq[Any](
                            format.raw("\n                            "),
                            _display_(views.html.forms.formtext(form("paymentTypeVop"),
                              Symbol("id") -> ("paymentType_" + i + "_vop"),
                              Symbol("_class") -> "hidden",
                              Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentType"))(getSendOrderName(messages.lang.toLocale, orderWithPayments.getBankOrder.getPmtType, SignOrdersForm.getOrderTypeOrBtfWithVOP(orderWithPayments.getBankOrder.getBankUser.getBank, orderWithPayments.getBankOrder.getPmtType), ""))),
                            format.raw("\n                        ")))
                        } else null),
                        format.raw("\n                    ")))
                    } else {
                      // Orders without a payment type fall back to showing their raw order type
                      // instead.
                      _display_(Seq[Any](
                        format.raw("\n                        "),
                        _display_(views.html.forms.formtext(form("orderType"),
                          Symbol("id") -> ("orderType_" + i),
                          Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.orderType"))(orderWithPayments.getBankOrder.getOrderType)),
                        format.raw("\n                    ")))
                    }),
                    format.raw("\n                    "),
                    _display_(views.html.forms.formtext(form("hash"),
                      Symbol("id") -> ("hash_" + i),
                      Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.hashValue"))(orderWithPayments.getBankOrder.getDigestHex)),
                    format.raw("\n                    "),
                    _display_(views.html.forms.free(
                      Symbol("id") -> ("ticket_" + i),
                      Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.ticket"),
                      Symbol("class") -> "hidden")(_display_(Seq[Any](
                      format.raw("\n                        "),
                      format.raw("<pre class=\"bl-pre-ticket\">"),
                      _display_(orderWithPayments.getBankOrder.getDisplayMessage.getSigningInfo.getText(messages.lang.locale)),
                      format.raw("</pre>\n                    "))))),
                    format.raw("\n                    "),
                    _display_(if (BankUtils.isProtocolH005OrNewer(orderWithPayments.getBankOrder.getBankUser.getBank.getProtocolVersion)) {
                      // The additional-information input is offered only when the bank's protocol
                      // version is H005 or newer. Input is capped at 255 characters per order.
                      _display_(Seq[Any](
                        format.raw("\n                        "),
                        _display_(views.html.forms.text(form("additionalInfos[" + i + "]"),
                          Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.additionalInformationSingular"),
                          Symbol("placeholder") -> Messages("signorder.additionalinfo.info"),
                          Symbol("maxlength") -> 255)),
                        format.raw("\n                    ")))
                    } else null),
                    format.raw("\n                    "),
                    _display_(if (orderWithPayments.getBankOrder.getPayments != null && !orderWithPayments.getBankOrder.getPayments.isEmpty) {
                      // The payment table is skipped when the payment list is null or empty, so
                      // such an order block ends after the ticket and the optional info field.
                      _display_(Seq[Any](
                        format.raw("\n                        "),
                        format.raw("<div class=\"card\">\n                            <div class=\"card-header\">\n                                <h4 class=\"card-title\">"),
                        _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.payments")),
                        format.raw("</h4>\n                            </div>\n                            <div class=\"card-body bl-content-scrollable\">\n                                <table class=\"table table-striped\">\n                                    <thead>\n                                        <tr>\n                                            <th>"),
                        _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account")),
                        format.raw("</th>\n                                            <th>"),
                        _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.recipient")),
                        format.raw("</th>\n                                            <th class=\"text-right\">"),
                        _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount")),
                        format.raw("</th>\n                                            <th class=\"d-none d-md-table-cell\">"),
                        _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.purpose")),
                        format.raw("</th>\n                                            <th class=\"d-none d-sm-table-cell\">"),
                        _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.executionDate")),
                        format.raw("</th>\n                                            "),
                        _display_(if (showSingleBookingColumn(orderWithPayments.getBankOrder)) {
                          // The single-booking header column appears only for SEPA or mandate
                          // orders. The same check guards each row's cell below, so headers and
                          // cells stay aligned.
                          _display_(Seq[Any](
                            format.raw("\n                                                "),
                            format.raw("<th class=\"d-none d-sm-table-cell\">"),
                            _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.singleBooking")),
                            format.raw("</th>\n                                            ")))
                        } else null),
                        format.raw("\n                                        "),
                        format.raw("</tr>\n                                    </thead>\n                                    <tbody>\n                                    "),
                        _display_(for ((payment, j) <- orderWithPayments.getBankOrder.getPayments.zipWithIndex) yield {
                          // j is the zero-based payment index within the order. It forms the modal
                          // target payment_modal_i_j together with i.
                          _display_(Seq[Any](
                            format.raw("\n                                        "),
                            _display_(if (payment.isSalaryPayment && hideSalariesCompletely(user())) {
                              // A salary payment is replaced by a single hint row when the current
                              // user's setting hides salaries completely. The hint row spans five
                              // columns.
                              _display_(Seq[Any](
                                format.raw("\n                                            "),
                                format.raw("<tr><td colspan=\"5\">"),
                                _display_(BankingApiMessages.getString(messages.lang.locale, "SepaDetailsPrinter.salaryPaymentHint")),
                                format.raw("</td></tr>\n                                        ")))
                            } else {
                              // Clicking the row opens the modal whose id is built from the same i
                              // and j that were passed to paymentmodal above.
                              _display_(Seq[Any](
                                format.raw("\n                                            "),
                                format.raw("<tr role=\"button\" data-bs-toggle=\"modal\"\n                                            data-bs-target=\"#payment_modal_"),
                                _display_(i),
                                format.raw("_"),
                                _display_(j),
                                format.raw("\">\n                                                <td>\n                                                "),
                                _display_(payment.getAccountRepresentation(payment.getOriginatorAccount(orderWithPayments.getBankOrder.getBankUser.getBank))),
                                format.raw("\n                                                "),
                                format.raw("</td>\n                                                "),
                                _display_(defining(PaymentRecipient.findSepaRecipientWithNewestVopResult(payment.getRecipient, payment.getRecipientAccount, orderWithPayments.getBankOrder.getBank.getTenant)) { recipient =>
                                  // The recipient with the newest VoP result is looked up by name,
                                  // account and the bank's tenant. Both the cell class and the
                                  // tooltip are derived from that one result.
                                  _display_(Seq[Any](
                                    format.raw("\n                                                    "),
                                    format.raw("<td "),
                                    _display_(vopResultClass(recipient)),
                                    format.raw(" "),
                                    _display_(vopResultTooltip(recipient)),
                                    format.raw(">"),
                                    _display_(if (showRecipientWithAccountNumber()) {
                                      // When the user's preference is on, the cell shows the
                                      // recipient name together with the account.
                                      _display_(Seq[Any](
                                        format.raw("\n                                                        "),
                                        _display_(payment.getRecipientNameAndAccount),
                                        format.raw("\n                                                    ")))
                                    } else {
                                      // When the preference is off, the cell shows the recipient
                                      // name alone.
                                      _display_(Seq[Any](
                                        format.raw("\n                                                        "),
                                        _display_(payment.getRecipient),
                                        format.raw("\n                                                    ")))
                                    }),
                                    format.raw("</td>\n                                                ")))
                                }),
                                format.raw("\n                                                "),
                                format.raw("<td "),
                                _display_(amountClass(payment)),
                                format.raw(">"),
                                _display_(views.html.paymentamount(payment)),
                                format.raw("</td>\n                                                <td class=\"d-none d-md-table-cell\">"),
                                _display_(payment.getPurpose),
                                format.raw("</td>\n                                                <td class=\"d-none d-sm-table-cell\">"),
                                _display_(views.html.date(payment.getExecutionDate)),
                                format.raw("</td>\n                                                "),
                                _display_(if (showSingleBookingColumn(orderWithPayments.getBankOrder)) {
                                  // This cell appears under the same condition as the header
                                  // column, and shows yes or no for the payment's single-booking
                                  // flag.
                                  _display_(Seq[Any](
                                    format.raw("\n                                                    "),
                                    format.raw("<td class=\"d-none d-sm-table-cell\">"),
                                    _display_(if (payment.isSingleBooking) {
                                      _display_(Seq[Any](
                                        format.raw("\n                                                        "),
                                        _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.yes")),
                                        format.raw("\n                                                    ")))
                                    } else {
                                      _display_(Seq[Any](
                                        format.raw("\n                                                        "),
                                        _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.no")),
                                        format.raw("\n                                                    ")))
                                    }),
                                    format.raw("</td>\n                                                ")))
                                } else null),
                                format.raw("\n                                            "),
                                format.raw("</tr>\n                                        ")))
                            }),
                            format.raw("\n                                    ")))
                        }),
                        format.raw("\n                                    "),
                        format.raw("</tbody>\n                                </table>\n                            </div>\n                        </div>\n                    ")))
                    } else null),
                    format.raw("\n                "),
                    format.raw("</div>\n            ")))
                }),
                format.raw("\n        ")))
            }),
            format.raw("\n    ")))
        }),
        format.raw("\n"))))),
      format.raw("\n")))
  }

  /**
   * render offers the same page with request and messages as plain arguments, as the Template10
   * interface requires, and simply calls apply.
   */
  def render(form: play.data.Form[SignOrdersForm], bankOrders: java.util.List[BankOrderWithPayments],
             menu: Menu, showSignModal: java.lang.Boolean, flashMap: java.util.Map[String, String], existingOrders: java.util.Map[String, Send],
             webAuthnData: WebAuthnData, csvMd5Hash: String, request: Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable =
    // The request and messages are passed into apply's implicit parameter list explicitly.
    apply(form, bankOrders, menu, showSignModal, flashMap, existingOrders, webAuthnData, csvMd5Hash)(request, messages)

  /**
   * f exposes the page as a curried function: the eight page arguments first, then the request and
   * the messages.
   */
  def f: (play.data.Form[SignOrdersForm], java.util.List[BankOrderWithPayments], Menu, java.lang.Boolean, java.util.Map[String, String], java.util.Map[String, Send], WebAuthnData, String) => (Http.Request, play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable =
    (form, bankOrders, menu, showSignModal, flashMap, existingOrders, webAuthnData, csvMd5Hash) => (request, messages) =>
      // Like render, f adds nothing beyond forwarding to apply.
      apply(form, bankOrders, menu, showSignModal, flashMap, existingOrders, webAuthnData, csvMd5Hash)(request, messages)

  /**
   * ref returns the singleton itself.
   */
  def ref: this.type = this

  /**
   * Returns the multiple-orders info text as the tooltip for both submit buttons when more than
   * one order is listed, and an empty string otherwise. This matches the case in which those
   * buttons are disabled.
   */
  private def signButtonTooltip(bankOrders: java.util.List[BankOrderWithPayments])(implicit messages: play.i18n.Messages): String = {
    if (bankOrders.size > 1) {
      Messages("signorder.multipleOrders.info")
    } else {
      ""
    }
  }

  /**
   * Supplies the implicit field constructor in scope for the form helper calls in apply, obtained
   * with the argument false.
   */
  private implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)

  /**
   * Looks up the current user from the username stored in the request attributes. Each call
   * repeats the lookup, and the helpers below call it once for every use.
   */
  private def user()(implicit request: Http.Request): User = User.getUser(request.attrs.get(Security.USERNAME))

  /**
   * Returns the class attribute as raw Html so it can be placed directly inside the td tag.
   */
  private def amountClass(payment: PaymentHandler[_]): Html = {
    // Credit payments get the extra class negativeAmount. Every other payment is only
    // right-aligned.
    if (payment.isCredit) {
      Html("class=\"text-right negativeAmount\"")
    } else {
      Html("class=\"text-right\"")
    }
  }

  // when not disabled, a placeholder key with a null value is passed instead
  private def disabledArg(condition: java.lang.Boolean): (Symbol, Any) = {
    // With a true flag the checkbox receives disabled set to true. The placeholder name _a keeps
    // the return type the same pair in both branches.
    if(condition) {
      Symbol("disabled") -> true
    } else {
      Symbol("_a") -> null
    }
  }

  /**
   * VoP counts as active only after the VoP date, for a bank with VoP switched on, and when the
   * current user holds VoP permission for this bank and payment type. All three must hold.
   */
  private def vopIsActiveForBank(bank: de.garvovio.banking.database.vo.BankSettings, pmtType: de.garvovio.banking.database.vo.PaymentTransferType.PmtType)(implicit request: Http.Request): Boolean = {
    !isBeforeVopDate && bank.isVopActivated &&
      VopUtil.hasVopPermission(user(), bank, pmtType)
  }

  /**
   * VoP is mandatory only when it is already active for the bank and the bank also marks it as
   * mandatory.
   */
  private def vopIsMandatoryForBank(bank: de.garvovio.banking.database.vo.BankSettings, pmtType: de.garvovio.banking.database.vo.PaymentTransferType.PmtType)(implicit request: Http.Request): Boolean = {
    vopIsActiveForBank(bank, pmtType) && bank.isVopMandatory
  }

  /**
   * Applies the bank rule to one order and additionally requires exactly one payment. An order
   * with two payments therefore never gets a disabled checkbox, even when the bank makes VoP
   * mandatory.
   */
  private def vopIsMandatoryForOrder(order: BankOrder)(implicit request: Http.Request): Boolean = {
    vopIsMandatoryForBank(order.getBank, order.getPmtType) && order.getPayments.size() == 1
  }

  private def useMandates()(implicit request: Http.Request): Boolean = {
    new DatabasePreferenceStore(ApplicationId.SEPA, user()).getBoolean(USE_MANDATE_ADMISTRATION)
  }

  /**
   * Reads the user's payments preference on whether a recipient is shown with its account number.
   * Each call opens a new preference store for the current user.
   */
  private def showRecipientWithAccountNumber()(implicit request: Http.Request): Boolean = {
    new DatabasePreferenceStore(ApplicationId.PAYMENTS, user())
      .getBoolean(PreferenceConstants.SHOW_RECIPIENT_WITH_ACCOUNT_NUMBER)
  }

  /**
   * Shows the single-booking column only when the payment type is present and its recipient
   * payment type is SEPA or MANDATE. The null check comes first, so an order without a type yields
   * false.
   */
  private def showSingleBookingColumn(order: BankOrder) = {
    order.getPmtType != null && (order.getPmtType.getRecipientPaymentType == de.garvovio.banking.database.vo.PaymentType.SEPA ||
      order.getPmtType.getRecipientPaymentType == de.garvovio.banking.database.vo.PaymentType.MANDATE)
  }

  /**
   * Maps the recipient's VoP result to a Bootstrap table row class, returned as raw attribute Html
   * for the td tag.
   */
  private def vopResultClass(recipient: de.garvovio.banking.database.vo.PaymentRecipient) = {
    // When no matching recipient was found, the result is an empty attribute.
    if (recipient == null) {
      Html("")
    } else if (VopUtil.isFullMatch(recipient.getVopResult())) {
      // A full match gives the success colour, a close match the warning colour, and no match the
      // danger colour.
      Html("class=\"table-success\"")
    } else if(VopUtil.isCloseMatch(recipient.getVopResult())) {
      Html("class=\"table-warning\"")
    } else if(VopUtil.isNoMatch(recipient.getVopResult())) {
      Html("class=\"table-danger\"")
    } else if(VopUtil.isNotApplicable(recipient.getVopResult())) {
      // Not applicable and pending results share the info colour.
      Html("class=\"table-info\"")
    } else if(VopUtil.isPending(recipient.getVopResult())) {
      Html("class=\"table-info\"")
    } else {
      // Any other result leaves the cell unstyled.
      Html("")
    }
  }

  /**
   * Builds the tooltip attributes for the recipient cell. The tooltip text is escaped because it
   * sits inside a double-quoted attribute. data-bs-html is set to true, so Bootstrap renders the
   * escaped text as HTML when the tooltip opens. The negated recipient-with-account preference is
   * passed to getVopResultTooltip as its third argument.
   */
  private def vopResultTooltip(recipient: de.garvovio.banking.database.vo.PaymentRecipient)(implicit messages: play.i18n.Messages, request: Http.Request): Html = {
    Html("data-bs-toggle=\"tooltip\" data-bs-html=\"true\" data-bs-title=\"" +
      HtmlFormat.escape(SignOrdersForm.getVopResultTooltip(recipient, messages, !showRecipientWithAccountNumber())).toString +
      "\"")
  }

}
