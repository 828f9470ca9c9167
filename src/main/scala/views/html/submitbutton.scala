package views.html

import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format}

object submitbutton extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[String,String,Array[(Symbol, Any)],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Render a submit button that shows a spinner while the request is being
   * processed.
   *
   * The button must be placed inside a <form> element.
   *
   * You can set a class to replace the default 'btn btn-primary'. You can also
   * specify these special attributes:
   *
   * - labelWorking: the text to display while the button is in the 'working'
   *   state. Defaults to whatever 'label' is set to.
   *
   * - icon: add a icon inside the button, displayed before the label. Should be
   *   a FontAwesome icon name (eg. 'fa-child').
   *
   * @param args the button attributes
   */def apply/*6.2*/(buttonHtmlId: String, label: String, args: (Symbol, Any)*)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {

/*	
 *	args: we support these 'special' additional arguments:
 *
 *	'labelWorking: the text to display in the button while waiting (default == label)
 *	'icon: add a Font Awesome icon
 */

    
      def getStringArg(argKey:Symbol, defaultValue:String):String = {
        // Only the first pair with a matching key is used, so a repeated key is ignored. A value
        // that is not a String throws ClassCastException during rendering.
        if (args.exists(_._1 == argKey) && args.find(_._1 == argKey).get != null) {
          args.find(_._1 == argKey).get._2.asInstanceOf[String]
        }
        else {
          defaultValue
        }
      }
    
      /**
       * These are defs, so each use searches args again. Without 'labelWorking, the working text
       * is the label itself.
       */
      def labelWorking = getStringArg('labelWorking, label)
      /**
       * A null result means the icon span is not rendered at all.
       */
      def iconClass = getStringArg('icon, null)
      /**
       * A '_class value replaces the whole default, so include "btn" yourself if you still want
       * it.
       */
      def buttonClass = getStringArg('_class, "btn btn-primary")
      def nameAttribute = getStringArg('_name, null)
      /**
       * The value must be a play.mvc.Call, or the cast throws. Null leaves out the formaction
       * attribute.
       */
      def formAction:play.mvc.Call = {
        if (args.exists(_._1 == 'formaction) && args.find(_._1 == 'formaction).get != null) {
          args.find(_._1 == 'formaction).get._2.asInstanceOf[play.mvc.Call]
        }
        else {
          null
        }
      }
  // Element ids derive from buttonHtmlId. For "save" they are "save_submitbutton_js", "save_icon"
  // and "save_label", so the id must be unique on the page.
  _display_(Seq[Any](format.raw("""
"""),_display_(/*47.2*/javascript("submitbutton.js", (buttonHtmlId + "_submitbutton_js"), args = "base_html_id" -> buttonHtmlId)),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""<button type="submit" class=""""),_display_(/*55.30*/buttonClass),format.raw("""" id=""""),_display_(/*55.38*/buttonHtmlId),format.raw("""" """),_display_(/*55.41*/if(nameAttribute != null)/*55.66*/ {_display_(Seq[Any](format.raw("""
    """),format.raw("""name=""""),_display_(/*56.17*/nameAttribute),format.raw(""""
""")))} else {null} ),format.raw(""" """),_display_(/*57.11*/if(formAction != null)/*57.33*/ {_display_(Seq[Any](format.raw("""
    """),format.raw("""formaction=""""),_display_(/*58.21*/formAction),format.raw(""""""")))} else {null} ),format.raw(""">
    """),_display_(/*59.6*/if(iconClass != null)/*59.27*/{_display_(Seq[Any](format.raw("""
        """),format.raw("""<span id=""""),_display_(/*60.21*/buttonHtmlId),format.raw("""_icon" class="bl-button-icon fa """),_display_(/*60.56*/iconClass),format.raw("""" aria-hidden="true"
        data-icon-template=""""),_display_(/*61.30*/iconClass),format.raw("""" data-icon-template-working="fa-spinner fa-spin-pulse"></span>
    """)))} else {null} ),format.raw("""
    """),format.raw("""<span id=""""),_display_(/*63.15*/buttonHtmlId),format.raw("""_label" data-label-template=""""),_display_(/*63.46*/label),format.raw(""""
    data-label-template-working=""""),_display_(/*64.34*/labelWorking),format.raw("""">"""),_display_(/*64.37*/label),format.raw("""</span>
</button>

""")))}
  
  /**
   * Converts the Array to a Seq so it can be passed as varargs to apply.
   */
  override def render(buttonHtmlId:String,label:String,args:Array[(Symbol, Any)],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(buttonHtmlId,label,args.toIndexedSeq: _*)(request,messages)
  
  def f:((String,String,Array[(Symbol, Any)]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (buttonHtmlId,label,args) => (request,messages) => apply(buttonHtmlId,label,args.toIndexedSeq: _*)(request,messages)
  
  def ref: this.type = this

}
