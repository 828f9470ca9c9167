/*
 * Renders a password field in two parts. First comes a script include for forms/passwordfield.js,
 * given the resolved html id as form_field_html_id. Then, through the helper input, comes a div of
 * class input-group holding the password input and a show/hide button whose title and
 * data-template-show/hide texts come from messages. The local htmlId, allowToggle and invalidClass
 * are recomputed on each use.
 */
package views.html.forms

import views.html.helper.input
import play.api.data.Field
import views.html.helper.FieldConstructor
import views.html.javascript
import _root_.play.i18n.Messages
import _root_.play.twirl.api.TwirlFeatureImports._

import play.mvc.Http.Request

/**
 * The value attribute is filled only when args contains exactly the pair ('_keepValue, true); a
 * string "true" or any other value leaves it empty.
 */
object password extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[Field,Array[(Symbol, Any)],Request,FieldConstructor,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The script id, the toggle button id and the eye icon id are all built from htmlId. For
   * example, htmlId "pw" gives "pw_password_field_js", "pw_toggle" and "pw_eye". The value is
   * written into the page only with '_keepValue -> true (the database settings' offered password).
   */
  def apply(field: Field, args: (Symbol, Any)*)(implicit request: Request, fieldConstructor: FieldConstructor, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    

    // The 'id argument overrides the field's own id
    def htmlId = {{
      // find cannot yield None here because exists has already matched; the value is cast to
      // String, so a non-String 'id fails when the page renders.
      if(args.exists(_._1 == 'id)) {
        args.find(_._1 == 'id).get._2.asInstanceOf[String]
      } else {
        field.id
      }
    }};
    // Always true, so the toggle button is written every time.
    def allowToggle = {{
        true
    }};
    // The class goes on the wrapping div rather than on the input itself, so an error marks the
    // whole group.
    def invalidClass = {{
        if(field.hasErrors) "is-invalid" else ""
    }};_display_(Seq[Any](format.raw("""
    """),_display_(javascript("forms/passwordfield.js", s"${htmlId}_password_field_js")("form_field_html_id" -> {htmlId})),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(input(field, args:_*) { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="input-group """),_display_(invalidClass),format.raw("""">
            <input type="password" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" value=""""),_display_(if (args.contains('_keepValue -> true)) value else ""),format.raw("""" """),_display_(buildArgs(field, htmlArgs)),format.raw("""""" + """>
            """),_display_(if(allowToggle) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<button type="button" class="btn btn-secondary" id=""""),_display_(htmlId),format.raw("""_toggle"
                title=""""),_display_(messages.at("general.password.show")),format.raw("""" data-toggle="tooltip" data-placement="bottom"
                data-template-show=""""),_display_(messages.at("general.password.show")),format.raw(""""
                data-template-hide=""""),_display_(messages.at("general.password.hide")),format.raw("""">
                    <i class="fa fa-eye-slash" id=""""),_display_(htmlId),format.raw("""_eye"></i>
                </button>
            """)))}),format.raw("""
        """),format.raw("""</div>
    """)))})))
  }

  /**
   * The array is turned into an IndexedSeq so it can be passed as the varargs of apply, and the
   * implicits become explicit arguments.
   */
  def render(field:Field,args:Array[(Symbol, Any)],request:Request,fieldConstructor:FieldConstructor,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(field,args.toIndexedSeq:_*)(request,fieldConstructor,messages)

  /**
   * Curried form of render: the field and array first, then request, field constructor and
   * messages, all forwarded to apply.
   */
  def f:((Field,Array[(Symbol, Any)]) => (Request,FieldConstructor,Messages) => play.twirl.api.HtmlFormat.Appendable) = (field,args) => (request,fieldConstructor,messages) => apply(field,args.toIndexedSeq:_*)(request,fieldConstructor,messages)

  def ref: this.type = this

}
