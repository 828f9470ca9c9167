/*
 * Renders the action area of an open payment: hidden forms with CSRF fields, confirmation modals
 * and a navbar of action buttons with a dropdown of further actions. The inEditMode flag decides
 * two things. It controls whether the sign, print, save, duplicate, template and periodic forms
 * are written at all. It also controls whether the navbar entries are styled as disabled and carry
 * a warning tooltip. A flash entry named "sign_prepare" on the request is passed to the page
 * script and opens the fix-before-sign modal, whose body shows its text. The private helpers at
 * the end choose CSS classes, tooltips and which transform entries to hide, based on the payment
 * type and the user's recording rights.
 */
package views.html.payments

import controllers.routes
import models.payments.PaymentUtils.canRecordPmtType
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.api.PaymentTypeUtil
import de.garvovio.banking.database.vo.{PaymentTransferType, User}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import views.html.{globalErrors, helper, javascript, modal, navbar, navbarbutton, submitbutton}
import views.html.forms.text
import views.html.helper.form

/**
 * Template object taking eight values: the payment id, the user, the two forms, the payment type,
 * the edit flag, the request and the messages, producing HTML; apply, render and f are three ways
 * to call the same rendering.
 */
object editopenpaymentfunctions extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Integer,de.garvovio.banking.database.vo.User,play.data.Form[models.SimpleTextForm],play.data.Form[models.PeriodicParametersForm],de.garvovio.banking.database.vo.PaymentTransferType.PmtType,java.lang.Boolean,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the page in a fixed order: script include, delete form, the non-edit forms and modals,
   * then the navbar. The delete form and modal are written whatever the mode, while the other
   * action forms exist only when inEditMode is false. The edit button appears only outside edit
   * mode, and the sign button appears only for users whose isLocalUser() is false.
   */
  def apply/*1.2*/(paymentId: Integer, user: de.garvovio.banking.database.vo.User, paymentTemplateNameForm : play.data.Form[models.SimpleTextForm], periodicParametersForm : play.data.Form[models.PeriodicParametersForm], pmtType: de.garvovio.banking.database.vo.PaymentTransferType.PmtType, inEditMode : java.lang.Boolean)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The inner Seq of pieces is concatenated into one HTML value, in sequence order, so moving an
    // element moves it on the page.
    _display_ {
      {


// The script gets "showsignpreparemodal" from the flash check and "notediting" as the text of
// !inEditMode, both as strings. The delete prompt asks for one payment by passing the count 1 to
// confirmDeletePayments. The fix-before-sign modal reads the flash value with get(), which only
// succeeds because it sits inside the showSignPrepareModal guard, so that modal must stay within
// the guard. Navbar entries point to modals by the same ids given here, such as
// "periodic_parameters_modal", so renaming an id means changing both places.
Seq[Any](format.raw/*1.189*/("""
"""),format.raw/*8.2*/("""

"""),format.raw/*18.2*/("""

"""),format.raw/*22.2*/("""

"""),format.raw/*25.2*/("""

"""),format.raw/*28.2*/("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*31.2*/javascript("payments/editopenpayment.js", "editopenpayment_js",
    "showsignpreparemodal" -> showSignPrepareModal(request).toString(), "notediting" -> ((!inEditMode).toString))),format.raw/*32.111*/("""

"""),_display_(/*35.2*/form(routes.OpenPayments.deletePayment(paymentId), 'id -> "delete_prepare_question_form")/*35.90*/ {_display_(Seq[Any](format.raw/*35.92*/("""
    """),_display_(/*36.6*/helper/*36.12*/.CSRF.formField),format.raw/*36.25*/("""
    """),_display_(/*37.6*/modal("payment.reallydelete.title", 'id -> "delete_prepare_question_modal")/*37.80*/{_display_(Seq[Any](format.raw/*37.81*/("""
        """),format.raw/*38.9*/("""<p id="delete_prepare_question_text">"""),_display_(/*38.47*/BankingApiMessages/*38.65*/.getString(messages.lang.locale, "GeneralMessages.confirmDeletePayments", 1.asInstanceOf[Integer])),format.raw/*38.163*/("""</p>
    """)))}/*39.7*/ {_display_(Seq[Any](format.raw/*39.9*/("""
        """),_display_(/*40.10*/submitbutton("delete_payment_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"),
            '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw/*41.57*/("""
        """),format.raw/*42.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
        """),_display_(/*43.10*/Messages("general.abort")),format.raw/*43.35*/("""
        """),format.raw/*44.9*/("""</button>
    """)))}),format.raw/*45.6*/("""
""")))}),format.raw/*46.2*/("""

"""),_display_(/*49.2*/if(!inEditMode)/*49.17*/ {_display_(Seq[Any](format.raw/*49.19*/("""
    """),_display_(/*50.6*/form(routes.OpenPayments.prepareSignPayment(paymentId), 'id -> "openpayments_sign_form")/*50.91*/ {/*50.93*/helper/*50.99*/.CSRF.formField}),format.raw/*50.116*/("""
    """),_display_(/*53.6*/form(routes.Payments.printPayment(paymentId, models.payments.PaymentContextType.OPEN_PAYMENT.name()), 'id -> "openpayments_print_form")/*53.144*/ {/*53.146*/helper/*53.152*/.CSRF.formField}),format.raw/*53.169*/("""
    """),_display_(/*56.6*/form(routes.OpenPayments.savePayment(paymentId), 'id -> "save_form")/*56.73*/ {/*56.75*/helper/*56.81*/.CSRF.formField}),format.raw/*56.98*/("""
    """),_display_(/*59.6*/form(routes.OpenPayments.duplicatePayment(paymentId), 'id -> "duplicate_form")/*59.83*/ {/*59.85*/helper/*59.91*/.CSRF.formField}),format.raw/*61.6*/("""
    """),format.raw/*63.5*/("""
    """),_display_(/*64.6*/form(routes.Payments.saveAsPaymentTemplate(paymentId, models.payments.PaymentContextType.OPEN_PAYMENT.name()), 'id -> "payment_template_name_form")/*64.143*/ {_display_(Seq[Any](format.raw/*64.145*/("""
        """),_display_(/*65.10*/helper/*65.16*/.CSRF.formField),format.raw/*65.29*/("""
        """),_display_(/*66.10*/modal("payment.saveaspaymenttemplate", 'id -> "payment_template_name_modal")/*66.86*/ {_display_(Seq[Any](format.raw/*66.88*/("""
            """),format.raw/*67.13*/("""<p>"""),_display_(/*67.17*/BankingApiMessages/*67.35*/.getString(messages.lang.locale, "GeneralMessages.saveAsPaymentTemplate.message")),format.raw/*67.116*/("""</p>
            """),_display_(/*68.14*/views/*68.19*/.html.globalErrors(paymentTemplateNameForm.globalErrors(), messages)),format.raw/*68.88*/("""
            """),_display_(/*69.14*/text(paymentTemplateNameForm("text"), 'required -> true, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name"))),format.raw/*69.154*/("""
        """)))}/*70.11*/ {_display_(Seq[Any](format.raw/*70.13*/("""
            """),_display_(/*71.14*/submitbutton("save_as_template_submit", Messages("general.save"), 'icon -> "fa-file")),format.raw/*71.98*/("""
            """),format.raw/*72.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*72.87*/Messages("general.abort")),format.raw/*72.112*/("""</button>
        """)))}),format.raw/*73.10*/("""
    """)))}),format.raw/*76.10*/("""
    """),format.raw/*78.5*/("""
    """),_display_(/*79.6*/form(routes.Payments.saveAsPeriodicPayment(paymentId, models.payments.PaymentContextType.OPEN_TO_PERIODIC_PAYMENT.name()), 'id -> "periodic_parameters_form")/*79.167*/ {_display_(Seq[Any](format.raw/*79.169*/("""
        """),_display_(/*80.10*/helper/*80.16*/.CSRF.formField),format.raw/*80.29*/("""
        """),_display_(/*81.10*/modal("payment.saveasperiodicpayment", 'id -> "periodic_parameters_modal")/*81.84*/ {_display_(Seq[Any](format.raw/*81.86*/("""
            """),_display_(/*82.14*/globalErrors(periodicParametersForm.globalErrors(), messages)),format.raw/*82.76*/("""
            """),_display_(/*83.14*/periodicparameters(periodicParametersForm, true, true, false)),format.raw/*83.75*/("""
        """)))}/*84.11*/ {_display_(Seq[Any](format.raw/*84.13*/("""
            """),_display_(/*85.14*/submitbutton("save_as_periodic_submit", Messages("general.save"), 'icon -> "fa-repeat")),format.raw/*85.102*/("""
            """),format.raw/*86.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(/*86.87*/Messages("general.abort")),format.raw/*86.112*/("""</button>
        """)))}),format.raw/*87.10*/("""
    """)))}),format.raw/*88.6*/("""

    """),_display_(/*90.6*/if(showSignPrepareModal(request))/*90.39*/{_display_(Seq[Any](format.raw/*90.40*/("""
        """),_display_(/*91.10*/form(routes.OpenPayments.fixPaymentsAndPrepareSignPayment(paymentId), 'id -> "openpayments_fixandpreparesign_form")/*91.123*/ {_display_(Seq[Any](format.raw/*91.125*/("""
            """),_display_(/*92.14*/helper/*92.20*/.CSRF.formField),format.raw/*92.33*/("""
            """),_display_(/*93.14*/modal("openpayments.fixbeforesign", 'id -> "sign_prepare_question_modal")/*93.86*/ {_display_(Seq[Any](format.raw/*93.88*/("""
                """),format.raw/*94.17*/("""<p>"""),_display_(/*94.21*/request/*94.28*/.flash().get("sign_prepare").get()),format.raw/*94.62*/("""</p>
            """)))}/*95.15*/ {_display_(Seq[Any](format.raw/*95.17*/("""
                """),_display_(/*96.18*/submitbutton("sign_prepare_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.modify"))),format.raw/*96.133*/("""
                """),format.raw/*97.17*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                """),_display_(/*98.18*/Messages("general.abort")),format.raw/*98.43*/("""
                """),format.raw/*99.17*/("""</button>
            """)))}),format.raw/*100.14*/("""
        """)))}),format.raw/*102.10*/("""
    """)))}),format.raw/*104.6*/("""
""")))}),format.raw/*106.2*/("""

"""),_display_(/*108.2*/navbar(('id -> "openpayments_actions_menu"), ('class -> "bl-action-menu")) {_display_(Seq[Any](format.raw/*108.78*/("""
    """),_display_(/*109.6*/if(!inEditMode)/*109.21*/ {_display_(Seq[Any](format.raw/*109.23*/("""
        """),_display_(/*110.10*/navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> routes.OpenPayments.paymentEdit(paymentId))),format.raw/*110.226*/("""
    """)))}),format.raw/*111.6*/("""

    """),_display_(/*113.6*/if(!user.isLocalUser())/*113.29*/ {_display_(Seq[Any](format.raw/*113.31*/("""
        """),_display_(/*114.10*/navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sign"), "fa fa-check", 'id -> "sign_button", 'class -> buttonStyleSign(inEditMode), 'tooltip -> tooltip(inEditMode))),format.raw/*114.207*/("""
    """)))}),format.raw/*115.6*/("""

    """),_display_(/*117.6*/navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'modal -> "delete_prepare_question_modal", 'class -> "btn-danger btn-secondary")),format.raw/*117.225*/("""

    """),_display_(/*119.6*/navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems ->
        Array(
            Seq('_label -> "general.save", 'icon -> "fa fa-download", 'id -> "save_button", 'class -> buttonStyle(inEditMode = inEditMode),
                'tooltip -> tooltip(inEditMode)),
            Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'id -> "duplicate_button", 'class -> buttonStyle(inEditMode = inEditMode),
                'tooltip -> tooltip(inEditMode)),
            Seq('_label -> s"${Messages("openpayments.transform")} ${PaymentTypeUtil.getUniquePaymentName(messages.lang.toLocale, PaymentTransferType.PmtType.SEPA_TRANSFER)}",
                'icon -> "fa fa-share", 'id -> "trans_cct_button", 'class -> buttonStyle(inEditMode = inEditMode),
                'tooltip -> tooltip(inEditMode), 'hidden -> !showTransformCCT(pmtType)(messages, user)),
            Seq('_label -> s"${Messages("openpayments.transform")} ${PaymentTypeUtil.getUniquePaymentName(messages.lang.toLocale, PaymentTransferType.PmtType.SEPA_URGENT_TRANSFER)}",
                'icon -> "fa fa-share", 'id -> "trans_ccu_button", 'class -> buttonStyle(inEditMode = inEditMode),
                'tooltip -> tooltip(inEditMode), 'hidden -> !showTransformCCU(pmtType)(messages, user)),
            Seq('_label -> s"${Messages("openpayments.transform")} ${PaymentTypeUtil.getUniquePaymentName(messages.lang.toLocale, PaymentTransferType.PmtType.SEPA_INSTANT_TRANSFER)}",
                'icon -> "fa fa-share", 'id -> "trans_cip_button", 'class -> buttonStyle(inEditMode = inEditMode),
                'tooltip -> tooltip(inEditMode), 'hidden -> !showTransformCIP(pmtType)(messages, user)),
            Seq('_label -> "payment.saveasperiodicpayment", 'icon -> "fa fa-repeat", 'id -> "actions_menu_saveas_periodic",
                'linkId -> "actions_menu_saveas_periodic_link", 'modal -> "periodic_parameters_modal", 'class -> buttonStyle(inEditMode = inEditMode),
                'tooltip -> tooltip(inEditMode)),
            Seq('_label -> "payment.saveaspaymenttemplate", 'icon -> "fa fa-file", 'id -> "actions_menu_saveas_template",
                'linkId -> "actions_menu_saveas_template_link", 'modal -> "payment_template_name_modal", 'class -> buttonStyle(inEditMode = inEditMode),
                'tooltip -> tooltip(inEditMode)),
            Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), 'icon -> "fa fa-print", 'id -> "actions_menu_print",
                'class -> buttonStyle(inEditMode = inEditMode), 'tooltip -> tooltip(inEditMode))
        )
    )),format.raw/*125.6*/("""
""")))}),format.raw/*126.2*/("""
"""))
      }
    }
  }

  // Same result as apply, with request and messages passed as ordinary arguments rather than
  // implicitly, for callers that hold all eight values positionally.
  def render(paymentId:Integer,user:de.garvovio.banking.database.vo.User,paymentTemplateNameForm:play.data.Form[models.SimpleTextForm],periodicParametersForm:play.data.Form[models.PeriodicParametersForm],pmtType:de.garvovio.banking.database.vo.PaymentTransferType.PmtType,inEditMode:java.lang.Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(paymentId,user,paymentTemplateNameForm,periodicParametersForm,pmtType,inEditMode)(request,messages)

  // Curried function value wrapping apply: the first call takes the six page values, the second
  // takes request and messages and renders.
  def f:((Integer,de.garvovio.banking.database.vo.User,play.data.Form[models.SimpleTextForm],play.data.Form[models.PeriodicParametersForm],de.garvovio.banking.database.vo.PaymentTransferType.PmtType,java.lang.Boolean) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (paymentId,user,paymentTemplateNameForm,periodicParametersForm,pmtType,inEditMode) => (request,messages) => apply(paymentId,user,paymentTemplateNameForm,periodicParametersForm,pmtType,inEditMode)(request,messages)

  // Returns this object itself, typed as its own singleton type.
  def ref: this.type = this

  // Decides whether the "transform to instant" entry is shown. The dropdown sets 'hidden to the
  // negation of this result. The result is true only when the current type is one of the four
  // listed and the user may record instant transfers. For example, an instant payment yields
  // false, because its type is not in the list.
  private def showTransformCIP(pmtType: PaymentTransferType.PmtType)(implicit messages: play.i18n.Messages,user: User): Boolean = {
    // Source types allowed to become instant: standard, urgent, confidential and
    // urgent-confidential.
    if(pmtType == PaymentTransferType.PmtType.SEPA_URGENT_TRANSFER ||
      pmtType == PaymentTransferType.PmtType.SEPA_TRANSFER ||
      pmtType == PaymentTransferType.PmtType.SEPA_CONFIDENTAL_TRANSFER ||
      pmtType == PaymentTransferType.PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER ){
      // The rights check is keyed on the user's name and the target type, not the current type.
      if(canRecordPmtType(messages,user.getName,PaymentTransferType.PmtType.SEPA_INSTANT_TRANSFER)) return true;
    }
    // Any type outside the list, or a user lacking the right, falls through to hidden.
    false
  }

  // Decides whether the "transform to urgent" entry is shown. It accepts instant, standard and
  // confidential payments as sources and then requires the right to record urgent transfers. An
  // urgent-confidential payment is not in this list, so it gets false here.
  private def showTransformCCU(pmtType: PaymentTransferType.PmtType)(implicit messages: play.i18n.Messages,user: User): Boolean = {
    // Source types for the urgent transform; an urgent payment itself is excluded, so its own type
    // is never offered.
    if(pmtType == PaymentTransferType.PmtType.SEPA_INSTANT_TRANSFER ||
      pmtType == PaymentTransferType.PmtType.SEPA_TRANSFER ||
      pmtType == PaymentTransferType.PmtType.SEPA_CONFIDENTAL_TRANSFER){
      // True only if the user may record urgent transfers.
      if(canRecordPmtType(messages,user.getName,PaymentTransferType.PmtType.SEPA_URGENT_TRANSFER)) return true;
    }
    // Reached for unlisted types or when the rights check fails; the entry is then hidden.
    false
  }

  // Decides whether the "transform to standard" entry is shown. It accepts urgent, instant and
  // urgent-confidential payments, then requires the right to record standard transfers. A
  // confidential payment is not listed here, so it yields false.
  private def showTransformCCT(pmtType: PaymentTransferType.PmtType)(implicit messages: play.i18n.Messages,user: User): Boolean = {
    // Source types for the standard transform; a standard payment is not listed, so it is never
    // offered its own type.
    if(pmtType == PaymentTransferType.PmtType.SEPA_URGENT_TRANSFER ||
      pmtType == PaymentTransferType.PmtType.SEPA_INSTANT_TRANSFER ||
      pmtType == PaymentTransferType.PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER){
      // True only if the user may record standard transfers.
      if(canRecordPmtType(messages,user.getName,PaymentTransferType.PmtType.SEPA_TRANSFER)) return true;
    }
    // Unlisted type or missing right: the entry stays hidden.
    false
  }

  // CSS class for dropdown entries. Every call site passes only inEditMode by name, so condition
  // keeps its default false and the class depends only on the edit flag.
  private def buttonStyle(condition: java.lang.Boolean = false, inEditMode:java.lang.Boolean ) = {
    // Either flag set adds the disabled classes. For example, inEditMode true gives "dropdown-item
    // disabled disabled-menu-item", and false with the default condition gives "dropdown-item".
    if(inEditMode || condition) "dropdown-item disabled disabled-menu-item" else "dropdown-item"
  }

  // Class for the sign button: in edit mode it is rendered disabled, otherwise it is styled as a
  // regular menu item.
  private def buttonStyleSign( inEditMode: java.lang.Boolean ) = if (inEditMode) "btn-success btn-secondary disabled" else "btn-success menu-item"

  // Tooltip for action entries. In edit mode it is the localized "bank.error.noActionWhileEditing"
  // text; otherwise it is an empty string.
  private def tooltip( inEditMode: java.lang.Boolean )(implicit messages: play.i18n.Messages) = if (inEditMode) Messages("bank.error.noActionWhileEditing") else ""

  // True when the request's flash scope holds "sign_prepare". It feeds the script parameter and
  // guards the fix-before-sign form, whose modal body reads that same flash value.
  private def showSignPrepareModal(request: play.mvc.Http.Request): Boolean = {
    request.flash.get("sign_prepare").isPresent
  }
}
