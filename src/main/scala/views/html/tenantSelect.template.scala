package views.html

import controllers.util.TenantUtils
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.{Tenant, User}
import play.api.data.Field
import views.html.helper._
import play.i18n.Messages

object tenantSelect extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat)
    with play.twirl.api.Template9[Field, Boolean, java.util.List[Tenant], Boolean, Boolean, Array[(Symbol, Any)], FieldConstructor, play.mvc.Http.Request, Messages, play.twirl.api.HtmlFormat.Appendable] {

    /**
     * The pages name the options of the dropdown in several ways: mandatory (or required in the short form) marks it as
     * mandatory, customDisabled or disabled disables it, autofocus focuses it, and args holds further
     * arguments (one pair or a list), which may also follow in a second argument list.
     */
    def apply(field: Field, managedTenants: Boolean = false, tenants: java.util.List[Tenant] = null, mandatoryField: Boolean = false,
              includeDefaultOption: Boolean = false, mandatory: Boolean = false, autofocus: Boolean = false,
              selectCurrentTenant: Boolean = false, customDisabled: (Symbol, Any) = null, disabled: Boolean = false,
              args: forms.FieldArgs = forms.FieldArgs(Nil))(implicit context: forms.FieldContext): play.twirl.api.HtmlFormat.Appendable = {
      val options = args.args ++ context.args ++ Seq(customDisabled).filter(_ != null) ++
        (if (disabled) Seq('disabled -> true) else Nil) ++ (if (autofocus) Seq('autofocus -> true) else Nil) ++
        (if (selectCurrentTenant) Seq('_selectCurrentTenant -> true) else Nil)
      val javaMessages = context.messages match { case m: Messages => m; case other => other.messages.asJava }
      selectField(field, managedTenants, tenants, mandatoryField || mandatory, includeDefaultOption)(options: _*)(context.fieldConstructor, context.request, javaMessages)
    }

    def apply(field: Field, required: Boolean, args: (Symbol,Any)*)(implicit context: forms.FieldContext): play.twirl.api.HtmlFormat.Appendable =
      apply(field, mandatory = required, args = forms.FieldArgs(args :+ ('required -> required)))(context)

    def apply(field: Field, arg: (Symbol,Any))(implicit context: forms.FieldContext): play.twirl.api.HtmlFormat.Appendable =
      apply(field, args = forms.FieldArgs(Seq(arg)))(context)

    private def selectField(field: Field, managedTenants: Boolean, tenants: java.util.List[Tenant], mandatoryField: Boolean,
              includeDefaultOption: Boolean)(args: (Symbol,Any)*)(implicit implicitField: FieldConstructor, request: play.mvc.Http.Request, messages: Messages): play.twirl.api.HtmlFormat.Appendable = _display_ {
      // Resolved again on every call, so the user lookup runs once per use below.
      def user(): User = User.getUser(request.attrs().get(play.mvc.Security.USERNAME))
      // A caller-supplied _label wins; otherwise the tenant label is looked up for the request's
      // locale.
      def labelArg () = args.find(_._1 == '_label).getOrElse('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.tenant"))
      // The caller's _class is kept and "mandatory " is put in front of it when mandatoryField is set; with
      // no _class given and the flag set the result is "mandatory ".
      def classArg () = '_class -> ( ( if ( mandatoryField ) "mandatory " else "") + args.find(_._1 == '_class).getOrElse('_class -> "")._2.toString)
      import views.html.forms._
      Seq[Any](format.raw("\n    "), format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "),
        // The selector is only shown when the user can choose between more than one tenant
        _display_(if ( (managedTenants && user.getManageableTenants.size() > 1) || (!managedTenants && user.getTenants.size() > 1) ) {
          // Caller-supplied _label and _class are filtered out here and appended back once through
          // labelArg and classArg, so each key reaches select exactly once.
          _display_(Seq[Any](format.raw("\n        "),
            _display_(select( field, TenantUtils.getTenantOptions(user, managedTenants, tenants, includeDefaultOption, messages), args.filter( x => x._1 != '_label && x._1 != '_class) ++ Seq(labelArg(), classArg()): _* )),
            format.raw("\n    ")))
        } else null),
        format.raw("\n"))
    }

    def render(field: Field, managedTenants: Boolean, tenants: java.util.List[Tenant], mandatoryField: Boolean, includeDefaultOption: Boolean,
               args: Array[(Symbol,Any)], implicitField: FieldConstructor, request: play.mvc.Http.Request, messages: Messages): play.twirl.api.HtmlFormat.Appendable =
        // Twirl hands varargs over as an array; it is spread back into apply's varargs list.
        selectField(field, managedTenants, tenants, mandatoryField, includeDefaultOption)(args.toIndexedSeq :_*)(implicitField, request, messages)
    
    def f:(( Field, Boolean, java.util.List[Tenant], Boolean, Boolean) => ((Array[(Symbol,Any)]) => (FieldConstructor, play.mvc.Http.Request, Messages) => play.twirl.api.HtmlFormat.Appendable)) = {
        (field,managedTenants,tenants,mandatoryField,includeDefaultOption) => args => (fieldConstructor,request,messages) => selectField(field, managedTenants, tenants, mandatoryField, includeDefaultOption)(args.toIndexedSeq :_*)(fieldConstructor,request,messages)
    }

    def ref: this.type = this
}
