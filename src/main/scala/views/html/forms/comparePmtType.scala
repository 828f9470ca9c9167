/*
 * Renders a payment-type filter as one input group with two selects, wrapped in the field
 * constructor of the payment-type field. The first select writes to the comparator field and
 * offers every FilterComparator.PaymentType value. The second writes to the field selectkey and
 * offers the given values. Both fields are looked up in the Java form through fieldOf.
 */
package views.html.forms

import de.garvovio.banking.database.vo.FilterComparator
import play.api.i18n.MessagesProvider
import play.data.Form
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template6}
import views.html.helper.{FieldConstructor, input}

/**
 * A payment type filter: equal or unequal in the field selectkey + "Comparator", and the payment
 * type, chosen from values, in the field selectkey.
 */
object comparePmtType extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template6[Form[_], String, scala.collection.Seq[(String, String)], Array[(Symbol, Any)], FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

  def apply(form: Form[_], selectkey: String, values: scala.collection.Seq[(String, String)], args: (Symbol, Any)*)
      (implicit fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable = {
    // The comparator field's name is derived from the key. For example, selectkey "pmtType" reads
    // and writes the field "pmtTypeComparator".
    val comparator = fieldOf(form, selectkey + "Comparator")
    val field = fieldOf(form, selectkey)
    // input renders the row for the payment-type field, so label, id and errors in the layout
    // belong to that field, not to the comparator.
    _display_(input(field, args.filter(_ != null): _*) { (id, name, value, htmlArgs) =>
      // Each comparator option posts its ordinal. An option is selected when the comparator
      // field's current value equals that ordinal as a string, e.g. "1" for ordinal 1. The second
      // select takes (value, text) pairs and marks the pair whose value equals the field's value.
      _display_(Seq[Any](format.raw("<div class=\"input-group\"><select class=\"form-select w-25\" id=\""), _display_(comparator.id),
        format.raw("\" name=\""), _display_(comparator.name), format.raw("\">"),
        _display_(FilterComparator.PaymentType.values.toSeq.map { c => _display_(Seq[Any](format.raw("<option value=\""), _display_(c.ordinal),
          format.raw("\""), format.raw(if (comparator.value.contains(c.ordinal.toString)) " selected" else ""), format.raw(">"), _display_(c.getVisual), format.raw("</option>"))) }),
        format.raw("</select><select class=\"form-select\" id=\""), _display_(id), format.raw("\" name=\""), _display_(name), format.raw("\">"),
        _display_(values.map { case (v, t) => _display_(Seq[Any](format.raw("<option value=\""), _display_(v), format.raw("\""),
          format.raw(if (value.contains(v)) " selected" else ""), format.raw(">"), _display_(t), format.raw("</option>"))) }),
        format.raw("</select></div>")))
    })
  }

  /**
   * Takes the arguments as an Array, for callers that cannot use varargs.
   */
  def render(form: Form[_], selectkey: String, values: scala.collection.Seq[(String, String)], args: Array[(Symbol, Any)],
      fieldConstructor: FieldConstructor, messages: MessagesProvider): HtmlFormat.Appendable =
    // Turns the Array back into varargs and passes the constructor and messages explicitly.
    apply(form, selectkey, values, args.toIndexedSeq: _*)(fieldConstructor, messages)

  def f: (Form[_], String, scala.collection.Seq[(String, String)], Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable =
    (form, selectkey, values, args) => (fieldConstructor, messages) => render(form, selectkey, values, args, fieldConstructor, messages)

  def ref: this.type = this
}
