/*
 * Renders an amount comparison filter: a dropdown of amount comparators plus "from" and "to" text
 * inputs, each bound to a form field built by suffixing "Comparator", "From" or "To" to one base
 * field name. apply emits all the markup, and render and f forward to apply in flat and curried
 * form. A script include comes first, keyed by the field name and given the ordinal of the BETWEEN
 * comparator as "betweenoption", so client code can react to the chosen comparator. Errors on the
 * From or To field mark the whole group and that input invalid, and print their messages below.
 */
package views.html.forms

import de.garvovio.banking.api.{BankingApiMessages, Filter}
import de.garvovio.banking.database.vo.FilterComparator
import play.api.i18n.Messages
import play.core.j.{PlayFormsMagicForJava, PlayMagicForJava}
import play.data.Form
import play.mvc.Http
import play.twirl.api.TwirlFeatureImports._
import views.html.helper.input
import views.html.javascript

/**
 * Takes six parameters (form, base field name, attribute pairs, field constructor, messages,
 * request) and yields HTML.
 */
object compareamounts extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[play.data.Form[_],String,Array[(Symbol, Any)],views.html.helper.FieldConstructor,Messages,Http.Request,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The whole group sits inside the input helper for form(fieldName) with args, so the field
   * constructor decorates the base field, while the id, name, value and htmlArgs it passes in go
   * unused. For fieldName "amount" the bound fields are amountComparator, amountFrom and amountTo.
   */
  def apply/*1.2*/(form: play.data.Form[_], fieldName: String, args: (Symbol, Any)*)(implicit fieldConstructor: views.html.helper.FieldConstructor, messages: Messages, request: Http.Request):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


        // An option gets "selected" when its ordinal, as a string, equals the comparator field's
        // value; a missing value becomes "-1", which no ordinal matches, so then no option is
        // marked. For example, a stored value "1" selects the constant with ordinal 1. Option
        // labels come from Filter.getAmountComparatorText in the messages locale, and the text
        // between the inputs comes from BankingApiMessages "GeneralMessages.and". Each input
        // writes a value attribute only if its field holds a value. Each feedback div shows the
        // message of the first error on its field, looked up through Messages, under the id
        // fieldName plus "From-feedback" or "To-feedback".
        Seq[Any](format.raw("""
"""),_display_(/*6.2*/javascript("forms/comparefield.js", "comparefield_js_" + fieldName, params = Seq("fieldid" -> fieldName, "type" -> "amount", "betweenoption" -> FilterComparator.Amount.BETWEEN.ordinal().toString): _*)),format.raw("""

"""),_display_(/*8.2*/input(PlayFormsMagicForJava.javaFieldtoScalaField(form(fieldName)), args:_*)/*8.76*/ { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="input-group """),_display_(/*9.28*/if(!PlayFormsMagicForJava.javaFieldtoScalaField(form(fieldName + "From")).hasErrors && !PlayFormsMagicForJava.javaFieldtoScalaField(form(fieldName + "To")).hasErrors) {null} else {_display_(Seq[Any](format.raw("""is-invalid""")))}),format.raw("""">
        """),_display_(/*10.10*/defining(form(fieldName + "Comparator")) { comparatorField =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<select id=""""),_display_(/*11.25*/PlayFormsMagicForJava.javaFieldtoScalaField(comparatorField).id),format.raw("""" name=""""),_display_(/*11.58*/comparatorField/*11.73*/.name),format.raw("""" class="form-control form-select w-25">
            """),_display_(/*12.14*/FilterComparator/*12.30*/.Amount.values().map/*12.51*/ { c =>_display_(Seq[Any](format.raw("""
                """),_display_(/*13.18*/defining(if (c.ordinal().toString == PlayMagicForJava.javaOptionToScala(comparatorField.value).getOrElse("-1")) "selected" else "") { s =>_display_(Seq[Any](format.raw("""
                    """),format.raw("""<option value=""""),_display_(/*14.36*/c/*14.37*/.ordinal()),format.raw("""" """),_display_(/*14.46*/s),format.raw(""">"""),_display_(/*14.48*/Filter/*14.54*/.getAmountComparatorText(c, messages.lang.locale)),format.raw("""</option>
                """)))}),format.raw("""
            """)))}),format.raw("""
            """),format.raw("""</select>
        """)))}),format.raw("""

        """),_display_(/*18.10*/defining(form(fieldName + "From")) { fromField =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<input type="text" id=""""),_display_(/*19.35*/PlayFormsMagicForJava.javaFieldtoScalaField(fromField).id),format.raw("""" name=""""),_display_(/*19.65*/fromField/*19.74*/.name),format.raw("""" """),_display_(/*19.78*/if(PlayMagicForJava.javaOptionToScala(fromField.value()).isDefined)/*19.145*/ {_display_(Seq[Any](format.raw("""
                """),format.raw("""value=""""),_display_(/*20.23*/fromField/*20.32*/.value.get),format.raw(""""
            """)))}),format.raw(""" """),format.raw("""class="form-control w-25 """),_display_(/*21.40*/if(PlayFormsMagicForJava.javaFieldtoScalaField(form(fieldName + "From")).hasErrors)/*21.123*/ {_display_(Seq[Any](format.raw("""is-invalid""")))}),format.raw("""">
        """)))}),format.raw("""
    """),format.raw("""<div class="input-group-text" id=""""),_display_(/*23.38*/fieldName),format.raw("""Label">"""),_display_(/*23.47*/BankingApiMessages/*23.65*/.getString(messages.lang.locale, "GeneralMessages.and")),format.raw("""</div>
        """),_display_(/*24.10*/defining(form(fieldName + "To")) { toField =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<input type="text" id=""""),_display_(/*25.35*/PlayFormsMagicForJava.javaFieldtoScalaField(toField).id),format.raw("""" name=""""),_display_(/*25.63*/toField/*25.70*/.name),format.raw("""" """),_display_(/*25.74*/if(PlayMagicForJava.javaOptionToScala(toField.value()).isDefined)/*25.139*/ {_display_(Seq[Any](format.raw("""
                """),format.raw("""value=""""),_display_(/*26.23*/toField/*26.30*/.value.get),format.raw(""""
            """)))}),format.raw(""" """),format.raw("""class="form-control w-25 """),_display_(/*27.40*/if(PlayFormsMagicForJava.javaFieldtoScalaField(form(fieldName + "To")).hasErrors)/*27.121*/ {_display_(Seq[Any](format.raw("""is-invalid""")))}),format.raw("""">

        """)))}),format.raw("""
    """),format.raw("""</div>
    """),format.raw("""
    """),_display_(/*31.6*/if(PlayFormsMagicForJava.javaFieldtoScalaField(form(fieldName + "From")).hasErrors)/*31.89*/ {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div id=""""),_display_(/*32.19*/fieldName),format.raw("""From-feedback" class="invalid-feedback">"""),_display_(/*32.60*/Messages(PlayFormsMagicForJava.javaFieldtoScalaField(form(fieldName + "From")).error.get.messages)),format.raw("""</div>
    """)))}),format.raw("""
    """),_display_(/*33.6*/if(PlayFormsMagicForJava.javaFieldtoScalaField(form(fieldName + "To")).hasErrors)/*33.87*/ {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div id=""""),_display_(/*34.19*/fieldName),format.raw("""To-feedback" class="invalid-feedback">"""),_display_(/*34.58*/Messages(PlayFormsMagicForJava.javaFieldtoScalaField(form(fieldName + "To")).error.get.messages)),format.raw("""</div>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Spreads the args array into apply's varargs and passes the implicits explicitly.
   */
  def render(form:play.data.Form[_],fieldName:String,args:Array[(Symbol, Any)],fieldConstructor:views.html.helper.FieldConstructor,messages:Messages,request:Http.Request): play.twirl.api.HtmlFormat.Appendable = apply(form,fieldName,args: _*)(fieldConstructor,messages,request)

  /**
   * Curried form of render: the first call takes the form, name and args, and the second takes the
   * field constructor, messages and request.
   */
  def f:((play.data.Form[_],String,Array[(Symbol, Any)]) => (views.html.helper.FieldConstructor,Messages,Http.Request) => play.twirl.api.HtmlFormat.Appendable) = (form,fieldName,args) => (fieldConstructor,messages,request) => apply(form,fieldName,args: _*)(fieldConstructor,messages,request)

  /**
   * Returns this same object.
   */
  def ref: this.type = this

}
