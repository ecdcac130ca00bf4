/*
 * Adds a missing task row to a database table for each view definition that lacks one. `main`
 * calls `update`, which first loads connection settings from two classpath property files into
 * instance fields. Only if that load succeeds does `update` go on to `updateTasksViewableTable`.
 * That method decrypts the password when configured to, opens one auto-commit connection, walks
 * the selected views, looks up each view's task ids, and inserts the row where none matches.
 * Progress goes to standard output, errors to standard error.
 */
package utility;

import com.ibm.itim.util.EncryptionManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/*
 * This utility inserts "VIEW_REQUESTS-VIEW_MY_ALL_REQUEST" Task ids in TASKS_VIEWABLE table for views 
 * that do not have them yet.
 */
public class UpdateTasksViewable
{
	/**
	 * Property keys; the first four are read from enRoleDatabase.properties, the encryption flag
	 * from enRole.properties.
	 */
	private static final String JDBC_DRIVER_PROP = "database.jdbc.driver";
    private static final String DATABASE_USER_PROP = "database.db.user";
    private static final String DATABASE_PASSWORD_PROP = "database.db.password";
    private static final String DRIVER_URL_PROP = "database.jdbc.driverUrl";
    private static final String IS_PASSWORD_ENCRYPTED_PROP = "enrole.password.database.encrypted";
    private static final String ENROLE_PROPS = "enRole.properties";
    private static final String ENROLE_DATABASE_PROPS = "enRoleDatabase.properties";

    private String jdbcDriver;
    private String databaseUser;
    private String databasePassword;
    private String driverURL;
    /**
     * Overwritten by loadProperties with whatever getProperty returns; a missing key yields null,
     * which the equalsIgnoreCase check treats the same as "false".
     */
    private String isPasswordEncrypted = "false";
    
    public void update()
    {
         if( loadProperties() )
         {
              updateTasksViewableTable();                                                                                                                            
         }
    }
    
    /**
     * Returns false only on IOException, which makes update skip all database work; both streams
     * are closed in the finally block whether loading succeeded or not.
     */
    private boolean loadProperties()
    {
        Properties databaseProperties = new Properties();
        Properties enRoleProperties = new Properties();
        InputStream databasePropertiesStream=null;
        InputStream enrolePropertiesStream = null;
        try 
        {
        	ClassLoader cl = this.getClass().getClassLoader();
            databasePropertiesStream = cl.getResourceAsStream(ENROLE_DATABASE_PROPS);
            databaseProperties.load(databasePropertiesStream);
            
            enrolePropertiesStream = this.getClass().getClassLoader().getResourceAsStream(ENROLE_PROPS);
            enRoleProperties.load(enrolePropertiesStream);
        }
        catch(IOException ex) 
        {
            System.err.println("IOException occurred reading properties file: " + ex.getMessage());
            return false;
        }
        finally
        {
        	// Each close has its own try so a failure closing one stream still lets the other be
        	// closed; close errors are ignored.
        	if(databasePropertiesStream != null)
        	{
                try
                {
                	databasePropertiesStream.close();
                }
                catch (IOException e)
                {
                }
        	}
            if(enrolePropertiesStream != null)
        	{
                try
                {
                	enrolePropertiesStream.close();
                }
                catch (IOException ex)
                {
                }
        	}
        }

         // initialize the parameters from the property values.
         jdbcDriver = databaseProperties.getProperty(JDBC_DRIVER_PROP);
         databaseUser = databaseProperties.getProperty(DATABASE_USER_PROP);
         databasePassword = databaseProperties.getProperty(DATABASE_PASSWORD_PROP);
         driverURL = databaseProperties.getProperty(DRIVER_URL_PROP);
         isPasswordEncrypted = enRoleProperties.getProperty(IS_PASSWORD_ENCRYPTED_PROP);
         return true;
     }

    /**
     * Uses the fields set by loadProperties, so it must run after that method has returned true.
     */
    private void updateTasksViewableTable()
    {
        Connection con = null;
        Statement view_definition_select_stmt = null;
        PreparedStatement tasks_viewable_select_stmt = null;
        Statement tasks_viewable_insert_stmt = null;
        ResultSet view_definition_rs = null;

        // Table names are qualified with the database user as schema; the listed view IDs are left
        // out of the scan.
        String view_definition_select_query = "SELECT ID, NAME FROM " + databaseUser + ".VIEW_DEFINITION WHERE ID NOT IN (1,2,4,5,6)";
        // Prepared once and reused for every view by rebinding the single VIEW_ID parameter.
        String tasks_viewable_select_query = "SELECT TASK_ID FROM " + databaseUser + ".TASKS_VIEWABLE WHERE VIEW_ID= ?";

        // If the password is encrypted, decrypt it before using it.
        if("true".equalsIgnoreCase(isPasswordEncrypted)) 
        {
            // The decrypted value replaces the field, so a second call in the same instance would
            // decrypt an already plain password.
            EncryptionManager eManager = EncryptionManager.getInstance();
            databasePassword = eManager.decrypt(databasePassword);
        }
        try
        {
        	System.out.println("\nUtility Excecution Started...");
            // Loads the configured driver class; a missing class is caught below as
            // ClassNotFoundException.
            Class.forName(jdbcDriver);            

            // Log into the database. 
            con = DriverManager.getConnection(driverURL, databaseUser, databasePassword);
            // With auto-commit each insert is committed on its own, so rows inserted before a
            // later SQL error stay in the table.
            con.setAutoCommit(true);
            view_definition_select_stmt=con.createStatement();                     
            tasks_viewable_select_stmt = con.prepareStatement(tasks_viewable_select_query);
            // A separate plain Statement is used for inserts so executing them does not close
            // view_definition_rs, which is still being iterated on its own statement.
            tasks_viewable_insert_stmt = con.createStatement();
            
            view_definition_rs = view_definition_select_stmt.executeQuery(view_definition_select_query);
            while(view_definition_rs.next())
            {
                int view_id = view_definition_rs.getInt("ID");
                boolean tasksExists = false;
                ResultSet task_id_rs = null;
                try
                {
                    tasks_viewable_select_stmt.setInt(1, view_id);
                    task_id_rs = tasks_viewable_select_stmt.executeQuery();
                    
                    // Scans this view's task ids until one matches; an empty result leaves
                    // tasksExists false and triggers the insert.
                    while(task_id_rs.next())
                    {
                        String task_id = task_id_rs.getString("TASK_ID");
                        // Substring match: any task id containing the text counts, e.g. the exact
                        // id or a longer id that embeds it.
                        if(task_id.indexOf("VIEW_REQUESTS-VIEW_MY_ALL_REQUEST") != -1)
                        {
                           tasksExists = true;
                           break;
                        }
                    }
                    if(!tasksExists)
                    {
                    	System.out.println("\nView All My Requests task id is missing for \""+ view_definition_rs.getString("NAME")+"\" view");
                    	System.out.println("Inserting task ids in TASKS_VIEWABLE table for \""+ view_definition_rs.getString("NAME")+"\" view");
                        // view_id is an int, so it concatenates as a bare numeric literal; for
                        // view 7 this gives VALUES ('VIEW_REQUESTS-VIEW_MY_ALL_REQUEST',7,'N').
                        tasks_viewable_insert_stmt.execute( "INSERT INTO " + databaseUser + ".TASKS_VIEWABLE (TASK_ID, VIEW_ID, VIEWABLE)" +
                    			" VALUES ('VIEW_REQUESTS-VIEW_MY_ALL_REQUEST'," + view_id + ",'N')"  );
                        System.out.println("Rows inserted successfully");
                    }
                }
                finally
                {
                    // Runs after every view, including when the insert throws, so each per-view
                    // result set is closed before the error reaches the outer catch and ends the
                    // loop.
                    if(task_id_rs != null)
                    {
                        try
                        {
                            task_id_rs.close();
                        }
                        catch (SQLException ex)
                        {
                        }
                    }
                    try
                    {
                        // Clears the bound VIEW_ID so the next iteration starts from an empty
                        // parameter set.
                        tasks_viewable_select_stmt.clearParameters();
                    }
                    catch (SQLException ex)
                    {
                    }
                }
            }
        	// Printed only when every view was processed without an SQLException.
        	System.out.println("\nUtility Excecution Completed Successfully\n");
       }
       catch(ClassNotFoundException ex)
       {
           System.err.println("Unable to load driver class: " + ex.getMessage());
           ex.printStackTrace();
       }
       catch(SQLException sq)
       {
           System.err.println("SQL exception while executing the SQL commands: " + sq.getMessage());
           sq.printStackTrace();
       }
       finally
       {
           // Resources are closed roughly in reverse order of creation, each in its own try so one
           // failing close does not prevent the rest; the connection is closed last.
           if(tasks_viewable_insert_stmt != null)
           {
               try
               {
                   tasks_viewable_insert_stmt.close();
               }
               catch (SQLException ex)
               {
               }
           }
           if(tasks_viewable_select_stmt != null)
           {
               try
               {
                   tasks_viewable_select_stmt.close();
               }
               catch (SQLException ex)
               {
               }
           }
           if(view_definition_rs != null)
           {
               try
               {
                   view_definition_rs.close();
               }
               catch (SQLException ex)
               {
               }
           }
           if(view_definition_select_stmt != null)
           {
               try
               {
                   view_definition_select_stmt.close();
               }
               catch (SQLException ex)
               {
               }
           }
           if(con != null)
           {
               try
               {
                   con.close();
               }
               catch (SQLException e)
               {
               }
           }
       }               
    }   
 
    /**
     * Entry point; any exception not handled inside update, including one thrown while decrypting
     * the password before the database try block, is printed here.
     */
    public static void main(String[] args)
    {
        try
        {
        	UpdateTasksViewable  utv = new UpdateTasksViewable();            
            utv.update();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
