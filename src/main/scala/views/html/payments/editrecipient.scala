/*
 * Renders the detail page for one stored payment recipient or mandate as Play HTML, in view or
 * edit mode. apply works out the title, leading text, menu and help URL, builds the page body in
 * content and hands both to the main layout. Small private helpers answer the page's questions:
 * whether the record awaits four-eyes confirmation, whether the user created it, and whether a VoP
 * name proposal exists. Each helper recomputes from the request's user on every call, so they
 * share no state. The recipient fields come from a sub-template picked by payment type, while
 * render and f only forward to apply.
 */
package views.html.payments

import controllers.Recipients
import controllers.branding.Branding
import controllers.routes
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.api.DatabasePreferenceStore
import de.garvovio.banking.database.vo.PaymentRecipient
import de.garvovio.banking.database.vo.PaymentType
import de.garvovio.banking.database.vo.Preference.ApplicationId
import de.garvovio.banking.database.vo.User
import de.garvovio.banking.payments.api.PreferenceUtil
import de.garvovio.banking.preferences.PreferenceConstants
import de.garvovio.banking.transfer.api.SendUtil
import models.payments.PaymentUtils
import models.ChequeRecipientForm
import models.DtazvRecipientForm
import models.MT101RecipientForm
import models.PostbarRecipientForm
import models.RecipientForm
import models.SepaForeignRecipientForm
import models.SepaMandateForm
import models.SepaRecipientForm
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import views.Menu
import views.html.{breadcrumbs, cardheaderinfo, globalErrors, helper, javascript, main, navbar, navbarbutton, submitbutton, updateVopRecipientModal}
import views.html.forms.{buildArgs, datepicker, free, mandatoryDescription, select, text}
import views.html.helper.{CSRF, FieldConstructor, input}

/**
 * Template8 lists the six page arguments, then the request and the messages, in the order render
 * takes them. Because the output is HtmlFormat, values passed through _display_ are HTML-escaped,
 * while text wrapped in format.raw is written as markup unchanged. Keep form values such as names
 * on the _display_ side.
 */
object editrecipient extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Form[_ <: RecipientForm],Integer,PaymentType,java.lang.Boolean,Form[models.TenantSelectForm],java.lang.Boolean,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Implicit field constructor that the form helpers used below (datepicker, select, input, text)
   * pick up to wrap each field; it is rebuilt from views.Utils with the flag false on every
   * lookup.
   */
  private implicit def implicitFieldConstructor: FieldConstructor =
      views.Utils.getFormFieldConstructor(false)

  /**
   * Resolves the signed-in user from the username stored in the request attributes under
   * Security.USERNAME. Every helper below calls it again, so one page render runs many
   * User.getUser lookups, and a change here affects every permission check on the page.
   */
  private def user()(implicit request: Http.Request) : User = {
      User.getUser(request.attrs.get(play.mvc.Security.USERNAME));
  }

  /**
   * A form whose "id" field has no value counts as new; apply uses this only to keep the VoP
   * status accordion off such forms.
   */
  private def isNewRecipient(formData: Form[_ <: RecipientForm]) = {
      formData("id").value.isEmpty
  }

  /**
   * Inverts the user's disable preference, so true means the user may manage recipients. When
   * false, apply shows only a save button in the toolbar, no recipient modals, and only a back
   * link in the footer.
   */
  private def allowRecipientRecording()(implicit request: Http.Request) = {
      !PreferenceUtil.disableRecipientRecording(user())
  }

  /**
   * User preference for requiring a second person to confirm recipient changes; on its own it does
   * not mean this record is pending (see isNotConfirmed).
   */
  private def useFourEyes()(implicit request: Http.Request) = {
      PreferenceUtil.useFourEyesForRecipientRecording(user())
  }

  /**
   * Both conditions must hold: the controller allows this user to edit this record, and the page
   * is in edit mode. In view mode the sub-template therefore always gets false.
   */
  private def isRecipientEditable(databaseId: Integer, editMode: java.lang.Boolean)(implicit request: Http.Request) = {
      controllers.Recipients.isRecipientEditable(user(), databaseId) && editMode
  }

  /**
   * Decides whether the creator notice above the form is shown; apply consults it only when
   * useFourEyes is true.
   */
  private def isConfirmDialog(databaseId: Integer)(implicit request: Http.Request) = {
     controllers.Recipients.isFourEyesRecipientConfirmDialog(request, databaseId)
  }

  private def recipientType(paymentType: PaymentType)(implicit messages: play.i18n.Messages) = {
     models.payments.PaymentUtils.getRecipientType(messages, paymentType)
  }

  /**
   * Reads the CONFIRM_RECIPIENT_PERMISSION flag from the user's BANKING preferences. In the
   * footer, only a user with this flag who is not the creator gets the confirm button next to
   * reject.
   */
  private def allowRecipientConfirmation()(implicit request: Http.Request) = {
     new DatabasePreferenceStore(ApplicationId.BANKING, user()).getBoolean(PreferenceConstants.CONFIRM_RECIPIENT_PERMISSION)
  }

  /**
   * True when the current user created the pending four-eyes record. In the footer this picks the
   * creator's path (submit or withdraw) over the second user's reject and confirm path.
   */
  private def userIsCreator(databaseId: Integer)(implicit request: Http.Request) = {
      controllers.Recipients.isOwnFourEyesRecipient(request, databaseId)
  }

  // the recipient's earlier state while a four-eyes change is in process, otherwise null
  private def historicRecipient(databaseId: Integer)(implicit request: Http.Request) = {
      // Starts as null and is replaced only while the record is in four-eyes processing. Callers
      // test the result against null to choose modification wording over plain reject or confirm
      // wording, and it is passed to the sub-template as the earlier state. Each call queries the
      // controller again.
      var historicRecipient : PaymentRecipient = null
      if(controllers.Recipients.isInProcessFourEyes(request, databaseId)) {
          historicRecipient = controllers.Recipients.getHistoricFourEyesRecipient(request, databaseId)
      }
      historicRecipient
  }

  /**
   * Pending means the four-eyes preference is on and the record is in four-eyes processing; with
   * the preference off, a record still in processing is not treated as pending. Example:
   * preference on and record in processing gives true, which disables save, duplicate and the
   * DTAZV conversion entries.
   */
  private def isNotConfirmed(databaseId: Integer)(implicit request: Http.Request) = {
      useFourEyes && controllers.Recipients.isInProcessFourEyes(request, databaseId)
  }

  /**
   * VoP applies only once SendUtil.isBeforeVopDate is false, and only to SEPA, Austrian tax office
   * and Postbar types; MT101, DTAZV, MANDATE, SEPA_FOREIGN and CHEQUE always give false.
   */
  private def supportsVop(paymentType: PaymentType) = {
      !SendUtil.isBeforeVopDate &&
      (paymentType == PaymentType.SEPA || paymentType == PaymentType.AUSTRIAN_TAX_OFFICE || paymentType == PaymentType.AUSTRIAN_POSTBAR)
  }

  /**
   * A name proposal exists when VoP applies, both vopName and name have values, and the two differ
   * under String.equals, so case differences count. Example: name "X Ltd" and vopName "X LTD"
   * gives true. apply relies on this check before reading both values with get for the update
   * modal, since get on an empty value throws.
   */
  private def hasNewProposedVopName(formData: Form[_ <: RecipientForm], paymentType: PaymentType) = {
      supportsVop(paymentType) && formData("vopName").value.isPresent && formData("name").value.isPresent &&
          !formData("vopName").value.get.equals(formData("name").value.get)
  }

  /**
   * Same condition as hasNewProposedVopName, used three times in the accordion markup: it drops
   * the "collapsed" class, sets aria-expanded to true and adds "show". The accordion therefore
   * opens exactly when a name proposal waits.
   */
  private def vopStatusAccordionExpanded(formData: Form[_ <: RecipientForm], paymentType: PaymentType) = {
      hasNewProposedVopName(formData, paymentType)
  }

  /**
   * Never true in edit mode. In view mode the third clause covers every record that is not
   * pending; the first clause adds nothing, because without four-eyes isNotConfirmed is false. The
   * result is false only for a pending record viewed by someone other than its creator. Example:
   * view mode, four-eyes on, pending, other user gives false. apply also shows the
   * mandatory-fields note exactly when this is false.
   */
  private def showEditButton(editMode: java.lang.Boolean, databaseId: Integer)(implicit request: Http.Request) = {
      (!editMode && !useFourEyes  && allowRecipientRecording) ||
      (!editMode && isNotConfirmed(databaseId) && userIsCreator(databaseId)) ||
      (!editMode && !isNotConfirmed(databaseId))
  }

  /**
   * Uses the discard-modification text when historicRecipient returns an earlier state, otherwise
   * the plain reject text; the two texts come from different message sources.
   */
  private def rejectRecipientLabel(databaseId: Integer)(implicit messages: play.i18n.Messages, request: Http.Request) = {
      if(historicRecipient(databaseId) != null) {
          BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.discardModification")
      } else {
          Messages("payment.recipient.reject")
      }
  }

  /**
   * Same choice as rejectRecipientLabel, for the confirm button offered to a second user.
   */
  private def confirmRecipientLabel(databaseId: Integer)(implicit messages: play.i18n.Messages, request: Http.Request) = {
      if(historicRecipient(databaseId) != null) {
          BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.confirmModification")
      } else {
          Messages("payment.recipient.confirm")
      }
  }

  /**
   * Save and duplicate are enabled only in view mode on a record that is not pending; otherwise
   * the "disabled" class is added and tooltip supplies the reason. Uses the same condition as
   * buttonStyleItem.
   */
  private def buttonStyle(editMode: java.lang.Boolean, databaseId: Integer)(implicit request: Http.Request) = {
      if((!editMode && !isNotConfirmed(databaseId))) {
         "btn btn-secondary"
      } else {
         "btn btn-secondary disabled"
      }
  }

  /**
   * Dropdown-item counterpart of buttonStyle for the two DTAZV conversion entries; the extra class
   * styles disabled menu items.
   */
  private def buttonStyleItem(editMode: java.lang.Boolean, databaseId: Integer)(implicit request: Http.Request) = {
      if((!editMode && !isNotConfirmed(databaseId))) {
         "dropdown-item"
      } else {
         "dropdown-item disabled disabled-menu-item"
      }
  }

  /**
   * The pending message takes priority over the edit-mode message. Example: a pending record
   * opened in edit mode shows the not-confirmed text. Returns an empty string when the actions are
   * enabled.
   */
  private def tooltip(editMode: java.lang.Boolean, databaseId: Integer)(implicit messages: play.i18n.Messages, request: Http.Request) = {
      if(isNotConfirmed(databaseId)) {
          Messages("general.error.noActionWhileNotConfirmedRecipient")
      } else if(editMode) {
          Messages("bank.error.noActionWhileEditing")
      } else {
          ""
      }
  }

  /**
   * Builds a '_class argument pair for a field: "mandatory" whenever showEditButton holds,
   * otherwise an empty class.
   */
  private def mandatoryField(editMode: java.lang.Boolean, databaseId: Integer)(implicit request: Http.Request) = {
      if(showEditButton(editMode, databaseId)) {
          '_class -> "mandatory"
      } else {
          '_class -> ""
      }
  }

  /**
   * Entry point; databaseId goes into every route and every four-eyes query, and mandates picks
   * the breadcrumb label and the list the links return to. Footer, when recipient recording is
   * allowed: a pending record of another user gets reject, confirm if permitted, and back. In edit
   * mode, any other record gets submit, a link back to view mode, and abort. In view mode, the
   * pending creator gets reject and back, and everyone else gets back only. Without recording
   * there is only back.
   */
  def apply(form: Form[_ <: RecipientForm], databaseId: Integer, paymentType: PaymentType, mandates: java.lang.Boolean, tenantSelectForm: Form[models.TenantSelectForm], editMode: java.lang.Boolean)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
     _display_ {
      {
        // Title and leading text for the layout; content calls the same two methods again for the
        // breadcrumb and the card header.
        val editRecipientTitle = Branding.getBranding.getEditRecipientTitle(paymentType,false, messages)
        val leadingTextRecipient = PaymentUtils.getLeadingTextRecipient(paymentType, false, messages)
        val menu = Menu.Recipients
        // The help link depends only on the payment type.
        val helpUrlForThisPage: String = controllers.Recipients.editPageHelpUrl(paymentType)

        // Body handed to main, in this order: breadcrumbs, an error alert when the form has
        // errors, and the page script given the user's tenant count. Next come three
        // CSRF-protected forms with fixed ids for export and the two DTAZV conversions, then the
        // action toolbar, the four-eyes creator notice, and the VoP accordion for saved records.
        // Last is the update form, which renders fields through the sub-template matching
        // paymentType (nothing for other types) and ends with the footer buttons.
        def content = {{
          _display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs(((if(mandates) "mandates" else "recipients") → List('link -> controllers.routes.Recipients.index(mandates))),(Branding.getBranding.getEditRecipientTitle(paymentType,false, messages) → null))),format.raw("""

    """),_display_(if(form.hasErrors()) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-danger">"""),_display_(Messages("general.formerror")),format.raw("""</div>
    """)))}),format.raw("""
    """),_display_(javascript("payments/editrecipient.js", "editrecipient_js")('numberoftenants -> java.lang.Integer.toString(user().getTenants().size()))),format.raw("""
    """),_display_(helper.form(routes.Recipients.exportRecipient(false,databaseId), 'id -> "save_form")(CSRF.formField)),format.raw("""
    """),_display_(helper.form(routes.Recipients.convertDTAZVToSEPA(databaseId), 'id -> "convert_form")(CSRF.formField)),format.raw("""
    """),_display_(helper.form(routes.Recipients.convertDTAZVToSEPAForeign(databaseId), 'id -> "convert_sepa_foreign_form")(CSRF.formField)),format.raw("""

    """),_display_(if(allowRecipientRecording) {_display_(Seq[Any](format.raw("""
        """),_display_(recipientmodals(tenantSelectForm, databaseId, isNotConfirmed(databaseId))),format.raw("""
        """),_display_(if(hasNewProposedVopName(form, paymentType)) {_display_(Seq[Any](format.raw("""
            """),_display_(updateVopRecipientModal(Integer.valueOf(form("id").value.get), form("name").value.get, form("vopName").value.get)),format.raw("""
        """)))}),format.raw("""

        """),_display_(navbar('id -> "originators_actions_menu", 'class -> "bl-action-menu"){_display_(Seq[Any](format.raw("""

            """),_display_(if(showEditButton(editMode, databaseId)) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> controllers.routes.Recipients.editMode(databaseId,mandates))),format.raw("""
            """)))}),format.raw("""

            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'modal -> "delete_prepare_question_modal", 'class -> "btn-danger btn-secondary")),format.raw("""

            """),_display_(navbarbutton("general.save", "fa fa-download", 'id -> "save_button", 'class -> buttonStyle(editMode, databaseId), 'tooltip -> tooltip(editMode, databaseId))),format.raw("""

            """),_display_(navbarbutton("general.duplicate", "fa fa-clone", 'id -> "duplicate_button", 'class -> buttonStyle(editMode, databaseId), 'tooltip -> tooltip(editMode, databaseId))),format.raw("""
            """),_display_(if(paymentType == PaymentType.DTAZV) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(Seq('_label -> "recipients.transformSEPA", 'icon -> "fa fa-arrow-right", 'id -> "convert_button", 'class -> buttonStyleItem(editMode, databaseId), 'tooltip -> tooltip(editMode, databaseId)),Seq('_label -> "recipients.transformSEPAForeign", 'icon -> "fa fa-arrow-right", 'id -> "convert_sepa_foreign_button", 'class -> buttonStyleItem(editMode, databaseId), 'tooltip -> tooltip(editMode, databaseId))))),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))} else {_display_(Seq[Any](format.raw("""
        """),_display_(navbar('id -> "originators_actions_menu", 'class -> "bl-action-menu"){_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("general.save", "fa fa-download", 'id -> "save_button", 'class -> buttonStyle(editMode, databaseId), 'tooltip -> tooltip(editMode, databaseId))),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(useFourEyes) {_display_(Seq[Any](format.raw("""
        """),_display_(if(isConfirmDialog(databaseId)) {_display_(Seq[Any](format.raw("""
            """),_display_(free() {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div>
                   <label class="col-sm-8 col-md-7 col-lg-6 col-sm-offset-3" id="fourEyesText">
                    """),_display_(if(Recipients.isNewRecipient(request, databaseId)) {_display_(Seq[Any](format.raw("""
                        """),_display_(Messages("payment.recipient.confirm.createdInfo", Recipients.getCreatorOfFourEyesRecipient(request, databaseId))),format.raw("""
                    """)))} else {_display_(Seq[Any](format.raw("""
                        """),_display_(Messages("payment.recipient.confirm.editInfo",  Recipients.getCreatorOfFourEyesRecipient(request, databaseId))),format.raw("""
                    """)))}),format.raw("""
                    """),format.raw("""</label>
                </div>
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(supportsVop(paymentType) && !isNewRecipient(form)) {_display_(Seq[Any](format.raw("""
        """),_display_(free(){_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="accordion mb-3" id="vop_status-accordion">
                <div class="accordion-item">
                    <h2 class="accordion-header" id="vop_status-header">
                        <button class="accordion-button """),_display_(if(!vopStatusAccordionExpanded(form, paymentType)){_display_(Seq[Any](format.raw("""collapsed""")))}),format.raw("""" type="button" data-bs-toggle="collapse"
                        data-bs-target="#vop_status-collapse" aria-expanded=""""),_display_(if(vopStatusAccordionExpanded(form, paymentType)){_display_(Seq[Any](format.raw("""true""")))} else {_display_(Seq[Any](format.raw("""false""")))}),format.raw(""""
                        aria-controls="vop_status-collapse">
                        """),_display_(BankingApiMessages.getString(messages.lang.locale, "VoP.checks")),format.raw("""
                        """),format.raw("""</button>
                    </h2>
                    <div id="vop_status-collapse" class="accordion-collapse collapse """),_display_(if(vopStatusAccordionExpanded(form, paymentType)){_display_(Seq[Any](format.raw("""show""")))}),format.raw(""""
                    aria-labelledby="vop_status-header" data-bs-parent="#vop_status-accordion">
                        <div class="accordion-body">
                            """),_display_(datepicker(form("vopDate", messages.lang), null, null, true, 'readonly -> true, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopDate"))),format.raw("""
                            """),_display_(select(form("vopResult"), values = SepaRecipientForm.getVopResults(messages.lang.locale), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopResult"), 'disabled -> true)),format.raw("""
                            """),_display_(input(form("vopName"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopName")) { (id, name, value, args) => _display_(Seq[Any](format.raw("""
                                """),format.raw("""<div class="input-group """),_display_(if(form("vopName").hasErrors){_display_(Seq[Any](format.raw("""is-invalid""")))}),format.raw("""">
                                    <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" disabled="disabled" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""value=""""),_display_(value.get),format.raw(""""
                                        """)))}),format.raw("""
                                        """),_display_(buildArgs(form("vopName"), args)),format.raw(""">
                                    """),_display_(if(hasNewProposedVopName(form, paymentType)) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-toggle="modal"
                                        data-bs-target="#updateVopRecipientModal_modal" id="updateVopRecipientModal_modal_button">
                                        """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.apply")),format.raw("""
                                        """),format.raw("""</button>
                                    """)))}),format.raw("""
                                """),format.raw("""</div>
                            """)))}),format.raw("""
                            """),_display_(text(form("vopReason"), 'readonly -> true, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopReason"))),format.raw("""
                            """),_display_(text(form("vopAdditionalInfo"), 'readonly -> true, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopAdditionalInfo"))),format.raw("""
                        """),format.raw("""</div>
                    </div>
                </div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(helper.form(action = controllers.routes.Recipients.update(databaseId,mandates)) {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors)),format.raw("""

        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                """),_display_(cardheaderinfo(Branding.getBranding.getEditRecipientTitle(paymentType, false, messages), PaymentUtils.getLeadingTextRecipient(paymentType, false, messages))),format.raw("""
                """),format.raw("""<div class="card-body">
        """),_display_(if(!showEditButton(editMode, databaseId)) {_display_(Seq[Any](format.raw("""
            """),_display_(mandatoryDescription()),format.raw("""
        """)))}),format.raw("""
        """),_display_(if (PaymentType.DTAZV == paymentType) {_display_(dtazvrecipient(
             form.asInstanceOf[Form[DtazvRecipientForm]],
             isRecipientEditable(databaseId, editMode),
             historicRecipient(databaseId)
        ))} else if (PaymentType.SEPA == paymentType || PaymentType.AUSTRIAN_TAX_OFFICE == paymentType) {_display_(separecipient(
             form.asInstanceOf[Form[SepaRecipientForm]],
             paymentType,
             false,
             isRecipientEditable(databaseId, editMode),
             historicRecipient(databaseId)
        ))} else if (PaymentType.MANDATE == paymentType) {_display_(sepamandate(
             form.asInstanceOf[Form[SepaMandateForm]],
             isRecipientEditable(databaseId, editMode),
             historicRecipient(databaseId)
        ))} else if (PaymentType.MT101 == paymentType) {_display_(mt101recipient(
            form.asInstanceOf[Form[MT101RecipientForm]],
            isRecipientEditable(databaseId, editMode),
            historicRecipient(databaseId)
        ))} else if (PaymentType.AUSTRIAN_POSTBAR == paymentType) {_display_(postbarrecipient(
            form.asInstanceOf[Form[PostbarRecipientForm]],
            isRecipientEditable(databaseId, editMode),
            historicRecipient(databaseId)
        ))} else if (PaymentType.SEPA_FOREIGN == paymentType) {_display_(sepaforeignrecipient(
            form.asInstanceOf[Form[SepaForeignRecipientForm]],
            isRecipientEditable(databaseId, editMode),
            historicRecipient(databaseId)
        ))} else if (PaymentType.CHEQUE == paymentType) {_display_(chequerecipient(
            form.asInstanceOf[Form[ChequeRecipientForm]],
            isRecipientEditable(databaseId, editMode),
            historicRecipient(databaseId)
        ))} else {_display_(Seq[Any](""""""))}),format.raw("""
                """),format.raw("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
            """),_display_(if(allowRecipientRecording) {_display_(Seq[Any](format.raw("""
                """),_display_(if(useFourEyes) {_display_(Seq[Any](format.raw("""
                    """),/* With four-eyes (recipient confirmation) */format.raw("""
                    """),_display_(if(isNotConfirmed(databaseId)) {_display_(Seq[Any](format.raw("""
                        """),_display_(if(userIsCreator(databaseId)) {_display_(Seq[Any](format.raw("""
                            """),/* Four-eyes recipient created by the current user; the confirm request can be withdrawn */format.raw("""
                            """),_display_(if(editMode) {_display_(Seq[Any](format.raw("""
                                """),_display_(submitbutton("apply-button", Messages("general.submit"))),format.raw("""
                                """),format.raw("""<a class="btn btn-secondary" role="button" id="no-edit-button"
                                    """),_display_(if(historicRecipient(databaseId) != null) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""title=""""),_display_(Messages("general.tooltip.rejectnotfoureyeschange")),format.raw(""""
                                    """)))}),format.raw(""" """),format.raw("""href=""""),_display_(controllers.routes.Recipients.edit(databaseId,mandates)),format.raw("""">"""),_display_(Messages("bank.edit.reject")),format.raw("""</a>
                                <a class="btn btn-secondary" id="abort-button" role="button" href=""""),_display_(controllers.routes.Recipients.index(mandates)),format.raw("""">
                                """),_display_(Messages("general.abort")),format.raw("""
                                """),format.raw("""</a>
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """),_display_(submitbutton("reject-recipient-button", rejectRecipientLabel(databaseId), 'formaction -> controllers.routes.Recipients.rejectRecipient(databaseId, mandates))),format.raw("""
                                """),format.raw("""<a class="btn btn-secondary" id="back-button" role="button" href=""""),_display_(controllers.routes.Recipients.index(mandates)),format.raw("""">
                                """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
                                """),format.raw("""</a>
                            """)))}),format.raw("""
                        """)))} else {_display_(Seq[Any](format.raw("""
                            """),/* Confirming four-eyes recipient created by another user */format.raw("""
                            """),_display_(submitbutton("reject-recipient-button", rejectRecipientLabel(databaseId), 'formaction -> controllers.routes.Recipients.rejectRecipient(databaseId, mandates))),format.raw("""
                            """),_display_(if(allowRecipientConfirmation() && controllers.Recipients.isFourEyesRecipientConfirmDialog(request, databaseId)) {_display_(Seq[Any](format.raw("""
                                """),_display_(submitbutton("confirm-recipient-button", confirmRecipientLabel(databaseId), 'formaction -> controllers.routes.Recipients.confirmRecipient(databaseId, mandates))),format.raw("""
                            """)))}),format.raw("""
                            """),format.raw("""<a class="btn btn-secondary" id="back-button" role="button" href=""""),_display_(controllers.routes.Recipients.index(mandates)),format.raw("""">
                            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
                            """),format.raw("""</a>
                        """)))}),format.raw("""
                    """)))} else {_display_(Seq[Any](format.raw("""
                        """),/* No pending four-eyes confirmation */format.raw("""
                        """),_display_(if(editMode) {_display_(Seq[Any](format.raw("""
                            """),_display_(submitbutton("apply-button", Messages("general.submit"))),format.raw("""
                            """),format.raw("""<a class="btn btn-secondary" id="no-edit-button" role="button" href=""""),_display_(controllers.routes.Recipients.edit(databaseId,mandates)),format.raw("""">"""),_display_(Messages("bank.edit.reject")),format.raw("""</a>
                            <a class="btn btn-secondary" id="abort-button" role="button" href=""""),_display_(controllers.routes.Recipients.index(mandates)),format.raw("""">
                            """),_display_(Messages("general.abort")),format.raw("""
                            """),format.raw("""</a>
                        """)))} else {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<a class="btn btn-secondary" id="back-button" role="button" href=""""),_display_(controllers.routes.Recipients.index(mandates)),format.raw("""">
                            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
                            """),format.raw("""</a>
                        """)))}),format.raw("""
                    """)))}),format.raw("""
                """)))} else {_display_(Seq[Any](format.raw("""
                    """),/* No four-eyes */format.raw("""
                    """),_display_(if(editMode) {_display_(Seq[Any](format.raw("""
                        """),_display_(submitbutton("apply-button", Messages("general.submit"))),format.raw("""
                        """),format.raw("""<a class="btn btn-secondary" id="reject-button" role="button" href=""""),_display_(controllers.routes.Recipients.edit(databaseId,mandates)),format.raw("""">"""),_display_(Messages("bank.edit.reject")),format.raw("""</a>
                        <a class="btn btn-secondary" id="abort-button" role="button" href=""""),_display_(controllers.routes.Recipients.index(mandates)),format.raw("""">
                        """),_display_(Messages("general.abort")),format.raw("""
                        """),format.raw("""</a>
                    """)))} else {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a class="btn btn-secondary" id="back-button" role="button" href=""""),_display_(controllers.routes.Recipients.index(mandates)),format.raw("""">
                        """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
                        """),format.raw("""</a>
                    """)))}),format.raw("""
                """)))}),format.raw("""
            """)))} else {_display_(Seq[Any](format.raw("""
                """),/* No recipient management */format.raw("""
                """),format.raw("""<a class="btn btn-secondary" id="back-button" role="button" href=""""),_display_(controllers.routes.Recipients.index(mandates)),format.raw("""">
                """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
                """),format.raw("""</a>
            """)))}),format.raw("""
            """),format.raw("""</div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}};
        // The leading raw newlines only add whitespace. The page itself is main, given the title,
        // leading text, menu and help URL, wrapped around content; content is a def, so its helper
        // calls run when it is evaluated.
        Seq[Any](format.raw("\n"),
          format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),
          format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),
          format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),
          format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),
          format.raw("\n\n"),format.raw("\n\n"),
          _display_(main(editRecipientTitle, leadingTextRecipient, menu, helpUrlForThisPage)(content)),format.raw("""
"""))
      }
    }
  }

  /**
   * Template8 entry point that takes the request and the messages as plain arguments and passes
   * them to apply as its implicits.
   */
  def render(form:Form[_ <: RecipientForm],databaseId:Integer,paymentType:PaymentType,mandates:java.lang.Boolean,tenantSelectForm:Form[models.TenantSelectForm],editMode:java.lang.Boolean,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,databaseId,paymentType,mandates,tenantSelectForm,editMode)(request,messages)

  /**
   * Curried form of apply: page arguments first, then the request and the messages.
   */
  def f:((Form[_ <: RecipientForm],Integer,PaymentType,java.lang.Boolean,Form[models.TenantSelectForm],java.lang.Boolean) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,databaseId,paymentType,mandates,tenantSelectForm,editMode) => (request,messages) => apply(form,databaseId,paymentType,mandates,tenantSelectForm,editMode)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
