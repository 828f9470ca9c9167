package views.html.cm

import controllers.util.SortingHandler
import controllers.CheckedState
import de.garvovio.banking.database.vo._
import models.{BookingFilterForm, CmDateRangeForm, CmFolderIdForm, DeleteForm}
import models.cm.BookingExportForm
import play.data.Form
import views.cm.BookingView

/**
 * Template20 counts twenty inputs: the eighteen view values plus the request and messages, which
 * apply takes in a separate second parameter list.
 */
object bookingview extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template20[BookingView,Account,Integer,CmStatement,CmPage,Integer,Integer,java.util.List[CmBooking],SortingHandler,Form[BookingFilterForm],CmBookingFilter,Form[CmDateRangeForm],Form[CmFolderIdForm],Form[DeleteForm],Form[BookingExportForm],String,CheckedState,Integer,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * All twenty arguments arrive in one flat list and are forwarded in the same order, so any
   * change to apply's parameter order must be mirrored here and in f.
   */
  def render(view:BookingView,account:Account,year:Integer,statement:CmStatement,cmPage:CmPage,folderId:Integer,bookingId:Integer,bookings:java.util.List[CmBooking],sorting:SortingHandler,bookingFilterForm:Form[BookingFilterForm],filter:CmBookingFilter,dateRangeForm:Form[CmDateRangeForm],moveToFolderForm:Form[CmFolderIdForm],deleteForm:Form[DeleteForm],exportForm:Form[BookingExportForm],selectedIds:String,checkedState:CheckedState,numberOfStatements:Integer,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(view,account,year,statement,cmPage,folderId,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState,numberOfStatements)(request,messages)

  /**
   * The curried form lets callers bind the eighteen view values first and supply the request and
   * messages later.
   */
  def f:((BookingView,Account,Integer,CmStatement,CmPage,Integer,Integer,java.util.List[CmBooking],SortingHandler,Form[BookingFilterForm],CmBookingFilter,Form[CmDateRangeForm],Form[CmFolderIdForm],Form[DeleteForm],Form[BookingExportForm],String,CheckedState,Integer) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (view,account,year,statement,cmPage,folderId,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState,numberOfStatements) => (request,messages) => apply(view,account,year,statement,cmPage,folderId,bookingId,bookings,sorting,bookingFilterForm,filter,dateRangeForm,moveToFolderForm,deleteForm,exportForm,selectedIds,checkedState,numberOfStatements)(request,messages)

  /**
   * Returns this object with its singleton type.
   */
  def ref: this.type = this

}
