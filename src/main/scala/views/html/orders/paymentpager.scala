/*
 * Renders a pagination bar, using link to turn a zero-based page index into a URL. With pageCount
 * at most 1 it renders nothing. The previous and next items become disabled, with href #, at the
 * ends. The numbered items come from Utils.navigationPages, where -1 marks a gap shown as an
 * ellipsis.
 */
package views.html.orders

import play.api.mvc.Call
import views.Utils
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template3}

/**
 * The pager through the payments of an order (page numbers start at 0); nothing for a single payment.
 */
object paymentpager extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template3[Int, Int, Int => Call, HtmlFormat.Appendable] {

  /**
   * Example: pageNumber 0 and pageCount 3. Previous is disabled and points to #, the current item
   * is labelled 1 and active, and next links to link(1).
   */
  def apply(pageNumber: Int, pageCount: Int, link: Int => Call): HtmlFormat.Appendable = {
    _display_(if (pageCount <= 1) null else _display_(Seq[Any](format.raw("<nav aria-label=\"payments\"><ul class=\"pagination bl-pagination\">"),
      format.raw("<li class=\"page-item"), format.raw(if (pageNumber <= 0) " disabled" else ""), format.raw("\"><a class=\"page-link\" href=\""),
      _display_(if (pageNumber > 0) link(pageNumber - 1).url else "#"), format.raw("\">&laquo;</a></li>"),
      _display_(for (i <- scala.jdk.CollectionConverters.ListHasAsScala(Utils.navigationPages(pageCount, pageNumber)).asScala.toSeq.map(_.intValue)) yield
        if (i == -1) format.raw("<li class=\"page-item disabled\"><a class=\"page-link\">&hellip;</a></li>")
        else _display_(Seq[Any](format.raw("<li class=\"page-item"), format.raw(if (i == pageNumber) " active" else ""), format.raw("\"><a class=\"page-link\" href=\""),
          _display_(link(i).url), format.raw("\">"), _display_(i + 1), format.raw("</a></li>")))),
      format.raw("<li class=\"page-item"), format.raw(if (pageNumber >= pageCount - 1) " disabled" else ""), format.raw("\"><a class=\"page-link\" href=\""),
      _display_(if (pageNumber < pageCount - 1) link(pageNumber + 1).url else "#"), format.raw("\">&raquo;</a></li></ul></nav>"))))
  }

  /**
   * render takes the same three arguments as apply; there are no implicits to unpack.
   */
  def render(pageNumber: Int, pageCount: Int, link: Int => Call): HtmlFormat.Appendable = apply(pageNumber, pageCount, link)

  def f: (Int, Int, Int => Call) => HtmlFormat.Appendable = (pageNumber, pageCount, link) => apply(pageNumber, pageCount, link)

  def ref: this.type = this
}
