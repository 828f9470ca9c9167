/*
 * Renders a file-upload control by passing the field and arguments to the helper input, whose
 * closure receives the resolved id, name, value and HTML attributes. The closure emits an input of
 * type file with the form-control class, plus is-invalid when the field has errors. render and f
 * take the arguments as an array and forward to apply.
 */
package views.html.forms

import _root_.play.api.data.Field
import _root_.play.api.i18n._
import _root_.play.twirl.api.TwirlFeatureImports._
import views.html.helper._

object file extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[Field,Array[(Symbol, Any)],FieldConstructor,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(field: Field, args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {



// The value handed to the closure is never written out, so the control renders empty even after a
// failed submit.
Seq[Any](_display_(input(field, args:_*) { (id, name, value, htmlArgs) =>
    _display_(Seq[Any](format.raw("""
    """),format.raw("""<input class="input-group form-control """),_display_(if(field.hasErrors) {_display_(Seq[Any](format.raw("""is-invalid""")))}),format.raw("""" type="file" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(buildArgs(field, htmlArgs)),format.raw(""">
""")))}))
      }
    }
  }

  def render(field:Field,args:Array[(Symbol, Any)],fieldConstructor:FieldConstructor,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(field,args.toIndexedSeq:_*)(fieldConstructor,messages)

  def f:((Field,Array[(Symbol, Any)]) => (FieldConstructor,Messages) => play.twirl.api.HtmlFormat.Appendable) = (field,args) => (fieldConstructor,messages) => apply(field,args.toIndexedSeq:_*)(fieldConstructor,messages)

  def ref: this.type = this

}
