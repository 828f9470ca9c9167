/*
 * Renders a Play form field as a row of inline radio inputs, one per key and label pair, inside
 * the markup that the helper input constructor wraps around it. The constructor hands back the
 * field's id, name, current value and extra params. Each radio's id joins the field id and its key
 * with an underscore, and the label text goes through Messages. render and f adapt the array-based
 * Template5 signature and delegate to apply.
 */
package views.html.forms

import play.api.i18n._
import play.api.data._
import play.twirl.api._
import views.html.helper._

/** Renders a set of inline radio inputs from a list of value / label pairs. */
object radiogroup extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat) with Template5[Field, Seq[(String, String)], Array[(Symbol, Any)], FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

	def apply(field: Field, options: Seq[(String, String)], args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messagesProvider: MessagesProvider): HtmlFormat.Appendable = {

_display_(Seq[Any](format.raw("""
"""),_display_(input(field, args: _*) { (id, name, value, params) =>

      // Yields "checked" only when the field holds a value equal to this key. With value Some("b")
      // and keys a and b, only b is checked; with no value, none is.
      def checkedValue(key: String) = {
        if(value.isDefined && value.get.equals(key)) {
          "checked"
        }
        else {
          ""
        }
      }

_display_(Seq[Any](format.raw("""
    """),format.raw("""<div>
        """),_display_(for( (k,v) <- options) yield _display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="form-check form-check-inline">
                <input class="form-check-input" type="radio" name=""""),_display_(name),format.raw("""" id=""""),_display_(id),format.raw("""_"""),_display_(k),format.raw("""" value=""""),_display_(k),format.raw("""" """),_display_(checkedValue(k)),format.raw("""
                    """),_display_(buildArgs(field, params)),format.raw(""">
                <label class="form-check-label" for=""""),_display_(id),format.raw("""_"""),_display_(k),format.raw("""">"""),_display_(Messages(v)),format.raw("""</label>
            </div>
        """)))),format.raw("""
    """),format.raw("""</div>
""")))
})))
    }
    
    // The args array becomes an IndexedSeq so it can be passed on as varargs.
    def render(field: Field, options: Seq[(String, String)], args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, messagesProvider: MessagesProvider): HtmlFormat.Appendable = apply(field, options, args.toIndexedSeq: _*)(fieldConstructor, messagesProvider)
    
    def f: ((Field, Seq[(String, String)], Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable) = (field, options, args) => (fieldConstructor, messagesProvider) => apply(field, options, args.toIndexedSeq: _*)(fieldConstructor, messagesProvider)
    
    def ref: this.type = this
    
}
