/*
 * Renders a paged, sortable table inside a card, with a page-size chooser, page navigation and
 * dialogs for column layout and custom page size. A SortingHandler supplies the page number, page
 * count, page size, total count, table id and column data. Each navigation link is built by
 * Utils.getPagingLink from the pagingUrl call plus a zero-based page and a size. The local pager
 * appears above the table and, unless horizontal scrolling is on, again below it. The table itself
 * comes from sortingtable, which receives the column definitions and content unchanged.
 */
package views.html

import java.lang._

import controllers.util.SortingHandler
import controllers.routes
import views.Utils
import play.mvc.Http.Request
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.User
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.twirl.api.Html

/**
 * Holds the table as a singleton template over HTML output. The Template13 mixin fixes the
 * thirteen flat inputs, the last two being the request and messages, that render and f accept,
 * while apply takes the same values in curried groups.
 */
object pagingsortingtable extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template13[play.mvc.Call,Int,Array[(Symbol, Any)],String,play.mvc.Call,SortingHandler,Boolean,Boolean,Boolean,Array[(Int, Seq[(Symbol, Any)])],Html,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The parameter groups are, in order: the paging target and extra arguments, the table settings,
   * the column definitions, the body, and the request and messages passed implicitly. Only the
   * pagingArgs keys 'header, '_labelprefix and '_labelsuffix are read here. currentPageSize only
   * labels the page-size dropdown; each generated link uses sorting.getPageSize() or a fixed size
   * instead. hasCheckbox, stickyTop and horizontalScrolling default to true, true and false and
   * are forwarded to sortingtable, and horizontalScrolling also suppresses the bottom pager row.
   * Here tableId only names the column-submit button and is forwarded.
   */
  def apply/*1.2*/(pagingUrl: play.mvc.Call,
      currentPageSize: Int,
      pagingArgs: (Symbol, Any)*)/*3.2*/(
      tableId: String,
      sortingUrl: play.mvc.Call,
      sorting: SortingHandler,
      hasCheckbox: Boolean = true,
      stickyTop: Boolean = true,
      horizontalScrolling: Boolean = false)/*9.4*/(columns: (Int, Seq[(Symbol, Any)])*)(content: Html)(implicit request:Request, messages:play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the nested markup into one HtmlFormat.Appendable. The format.raw fragments are written
    // verbatim, while other values go through the HTML format, so plain strings such as message
    // texts are escaped and Html values are inserted as they are. The local defs pager, user and
    // pagingArgsMap are declared first so that the body sequence below can refer to them.
    _display_ {
      // Emits nothing when the page count is one or less. Pages are zero-based: the numbers shown
      // are i + 1. The previous item is disabled and has no href on page 0, and the next item is
      // disabled and has no href on page getPageCount()-1. Utils.navigationPages yields the
      // indices to list; -1 becomes a disabled ellipsis, and the current page becomes an active
      // item without a link. For example, 5 pages, current page 0 and size 50 give a dead previous
      // arrow, an active "1" and a next arrow linked to page 1 with size 50.
      def /*59.2*/pager/*59.7*/(sorting: SortingHandler):play.twirl.api.HtmlFormat.Appendable = {
        _display_(Seq[Any](format.raw/*59.30*/("""
    """),_display_(if(sorting.getPageCount() > 1)/*60.30*/ {_display_(Seq[Any](format.raw/*60.32*/("""
        """),format.raw/*61.9*/("""<nav aria-label="page navigation" class="pull-right-not-xs">
            <ul class="pagination bl-pagination">
                <li class="page-item """),_display_(if(sorting.getPageNumber() == 0)/*63.38*/ {_display_(Seq[Any](format.raw/*63.40*/("""disabled""")))}),format.raw/*63.49*/("""">
                    <a class="page-link" aria-label="previous" """),_display_(if(sorting.getPageNumber() > 0)/*64.64*/{_display_(Seq[Any](format.raw/*64.65*/("""
                        """),format.raw/*65.25*/("""href=""""),_display_(Utils.getPagingLink(pagingUrl, sorting.getPageNumber()-1, sorting.getPageSize())),format.raw/*65.122*/(""""
                        """)))}),format.raw/*66.26*/(""">
                        <span aria-hidden="true">&laquo;</span>
                    </a>
                </li>
                """),_display_(/*70.18*/for(i <- Utils.navigationPages(sorting.getPageCount(), sorting.getPageNumber())) yield /*70.104*/{_display_(Seq[Any](format.raw/*70.105*/("""
                    """),_display_(if(i == -1)/*71.23*/ {_display_(Seq[Any](format.raw/*71.25*/("""
                        """),format.raw/*72.25*/("""<li class="page-item disabled"><a class="page-link">&hellip;</a></li>
                    """)))}/*73.23*/else/*73.28*/{_display_(Seq[Any](format.raw/*73.29*/("""
                        """),_display_(if(i == sorting.getPageNumber())/*74.27*/ {_display_(Seq[Any](format.raw/*74.29*/("""
                            """),format.raw/*75.29*/("""<li class="page-item active">
                                <a class="page-link">"""),_display_(i + 1),format.raw/*76.54*/(""" """),format.raw/*76.55*/("""<span class="sr-only">(current)</span></a>
                            </li>
                        """)))}/*78.27*/else/*78.32*/{_display_(Seq[Any](format.raw/*78.33*/("""
                            """),format.raw/*79.29*/("""<li class="page-item">
                                <a href=""""),_display_(Utils.getPagingLink(pagingUrl, i, sorting.getPageSize())),format.raw/*80.46*/(""""
                                class="page-link">
                                """),_display_(i + 1),format.raw/*82.34*/("""
                                """),format.raw/*83.33*/("""</a>
                            </li>
                        """)))}),format.raw/*85.26*/("""
                    """)))}),format.raw/*86.22*/("""
                """)))}),format.raw/*87.18*/("""
                """),format.raw/*88.17*/("""<li class="page-item """),_display_(if(sorting.getPageNumber() == sorting.getPageCount()-1)/*88.69*/{_display_(Seq[Any](format.raw/*88.70*/("""disabled""")))}),format.raw/*88.79*/("""">
                    <a class="page-link" aria-label="next"
                        """),_display_(if(sorting.getPageNumber() < sorting.getPageCount()-1)/*90.59*/{_display_(Seq[Any](format.raw/*90.60*/("""
                            """),format.raw/*91.29*/("""href=""""),_display_(Utils.getPagingLink(pagingUrl, sorting.getPageNumber()+1, sorting.getPageSize())),format.raw/*91.126*/(""""
                            """)))}),format.raw/*92.30*/(""">
                        <span aria-hidden="true">&raquo;</span>
                    </a>
                </li>
            </ul>
        </nav>
    """)))}),format.raw/*98.6*/("""
    """)))
      };
      // Looks up the User for the name stored under the request's Security.USERNAME attribute.
      // Because it is a def, the lookup runs again on every reference.
      def /*101.2*/user/*101.6*/ = {{ User.getUser(request.attrs().get(play.mvc.Security.USERNAME)) }};
      // Turns the variadic pagingArgs into a Map keyed by Symbol, so the card can test for and
      // fetch 'header, '_labelprefix and '_labelsuffix. Because it is a def, the map is rebuilt on
      // each of those lookups. The prefix and suffix values are cast to String and used as message
      // keys, so a non-String value there fails with a ClassCastException during rendering.
      // 'header is displayed as given.
      def /*104.11*/pagingArgsMap/*104.24*/ = {{
        // toMap keeps the last pair for a repeated key, so ('header -> a, 'header -> b) leaves b.
        // An empty pagingArgs gives an empty map, and the default prefix and suffix messages are
        // then used.
        pagingArgs.map(a => a._1 -> a._2).toMap
      }};
      // The body renders these parts in order. First comes a form posting to
      // routes.Application.setTableColumns with the CSRF token and a columns_modal dialog whose
      // hidden inputs carry the table id plus the current and default column order and visibility
      // strings. Next is the pagingsortingtable.js include, given a paging link for the current
      // page with size 999, the locked-column JSON and the localized column names. Then come the
      // custom page-size dialog, whose number input starts at the current size within 1 to 1000,
      // and the card. The column button appears only when TableHandler has a handler for the
      // table, and the sizes 50, 100, 200 and 500 link to the current page.
      Seq[Any](format.raw/*1.103*/("""
    """),format.raw/*103.5*/("""

    """),format.raw/*108.5*/("""

    """),format.raw/*114.5*/("""

    """),_display_(helper.form(routes.Application.setTableColumns())/*116.53*/ {_display_(Seq[Any](format.raw/*116.55*/("""
        """),_display_(helper.CSRF.formField),format.raw/*117.29*/("""
        """),_display_(modal(Messages("sorting.modal.title", sorting.getTableName(messages)), 'id -> "columns_modal", 'infoText -> Messages("sorting.modal.lead", sorting.getTableName(messages)))/*118.195*/ {_display_(Seq[Any](format.raw/*118.197*/("""

            """),format.raw/*120.13*/("""<input type="hidden" name="tableId" id="tableId" value=""""),_display_(sorting.getSorting().getTable()),format.raw/*120.101*/("""">
            <input type="hidden" name="column_order" id="column_order" value=""""),_display_(sorting.getColumnOrderString),format.raw/*121.80*/("""">
            <input type="hidden" name="column_visibility" id="column_visibility" value=""""),_display_(sorting.getColumnVisibilityString),format.raw/*122.90*/("""">
            <input type="hidden" name="default_column_order" id="default_column_order" value=""""),_display_(sorting.getDefaultColumnOrderString),format.raw/*123.97*/("""">
            <input type="hidden" name="default_column_visibility" id="default_column_visibility" value=""""),_display_(sorting.getDefaultColumnVisibilityString),format.raw/*124.101*/("""">

            <div class="col-form-label fw-bold" id="columns_used_title">"""),_display_(Messages("sorting.columns.displayed")),format.raw/*126.74*/("""</div>
            <p id="columns_used">
                """),format.raw/*127.18*/("""
            """),format.raw/*128.13*/("""</p>

            <div class="col-form-label fw-bold" id="columns_available_title">"""),_display_(Messages("sorting.columns.available")),format.raw/*130.79*/("""</div>
            <p id="columns_available">
                """),format.raw/*132.18*/("""
            """),format.raw/*133.13*/("""</p>
        """)))}/*134.10*/ {_display_(Seq[Any](format.raw/*134.12*/("""
            """),_display_(submitbutton(s"${tableId}_columns_submit", Messages("general.submit"))),format.raw/*135.97*/("""
            """),format.raw/*136.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*136.87*/("""</button>
            <button type="button" class="btn btn-secondary" id="reset_columns">"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.reset")),format.raw/*137.81*/("""</button>
        """)))}),format.raw/*138.10*/("""
    """)))}),format.raw/*139.6*/("""

    """),_display_(javascript(
        "pagingsortingtable.js", "pagingsortingtable_js",
        "paginglink" -> Utils.getPagingLink(pagingUrl, sorting.getPageNumber(), 999),
        "lockedcolumns" -> sorting.getLockedColumnsJson(sorting),
        "lockedcolumnsmessage" -> Messages("sorting.lockedcolumnmessage"),
        "localizedcolumns" -> sorting.getLocalizedColumnNamesJson(messages)
    )),format.raw/*147.6*/("""

    """),_display_(modal("paging.custom.title", 'id -> "paging_custom_size_modal")/*149.73*/ {_display_(Seq[Any](format.raw/*149.75*/("""
        """),format.raw/*150.9*/("""<label for="paging_custom_size_input">"""),_display_(Messages("paging.custom.message")),format.raw/*150.95*/("""</label>
        <input type="number" id="paging_custom_size_input" value=""""),_display_(sorting.getPageSize()),format.raw/*151.68*/("""" min="1" max="1000" class="form-control">
    """)))}/*152.7*/ {_display_(Seq[Any](format.raw/*152.9*/("""
        """),format.raw/*153.9*/("""<a class="btn btn-primary" id="paging_custom_size_submit"
        href=""""),_display_(Utils.getPagingLink(pagingUrl, sorting.getPageNumber(), sorting.getPageSize())),format.raw/*154.83*/("""" role="button">
        """),_display_(Messages("general.submit")),format.raw/*155.26*/("""
        """),format.raw/*156.9*/("""</a>
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*157.84*/("""</button>
    """)))}),format.raw/*158.6*/("""

    """),format.raw/*160.5*/("""<div class="card">
        """),_display_(if(pagingArgsMap.keySet.contains('header))/*161.40*/ {_display_(Seq[Any](format.raw/*161.42*/("""
            """),format.raw/*162.13*/("""<div class="card-header">
            """),_display_(pagingArgsMap('header)),format.raw/*163.14*/("""
            """),format.raw/*164.13*/("""</div>
        """)))}),format.raw/*165.10*/("""
    """),format.raw/*166.5*/("""<ul class="list-group">
        <li class="list-group-item">
            <div class="row">
                <div class="col">
                    <div class="dropdown """),_display_(if(sorting.getPageCount() > 1)/*170.71*/{_display_(Seq[Any](format.raw/*170.72*/("""bl-pagesize-field-not-empty""")))}),format.raw/*170.100*/("""">
                        """),_display_(if(SortingHandler.TableHandler.getHandler(sorting.getSorting().getTable()) != null)/*171.122*/ {_display_(Seq[Any](format.raw/*171.124*/("""
                            """),format.raw/*172.29*/("""<button type="button" class="bl-paging-table-button btn btn-secondary" data-bs-toggle="modal"
                            data-bs-target="#columns_modal" data-toggle="tooltip" title=""""),_display_(messages.at("sorting.button.tooltip")),format.raw/*173.104*/("""">
                                <i class="fa fa-sliders"></i>
                            </button>
                        """)))}),format.raw/*176.26*/("""
                        """),format.raw/*177.25*/("""<span class="bl-paging-table-info">
                        """),_display_(if(pagingArgsMap.keySet.contains('_labelprefix))/*178.64*/ {_display_(Seq[Any](format.raw/*178.66*/("""
                            """),_display_(Messages(pagingArgsMap('_labelprefix).asInstanceOf[String])),format.raw/*179.32*/("""
                        """)))}/*180.27*/else/*180.32*/{_display_(Seq[Any](format.raw/*180.33*/("""
                            """),_display_(Messages("general.pagingPrefix")),format.raw/*181.35*/("""
                        """)))}),format.raw/*182.26*/("""
                    """),format.raw/*183.21*/("""<a class="dropdown-toggle" data-bs-toggle="dropdown" role="button" aria-haspopup="true" aria-expanded="false">
                            &nbsp;"""),_display_(currentPageSize),format.raw/*184.37*/("""&nbsp;
                        <span class="caret"></span>
                            &nbsp;
                    </a>
                    <ul class="dropdown-menu">
                        <li><a href=""""),_display_(Utils.getPagingLink(pagingUrl, sorting.getPageNumber(), 50)),format.raw/*188.71*/("""" class="dropdown-item">50</a></li>
                        <li><a href=""""),_display_(Utils.getPagingLink(pagingUrl, sorting.getPageNumber(), 100)),format.raw/*189.71*/("""" class="dropdown-item">100</a></li>
                        <li><a href=""""),_display_(Utils.getPagingLink(pagingUrl, sorting.getPageNumber(), 200)),format.raw/*190.71*/("""" class="dropdown-item">200</a></li>
                        <li><a href=""""),_display_(Utils.getPagingLink(pagingUrl, sorting.getPageNumber(), 500)),format.raw/*191.71*/("""" class="dropdown-item">500</a></li>
                        <li>
                            <a data-bs-toggle="modal" data-bs-target="#paging_custom_size_modal" role="button"
                            class="dropdown-item">
                            """),_display_(Messages("paging.custom")),format.raw/*195.29*/("""
                            """),format.raw/*196.29*/("""</a>
                        </li>
                    </ul>
                        """),_display_(if(pagingArgsMap.keySet.contains('_labelsuffix))/*199.58*/ {_display_(Seq[Any](format.raw/*199.60*/("""
                            """),_display_(Messages(pagingArgsMap('_labelsuffix).asInstanceOf[String])),format.raw/*200.32*/("""
                        """)))}/*201.27*/else/*201.32*/{_display_(Seq[Any](format.raw/*201.33*/("""
                            """),_display_(Messages("general.pagingSuffix", sorting.getTotalCount())),format.raw/*202.35*/("""
                        """)))}),format.raw/*203.26*/("""
                        """),format.raw/*204.25*/("""</span>
                    </div>
                </div>
                <div class="col">
                """),_display_(pager(sorting)),format.raw/*208.18*/("""
                """),format.raw/*209.17*/("""</div>
            </div>
        </li>
        <li class="list-group-item">
        """),_display_(sortingtable(tableId, sortingUrl, sorting, hasCheckbox, stickyTop, horizontalScrolling)(columns: _*)(content)),format.raw/*213.113*/("""
        """),format.raw/*214.9*/("""</li>
        """),_display_(if(!horizontalScrolling)/*215.26*/ {_display_(Seq[Any](format.raw/*215.28*/("""
            """),format.raw/*216.13*/("""<li class="list-group-item">
                <div class="row">
                    <div class="col """),_display_(if(sorting.getPageCount() > 1)/*218.71*/{_display_(Seq[Any](format.raw/*218.72*/("""bl-pagesize-field-not-empty""")))}),format.raw/*218.100*/("""">
                        <a href="#">
                            <span class="fa fa-caret-up bl-button-icon"></span>
                            """),_display_(Messages("general.totop")),format.raw/*221.30*/("""
                        """),format.raw/*222.25*/("""</a>
                    </div>

                    <div class="col">
                    """),_display_(pager(sorting)),format.raw/*226.22*/("""
                    """),format.raw/*227.21*/("""</div>
                </div>
            </li>
        """)))}),format.raw/*230.10*/("""
    """),format.raw/*231.5*/("""</ul>
    </div>

"""))
    }
  }

  /**
   * Flat entry point matching the Template13 signature. It converts the pagingArgs and columns
   * arrays to indexed sequences, spreads them into apply's varargs, and passes request and
   * messages explicitly rather than implicitly. Empty arrays become empty varargs.
   */
  def render(pagingUrl:play.mvc.Call,currentPageSize:Int,pagingArgs:Array[(Symbol, Any)],tableId:String,sortingUrl:play.mvc.Call,sorting:SortingHandler,hasCheckbox:Boolean,stickyTop:Boolean,horizontalScrolling:Boolean,columns:Array[(Int, Seq[(Symbol, Any)])],content:Html,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(pagingUrl,currentPageSize,pagingArgs.toIndexedSeq: _*)(tableId,sortingUrl,sorting,hasCheckbox,stickyTop,horizontalScrolling)(columns.toIndexedSeq: _*)(content)(request,messages)

  /**
   * Makes the same call as render, but curried into five function stages that mirror apply's
   * parameter groups, so callers can supply the groups one at a time. Nothing is rendered until
   * the last stage receives the request and messages.
   */
  def f:((play.mvc.Call,Int,Array[(Symbol, Any)]) => (String,play.mvc.Call,SortingHandler,Boolean,Boolean,Boolean) => (Array[(Int, Seq[(Symbol, Any)])]) => (Html) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (pagingUrl,currentPageSize,pagingArgs) => (tableId,sortingUrl,sorting,hasCheckbox,stickyTop,horizontalScrolling) => (columns) => (content) => (request,messages) => apply(pagingUrl,currentPageSize,pagingArgs.toIndexedSeq: _*)(tableId,sortingUrl,sorting,hasCheckbox,stickyTop,horizontalScrolling)(columns.toIndexedSeq: _*)(content)(request,messages)

  /**
   * Returns this object itself, typed as its own singleton type, so callers get a typed reference
   * to the template.
   */
  def ref: this.type = this

}
