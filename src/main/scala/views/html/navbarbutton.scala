/*
 * Renders one action-menu button group as HTML: a plain button, a link styled as a button, or
 * either one with a Bootstrap dropdown of items. Callers pass loose (Symbol, Any) options; alias
 * renames them into the keys the template reads, and apply turns them into a map that the nested
 * helper functions query. A shared block of inner content (icon, translated label, optional
 * decoration) is built once and placed inside whichever element is chosen. render and f adapt the
 * Template4 calling shapes onto apply.
 */
package views.html

import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template4}
import views.Utils.escapeNullsafe

object navbarbutton extends BaseScalaTemplate[Html, Format[Html]](HtmlFormat)
  with Template4[String, String, Array[(Symbol, Any)], Messages, Html] {

  /**
   * Whether a dropdown is drawn depends on dropdownOptions being non-null. Whether the main
   * element is a button or an anchor depends on 'link being present and non-null. The label, the
   * prefix and the item labels are Messages keys, not literal text.
   */
  def apply(label: String, icon: String, args: (Symbol, Any)*)(implicit messages: Messages): Html = {
    // A def, so each use reruns alias and toMap over args. With duplicate keys the later pair
    // wins: ('class, "btn-primary") followed by ('disabled, true) ends with class "disabled
    // disabled-menu-item".
    def argsMap = {
      args.map(alias).toMap
    }

    // Value for the key, or the default when the key is missing or maps to null
    def getArg(inArgsMap:java.util.Map[Symbol, Any], key:Symbol, default: Any=null)={
      if(inArgsMap.containsKey(key) && inArgsMap(key)!=null)inArgsMap(key) else default
    }

    def buildArg(inArgsMap:java.util.Map[Symbol, Any], tagName :String, key:Symbol, default: Any=null)={
      _root_.play.twirl.api.TwirlFeatureImports.defining(getArg(inArgsMap, key, default)) { value =>
        // Produces one escaped attribute or nothing. With 'id -> "save" it gives id="save"; with
        // the key missing or null and no default it gives empty Html, so the tag carries no empty
        // attribute.
        if(value!=null)Html(HtmlFormat.escape(tagName).toString + "=\"" + escapeNullsafe(value).toString + "\"") else Html("")
      }
    }

    // Returns a plain String, not Html, holding the two Bootstrap modal attributes with unquoted
    // values. It is empty when 'modal is absent or null.
    def modalArg(inArgsMap:java.util.Map[Symbol, Any])={
      _root_.play.twirl.api.TwirlFeatureImports.defining(getArg(inArgsMap, 'modal)) { v =>
        if(v!=null) s"""data-bs-toggle=modal data-bs-target=#${v}""" else ""
      }
    }

    // null here is the flag the template reads everywhere for "no dropdown". The cast assumes
    // 'dropdownItems came from the 'childs alias, which builds an Array of item Seqs.
    def dropdownOptions = {
      if(argsMap.keySet.contains('dropdownItems)){
        argsMap('dropdownItems).asInstanceOf[Array[Seq[(Symbol, Any)]]]
      }else null
    }

    // Expects 'data as a Seq of (String, Any) pairs. Null entries are dropped and each remaining
    // pair becomes an escaped attribute, so Seq("row" -> 3, "kind" -> "x") yields data-row="3"
    // data-kind="x".
    def dataArgs(inArgsMap:java.util.Map[Symbol, Any]) = {
      if(inArgsMap.keySet.contains('data))Html(inArgsMap('data).asInstanceOf[Seq[(String, Any)]].withFilter(
        data=>data!=null
      ).map{case(key, value) =>
        s""" data-${HtmlFormat.escape(key)}="${escapeNullsafe(value)}""""}.mkString(" ")) else Html("")
    }

    // Only checks that the key exists. Callers also require a non-null value before they wrap the
    // output in a span. The text from the Messages lookup is HTML-escaped before it goes into the title.
    def tooltipArg(inArgsMap:java.util.Map[Symbol, Any]) = {
      if(inArgsMap.keySet.contains('tooltip)) Html(s"""data-toggle="tooltip" data-placement="bottom" title="${HtmlFormat.escape(Messages(inArgsMap('tooltip).toString))}"""") else Html("")
    }

    // Each String in 'iconItems becomes an empty <i> with that class. They are concatenated in
    // order and placed inside the main icon or an item's icon span.
    def iconItems(inArgsMap:java.util.Map[Symbol, Any])={
      if(inArgsMap.keySet.contains('iconItems)) Html(inArgsMap('iconItems).asInstanceOf[Array[String]].map(i=>s"""<i class="${i}"></i>""").mkString) else Html("")
    }

    // Falls back to btn-secondary when 'class is absent or null. The same class goes on the main
    // button, the link and the split toggle.
    def buttonClass = getArg(argsMap, 'class, "btn-secondary")

    // Used only on the disabled prefix box, which is shown when 'prefix is set.
    def prefixButtonClass = getArg(argsMap, 'prefixClass, "btn-secondary")

    // The outer div gets the dropdown class and an id of <id>-dropDown-menu when items exist.
    // Without 'link the main element is a button that toggles the menu itself. With 'link it is an
    // anchor, and a separate toggle button with id <id>-dropdown (just -dropdown when 'id is
    // missing) is added beside it. 'linkInNewTab is read through toString.toBoolean, so only
    // "true" or "false" in any letter case are accepted and other text throws. A non-null 'tooltip
    // wraps the element in a span carrying the tooltip attributes.
    _display_(Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""


    """),format.raw("""<div class="btn-group bl-action-menu-button """),_display_(if(dropdownOptions!=null){_display_(Seq[Any](format.raw("""dropdown""")))}),format.raw("""" """),_display_(if(dropdownOptions!=null){_display_(Seq[Any](format.raw("""
            """),format.raw("""id=""""),_display_(getArg(argsMap, 'id)),format.raw("""-dropDown-menu"""")))}),format.raw(""">
        """),_display_(if(getArg(argsMap, 'prefix)!=null){_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="btn """),_display_(prefixButtonClass),format.raw(""" """),format.raw("""disabled disabled-menu-item">"""),_display_(Messages(getArg(argsMap, 'prefix).toString)),format.raw("""</div>
        """)))}),format.raw("""
        """),_display_(_root_.play.twirl.api.TwirlFeatureImports.defining(_display_(Seq[Any](format.raw("""
            """),format.raw("""<i class=""""),_display_(icon),format.raw(""" """),format.raw("""bl-button-icon">"""),_display_(iconItems(argsMap)),format.raw("""</i>
            """),_display_(Messages(label)),format.raw("""
            """),_display_(if(argsMap.contains('decoration) && argsMap('decoration)!=null){_display_(Seq[Any](format.raw("""
                    """),format.raw("""&nbsp;
                """),_display_(argsMap('decoration)),format.raw("""
            """)))}),format.raw("""
        """)))) { content => _display_(Seq[Any](format.raw("""
            """),_display_(if(getArg(argsMap, 'link)==null){_display_(Seq[Any](format.raw("""
                """),_display_(if(getArg(argsMap, 'tooltip)!=null){_display_(Seq[Any](format.raw("""
                    """),format.raw("""<span class="w-100 d-block" """),_display_(tooltipArg(argsMap)),format.raw(""">""")))}),format.raw("""
                """),format.raw("""<button class="btn """),_display_(buttonClass),format.raw(""" """),_display_(if(dropdownOptions!=null){_display_(Seq[Any](format.raw("""dropdown-toggle h-100""")))} else {_display_(Seq[Any](format.raw("""w-100""")))}),format.raw(""""
                    """),_display_(buildArg(argsMap, "id", 'id)),format.raw(""" """),_display_(modalArg(argsMap)),format.raw(""" """),_display_(dataArgs(argsMap)),format.raw(""" """),_display_(if(dropdownOptions!=null){_display_(Seq[Any](format.raw("""
                    """),format.raw("""data-bs-toggle="dropdown" """)))}),format.raw(""">
                """),_display_(content),format.raw("""
                """),format.raw("""</button>
                """),_display_(if(getArg(argsMap, 'tooltip)!=null){_display_(Seq[Any](format.raw("""</span>""")))}),format.raw("""
            """)))} else {_display_(Seq[Any](format.raw("""
                """),_display_(_root_.play.twirl.api.TwirlFeatureImports.defining(if(argsMap.keySet.contains('linkInNewTab))argsMap('linkInNewTab).toString.toBoolean else false) { newTabArg => _display_(Seq[Any](format.raw("""
                    """),_display_(if(getArg(argsMap, 'tooltip)!=null){_display_(Seq[Any](format.raw("""
                        """),format.raw("""<span class="w-100 d-block" """),_display_(tooltipArg(argsMap)),format.raw(""">""")))}),format.raw("""
                    """),format.raw("""<a """),_display_(buildArg(argsMap, "href", 'link)),format.raw(""" """),_display_(buildArg(argsMap, "id", 'id)),format.raw(""" """),format.raw("""class="w-100 btn """),_display_(buttonClass),format.raw(""""
                    role="button" """),_display_(dataArgs(argsMap)),format.raw(""" """),_display_(if(newTabArg){_display_(Seq[Any](format.raw("""
                        """),format.raw("""target="_blank"""")))}),format.raw(""">
                    """),_display_(content),format.raw("""
                    """),format.raw("""</a>
                    """),_display_(if(getArg(argsMap, 'tooltip)!=null){_display_(Seq[Any](format.raw("""</span>""")))}),format.raw("""
                """)))}),format.raw("""
                """),_display_(if(dropdownOptions!=null){_display_(Seq[Any](format.raw("""
                    """),format.raw("""<button type="button" class="btn """),_display_(buttonClass),format.raw(""" """),format.raw("""dropdown-toggle" data-bs-toggle="dropdown"
                    aria-haspopup="true" aria-expanded="false" id=""""),_display_(getArg(argsMap, 'id, "")),format.raw("""-dropdown"></button>
                """)))}),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
        """),_display_(if(dropdownOptions!=null){_display_(Seq[Any](format.raw("""
            """),format.raw("""<ul class="dropdown-menu bl-combo-dropdown """),_display_(if(getArg(argsMap, 'dropdownRight, false)==true){_display_(Seq[Any](format.raw("""dropdown-menu-end""")))}),format.raw("""">
            """),_display_(dropdownOptions.map{dropdownArgs =>
              // Each item Seq becomes its own map, read with the same helpers. Items with 'hidden
              // true are skipped, 'divider true gives an hr, and the rest give an li. The li takes
              // its id from 'id, while the anchor takes its id from 'linkId. The label is the
              // Messages lookup of '_label, or of the empty string when it is missing.
              _display_(Seq[Any](format.raw("""
                """),_display_(_root_.play.twirl.api.TwirlFeatureImports.defining(dropdownArgs.map{a=>a._1->a._2}.toMap) { itemArgs => _display_(Seq[Any](format.raw("""
                    """),_display_(if(getArg(itemArgs, 'hidden, false)!=true){_display_(Seq[Any](format.raw("""
                        """),_display_(if(getArg(itemArgs, 'divider, false)==true){_display_(Seq[Any](format.raw("""
                            """),format.raw("""<li><hr class="dropdown-divider"></li>
                        """)))} else {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<li """),_display_(buildArg(itemArgs, "id", 'id)),format.raw(""">
                                """),_display_(if(getArg(itemArgs, 'tooltip)!=null){_display_(Seq[Any](format.raw("""
                                    """),format.raw("""<span class="d-block" """),_display_(tooltipArg(itemArgs)),format.raw(""">""")))}),format.raw("""
                                """),format.raw("""<a class="dropdown-item """),_display_(getArg(itemArgs, 'class)),format.raw("""" """),_display_(buildArg(itemArgs, "href", 'link)),format.raw(""" """),_display_(modalArg(itemArgs)),format.raw("""
                                    """),_display_(dataArgs(itemArgs)),format.raw(""" """),_display_(buildArg(itemArgs, "id", 'linkId)),format.raw(""" """),format.raw("""role="button">
                                    """),_display_(if(getArg(itemArgs, 'icon)!=null){_display_(Seq[Any](format.raw("""
                                        """),format.raw("""<span class=""""),_display_(getArg(itemArgs, 'icon)),format.raw(""" """),format.raw("""bl-action-menu-icon">"""),_display_(iconItems(itemArgs)),format.raw("""</span>
                                    """)))}),format.raw("""
                                    """),_display_(if(getArg(itemArgs, 'image)!=null){_display_(Seq[Any](format.raw("""
                                        """),format.raw("""<img src=""""),_display_(getArg(itemArgs, 'image)),format.raw("""" class="bl-action-menu-icon" alt="Icon">
                                        """)))}),format.raw("""
                                    """),_display_(Messages(getArg(itemArgs, '_label, "").toString)),format.raw("""
                                """),format.raw("""</a>
                                """),_display_(if(getArg(itemArgs, 'tooltip)!=null){_display_(Seq[Any](format.raw("""</span>""")))}),format.raw("""
                            """),format.raw("""</li>
                        """)))}),format.raw("""
                    """)))}),format.raw("""
                """)))}),format.raw("""
            """)))}),format.raw("""
            """),format.raw("""</ul>
        """)))}),format.raw("""
    """),format.raw("""</div>
""")))
  }

  /**
   * The options as bookingview.scala passes them: 'href is the link, or the id of a modal when it is
   * text; 'childs are the dropdown items, each with 'data_text as its label, 'title as its tooltip
   * and 'disabled; an item of 'checkScript alone shows nothing.
   */
  private def alias(a: (Symbol, Any)): (Symbol, Any) = a match {
    // Order matters: a String 'href is caught here as a modal id before the next case, so a link
    // must be passed as a non-String value. ('href, "editDialog") renders
    // data-bs-target=#editDialog, while a non-String value becomes 'link and the href attribute.
    case ('href, id: String) => 'modal -> id
    case ('href, link) => 'link -> link
    case ('data_text, label) => '_label -> label
    case ('title, tooltip) => 'tooltip -> tooltip
    // Only Boolean true matches; ('disabled, false) falls through as 'disabled, a key the template
    // never reads. A true value replaces any earlier 'class, or is replaced by a 'class that comes
    // later in args.
    case ('disabled, true) => 'class -> "disabled disabled-menu-item"
    case ('checkScript, _) => 'hidden -> true
    // @unchecked because the element type is erased at runtime. Each nested item is aliased too,
    // so items use the same 'href, 'data_text and 'title names. A 'childs value that is not an
    // Array falls through unchanged, and no dropdown appears.
    case ('childs, items: Array[Seq[(Symbol, Any)]] @unchecked) => 'dropdownItems -> items.map(_.map(alias))
    // Keys the template reads directly, such as 'id, 'class, 'icon, 'data or 'prefix, pass through
    // unchanged.
    case other => other
  }

  /**
   * Template4 entry point: spreads the Array into apply's varargs and passes Messages explicitly.
   */
  def render(label: String, icon: String, args: Array[(Symbol, Any)], messages: Messages): Html =
    apply(label, icon, args: _*)(messages)

  /**
   * Curried function form of the same call, taking the three arguments first and Messages second.
   */
  def f: (String, String, Array[(Symbol, Any)]) => (Messages) => Html =
    (label, icon, args) => (messages) => apply(label, icon, args: _*)(messages)

  def ref: this.type = this
}
