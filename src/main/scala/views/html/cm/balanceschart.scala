/*
 * Draws balances as an inline SVG line chart. apply turns account and balance-list pairs into
 * labelled series sorted by date. chart, which balancelistchart also calls, scales every point of
 * every series into one shared 800 by 240 box and adds a dashed zero line and a coloured legend.
 * Points with a null balance are left out, and when none remain nothing is rendered.
 */
package views.html.cm

import de.garvovio.banking.database.vo.{Account, CmBalance}
import scala.jdk.CollectionConverters._
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template2}

/**
 * The course of the value balances of one or more accounts as a line chart (inline SVG, one line
 * per account, oldest day on the left).
 */
object balanceschart extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template2[Array[(Account, java.util.List[CmBalance])], play.i18n.Messages, HtmlFormat.Appendable] {

  def apply(accounts: (Account, java.util.List[CmBalance])*)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    val series = accounts.map { case (a, list) =>
      // A null list gives an empty series. Balances without a value date are dropped, and the rest
      // are sorted by time so each polyline runs left to right.
      Account.getDefaultDisplayName(a) -> (if (list == null) Seq() else list.asScala.toSeq.filter(_.getVauleDate != null).sortBy(_.getVauleDate.getTime).map(b => (b.getVauleDate: java.util.Date) -> b.getValueBalance)) }
    // No title, so the card has no header.
    chart(series, null)
  }

  def render(accounts: Array[(Account, java.util.List[CmBalance])], messages: play.i18n.Messages): HtmlFormat.Appendable = apply(accounts.toIndexedSeq: _*)(messages)

  /**
   * Series i takes colour i modulo 8, so a ninth account repeats the first colour.
   */
  private val colours = Seq("#0d6efd", "#dc3545", "#198754", "#fd7e14", "#6f42c1", "#20c997", "#d63384", "#6c757d")

  /** An SVG line chart of the series (label, points by date); shared with balancelistchart. */
  private[cm] def chart(series: Seq[(String, Seq[(java.util.Date, java.math.BigDecimal)])], title: String)(implicit messages: play.i18n.Messages): HtmlFormat.Appendable = {
    val pts = series.flatMap(_._2).filter(_._2 != null)
    if (pts.isEmpty) HtmlFormat.empty else {
      val (w, h, pad) = (800.0, 240.0, 10.0)
      val xs = pts.map(_._1.getTime.toDouble); val ys = pts.map(_._2.doubleValue)
      // The value range always includes 0, so the zero line stays inside the chart: balances from
      // 100 to 500 give y0 0 and y1 500.
      val (x0, x1, y0, y1) = (xs.min, xs.max, math.min(ys.min, 0.0), math.max(ys.max, 0.0))
      // Time maps linearly from pad to w minus pad. A single date, where x0 equals x1, puts every
      // point at the middle, 400.
      def x(t: Double) = if (x1 == x0) w / 2 else pad + (t - x0) / (x1 - x0) * (w - 2 * pad)
      // SVG y grows downward, so values are flipped. With y0 0 and y1 500, a value of 500 maps to
      // 10, 0 maps to 230 and 250 maps to 120.
      def y(v: Double) = if (y1 == y0) h / 2 else h - pad - (v - y0) / (y1 - y0) * (h - 2 * pad)
      val lines = series.zipWithIndex.map { case ((label, points), i) =>
        // Locale.ROOT keeps a dot as the decimal separator, which SVG point lists need.
        val p = points.filter(_._2 != null).map(q => "%.1f,%.1f".formatLocal(java.util.Locale.ROOT, x(q._1.getTime.toDouble), y(q._2.doubleValue))).mkString(" ")
        _display_(Seq[Any](format.raw("<polyline fill=\"none\" stroke-width=\"2\" stroke=\""), format.raw(colours(i % colours.size)), format.raw("\" points=\""), format.raw(p),
          format.raw("\"><title>"), _display_(label), format.raw("</title></polyline>"))) }
      val legend = series.zipWithIndex.map { case ((label, _), i) =>
        _display_(Seq[Any](format.raw("<span class=\"me-3\"><span style=\"color:"), format.raw(colours(i % colours.size)), format.raw("\">&#9632;</span> "), _display_(label), format.raw("</span>"))) }
      // The viewBox matches w and h; with preserveAspectRatio none the drawing stretches to the
      // card width at 240 pixels high.
      _display_(Seq[Any](format.raw("<div class=\"card mb-3 bl-chart\">"),
        _display_(if (title != null) _display_(Seq[Any](format.raw("<div class=\"card-header\">"), _display_(title), format.raw("</div>"))) else null),
        format.raw("<div class=\"card-body\"><svg class=\"w-100\" viewBox=\"0 0 800 240\" preserveAspectRatio=\"none\" style=\"height:240px\">"),
        format.raw("<line x1=\"0\" x2=\"800\" y1=\"%.1f\" y2=\"%.1f\" stroke=\"#adb5bd\" stroke-dasharray=\"4\"/>".formatLocal(java.util.Locale.ROOT, y(0), y(0))),
        _display_(lines), format.raw("</svg><div class=\"small\">"), _display_(legend), format.raw("</div></div></div>")))
    }
  }

  def f: (Array[(Account, java.util.List[CmBalance])]) => (play.i18n.Messages) => HtmlFormat.Appendable =
    (accounts) => (messages) => apply(accounts.toIndexedSeq: _*)(messages)

  def ref: this.type = this
}
