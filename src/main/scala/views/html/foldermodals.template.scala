/*
 * Renders the folder dialogs for a payment list as Bootstrap modals. The moving and creating
 * dialogs are rendered when their forms are present; the renaming and deleting dialogs are
 * rendered only for a real folder. Each dialog is a CSRF-protected form built by a private
 * builder, and its target action comes from a route helper that switches on the payment context.
 * The small helpers find the current user, label folders and pick routes, and every builder
 * depends on them. Output that Twirl hands back as null is written as nothing, so an absent form
 * leaves no markup behind.
 */
package views.html

import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{PaymentFolder, User}
import models.{DeleteFolderForm, MovePaymentToFolderForm, PaymentFolderForm, SimpleTextForm}
import models.payments.{PaymentContextType, PaymentUtils}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template10}
import play.twirl.api.TwirlFeatureImports.defining
import views.Utils
import views.html.forms.{hidden, radiogroup, select, tenantSelect, text}
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * Twirl template object with seven data parameters and three implicit ones: request, messages and
 * field constructor. It yields appendable HTML.
 */
object foldermodals extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat) with Template10[PaymentContextType, PaymentFolder, String, Form[MovePaymentToFolderForm], Form[DeleteFolderForm], Form[PaymentFolderForm], Form[SimpleTextForm], Http.Request, play.i18n.Messages, FieldConstructor, HtmlFormat.Appendable] {

    /**
     * Curried form of apply: the seven data arguments first, then the request, messages and field
     * constructor. Callers can fix the data and supply the implicit context later.
     */
    def f:((PaymentContextType, PaymentFolder, String, Form[MovePaymentToFolderForm], Form[DeleteFolderForm], Form[PaymentFolderForm], Form[SimpleTextForm]) => (Http.Request, play.i18n.Messages, FieldConstructor) => HtmlFormat.Appendable) = {
        (context:PaymentContextType, activeFolder:PaymentFolder, selectedPaymentIds:String, moveToFolderForm:Form[MovePaymentToFolderForm], deleteFolderForm:Form[DeleteFolderForm], newFolderNameForm:Form[PaymentFolderForm], changeFolderNameForm:Form[SimpleTextForm]) =>
            (request:Http.Request, messages:play.i18n.Messages, fieldConstructor:FieldConstructor) => apply(context, activeFolder, selectedPaymentIds, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm)(request, messages, fieldConstructor)
    }

    /**
     * Returns this same object, for code that wants a reference to the template itself.
     */
    def ref: this.type = this

    /**
     * Flat ten-argument entry point. It splits the arguments into apply's two parameter lists and
     * changes nothing else.
     */
    def render(context:PaymentContextType, activeFolder:PaymentFolder, selectedPaymentIds:String, moveToFolderForm:Form[MovePaymentToFolderForm], deleteFolderForm:Form[DeleteFolderForm], newFolderNameForm:Form[PaymentFolderForm], changeFolderNameForm:Form[SimpleTextForm], request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable =
        apply(context, activeFolder, selectedPaymentIds, moveToFolderForm, deleteFolderForm, newFolderNameForm, changeFolderNameForm)(request, messages, fieldConstructor)

    /**
     * Emits the dialogs in a fixed order: move, create, then rename and delete. Move and create
     * depend only on their own forms. Rename and delete also need a folder with a non-null id of
     * zero or more. The pseudo-folders that folderName labels as all or without a folder have a
     * null folder or a null id, so they get no rename or delete dialog.
     */
    def apply(context:PaymentContextType, activeFolder:PaymentFolder, selectedPaymentIds:String, moveToFolderForm:Form[MovePaymentToFolderForm], deleteFolderForm:Form[DeleteFolderForm], newFolderNameForm:Form[PaymentFolderForm], changeFolderNameForm:Form[SimpleTextForm])(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
        // The raw newline fragments only carry the template's whitespace into the output and
        // change no markup.
        _display_(Seq[Any](format.raw("\n"),
            format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
            format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
            format.raw("\n"),
            moveToFolder(context, moveToFolderForm, selectedPaymentIds),
            format.raw("\n\n"), format.raw("\n"),
            createNewFolderModal(context, newFolderNameForm),
            format.raw("\n\n"),
            _display_(if (activeFolder != null && activeFolder.getId != null && activeFolder.getId>=0) {
                // Rename comes before delete inside the guard. Both builders read
                // activeFolder.getId, which the guard has already shown to be non-null.
                _display_(Seq[Any](format.raw("\n    "), format.raw("\n    "),
                    changeFolderName(context, activeFolder, changeFolderNameForm),
                    format.raw("\n    "), format.raw("\n    "),
                    deleteFolderModal(context, activeFolder, deleteFolderForm),
                    format.raw("\n")))
            } else null),
            format.raw("\n")))
    }

    /**
     * Builds the move dialog as a form posting to the context's move action. Its body holds an
     * info text, the form's global errors, a folder select, the selected payment ids and the
     * hidden context type. The footer holds the submit and abort buttons. When the form is null
     * the result is null, which _display_ writes as empty output.
     */
    private def moveToFolder(context:PaymentContextType, moveToFolderForm:Form[MovePaymentToFolderForm], selectedPaymentIds:String)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
        // Without a move form the whole dialog is left out, and so are its folder lookups.
        _display_(if (moveToFolderForm != null) {
            // The form id folder_select_form and the modal id change_folder_modal are the names a
            // page script or button can use to find this dialog.
            _display_(Seq[Any](format.raw("\n    "),
                _display_(form(moveToFolderRoute(context), 'id -> "folder_select_form")(_display_(Seq[Any](format.raw("\n        "),
                    _display_(CSRF.formField),
                    format.raw("\n        "),
                    _display_(modal("payment.movepaymentstofolder", 'id -> "change_folder_modal")(_display_(Seq[Any](format.raw("\n            "),
                        format.raw("<p>"), _display_(Messages("payment.movepaymentstofolder.info")), format.raw("</p>\n            "),
                        _display_(globalErrors(moveToFolderForm.globalErrors)),
                        format.raw("\n            "),
                        _display_(select(moveToFolderForm("folderId"), PaymentUtils.getFolders(user(request), messages), '_label -> "")),
                        format.raw("\n            "),
                        _display_(if (selectedPaymentIds!=null && !selectedPaymentIds.isEmpty) {
                            _display_(Seq[Any](format.raw("\n                "),
                                format.raw("<input type=\"hidden\" id=\"paymentIds\" name=\"paymentIds\" value=\""), _display_(selectedPaymentIds), format.raw("\">\n            ")))
                        } else null),
                        format.raw("\n            "),
                        _display_(hidden(moveToFolderForm("paymentContextType"))),
                        format.raw("\n        "))))(_display_(Seq[Any](format.raw("\n            "),
                        _display_(submitbutton("change_folder_modal_apply", Messages("openpayments.folder.move"), 'icon -> "fa-folder-open")),
                        format.raw("\n            "),
                        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(Messages("general.abort")), format.raw("</button>\n        "))))),
                    format.raw("\n    "))))),
                format.raw("\n")))
        } else null)
    }

    /**
     * Builds the new-folder dialog: a tenant select, a name field and an info text, posting to the
     * context's create action. Title, message, name label and button text come from
     * BankingApiMessages for the request locale rather than from Messages.
     */
    private def createNewFolderModal(context:PaymentContextType, newFolderNameForm:Form[PaymentFolderForm])(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
        // A null form yields null and so no markup.
        _display_(if (newFolderNameForm != null) {
            _display_(Seq[Any](format.raw("\n    "),
                _display_(form(createNewFolderRoute(context))(_display_(Seq[Any](format.raw("\n        "),
                    _display_(CSRF.formField),
                    format.raw("\n        "),
                    _display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.createNewFolder"), 'id -> "new_folder_modal")(_display_(Seq[Any](format.raw("\n            "),
                        format.raw("<p>"), _display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.createNewFolder.message")), format.raw("</p>\n\n            "),
                        _display_(globalErrors(newFolderNameForm.globalErrors)),
                        format.raw("\n\n            "),
                        _display_(tenantSelect(newFolderNameForm("tenantId"), true)),
                        format.raw("\n            "),
                        _display_(text(newFolderNameForm("name"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name"))),
                        format.raw("\n            "),
                        format.raw("<p>"), _display_(Messages("folders.menu.info")), format.raw("</p>\n        "))))(_display_(Seq[Any](format.raw("\n            "),
                        _display_(submitbutton("new_folder_modal_apply", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.createNewFolder"), 'icon -> "fa-plus")),
                        format.raw("\n            "),
                        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(Messages("general.abort")), format.raw("</button>\n        "))))),
                    format.raw("\n    "))))),
                format.raw("\n")))
        } else null)
    }

    /**
     * Builds the rename dialog for the active folder. It posts one text field to the context's
     * change-name action for that folder id. The title passes folderName as a message argument, so
     * a user who sees several tenants gets a title such as Rent (North).
     */
    private def changeFolderName(context:PaymentContextType, activeFolder:PaymentFolder, changeFolderNameForm:Form[SimpleTextForm])(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
        // A null form yields null and so no markup.
        _display_(if (changeFolderNameForm!=null) {
            _display_(Seq[Any](format.raw("\n        "),
                _display_(form(changeFolderNameRoute(context, activeFolder))(_display_(Seq[Any](format.raw("\n            "),
                    _display_(CSRF.formField),
                    format.raw("\n            "),
                    _display_(modal(Messages("openpayments.folders.rename", folderName(activeFolder)), 'id -> "change_folder_name_modal")(_display_(Seq[Any](format.raw("\n                "),
                        format.raw("<p>"), _display_(Messages("openpayments.folders.rename.info")), format.raw("</p>\n\n                "),
                        _display_(globalErrors(changeFolderNameForm.globalErrors)),
                        format.raw("\n\n                "),
                        _display_(text(changeFolderNameForm("text"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name"))),
                        format.raw("\n            "))))(_display_(Seq[Any](format.raw("\n                "),
                        _display_(submitbutton("change_folder_name_modal_apply", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.rename"), 'icon -> "fa-pen")),
                        format.raw("\n                "),
                        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(Messages("general.abort")), format.raw("</button>\n            "))))),
                    format.raw("\n        "))))),
                format.raw("\n    ")))
        } else null)
    }

    /**
     * Builds the delete dialog for the active folder, posting to the context's delete action.
     * Unlike the other builders it has no null check of its own and relies on apply's folder
     * guard. It counts the folder's open, signed and periodic payments and its templates for the
     * current user. A policy radio group is offered only for each non-empty kind among open
     * payments, periodic payments and templates.
     */
    private def deleteFolderModal(context:PaymentContextType, activeFolder:PaymentFolder, deleteFolderForm:Form[DeleteFolderForm])(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
        _display_(form(deleteFolderRoute(context, activeFolder))(_display_(Seq[Any](format.raw("\n        "),
            _display_(CSRF.formField),
            format.raw("\n        "),
            _display_(modal(Messages("openpayments.folders.delete", folderName(activeFolder)), 'id -> "delete_folder_modal")(_display_(Seq[Any](format.raw("\n            "),
                format.raw("<p>\n            "),
                _display_(Html(Messages("openpayments.folders.delete.info",
                    Utils.escapeNullsafe(folderName(activeFolder)),
                    PaymentUtils.countOpenPaymentsForFolder(user(request).getName, activeFolder.getId),
                    PaymentUtils.countSignedPaymentsForFolder(user(request).getName, activeFolder.getId),
                    PaymentUtils.countPeriodicPaymentsForFolder(user(request).getName, activeFolder.getId),
                    PaymentUtils.countPaymentTemplatesForFolder(user(request).getName, activeFolder.getId)))),
                format.raw("\n            "), format.raw("</p>\n            "),
                _display_(defining(PaymentUtils.countOpenPaymentsForFolder(user(request).getName, activeFolder.getId)) { containedOpenPayments =>
                    _display_(Seq[Any](format.raw("\n                "),
                        _display_(if (containedOpenPayments>0) {
                            _display_(Seq[Any](format.raw("\n                    "),
                                _display_(radiogroup(deleteFolderForm("policyForOpenPayments"), DeleteFolderForm.getPolicyOptions(messages), '_label -> Messages("openpayments.folder.containedOpenPayments", containedOpenPayments))),
                                format.raw("\n                ")))
                        } else null),
                        format.raw("\n            ")))
                }),
                format.raw("\n            "),
                _display_(defining(PaymentUtils.countPeriodicPaymentsForFolder(user(request).getName, activeFolder.getId)) { containedPeriodicPayments =>
                    _display_(Seq[Any](format.raw("\n                "),
                        _display_(if (containedPeriodicPayments>0) {
                            _display_(Seq[Any](format.raw("\n                    "),
                                _display_(radiogroup(deleteFolderForm("policyForPeriodicPayments"), DeleteFolderForm.getPolicyOptions(messages), '_label -> Messages("openpayments.folder.containedPeriodicPayments", containedPeriodicPayments))),
                                format.raw("\n                ")))
                        } else null),
                        format.raw("\n            ")))
                }),
                format.raw("\n            "),
                _display_(defining(PaymentUtils.countPaymentTemplatesForFolder(user(request).getName, activeFolder.getId)) { containedPaymentTemplates =>
                    _display_(Seq[Any](format.raw("\n                "),
                        _display_(if (containedPaymentTemplates>0) {
                            _display_(Seq[Any](format.raw("\n                    "),
                                _display_(radiogroup(deleteFolderForm("policyForPaymentTemplates"), DeleteFolderForm.getPolicyOptions(messages), '_label -> Messages("openpayments.folder.containedPaymentTemplates", containedPaymentTemplates))),
                                format.raw("\n                ")))
                        } else null),
                        format.raw("\n            ")))
                }),
                format.raw("\n        "))))(_display_(Seq[Any](format.raw("\n            "),
                _display_(submitbutton("delete_folder_modal_delete_button", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.deleteFolder"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),
                format.raw("\n            "),
                format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"), _display_(Messages("general.abort")), format.raw("</button>\n        "))))),
            format.raw("\n    ")))))
    }

    /**
     * Resolves the current user from the username attribute on the request. The builders call this
     * again for every count, so one delete dialog triggers several lookups.
     */
    private def user(request:Http.Request) = User.getUser(request.attrs.get(Security.USERNAME))

    private def activeClass(active:java.lang.Boolean) = if (active) "class=active" else ""

    private def folderId(activeFolder:PaymentFolder): Int = if (activeFolder==null) -1 else if (activeFolder.getId==null) -2 else activeFolder.getId

    /**
     * Labels a folder for titles and messages. A null folder gets the all-folders text, and a
     * folder with a null id gets the without-folder text. Any other folder gets its name, plus its
     * tenant's name in parentheses when the user sees more than one tenant. With one tenant, Rent
     * stays Rent.
     */
    private def folderName(paymentFolder:PaymentFolder)(implicit request: Http.Request, messages: play.i18n.Messages) = if (paymentFolder==null) {
        Messages("openpayments.folders.all")
    } else if (paymentFolder.getId==null) {
        Messages("openpayments.folders.without")
    } else {
        // The suffix needs the folder's tenant only in the multi-tenant case, so getTenant is not
        // read for users with a single tenant.
        val suffix = if (user(request).getVisibleTenants.size>1) { " ("+paymentFolder.getTenant.getName+")"} else {""}
        paymentFolder.getName+suffix
    }

    /**
     * Picks the move action by context: periodic, signed and template contexts each have their own
     * controller. Any other value, including null, falls through to the open-payments controller.
     */
    private def moveToFolderRoute(context:PaymentContextType) = context match {
        case PaymentContextType.PERIODIC_PAYMENT => routes.PeriodicPayments.moveToFolder()
        case PaymentContextType.SIGNED_PAYMENT   => routes.SignedPayments.moveToFolder()
        case PaymentContextType.PAYMENT_TEMPLATE => routes.PaymentTemplates.moveToFolder()
        case _ => routes.OpenPayments.moveToFolder()
    }

    /**
     * The same context switch, applied to the create-folder action.
     */
    private def createNewFolderRoute(context:PaymentContextType) = context match {
        case PaymentContextType.PERIODIC_PAYMENT => routes.PeriodicPayments.createNewFolder()
        case PaymentContextType.SIGNED_PAYMENT   => routes.SignedPayments.createNewFolder()
        case PaymentContextType.PAYMENT_TEMPLATE => routes.PaymentTemplates.createNewFolder()
        case _ => routes.OpenPayments.createNewFolder()
    }

    /**
     * The same context switch for renaming, with the folder id in the route. Calling it with a
     * null folder would fail on getId, so it is reached only through apply's guard.
     */
    private def changeFolderNameRoute(context:PaymentContextType, activeFolder:PaymentFolder) = context match {
        case PaymentContextType.PERIODIC_PAYMENT => routes.PeriodicPayments.changeFolderName(activeFolder.getId)
        case PaymentContextType.SIGNED_PAYMENT   => routes.SignedPayments.changeFolderName(activeFolder.getId)
        case PaymentContextType.PAYMENT_TEMPLATE => routes.PaymentTemplates.changeFolderName(activeFolder.getId)
        case _ => routes.OpenPayments.changeFolderName(activeFolder.getId)
    }

    /**
     * The same context switch for deleting, with the folder id in the route. Like the rename
     * route, it must only be given a folder that passed apply's guard.
     */
    private def deleteFolderRoute(context:PaymentContextType, activeFolder:PaymentFolder) = context match {
        case PaymentContextType.PERIODIC_PAYMENT => routes.PeriodicPayments.deleteFolder(activeFolder.getId)
        case PaymentContextType.SIGNED_PAYMENT   => routes.SignedPayments.deleteFolder(activeFolder.getId)
        case PaymentContextType.PAYMENT_TEMPLATE => routes.PaymentTemplates.deleteFolder(activeFolder.getId)
        case _ => routes.OpenPayments.deleteFolder(activeFolder.getId)
    }

}
