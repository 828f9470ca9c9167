/*
 * Renders a booking's purpose as HTML for the DTI link view. Collective bookings get a link whose
 * address comes from CmUtils.getDTILink, with an info icon and the purpose text inside it. Other
 * bookings get the purpose text alone. The overview flag chooses getPurposeOverview over
 * getPurpose in both cases. render and f both call apply.
 */
package views.html.cm

import de.garvovio.banking.database.vo.CmBooking
import models.cm.CmUtils
import play.twirl.api.HtmlFormat

object bookingDtiLink extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[CmBooking,Boolean,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * For example, a non-collective booking with overview set to true yields only the
   * getPurposeOverview text, surrounded by whitespace.
   */
  def apply/*1.2*/(booking: CmBooking, overview: Boolean):HtmlFormat.Appendable = {
    _display_ {

      {Seq[Any](format.raw("""
"""),_display_(if (booking.isCollective) {
        // Collective branch: the icon and the chosen text sit inside the anchor, so the whole
        // element is clickable.
        _display_(Seq[Any](format.raw/*3.11*/("""
    """),format.raw/*4.5*/("""<a href=""""),_display_(CmUtils.getDTILink(booking)),format.raw/*4.56*/("""">
        <span class="fa fa-circle-info" aria-hidden="true"></span>&nbsp;
    """),_display_(/*6.6*/if(overview)/*6.18*/ {_display_(Seq[Any](format.raw/*6.20*/("""
        """),_display_(booking.getPurposeOverview()),format.raw/*7.10*/("""
    """)))}/*8.7*/else/*8.12*/ {_display_(Seq[Any](format.raw/*8.14*/("""
        """),_display_(booking.getPurpose()),format.raw/*9.10*/("""
    """)))}),format.raw/*10.6*/("""
    """),format.raw/*11.5*/("""</a>
""")))}/*12.3*/else/*12.8*/{_display_(Seq[Any](format.raw/*12.9*/("""
    """),_display_(/*13.6*/if(overview)/*13.18*/ {_display_(Seq[Any](format.raw/*13.20*/("""
        """),_display_(booking.getPurposeOverview()),format.raw/*14.10*/("""
    """)))}/*15.7*/else/*15.12*/ {_display_(Seq[Any](format.raw/*15.14*/("""
        """),_display_(booking.getPurpose()),format.raw/*16.10*/("""
    """)))}),format.raw/*17.2*/("""
""")))}))
      }
    }
  }

  def render(booking:CmBooking,overview:Boolean): play.twirl.api.HtmlFormat.Appendable = apply(booking,overview)

  /**
   * Gives apply as a function value that other code can pass around.
   */
  def f:((CmBooking,Boolean) => play.twirl.api.HtmlFormat.Appendable) = (booking,overview) => apply(booking,overview)

  def ref: this.type = this

}
