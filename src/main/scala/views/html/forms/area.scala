/*
 * Renders a Play form field as a three-row textarea inside Play's input helper, optionally wrapped
 * in an input-group div with a translated prefix label, a dropdown button and a search box. apply
 * reads symbol-keyed extras from args, strips them before calling input, builds the textarea once
 * and then picks plain or grouped markup. render and f adapt array-based calls to apply.
 */
package views.html.forms

import play.api.data.Field
import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}
import play.twirl.api.TwirlFeatureImports.defining
import views.Utils
import views.html.helper.{FieldConstructor, input}
import views.html.textFieldDropdownButton

object area extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat) with Template4[Field, Array[(Symbol, Any)], FieldConstructor, MessagesProvider, HtmlFormat.Appendable] {

  def apply(field: Field, args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messagesProvider: MessagesProvider): HtmlFormat.Appendable = {
    def getHtmlArg(a: Seq[(Symbol, Any)], s: Symbol, tag: String) = {
      if(a.exists(_._1 == s)) Html(s"""${HtmlFormat.escape(tag)}="${Utils.escapeNullsafe(a.find(_._1 == s).get._2)}"""") else Html("")
    }
    // Yields null when the key is absent or its value is null, and the branch below reads null as
    // "no dropdown". A value of another type fails the cast at render time.
    def dropdownItems = if(args.exists(_._1 == 'dropdownItems) && args.find(_._1 == 'dropdownItems).get._2 != null) {
        args.find(_._1 == 'dropdownItems).get._2.asInstanceOf[Array[Seq[Any]]]
      } else null
    def dropdownId = if(args.exists(_._1 == 'dropdownId) && args.find(_._1 == 'dropdownId).get._2 != null) {
        args.find(_._1 == 'dropdownId).get._2.toString
      } else null
    def buildItemData(a: Seq[(Symbol, Any)]) = Html(if(a.exists(_._1 == 'data)) (for((k, v) <- a.find(_._1 == 'data).get._2.asInstanceOf[Seq[(Symbol, Any)]]) yield s"""data-${HtmlFormat.escape(k.name)}="${Utils.escapeNullsafe(v)}"""").mkString(" ") else "")
    // Being a def, every reference renders the search box again; null means no searchboxId was
    // given.
    def searchBoxOf = if(args.exists(_._1 == 'searchboxId)) views.html.searchBox(args.find(_._1 == 'searchboxId).get._2.toString) else null
    // The value goes through toString.toBoolean, so "TRUE" counts as true and any text other than
    // true or false throws IllegalArgumentException.
    def readonly = args.exists(_._1 == 'readonly) && args.find(_._1 == 'readonly).get._2.toString.toBoolean
    // The argument is a message key, resolved with the implicit messagesProvider.
    def prefixLabel = if(args.exists(_._1 == '_inputgroupaddon)) Messages(args.find(_._1 == '_inputgroupaddon).get._2.toString) else null

    _display_(Seq[Any](format.raw("\n"), format.raw("\n"), format.raw("\n"), format.raw("\n"), format.raw("\n"), format.raw("\n"), format.raw("\n"),
      _display_(input(field, args.filter(x => !x._1.name.startsWith("dropdown") && x._1 != 'searchboxId && x._1 != '_inputgroupaddon): _*) { (id, name, value, params) =>
        _display_(Seq[Any](format.raw("\n    "), format.raw("<span></span> "), format.raw("\n    "),
          _display_(defining(_display_(Seq[Any](format.raw("\n        "), format.raw("<textarea id=\""), _display_(id), format.raw("\" name=\""), _display_(name), format.raw("\" rows=\"3\" "), _display_(buildArgs(field, params)), format.raw(">"), _display_(value), format.raw("</textarea>\n    ")))) { textField =>
            _display_(Seq[Any](format.raw("\n        "),
              _display_(if(readonly && dropdownItems==null || (prefixLabel==null && dropdownItems==null && searchBoxOf==null)) { // including the case 'readonly only, but no dropdown menu
                _display_(Seq[Any](format.raw("\n            "), _display_(textField), format.raw("\n        "))) // html only
              } else {
                // is-invalid is added to the group's classes only when the field has errors.
                _display_(Seq[Any](format.raw("\n            "), format.raw("<div class=\"input-group "),
                  _display_(if(field.hasErrors) { _display_(Seq[Any](format.raw("is-invalid"))) } else null),
                  format.raw("\">\n                "),
                  _display_(if(prefixLabel != null) {
                    _display_(Seq[Any](format.raw("\n                    "), format.raw("<span class=\"input-group-text\">"), _display_(prefixLabel), format.raw("</span>\n                ")))
                  } else null),
                  format.raw("\n                "), _display_(textField), format.raw("\n                "),
                  _display_(if(dropdownItems != null) {
                    // dropdownId is null here when no dropdownId argument was passed.
                    _display_(Seq[Any](format.raw("\n                    "), _display_(textFieldDropdownButton(dropdownId, dropdownItems)), format.raw("\n                ")))
                  } else null),
                  format.raw("\n            "), format.raw("</div>\n            "),
                  _display_(if(searchBoxOf != null) {
                    // The search box follows the closing div, outside the input group.
                    _display_(Seq[Any](format.raw("\n                "), _display_(searchBoxOf), format.raw("\n            ")))
                  } else null),
                  format.raw("\n        ")))
              }),
              format.raw("\n    ")))
          }), format.raw("\n")))
      }), format.raw("\n")))
  }

  /**
   * The array is turned into an IndexedSeq so it can be passed as apply's varargs.
   */
  def render(field: Field, args: Array[(Symbol, Any)], fieldConstructor: FieldConstructor, messagesProvider: MessagesProvider): HtmlFormat.Appendable =
    apply(field, args.toIndexedSeq: _*)(fieldConstructor, messagesProvider)

  def f: (Field, Array[(Symbol, Any)]) => (FieldConstructor, MessagesProvider) => HtmlFormat.Appendable =
    (field, args) => (fieldConstructor, messagesProvider) => apply(field, args.toIndexedSeq: _*)(fieldConstructor, messagesProvider)

  def ref: this.type = this

}
