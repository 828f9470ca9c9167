/*
 * Lets an admin copy the database contents to another JDBC database, run a hand-written SQL
 * statement, and start an account reorganization. A migration starts in execute: it validates the
 * form, opens a test connection to the target with plain JDBC, then hands a MigrationHandler to a
 * new thread. That single static handler is the state shared by form, status and currentProgress.
 * They read its fields while the thread updates them, because the handler is also the progress
 * monitor passed to the migration runner. form discards the handler once it has finished, after
 * writing the admin log entry for the outcome.
 */
package controllers;

import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.database.DatabaseMigrationRunner;
import de.garvovio.banking.database.DatabaseUpdateRunner;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.api.DatabaseReorganize;
import de.garvovio.banking.database.api.JdbcSettings;
import de.garvovio.banking.database.vo.ClusterNode;
import de.garvovio.banking.database.vo.User;
import de.garvovio.persistence.DBType;
import de.garvovio.util.IProgressMonitorWrapper;

import io.ebean.SqlRow;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;

import models.Database;
import models.SimpleTextForm;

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

import views.Utils;
import views.html.settings.databasemigration;
import views.html.settings.databasequery;
import views.html.settings.databasereorganize;

/**
 * Migrates the database contents to another database and executes custom SQL queries.
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public final class DatabaseMigration extends Controller
{
    /**
     * Handler to migrate the database.
     */
    private static volatile MigrationHandler migrationHandler;

    /**
     * The used {@link FormFactory}.
     */
    private final FormFactory formFactory;

    /**
     * The used {@link MessagesApi}.
     */
    private final MessagesApi messagesApi;

    /**
     * The {@link ClassLoaderExecutionContext} for blocking operations.
     */
    private final ClassLoaderExecutionContext executionContext;
    
    /**
     * Returns the current progress value of the database migration.
     * @return current progress in percentage (0 to 100).
     */
    public static int currentProgress() {
       // Percent is worked times 100 divided by totalWork, rounded: 30 of 120 units gives 25.
       // Before any task has begun both counts are 0, 0/0.0 is NaN, and Math.round(NaN) yields 0.
       if (migrationHandler != null) {
          return (int)Math.round((migrationHandler.worked * 100d) / migrationHandler.totalWork); 
       }
       // No handler means no migration since form last discarded one.
       return 0;
    }

    /**
     * Creates a new instance with injected dependencies.
     * @param formFactory the {@link FormFactory}
     * @param messagesApi the {@link MessagesApi}
     * @param executionContext the {@link ClassLoaderExecutionContext} for blocking operations
     */
    @Inject
    public DatabaseMigration(FormFactory formFactory, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext)
    {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
        this.executionContext = executionContext;
    }

    /**
     * Displays the HTML form to the user to start the database migration.
     * @param request the {@link Request}
     * @return the migration form or a redirect with an error message
     */
    public Result form(Http.Request request)
    {
        // The user name comes from the request attributes that the Security.Authenticated
        // authenticator fills in.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = this.messagesApi.preferred(request);
       
        // Non-admins and cluster nodes are turned away. execute repeats both checks, so posting
        // the form directly gets the same refusals.
        if (!user.isAdmin()) {
            return redirect(routes.Preferences.showAdminPreferences(null)).
       		        flashing("error", messages.at("databasemigration.noadmin"));
         } 
         else if (ClusterNode.getThisNode() != null) {
            // Not available in a cluster setup.
            return redirect(routes.Preferences.showAdminPreferences(null)).
                    flashing("error", messages.at("cluster.error.unavailableInCluster"));
         }
         else {
            final String status;
            final boolean finished;
            // A null status and finished true mean no migration is known, and the page shows a
            // plain start form.
            if (migrationHandler != null) {
               status = migrationHandler.buildStatusMessage(messages);
               finished = !migrationHandler.running;
            }
            else {
               status = null;
               finished = true;
            }
  
            
            // A finished handler is logged and dropped here, so its outcome appears on this page
            // once. The next view shows a fresh form, and status answers NOTRUNNING.
            if (finished && migrationHandler != null) {
               if (migrationHandler.caught != null) {
                  // caught holds either a thrown exception or the runner's wrapped error message,
                  // so both count as a failed migration.
                  new AdminLogger(BLLoggerAdmin.getLogger()).logDatabaseMigrationFinishedError(user, migrationHandler.dbType.name(), 
                                                                                               migrationHandler.jdbcUrl, migrationHandler.dbUser);
               }
               else {
                  new AdminLogger(BLLoggerAdmin.getLogger()).logDatabaseMigrationFinishedSuccess(user, migrationHandler.dbType.name(), 
                                                                                                 migrationHandler.jdbcUrl, migrationHandler.dbUser);
               }
               // Dropping the handler lets execute start a new migration.
               migrationHandler = null;
            }
            
            return ok(databasemigration.render(this.formFactory.form(Database.class), status, finished, request, messages));
         }
    }

    /**
     * Starts the database migration.
     * @param request the {@link Request}
     * @return redirects to the database migration form
     */
    public CompletionStage<Result> execute(Http.Request request)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = this.messagesApi.preferred(request);
        // The body runs on the blocking execution context. The class lock makes the running check
        // and the handler assignment one step, so two concurrent posts cannot both start a
        // migration.
        return CompletableFuture.supplyAsync(() -> {
          synchronized (DatabaseMigration.class) {
           if (!user.isAdmin()) {
               return redirect(routes.Preferences.showAdminPreferences(null)).
            		       flashing("error", messages.at("databasemigration.noadmin"));
            }
            else if (ClusterNode.getThisNode() != null) {
               // Not available in a cluster setup.
               return redirect(routes.Preferences.showAdminPreferences(null)).
                       flashing("error", messages.at("cluster.error.unavailableInCluster"));
            }
            else if (migrationHandler != null && migrationHandler.running) {
                // A running migration is never replaced. The user is just sent back to the
                // progress view.
                return redirect(routes.DatabaseMigration.form());
            }
            else {
               Form<Database> form = this.formFactory.form(Database.class).bindFromRequest(request);
               if (form.hasErrors()) {
                  return ok(databasemigration.render(form, null, Boolean.TRUE, request, messages));
               }
               else {
                  // A second, model-level validation returns the form with any errors it adds.
                  form = form.get().validate(form);
                  if (form.hasErrors()) {
                     return ok(databasemigration.render(form, null, Boolean.TRUE, request, messages));
                  }
                  else {
                     // The handler is assigned before the connection test. Meanwhile status sees
                     // running true and reports progress 0 with no task.
                     migrationHandler = new MigrationHandler(form.get().url, form.get().username, form.get().password,
                                                             messages.lang().toLocale());
                     // The test connection also sets dbType, which both run and the admin log
                     // entry below need.
                     if (!migrationHandler.checkDatabaseConnection()) {
                        migrationHandler = null;
                        return ok(databasemigration.render(form.withGlobalError("databasemigration.connectfailed"), null, 
                                                           Boolean.TRUE, request, messages));
                     }
                     // The migration runs on its own thread, and this request returns at once with
                     // a redirect to the progress page.
                     new Thread(migrationHandler).start();
                     new AdminLogger(BLLoggerAdmin.getLogger()).logDatabaseMigrationStarted(user, migrationHandler.dbType.name(), 
                                                                                            form.get().url, form.get().username);
                     return redirect(routes.DatabaseMigration.form()).
            		        flashing("success", messages.at("databasemigration.started"));
                  }
               }
            }
          }
        }, executionContext.current());
    }

    /**
     * Returns the status of the migration.
     * @return the status
     */
    public Result status()
    {
        // caught is checked before running, so a failure reads ERROR even in the short span before
        // the thread clears running. READY and ERROR stay until form discards the handler.
        if (migrationHandler == null) {
            return ok("NOTRUNNING");
        }
        else if (migrationHandler.caught != null) {
            return ok("ERROR");
        }
        else if (!migrationHandler.running) {
            return ok("READY");
        }
        else {
            // For example, this sends {"task":"Copy accounts","progress":25}, with the task name
            // taken from the latest beginTask or subTask.
            return ok(Json.newObject().put("task", migrationHandler.currentTaskName).
                                       put("progress", currentProgress()).
                                       toString());
        }
    }

    /**
     * Returns the HTML form to execute a custom SQL query.
     * @param request the {@link Request}
     * @return the {@link Result}
     */
    public Result query(Http.Request request)
    {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Unlike form, this treats a missing user like a non-admin.
        if (user == null || !user.isAdmin()) {
            return redirect(routes.Preferences.showAdminPreferences(null));
        }
        else {
           return ok(databasequery.render(this.formFactory.form(SimpleTextForm.class), null, 
                                          request, this.messagesApi.preferred(request)));
        }
    }

    /**
     * Executes a custom SQL query.
     * @param request the {@link Request}
     * @return the query page with the result or a redirect
     */
    public CompletionStage<Result> executeQuery(Http.Request request)
    {
        Messages messages = this.messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        return CompletableFuture.supplyAsync(() -> {
           if (user == null || !user.isAdmin()) {
               return redirect(routes.Preferences.showAdminPreferences(null));
            }
            else {
               String resultMessage;
               Form<SimpleTextForm> form = this.formFactory.form(SimpleTextForm.class).bindFromRequest(request);
               // Blank text gets a required-field error, so neither path below runs on empty
               // input.
               if (!form.hasErrors() && (form.get().text == null || form.get().text.isEmpty()))
               {
                  form = form.withError("text", messages.at("error.required"));
               }
               if (!form.hasErrors())
               {
                  String query = form.get().text.trim();
                  try {
                     // The first keyword of the trimmed text picks the path, and only text longer
                     // than 6 characters takes the query path. "SELECT 1" and "SHOW TABLES" are
                     // run as queries, while "DELETE FROM x" goes to sqlUpdate.
                     if (query.length() > 6 && (query.substring(0, 6).equalsIgnoreCase("SELECT") ||
                                                query.substring(0, 4).equalsIgnoreCase("SHOW"))) {
                        StringBuilder builder = new StringBuilder();
                        // Each result row becomes one line of the result text, using the row's
                        // toString.
                        for (SqlRow row : DB.sqlQuery(query).findList()) {
                           builder.append(row.toString()).append('\n');
                        }
                        resultMessage = builder.toString();
                        new AdminLogger(BLLoggerAdmin.getLogger()).logExecutedCustomSqlQuery(user, query);
                     }
                     else {
                        int nRowsModified = DB.sqlUpdate(query).execute();
                        resultMessage = messages.at("databasequery.result.done", nRowsModified);
                        // An update that changed nothing is logged as a query. Otherwise the admin
                        // log records the number of changed rows.
                        if (nRowsModified == 0) {
                           new AdminLogger(BLLoggerAdmin.getLogger()).logExecutedCustomSqlQuery(user, query);
                        }
                        else {
                           new AdminLogger(BLLoggerAdmin.getLogger()).logExecutedCustomSqlUpdate(user, query, nRowsModified);
                        }
                     }
                  }
                  catch (Throwable t) {
                     BLLoggerPlay.error("Failed to execute custom query: \"" + query + '\"', t);
                     resultMessage = Utils.getLocalizedMessage(t, messages);
                  }
               }
               else {
                  // With form errors no statement runs, and the page shows the errors without a
                  // result.
                  resultMessage = null;
               }
               return ok(databasequery.render(form, resultMessage, request, messages));
            }
        }, executionContext.current());
    }
    
    /**
     * Executes {@link DatabaseReorganize}.
     * @param request the {@link Request}
     * @return a message with the merged bank accounts
     */
    public CompletionStage<Result> reorganize(Http.Request request)
    {
       Messages messages = this.messagesApi.preferred(request);
       User user = User.getUser(request.attrs().get(Security.USERNAME));
       return CompletableFuture.supplyAsync(() -> {
          if (user == null || !user.isAdmin()) {
             return redirect(routes.Preferences.showAdminPreferences(null));
          }
          String msg;
          try { 
             // The returned text lists the merged accounts one per line. An empty string means
             // nothing was merged.
             msg =  DatabaseReorganize.doIt();
          } catch (Exception exception) {
             BLLoggerPlay.error("An error occurred while merging accounts", exception);
             // The exception's toString is appended to the localized error text in the flash
             // message.
             return redirect(routes.Preferences.showAdminPreferences(null)).
                        flashing("error", messages.at("databasereorganize.error") + ' ' + exception);
          }
          if (!msg.isEmpty()) {
             new AdminLogger(BLLoggerAdmin.getLogger()).logDatabaseAccountsMerged(user);
             // Line breaks become commas for display, so "A\nB" is shown as "A, B".
             return ok(databasereorganize.render(messages.at("databasereorganize.account") + ' ' + msg.replaceAll("\n", ", "),
                                                 request, messages));
          }
          return ok(databasereorganize.render(messages.at("databasereorganize.nothing"), request, messages)); 
       }, executionContext.current());
    }

    /**
     * Executes the database migration in a background thread.
     */
    private static final class MigrationHandler implements Runnable, IProgressMonitorWrapper
    {
        /**
         * The JDBC URL to connect to.
         */
        private final String jdbcUrl;
        
        /**
         * The database user.
         */
        private final String dbUser;
        
        /**
         * The database password.
         */
        private final String dbPassword;
        
        /**
         * The locale of the user.
         */
        private final Locale locale;
        
        /**
         * The database type of the database to connect to.
         */
        private DBType dbType;
        
        /**
         * Is the thread still running?
         */
        private boolean running;
        
        /**
         * The point in time at which the migration was started.
         */
        private Date startTime;
        
        /**
         * The current task name.
         */
        private String currentTaskName;
        
        /**
         * Exception that has been thrown while the process was running.
         */
        private Throwable caught;
        
        /**
         * How many work units we need to do all in all (calculated during runtime)
         */
        private int totalWork;
        
        /**
         * How much work units we already worked on
         */
        private int worked;

        /**
         * Creates a new instance.
         * @param jdbcUrl the JDBC URL of the database
         * @param dbUser the database user
         * @param dbPassword the database password
         * @param locale the locale of the user
         */
        public MigrationHandler(String jdbcUrl, String dbUser, String dbPassword, Locale locale)
        {
            // Credentials are kept for the whole run because they are passed to the runner and
            // also stored as the new settings.
            this.jdbcUrl = jdbcUrl;
            this.dbUser = dbUser;
            this.dbPassword = dbPassword;
            this.locale = locale;
            // running from its creation, so that a status asked before the thread starts doesn't read READY
            this.running = true;
        }

        /**
         * Resets all progress fields, migrates, and on success stores the target as the new
         * database settings and reconnects. The pending schema updates are then run on this thread
         * before running turns false.
         */
        @Override
        public void run()
        {
            this.running = true;
            this.startTime = new Date();
            this.currentTaskName = null;
            this.caught = null;
            this.totalWork = 0;
            this.worked = 0;
            try {
                // dbType was set by checkDatabaseConnection in execute before this thread started,
                // and the runner reports progress back through this handler.
                DatabaseMigrationRunner migrationRunner = new DatabaseMigrationRunner(this.dbType, this.jdbcUrl, this.dbUser,
                                                                                      this.dbPassword, false, BLLoggerPlay.getLogger(),
                                                                                      Setup.WORKSPACE_DIRECTORY, 
                                                                                      this.locale);
                migrationRunner.run(this);
                
                // A null error message means success. Only then are the new settings stored, so a
                // failed migration leaves the configured database unchanged.
                if (migrationRunner.getErrorMessage() == null) {
                   JdbcSettings jdbcSettings = new JdbcSettings(Setup.WORKSPACE_DIRECTORY, this.dbType, this.jdbcUrl, this.dbUser, this.dbPassword);
                   jdbcSettings.storeSettings();
                   
                   // The swap is done under the DatabaseConnection class lock.
                   // initDatabaseConnection creates a connection only when none is registered,
                   // then returns the runner with the updates it found.
                   synchronized (DatabaseConnection.class) {
                      DatabaseConnection.shutdown();
                      // webUpdates executes each pending update in version order and removes it
                      // from the runner's list after it succeeds.
                      DatabaseUpdateRunner updateRunner = DatabaseConnection.initDatabaseConnection(Setup.WORKSPACE_DIRECTORY);
                      ((DatabaseConnection) DatabaseConnection.getInstance()).webUpdates(updateRunner);
                   }
                }
                else {
                   // The runner's error text is wrapped as a Throwable, so status and
                   // buildStatusMessage treat it like a thrown failure.
                   this.caught = new Throwable(migrationRunner.getErrorMessage());
                }
            }
            catch (Throwable t) {
                // The early return still passes through finally, so running is cleared on every
                // exit.
                BLLoggerPlay.error("Database migration failed!", t);
                this.caught = t;
                return;
            }
            finally {
                // Clearing running is what lets form and status report the finished result.
                this.running = false;
            }
        }
        
        /*
         * @see IProgressMonitorWrapper#beginTask(java.lang.String, int)
         */
        public void beginTask(String name, int totalWork)
        {
           this.currentTaskName = name;
           // totalWork is added up across tasks, so tasks of 50 and 70 units give a total of 120.
           this.totalWork += totalWork;
        }

        /*
         * @see IProgressMonitorWrapper#subTask(java.lang.String)
         */
        public void subTask(String name)
        {
           this.currentTaskName = name;
        }

        /*
         * @see IProgressMonitorWrapper#isCanceled()
         */
        public boolean isCanceled()
        {
           // The migration cannot be cancelled from the web page.
           return false;
        }

        /*
         * @see IProgressMonitorWrapper#worked(int)
         */
        public void worked(int work)
        {
           this.worked += work;
        }

        /*
         * @see IProgressMonitorWrapper#done()
         */
        public void done()
        {
           // Marks all known work as done, so currentProgress reads 100.
           this.worked = this.totalWork;
        }
        
        /*
         * @see IProgressMonitorWrapper#newSubMonitor(int)
         */
        public IProgressMonitorWrapper newSubMonitor(int ticks)
        {
           // Sub-monitors share this handler, so their ticks raise the total and their work adds
           // to the same counter.
           this.totalWork += ticks;
           return this;
        }
        
        /**
         * Checks if the configured database connection can be established.
         * @return if the database connection can be established
         */
        public boolean checkDatabaseConnection()
        {
           Connection conn = null;
           try {
              // The ${workspace_loc} placeholder is replaced only for this test. The unchanged URL
              // is what the runner receives and what gets stored.
              conn = DriverManager.getConnection(this.jdbcUrl.replace("${workspace_loc}", Setup.WORKSPACE_DIRECTORY.getAbsolutePath()), 
                                                 this.dbUser, this.dbPassword);
              // The database type is read from the open connection and decides the type used for
              // the migration.
              this.dbType = DBType.getInstance(conn);
              return true;
           }
           catch (SQLException e) {
              BLLoggerPlay.warning("Database connection check to " + this.jdbcUrl + " failed!", e);
              // On failure dbType is cleared, and execute discards this handler.
              this.dbType = null;
              return false;
           }
           finally {
              // The test connection is always closed, and a close error is only logged, so the
              // result already chosen stands.
              if (conn != null) {
                 try {
                    conn.close();
                 }
                 catch (SQLException e) {
                    BLLoggerPlay.warning("Failed to close JDBC connection to " + this.jdbcUrl, e);
                 }
              }
           }
        }

        /**
         * Builds the database migration status message.
         * @param messages the {@link Messages}
         * @return the status message
         */
        public String buildStatusMessage(Messages messages)
        {
            // startTime is set only when run begins, so a handler whose thread has not started yet
            // has no status text.
            if (this.startTime == null) {
                return null;
            }
            else if (this.running) {
                // The start time is passed as an argument to the localized message, which formats
                // it.
                return messages.at("databasemigration.running.info", this.startTime);
            }
            else if (this.caught == null) {
                return messages.at("databasemigration.finished.successful");
            }
            else {
                return messages.at("databasemigration.finished.failed", Utils.getLocalizedMessage(this.caught, messages));
            }
        }
    }
}
