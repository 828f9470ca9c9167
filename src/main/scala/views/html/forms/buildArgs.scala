package views.html.forms

import play.api.data.Field
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template2}
import views.Utils.escapeNullsafe

/**
 * The attributes of a form control: the Bootstrap class (form-control, plus is-invalid when the
 * field has errors, plus a 'class given by the caller; 'noformcontrol leaves out form-control),
 * then every other argument as an attribute. A true flag such as 'readonly -> true gives the bare
 * attribute, a false one is left out. Arguments whose name starts with "_" are not attributes, nor
 * is 'description (the field constructor shows it below the field).
 */
object buildArgs extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[Field, Iterable[(Symbol, Any)], HtmlFormat.Appendable] {

  def apply(field: Field, args: Iterable[(Symbol, Any)]): HtmlFormat.Appendable = {
    val all = if (args == null) Seq.empty else args.toSeq.filter(a => a != null && a._2 != null && a._2 != (()))
    def isTrue(v: Any) = v match {
      case b: Boolean => b
      case b: java.lang.Boolean => b.booleanValue
      case s: String => s.equalsIgnoreCase("true")
      case _ => true
    }
    val noFormControl = all.exists(a => a._1 == 'noformcontrol && isTrue(a._2))
    val classes = Seq(if (noFormControl) null else "form-control", if (field != null && field.hasErrors) "is-invalid" else null) ++
      all.filter(_._1 == 'class).map(_._2.toString)
    val sb = new StringBuilder
    val cls = classes.filter(c => c != null && c.nonEmpty)
    if (cls.nonEmpty) sb.append("class=\"").append(escapeNullsafe(cls.mkString(" "))).append('"')
    for ((k, v) <- all if k != 'class && k != 'noformcontrol && k != 'description && !k.name.startsWith("_")) {
      v match {
        case b: Boolean => if (b) sb.append(' ').append(escapeNullsafe(k.name))
        case b: java.lang.Boolean => if (b.booleanValue) sb.append(' ').append(escapeNullsafe(k.name))
        case other => sb.append(' ').append(escapeNullsafe(k.name)).append("=\"").append(escapeNullsafe(other)).append('"')
      }
    }
    Html(sb.toString)
  }

  def render(field: Field, args: Iterable[(Symbol, Any)]): HtmlFormat.Appendable = apply(field, args)

  def f: (Field, Iterable[(Symbol, Any)]) => HtmlFormat.Appendable = (field, args) => apply(field, args)

  def ref: this.type = this
}
