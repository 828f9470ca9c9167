package controllers;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.database.DatabaseUpdateRunner;
import de.garvovio.banking.database.api.JdbcSettings;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.persistence.DBType;

import io.ebean.config.DatabaseConfig;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.persistence.Entity;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

/**
 * Database connection for BL Banking Web.
 */
public class DatabaseConnection extends de.garvovio.banking.database.api.DatabaseConnection
{
   /**
    * Initializes the database connection.
    * @param workspaceDir the workspace directory
    * @throws IOException if the database connection could not be initialized
    * @throws SQLException if the database could not be updated
    */
   public static DatabaseUpdateRunner initDatabaseConnection(File workspaceDir) throws IOException, SQLException
   {
      DatabaseConnection con = (DatabaseConnection) connection;
      if (con == null) {
         con = new DatabaseConnection(workspaceDir);
      }
      
      DatabaseUpdateRunner updateRunner = new DatabaseUpdateRunner(BLLoggerPlay.getLogger(), workspaceDir);
      con.checkForUpdates(updateRunner);
      return updateRunner;
   }
   
   /**
    * Checks for database updates.
    * @param runner runner to use
    * @throws SQLException if the database could not be updated
    */
   private void checkForUpdates(DatabaseUpdateRunner runner) throws SQLException
   {
      DBType dbType = runner.checkDatabaseConnection(getServer(), null, jdbcSettings.getSchema());
      getInstance().setDbType(dbType);
      BankSettings.DATABASE_TYPE = dbType;
      runner.findDatabaseUpdateScripts(getServer(), dbType);
      if (!runner.getUpdatesToDo().isEmpty()) {
         new Thread(()->webUpdates(runner)).start();
      }   
   }
   
   /*
    * Runs updates for the web version without a UI.
    * @param runner runner holding the updates to run
    */
   public void webUpdates(DatabaseUpdateRunner runner)
   {
      try {
         LinkedHashMap<Integer, String> updatesToDo = runner.getUpdatesToDo();
         Iterator<Integer> iterator = updatesToDo.keySet().iterator();
         int nextVersion;
         while (iterator.hasNext()) {
            nextVersion = iterator.next();
            runner.executeUpdate(getServer(), dbType, jdbcSettings.getSchema(), updatesToDo.get(nextVersion), nextVersion);
            iterator.remove();
         }
      }
      catch (SQLException sql) {
         BLLoggerPlay.error("Error running DB update.", sql);
      }
   }
   
   /**
    * Creates a new connection instance.
    * @param workspaceDir the workspace directory
    */
   private DatabaseConnection(File workspaceDir) throws IOException
   {
      super(workspaceDir);
      connection = this;
   }
   
   @Override
   protected JdbcSettings createDefaultSettings(File workspaceDir)
                                                                   throws IOException
   {
      throw new IOException("No default database for BL Banking Web");
   }  
   
   @Override
   protected void registerEntityClasses(DatabaseConfig serverConfig)
   {
      // Registers all entity classes of the value object package.
      Reflections reflections = new Reflections("de.garvovio.banking.database.vo", new Scanner[0]);
      Set<Class<?>> allClasses = reflections.getTypesAnnotatedWith(Entity.class);
      
      for (Class<?> c : allClasses) {
         serverConfig.addClass(c);
      }
   }
}
