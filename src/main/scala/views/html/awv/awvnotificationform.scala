package views.html.awv

import controllers.util.GeneralUtils
import controllers.{Awv, routes}
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.AwzelEntry.EntryType
import de.garvovio.banking.database.vo.User
import models.{AwvDikaNotificationForm, AwvDirinvNotificationForm, AwvNotificationForm, AwvTransitNotificationForm}
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaOptionToScala
import play.i18n.Messages
import play.mvc.{Http, Security}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template8}
import play.twirl.api.TwirlFeatureImports.defining
import views.html.{globalErrors, javascript, submitbutton}
import views.html.forms.{buildArgs, checkbox, free, mandatoryDescription, select, tenantSelect, text}
import views.html.helper.{FieldConstructor, input, textarea}

import java.util.Calendar

object awvnotificationform extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat) with Template8[play.data.Form[_ <: AwvNotificationForm], EntryType, Integer, java.lang.Boolean, java.lang.Boolean, Http.Request, Messages, FieldConstructor, HtmlFormat.Appendable] {

  def apply(form : play.data.Form[_ <: AwvNotificationForm], entryType: EntryType, entryId : Integer, isEditable : java.lang.Boolean, isNew : java.lang.Boolean)(implicit request: Http.Request, messages: Messages, fieldConstructor: FieldConstructor): HtmlFormat.Appendable = {
    _display_ {

      def user: User = User.getUser(request.attrs.get(Security.USERNAME))

      def selectedValue(f: play.api.data.Field, v: String) = {if (f.value.getOrElse("").equals(v)) "selected"}

      def disabledArg: (Symbol, Boolean) = {
        if (!isEditable) {
          'disabled -> true
        } else {
          '_a -> false
        }
      }

      def mandatoryField: (Symbol, String) = {
        if (isEditable) '_class -> "mandatory" else {
          '_class -> ""
        }
      }

      def invalidClass(fieldHtmlId: String): String = {
        if (form(fieldHtmlId).hasErrors) "is-invalid" else ""
      }

      /**
       * The text to show is either the full description or it is suffixed with an ellipsis and a tooltip is added.
       */
      def shortDescriptionParams(description: String): Seq[(Symbol, Any)] = {
        if (description.length > 52) Seq('_label -> Html(s"${play.twirl.api.HtmlFormat.escape(description.substring(0, 50))}&hellip;"), 'title -> play.twirl.api.HtmlFormat.escape(description)) else Seq('_label -> description)
      }

      Seq[Any](format.raw("\n"),format.raw("\n"),format.raw("\n\n"),

    _display_(javascript("awv/awvnotificationform.js", "awvnotificationform_js", args = "params" -> AwvNotificationForm.loadJsParameters(messages, entryType))),

    format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),

    _display_(globalErrors(form.globalErrors())),

    format.raw("\n\n"),

    _display_(if (isEditable) {
      _display_(Seq[Any](format.raw("""
    """),_display_(mandatoryDescription()),format.raw("""
""")))
    } else {null}),

    format.raw("\n\n"),

    _display_(tenantSelect(field = form("tenantId"), disabled = !isEditable)),

    format.raw("\n\n"),

    _display_(input(form("reportMonth"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reportMonth"),disabledArg, mandatoryField) { (id, name, value, htmlArgs) =>

     _display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="input-group """),_display_(invalidClass("reportMonth")),format.raw("""">
        <select id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(buildArgs(form("reportMonth"), htmlArgs + ('class -> "form-select w-75"))),format.raw(""">
        """),_display_(for((k, v) <- AwvNotificationForm.getMonths(messages.lang.locale)) yield {_display_(Seq[Any](format.raw("""
            """),format.raw("""<option value=""""),_display_(k),format.raw("""" """),_display_(selectedValue(form("reportMonth"), k)),format.raw(""">"""),_display_(v),format.raw("""</option>
        """)))}),format.raw("""
        """),format.raw("""</select>
        <input type="number" id="reportYear" name="reportYear" min="2000"
        max=""""),_display_(Calendar.getInstance().get(Calendar.YEAR) + 5),format.raw("""" """),_display_(if (form("reportYear").value.isDefined) {_display_(Seq[Any](format.raw("""
            """),format.raw("""value=""""),_display_(form("reportYear").value().get),format.raw(""""
            """)))} else {null}),format.raw(""" """),_display_(buildArgs(form("reportYear"), htmlArgs + ('class -> "w-25 mt-0"))),format.raw(""">
    </div>
""")))
    }),

    format.raw("\n\n"),

    _display_(select(field = form("entryReporter"), Awv.getEntryReporters(user, false), mandatoryField, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reporter"), disabledArg)),

    format.raw("\n\n"),

    _display_(select(field = form("category"), options = AwvNotificationForm.getCategories(entryType, messages), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.category"), mandatoryField, disabledArg)),

    format.raw("\n\n"),

    _display_(if (isEditable) {
        _display_(Seq[Any](format.raw("""
    """),_display_(defining(
        for ((cate, _) <- AwvNotificationForm.getCategories(entryType, messages);
             ((serviceCode, description), i) <- GeneralUtils.getAwvServiceCode(entryType, Integer.valueOf(cate), messages.lang.toLocale).zipWithIndex)
          yield Seq(
            'linkId -> s"select_serviceCode_$i",
            'data -> Seq('servicecode -> serviceCode, 'category -> cate, 'toggle -> "tooltip")
          ) ++ shortDescriptionParams(description)
    ) { items =>
        _display_(Seq[Any](format.raw("""
        """),_display_(text(form("serviceCode"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.serviceCode"),mandatoryField, 'maxlength -> 3, 'autocomplete -> "off", 'dropdownItems -> items.toArray, 'searchboxId -> "servicecode_search", 'description -> <p id="awv_notification_service_name"></p>)),format.raw("""
    """)))
      }),format.raw("""
""")))
      } else {
        _display_(Seq[Any](format.raw("""
    """),_display_(text(form("serviceCode"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.serviceCode"), mandatoryField, 'maxlength -> 3, 'description -> <p id="awv_notification_service_name"></p>, disabledArg)),format.raw("""
""")))
      }),

    format.raw("\n\n"),

    _display_(text(form("reportReference"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reportReference"), 'maxlength -> 35, disabledArg)),

    format.raw("\n\n"),

    _display_((entryType: @unchecked) match {
      case EntryType.DIKA => awvdikanotificationform(form.asInstanceOf[play.data.Form[AwvDikaNotificationForm]], isEditable)
      case EntryType.TRANSIT =>  awvtransitnotificationform(form.asInstanceOf[play.data.Form[AwvTransitNotificationForm]], isEditable)
      case EntryType.DIRINV => awvdirinvnotificationform(form.asInstanceOf[play.data.Form[AwvDirinvNotificationForm]], isEditable)
      case _ => Html("")
    }),

    format.raw("\n\n"),

    _display_(checkbox(field = form("cancellation"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.cancellationReport"), disabledArg)),

    format.raw("\n\n"),

    _display_(textarea(form("comment"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.comment"), 'maxlength -> 80, 'class->"form-control",disabledArg)),

    format.raw("\n\n\n"),

    _display_(free(Nil) {
      _display_(Seq[Any](format.raw("""
    """),_display_(if (isEditable) {
        _display_(Seq[Any](format.raw("""
        """),_display_(submitbutton("awv_notification_submit", play.api.i18n.Messages("general.submit"))),format.raw("""
        """),_display_(if (!isNew) {
          _display_(Seq[Any](format.raw("""
            """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.Awv.notification(entryId)),format.raw("""" id="no_edit_button">
            """),_display_(play.api.i18n.Messages("bank.edit.reject")),format.raw("""
            """),format.raw("""</a>
        """)))
        } else {null}),format.raw("""
        """),format.raw("""<a href=""""),_display_(routes.Awv.notifications),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</a>
    """)))
      } else {
        _display_(Seq[Any](format.raw("""
        """),format.raw("""<a href=""""),_display_(routes.Awv.notifications),format.raw("""" class="btn btn-secondary" role="button" id="back-button">
        """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
        """),format.raw("""</a>
    """)))
      }),format.raw("""
""")))}),

    format.raw("\n"))
    }
  }
  def render(form:play.data.Form[_ <: AwvNotificationForm],entryType: EntryType,entryId : Integer,isEditable:java.lang.Boolean,isNew:java.lang.Boolean,request:Http.Request,messages: Messages,fieldConstructor: FieldConstructor): HtmlFormat.Appendable = apply(form, entryType, entryId, isEditable, isNew)(request,messages,fieldConstructor)
  def f:((play.data.Form[_ <: AwvNotificationForm], EntryType, Integer, java.lang.Boolean, java.lang.Boolean) => (Http.Request,Messages,FieldConstructor) => HtmlFormat.Appendable) = (form, entryType, entryId, isEditable, isNew) => (request,messages,fieldConstructor) => apply(form, entryType, entryId, isEditable, isNew)(request,messages,fieldConstructor)
  def ref: this.type = this

}
