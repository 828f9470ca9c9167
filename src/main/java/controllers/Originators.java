/*
 * Play controller that lists, creates, edits, duplicates and deletes payment originators for the
 * logged-in user. Each action looks up the User from the username that the Security.Authenticated
 * authenticator stores in the request attributes. The overview's tenant filter, sort order and
 * paging are kept per user by SortingHandler: indexSort, indexWithPage and indexWithTenant only
 * write that state and redirect to index, which reads it back. Create, save, edit and update
 * choose a form class per PaymentType (DTAZV, SEPA, MT101), and each save passes through binding,
 * the form's own validate and then store. Create, save, update, duplicate and delete first check
 * the ALLOW_ORIGINATOR_RECORDING preference and redirect with an error flash when it is off.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.core.PreferenceConstants;

import io.ebean.Query;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.DtazvOriginatorForm;
import models.MT101OriginatorForm;
import models.OriginatorForm;
import models.SepaOriginatorForm;
import models.SimpleTextForm;
import models.TenantSelectForm;

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.payments.editoriginator;
import views.html.payments.neworiginator;
import views.html.payments.originators;

/**
 * Controller for managing payment originators.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class Originators extends Controller 
{
    
    /**
     * Supplies the request's preferred Messages for flash texts and the rendered views.
     */
    private final MessagesApi messagesApi;
    /**
     * Builds the typed, payment-specific forms and the tenant-select and id-list forms.
     */
    private final FormFactory formFactory;
    /**
     * Its current() executor runs the duplication supplier, so that work runs with the Play
     * application's class loader instead of a bare pool thread's.
     */
    private final ClassLoaderExecutionContext executionContext;
    
    /**
     * Maps a payment type to a help page path. SEPA and MANDATE share the SEPA page. Any other
     * type, including null, falls through to the record-originator page.
     */
    public static String editHelpUrl(PaymentType type) 
    {
        if (type == PaymentType.SEPA || type == PaymentType.MANDATE) 
        {
            return "payments/sepa-originator";
        }           
        else if( type == PaymentType.DTAZV )
            return "payments/dtazv-originator";
        else if( type == PaymentType.MT101 )
            return "payments/mt101-originator";
        return "payments/record-originator";
    }
    
    /**
     * Packs client-side settings into one string: a JSON object with numberOfTenants,
     * allowOriginatorRecording and a reallyDeleteMessage object holding the single and multiple
     * delete confirmation texts.
     */
    public static String loadJsParameters( Messages messages, boolean allowOriginatorRecording, int numberOfTenants )
    {
        ObjectNode resultJson = Json.newObject();
        
        resultJson.put( "numberOfTenants", numberOfTenants );
        resultJson.put( "allowOriginatorRecording", allowOriginatorRecording );
        
        ObjectNode reallyDeleteNode = resultJson.putObject( "reallyDeleteMessage" );
        reallyDeleteNode.put( "single", messages.at( "originators.reallydelete.message.single" ) );
        reallyDeleteNode.put( "multiple", messages.at( "originators.reallydelete.message.multiple", 999 ) ); // '999' is a dummy number
        
        return Base64.getEncoder().encodeToString( Json.asciiStringify( resultJson ).getBytes( StandardCharsets.US_ASCII ) );
    }
    
    @Inject
    public Originators( MessagesApi messagesApi, FormFactory formFactory, ClassLoaderExecutionContext executionContext ) 
    {
        this.messagesApi = messagesApi;
        this.formFactory = formFactory;
        this.executionContext = executionContext;
    }
    
    /* The actions.
    */
    
    public Result index( Http.Request request )
    {
        // Every action resolves the user the same way, and that user scopes all originator and
        // tenant lookups below.
        final User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        final Messages messages = messagesApi.preferred( request );
        // Holds the saved sort column, direction, page and named properties for the PMT_ORIGINATOR
        // table of this user.
        final SortingHandler sorting = new SortingHandler( user, Sorting.Table.PMT_ORIGINATOR );
        final Query<PaymentOriginator> query = PaymentOriginator.findQueryforUser( user );
        Tenant tenant;
        try {
            // The stored TENANT property defaults to "-1" when unset. A non-numeric value or any
            // exception from the lookup is logged and treated as no tenant filter, so a corrupt
            // setting never blocks the page.
            tenant = Tenant.findById( Integer.parseInt( sorting.getProperty( "TENANT", "-1" ) ), user, false );
        } catch( Exception ex ) {
            BLLoggerPlay.warning( "Invalid value for tenant in originators table!", ex );
            tenant = null;
        }
        if( tenant != null )
            query.where().eq( "tenant", tenant );
        
        final String sortColumn;
        // Column 1 sorts by paymentType. Column 2 sorts by tenant.name only when no tenant filter
        // is active, because with a filter every row has the same tenant. Every other value,
        // including 0, sorts by name. Example: column 2 with tenant 5 selected sorts by name.
        if( sorting.getSortingColumn() == 1 )
            sortColumn = "paymentType";
        else if( sorting.getSortingColumn() == 2 && tenant == null )
            sortColumn = "tenant.name";
        else
            sortColumn = "name";
        if( sorting.isSortingAscending() )
            query.orderBy( sortColumn + " ASC" );
        else
            query.orderBy( sortColumn + " DESC" );
        // Hands the fully filtered and ordered query to the handler before it is executed.
        sorting.computeForQuery( query );
        
        final Form<TenantSelectForm> tenantSelectForm = formFactory.form( TenantSelectForm.class );
        final List<PaymentOriginator> result;
        try {
            // A database failure is not rethrown; handleLoadOverviewFailed builds the response
            // from the table id and the index route.
            result = query.findList();
        } catch( PersistenceException ex ) {
            return GeneralUtils.handleLoadOverviewFailed( ex, messages, user, Sorting.Table.PMT_ORIGINATOR, routes.Originators.index() );
        }
        return ok( originators.render( result, tenantSelectForm, sorting, tenant, request, messagesApi.preferred( request ) ) );
    }
    
    /**
     * Stores the new sort choice and redirects, so index always rebuilds the list from the saved
     * state.
     */
    public Result indexSort( Http.Request request, int column, boolean ascending )
    {
        final User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        new SortingHandler( user, Sorting.Table.PMT_ORIGINATOR ).updateSort( column, ascending );
        return redirect( routes.Originators.index() );
    }
    
    /**
     * Saves the paging window (rows skipped and page size) and redirects to the overview.
     */
    public Result indexWithPage( Http.Request request, int skip, int pageSize )
    {
        final User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        new SortingHandler( user, Sorting.Table.PMT_ORIGINATOR ).updatePage( skip, pageSize );
        return redirect( routes.Originators.index() );
    }
    
    public Result indexWithTenant( Http.Request request, Integer tenantId )
    {
        final User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        // A null id is stored as a null property value rather than the text "null" that
        // String.valueOf would produce for a null object.
        new SortingHandler( user, Sorting.Table.PMT_ORIGINATOR ).setProperty( "TENANT", ( tenantId != null ? String.valueOf( tenantId ) : null ) );
        return redirect( routes.Originators.index() );
    }
    
    
    /**
     * Shows an empty form for a new originator of the named payment type.
     */
    public Result create( Http.Request request, String typeConstName )
    {
        final Messages messages = messagesApi.preferred( request );
        final User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        //if denied by preferences
        if( isOriginatorRecordingForbidden( user ) ) {
            return redirect( routes.Originators.index() )
                .flashing( "error", messages.at( "originators.recordingnotallowed" ) );
        }
        
        // valueOf throws IllegalArgumentException for a name that is not a PaymentType constant.
        // Only valid constants without a form here, such as MANDATE, reach the unknown-type
        // redirect below.
        final PaymentType type = PaymentType.valueOf( typeConstName );
        final Form<? extends OriginatorForm> originatorForm;
        if( type == PaymentType.DTAZV )
            originatorForm = formFactory.form( DtazvOriginatorForm.class ).fill( new DtazvOriginatorForm() );
        else if( type == PaymentType.SEPA )
            originatorForm = formFactory.form( SepaOriginatorForm.class ).fill( new SepaOriginatorForm() );
        else if( type == PaymentType.MT101 )
            originatorForm = formFactory.form( MT101OriginatorForm.class ).fill( new MT101OriginatorForm() );
        else {
            return redirect( routes.Originators.index() )
                    .flashing( "error", messages.at( "originators.unknownpaymenttype", typeConstName ) );
        }
        
        //load the user's default form settings
        originatorForm.value().ifPresent( t -> { t.loadDefaultFormSettings( user ); } );
        // The null flash map means the view shows no extra message on a fresh form.
        return ok( neworiginator.render( originatorForm, type, null, request, messages ) );
    }
    
    public Result edit( Http.Request request, int originatorId )
    {
        return editOriginator( request, originatorId, false );
    }
    
    public Result editMode( Http.Request request, int originatorId )
    {
        return editOriginator( request, originatorId, true );
    }
    
    /**
     * The shared body of edit and editMode; editMode only tells the view whether to open in edit
     * mode. Unlike the saving actions, it does not check the recording preference.
     */
    public Result editOriginator( Http.Request request, int originatorId, boolean editMode )
    {
        final Messages messages = messagesApi.preferred( request );
        final User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        
        // Returns null for an id not found for this user, which leads to the unknown-originator
        // redirect.
        final PaymentOriginator originator = PaymentOriginator.findById( originatorId, user );
        if( originator == null ) {
            return redirect( routes.Originators.index() )
                .flashing( "error", messages.at( "originators.unknown" ) );
        }
        
        final Form<? extends OriginatorForm> editForm;
        // The form class follows the stored originator's type, and each form is filled from the
        // existing originator.
        if( originator.getPaymentType() == PaymentType.DTAZV )
            editForm = formFactory.form( DtazvOriginatorForm.class ).fill( new DtazvOriginatorForm( originator ) );
        else if( originator.getPaymentType() == PaymentType.SEPA )
            editForm = formFactory.form( SepaOriginatorForm.class ).fill( new SepaOriginatorForm( originator ) );
        else if( originator.getPaymentType() == PaymentType.MT101 )
            editForm = formFactory.form( MT101OriginatorForm.class ).fill( new MT101OriginatorForm( originator ) );
        else {
            return redirect( routes.Originators.index() )
                .flashing( "error", messages.at( "originators.unknownpaymenttype", originator.getPaymentType() ) );
        }
        final Form<TenantSelectForm> tenantSelectForm = formFactory.form( TenantSelectForm.class );
        
        // The null flash map means the view shows no extra message.
        return ok( editoriginator.render( editForm, originatorId, originator.getPaymentType(), tenantSelectForm, editMode, null, request, messages ) );
    }
    
    /**
     * Validates in two stages: binding errors from the typed form come first, and the form's own
     * validate runs only when binding succeeded. It receives null as the existing originator
     * because none exists yet.
     */
    public Result saveNew( Http.Request request, String typeConstName )
    {
        final Messages messages = messagesApi.preferred( request );
        final User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        //if denied by preferences
        if( isOriginatorRecordingForbidden( user ) ) {
            return redirect( routes.Originators.index() )
                .flashing( "error", messages.at( "originators.recordingnotallowed" ) );
        }
        
        final PaymentType type = PaymentType.valueOf( typeConstName );
        final Form<? extends OriginatorForm> originatorForm;
        if( type == PaymentType.DTAZV )
            originatorForm = formFactory.form( DtazvOriginatorForm.class ).bindFromRequest( request );
        else if( type == PaymentType.SEPA )
            originatorForm = formFactory.form( SepaOriginatorForm.class ).bindFromRequest( request );
        else if( type == PaymentType.MT101 )
            originatorForm = formFactory.form( MT101OriginatorForm.class ).bindFromRequest( request );
        else {
            return redirect( routes.Originators.index() )
                    .flashing( "error", messages.at( "originators.unknownpaymenttype", typeConstName ) );
        }
        
        //validate form
        final Form<? extends OriginatorForm> validatedForm;
        if( originatorForm.hasErrors() )
            validatedForm = originatorForm;
        else
            validatedForm = originatorForm.get().validate( originatorForm, user, messages, null );
        //if something is not correct
        if( validatedForm.hasErrors() ) {
            // Errors are passed to the view as a map instead of a redirect flash, so the user's
            // bound input stays on the re-rendered page.
            final Map<String, String> flashMap = new HashMap<>();
            flashMap.put( "error", messages.at( "general.formerror" ) );
            return ok( neworiginator.render( validatedForm, type, flashMap, request, messages ) );
        }
        //store new originator
        final PaymentOriginator newOriginator = new PaymentOriginator();
        // The type comes from the URL, not from the posted form, and is set before store fills the
        // other fields.
        newOriginator.setPaymentType( type );
        try {
            // An IOException from store is logged and shown as an HTML error on the same form. The
            // creation event is logged only after a successful store.
            validatedForm.get().store( newOriginator, user );
        } catch( IOException ex ) {
            BLLoggerPlay.error( "Failed to save payment originator!", ex );
            final Map<String, String> flashMap = new HashMap<>();
            // The key HTMLerror and getLocalizedMessage turn the exception into a localized
            // message for the re-rendered page.
            flashMap.put( "HTMLerror", views.Utils.getLocalizedMessage( ex, messages ) );
            return ok( neworiginator.render( validatedForm, type, flashMap, request, messages ) );
        }
        //log event
        Logger.logOriginatorCreated( user, newOriginator );
        //return to overview
        return redirect( routes.Originators.index() ).flashing( "success", messages.at( "originators.created" ) );
    }
    
    /**
     * Like saveNew, but it loads the existing originator first and stores into it instead of a new
     * entity.
     */
    public Result update( Http.Request request, Integer originatorId )
    {
        final Messages messages = messagesApi.preferred( request );
        final User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        //if denied by preferences
        if( isOriginatorRecordingForbidden( user ) ) {
            return redirect( routes.Originators.index() )
                .flashing( "error", messages.at( "originators.recordingnotallowed" ) );
        }
        
        final PaymentOriginator originator = PaymentOriginator.findById( originatorId, user );
        if( originator == null ) {
            return redirect( routes.Originators.index() )
                .flashing( "error", messages.at( "originators.unknown" ) );
        }
        
        final Form<? extends OriginatorForm> originatorForm;
        // The form class follows the stored originator's type, never a type sent with the request.
        if( originator.getPaymentType() == PaymentType.DTAZV )
            originatorForm = formFactory.form( DtazvOriginatorForm.class ).bindFromRequest( request );
        else if( originator.getPaymentType() == PaymentType.SEPA )
            originatorForm = formFactory.form( SepaOriginatorForm.class ).bindFromRequest( request );
        else if( originator.getPaymentType() == PaymentType.MT101 )
            originatorForm = formFactory.form( MT101OriginatorForm.class ).bindFromRequest( request );
        else {
            return redirect( routes.Originators.index() )
                .flashing( "error", messages.at( "originators.unknownpaymenttype", originator.getPaymentType() ) );
        }
        // A blank tenant-select form, needed only because the edit view takes one when the page is
        // re-rendered.
        final Form<TenantSelectForm> tenantSelectForm = formFactory.form( TenantSelectForm.class );
        
        //validate form
        final Form<? extends OriginatorForm> validatedForm;
        // Same two-stage validation as saveNew, but the form's validate receives the existing
        // originator instead of null.
        if( originatorForm.hasErrors() )
            validatedForm = originatorForm;
        else
            validatedForm = originatorForm.get().validate( originatorForm, user, messages, originator );
        //if something is not correct
        if( validatedForm.hasErrors() ) {
            final Map<String, String> flashMap = new HashMap<>();
            flashMap.put( "error", messages.at( "general.formerror" ) );
            // Re-renders in edit mode (Boolean.TRUE) so the user can correct the fields straight
            // away.
            return ok( editoriginator.render( validatedForm, originatorId, originator.getPaymentType(), tenantSelectForm, Boolean.TRUE, flashMap, request, messages ) );
        }
        //update originator
        try {
            validatedForm.get().store( originator, user );
        } catch( IOException ex ) {
            BLLoggerPlay.error( "Failed to save payment originator!", ex );
            final Map<String, String> flashMap = new HashMap<>();
            flashMap.put( "HTMLerror", views.Utils.getLocalizedMessage( ex, messages ) );
            return ok( editoriginator.render( validatedForm, originatorId, originator.getPaymentType(), tenantSelectForm, Boolean.TRUE, flashMap, request, messages ) );
        }
        // After a successful update the user goes back to the edit page of the same originator,
        // not to the overview.
        return redirect( routes.Originators.edit( originatorId ) ).flashing( "success", messages.at( "originators.updated" ) );
    }
    
    public CompletionStage<Result> duplicate( Http.Request request )
    {
        return duplicateOriginators( request, null );
    }
    
    public CompletionStage<Result> duplicateOriginator( Http.Request request, Integer originatorId )
    {
        return duplicateOriginators( request, originatorId );
    }
    
    /**
     * With an id it copies that one originator and returns to its edit page. Without one it reads
     * the id list from the posted text field and returns to the overview.
     */
    public CompletionStage<Result> duplicateOriginators( Http.Request request, Integer originatorId )
    {
        final Messages messages = messagesApi.preferred( request );
        final User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        final Call redirectToCall;
        final String originatorIds;
        if( originatorId != null ) {
            originatorIds = originatorId.toString();
            redirectToCall = routes.Originators.edit( originatorId );
        } else {
            originatorIds = formFactory.form( SimpleTextForm.class ).bindFromRequest( request ).get().text;
            redirectToCall = routes.Originators.index();
        }
        // The request forms are bound here, on the request thread, so the async supplier only
        // captures plain values: user, messages, ids, tenant id and redirect target.
        final Form<TenantSelectForm> tenantSelectForm = formFactory.form( TenantSelectForm.class ).bindFromRequest( request );
        final Integer tenantId = tenantSelectForm.get().getSelectedTenantId(); 
        
        // The permission check, lookups and saves all run inside the supplier, so a denied request
        // also completes asynchronously with a redirect.
        return CompletableFuture.supplyAsync(
             () -> {
                 //if denied by preferences
                 if( isOriginatorRecordingForbidden( user ) ) {
                     return redirect( redirectToCall )
                         .flashing( "error", messages.at( "originators.recordingnotallowed" ) );
                 }

                 // An empty selection skips the database query, and the loop below then saves
                 // nothing.
                 final List<Integer> selectedIds = GeneralUtils.getSelectionIds( originatorIds );
                 final List<PaymentOriginator> selectedOriginators = ( selectedIds.isEmpty() ? null : PaymentOriginator.findByIdList( selectedIds, user ) );
                 // A null tenant here means each copy keeps the tenant of its source originator.
                 final Tenant selectedTenant = ( tenantId != null ? Tenant.findById( tenantId, user, false ) : null );
                 int duplicated = 0;

                 if( selectedOriginators != null && !selectedOriginators.isEmpty() )
                 {
                     for( PaymentOriginator oldOriginator : selectedOriginators ) {
                         //use the selected tenant, otherwise keep the tenant of the old originator
                         final Tenant newTenant = ( selectedTenant != null ? selectedTenant : oldOriginator.getTenant() );
                         // Each copy gets a suffixed unique name, the same type and originator
                         // info and the chosen tenant. Example: copying "Main.1" when "Main.1.1"
                         // exists in that tenant yields "Main.1.2".
                         final PaymentOriginator newOriginator = new PaymentOriginator();
                         //the name has to be unique for payment type and tenant
                         newOriginator.setName( getUniqueOriginatorName( oldOriginator.getPaymentType(), oldOriginator.getName(), newTenant ) );
                         newOriginator.setPaymentType( oldOriginator.getPaymentType() );
                         newOriginator.setOriginatorInfo( oldOriginator.getOriginatorInfo() );
                         newOriginator.setTenant( newTenant );
                         // Each copy is saved on its own as the loop runs, and only the copies
                         // saved so far are counted and logged.
                         newOriginator.save();

                         duplicated++;
                         //log event
                         Logger.logOriginatorCreated( user, newOriginator );
                     }
                 }
                 final String flashType;
                 // No copies yields a warning flash, though it still uses the duplicated message
                 // with count 0.
                 if( duplicated == 0 )
                     flashType = "warning";
                 else
                     flashType = "success";
                 return redirect( redirectToCall )
                         .flashing( flashType, messages.at( "originators.duplicated", duplicated ) );
        }, executionContext.current() );
    }
    
    public Result delete( Http.Request request )
    {
        return deleteOriginators( request, null );
    }
    
    public Result deleteOriginator( Http.Request request, Integer originatorId )
    {
        return deleteOriginators( request, originatorId );
    }
    
    /**
     * Synchronous counterpart of duplicateOriginators: a single id or the posted id list, then one
     * bulk delete.
     */
    public Result deleteOriginators( Http.Request request, Integer originatorId )
    {
        final Messages messages = messagesApi.preferred( request );
        final User user = User.getUser( request.attrs().get( Security.USERNAME ) );
        //if denied by preferences
        if( isOriginatorRecordingForbidden( user ) ) {
            return redirect( routes.Originators.index() )
                .flashing( "error", messages.at( "originators.recordingnotallowed" ) );
        }
        
        final String originatorIds;
        if( originatorId != null )
            originatorIds = originatorId.toString();
        else
            originatorIds = formFactory.form( SimpleTextForm.class ).bindFromRequest( request ).get().text;
        final List<Integer> selectedIds = GeneralUtils.getSelectionIds( originatorIds );
        // Only ids that resolve for this user are loaded, so the count below is the number of
        // originators actually deleted.
        final List<PaymentOriginator> selectedOriginators = PaymentOriginator.findByIdList( selectedIds, user );

        //count for the result message
        int deleted = selectedOriginators.size();
        // The deletion events are logged after the bulk delete, using the entity objects already
        // loaded.
        PaymentOriginator.delete( selectedOriginators );
        for( PaymentOriginator originator : selectedOriginators ) {
            Logger.logOriginatorDeleted( user, originator );
        }
        final String flashType;
        // Nothing matched means a warning flash with count 0 instead of success.
        if( deleted == 0 )
            flashType = "warning";
        else
            flashType = "success";
        return redirect( routes.Originators.index() )
                .flashing( flashType, messages.at( "originators.deleted", deleted ) );
    }

    /* Some private helper methods.
    */ 
    
    private boolean isOriginatorRecordingForbidden( User user )
    {
        // Recording is forbidden unless the PAYMENTS preference ALLOW_ORIGINATOR_RECORDING reads
        // true for this user.
        return !new DatabasePreferenceStore( Preference.ApplicationId.PAYMENTS, user )
                .getBoolean( PreferenceConstants.ALLOW_ORIGINATOR_RECORDING );
    }
      
    /**
     * Tries baseName.1, baseName.2 and so on, with one lookup per candidate. It returns the first
     * name with no originator of the same type and tenant. Candidates run from 1 to
     * Integer.MAX_VALUE - 1, so n never overflows, and null is returned only when all of them are
     * taken.
     */
    private String getUniqueOriginatorName( PaymentType type, String baseName, Tenant tenant )
    {
        int n = 1;
        while( n < Integer.MAX_VALUE ) {
            // The post-increment makes each pass test the next suffix. Example: with "Main.1"
            // taken, the first pass fails and the second returns "Main.2".
            final String result = baseName + "." + n++;
            if( PaymentOriginator.findOriginatorByName( type, result, tenant ) == null )
                return result;
        }
        //no unique name found
        return null;
    }
    
}
