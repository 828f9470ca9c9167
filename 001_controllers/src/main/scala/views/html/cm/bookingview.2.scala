package views.html.cm

import java.lang.Integer

import controllers.util.SortingHandler
import controllers.{CheckedState, Conversions, routes}
import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo._
import de.garvovio.banking.preferences.CmPreferenceConstants
import models.cm.CmUtils.{statementLabel, stmtDeleteLabel, stmtDetailsTitle}
import models.cm.BookingExportForm
import models.{BookingFilterForm, CmDateRangeForm, CmFolderIdForm, DeleteForm}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.api.i18n.{Messages => Msg}
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.{Html, HtmlFormat}
import play.twirl.api.TwirlFeatureImports.defining
import views.Utils

/**
 * Twirl template with twenty parameters that renders the bookings view; the helpers below render
 * its parts.
 */
object bookingview extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.Html,play.twirl.api.Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template20[views.cm.BookingView,Account,Integer,CmStatement,CmPage,Integer,Integer,java.util.List[CmBooking],SortingHandler,Form[BookingFilterForm],CmBookingFilter,Form[CmDateRangeForm],Form[CmFolderIdForm],Form[DeleteForm],Form[BookingExportForm],String,CheckedState,Integer,Request,Messages,play.twirl.api.Html] {

  // Details panel of a statement or page, with its delete, print and export actions
  def anonfunApply1(statement: CmStatement, messages: Messages, cmPage: CmPage, request: Request, account: Account,
                    year: Integer, exportForm: Form[BookingExportForm], stmt: CmStatement): Html = {
    // Nothing is rendered when stmt is null. Each label below is chosen in the same order: page
    // first, then statement, then advice, then a generic label built from statementLabel.
    _display_(Seq[Any](format.raw("""
            """), _display_(if (stmt != null) {_display_(Seq[Any](format.raw("""
                """), format.raw("""<div class="accordion mb-3" id="statement-details-panel-accordion">
                    <div class="accordion-item">
                        <h2 class="accordion-header" id="statement-details-panel-header">
                            <button class="accordion-button collapsed bl-flex-column" type="button" data-bs-toggle="collapse"
                            data-bs-target="#statement-details-panel-collapse" aria-expanded="true">
                            """), _display_(Html(s"<div><b>${HtmlFormat.escape(arccordionHeader1(stmt, messages, cmPage))}</b></div><div>${stmtDetailsTitle(stmt, statement == null, messages)}</div>")), format.raw("""
                            """), format.raw("""</button>
                        </h2>
                        <div id="statement-details-panel-collapse" class="accordion-collapse collapse"
                        aria-labelledby="statement-details-panel-header" data-bs-parent="#statement-details-panel-accordion">
                            <div class="accordion-body bl-accordion-body-table-very-large">
                                """), _display_(bookingviewstatmenttablesmall(stmt, cmPage, usePositiveDebits1(request))(request, messages)), format.raw("""
                                """), _display_(bookingviewstatmenttablelarge(stmt, cmPage, usePositiveDebits1(request))(request, messages)), format.raw("""
                                """), _display_(bookingviewstatmenttableverylarge(stmt, cmPage, usePositiveDebits1(request))(request, messages)), format.raw("""
                            """), format.raw("""</div>
                        </div>
                    </div>
                </div>

                <div class="bl-under-accordion" >
                    """), _display_(if (allowDeleteStatements1(request) && !CmStatement.Type.LOGICAL_PAYMENT_FILE.equals(stmt.getType)) {_display_(Seq[Any](format.raw("""
                        """), format.raw("""<button id="delete_details_button" type="button" class="btn btn-danger" data-bs-toggle="modal"
                        data-bs-target="#delete-stmt-modal">
                            <span class="fa fa-remove bl-button-icon" aria-hidden="true"></span>
                            """), _display_(if (cmPage != null) {_display_(Seq[Any](format.raw("""
                                """), _display_(Msg("bookings.stmtdetails.deletepage")(messages)), format.raw("""
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """), _display_(if (stmt.isStatement) {_display_(Seq[Any](format.raw("""
                                    """), _display_(Msg("bookings.stmtdetails.deletestmt.stmt")(messages)), format.raw("""
                                """)))} else {_display_(Seq[Any](format.raw("""
                                    """), _display_(if (stmt.isAdvice) {_display_(Seq[Any](format.raw("""
                                        """), _display_(Msg("bookings.stmtdetails.deletestmt.advice")(messages)), format.raw("""
                                    """)))} else {_display_(Seq[Any](format.raw("""
                                        """), _display_(Msg("balancelists.groups.delete", statementLabel(stmt, messages))(messages)), format.raw("""
                                    """)))}), format.raw("""
                                """)))}), format.raw("""
                            """)))}), format.raw("""
                        """), format.raw("""</button>
                    """)))} else null), format.raw("""
                    """), format.raw("""<a id="print_details_button" """), _display_(if (cmPage != null) {_display_(Seq[Any](format.raw("""
                        """), format.raw("""href=""""), _display_(routes.Bookings.printPage(account.getId, year, stmt.getId, cmPage.getId)), format.raw(""""
                    """)))} else {_display_(Seq[Any](format.raw("""
                        """), format.raw("""href=""""), _display_(routes.Bookings.printStatement(account.getId, year, stmt.getId)), format.raw(""""
                    """)))}), format.raw("""
                    """), format.raw("""class="btn btn-secondary" role="button">
                        <span class="fa fa-print bl-button-icon" aria-hidden="true"></span>
                        """), _display_(if (cmPage != null) {_display_(Seq[Any](format.raw("""
                            """), _display_(Msg("bookings.stmtdetails.printpage")(messages)), format.raw("""
                        """)))} else {_display_(Seq[Any](format.raw("""
                            """), _display_(if (stmt.isStatement) {_display_(Seq[Any](format.raw("""
                                """), _display_(Msg("bookings.stmtdetails.printstmt.stmt")(messages)), format.raw("""
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """), _display_(if (stmt.isAdvice) {_display_(Seq[Any](format.raw("""
                                    """), _display_(Msg("bookings.stmtdetails.printstmt.advice")(messages)), format.raw("""
                                """)))} else {_display_(Seq[Any](format.raw("""
                                    """), _display_(Msg("bookings.stmtdetails.printstmt", statementLabel(stmt, messages))(messages)), format.raw("""
                                """)))}), format.raw("""
                            """)))}), format.raw("""
                        """)))}), format.raw("""
                    """), format.raw("""</a>
                    """), _display_(if (!CmStatement.Type.LOGICAL_PAYMENT_FILE.equals(stmt.getType)) {_display_(Seq[Any](format.raw("""
                        """), format.raw("""<button id="export_details_button" type="button" class="btn btn-secondary" data-bs-target="#export_single_modal"
                        data-bs-toggle="modal">
                            <span class="fa fa-download bl-button-icon" aria-hidden="true"></span>
                            """), _display_(if (cmPage != null) {_display_(Seq[Any](format.raw("""
                                """), _display_(Msg("bookings.stmtdetails.exportpage")(messages)), format.raw("""
                            """)))} else {_display_(Seq[Any](format.raw("""
                                """), _display_(if (stmt.isStatement) {_display_(Seq[Any](format.raw("""
                                    """), _display_(Msg("bookings.stmtdetails.exportstmt.stmt")(messages)), format.raw("""
                                """)))} else {_display_(Seq[Any](format.raw("""
                                    """), _display_(if (stmt.isAdvice) {_display_(Seq[Any](format.raw("""
                                        """), _display_(Msg("bookings.stmtdetails.exportstmt.advice")(messages)), format.raw("""
                                    """)))} else {_display_(Seq[Any](format.raw("""
                                        """), _display_(Msg("bookings.stmtdetails.exportstmt", statementLabel(stmt, messages))(messages)), format.raw("""
                                    """)))}), format.raw("""
                                """)))}), format.raw("""
                            """)))}), format.raw("""
                        """), format.raw("""</button>
                    """)))} else null), format.raw("""
                """), format.raw("""</div>

                """), _display_(if (allowDeleteStatements1(request)) {_display_(Seq[Any](format.raw("""
                    """), _display_(defining(if (cmPage != null) {
                      // Both branches build the same three keys, and the modal below casts 'title
                      // and 'label to String, so those two values must stay Strings. The map step
                      // returns each pair unchanged, and toMap then gives a Map[Symbol, Any] keyed
                      // by 'title, 'label and 'link.
                      List('title -> "bookings.stmtdetails.deletepage",
                        'label -> "bookings.stmtdetails.deletepage.label",
                        'link -> routes.Bookings.deletePage(account.getId, year, stmt.getId, cmPage.getId)
                      ).map(a => a._1 -> a._2).toMap
                    } else {
                      // In this branch the title is already localized text, while the page branch
                      // passes a message key. The label in both branches is looked up again with
                      // Msg below.
                      List('title -> Msg("balancelists.groups.delete", statementLabel(stmt, messages))(messages),
                        'label -> stmtDeleteLabel(stmt, messages),
                        'link -> routes.Bookings.deleteStatement(account.getId, year, stmt.getId)
                      ).map(a => a._1 -> a._2).toMap
                    }) { modalArgs => _display_(Seq[Any](format.raw("""
                        """), _display_(views.html.modal(modalArgs('title).asInstanceOf[String], 'id -> "delete-stmt-modal")(_display_(Seq[Any](format.raw("""
                            """), _display_(Msg(modalArgs('label).asInstanceOf[String])(messages)), format.raw("""
                        """))))(_display_(Seq[Any](format.raw("""
                            """), format.raw("""<a href=""""), _display_(modalArgs('link)), format.raw("""" class="btn btn-danger" role="button">
                                <span class="fa fa-remove bl-button-icon" aria-hidden="true"></span>"""), _display_(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.delete")), format.raw("""
                            """), format.raw("""</a>
                            <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                            """), _display_(Msg("general.abort")(messages)), format.raw("""
                            """), format.raw("""</button>
                        """))))(Msg.implicitMessagesProviderToMessages(messages))), format.raw("""
                    """)))}), format.raw("""
                """)))} else null), format.raw("""
                """), _display_(views.html.helper.form(routes.CmAccountOverview.exportStatements(), 'id -> "export-single-form") {_display_(Seq[Any](format.raw("""
                    """), _display_(views.html.helper.CSRF.formField(javaRequestHeader2ScalaRequestHeader(request))), format.raw("""
                    """), _display_(views.html.modal(messages.at("bookings.stmtdetails.exportstmt.stmt"), 'id -> "export_single_modal")(_display_(Seq[Any](format.raw("""
                        """), _display_(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.conversion")), format.raw("""
                        """), _display_(views.html.forms.select(exportForm("exportConverter"),
                           Conversions.conversionOptions(messages, user1(request), true, true),
                           'id -> "singleExportConverter", '_label -> ""
                        )(implicitFieldConstructor1, messages)), format.raw("""
                        """), format.raw("""<input type="hidden" id="singleExportID" name="exportIds" value=""""), _display_(stmt.getId), format.raw("""">
                        <input type="hidden" id="accountId" name="accountId" value=""""), _display_(account.getId), format.raw("""">
                        """), _display_(if (cmPage != null) {_display_(Seq[Any](format.raw("""
                            """), format.raw("""<input type="hidden" id="cmPageId" name="cmPageId" value=""""), _display_(cmPage.getId), format.raw("""">
                        """)))} else null), format.raw("""
                    """))))(_display_(Seq[Any](format.raw("""
                        """), _display_(views.html.submitbutton("cm_export_submit",
                          BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.export"),
                          'icon -> "fa-download"
                        )(request, messages)), format.raw("""
                        """), format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
                        """), _display_(Msg("general.abort")(messages)), format.raw("""
                        """), format.raw("""</button>
                    """))))(Msg.implicitMessagesProviderToMessages(messages))), format.raw("""
                """)))}), format.raw("""
            """)))} else null), format.raw("""
        """)))
  }

  /**
   * Reads the preference on every call. The details panel calls it once for each of its three
   * statement tables.
   */
  private def usePositiveDebits1(implicit request: Request): Boolean = {
    preferences1(request).getBoolean(CmPreferenceConstants.CONVERSION_USE_POSITIVE_DEBITS)
  }

  /**
   * Builds plain text, which the caller HTML-escapes as a whole. For a statement with display
   * number 12, shown with a page whose number is 3, the result is "<account label>: <name> —
   * <statement number label>: 12/3 — <date label>: <date>". When the statement is neither a
   * statement nor an advice, only the account part is returned.
   */
  private def arccordionHeader1(stmt: CmStatement, messages:Messages, cmPage: CmPage): String = {
    var sb = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.account") + ": " + Account.getCmDisplayName(stmt.getAccount)
    if (stmt.isStatement || stmt.isAdvice) {
      sb += " — "
      if (stmt.isStatement) {
        sb += BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.statementNumber")
      }
      else if (stmt.isAdvice) {
        sb += BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.adviceNumber")
      }
      // Reached only for statements and advices, so the number is never appended for other types.
      sb += ": " + stmt.getStatementNumberToDisplay
      // A given page takes precedence. Without one, the statement's own page number is shown only
      // if the statement has no pages and the number is set.
      if (cmPage != null) {
        sb += "/" + cmPage.getPageNumber
      }
      else if (!stmt.isHasPages && stmt.getPageNumber != null) {
        sb += "/" + stmt.getPageNumber.toString
      }
      // Advices get a number but no date.
      if (stmt.isStatement) {
        sb += " — "
        sb += BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.statementDate")
        // toString turns the rendered date into text, and the caller escapes it together with the
        // rest of the header.
        sb += ": " + views.html.date(stmt.getCreationDate, messages).toString
      }
    }
    sb
  }

  // Date range input of the print dialog
  def anonfunApply7(dateRangeForm: Form[CmDateRangeForm], messages: Messages, request: Request, id: String, name: String,
                    value: Option[String], params: Map[Symbol, Any]): Html = {
    // Identical to the export-run variant except for the wrapper id. The fromDate and toDate
    // fields come from the same date-range form.
    _display_(Seq[Any](format.raw("""
                    """), format.raw("""<div class="input-group" id="daterange-printDaterange">
                        """), _display_(views.html.forms.datepickerfield(dateRangeForm("fromDate", messages.lang()), null, null, true)(implicitFieldConstructor1, messages, request)), format.raw("""
                    """), format.raw("""<span class="input-group-text">"""), _display_(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.to")), format.raw("""</span>
                        """), _display_(views.html.forms.datepickerfield(dateRangeForm("toDate", messages.lang()), null, null, true)(implicitFieldConstructor1, messages, request)), format.raw("""
                    """), format.raw("""</div>
                """)))
  }

  // Conversion selection with a link to create a new conversion
  def anonfunApply13(messages: Messages, request: Request, id: String, name: String, value: Option[String],
                     params: Map[Symbol, Any]): Html = {
    // An option is marked selected when its key equals the current value. With no value the
    // comparison uses "", so only an option with an empty key can match.
    _display_(Seq[Any](format.raw("""
                """), format.raw("""<div class="input-group">
                    <select id=""""), _display_(id), format.raw("""" name=""""), _display_(name), format.raw("""" class="form-control form-select">
                    """), _display_(for ((k, v) <- Conversions.bookingConversionOptions(messages, user1(request), false, true)) yield {_display_(Seq[Any](format.raw("""
                        """), format.raw("""<option value=""""), _display_(k), format.raw("""" """), _display_(if (value.getOrElse("").equals(k)) {_display_(Seq[Any](format.raw("""
                            """), format.raw("""selected=""""")))} else null), format.raw(""">"""), _display_(v), format.raw("""</option>
                    """)))}), format.raw("""
                    """), format.raw("""</select>
                    <a href=""""), _display_(routes.Conversions.newConversion()), format.raw("""" role="button" class="btn btn-secondary">
                    """), _display_(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.new")), format.raw("""
                    """), format.raw("""</a>
                </div>
            """)))
  }

  // Date range input of the export run dialog
  def anonfunApply19(dateRangeForm: Form[CmDateRangeForm], messages: Messages, request: Request, id: String, name: String,
                     value: Option[String], params: Map[Symbol, Any]): Html = {
    _display_(Seq[Any](format.raw("""
                """), format.raw("""<div class="input-group" id="daterange-runexportsDaterange">
                    """), _display_(views.html.forms.datepickerfield(dateRangeForm("fromDate", messages.lang()), null, null, true)(implicitFieldConstructor1, messages, request)), format.raw("""
                """), format.raw("""<span class="input-group-text">"""), _display_(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.to")), format.raw("""</span>
                    """), _display_(views.html.forms.datepickerfield(dateRangeForm("toDate", messages.lang()), null, null, true)(implicitFieldConstructor1, messages, request)), format.raw("""
                """), format.raw("""</div>
            """)))
  }

  /**
   * Returns the pair unchanged.
   */
  def anonfunApply22(a: (Symbol, Any)): (Symbol, Any) = a._1 -> a._2

  def anonfunApply23(a: (Symbol, Any)): (Symbol, Any) = a._1 -> a._2

  // Paging and sorting table of the bookings, one row per booking
  def anonfunApply24(bookings: java.util.List[CmBooking], sorting: SortingHandler, messages: Messages, account: Account,
                     checkedState: CheckedState, request: Request, tableArgs: Map[Symbol, Any]): Html = {
    // tableArgs must hold 'pagingCall and 'sortCall as Call. A missing key throws
    // NoSuchElementException, and a value of another type throws ClassCastException.
    val pagingCall = tableArgs('pagingCall).asInstanceOf[play.api.mvc.Call]
    // Counts only the rows on this page. The total shown in the suffix comes from
    // sorting.getTotalCount.
    val rowCount = bookings.size
    val prefixPair = 'prefixKey -> "general.pagingPrefix"
    val suffixPair = 'prefixText -> Msg("bookings.pagingSuffix", sorting.getTotalCount)(messages)
    val sortCall = tableArgs('sortCall).asInstanceOf[play.api.mvc.Call]
    // The leading number is the column id. The row cells below use the same ids, and each header's
    // position in the pagingsortingtable call must match the position of its cell in the row. The
    // account column can be chosen only when a single account is given, and in that case its cells
    // start hidden.
    val columnAccount = 8 -> List('label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.account"),
      'columnSelector -> (account != null)
    )
    val columnBooking = 6 -> List('label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.booking"),
      'specificClasses -> false
    )
    val columnValue = 1 -> List('label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.value"),
      'specificClasses -> false
    )
    val columnAccountOwner = 7 -> List('label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountOwner"))
    val columnCounterParty = 2 -> List('label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.counterParty"))
    val columnAccountNumber = 0 -> List('label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountNumberIban"))
    val columnPurpose = 3 -> List('label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.purpose"))
    val columnAmount = 4 -> List('label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.amount"),
      'specificClasses -> "text-right"
    )
    val columnFurtherInfo = 9 -> List('label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.furtherInformation"))
    // The balance column is selectable, and its cells are hidden, exactly when the sorting is not
    // the standard one. It also starts hidden.
    val columnBalance = 5 -> List('label -> BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.currentBalance"),
      'specificClasses -> "text-right",
      'columnSelector -> !isStandardSorting1(sorting),
      'isInitiallyHidden -> true
    )
    // Row numbers come from zipWithIndex and so start at 0 on every page. Each class string is
    // built by plain concatenation, which is why newClass1 returns its class with a leading space.
    // For a new advice booking the date cell gets "advice bl-table-cell-new". A new booking with a
    // positive amount gets "text-right " + amountColor + " bl-table-cell-new".
    val bodyHtml = _display_(Seq[Any](format.raw("""
            """), _display_(for ((b, i) <- bookings.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
                """), _display_(defining(newClass1(checkedState.isNewBooking(b))(request)) { isNewBookingClass => _display_(Seq[Any](format.raw("""
                    """), _display_(views.html.sortingtablerow("bookingsTable", b.getId, null, true, false, false, List('role -> "button", 'rownumber -> i.toString), sorting,
                      8 -> List('_label -> views.html.bankiconandaccount(b.getAccount, true), 'class -> isNewBookingClass, '_hidden -> (account != null)),
                      6 -> List('_label -> views.html.date(b.getBookingDate, messages), 'class -> (adviceClass1(b) + isNewBookingClass), 'tooltip -> adviceTooltip1(b, messages)),
                      1 -> List('_label -> views.html.date(b.getValueDate, messages), 'class -> isNewBookingClass),
                      7 -> List('_label -> b.getAccount.getAccountHolder, 'class -> isNewBookingClass),
                      2 -> List('_label -> b.getCounterOrLocalParty, 'class -> isNewBookingClass),
                      0 -> List('_label -> b.getCounterPartyAccountNumber, 'class -> isNewBookingClass),
                      3 -> List('_label -> bookingDtiLink(b, !fullPurpose1(request)), 'class -> isNewBookingClass),
                      4 -> List('_label -> views.html.amount(b.getAmount, b.getCurrencyCode, messages), 'class -> ("text-right "+ Utils.amountColor(b.getAmount) + isNewBookingClass)),
                      9 -> List('_label -> b.getAdditionalInformation, 'class -> isNewBookingClass),
                      5 -> List('_label -> views.html.amount(b.getBalance, b.getCurrencyCode, messages), 'class -> ("text-right "+ Utils.amountColor(b.getBalance) + isNewBookingClass), '_hidden -> !isStandardSorting1(sorting))
                    )), format.raw("""
                """)))}), format.raw("""
            """)))}), format.raw("""
        """)))

    // The column order in this call sets the header order (8, 6, 1, 7, 2, 0, 3, 4, 9, 5). The
    // cells in sortingtablerow are passed in the same order.
    _display_(Seq[Any](format.raw("""
        """), _display_(views.html.pagingsortingtable(pagingCall, rowCount)(
          prefixPair, suffixPair
        )("bookingsTable", sortCall, sorting)(
          columnAccount, columnBooking, columnValue, columnAccountOwner, columnCounterParty, columnAccountNumber,
          columnPurpose, columnAmount, columnFurtherInfo, columnBalance
        )(bodyHtml)(request, messages)), format.raw("""
    """)))
  }

  /**
   * Unboxing isNew throws on null, but only when highlighting is enabled, because &&
   * short-circuits. The leading space lets the result be appended directly to other class strings.
   */
  private def newClass1(isNew: java.lang.Boolean)(implicit request: Request): String = {
    if (highlightNewBookings1(request) && isNew) " bl-table-cell-new" else ""
  }

  /**
   * The purpose link receives the negation of this value, so it is shortened when the preference
   * is off.
   */
  private def fullPurpose1(implicit request:Request): Boolean = {
    preferences1(request).getBoolean(CmPreferenceConstants.DISPLAY_FULL_PURPOSE)
  }

  /**
   * Every booking must have a statement, or this call throws NullPointerException. The empty
   * string adds no class for non-advice bookings.
   */
  private def adviceClass1(booking: CmBooking): String = {
    if (booking.getStatement.isAdvice) "advice" else ""
  }

  /**
   * Returns an empty tooltip for non-advice bookings, matching adviceClass1.
   */
  private def adviceTooltip1(booking: CmBooking, messages: Messages): String = {
    if (booking.getStatement.isAdvice) Msg("bookings.advice.tooltip")(messages) else ""
  }
}
