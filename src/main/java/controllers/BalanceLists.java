/*
 * Serves the authenticated balance list page in two modes, daily balances and value balances. The
 * user's view settings (selected value group, start-day offset, day count, page and sort) are
 * stored in a SortingHandler for table CM_VALUE_BALANCES2. The settings, page, sort and group
 * actions write those settings and then redirect to the balancelists route, which reads them back,
 * builds a ValueBalancesDataProvider and renders the table. When a submitted form has errors, the
 * page is re-rendered directly with that form. createCSVExport streams the same sorted data as an
 * encrypted temporary CSV file, and the group actions create, edit or delete CmValueGroup records.
 */
package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.ProgressMonitorDummy;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmFolder;
import de.garvovio.banking.database.vo.CmValueGroup;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.BalanceListsCsvExport;
import de.garvovio.banking.mt940.api.ValueBalancesDataProvider;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.util.IProgressMonitorWrapper;

import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import models.BalancelistsDatepickerForm;
import models.NewValueGroupForm;

import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.cm.balancelists;

/**
 * Each action reads the logged-in name from the Security.USERNAME request attribute, which this
 * authenticator provides.
 */
@Security.Authenticated( AuthenticatorFor.CM.class )
@SuppressWarnings("boxing")
public class BalanceLists extends Controller {

    /**
     * The default length of days to be listed, if nothing is set.
     */
    public static int DEFAULT_DATE_COUNT = 5;

    // Property keys
    protected static final String PROPKEY_GROUP    = "Group";
    /**
     * A negative value lies before today: for example, -3 makes the list start three days ago.
     * balancelists_form writes it, and balancelists reads it with -3 as the default.
     */
    protected static final String PROPKEY_DATEDIFF = "Datediff"; // stored as number of days from present date!
    /**
     * The number of listed days. safeParseInt falls back to DEFAULT_DATE_COUNT when it is absent
     * or cannot be parsed.
     */
    protected static final String PROPKEY_DATECOUNT= "Datecount";

	/**
	 * The injected forms.
	 */
	private final FormFactory formFactory;

    /**
     * The messages API.
     */
    private final MessagesApi messagesApi;

    /**
     * Injection constructor of {@linkplain BalanceLists}.
     * @param formFactory - the form factory
     * @param formatters - the formatters
     * @param messagesApi - the messages API
     */
    @Inject
    public BalanceLists(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi) {
    	this.formFactory = formFactory;
        // Registers DateFormatter so that Date fields bound by forms, such as
        // BalancelistsDatepickerForm.dateFrom, are parsed and printed with it.
        formatters.register(Date.class, new DateFormatter());
        this.messagesApi = messagesApi;
    }
    
    /**
     * Real data retrieval-and-filtering method for the value+dayly balances table!
     * @param user
     * @param provider
     * @param sorting
     * @return The data.
     */
    public static ValueBalancesDataProvider.Data[] getPagedBalanceListsData(User user,
            ValueBalancesDataProvider provider, SortingHandler sorting) {
        // The last two rows of the sorted provider data are treated as sum rows. They are kept out
        // of paging and appended after the page.
        ValueBalancesDataProvider.Data[] data = ValueBalancesDataProvider.sort(provider.getData(user),
                sorting.getSortingColumn(), sorting.isSortingAscending());
    	ValueBalancesDataProvider.Data[] dataPagedWithSum;
    	// With zero or one row, computeForList still runs on an empty list so the handler's paging
    	// is computed, and nothing is shown.
    	if (data.length <= 1) {
            sorting.computeForList(new ArrayList<ValueBalancesDataProvider.Data>());
    		dataPagedWithSum = new ValueBalancesDataProvider.Data[] {};
    	} else {
    		// Example: with 10 rows, rows 0 to 7 go to paging. If the page holds 5 rows, the
    		// result has 7 entries: the 5 paged rows, then data[8] and data[9]. With exactly 2
    		// rows, the result holds only the two sum rows.
    		ValueBalancesDataProvider.Data[] dataWithoutSum = Arrays.copyOfRange(data, 0, data.length-2);
    		List<ValueBalancesDataProvider.Data> dataList = Arrays.asList(dataWithoutSum);
    	    dataList = sorting.computeForList(dataList);
    		ValueBalancesDataProvider.Data[] dataPaged = dataList.toArray(new ValueBalancesDataProvider.Data[] {});
    	    dataPagedWithSum = new ValueBalancesDataProvider.Data[dataPaged.length + 2];
    	    for (int i = 0; i < dataPagedWithSum.length; ++i) {
    	    	if (i < dataPaged.length) {
    	    		dataPagedWithSum[i] = dataPaged[i];
    	    	} else if ( i == dataPaged.length ) {
    	    		dataPagedWithSum[i] = data[data.length-2];
    	    	} else {
    	    		dataPagedWithSum[i] = data[data.length-1];
    	    	}
    	    }
    	}
    	return dataPagedWithSum;
    }

    /**
     * Retrieves a list of folders, which are owned by the given <code>tenant</code>,
     * if the tenant is not null. Returns all folders otherwise!
     * @param user - The query's user.
     * @param tenant - The {@link Tenant} the folders should be assigned to.
     * @return The list of the filtered folders.
     */
    public static List<CmFolder> getFolders(User user, Tenant tenant) {
        // Tenant filtering is done in memory, after all folders visible to the user have been
        // loaded.
        List<CmFolder> list = CmFolder.findAll(user);
        // short cut:
        if (tenant == null) {
            return list;
        }
        List<CmFolder> returnList = new ArrayList<CmFolder>();
        for( CmFolder folder : list ) {
            // Folders are matched by tenant id using Objects.equals, not by object identity.
            if (Objects.equals( folder.getTenant().getId(), tenant.getId())) {
                returnList.add( folder );
            }
        }
        return returnList;
    }
    
    /**
     * Retrieves a list of accounts, which are owned by the given <code>tenant</code>,
     * if the tenant is not null. Returns all accounts otherwise!
     * @param user - The query's user.
     * @param tenant - The {@link Tenant} the account should be assigned to.
     * @return The list of the filtered accounts.
     */
    public static List<Account> getAccounts(User user, Tenant tenant) {
        Query<Account> queryBuilder;
        // Admins get every account. Other users get only what findAccountsQuery(user, true)
        // selects.
        if( user.isAdmin() ) {
            queryBuilder = DB.find( Account.class ).where().query();
        } else {
            queryBuilder = Account.findAccountsQuery( user, true);
        }
        // The trailing id makes the order deterministic when bank name, account name and IBAN are
        // equal.
        List<Account> list = queryBuilder.order( "bank.displayName, name, iban, id" ).findList();
        // short cut:
        if (tenant == null) {
            return list;
        }
        List<Account> returnList = new ArrayList<Account>();
        for( Account account : list ) {
            // An account's tenant is reached through its bank.
            if (Objects.equals( account.getBank().getTenant().getId(), tenant.getId())) {
                returnList.add( account );
            }
        }
        return returnList;
    }

    /**
     * Parses (safely) an integer, using a default value, if parsing fails.
     * @param sorting - The given sorting handler.
     * @param key - The key of the property to look up.
     * @param defaultValue - The default value to use, when parsing fails.
     * @return The parsed int or the default value.
     */
    protected static int safeParseInt(SortingHandler sorting, String key, int defaultValue) {
        String property = sorting.getProperty(key);
        int i = defaultValue;
        try {
            // A missing property reaches parseInt as null and throws NumberFormatException. The
            // default is then returned without a warning, because the null check below skips
            // logging.
            i = Integer.parseInt(property);
        } catch (NumberFormatException nfe) {
            if (property != null) {
                BLLoggerPlay.warning("Could not parse input string to integer: " + property);
                // Example: a stored "abc" logs a warning, clears the key and returns defaultValue,
                // so the next read is silent.
                sorting.setProperty(key, null); // as the value cannot be parsed, remove that date from property storage!
            }
        }
        return i;
    }

    /**
     * shortcut for non-grouped balanceslist.
     * @param request - the request
     * @param valueBalances - whether to display value balances
     * @return The view.
     */
    public Result balancelists(Http.Request request,
                               boolean valueBalances) {
        // No prepared forms and no CSV, so the page is rendered from stored settings only.
        return balancelists(request,
                valueBalances,
                null, null,
                null, false);
    }

    public Result balancelists_group( Http.Request request,
            Integer group, boolean valueBalances)
    {
        User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        // Stores the chosen group id as text, then redirects so the page is rebuilt from stored
        // settings.
        new SortingHandler( user, Sorting.Table.CM_VALUE_BALANCES2 ).setProperty( PROPKEY_GROUP, String.valueOf(group));
        return redirect( routes.BalanceLists.balancelists( valueBalances ));
    }

    /**
     * Main method.
     * @param valueBalances - A flag deciding, which balance list to display.
     *             <ul>
     *             <li><code>true</code> means value balances and</li>
     *             <li><tt>false</tt> means normal dayly balances.</li>
     *             </ul>
     * @param createcsv - whether to create the csv file
     *
     * @return The view.
     */
    private Result balancelists(Http.Request request,
                               boolean valueBalances,
                               Form<BalancelistsDatepickerForm> dateForm,
                               Form<NewValueGroupForm> newGroupForm,
                               Form<NewValueGroupForm> editGroupForm,
                               boolean createcsv) {
        User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        Messages messages = messagesApi.preferred(request);
        SortingHandler sorting = new SortingHandler( user, Sorting.Table.CM_VALUE_BALANCES2);
        // read meta data
        int groupId = Integer.parseInt( sorting.getProperty( PROPKEY_GROUP, "-1" ));
        // A missing group property yields "-1", meaning no specific group.
        CmValueGroup group = CmValueGroup.findById( groupId, user );
        // A stored id with no group found for this user falls back to -1. This keeps the edit form
        // below from being prepared.
        if (groupId != -1 && group == null) {
            groupId = -1; // set to no-specific
        }
        // from: Initializing and reading parameters:
        int diff = safeParseInt( sorting, PROPKEY_DATEDIFF, -3);
        Calendar cal = Calendar.getInstance();
        // Example: on the 10th with a stored offset of -3, the start date becomes the 7th at the
        // current time of day. The same Calendar is handed to the provider.
        cal.add( Calendar.DATE, diff ); // default set to: from = today - 3 days
        Date startDate = cal.getTime();
        // length;
        int dateCount = safeParseInt( sorting, PROPKEY_DATECOUNT, DEFAULT_DATE_COUNT);
        // set data provider
        IProgressMonitorWrapper monitorDummy = ProgressMonitorDummy.getInstance();
        // preference store
        DatabasePreferenceStore store = new DatabasePreferenceStore( Preference.ApplicationId.CM, user );
        // The data covers dateCount days from cal, with the daily or value balance mode and the
        // user's CM preferences.
        ValueBalancesDataProvider provider = new ValueBalancesDataProvider(group, cal, dateCount, valueBalances, store, monitorDummy );
        // This sorted array feeds only the CSV export. Page rendering calls
        // getPagedBalanceListsData, which fetches and sorts again.
        ValueBalancesDataProvider.Data[] data = ValueBalancesDataProvider.sort( provider.getData( user ), sorting.getSortingColumn(), sorting.isSortingAscending() );
        // generate csv file?
        boolean balancesWithAdvices = store.getBoolean( CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO );
        if (createcsv) {
            // The CSV path returns before any form is prepared, so form arguments are ignored
            // there.
            return createCSV( request, data, startDate, dateCount, valueBalances, balancesWithAdvices );
        }
        // forms
        if( dateForm == null ) {
            BalancelistsDatepickerForm dateFormPresets = new BalancelistsDatepickerForm();
            dateFormPresets.dateFrom = startDate;
            dateFormPresets.dateCount = dateCount;
            dateForm = formFactory.form(BalancelistsDatepickerForm.class).fill(dateFormPresets);
        } else if( !dateForm.hasErrors() ) {
            dateForm.get().dateFrom = startDate;
            dateForm.get().dateCount= dateCount;
        }
        if( newGroupForm == null ) {
            newGroupForm = formFactory.form( NewValueGroupForm.class );
        }
        // Edit form data is taken from the selected group only if a real group is selected and no
        // edit form with errors was passed in.
        if( editGroupForm == null && groupId > 0 ) {
            NewValueGroupForm value = NewValueGroupForm.fill( group );
            editGroupForm = formFactory.form( NewValueGroupForm.class).fill( value );
        }
        return ok( balancelists.render( 
                group,
                getPagedBalanceListsData( user, provider, sorting ),
                startDate,
                dateCount,
                valueBalances,
                balancesWithAdvices,
                sorting,
                dateForm,
                newGroupForm,
                editGroupForm, request, messages ));
    }

    public Result balancelists_page( Http.Request request, int pageNumber, int pageSize, boolean valueBalances) {
        User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        SortingHandler sorting = new SortingHandler( user, Sorting.Table.CM_VALUE_BALANCES2 );
        // Persists the page number and page size. getPagedBalanceListsData applies them through
        // computeForList.
        sorting.updatePage( pageNumber, pageSize );
        return redirect( routes.BalanceLists.balancelists( valueBalances ) );
    }
    
    public Result balancelists_sort( Http.Request request, boolean valueBalances, int sort, boolean asc) {
        User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        // Persists the sort column index and direction, which are read back on the next render.
        new SortingHandler( user, Sorting.Table.CM_VALUE_BALANCES2 ).updateSort( sort, asc );
        return redirect( routes.BalanceLists.balancelists( valueBalances ) );
    }

    public Result balancelists_form( Http.Request request, boolean valueBalances) {
    	
        Form<BalancelistsDatepickerForm> form = formFactory.form( BalancelistsDatepickerForm.class ).bindFromRequest( request );
        // Invalid input is rendered directly rather than redirected, so the bound form carries its
        // errors into the view.
        if( form.hasErrors() ) {
            return balancelists( request, valueBalances, form, null, null, false );
        }

        User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        SortingHandler sorting = new SortingHandler( user, Sorting.Table.CM_VALUE_BALANCES2 );
        String fdatepicker = null;
        if( form.get().dateFrom != null ) {
            Date from = form.get().dateFrom;
            Date today = Calendar.getInstance().getTime();
            // The chosen date is turned into a whole-day offset from now. Example: now is the 10th
            // at 14:00 and from is the 7th at 00:00, giving about -3.58 days, which rounds up to
            // -3. Read back later, this means three days before the day of reading.
            long diffMillis = from.getTime() - today.getTime();
            long diffDays = (int) Math.ceil( diffMillis / (1000 * 3600 * 24.0) );
            fdatepicker = String.valueOf( diffDays );
        }
        // An empty date stores null, so safeParseInt returns the default offset of -3 on the next
        // render.
        sorting.setProperty(PROPKEY_DATEDIFF, fdatepicker);
        fdatepicker = null;
        if( form.get().dateCount != null ) {
            fdatepicker = String.valueOf(form.get().dateCount);
        }
        // An empty day count likewise stores null, so DEFAULT_DATE_COUNT applies again.
        sorting.setProperty(PROPKEY_DATECOUNT, fdatepicker);
        
        return redirect( routes.BalanceLists.balancelists( valueBalances ) );
    }


    public Result createCSVExport(Http.Request request,
                                  boolean valueBalances) {
        // Runs the full main method with createcsv set, so the export uses exactly the stored
        // group, dates and sort order.
        return balancelists( request, valueBalances, null, null, null, true);
    }

    private Result createCSV( Http.Request request, ValueBalancesDataProvider.Data[] data,
            Date startDate, int dateCount,
            boolean valueBalances, boolean balancesWithAdvices )
    {
        Messages messages = messagesApi.preferred(request);
        File tmpFile = null;
        try {
            // The localized page title becomes the download file name, while the content goes to a
            // temporary file.
            String fileName = messages.at("balances.title") + ".csv";
            tmpFile = Util.createTempFile(fileName, ".tmp", true);
            // The file is written through EncryptData's stream. Try-with-resources closes the
            // stream before the file is handed out.
            try( OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile) ) {
                new BalanceListsCsvExport( startDate, dateCount, valueBalances, balancesWithAdvices, messages.lang().locale()).write( outputStream, Arrays.asList( data ) );
            }
            // The response is sent as CSV, with an attachment header carrying the localized file
            // name.
            return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true)
                    .as("text/comma-separated-values")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(fileName));

        } catch( IOException | GeneralSecurityException e ) {
            // Write or encryption failures do not produce a broken download. The user is sent back
            // to the list with a localized flash error.
            BLLoggerPlay.error("Failed to export balancelists overview to CSV file!", e);
            return redirect( routes.BalanceLists.balancelists( valueBalances ))
                    .flashing( "HTMLerror", messages.at( "error.failedcsvexport", Utils.getLocalizedMessage(e, messages) ));
        }
    }

    // ////////////////////////////////////////
    //
    // Value Groups
    //
    // ////////////////////////////////////////

    public Result newGroup( Http.Request request, boolean valueBalances ) {
        Form<NewValueGroupForm> form = formFactory.form( NewValueGroupForm.class ).bindFromRequest( request );
        Messages messages = messagesApi.preferred(request);

        // A fresh unsaved group. validateAndSave returns a form that may now hold validation
        // errors.
        CmValueGroup g = new CmValueGroup();
        // save
        if( !form.hasErrors() ) {
            form = form.get().validateAndSave( form, g, User.getUser( request.attrs().get( Security.USERNAME )), messages.lang().locale());
        }
        // present with error
        if( form.hasErrors() ) {
            // Only the new-group form is passed in, so the date and edit forms are rebuilt from
            // stored settings.
            return balancelists( request, valueBalances, null, form, null, false );
        }
        // present with result
        User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        SortingHandler sorting = new SortingHandler( user, Sorting.Table.CM_VALUE_BALANCES2 );
        // Selects the newly saved group so the redirected page shows it.
        sorting.setProperty( PROPKEY_GROUP, String.valueOf( g.getId()));
        return redirect( routes.BalanceLists.balancelists( valueBalances ));
    }

    public Result editGroup( Http.Request request, boolean valueBalances )
    {
        User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        SortingHandler sorting = new SortingHandler( user, Sorting.Table.CM_VALUE_BALANCES2 );
        // The group to edit is the one currently selected in the stored settings, not one named by
        // the request.
        int groupId = Integer.parseInt( sorting.getProperty( PROPKEY_GROUP, "-1" ));
        Form<NewValueGroupForm> form = formFactory.form( NewValueGroupForm.class ).bindFromRequest( request );
        CmValueGroup g = CmValueGroup.findById(groupId, User.getUser( request.attrs().get( Security.USERNAME )));
        Messages messages = messagesApi.preferred(request);

        // If the selected group cannot be found for this user, the edit is refused with a flash
        // message.
        if( g == null ) {
            return redirect( routes.BalanceLists.balancelists( valueBalances ) )
                    .flashing("error", messagesApi.preferred(request).at("balancelists.error.noSuchGroup"));
        }
        // save
        if( !form.hasErrors() ) {
            form = form.get().validateAndSave( form, g, User.getUser( request.attrs().get( Security.USERNAME )), messages.lang().locale());
        }
        // present with error
        if( form.hasErrors() ) {
            // The failed edit form is passed in, so the page shows the user's input instead of the
            // stored group values.
            return balancelists( request, valueBalances, null, null, form, false );
        }
        // present with result
        return redirect( routes.BalanceLists.balancelists( valueBalances ));
    }

    public Result deleteGroup( Http.Request request, boolean valueBalances)
    {
        User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        SortingHandler sorting = new SortingHandler( user, Sorting.Table.CM_VALUE_BALANCES2 );
        // Deletion also targets the currently selected group from stored settings.
        int groupId = Integer.parseInt( sorting.getProperty( PROPKEY_GROUP, "-1" ));
        CmValueGroup g = CmValueGroup.findById(groupId, User.getUser( request.attrs().get( Security.USERNAME )));

        if( g == null ) {
            return redirect( routes.BalanceLists.balancelists( valueBalances ) )
                    .flashing("error", messagesApi.preferred(request).at("balancelists.error.noSuchGroup"));
        }
        // delete; remove; back to non-specific
        CmValueGroup.delete( g );
        sorting = new SortingHandler( user, Sorting.Table.CM_VALUE_BALANCES2 );
        // Clearing the property makes getProperty fall back to "-1", so the page returns to no
        // specific group.
        sorting.setProperty( PROPKEY_GROUP, null );

        return redirect( routes.BalanceLists.balancelists( valueBalances ));
    }
}
