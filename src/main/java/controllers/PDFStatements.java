/*
 * Serves the cash-management list of stored PDF statements: a filtered, sorted table, single
 * downloads checked against a stored SHA-256 hash, bulk ZIP download and deletion of selected ids,
 * and an admin form for the export directory. index builds the filter form and hands off to
 * indexWithFilter, which runs query() and renders the table. filter, index_sort and index_pageSize
 * only persist per-user state and redirect to index, so the table is rebuilt from the saved filter
 * and sorting. file and getZipFile both resolve a statement's file through getFile, which prefers
 * the workspace copy over the BKA directory.
 */
package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmPdfStatement;
import de.garvovio.banking.database.vo.PdfStatementsFilter;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.bka.api.BKAProcessing;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.format.PdfDocumentType;
import de.garvovio.io.Streams;
import de.garvovio.util.HexTool;

import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.PdfStatementFilterForm;
import models.PdfStatementsExportDirForm;
import models.SimpleTextForm;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.html.cm.pdfStatements;
import views.html.cm.pdfstatementsexportform;

/**
 * Each action resolves its user from the Security.USERNAME request attribute set by the CM
 * authenticator, and every lookup of a statement is scoped to that user.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class PDFStatements extends Controller {

  private final MessagesApi messagesApi;
  private final FormFactory formFactory;

  @Inject
  public PDFStatements(MessagesApi messagesApi,FormFactory formFactory) {
    this.messagesApi = messagesApi;
    this.formFactory = formFactory;
  }

  /**
   * Rendering path shared by index and by a filter submission that failed validation. The passed
   * form is shown as it is, so validation errors reach the page, while the query uses the saved
   * filter. A PersistenceException while loading is handed to
   * GeneralUtils.handleLoadOverviewFailed with the table id and the index route instead of failing
   * the request.
   */
  private Result indexWithFilter(Http.Request request,PdfStatementsFilter filter,Form<PdfStatementFilterForm> filterForm,User user) {
    Messages messages = messagesApi.preferred(request);
    SortingHandler sort = new SortingHandler(user,Sorting.Table.CM_PDF_STATEMENT);

    Query<CmPdfStatement> query = query(user,sort.getSortingColumn(),sort.isSortingAscending(),filter);
    // Lets the sorting handler adjust the already filtered and ordered query before it is
    // executed.
    sort.computeForQuery(query);

    List<CmPdfStatement> list;
    try {
      list = query.findList();
    } catch(PersistenceException e) {
      return GeneralUtils.handleLoadOverviewFailed(e,messages,user,Sorting.Table.CM_PDF_STATEMENT,routes.PDFStatements.index());
    }

    return ok(pdfStatements.render(list,sort,filterForm,filter,request,messages));
  } // indexWithFilter()

  public Result index(Http.Request request) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    PdfStatementsFilter filter = PdfStatementsFilter.getFilter(user);
    // Prefilled from the persisted filter so the page shows the user's last criteria.
    Form<PdfStatementFilterForm> filterForm = formFactory.form(PdfStatementFilterForm.class).fill(new PdfStatementFilterForm(filter));

    return indexWithFilter(request,filter,filterForm,user);
  } // index()

  /**
   * sort is a column code stored by SortingHandler: 1 type, 2 statementDate, 3 statementNumber, 4
   * zipFileName, and any other value, including 0, orders by account. The base query is limited to
   * the user's statements, and to accounts with payment permissions when that CM preference is
   * set.
   */
  private Query<CmPdfStatement> query(User user,int sort,boolean asc,PdfStatementsFilter filter) {
    boolean checkAccountPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM,user)
      .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);

    Query<CmPdfStatement> query = CmPdfStatement.queryAllTypesByUser(user,checkAccountPermission);

    // An active but empty filter adds no restriction, and an inactive filter is ignored even if it
    // still holds criteria.
    if(filter.isStatementActive() && !filter.isEmpty())
      query.where(filter.getExpression());

    String sortColumn;
    switch(sort) {
    case 1: sortColumn = "type";           break;
    case 2: sortColumn = "statementDate";  break;
    case 3: sortColumn = "statementNumber"; break;
    case 4: sortColumn = "zipFileName";    break;
    default:
      sortColumn = "account";
    } // switch

    // Example: sort 2 with asc false gives orderBy("statementDate desc").
    if(asc)  query.orderBy(sortColumn + " asc");
    else     query.orderBy(sortColumn + " desc");

    return query;
  } // query()

  public Result index_sort(Http.Request request,int sort,boolean asc) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    // Persists column and direction for this table; the redirect makes index read them back.
    new SortingHandler(user,Sorting.Table.CM_PDF_STATEMENT).updateSort(sort,asc);
    return redirect(routes.PDFStatements.index());
  } // index_sort()

  public Result index_pageSize(Http.Request request,int page,int pageSize) {
    final User user = User.getUser(request.attrs().get(Security.USERNAME));

    SortingHandler sort = new SortingHandler(user,Sorting.Table.CM_PDF_STATEMENT);
    // Stored like the sort order, so the next index request picks up page and page size.
    sort.updatePage(page,pageSize);
    return redirect(routes.PDFStatements.index());
  } // index_pageSize()

  /**
   * With active true, the submitted criteria are bound and passed to the form's validate together
   * with the saved filter. On errors the table is rendered directly with the failing form and
   * nothing is saved. Otherwise the filter becomes active only if it has criteria, so submitting
   * none switches it off. With active false it is switched off and its stored criteria are kept.
   */
  public Result filter(Http.Request request,boolean active) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    PdfStatementsFilter filter = PdfStatementsFilter.getFilter(user);

    if(active) {
      Form<PdfStatementFilterForm> form = formFactory.form(PdfStatementFilterForm.class).bindFromRequest(request);
      if(!form.hasErrors())  form = form.get().validate(form,filter);

      if(form.hasErrors())  return indexWithFilter(request,filter,form,user);

      filter.setStatementActive(!filter.isEmpty());
    } else filter.setStatementActive(false);
    // Reached in both branches, so the active flag is persisted either way.
    filter.save();

    return redirect(routes.PDFStatements.index());
  } // filter()

  /**
   * Joins the set criteria with ", " in the order bank, account, date, type, and returns an empty
   * string when none are set. An account id whose account no longer exists adds nothing. Example:
   * only bank and type set gives "<bank text>, <type text>".
   */
  public static String getFilterDescription(PdfStatementsFilter filter,Messages messages) {
    StringBuilder result = new StringBuilder();

    if(filter.getBank() != null)
      result.append(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));

    if(filter.getAccountId() != null) {
      Account account = Account.findById(filter.getAccountId());
      if(account != null) {
        if(result.length() > 0)  result.append(", ");
        result.append(messages.at("payment.filter.description.account", Account.getDefaultDisplayName(account)));
      } // if
    } // if

    // The date part needs both a comparator and a from date. The comparator is passed as its
    // ordinal and the to date may be null, so the message pattern chooses the wording.
    if((filter.getDateComparator() != null) && (filter.getFromDate() != null)) {
      if(result.length() > 0)  result.append(", ");
      result.append(messages.at("cm.filter.date", filter.getDateComparator().ordinal(),
                                filter.getFromDate(),filter.getToDate()));
    } // if

    if(filter.getType() != null) {
      if(result.length() > 0)  result.append(", ");
      result.append(messages.at("pdfstatements.filter.type",
                                PdfDocumentType.getDescription(filter.getType().name(),
                                                               messages.lang().toLocale())));
    } // if

    return result.toString();
  } // getFilterDescription()

  /**
   * Checks in turn that the statement belongs to the user, that a regular file exists at the
   * resolved path, and that its hash matches. Each failure redirects to the list with an error
   * flash; on success the file is sent as a PDF attachment.
   */
  public Result file(Http.Request request,int id) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    CmPdfStatement stmt = CmPdfStatement.findByIdAndUser(id,user);
    if(stmt == null)
      return redirect(routes.PDFStatements.index())
        .flashing("error",messages.at("pdfstatements.error.noSuchFile"));

    File file = getFile(stmt);
    if(!file.exists() || !file.isFile())
      return redirect(routes.PDFStatements.index())
        .flashing("error",messages.at("pdfstatements.error.noSuchFile"));

    try {
      if(!checkHashValue(file,stmt))
        return redirect(routes.PDFStatements.index()).flashing("error",
              BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.fileHasWrongHash"));

      return GeneralUtils.supplyWorkspaceFile(file,false,false)
        .as("application/pdf")
        .withHeader("Content-Disposition",GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
    } catch(IOException | GeneralSecurityException e) {
      BLLoggerPlay.error("Failed to create download for PDF statement!",e);
      return redirect(routes.PDFStatements.index())
      .flashing("error",messages.at("pdfstatements.error.couldNotDownload",1));
    } // try/catch
  } // file()

  /**
   * Never returns null. When the workspace file is missing it returns the BKA-directory path built
   * from the zip file name without checking that it exists, so callers still test exists() and
   * isFile().
   */
  private File getFile(CmPdfStatement stmt) {
    // prefer file in workspace
    File pdfFile = WorkspaceFileSystem.getFile(stmt.getLocalFile());
    if(!pdfFile.exists())
      // fall back to BKA directory
      pdfFile = new File(WorkspaceFileSystem.BKA_DIRECTORY,stmt.getZipFileName());
    return pdfFile;
  } // getFile()

  /**
   * Hashes the bytes read through EncryptData.openInputStream by copying them into a
   * DigestOutputStream whose target discards every byte, since only the digest is needed. Returns
   * true only when the digest equals the stored hex value decoded to bytes.
   */
  private boolean checkHashValue(File file,CmPdfStatement stmt)
    throws IOException,GeneralSecurityException {
    DigestOutputStream dout = new DigestOutputStream(new OutputStream() {
        @Override public void write(int b) { /* dummy */ } },
      MessageDigest.getInstance("SHA-256"));
    Streams.copy(EncryptData.getInstance().openInputStream(file),dout);
    dout.close();

    byte[] hash = dout.getMessageDigest().digest();
    return Arrays.equals(hash,HexTool.fromHex(stmt.getLocalFile().getSha256Hash()));
  } // checkHashValue()

  /**
   * Requires the banking preference that allows deleting statements; without it the user goes to
   * the account overview. The ids arrive as one text field split by GeneralUtils.getSelectionIds.
   * Each id is handled on its own, so one failure does not stop the rest, and both counters can
   * reach the flash at once.
   */
  public Result delete(Http.Request request) {
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    boolean allowToDelete = new DatabasePreferenceStore(Preference.ApplicationId.BANKING,user)
      .getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS);

    if(!allowToDelete)
      return redirect(routes.CmAccountOverview.index())
        .flashing("error",messagesApi.preferred(request).at("cm.deletedAccounts.nopermission"));

    Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
    String idsString = form.get().text;

    int countSuccess = 0;
    int countFailed = 0;
    for(int id: GeneralUtils.getSelectionIds(idsString)) {
      CmPdfStatement stmt = CmPdfStatement.findByIdAndUser(id,user);
      // Unknown ids and ids of other users count as failures.
      if(stmt == null) {
        ++countFailed;
        continue;
      } // if

      try {
        // The workspace file is removed before the row; if that throws, the row stays and the id
        // counts as failed.
        WorkspaceFileSystem.delete(stmt.getLocalFile());
        DB.delete(stmt);
        ++countSuccess;
      } catch(Exception e) {
        BLLoggerPlay.error("Could not delete PDF statement",e);
        ++countFailed;
      } // try/catch
    } // for

    Map<String, String> flashMap = new HashMap<>();
    if(countSuccess > 0)
      flashMap.put("success",messagesApi.preferred(request).at("pdfstatements.success.deleted",countSuccess));
    if(countFailed > 0)
      flashMap.put("warning",messagesApi.preferred(request).at("pdfstatements.error.cannotDelete",countFailed));
    return redirect(routes.PDFStatements.index()).flashing(flashMap);
  } // delete()

  /**
   * Admin only. When Setup.AUTOMATIC_EXPORT_PATH is non-empty the form is not offered and the user
   * is sent back to the list.
   */
  public Result exportDirForm(Http.Request request) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    if(!user.isAdmin())
      return redirect(routes.PDFStatements.index())
        .flashing("error",messages.at("pdfstatements.exportdir.error.adminOnly"));

    if((Setup.AUTOMATIC_EXPORT_PATH != null) && (Setup.AUTOMATIC_EXPORT_PATH.length() != 0))
      return redirect(routes.PDFStatements.index());

    PdfStatementsExportDirForm value = PdfStatementsExportDirForm.fillForm(user);
    Form<PdfStatementsExportDirForm> form = formFactory.form(PdfStatementsExportDirForm.class).fill(value);
    return ok(pdfstatementsexportform.render(form,request,messages));
  } // exportDirForm()


  public Result setExportDir(Http.Request request) {
    Messages messages = messagesApi.preferred(request);
    User user = User.getUser(request.attrs().get(Security.USERNAME));
    if(!user.isAdmin())
      return redirect(routes.PDFStatements.index())
        .flashing("error",messages.at("pdfstatements.exportdir.error.adminOnly"));

    Form<PdfStatementsExportDirForm> form = formFactory.form(PdfStatementsExportDirForm.class).bindFromRequest(request);

    if(form.hasErrors()) return ok(pdfstatementsexportform.render(form,request,messages));

    // setPref's result selects the flash text: true reports an added export directory, false a
    // removed one.
    boolean value = form.get().setPref(user);
    return redirect(routes.PDFStatements.index()).
      flashing("success",
               value ? messages.at("pdfstatements.exportdir.success.added") :
               messages.at("pdfstatements.exportdir.success.removed"));
  } // setExportDir()

  /**
   * Applies the pattern to BKAProcessing's example and returns the resulting name as text. A null
   * or empty pattern gives 400 "noPattern", and any exception during substitution gives 400
   * "incorrectPattern".
   */
  public Result getExampleFileName(String pattern) {
    if((pattern == null) || (pattern.length() == 0)) return badRequest("noPattern");

    try {
      return ok(BKAProcessing.getExample().substitute(pattern));
    } catch(Exception e) {
      return badRequest("incorrectPattern");
    } // try/catch
  } // getExampleFileName()

  public Result getZipFile(Http.Request request) {
    Messages messages = messagesApi.preferred(request);
    Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
    String idsString = form.get().text;
    User user = User.getUser(request.attrs().get(Security.USERNAME));

    List<File> list = new ArrayList<>();
    // Ids that are not found or have no regular file are skipped silently; an error is shown only
    // when no file at all remains.
    for(int id: GeneralUtils.getSelectionIds(idsString)) {
      CmPdfStatement stmt = CmPdfStatement.findByIdAndUser(id,user);
      if(stmt == null) continue;

      File file = getFile(stmt);
      if((file == null) || !file.exists() || !file.isFile())  continue;
      list.add(file);
    } // for

    if(list.isEmpty())
      return redirect(routes.PDFStatements.index())
        .flashing("error",messages.at("fetched.error.noFilesToZip"));

    try {
      return GeneralUtils.supplyZipFile(list,false,false)
        .as("application/zip")
        .withHeader("Content-Disposition",
                    GeneralUtils.getFilenameAsHtmlAttachement("pdfStatementsFiles.zip"));
    } catch(IOException e) {
      BLLoggerPlay.error("Failed to create zip download to pdf statements!",e);
      return redirect(routes.PDFStatements.index())
        .flashing("error",messages.at("pdfstatements.error.couldNotDownload",list.size()));
    } // try/catch
  } // getZipFile()

  /**
   * statement types with their descriptions, sorted by description
   */
  public static Seq<Tuple2<String, String>> getTypes(Locale locale) {
    List<Tuple2<String,String>> resultList = new ArrayList<>();

    // The leading empty pair gives the select a blank choice. It stays first after sorting because
    // an empty description compares lower than any non-empty one.
    resultList.add(Scala.Tuple("",""));
    for(CmPdfStatement.Type t: CmPdfStatement.Type.values())
      resultList.add(new Tuple2<String,String>(t.name(),PdfDocumentType.getDescription(t.name(),locale)));

    // Ascending, case-insensitive by description.
    resultList.sort((t1,t2) -> (t1._2.compareToIgnoreCase(t2._2)));

    // Converted to a Scala Seq for the template.
    return Scala.toSeq(resultList);
  } // getTypes()

} // class PDFStatements
