package views.html.payments

import controllers.util.SortingHandler
import controllers.{Recipients, routes}
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.HistoryLog.Version
import de.garvovio.banking.database.vo.{PaymentRecipient, PaymentType, Tenant, User}
import de.garvovio.banking.payments.api.PreferenceUtil
import de.garvovio.iban.IbanUtil
import models.{SimpleTextForm, TenantSelectForm}
import play.api.i18n.{Messages => ScalaMessages}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http
import play.twirl.api.TwirlFeatureImports._
import views.html._
import views.html.forms.text
import views.html.helper.form

object mandates extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[java.util.List[PaymentRecipient],Form[TenantSelectForm],SortingHandler,Tenant,Form[SimpleTextForm],String,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(list : java.util.List[PaymentRecipient], tenantSelectForm : Form[TenantSelectForm], sorting : SortingHandler, tenant : Tenant, filterForm : Form[SimpleTextForm], filter : String)(implicit request : Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {import views.Menu;import views.html.helper.CSRF;import views.Utils

      import BankingApiMessages._




implicit def implicitFieldConstructor: views.html.helper.FieldConstructor = {{
    Utils.getFormFieldConstructor(true)
}};def /*3.7*/allowRecipientRecording/*3.31*/(implicit request : Http.Request) = {{
    !PreferenceUtil.disableRecipientRecording(User.getUser(request.attrs.get(play.mvc.Security.USERNAME)))
}};def /*7.2*/hideStatusColumn/*7.18*/(implicit request : Http.Request) = {{
    !PreferenceUtil.useFourEyesForRecipientRecording(User.getUser(request.attrs.get(play.mvc.Security.USERNAME)))
}};def /*11.2*/hideMandateColumn/*11.18*/(tenant : Tenant)(implicit request : Http.Request) = {{
    tenant != null || User.getUser(request.attrs.get(play.mvc.Security.USERNAME)).getTenants.size() == 1
}};
Seq[Any](format.raw/*1.132*/("""
"""),format.raw/*21.2*/("""

"""),format.raw/*33.2*/("""

"""),format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(/*35.2*/main(ScalaMessages("mandates"), ScalaMessages("mandates.lead"), Menu.SepaMandates,  "payments/sepa-mandates")/*35.106*/ {_display_(Seq[Any](format.raw/*35.108*/("""

    """),_display_(/*37.6*/javascript("payments/mandates.js", "mandates_js")("params" -> Recipients.loadMandatesJsParameters(allowRecipientRecording(request), (filter == null), User.getUser(request.attrs.get(play.mvc.Security.USERNAME)).getTenants.size(), messages))),format.raw/*37.292*/("""

    """),_display_(/*39.6*/if(allowRecipientRecording)/*39.33*/ {_display_(Seq[Any](format.raw/*39.35*/("""
        """),_display_(/*40.10*/modal(ScalaMessages("mandates.delete.title", 0), 'id -> "mandate_delete_modal", 'titleId -> "mandate_delete_title")/*40.144*/ {_display_(Seq[Any](format.raw/*40.146*/("""
            """),format.raw/*41.13*/("""<p id="mandate_delete_text">"""),_display_(/*41.42*/ScalaMessages("mandates.delete", 0)),format.raw/*41.77*/("""</p>
        """)))}/*42.10*/ {_display_(Seq[Any](format.raw/*42.12*/("""
            """),_display_(/*43.14*/form(routes.Recipients.delete(true), 'id -> "mandates_delete_form")/*43.80*/ {_display_(Seq[Any](format.raw/*43.82*/("""
                """),_display_(/*44.18*/CSRF/*44.22*/.formField),format.raw/*44.32*/("""
                """),_display_(/*45.18*/submitbutton("mandate_delete_button", getString(messages.lang.locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw/*45.172*/("""
                """),format.raw/*46.17*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                """),_display_(/*47.18*/ScalaMessages("general.abort")),format.raw/*47.48*/("""
                """),format.raw/*48.17*/("""</button>
            """)))}),format.raw/*49.14*/("""
        """)))}),format.raw/*50.10*/("""
    """)))}),format.raw/*53.6*/("""

    """),_display_(/*55.6*/form(routes.Recipients.indexWithFilter(true, true))/*55.57*/ {_display_(Seq[Any](format.raw/*55.59*/("""
        """),_display_(/*56.10*/CSRF/*56.14*/.formField),format.raw/*56.24*/("""
        """),_display_(/*57.10*/modal(getString(messages.lang.locale, "Filter.mandates.title"), 'id -> "mandate_filter_modal")/*57.101*/ {_display_(Seq[Any](format.raw/*57.103*/("""
            """),format.raw/*58.13*/("""<p>"""),_display_(/*58.17*/ScalaMessages("mandates.filter.info")),format.raw/*58.54*/("""</p>
            """),_display_(/*59.14*/globalErrors(filterForm.globalErrors())),format.raw/*59.53*/("""
            """),_display_(/*60.14*/text(filterForm("text"), 'maxlength -> 255, '_label -> "general.filter")),format.raw/*60.101*/("""
        """)))}/*61.10*/ {_display_(Seq[Any](format.raw/*61.12*/("""
            """),_display_(/*62.14*/submitbutton("mandate_filter_submit", ScalaMessages("general.submit"))),format.raw/*62.84*/("""
            """),format.raw/*63.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(/*64.14*/ScalaMessages("general.abort")),format.raw/*64.44*/("""
            """),format.raw/*65.13*/("""</button>
            <button type="button" class="btn btn-secondary" id="mandate_filter_reset_button">
            """),_display_(/*67.14*/getString(messages.lang.locale, "GeneralMessages.reset")),format.raw/*67.70*/("""
            """),format.raw/*68.13*/("""</button>
        """)))}),format.raw/*69.10*/("""
    """)))}),format.raw/*70.6*/("""

    """),_display_(/*72.6*/if(allowRecipientRecording)/*72.33*/ {_display_(Seq[Any](format.raw/*72.35*/("""
        """),_display_(/*73.10*/form(routes.Recipients.duplicate(true), 'id -> "mandates_duplicate_form")/*73.82*/ {_display_(Seq[Any](format.raw/*73.84*/("""
            """),_display_(/*74.14*/CSRF/*74.18*/.formField),format.raw/*74.28*/("""
            """),_display_(/*75.14*/modal("tenants.select.title", 'id -> "mandates_duplicate_modal")/*75.78*/ {_display_(Seq[Any](format.raw/*75.80*/("""
                """),format.raw/*76.17*/("""<p>"""),_display_(/*76.21*/ScalaMessages("mandates.selecttenant.info")),format.raw/*76.64*/("""</p>
                """),_display_(/*77.18*/views/*77.23*/.html.forms.tenantSelect(tenantSelectForm("tenantId"), required = true)(Seq('id -> "mandates_duplicate_tenant_select"))),format.raw/*77.119*/("""
            """)))}/*78.14*/ {_display_(Seq[Any](format.raw/*78.16*/("""
                """),_display_(/*79.18*/submitbutton("mandate_duplicate_submit", ScalaMessages("general.duplicate"), 'icon -> "fa-clone")),format.raw/*79.116*/("""
                """),format.raw/*80.17*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                """),_display_(/*81.18*/ScalaMessages("general.abort")),format.raw/*81.48*/("""
                """),format.raw/*82.17*/("""</button>
            """)))}),format.raw/*83.14*/("""
        """)))}),format.raw/*84.10*/("""
    """)))}),format.raw/*85.6*/("""
    """),_display_(/*86.6*/form(routes.Recipients.exportIds(true), 'id -> "mandates_export_form")(CSRF.formField)),format.raw/*88.6*/("""

    """),_display_(/*90.6*/navbar('id -> "mandates_action_menu", 'class -> "bl-action-menu")/*90.70*/ {_display_(Seq[Any](format.raw/*90.72*/("""
        """),_display_(/*91.10*/if(allowRecipientRecording)/*91.37*/ {_display_(Seq[Any](format.raw/*91.39*/("""
            """),_display_(/*92.14*/navbarbutton("mandates.new", "fa fa-plus", 'id -> "new-mandate-button", 'link -> routes.Recipients.create(PaymentType.MANDATE.name(), true))),format.raw/*92.174*/("""

            """),_display_(/*94.14*/navbarbutton(getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "mandate_ask_to_delete_button", 'modal -> "mandate_delete_modal", 'class -> "btn-danger disabled disabled-menu-item")),format.raw/*94.242*/("""
            """),_display_(/*95.14*/navbarbutton(getString(messages.lang.locale, "Filter.mandates.title"), "fa fa-filter", 'modal -> "mandate_filter_modal")),format.raw/*95.143*/("""
            """),_display_(/*96.14*/navbarbutton("general.more", "fa fa-ellipsis bl-more-icon", 'dropdownItems -> Array(Seq('_label -> "general.import", 'icon -> "fa fa-file-import", 'link -> routes.Recipients.importFile(true)),Seq('_label -> "general.save", 'icon -> "fa fa-download", 'id -> "mandate_export_menu", 'linkId -> "mandate_export_button", 'class -> "disabled disabled-menu-item"),Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'id -> "mandate_duplicate_button", 'linkId -> "mandate_duplicate_link", 'class -> "disabled disabled-menu-item")))),format.raw/*96.369*/("""
        """)))}/*97.11*/else/*97.16*/{_display_(Seq[Any](format.raw/*97.17*/("""
            """),_display_(/*98.14*/navbarbutton(getString(messages.lang.locale, "Filter.mandates.title"), "fa fa-filter", 'modal -> "mandate_filter_modal")),format.raw/*98.143*/("""
            """),_display_(/*99.14*/navbarbutton("general.save", "fa fa-download", 'id -> "mandate_export_menu", 'class -> "btn-secondary disabled disabled-menu-item")),format.raw/*99.153*/("""
        """)))}),format.raw/*100.10*/("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(/*103.6*/defining(User.getUser(request.attrs.get(play.mvc.Security.USERNAME)).getTenants.map( t => (t.getName(), routes.Recipients.indexWithTenant(t.getId(), true)))) { tenants =>_display_(Seq[Any](format.raw/*103.186*/("""
            """),_display_(/*104.10*/tenantSelectButton(tenant, routes.Recipients.indexWithTenant(null, true), tenants.toSeq)),format.raw/*104.98*/("""
        """)))}),format.raw("""
    """)))}),format.raw/*105.6*/("""

    """),_display_(/*107.6*/if(filter != null)/*107.24*/ {_display_(Seq[Any](format.raw/*107.26*/("""
        """),_display_(/*108.10*/activefilter(filter, routes.Recipients.indexWithFilter(false, true))),format.raw/*108.78*/("""
    """)))}),format.raw/*109.6*/("""

    """),_display_(/*111.6*/pagingsortingtable(routes.Recipients.indexWithPage(sorting.getPageNumber(),sorting.getPageSize(), true), list.size(), '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> ScalaMessages("mandates.pagenumber.end", sorting.getTotalCount))("mandatesTable", routes.Recipients.indexSort(sorting.getSortingColumn(),sorting.isSortingAscending(), true), sorting)(
        7 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.state"), '_hidden -> hideStatusColumn),
            0 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.displayName")),
            1 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.payer"), 'class -> "d-none d-sm-table-cell"),
            2 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.mandateReference"), 'class -> "d-none d-sm-table-cell"),
            3 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.iban")),
            4 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.bic"), 'class -> "d-none d-md-table-cell"),
            5 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.bank"), 'class -> "d-none d-md-table-cell"),
            6 -> Seq('_label -> getString(messages.lang.locale, "GeneralMessages.tenant"), '_hidden -> hideMandateColumn(tenant)))/*121.11*/ {_display_(Seq[Any](format.raw/*121.13*/("""
        """),_display_(/*122.10*/for(mandate <- list) yield /*122.30*/ {_display_(Seq[Any](format.raw/*24.71*/("""
            """),_display_(/*25.14*/sortingtablerow("mandatesTable", mandate.getId, routes.Recipients.edit(mandate.getId, true), sorting = sorting)(
                7 -> Seq('_label -> (if (mandate.getVersion.equals(Version.EDITPROCESS)) <span class="fa fa-pen bl-button-icon"></span> else ""), 'class -> "text-center", '_hidden -> hideStatusColumn),
                0 -> Seq('_label -> mandate.getDisplayName),
                1 -> Seq('_label -> mandate.getName, 'class -> "d-none d-sm-table-cell"),
                2 -> Seq('_label -> mandate.getSepaMandateId, 'class -> "d-none d-sm-table-cell"),
                3 -> Seq('_label -> IbanUtil.formatIfIBAN(mandate.getAccountNumber)),
                4 -> Seq('_label -> mandate.getBankCode, 'class -> "d-none d-md-table-cell"),
                5 -> Seq('_label -> mandate.getBankName, 'class -> "d-none d-md-table-cell"),
                6 -> Seq('_label -> mandate.getTenant.getName, '_hidden -> hideMandateColumn(tenant)))),format.raw/*30.18*/("""
        """)))}),format.raw/*122.58*/("""
    """)))}),format.raw/*123.6*/("""
""")))}),format.raw("""
"""))}
    }
  }
    
    def render(list:java.util.List[PaymentRecipient],tenantSelectForm:Form[TenantSelectForm],sorting:SortingHandler,tenant:Tenant,filterForm:Form[SimpleTextForm],filter:String,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,tenantSelectForm,sorting,tenant,filterForm,filter)(request,messages)
    
    def f:((java.util.List[PaymentRecipient],Form[TenantSelectForm],SortingHandler,Tenant,Form[SimpleTextForm],String) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,tenantSelectForm,sorting,tenant,filterForm,filter) => (request,messages) => apply(list,tenantSelectForm,sorting,tenant,filterForm,filter)(request,messages)
    
    def ref: this.type = this

}
