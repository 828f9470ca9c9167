/*
 * Renders bank statements, statement pages, advices and DTI files, optionally with their bookings,
 * into a single A4 PDF built from BLTable grids. The constructor reads all layout switches from a
 * preference store and opens the output file. print then runs in one of two modes:
 * statement-driven output (accounts queried in batches, explicit statements, explicit pages) or a
 * bookings-only mode keyed by statement. Each statement gets a four-column header table,
 * optionally followed by a bookings table whose details cell is a nested two-column table.
 * Per-currency totals collect in totalAmountMap across calls, and close appends the grand total
 * before closing the document, so close must follow every print call.
 */
package de.garvovio.banking.mt940;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.GeneralMessages;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.core.GeneralTexts;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmCharge;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.SclDirectory;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.CMAccount;
import de.garvovio.banking.mt940.api.EclipseFreeHelper;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.format.sepa.SEPAPurposeCode;
import de.garvovio.format.swift.mt940.CMUtil;
import de.garvovio.iban.IbanUtil;
import de.garvovio.pdf.Alignment;
import de.garvovio.pdf.BLBorder;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.BLFont;
import de.garvovio.pdf.BLTable;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.Currency;
import de.garvovio.util.PaymentUtils;
import de.garvovio.util.StringUtils;

import io.ebean.PagedList;
import io.ebean.Query;

import java.awt.Color;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * One instance writes one output file. It carries mutable state between calls (the started flag,
 * the table count, row shading and the running totals), so close is the only place the accumulated
 * grand total reaches the document.
 */
@SuppressWarnings("restriction")
public class CmPrinter implements Closeable {

	/**
	 * Batch size for statement queries in print. Each account is fetched 100 statements at a time
	 * until the paged list reports no next page, so the loop holds one batch at a time.
	 */
	private static final int PAGING_SIZE_STATEMENTS = 100;
	
	/**
	 * Used as the background of every other booking row when alternating background is enabled.
	 * GREY below fills header tables.
	 */
	private static final Color PALE_GREY = new Color(235, 235, 235);
	private static final Color GREY = new Color(200, 200, 200);

	/**
	 * Labels are written in BF and values in F throughout the tables built here.
	 */
	public static final BLFont F = BLFont.FONT_NORMAL;
	public static final BLFont BF = BLFont.FONT_BOLD;
	
	private final BLDocument document;
	/**
	 * Decides whether a bookings table follows each statement header, and whether printHeader
	 * shades that header grey.
	 */
	private final boolean printBookings;
	private final boolean insertSeparatorLineBetweenStatements;
	private final boolean newPageForSheet;
	private final boolean printPageInformations;
	/**
	 * When set and bookings are printed, the header table is nested as the first row of the
	 * bookings table and marked as a repeating header row, instead of being added to the document
	 * on its own.
	 */
	private final boolean repeatHeaderBoxOnNewPage;
	private final boolean printAllBookingDetails;
	private final boolean printSingleBookings;
	/**
	 * Only read in bookings-only mode and in addBooking. It gives each booking its own header,
	 * table and page, and turns off row shading.
	 */
	private final boolean printOneBookingPerPage;
	private final boolean enrichDti;
	/**
	 * Taken from the constructor argument, or from the PRINT_TOTAL_AMOUNT preference when that
	 * argument is null.
	 */
	private final boolean printGrandTotalAmount;
	private final boolean printTotalAmount;
	private final boolean printAdditionalStatementInfo;
	/**
	 * When set, debit sums are shown as absolute values, e.g. -250.00 prints as 250.00.
	 */
	private final boolean conversionUsePositiveDebits;
	private final boolean printAlternatingBackground;
	private final boolean printAccountOwner;
	private final CmBooking.BookingSorting bookingSorting;
	private final Locale locale;
	/**
	 * Running per-currency totals for the grand total written by close. LinkedHashMap keeps
	 * currencies in first-seen order, so the grand total lines follow the order in which
	 * currencies appeared. Filled only by MyQueryConsumer.addTotalsToPrinter; bookings-only mode
	 * keeps its own local map.
	 */
	private final Map<Currency, AmountAndCountCollector> totalAmountMap = new LinkedHashMap<Currency, AmountAndCountCollector>();

	/**
	 * Stays false until the first statement or page is finished. Later ones get a page break,
	 * separator or blank line before them, and print throws if it is still false at the end.
	 */
	private boolean hasPrintedFirstStatement = false;
	/**
	 * Counts header tables made by printHeader; close uses it to decide whether a grand total is
	 * added. getBookingHeaderTable does not increment it.
	 */
	private int numberOfTables = 0;
	/**
	 * Toggled for each booking row and reset to false with every new header table, so each
	 * bookings table starts with an unshaded row.
	 */
	private boolean alternatingBackgroundPosition = false;
	
	private final DateFormat sdf;
	private final DateFormat dateTimeFormat;
	

	/**
	 * Uses the localized "account statement" text as the document title.
	 */
	public CmPrinter(File dest, DatabasePreferenceStore store, boolean printBookings, Boolean printGrandTotalAmount, boolean withLogo, Locale locale)
			throws IOException, PDFException {
		this(dest, BankingApiMessages.getString(locale, "GeneralMessages.accountStatement"), store, printBookings, printGrandTotalAmount, withLogo, locale);
	}

	public CmPrinter(File dest, String title, DatabasePreferenceStore store, boolean printBookings, Boolean printGrandTotalAmount, boolean withLogo, Locale locale)
			throws IOException, PDFException {
		this(dest, title, store, printBookings, printGrandTotalAmount, withLogo, locale, false);
	}

	/**
	 * Reads every preference once, so later changes to the store do not affect this instance. A
	 * null printGrandTotalAmount means the stored preference decides.
	 */
	public CmPrinter(File dest, String title, DatabasePreferenceStore store, boolean printBookings, Boolean printGrandTotalAmount, boolean withLogo, Locale locale, boolean withAdditionalFooter)
			throws IOException, PDFException {
		this.locale = locale;
		this.sdf = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		this.dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		this.printBookings = printBookings;
		insertSeparatorLineBetweenStatements = store.getBoolean(CmPreferenceConstants.INSERT_SEPARATOR_BETWEEN_STATEMENTS);
		newPageForSheet = store.getBoolean(CmPreferenceConstants.NEW_PAGE_ON_PRINT);
		printPageInformations = store.getBoolean(CmPreferenceConstants.PRINT_PAGE_INFORMATIONS);
		repeatHeaderBoxOnNewPage = store.getBoolean(CmPreferenceConstants.REPEAT_STATEMENT_INFORMATIONS);
		printAllBookingDetails = store.getBoolean(CmPreferenceConstants.PRINT_ALL_BOOKING_DETAILS);
		printSingleBookings = store.getBoolean(CmPreferenceConstants.PRINT_SINGLE_BOOKINGS);
		printOneBookingPerPage = store.getBoolean(CmPreferenceConstants.PRINT_ONE_BOOKING_PER_PAGE);
		enrichDti = store.getBoolean(CmPreferenceConstants.ENRICH_DTI_INFORMATIONS);
		if (printGrandTotalAmount == null) {
			this.printGrandTotalAmount = store.getBoolean(CmPreferenceConstants.PRINT_TOTAL_AMOUNT);
		}
		else {
			this.printGrandTotalAmount = printGrandTotalAmount.booleanValue();
		}
		printTotalAmount = store.getBoolean(CmPreferenceConstants.PRINT_TOTAL_AMOUNT_PER_STATEMENT);
		printAdditionalStatementInfo = store.getBoolean(CmPreferenceConstants.PRINT_ADDITIONAL_STATEMENT_INFO);
		conversionUsePositiveDebits = store.getBoolean(CmPreferenceConstants.CONVERSION_USE_POSITIVE_DEBITS);
		// Enum.valueOf throws if the stored string does not name a BookingSorting constant.
		bookingSorting = CmBooking.BookingSorting.valueOf(store.getString(CmPreferenceConstants.PRINT_BOOKING_SORTING));
		printAlternatingBackground = store.getBoolean(CmPreferenceConstants.PRINT_ALTERNATING_BACKGROUND);
		printAccountOwner = store.getBoolean(CmPreferenceConstants.PRINT_ACCOUNT_OWNER);
		
		// The stream is opened before the document. If document creation fails, the stream is
		// closed and the same exception is rethrown, so no open file handle remains. On success
		// the stream is not kept in a field; only the document created from it refers to it.
		FileOutputStream fout = new FileOutputStream(dest);
		try {
			document = Util.createBLDocument(fout, BLDocument.PageLayout.A4, title, withLogo, locale, withAdditionalFooter);
		}
		catch (Throwable e) {
			fout.close();
			throw e;
		}
	}

	/**
	 * Null collections count as empty. If all four are empty, the bookings map drives a
	 * bookings-only printout and must then be non-null. Otherwise that map is ignored and output
	 * follows in this order: DTI files per account, statements per account, the explicit
	 * statements, then the explicit pages. Statements are sorted within each batch, not across
	 * batches. Bookings-only mode returns before the final check, so it never throws for an empty
	 * result.
	 */
	public void print(Collection<Account> accounts, Collection<Account> dtiAccounts, Collection<CmStatement> statements, Collection<CmPage> pages, Map<CmStatement, Collection<CmBooking>> bookings,
			Date printPeriodStartDate, Date printPeriodEndDate) throws IOException, PDFException {
		int countAccounts = (accounts == null)? 0 : accounts.size();
		int countDtiAccounts = (dtiAccounts == null)? 0 : dtiAccounts.size();
		int countStatements = (statements == null)? 0 : statements.size();
		int countPages = (pages == null)? 0 : pages.size();
		if (countAccounts <= 0 && countDtiAccounts <= 0 && countStatements <= 0 && countPages <= 0) {
			// only bookings
			printBookings(bookings, printPeriodStartDate, printPeriodEndDate);
			return;
		}
		
		if (countDtiAccounts > 0) {
			for (Account a : dtiAccounts) {
				// The post-increment makes the first query ask for page 0. Fetching continues
				// while the paged list reports another page.
				int page = 0;
				PagedList<CmStatement> paging;
				do {
					paging = CmStatement.findDtiFiles(a, page++, PAGING_SIZE_STATEMENTS, false, printPeriodStartDate, printPeriodEndDate);
					printStatements(paging.getList());
				} while (paging.hasNext());
			}
		}
		if (countAccounts > 0) {
			for (Account a : accounts) {
				int page = 0;
				PagedList<CmStatement> paging;
				do {
					paging = CmStatement.findStatements(a, page++, PAGING_SIZE_STATEMENTS, false, printPeriodStartDate, printPeriodEndDate);
					printStatements(paging.getList());
				} while (paging.hasNext());
			}
		}
		// Statements passed in directly are sorted together as one group.
		if (countStatements > 0) {
			printStatements(statements);
		}
		if (countPages > 0) {
			printPages(pages);
		}
		// Raised, for example, when the given accounts have no statements in the print period and
		// nothing else was passed.
		if (hasPrintedFirstStatement == false) {
			throw new IOException("The document has no pages.");
		}
	}

	/**
	 * Header widths 17/33/17/33 percent give two label/value pairs per row. The grey fill is
	 * applied only when a bookings table follows. Incrementing numberOfTables and resetting the
	 * shading here ties both to the start of a new statement block.
	 */
	private BLTable<?> printHeader(Account a) throws PDFException {
		BLTable<?> t = PDFCreator.getInstance().createTable(4);
		t.setWidth(100);
		t.setWidths(new int[] { 17, 33, 17, 33 } );
		if (printBookings) {
			t.setBackgroundColor(GREY);
		}
		t.setBorder(BLBorder.NO_BORDER);
		t.setUseDescender(true);
		addGeneralHeaderLine(t, a, locale, printAccountOwner);
		numberOfTables++;
		alternatingBackgroundPosition = false;
		return t;
	}

	/**
	 * Static so that getValueBalanceHeaderTable can use it without a printer instance. A centered,
	 * full-width bold row with the default display name is added only when it differs from the CM
	 * display name, followed by the holder row if that option is on and the holder is non-empty.
	 * Colspan and alignment are table defaults that apply to later cells, so they are restored to
	 * 1 and left after each spanning row.
	 */
	private static void addGeneralHeaderLine(BLTable<?> t, Account a, Locale locale, boolean printAccountOwner) throws PDFException {
		String name = Account.getDefaultDisplayName(a);
		if (!name.equals(Account.getCmDisplayName(a))) {
			t.setDefaultColspan(4);
			t.setHorizontalAlignment(Alignment.ALIGN_CENTER);
			t.addCell(name, BF);
			t.setDefaultColspan(1);
			t.setHorizontalAlignment(Alignment.ALIGN_LEFT);
		}
		if (printAccountOwner && (a.getAccountHolder() != null) && (!a.getAccountHolder().isEmpty())) {
			t.setDefaultColspan(4);
			t.setHorizontalAlignment(Alignment.ALIGN_CENTER);
			t.addCell(a.getAccountHolder(), BF);
			t.setDefaultColspan(1);
			t.setHorizontalAlignment(Alignment.ALIGN_LEFT);
		}
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.account"), BF);
		t.addCell(Account.getCmDisplayName(a), F);
		String bankName = a.getBank().getDisplayName();
		if (bankName != null && bankName.length() > 0) {
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.bank"), BF);
			t.addCell(bankName, F);
		}
		else {
			// Two empty cells keep the row at four cells when there is no bank name, so later rows
			// stay aligned.
			t.addCell("");
			t.addCell("");
		}
	}

	/**
	 * Always adds exactly four cells. A null date gives an empty value cell, and a null or empty
	 * number gives an empty label/value pair.
	 */
	private void addStatementHeaderLine(BLTable<?> t, Date date, String number) throws PDFException {
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.statementDate"), BF);
		if (date != null) {
			t.addCell(sdf.format(date), F);
		}
		else {
			t.addCell("");
		}
		if (number != null && number.length() > 0) {
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.statementNumber"), BF);
			t.addCell(number, F);
		}
		else {
			t.addCell("");
			t.addCell("");
		}
	}

	/**
	 * The number is cut at its first hyphen only when the hyphen is not at position 0: "12-3"
	 * becomes "12", while "-3" stays whole because indexOf returns 0. The date is formatted
	 * unconditionally, so it must be non-null.
	 */
	private void addAdviceHeaderLine(BLTable<?> t, java.util.Date date, String number) throws PDFException {
		t.addCell(Messages.getString(locale, "PrintAction.adviceDate"), BF);
		t.addCell(dateTimeFormat.format(date), F);
		if (number != null) {
			int sepPos = number.indexOf("-");
			if (sepPos > 0) {
				number = number.substring(0, sepPos);
			}
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.adviceNumber"), BF);
			t.addCell(number, F);
		}
		else {
			t.addCell("");
			t.addCell("");
		}
	}

	/**
	 * The statements are copied before sorting, so the caller's collection keeps its order. The
	 * flag is set after each statement, so only the first one is printed without leading spacing.
	 */
	private void printStatements(Collection<CmStatement> statements) throws PDFException {
		ArrayList<CmStatement> sorted = new ArrayList<CmStatement>(statements);
		sorted.sort(STATEMENT_COMPARATOR);
		for (CmStatement statement : sorted) {
			printStatement(statement);
			hasPrintedFirstStatement = true;
		}
	}

	/**
	 * Spacing before every statement after the first is chosen in this order of precedence: a new
	 * page, then a separator line (a one-column table with an empty cell and a bottom border of
	 * width 2), then a blank line.
	 */
	private void printStatement(CmStatement accountStatement) throws PDFException {
		if (hasPrintedFirstStatement) {
			if (newPageForSheet) {
				document.newPage();
			}
			else if (insertSeparatorLineBetweenStatements) {
				BLTable<?> t = PDFCreator.getInstance().createTable(1);
				t.setBorderWidth(2);
				t.setBorder(BLBorder.BOTTOM);
				t.setWidth(100);
				t.addCell("");
				document.add(t);
				document.addNewLine();
			}
			else {
				document.addNewLine();
			}
		}
		// Advices, and all statements when page information is printed, are rendered page by page
		// with their stored pages. A statement with no pages falls through to statement-level
		// output.
		if (accountStatement.isAdvice() || printPageInformations) {
			List<CmPage> pages = CmPage.findByStatement(accountStatement, false);
			int countPages = pages.size();
			if (countPages > 0) {
				for (CmPage page : pages) {
					printPage(page);
				}
				return;
			}
		}
		BLTable<?> t = printHeader(accountStatement.getAccount());
		if (accountStatement.isDtiFile()) {
			addDtiData(t, accountStatement);
		}
		else {
			addStatementData(t, accountStatement);
		}
		Query<CmBooking> bookings = null;
		if (printBookings) {
			bookings = CmBooking.findByStatement(accountStatement, bookingSorting, printPageInformations);
		}
		// The header is added here unless it will be nested inside the bookings table, which
		// happens when both repeating headers and bookings are on.
		if (repeatHeaderBoxOnNewPage == false || printBookings == false) {
			// we need to print the statement header
			document.addTable(t);
		}
		if (printBookings) {
			// Passing null when headers do not repeat makes getBookingTable add only the column
			// heading row.
			addBookings(repeatHeaderBoxOnNewPage? t : null, bookings);
		}
	}

	/**
	 * Marks the document as started after each page, so only the first explicit page is printed
	 * without leading spacing.
	 */
	private void printPages(Collection<CmPage> pages) throws PDFException {
		for (CmPage page : pages) {
			printPage(page);
			hasPrintedFirstStatement = true;
		}
	}

	/**
	 * Unlike printStatement, only a page break or a blank line is possible here; there is no
	 * separator-line option. The header shows page-level figures through the CmPage overload of
	 * addStatementData.
	 */
	private void printPage(CmPage page) throws PDFException {
		if (hasPrintedFirstStatement) {
			if (newPageForSheet) {
				document.newPage();
			}
			else {
				document.addNewLine();
			}
		}
		BLTable<?> t = printHeader(page.getStatement().getAccount());
		addStatementData(t, page);
		Query<CmBooking> bookings = null;
		if (printBookings) {
			bookings = CmBooking.findByPage(page, bookingSorting);
		}
		if (repeatHeaderBoxOnNewPage == false || printBookings == false) {
			// we need to print the statement header
			document.addTable(t);
		}
		if (printBookings) {
			addBookings(repeatHeaderBoxOnNewPage? t : null, bookings);
		}
		// A page of a statement marks the document as started only when page information is
		// printed. Otherwise the next page of that statement gets no break or blank line before
		// it, and printStatements marks the document once the statement is done. Pages given on
		// their own are marked by printPages.
		if (printPageInformations) {
			hasPrintedFirstStatement = true;
		}
	}

	/**
	 * Consumer passed to Query.findEach. Because accept cannot throw the checked PDFException, a
	 * failure is stored and addBookings rethrows it after iteration. Totals for one statement are
	 * kept in a separate map and merged into the printer's map only once the table has been added.
	 */
	private static class MyQueryConsumer implements Consumer<CmBooking> {

		boolean hasBookings = false;
		final Map<Currency, AmountAndCountCollector> totalAmountMap = new HashMap<Currency, AmountAndCountCollector>();
		final BLTable<?> t;
		final CmPrinter printer;
		PDFException exception;

		public MyQueryConsumer(BLTable<?> t, CmPrinter printer) {
			this.t = t;
			this.printer = printer;
		}

		@Override
		public void accept(CmBooking booking) {
			// Set before the skip check, so a statement whose rows are all skipped still counts as
			// having bookings.
			hasBookings = true;
			CmBooking parent = booking.getParentBooking();
			// A child booking whose parent is in the same statement is skipped. Its parent's row,
			// or that parent's expansion, already accounts for it.
			if (parent != null) {
				if (parent.getStatement().equals(booking.getStatement())) {
					// skip this single bookings
					return;
				}
			}
			Currency currency = booking.getCurrency();
			AmountAndCountCollector amountAndCount;
			if (totalAmountMap.containsKey(currency)) {
				amountAndCount = totalAmountMap.get(currency);
			}
			else {
				amountAndCount = new AmountAndCountCollector();
				totalAmountMap.put(currency, amountAndCount);
			}
			boolean hasPrintedSingleBookings = false;
			// A collective booking is expanded into its single bookings, looked up under the
			// preferred child statement type when any child types exist. If any are found, they
			// are printed and counted instead of the collective row. For example, a collective
			// 300.00 with three children of 100.00 gives three rows, count 3 and amount 300.00.
			// Otherwise the collective booking itself is printed.
			if (printer.printSingleBookings) {
				// print single bookings
				if (booking.isCollective()) {
					List<CmStatement.Type> statementTypes = CmBooking.findChildStatementTypes(booking);
					List<CmBooking> singleBookings;
					if (statementTypes.size() > 0) {
						CmStatement.Type statementType = CmBooking.getPreferredChildStatementType(statementTypes, booking);
						singleBookings = CmBooking.findSingleBookings(booking, true, statementType);
					}
					else {
						// no statement types for child bookings
						singleBookings = CmBooking.findSingleBookings(booking, true);
					}
					if (singleBookings != null && singleBookings.size() > 0) {
						hasPrintedSingleBookings = true;
						for (CmBooking singleBooking : singleBookings) {
							try {
								printer.addBooking(t, singleBooking);
							}
							catch (PDFException e) {
								// Iteration continues after a failure; each new failure overwrites
								// the stored one, so the last one is rethrown.
								exception = e;
							}
							amountAndCount.addAmount(singleBooking.getAmount());
							amountAndCount.incrementCount();
						}
					}
				}
			}
			if (hasPrintedSingleBookings == false) {
				try {
					printer.addBooking(t, booking);
				}
				catch (PDFException e) {
					exception = e;
				}
				amountAndCount.addAmount(booking.getAmount());
				amountAndCount.incrementCount();
			}
		}

		/**
		 * For a currency the printer has not seen yet, the consumer's own collector object is
		 * stored; otherwise amount and count are added. Example: printer EUR with 2 bookings and
		 * 50.00, plus consumer EUR with 3 bookings and 20.00, gives EUR with 5 bookings and 70.00.
		 */
		private void addTotalsToPrinter() {
			for (Map.Entry<Currency, AmountAndCountCollector> e : totalAmountMap.entrySet()) {
				AmountAndCountCollector existing = printer.totalAmountMap.get(e.getKey());
				if (existing == null) {
					printer.totalAmountMap.put(e.getKey(), e.getValue());
				}
				else {
					existing.addAmount(e.getValue().getAmount());
					existing.addCount(e.getValue().getCount());
				}
			}
		}

	}

	/**
	 * The given table is the header to nest, or null. It is replaced by the new bookings table
	 * before the query runs.
	 */
	@SuppressWarnings("cast")
	private void addBookings(BLTable<?> t, Query<CmBooking> bookings) throws PDFException {
		t = getBookingTable(t);
		MyQueryConsumer consumer = new MyQueryConsumer(t, this);
		bookings.findEach(consumer);
		// Checked only after findEach has finished, so rows added before the failure remain in the
		// unfinished table, which is then not added.
		if (consumer.exception != null) {
			throw consumer.exception;
		}
		
		t.setDefaultColspan(4);
		// Each currency line uses forcePrint false, so a currency with a single booking gets no
		// total line.
		if (printTotalAmount) {
			for (Currency currency : consumer.totalAmountMap.keySet()) {
				AmountAndCountCollector amountAndCount = consumer.totalAmountMap.get(currency);
				printTotalAmountToTable(t, amountAndCount.getCount(), amountAndCount.getAmount(), currency, false);
			}
		}
		// Without any bookings, no rows are marked to repeat as page headers.
		if (consumer.hasBookings == false) {
			t.setHeaderRows(0);
		}
		document.add(t);
		
		// Merged only after the table has been added, so a PDF failure while adding leaves the
		// printer's totals unchanged.
		consumer.addTotalsToPrinter();
	}

	/**
	 * Advices show their creation timestamp and credit/debit counts. Other statements show the
	 * closing date, balances and sums, plus the additional information as a full-width row when
	 * that option is on and the text is present.
	 */
	private void addStatementData(BLTable<?> table, CmStatement s) throws PDFException {
		if (s.isAdvice()) {
			addAdviceHeaderLine(table, s.getCreationDate(), getTotalNumber(s));
			printCumulativeInfos(table, s);
		}
		else {
			addStatementHeaderLine(table, s.getClosingDate(), getTotalNumber(s));
			addStatementData(table, s.getCurrency(), s.getOpeningBalance(), s.getClosingBalance(), s.getSumCredit(), s.getSumDebit());
			if (printAdditionalStatementInfo) {
				if (s.getAdditionalInformation() != null) {
					addAdditionalInformation(table, s.getAdditionalInformation());
				}
			}
		}
	}

	/**
	 * The page number is appended only for statements without separate pages. Example: number 7
	 * with page "2" gives "7/2"; a null number with page "2" gives "/2"; an empty page number
	 * leaves "7".
	 */
	private String getTotalNumber(CmStatement s) {
		String totalNumber = checkNull(s.getStatementNumberToDisplay());
		if (s.isHasPages() == false) {
			String pageNumber = checkNull(s.getPageNumber());
			if (pageNumber.length() > 0) {
				totalNumber = totalNumber + "/" + pageNumber;
			}
		}
		return totalNumber;
	}

	/**
	 * The page's own number is always appended when non-empty. Example: statement 7, page "3"
	 * gives "7/3".
	 */
	private void addStatementData(BLTable<?> t, CmPage page) throws PDFException {
		CmStatement statement = page.getStatement();
		String totalNumber = checkNull(statement.getStatementNumberToDisplay());
		String pageNumber = checkNull(page.getPageNumber());
		if (pageNumber.length() > 0) {
			totalNumber = totalNumber + "/" + pageNumber;
		}
		if (statement.isAdvice()) {
			addAdviceHeaderLine(t, page.getCreationDate(), totalNumber);
			printCumulativeInfos(t, page);
		}
		else {
			addStatementHeaderLine(t, page.getClosingDate(), totalNumber);
			addStatementData(t, page.getCurrency(), page.getOpeningBalance(), page.getClosingBalance(), page.getSumCredit(), page.getSumDebit());
		}
	}

	/**
	 * Produces two rows: opening balance beside credit sum, then closing balance beside debit sum.
	 * A null balance leaves an empty label/value pair, while the sums are always labelled and
	 * passed to formatAmount as they are.
	 */
	private void addStatementData(BLTable<?> t, Currency currency, BigDecimal openingBalance, BigDecimal balance, BigDecimal sumCredit,
			BigDecimal sumDebit) throws PDFException {
		if (openingBalance != null) {
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.openingBalance"), BF);
			t.addCell(PaymentUtils.formatAmount(openingBalance, currency, locale), F);
		}
		else {
			t.addCell("");
			t.addCell("");
		}
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.sumCredits"), BF);
		t.addCell(PaymentUtils.formatAmount(sumCredit, currency, locale), F);
		if (balance != null) {
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.balance"), BF);
			t.addCell(PaymentUtils.formatAmount(balance, currency, locale), F);
		}
		else {
			t.addCell("");
			t.addCell("");
		}
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.sumDebits"), BF);
		if (sumDebit != null && conversionUsePositiveDebits) {
			sumDebit = sumDebit.abs();
		}
		t.addCell(PaymentUtils.formatAmount(sumDebit, currency, locale), F);
	}

	/**
	 * The text spans all four columns, and the default colspan is restored so later cells fill one
	 * column each.
	 */
	private void addAdditionalInformation(BLTable<?> t, String additionalInformation) throws PDFException {
		t.setDefaultColspan(4);
		t.addCell(additionalInformation);
		t.setDefaultColspan(1);
	}

	/**
	 * CAMT054 files show counts and sums split into credits and debits. Every other DTI type shows
	 * one row with the booking count and the total sum.
	 */
	private void addDtiData(BLTable<?> t, CmStatement statement) throws PDFException {
		addDtiHeaderLine(t, statement);
		if (CmStatement.Type.CAMT054.equals(statement.getType())) {
			printCumulativeInfos(t, statement);
		}
		else {
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.countBookings"), BF);
			t.addCell(String.valueOf(statement.getCountBookings()), F);
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.sumBookings"), BF);
			t.addCell(PaymentUtils.formatAmount(statement.getTotalSum(), statement.getCurrency(), locale), F);
		}
	}

	/**
	 * Adds nothing at all when the display text is null. With enrichment on and a matching account
	 * statement found, the title cell spans two columns and a second two-column cell names that
	 * statement; otherwise the title spans all four. The title reads as display text, the
	 * localized "from" word, and the creation date.
	 */
	private void addDtiHeaderLine(BLTable<?> t, CmStatement statement) throws PDFException {
		String statementInfo = EclipseFreeHelper.getDisplayText(statement, locale);
		if (statementInfo != null) {
			CmStatement accountStatement = null;
			if (enrichDti) {
				accountStatement = CmStatement.findAccountStatementForDtiFile(statement);
			}
			// fourColums also guarantees that accountStatement is non-null whenever the enrichment
			// branch below is taken.
			boolean fourColums = enrichDti == false || accountStatement == null;
			t.setDefaultColspan(fourColums? 4 : 2);
			StringBuilder sb = new StringBuilder();
			sb.append(statementInfo);
			sb.append(" ");
			sb.append(Messages.getString(locale, "AccountStatement.from"));
			sb.append(" ");
			sb.append(sdf.format(statement.getCreationDate()));
			t.addCell(sb.toString(), BF);
			if (fourColums == false) {
				// Choices, in order: number with closing date, number with creation timestamp,
				// closing date alone, creation timestamp alone. If none applies, an empty cell
				// fills the second half of the row.
				Date date = accountStatement.getClosingDate();
				Integer statementNumber = accountStatement.getStatementNumberToDisplay();
				if (statementNumber != null) {
					// add account statement number (and date)
					if (date != null) {
						t.addCell(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.statementNumberAndDate"),
								statementNumber.toString(), sdf.format(date)), BF);
					}
					else {
						Timestamp creationTime = accountStatement.getCreationDate();
						if (creationTime != null) {
							t.addCell(MessageFormat.format(BankingApiMessages.getString(locale, "GeneralMessages.adviceNumberAndDate"),
									statementNumber.toString(), dateTimeFormat.format(creationTime)), BF);
						}
						else {
							// should not happen
							t.addCell("");
						}
					}
				}
				else if (date != null) {
					// add account statement date only
					t.addCell(MessageFormat.format(BankingApiMessages.getString(locale, "AccountOverviewLabelProvider.statementFromDate"),
							sdf.format(date)), BF);
				}
				else {
					Timestamp creationTime = accountStatement.getCreationDate();
					if (creationTime != null) {
						t.addCell(MessageFormat.format(BankingApiMessages.getString(locale, "AccountOverviewLabelProvider.adviceFromDate"),
								dateTimeFormat.format(creationTime)), BF);
					}
					else {
						// should not happen
						t.addCell("");
					}
				}
			}
			// The filename row pairs a one-column label with a three-column value, so the
			// four-column grid stays complete.
			t.setDefaultColspan(1);
			if (statement.getOriginalFilename() != null && statement.getOriginalFilename().length() > 0) {
				t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.file"), BF);
				t.setDefaultColspan(3);
				t.addCell(statement.getOriginalFilename(), F);
				t.setDefaultColspan(1);
			}
		}
	}

	/**
	 * Derives header figures from the bookings themselves for a time-period printout and adds
	 * nothing for an empty collection. After sorting, the opening balance is the first booking's
	 * balance minus its amount, e.g. balance 1000.00 with amount -200.00 gives 1200.00. The
	 * closing balance is the last booking's balance. Sums are split by sign, with zero amounts
	 * counted as credits; every booking needs a non-null amount here.
	 */
	private void addBookingBalancesHeaderLine(BLTable<?> table, CmStatement s, Collection<CmBooking> bookingsForStatement) throws PDFException {
		if (bookingsForStatement.isEmpty()) {
			return;
		}
		ArrayList<CmBooking> bookingsSorted = new ArrayList<CmBooking>(bookingsForStatement);
		bookingsSorted.sort(BOOKING_COMPARATOR);
		CmBooking firstBooking = bookingsSorted.get(0);
		BigDecimal openingBalance = null;
		if (firstBooking.getBalance() != null && firstBooking.getAmount() != null) {
			openingBalance = firstBooking.getBalance().subtract(firstBooking.getAmount());
		}
		BigDecimal closingBalance = null;
		CmBooking lastBooking = bookingsSorted.get(bookingsSorted.size() - 1);
		if (lastBooking.getBalance() != null) {
			closingBalance = lastBooking.getBalance();
		}
		BigDecimal sumCredit = BigDecimal.ZERO;
		BigDecimal sumDebit = BigDecimal.ZERO;
		for (CmBooking booking : bookingsSorted) {
			BigDecimal amount = booking.getAmount();
			if (amount.signum() < 0) {
				sumDebit = sumDebit.add(amount);
			}
			else {
				sumCredit = sumCredit.add(amount);
			}
		}
		addStatementData(table, s.getCurrency(), openingBalance, closingBalance, sumCredit, sumDebit);
	}

	/**
	 * Each row pairs a count with its sum. The sum pair is left empty when the count is 0, so the
	 * row keeps four cells. Debit sums are made positive when that option is on.
	 */
	private void printCumulativeInfos(BLTable<?> t, CmStatement accountStatement) throws PDFException {
		Currency currency = accountStatement.getCurrency();
		int countCredits = accountStatement.getCountCredit();
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.stmt.countCredits"), BF);
		t.addCell(String.valueOf(countCredits), F);
		if (countCredits > 0) {
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.sumCredits"), BF);
			t.addCell(PaymentUtils.formatAmount(accountStatement.getSumCredit(), currency, locale), F);
		}
		else {
			t.addCell("");
			t.addCell("");
		}
		int countDebits = accountStatement.getCountDebit();
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.stmt.countDebits"), BF);
		t.addCell(String.valueOf(countDebits), F);
		if (countDebits > 0) {
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.sumDebits"), BF);
			BigDecimal sumDebits = accountStatement.getSumDebit();
			if (sumDebits != null && conversionUsePositiveDebits) {
				sumDebits = sumDebits.abs();
			}
			t.addCell(PaymentUtils.formatAmount(sumDebits, currency, locale), F);
		}
		else {
			t.addCell("");
			t.addCell("");
		}
	}

	/**
	 * Same layout as the statement overload, filled from the page's own counts and sums.
	 */
	private void printCumulativeInfos(BLTable<?> t, CmPage page) throws PDFException {
		Currency currency = page.getCurrency();
		int countCredits = page.getCountCredit();
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.stmt.countCredits"), BF);
		t.addCell(String.valueOf(countCredits), F);
		if (countCredits > 0) {
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.sumCredits"), BF);
			t.addCell(PaymentUtils.formatAmount(page.getSumCredit(), currency, locale), F);
		}
		else {
			t.addCell("");
			t.addCell("");
		}
		int countDebits = page.getCountDebit();
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.stmt.countDebits"), BF);
		t.addCell(String.valueOf(countDebits), F);
		if (countDebits > 0) {
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.sumDebits"), BF);
			BigDecimal sumDebits = page.getSumDebit();
			if (sumDebits != null && conversionUsePositiveDebits) {
				sumDebits = sumDebits.abs();
			}
			t.addCell(PaymentUtils.formatAmount(sumDebits, currency, locale), F);
		}
		else {
			t.addCell("");
			t.addCell("");
		}
	}

	/**
	 * Bookings-only mode. Statements are sorted, and each gets a header and bookings table with
	 * totals per currency for that statement, plus a running total kept in a local map. The
	 * totalAmountMap field is not filled here, so this mode prints its own grand total at the end
	 * rather than relying on close.
	 */
	private void printBookings(Map<CmStatement, Collection<CmBooking>> bookings, Date printPeriodStartDate, Date printPeriodEndDate) throws PDFException {
		BLTable<?> t = null;
		Map<Currency, AmountAndCountCollector> totalAmountMap = new HashMap<Currency, AmountAndCountCollector>();
		boolean printTimePeriod = printPeriodStartDate != null && printPeriodEndDate != null;
		List<CmStatement> statementsSorted = new ArrayList<CmStatement>(bookings.keySet());
		statementsSorted.sort(STATEMENT_COMPARATOR);
		int statementIndex = 0;
		int countStatements = statementsSorted.size();
		for (CmStatement statement : statementsSorted) {
			statementIndex++;
			Collection<CmBooking> bookingsForStatement = bookings.get(statement);
			// In the normal case one header and table are built per statement. In
			// one-booking-per-page mode they are built inside the booking loop instead.
			if (printOneBookingPerPage == false) {
				BLTable<?> h = getBookingHeaderTable(statement, bookingsForStatement, printTimePeriod);
				if (repeatHeaderBoxOnNewPage == false) {
					document.addTable(h);
				}
				t = getBookingTable(h);
			}
			Map<Currency, AmountAndCountCollector> statementAmountMap = new HashMap<Currency, AmountAndCountCollector>();
			for (CmBooking booking : bookingsForStatement) {
				Currency currency = booking.getCurrency();
				AmountAndCountCollector amountAndCount;
				if (statementAmountMap.containsKey(currency)) {
					amountAndCount = statementAmountMap.get(currency);
				}
				else {
					amountAndCount = new AmountAndCountCollector();
					statementAmountMap.put(currency, amountAndCount);
				}
				amountAndCount.addAmount(booking.getAmount());
				amountAndCount.incrementCount();

				if (totalAmountMap.containsKey(currency)) {
					amountAndCount = totalAmountMap.get(currency);
				}
				else {
					amountAndCount = new AmountAndCountCollector();
					totalAmountMap.put(currency, amountAndCount);
				}
				amountAndCount.addAmount(booking.getAmount());
				amountAndCount.incrementCount();
				
				// Each booking gets its own header, table and page break. No per-statement totals
				// or blank lines are added in this mode.
				if (printOneBookingPerPage) {
					BLTable<?> h = getBookingHeaderTable(statement, bookingsForStatement, printTimePeriod);
					if (repeatHeaderBoxOnNewPage == false) {
						document.addTable(h);
					}
					t = getBookingTable(h);
					addBooking(t, booking);
					document.addTable(t);
					document.newPage();
				}
				else {
					addBooking(t, booking);
				}
			}
			if (t != null && printOneBookingPerPage == false) {
				// Per-statement totals appear only for more than one booking. They are forced, so
				// every currency line prints, even for a currency that has only one booking.
				if (printTotalAmount && bookings.get(statement).size() > 1) {
					t.setDefaultColspan(4);
					for (Currency curr : statementAmountMap.keySet()) {
						AmountAndCountCollector amountAndCount = statementAmountMap.get(curr);
						printTotalAmountToTable(t, amountAndCount.getCount(), amountAndCount.getAmount(), curr, true);
					}
				}
				document.addTable(t);
				// The blank line separates statements but is left out after the last one.
				if (statementIndex < countStatements) {
					document.addNewLine();
				}
			}
		}
		// The grand total is added only when more than one statement was printed. t is non-null
		// once any statement has produced a table.
		if (printGrandTotalAmount && printOneBookingPerPage == false && t != null && bookings.size() > 1) {
			document.addTable(createGrandTotalAmountTable(totalAmountMap));
		}
	}

	/**
	 * The amount uses the default-locale number format with the currency's fraction digits, e.g.
	 * EUR 300 formats as 300.00 with two decimals. The line is written only when forcePrint is set
	 * or the count is above 1. Right alignment is set before the check and stays in effect on the
	 * table afterwards.
	 */
	private void printTotalAmountToTable(BLTable<?> t, int count, BigDecimal sum, Currency currency, boolean forcePrint) throws PDFException {
		t.setHorizontalAlignment(Alignment.ALIGN_RIGHT);
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(currency.getDefaultFractionDigits());
		nf.setMaximumFractionDigits(currency.getDefaultFractionDigits());
		if (forcePrint || count > 1) {
			t.addCell(MessageFormat.format(Messages.getString(locale, "PrintAction.totalAmountInfo"), Integer.valueOf(count), currency.getCurrencyCode(),
					nf.format(sum.doubleValue())), BF);
		}
	}

	/**
	 * Always grey, since bookings always follow in this mode. The header line depends on the
	 * statement kind: DTI file, advice, or ordinary statement. Balances derived from the bookings
	 * are added only when a print period was given.
	 */
	private BLTable<?> getBookingHeaderTable(CmStatement statement, Collection<CmBooking> bookingsForStatement, boolean printTimePeriod) throws PDFException {
		BLTable<?> t = PDFCreator.getInstance().createTable(4);
		t.setWidth(100);
		t.setWidths(new int[] { 17, 33, 17, 33 } );
		t.setBackgroundColor(GREY);
		t.setBorder(BLBorder.NO_BORDER);
		t.setUseDescender(true);
		
		addGeneralHeaderLine(t, statement.getAccount(), locale, printAccountOwner);
		if (statement.isDtiFile()) {
			addDtiHeaderLine(t, statement);
		}
		else if (statement.isAdvice()) {
			addAdviceHeaderLine(t, statement.getCreationDate(), checkNull(statement.getStatementNumberToDisplay()));
		}
		else {
			addStatementHeaderLine(t, statement.getClosingDate(), checkNull(statement.getStatementNumberToDisplay()));
		}
		if (printTimePeriod) {
			addBookingBalancesHeaderLine(t, statement, bookingsForStatement);
		}
		
		alternatingBackgroundPosition = false;
		return t;
	}

	/**
	 * Public and static, so it works without a printer instance. The account-owner option is read
	 * from a new CM preference store for the given user, not from a printer's settings.
	 */
	public static BLTable<?> getValueBalanceHeaderTable(Account a, Locale locale, User user) throws PDFException {
		BLTable<?> t = PDFCreator.getInstance().createTable(4);
		t.setWidth(100);
		t.setWidths(new int[] { 17, 33, 17, 33 } );
		t.setBackgroundColor(GREY);
		t.setBorder(BLBorder.NO_BORDER);
		t.setUseDescender(true);
		
		if (a.getUseVirtualBalances()) {
			// add a headline
			t.addCell(Messages.getString(locale, "AccountPage.virtualBalances"), F, 4, Alignment.ALIGN_CENTER, null, GREY, BLBorder.NO_BORDER);
		}
		addGeneralHeaderLine(t, a, locale, new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getBoolean(CmPreferenceConstants.PRINT_ACCOUNT_OWNER));
		addBalanceLine(t, a, locale, user);
		return t;
	}

	/**
	 * Virtual balances show the start date and start balance. Otherwise the newest statement's
	 * number, closing date and closing balance are shown, or four empty cells if there is none.
	 * Dates here use the default-locale format, not the locale parameter.
	 */
	private static void addBalanceLine(BLTable<?> t, Account a, Locale locale, User user) throws PDFException {
		if (a.getUseVirtualBalances()) {
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.openingDate"), BF);
			t.addCell(DateFormat.getDateInstance().format(a.getVirtualStartDate()), F);
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.openingBalance"), BF);
			t.addCell(PaymentUtils.formatAmount(a.getVirtualStartBalance(), Currency.getInstance(a.getCurrency()), locale), F);
		}
		else {
			CMAccount account = new CMAccount(a, user);
			CmStatement s = account.getNewestStatement();
			if (s != null) {
				String msg = BankingApiMessages.getString(locale, "GeneralMessages.accountStatement");
				if (s.getStatementNumberToDisplay() != null) {
					msg += " " + s.getStatementNumberToDisplay();
				}
				t.addCell(msg, BF);
				t.addCell(DateFormat.getDateInstance().format(s.getClosingDate()), F);
				t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.bookingBalance"), BF);
				t.addCell(PaymentUtils.formatAmount(s.getClosingBalance(), Currency.getInstance(a.getCurrency()), locale), F);
			}
			else {
				t.addCell("");
				t.addCell("");
				t.addCell("");
				t.addCell("");
			}
		}
	}

	
	/**
	 * Column widths 13/13/50/24 percent hold booking date, value date, details and amount. With a
	 * nested header, two header rows repeat on every page (the header box and the column
	 * headings); otherwise only the headings repeat.
	 */
	private BLTable<?> getBookingTable(BLTable<?> pageHeader) throws PDFException {
		BLTable<?> t = PDFCreator.getInstance().createTable(4);
		t.setBorder(BLBorder.NO_BORDER);
		t.setWidth(100);
		t.setWidths(new int[] { 13, 13, 50, 24 } );
		if (repeatHeaderBoxOnNewPage && pageHeader != null) {
			t.setDefaultColspan(4);
			t.addCell(pageHeader);
			t.setDefaultColspan(1);
		}
		t.addCell(Messages.getString(locale, "PrintAction.bookingDate"), BF);
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.valueDate"), BF);
		t.addCell(Messages.getString(locale, "PrintAction.bookingDetails"), BF);
		t.setHorizontalAlignment(Alignment.ALIGN_RIGHT);
		t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.amount"), BF);
		t.setHorizontalAlignment(Alignment.ALIGN_LEFT);
		t.setHeaderRows(repeatHeaderBoxOnNewPage? 2 : 1);
		return t;
	}

	/**
	 * Shading is decided before any cell is added, so all four cells of a row share it. It toggles
	 * once per booking. The background is cleared at the end so that later cells, such as total
	 * lines, are not shaded.
	 */
	private void addBooking(BLTable<?> t, CmBooking b) throws PDFException {
		// bookingDate
		java.util.Date bookingDate = EclipseFreeHelper.getBookingDate(b);
		if (printAlternatingBackground && printOneBookingPerPage == false) {
			if (alternatingBackgroundPosition) {
				t.setBackgroundColor(PALE_GREY);
			} 
			else {
				t.setBackgroundColor(null);
			}
			alternatingBackgroundPosition = !alternatingBackgroundPosition;
		}
		if (bookingDate != null) {
			t.addCell(sdf.format(bookingDate), F);
		}
		else {
			t.addCell("");
		}
		// valueDate
		java.util.Date valueDate = EclipseFreeHelper.getValueDate(b);
		if (valueDate != null) {
			t.addCell(sdf.format(valueDate), F);
		}
		else {
			t.addCell("");
		}
		// bookingDetails
		t.addCell(createBookingDetailsTable(b, printAllBookingDetails));
		// amount
		t.setHorizontalAlignment(Alignment.ALIGN_RIGHT);
		t.addCell(PaymentUtils.formatAmount(b.getAmount(), b.getCurrency(), locale), F);
		t.setHorizontalAlignment(Alignment.ALIGN_LEFT);
		t.setBackgroundColor(null);
	}

	/**
	 * Two-column label/value grid (37/63) that is nested into the details cell of each booking
	 * row.
	 */
	private BLTable<?> createTable() throws PDFException {
		BLTable<?> t = PDFCreator.getInstance().createTable(2);
		t.setBorder(BLBorder.NO_BORDER);
		t.setWidth(100);
		t.setWidths(new int[] { 37, 63 } );
		return t;
	}

	/**
	 * Party labels come from the amount's sign, the debit flag and the reversal flag, so the
	 * amount must be non-null. In the short form, a side whose account number equals the booking
	 * account's IBAN shows only its ultimate party line. Purpose codes are replaced by their SEPA
	 * description when one exists. Any status other than empty or "BOOK" is shown at the end.
	 */
	private BLTable<?> createBookingDetailsTable(CmBooking b, boolean printAllDetails) throws PDFException {
		String ownIban = b.getAccount().getIban();
		String localPartyMandateReference = b.getLocalPartyMandateReference();
		String counterPartyCreditorId = b.getCounterPartyCreditorId();
		String localPartyCreditorId = b.getLocalPartyCreditorId();
		String counterPartyMandateReference = b.getCounterPartyMandateReference();
		boolean isReversal = b.isReversal();
		boolean isDirectDebit = b.isDebit();
		String counterPartyLabel = getCounterPartyLabel(b.getAmount(), isDirectDebit, isReversal);
		String localPartyLabel = getLocalPartyLabel(counterPartyLabel);
		String ultimateCounterPartyLabel = getUltimateCounterPartyLabel(counterPartyLabel);
		String ultimateLocalPartyLabel = getUltimateLocalPartyLabel(counterPartyLabel);
		BLTable<?> t = createTable();
		if (b.isReversal()) {
			t.setDefaultColspan(2);
			t.addCell(BankingApiMessages.getString(locale, "GeneralMessages.bookingDetails.reversal"), F);
			t.setDefaultColspan(1);
		}
		printCountTransactions(t, b.getCountTransactions());
		// The local side prints its mandate reference before its creditor ID. The counterparty
		// side below prints them in the reverse order.
		if (printAllDetails == false &&  b.getLocalPartyAccountNumber() != null &&  b.getLocalPartyAccountNumber().equals(ownIban)) {
			printLine(t, ultimateLocalPartyLabel, b.getUltimateLocalParty());
		}
		else {
			printLine(t, localPartyLabel, b.getLocalParty());
			printLine(t, ultimateLocalPartyLabel, b.getUltimateLocalParty());
			printAccountNumber(t, b.getLocalPartyAccountNumber());
			printBankCode(t, b.getLocalPartyBankCode());
			printMandateReference(t, localPartyMandateReference);
			printCreditorId(t, localPartyCreditorId);
		}
		if (printAllDetails == false && b.getCounterPartyAccountNumber() != null && b.getCounterPartyAccountNumber().equals(ownIban)) {
			printLine(t, ultimateCounterPartyLabel, b.getUltimateCounterParty());
		}
		else {
			printLine(t, counterPartyLabel, b.getCounterParty());
			printLine(t, ultimateCounterPartyLabel, b.getUltimateCounterParty());
			printAccountNumber(t, b.getCounterPartyAccountNumber());
			printBankCode(t, b.getCounterPartyBankCode());
			printCreditorId(t, counterPartyCreditorId);
			printMandateReference(t, counterPartyMandateReference);
		}
		printPurpose(t, b.getPurpose());
		String purposeCode = StringUtils.checkNullAndTrim(b.getPurposeCode());
		if (purposeCode.length() > 0) {
			String description = SEPAPurposeCode.getDescription(purposeCode, locale);
			if (description != null && description.length() > 0) {
				purposeCode = description;
			}
			printLine(t, Messages.getString(locale, "PrintAction.purposeCode"), purposeCode);
		}
		if (printAllDetails) {
			printEntryReference(t, b.getNtryRef());
			printMessageId(t, b.getMsgId());
			printPmtInfId(t, b.getPmtInfId());
			printEndToEndId(t, b.getEndToEndId());
			printInstructionId(t, b.getInstrId());
			printTransactionId(t, b.getTransactionId());
			printDtiReference(t, b.getCustomerReference(), b.getCustomerReferenceDate());
			printBankReference(t, b.getBankReference());
			printAdditionalFields(t, b);
		}
		String status = StringUtils.checkNullAndTrim(b.getSts());
		if (status.length() > 0) {
			if ("BOOK".equals(status) == false) {
				printLine(t, GeneralMessages.getInstance(locale).STATUS + ":", status);
			}
		}
		return t;
	}
	
	private String getCounterPartyLabel(BigDecimal amount, boolean isDirectDebit, boolean isReversalFromCamt) {
		return getCounterPartyLabel(amount, isDirectDebit, isReversalFromCamt, false);
	}
	
	/**
	 * Positive amounts: a direct debit gives PAYER, or origPayee on reversal; otherwise
	 * ORIGINAL_RECIPIENT on reversal, else origName (recipName with a collective code). Zero and
	 * negative amounts: a direct debit gives PAYEE, or origPayer on reversal; otherwise
	 * ORIGINAL_ORIGINATOR on reversal, else recipName (origName with a collective code). Example:
	 * an incoming +100.00 transfer, neither debit nor reversal, gets origName.
	 */
	private String getCounterPartyLabel(BigDecimal amount, boolean isDirectDebit, boolean isReversal, boolean hasCollectiveGVC) {
		if (amount.signum() > 0) {
			if (isDirectDebit) {
				if (isReversal) {
					return Messages.getString(locale, "PrintAction.origPayee");
				}
				return GeneralMessages.getInstance(locale).PAYER + ":";
			}
			if (isReversal) {
				return GeneralMessages.getInstance(locale).ORIGINAL_RECIPIENT + ":";
			}
			return hasCollectiveGVC? Messages.getString(locale, "PrintAction.recipName") : Messages.getString(locale, "PrintAction.origName");
		}
		if (isDirectDebit) {
			if (isReversal) {
				return Messages.getString(locale, "PrintAction.origPayer");
			}
			return GeneralMessages.getInstance(locale).PAYEE + ":";
		}
		if (isReversal) {
			return GeneralMessages.getInstance(locale).ORIGINAL_ORIGINATOR + ":";
		}
		return hasCollectiveGVC? Messages.getString(locale, "PrintAction.origName") : Messages.getString(locale, "PrintAction.recipName");
	}
	
	/**
	 * Maps a counterparty label to the opposite role by comparing resolved texts, e.g. PAYEE
	 * becomes PAYER and origPayee becomes origPayer. The first matching text wins, and an unknown
	 * label gives an empty string.
	 */
	private String getLocalPartyLabel(String counterPartyLabel) {
		GeneralMessages m = GeneralMessages.getInstance(locale);
		if (Messages.getString(locale, "PrintAction.origName").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.recipName");
		}
		if (Messages.getString(locale, "PrintAction.recipName").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.origName");
		}
		if ((m.PAYEE + ":").equals(counterPartyLabel)) {
			return m.PAYER + ":";
		}
		if ((m.PAYER + ":").equals(counterPartyLabel)) {
			return m.PAYEE + ":";
		}
		if ((m.ORIGINAL_ORIGINATOR + ":").equals(counterPartyLabel)) {
			return m.ORIGINAL_RECIPIENT + ":";
		}
		if ((m.ORIGINAL_RECIPIENT + ":").equals(counterPartyLabel)) {
			return m.ORIGINAL_ORIGINATOR + ":";
		}
		if (Messages.getString(locale, "PrintAction.origPayee").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.origPayer");
		}
		if (Messages.getString(locale, "PrintAction.origPayer").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.origPayee");
		}
		return "";  // should not happen
	}

	/**
	 * Maps each counterparty label to the ultimate party of the same role, e.g. PAYEE becomes
	 * ultPayee.
	 */
	private String getUltimateCounterPartyLabel(String counterPartyLabel) {
		GeneralMessages m = GeneralMessages.getInstance(locale);
		if (Messages.getString(locale, "PrintAction.origName").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultOrigName");
		}
		if (Messages.getString(locale, "PrintAction.recipName").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultRecipName");
		}
		if ((m.PAYEE + ":").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultPayee");
		}
		if ((m.PAYER + ":").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultPayer");
		}
		if ((m.ORIGINAL_ORIGINATOR + ":").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultOrigName");
		}
		if ((m.ORIGINAL_RECIPIENT + ":").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultRecipName");
		}
		if (Messages.getString(locale, "PrintAction.origPayee").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultPayee");
		}
		if (Messages.getString(locale, "PrintAction.origPayer").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultPayer");
		}
		return "";  // should not happen
	}

	/**
	 * Maps each counterparty label to the ultimate party of the opposite role, e.g. PAYEE becomes
	 * ultPayer.
	 */
	private String getUltimateLocalPartyLabel(String counterPartyLabel) {
		GeneralMessages m = GeneralMessages.getInstance(locale);
		if (Messages.getString(locale, "PrintAction.origName").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultRecipName");
		}
		if (Messages.getString(locale, "PrintAction.recipName").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultOrigName");
		}
		if ((m.PAYEE + ":").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultPayer");
		}
		if ((m.PAYER + ":").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultPayee");
		}
		if ((m.ORIGINAL_ORIGINATOR + ":").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultRecipName");
		}
		if ((m.ORIGINAL_RECIPIENT + ":").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultOrigName");
		}
		if (Messages.getString(locale, "PrintAction.origPayee").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultPayer");
		}
		if (Messages.getString(locale, "PrintAction.origPayer").equals(counterPartyLabel)) {
			return Messages.getString(locale, "PrintAction.ultPayee");
		}
		return "";  // should not happen
	}

	private boolean isDirectDebit(String mandateReference, String creditorId) {
		return (mandateReference != null && mandateReference.trim().length() > 0) || (creditorId != null && creditorId.trim().length() > 0);
	}
	
	private void printBankCode(BLTable<?> t, String bankCode) throws PDFException {
		printLine(t, GeneralMessages.getInstance(locale).BANK_CODE + ":", bankCode);
	}

	/**
	 * An account number that is an IBAN is reformatted by IbanUtil before printing. Like the other
	 * wrappers, this adds nothing for a null or blank value.
	 */
	private void printAccountNumber(BLTable<?> t, String accountNumber) throws PDFException {
		printLine(t, Messages.getString(locale, "PrintAction.accountNumberWithColon"), IbanUtil.formatIfIBAN(accountNumber));
	}

	private void printMandateReference(BLTable<?> t, String mandateReference) throws PDFException {
		printLine(t, GeneralMessages.getInstance(locale).MANDATE_REFERENCE + ":", mandateReference);
	}

	private void printCreditorId(BLTable<?> t, String creditorId) throws PDFException {
		printLine(t, GeneralMessages.getInstance(locale).CREDITOR_ID + ":", creditorId);
	}

	private void printPurpose(BLTable<?> t, String purpose) throws PDFException {
		printLine(t, Messages.getString(locale, "PrintAction.purpose"), purpose);
	}

	private void printMessageId(BLTable<?> t, String messageId) throws PDFException {
		printLine(t, GeneralTexts.get(locale).MESSAGE_ID, messageId);
	}

	private void printPmtInfId(BLTable<?> t, String pmtInfId) throws PDFException {
		printLine(t, GeneralTexts.get(locale).COLLECTOR_REFERENCE, pmtInfId);
	}

	private void printEndToEndId(BLTable<?> t, String endToEndId) throws PDFException {
		printLine(t, Messages.getString(locale, "PrintAction.endToEndReference"), endToEndId);
	}

	private void printInstructionId(BLTable<?> t, String instructionId) throws PDFException {
		printLine(t, GeneralTexts.get(locale).TRANSACTION_REFERENCE, instructionId);
	}

	private void printTransactionId(BLTable<?> t, String transactionId) throws PDFException {
		printLine(t, BankingApiMessages.getString(locale, "GeneralMessages.transactionId") + ":", transactionId);
	}

	private void printEntryReference(BLTable<?> t, String entryReference) throws PDFException {
		printLine(t, GeneralMessages.getInstance(locale).UNAMBIGUOUS_REFERENCE + ":", entryReference);
	}

	/**
	 * Only a null count is skipped, so zero prints as "0".
	 */
	private void printCountTransactions(BLTable<?> t, Integer countTransactions) throws PDFException {
		if (countTransactions != null) {
			printLine(t, Messages.getString(locale, "BookingDetailsView.countTransactions") + ":", countTransactions.toString());
		}
	}

	/**
	 * The date is appended after three spaces in parentheses, e.g. "REF1   (date)". An empty
	 * reference with a date still prints, because the appended text is not blank.
	 */
	private void printDtiReference(BLTable<?> t, String dtiReference, Date referenceDate) throws PDFException {
		if (dtiReference != null) {
			if (referenceDate != null) {
				dtiReference += ("   (" + sdf.format(referenceDate) + ")");
			}
			printLine(t, GeneralMessages.getInstance(locale).REFERENCE + ":", dtiReference);
		}
	}

	private void printBankReference(BLTable<?> t, String bankReference) throws PDFException {
		printLine(t, Messages.getString(locale, "PrintAction.bankReference"), bankReference);
	}

	/**
	 * Every value goes through printLine, so absent values add no row. The CMUtil helpers attach
	 * descriptions to the codes. The two flags print as Yes or No only when they are non-null.
	 */
	private void printAdditionalFields(BLTable<?> t, CmBooking b) throws PDFException {
		printLine(t, Messages.getString(locale, "PrintAction.additionalInformation"), b.getAdditionalInformation());
		printAdditionalAmounts(t, b);
		printLine(t, BankingApiMessages.getString(locale, "CFONB120.bnpParibasTransactionCode") + ":", CMUtil.getGvcWithDescription(b.getTransactionCode(), locale));
		printLine(t, Messages.getString(locale, "PrintAction.bookingKey"), CMUtil.getBookingKeyWithDescription(b.getBookingKey(), locale));
		printLine(t, Messages.getString(locale, "PrintAction.bookingText"), b.getBookingText());
		printLine(t, Messages.getString(locale, "PrintAction.businessTransactionCode"), CMUtil.getGvcWithDescription(b.getGvc(), locale));
		printLine(t, Messages.getString(locale, "PrintAction.isoBtc"),
				CMUtil.getIsoBTC(b.getDomainCode(), b.getFamilyCode(), b.getSubFamilyCode(), b.getGvc(), locale));
		printLine(t, Messages.getString(locale, "PrintAction.primanota"), b.getPrimanota());
		printLine(t, Messages.getString(locale, "PrintAction.textKeyAppendix"), CMUtil.getTextKeyAppendixWithDescription(b.getTextKeyAppendix(), locale));
		printLine(t, BankingApiMessages.getString(locale, "CFONB120.interbankTransactionCode") + ":", b.getInterbankTransactionCode());
		printLine(t, BankingApiMessages.getString(locale, "CFONB120.rejectionCauseCode") + ":", CMUtil.getRejectionWithDescription(b.getRejectionCauseCode(), locale));
		printLine(t, BankingApiMessages.getString(locale, "CFONB120.entryNumber") + ":", b.getEntryNumber());
		Boolean exemption = b.getExemption();
		if (exemption != null) {
			printLine(t, BankingApiMessages.getString(locale, "CFONB120.exemptFromCharge") + ":",
					exemption.booleanValue()? GeneralMessages.getInstance(locale).Yes : GeneralMessages.getInstance(locale).No);
		}
		Boolean rating = b.getUnavailabiltyRating();
		if (rating != null) {
			printLine(t, BankingApiMessages.getString(locale, "CFONB120.unavailabilityRating") + ":",
					rating.booleanValue()? GeneralMessages.getInstance(locale).Yes : GeneralMessages.getInstance(locale).No);
		}
	}

	/**
	 * Charges: with none stored, one line from the booking's charge amount and currency; with
	 * exactly one, that charge; with several, a total line followed by one line per charge. The
	 * exchange rate uses the dated label when a date exists and is formatted with the
	 * default-locale number format.
	 */
	private void printAdditionalAmounts(BLTable<?> t, CmBooking b) throws PDFException {
		printAmountLine(t, Messages.getString(locale, "PrintAction.originalAmount"), b.getOriginalAmount(), b.getOriginalCurrency());
		printAmountLine(t, Messages.getString(locale, "PrintAction.convertedAmount"), b.getConvertedAmount(), b.getConvertedCurrency());
		List<CmCharge> charges = b.getCharges();
		if (charges == null || charges.size() == 0) {
			printAmountLine(t, Messages.getString(locale, "PrintAction.chargesAmount"), b.getChargesAmount(), b.getChargesCurrency());
		}
		else {
			// charges array not empty
			if (charges.size() == 1) {
				printChargeAmountLine(t, Messages.getString(locale, "PrintAction.charges"), charges.get(0));
			}
			else {
				printAmountLine(t, Messages.getString(locale, "PrintAction.chargesTotal"), b.getChargesAmount(), b.getChargesCurrency());
				for (CmCharge charge : charges) {
					printChargeAmountLine(t, Messages.getString(locale, "PrintAction.charges"), charge);
				}
			}
		}
		printAmountLine(t, Messages.getString(locale, "PrintAction.settlementAmount"), b.getSettlementAmount(), b.getSettlementCurrency());
		if (b.getExchangeRate() != null) {
			String s;
			if (b.getExchangeRateDate() != null) {
				s = MessageFormat.format(Messages.getString(locale, "PrintAction.exchangeRateAtDate"), b.getExchangeRateDate());
			}
			else {
				s = Messages.getString(locale, "PrintAction.exchangeRate");
			}
			addLine(t, s, NumberFormat.getNumberInstance().format(b.getExchangeRate()));
		}
		printLine(t, Messages.getString(locale, "PrintAction.feeArrangement"), b.getFeeType());
	}
	
	/**
	 * A line is added only when both amount and currency are present.
	 */
	private void printAmountLine(BLTable<?> t, String label, BigDecimal amt, Currency ccy) throws PDFException {
		if (amt != null && ccy != null) {
			addLine(t, label, PaymentUtils.formatAmount(amt, ccy, locale));
		}
	}

	/**
	 * The bank identification is shown as the bank name from SclDirectory when one is found, else
	 * as it stands. Any exception while building the line, such as an unknown currency code,
	 * leaves the line out without affecting the rest of the table.
	 */
	private void printChargeAmountLine(BLTable<?> t, String label, CmCharge charge) {
		try {
			Currency currency = Currency.getInstance(charge.getCurrencyCode());
			StringBuilder sb = new StringBuilder(PaymentUtils.formatAmount(charge.getAmount(), currency, locale));
			if (charge.getBankIdentification() != null) {
				sb.append("   (");
				String bankName = SclDirectory.getBankName(charge.getBankIdentification());
				if (bankName != null) {
					sb.append(bankName);
				}
				else {
					sb.append(charge.getBankIdentification());
				}
				sb.append(")");
			}
			addLine(t, label, sb.toString());
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Skips null and whitespace-only values, so absent details add no row.
	 */
	private void printLine(BLTable<?> t, String label, String value) throws PDFException {
		if (value != null && value.trim().length() > 0) {
			addLine(t, label, value);
		}
	}

	/**
	 * Always adds exactly two cells, with an empty one for null, keeping the label/value grid
	 * aligned.
	 */
	private void addLine(BLTable<?> detailsTable, String label, String value) throws PDFException {
		detailsTable.addCell(label, F);
		detailsTable.addCell(checkNull(value), F);
	}

	private String checkNull(String s) {
		return (s != null? s : "");
	}

	/**
	 * A null Integer gives an empty string, so a missing statement number prints as nothing rather
	 * than "null".
	 */
	private String checkNull(Integer i) {
		if (i != null)
			return String.valueOf(i.intValue());
		return "";
	}

	/**
	 * The amount stays null until the first addAmount, and getAmount reports ZERO until then.
	 * Example: adding 10.00 and then 5.50 gives 15.50.
	 */
	private static final class AmountAndCountCollector {
		private BigDecimal amount;
		private int count;
		
		public void addAmount(BigDecimal amount) {
			if (this.amount == null) {
				this.amount = amount;
			}
			else {
				this.amount = this.amount.add(amount);
			}
		}
		
		public BigDecimal getAmount() {
			if (this.amount == null) {
				return BigDecimal.ZERO;
			}
			return this.amount;
		}
		
		public void incrementCount() {
			count++;
		}
		
		/**
		 * Used when merging one collector's count into another.
		 */
		public void addCount(int number) {
			count = count + number;
		}
		
		public int getCount() {
			return count;
		}
	}

	/**
	 * The grand total is added when enabled and either more than one header table was printed or
	 * per-statement totals are off. Example: one statement with per-statement totals on gets no
	 * grand total. The document is closed in the finally block even if adding the total fails, and
	 * PDF failures surface as IOException.
	 */
	@Override
	public void close() throws IOException {
		try {
			if (printGrandTotalAmount && (numberOfTables > 1 || printTotalAmount == false)) {
				try {
					document.addTable(createGrandTotalAmountTable(totalAmountMap));
				}
				catch (PDFException d) {
					throw new IOException(d);
				}
			}
		}
		finally {
			try {
				document.close();
			}
			catch (PDFException pe) {
				throw new IOException(pe);
			}
		}
	}

	/**
	 * One column with a top border and one forced line per currency, in the map's iteration order.
	 * An empty map gives a table with no rows.
	 */
	private BLTable<?> createGrandTotalAmountTable(Map<Currency, AmountAndCountCollector> totalAmountMap) throws PDFException {
		BLTable<?> t = PDFCreator.getInstance().createTable(1);
		t.setBorder(BLBorder.TOP);
		t.setWidth(100);
		for (Currency curr : totalAmountMap.keySet()) {
			AmountAndCountCollector amountAndCount = totalAmountMap.get(curr);
			printTotalAmountToTable(t, amountAndCount.getCount(), amountAndCount.getAmount(), curr, true);
		}
		return t;
	}
	
    /**
     * Orders by bank id, account display name and type, then by opening date, closing date,
     * display number, page number and unique id, then by id. Each optional key is compared only
     * when both values are non-null and is skipped otherwise. Account, bank, type and id must be
     * present.
     */
    private static final Comparator<CmStatement> STATEMENT_COMPARATOR = (o1, o2) -> {
	    int compare = o1.getAccount().getBank().getBankId().compareTo(o2.getAccount().getBank().getBankId());
	    if (compare != 0)
	            return compare;
	    compare = Account.getDefaultDisplayName(o1.getAccount()).compareTo(Account.getDefaultDisplayName(o2.getAccount()));
	    if (compare != 0)
	            return compare;
	    compare = o1.getType().compareTo(o2.getType());
	    if (compare != 0)
	            return compare;    
	    if (o1.getOpeningDate() != null && o2.getOpeningDate() != null) {
	            compare = o1.getOpeningDate().compareTo(o2.getOpeningDate());
	            if (compare != 0)
	                    return compare;
	    }
	    if (o1.getClosingDate() != null && o2.getClosingDate() != null) {
	            compare = o1.getClosingDate().compareTo(o2.getClosingDate());
	            if (compare != 0)
	                    return compare;
	    }
	    if (o1.getStatementNumberToDisplay() != null && o2.getStatementNumberToDisplay() != null) {
	            compare = o1.getStatementNumberToDisplay().compareTo(o2.getStatementNumberToDisplay());
	            if (compare != 0)
	                    return compare;
	    }
	    if (o1.getPageNumber() != null && o2.getPageNumber() != null) {
	            compare = o1.getPageNumber().compareTo(o2.getPageNumber());
	            if (compare != 0)
	                    return compare;
	    }
	    if (o1.getUniqueId() != null && o2.getUniqueId() != null) {
	            compare = o1.getUniqueId().compareTo(o2.getUniqueId());
	            if (compare != 0)
	                    return compare;
	    }
	    return o1.getId().compareTo(o2.getId());
    };

    
    /**
     * Page numbers are compared only when both bookings have a page with a number, so page 1,
     * position 5 sorts before page 2, position 1. Position, booking date and value date follow,
     * with id as the last tie-breaker.
     */
    private static final Comparator<CmBooking> BOOKING_COMPARATOR = (o1, o2) -> {
	    if (o1.getPage() != null && o2.getPage() != null) {
	            if (o1.getPage().getPageNumber() != null && o2.getPage().getPageNumber() != null) {
	                    int compare = o1.getPage().getPageNumber().compareTo(o2.getPage().getPageNumber());
	                    if (compare != 0)
	                            return compare;
	            }
	    }
	    
	    int compare = Integer.compare(o1.getPos(), o2.getPos());
	    if (compare != 0)
	            return compare;
	    if (o1.getBookingDate() != null && o2.getBookingDate() != null) {
	            compare = o1.getBookingDate().compareTo(o2.getBookingDate());
	            if (compare != 0)
	                    return compare;
	    }
	    if (o1.getValueDate() != null && o2.getValueDate() != null) {
	            compare = o1.getValueDate().compareTo(o2.getValueDate());
	            if (compare != 0)
	                    return compare;
	    }
	    return o1.getId().compareTo(o2.getId());
    };


}
