package views.html

import play.api.data.Field
import play.api.i18n.MessagesProvider
import play.mvc.Http.Request
import views.html.helper.FieldConstructor

/**
 * The form helpers. tenantSelect is the tenant dropdown views.html.tenantSelect, which the pages
 * also reach through this package.
 */
package object forms {

  val tenantSelect: views.html.tenantSelect.type = views.html.tenantSelect

  /**
   * What a form helper takes from the page: field constructor, request and messages, and the
   * options that some pages pass in a separate argument list after the field, as in
   * comparetexts(form, "text")('_label -> "..."). Such a list stands where the implicit arguments
   * go, so it is turned into a FieldContext that carries the page's implicits and the options.
   */
  case class FieldContext(fieldConstructor: FieldConstructor, request: Request, messages: MessagesProvider, args: Seq[(Symbol, Any)])

  object FieldContext {
    implicit def fromScope(implicit fieldConstructor: FieldConstructor, request: Request, messages: MessagesProvider): FieldContext =
      FieldContext(fieldConstructor, request, messages, Nil)

    implicit def fromArg(arg: (Symbol, Any))(implicit fieldConstructor: FieldConstructor, request: Request, messages: MessagesProvider): FieldContext =
      FieldContext(fieldConstructor, request, messages, Seq(arg))

    implicit def fromArgs(args: scala.collection.Seq[(Symbol, Any)])(implicit fieldConstructor: FieldConstructor, request: Request, messages: MessagesProvider): FieldContext =
      FieldContext(fieldConstructor, request, messages, args.toSeq)
  }

  /** Arguments given by name as one pair or as a list of pairs. */
  case class FieldArgs(args: Seq[(Symbol, Any)])

  object FieldArgs {
    implicit def fromArg(arg: (Symbol, Any)): FieldArgs = FieldArgs(Seq(arg))

    implicit def fromArgs(args: scala.collection.Seq[(Symbol, Any)]): FieldArgs = FieldArgs(args.toSeq)
  }

  /** The field of a Java form, for the helpers that get the form and a field name. */
  private[html] def fieldOf(form: play.data.Form[_], name: String): Field = play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField(form(name))
}
