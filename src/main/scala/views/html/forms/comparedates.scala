/*
 * Renders a date-range filter control made of a comparator select plus "from" and "to" date
 * pickers, all derived from one base field name in a Play form. The markup is wrapped in
 * helper.input with the implicit field constructor. For a base name such as bookingDate, it binds
 * the subfields bookingDateComparator, bookingDateFrom and bookingDateTo. The apply method builds
 * the HTML, and render and f forward to it for callers that pass the extra arguments as an array
 * or want a curried function.
 */
package views.html.forms

import java.util.Date
import play.i18n.Messages
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.api.Filter
import de.garvovio.banking.database.vo.FilterComparator
import play.twirl.api.TwirlFeatureImports._
import views.html.helper

object comparedates extends play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template9[play.data.Form[_],String,Date,Date,java.lang.Boolean,Array[(Symbol, Any)],views.html.helper.FieldConstructor,Messages,play.mvc.Http.Request,play.twirl.api.Html] {

    import play.data.Form;

    /**
     * startDate and endDate are handed unchanged to both date pickers, together with allowWeekend,
     * so the "from" and "to" inputs share the same bounds and weekend rule. The args pairs go only
     * to the outer helper.input, not to the inner controls.
     */
    def apply/*13.2*/(form:Form[_], fieldName:String, startDate:Date, endDate:Date, allowWeekend:java.lang.Boolean, args:(Symbol, Any)*)(implicit fieldConstructor: views.html.helper.FieldConstructor, messages: Messages, request: play.mvc.Http.Request):play.twirl.api.Html = {
        // Each fragment in the Seq is escaped or kept raw and then joined into a single Html
        // value.
        _display_ {
            {
                import play.core.j.PlayMagicForJava._;
                import play.core.j.PlayFormsMagicForJava._;
                // comparefield.js is loaded with the base field id and the ordinal of the BETWEEN
                // date comparator as a string. Each comparator option uses its ordinal as its
                // value and is marked selected when that ordinal equals the bound comparator
                // value. With no bound value the comparison is against "-1", which matches no
                // ordinal, so the leading blank option stays shown. The group gets is-invalid when
                // either date subfield has errors. Each feedback div reads error.get only inside
                // its own hasErrors check, and its id is the base name plus From-feedback or
                // To-feedback.
                Seq[Any](format.raw/*17.1*/("""
"""),_display_(/*18.2*/views/*18.7*/.html.javascript("datepicker.js")),format.raw/*18.41*/("""
"""),_display_(/*19.2*/views/*19.7*/.html.javascript("forms/comparefield.js", "comparefield_js_" + fieldName, "fieldid" -> fieldName, "betweenoption" -> FilterComparator.Date.BETWEEN.ordinal.toString)),format.raw/*19.171*/("""

"""),_display_(/*21.2*/helper/*21.8*/.input(form(fieldName), args:_*)/*21.48*/ { (id, name, value, _) =>_display_(Seq[Any](format.raw/*21.74*/("""
    """),format.raw/*22.5*/("""<div class="input-group """),_display_(/*22.30*/if(form(fieldName + "From").hasErrors || form(fieldName + "To").hasErrors)/*22.104*/ {_display_(Seq[Any](format.raw/*22.106*/("""is-invalid""")))}),format.raw/*22.117*/("""">
        """),_display_(/*23.10*/defining(form(fieldName + "Comparator")) { comparatorField =>_display_(Seq[Any](format.raw/*23.71*/("""
            """),format.raw/*24.13*/("""<select id=""""),_display_(/*24.26*/comparatorField/*24.41*/.id),format.raw/*24.44*/("""" name=""""),_display_(/*24.53*/comparatorField/*24.68*/.name),format.raw/*24.73*/("""" class="form-control form-select w-25">
                <option value="-1"></option>
                """),_display_(/*26.18*/FilterComparator/*26.34*/.Date.values().map/*26.52*/ { c =>_display_(Seq[Any](format.raw/*26.59*/("""
                    """),_display_(/*27.22*/defining((if(c.ordinal().toString.equals(comparatorField.value().getOrElse("-1"))) "selected" else "")) { s: String =>_display_(Seq[Any](format.raw/*27.152*/("""
                        """),format.raw/*28.25*/("""<option value=""""),_display_(/*28.41*/c/*28.42*/.ordinal),format.raw/*28.50*/("""" """),_display_(/*28.53*/s),format.raw/*28.54*/(""">"""),_display_(/*28.56*/Filter/*28.62*/.getDateComparatorText(c, messages.lang.locale)),format.raw/*28.110*/("""</option>
                    """)))}),format.raw/*29.22*/("""
                """)))}),format.raw/*30.18*/("""
            """),format.raw/*31.13*/("""</select>
        """)))}),format.raw/*32.10*/("""

        """),_display_(/*34.10*/defining(form(fieldName + "From", messages.lang)) { fromField =>_display_(Seq[Any](format.raw/*34.74*/("""
            """),_display_(/*35.14*/_root_.views/*35.23*/.html.forms.datepickerfield(fromField, startDate, endDate, allowWeekend, 'class -> "w-25")),format.raw/*35.119*/("""
        """)))}),format.raw/*36.10*/("""
    """),format.raw/*37.5*/("""<div class="input-group-text" id=""""),_display_(/*37.41*/fieldName),format.raw/*37.50*/("""Label">"""),_display_(/*37.58*/BankingApiMessages/*37.76*/.getString(messages.lang.locale, "GeneralMessages.to")),format.raw/*37.130*/("""</div>
        """),_display_(/*38.10*/defining(form(fieldName + "To", messages.lang)) { toField =>_display_(Seq[Any](format.raw/*38.70*/("""
            """),_display_(/*39.14*/_root_.views/*39.23*/.html.forms.datepickerfield(toField, startDate, endDate, allowWeekend, 'class -> "w-25")),format.raw/*39.111*/("""
        """)))}),format.raw/*40.10*/("""

        """),format.raw/*42.9*/("""
        """),_display_(/*43.10*/if(form(fieldName + "From").hasErrors)/*43.48*/ {_display_(Seq[Any](format.raw/*43.50*/("""
            """),format.raw/*44.13*/("""<div id=""""),_display_(/*44.23*/fieldName),format.raw/*44.32*/("""From-feedback" class="invalid-feedback">"""),_display_(/*44.73*/play.api.i18n.Messages(form(fieldName + "From").error.get.messages)),format.raw/*44.126*/("""</div>
        """)))}),format.raw/*45.10*/("""
        """),_display_(/*46.10*/if(form(fieldName + "To").hasErrors)/*46.46*/ {_display_(Seq[Any](format.raw/*46.48*/("""
            """),format.raw/*47.13*/("""<div id=""""),_display_(/*47.23*/fieldName),format.raw/*47.32*/("""To-feedback" class="invalid-feedback">"""),_display_(/*47.71*/play.api.i18n.Messages(form(fieldName + "To").error.get.messages)),format.raw/*47.122*/("""</div>
        """)))}),format.raw/*48.10*/("""
    """),format.raw/*49.5*/("""</div>
""")))}),format.raw/*50.3*/("""
"""))
            }
        }
    }

    /**
     * Takes args as an Array and spreads it into apply's varargs through toIndexedSeq. The three
     * implicit values are passed explicitly here.
     */
    def render(form:Form[_],fieldName:String,startDate:Date,endDate:Date,allowWeekend:java.lang.Boolean,args:Array[(Symbol, Any)],fieldConstructor:views.html.helper.FieldConstructor,messages:Messages,request:play.mvc.Http.Request): play.twirl.api.Html = apply(form,fieldName,startDate,endDate,allowWeekend,args.toIndexedSeq:_*)(fieldConstructor,messages,request)

    /**
     * Curried form of render, with the first list holding the template arguments and the second
     * the implicit values. It converts the args array the same way before calling apply.
     */
    def f:((Form[_],String,Date,Date,java.lang.Boolean,Array[(Symbol, Any)]) => (views.html.helper.FieldConstructor,Messages,play.mvc.Http.Request) => play.twirl.api.Html) = (form,fieldName,startDate,endDate,allowWeekend,args) => (fieldConstructor,messages,request) => apply(form,fieldName,startDate,endDate,allowWeekend,args.toIndexedSeq: _*)(fieldConstructor,messages,request)

    /**
     * Returns this object itself.
     */
    def ref: this.type = this

}
