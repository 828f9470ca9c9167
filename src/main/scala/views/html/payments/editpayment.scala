/*
 * Renders the HTML page that shows or edits one payment, with its layout chosen by the payment
 * context type. apply defines local helpers for the title, lead text, order type and current user,
 * then wraps everything in the main layout. Inside that layout come breadcrumbs, a lock warning, a
 * form-error alert, a context-specific functions panel and a form that posts to the matching
 * controller. Signed, periodic and open payments each get their own branch; template and any other
 * context type share the final else branch. render and f offer the same apply in positional and
 * curried form.
 */
package views.html.payments

import controllers.routes
import de.garvovio.banking.database.vo.PaymentFolder
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType
import de.garvovio.banking.database.vo.User
import models._
import models.payments.PaymentContextType
import models.payments.PaymentContextType._
import models.payments.PaymentUtils
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.HtmlFormat
import play.twirl.api.Template18
import views.Utils
import views.html.breadcrumbs
import views.html.helper
import views.html.javascript
import views.html.main

/**
 * The 18 argument types are the 16 explicit parameters of apply followed by Request and Messages,
 * and HtmlFormat.Appendable is the result type.
 */
object editpayment extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template18[Form[_ <: PaymentForm], PaymentContextType, Integer, PmtType, Class[_ <: PaymentForm], String, PaymentFolder, Form[SimpleSelectionForm], Form[MovePaymentToFolderForm], Form[DeleteFolderForm], Form[PaymentFolderForm], Form[SimpleTextForm], Form[SimpleTextForm], Form[PeriodicParametersForm], Form[GenerateOpenPaymentFromTemplateForm], java.lang.Boolean, Request, Messages, HtmlFormat.Appendable] {

  /**
   * Each argument is passed through to nested templates or tested inline to choose a branch. The
   * implicit request supplies the user lookup and the javascript parameters, and messages supplies
   * the title.
   */
  def apply(form: Form[_ <: PaymentForm], paymentContextType: PaymentContextType, paymentId: Integer, pmtType: PmtType, formClass: Class[_ <: PaymentForm],
            lockingUserName: String, folder: PaymentFolder, folderSelectionForm: Form[SimpleSelectionForm], moveToFolderForm: Form[MovePaymentToFolderForm],
            deleteFolderForm: Form[DeleteFolderForm], newFolderNameForm: Form[PaymentFolderForm], changeFolderNameForm: Form[SimpleTextForm],
            paymentTemplateNameForm: Form[SimpleTextForm], periodicParametersForm: Form[PeriodicParametersForm], generateForm: Form[GenerateOpenPaymentFromTemplateForm], inEditMode: java.lang.Boolean)
           (implicit request: Request, messages: Messages) = {
    // Twirl's _display_ flattens the nested Seq values into one HtmlFormat.Appendable. Any branch
    // that yields null renders as nothing, so each if/else null below simply omits its block.
    _display_ {

    // Signed payments get a title built from paymentId; every other context uses the generic title
    // with false. Both calls pass orderType, which may be null.
    def title = {
        if(paymentContextType == SIGNED_PAYMENT) {
            PaymentUtils.getSignedTitle(paymentId, messages, pmtType, orderType)
        } else {
             PaymentUtils.getTitlePayment(pmtType, false, orderType, messages)
        }
    }

    // Signed payments get the read-only lead text, because that branch renders no script and no
    // update route for the payment.
    def leadText = {
        if(paymentContextType == SIGNED_PAYMENT) {
            play.api.i18n.Messages("editpayment.lead.readonly")
        } else {
            play.api.i18n.Messages("editpayment.lead")
        }
    }

    // Supplies the implicit field constructor, built with false, for any helper call in this body
    // that needs one.
    implicit def implicitField = Utils.getFormFieldConstructor(false)

    // handler key shown in the title only when the branding asks for it
    def orderType = {
        if(Utils.getBranding.showOrderTypeInTitle) {
            pmtType.getHandlerKey
        } else {
            // With null, the title helpers receive no handler key. For example, a branding with
            // showOrderTypeInTitle off yields the same title for two payment types that share a
            // pmtType title.
            null
        }
    }

    // As a def, the lookup runs each time user is referenced. Only one of the four branches below
    // references it, so it runs once per render.
    def user = User.getUser(request.attrs.get(Security.USERNAME))

    // The raw newlines are template whitespace. The main layout receives the title, the lead, the
    // context's menu and a help URL that depends on both context and payment type.
    Seq[Any](format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
    _display_(main(title, leadText, paymentContextType.getMenu, PaymentUtils.getEditHelpUrl(paymentContextType, pmtType)) {
        _display_(Seq[Any](format.raw("\n\n    "),

        _display_(if(paymentContextType == OPEN_PAYMENT && lockingUserName == null) {
            _display_(Seq[Any](format.raw("\n        "),
            _display_(javascript(file="payments/editpayment.js", id="editpayment-js", params = "params" -> PaymentUtils.getEditPaymentJsParameters(request, paymentId, inEditMode))),
            format.raw("\n    ")))
        } else null),
        format.raw("\n\n    "),

        _display_(breadcrumbs(
                paymentContextType match {
                    // The first crumb links back to the list for the context. The default case
                    // covers OPEN_PAYMENT and any other type and uses the branding's label. The
                    // second crumb is the page title with no link.
                    case SIGNED_PAYMENT => "GeneralMessages.signedPayments" -> List('link -> routes.SignedPayments.index())
                    case PERIODIC_PAYMENT => "GeneralMessages.periodicPayments" -> List('link -> routes.PeriodicPayments.index())
                    case PAYMENT_TEMPLATE => "paymenttemplates" -> List('link -> routes.PaymentTemplates.index())
                    case _ => Utils.getBranding.getOpenPaymentsLabel -> List('link -> routes.OpenPayments.index())
                },
                title -> null
        )),
        format.raw("\n\n    "),

        _display_(if(lockingUserName != null) {
            // The warning names the locking user. Twirl escapes the message text, so the name
            // cannot inject markup.
            _display_(Seq[Any](format.raw("\n        "), format.raw("<div class=\"alert alert-warning\">"),
            _display_(play.api.i18n.Messages("payment.locked", lockingUserName)), format.raw("</div>\n    ")))
        } else null),
        format.raw("\n\n    "),

        _display_(if(form.hasErrors) {
            // This alert is shown only when the bound payment form has errors. The field-level
            // messages are left to paymentform.
            _display_(Seq[Any](format.raw("\n        "), format.raw("<div class=\"alert alert-danger\" role=\"alert\">"),
            _display_(play.api.i18n.Messages("general.formerror")), format.raw("</div>\n    ")))
        } else null),
        format.raw("\n    "),

        _display_(if(paymentContextType == OPEN_PAYMENT) {
            // In the open branch the main form posts to OpenPayments.update. The three
            // symbol-keyed arguments become attributes on the form element, each holding the URL
            // of a transform route for the same paymentId.
            _display_(Seq[Any](format.raw("\n        "),
            _display_(editopenpaymentfunctions(paymentId, user, paymentTemplateNameForm, periodicParametersForm, pmtType, inEditMode)),
            format.raw("\n        "),
            _display_(helper.form(routes.OpenPayments.update(paymentId), 'id -> "update_form",
                'formaction_cct -> (routes.OpenPayments.transformToTransfer(paymentId).toString),
                'formaction_ccu -> (routes.OpenPayments.transformToUrgentTransfer(paymentId).toString),
                'formaction_cip -> (routes.OpenPayments.transformToInstantTransfer(paymentId).toString)) {
                // The CSRF token precedes the fields so that the update post carries it. Only this
                // branch passes true as the fourth argument to paymentform, and it does so when a
                // lock exists.
                _display_(Seq[Any](format.raw("\n            "),
                _display_(helper.CSRF.formField),
                format.raw("\n            "),
                _display_(paymentform(form, paymentContextType, false, lockingUserName != null, inEditMode)),
                format.raw("\n        ")))
            }),
            format.raw("\n    ")))

        } else {
            _display_(Seq[Any](format.raw("\n        "),

            _display_(if(paymentContextType == SIGNED_PAYMENT) {
                // The signed branch is the only one that receives the folder and the five folder
                // forms. Its form posts to SignedPayments.index instead of to an update route.
                _display_(Seq[Any](format.raw("\n            "),
                _display_(editsignedpaymentfunctions(paymentId, user, folder, folderSelectionForm, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm, paymentTemplateNameForm, periodicParametersForm)),
                format.raw("\n            "),
                _display_(helper.form(routes.SignedPayments.index()) {
                    _display_(Seq[Any](format.raw("\n                "),
                    _display_(helper.CSRF.formField),
                    format.raw("\n                "),
                    _display_(paymentform(form, paymentContextType, false, false, inEditMode)),
                    format.raw("\n            ")))
                }),
                format.raw("\n        ")))
            } else {
                _display_(Seq[Any](format.raw("\n            "),

                _display_(if(paymentContextType == PERIODIC_PAYMENT) {
                    // Periodic payments post to PeriodicPayments.update for the same paymentId.
                    // Their functions panel receives only the id, the user and inEditMode.
                    _display_(Seq[Any](format.raw("\n                "),
                    _display_(editperiodicpaymentfunctions(paymentId, user, inEditMode)),
                    format.raw("\n                "),
                    _display_(helper.form(routes.PeriodicPayments.update(paymentId)) {
                        _display_(Seq[Any](format.raw("\n                    "),
                        _display_(helper.CSRF.formField),
                        format.raw("\n                    "),
                        _display_(paymentform(form, paymentContextType, false, false, inEditMode)),
                        format.raw("\n                ")))
                    }),
                    format.raw("\n            ")))
                } else {
                    // This branch handles PAYMENT_TEMPLATE and any context not matched above. It
                    // passes generateForm to the functions panel and posts to
                    // PaymentTemplates.update.
                    _display_(Seq[Any](format.raw("\n                "),
                    _display_(editpaymenttemplatesfunctions(paymentId, user, generateForm, inEditMode)),
                    format.raw("\n                "),
                    _display_(helper.form(routes.PaymentTemplates.update(paymentId)) {
                        _display_(Seq[Any](format.raw("\n                    "),
                        _display_(helper.CSRF.formField),
                        format.raw("\n                    "),
                        _display_(paymentform(form, paymentContextType, false, false, inEditMode)),
                        format.raw("\n                ")))
                    }),
                    format.raw("\n            ")))
                }),

                format.raw("\n        ")))
            }),

            format.raw("\n    ")))
        }),
        format.raw("\n")))
    }),
    format.raw("\n"))
    }
  }

  /**
   * render takes the two implicits as ordinary trailing parameters and forwards everything to
   * apply unchanged.
   */
  def render(form:Form[_ <: PaymentForm],paymentContextType:PaymentContextType,paymentId:Integer,pmtType:PmtType,formClass:Class[_ <: PaymentForm],lockingUserName:String,folder:PaymentFolder,folderSelectionForm:Form[SimpleSelectionForm],moveToFolderForm:Form[MovePaymentToFolderForm],deleteFolderForm:Form[DeleteFolderForm],newFolderNameForm:Form[PaymentFolderForm],changeFolderNameForm:Form[SimpleTextForm],paymentTemplateNameForm:Form[SimpleTextForm],periodicParametersForm:Form[PeriodicParametersForm],generateForm:Form[GenerateOpenPaymentFromTemplateForm],inEditMode:java.lang.Boolean,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentContextType,paymentId,pmtType,formClass,lockingUserName,folder,folderSelectionForm,moveToFolderForm,deleteFolderForm,newFolderNameForm,changeFolderNameForm,paymentTemplateNameForm,periodicParametersForm,generateForm,inEditMode)(request,messages)

  /**
   * f exposes apply as a curried function. It first takes the 16 explicit arguments, then a
   * function of request and messages.
   */
  def f:((Form[_ <: PaymentForm],PaymentContextType,Integer,PmtType,Class[_ <: PaymentForm],String,PaymentFolder,Form[SimpleSelectionForm],Form[MovePaymentToFolderForm],Form[DeleteFolderForm],Form[PaymentFolderForm],Form[SimpleTextForm],Form[SimpleTextForm],Form[PeriodicParametersForm],Form[GenerateOpenPaymentFromTemplateForm],java.lang.Boolean) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentContextType,paymentId,pmtType,formClass,lockingUserName,folder,folderSelectionForm,moveToFolderForm,deleteFolderForm,newFolderNameForm,changeFolderNameForm,paymentTemplateNameForm,periodicParametersForm,generateForm,inEditMode) => (request,messages) => apply(form,paymentContextType,paymentId,pmtType,formClass,lockingUserName,folder,folderSelectionForm,moveToFolderForm,deleteFolderForm,newFolderNameForm,changeFolderNameForm,paymentTemplateNameForm,periodicParametersForm,generateForm,inEditMode)(request,messages)

  /**
   * ref returns this same object.
   */
  def ref = this

}
