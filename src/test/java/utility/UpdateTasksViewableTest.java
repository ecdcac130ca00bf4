/*
 * Runs UpdateTasksViewable.main against a named in-memory H2 database that is rebuilt from the
 * schema script before each test and emptied after it. One test seeds views and task rows, runs
 * main twice, and checks the exact TASKS_VIEWABLE rows. The other drops the view table and checks
 * the printed error and that no rows exist. The encryption.key property is set before main runs
 * because the stub EncryptionManager reads it on each decrypt.
 */
package utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Runs the utility against H2 through the test settings, whose password is stored encrypted.
 */
public class UpdateTasksViewableTest
{
    private static final String TASK = "VIEW_REQUESTS-VIEW_MY_ALL_REQUEST";
    private Connection con;

    @Before
    public void setUp() throws SQLException
    {
        System.setProperty("encryption.key", "00112233445566778899aabbccddeeff");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
        // main's own connection sees the same tables and rows.
        con = DriverManager.getConnection("jdbc:h2:mem:appdb;DB_CLOSE_DELAY=-1", "appuser", "testpass");
        con.createStatement().execute("RUNSCRIPT FROM 'src/main/sql/schema.sql'");
    }

    @After
    public void tearDown() throws SQLException
    {
        // The database outlives this connection, so every object is dropped here to leave the next
        // setUp with only what the schema script creates.
        con.createStatement().execute("DROP ALL OBJECTS");
        con.close();
    }

    private void insert(String sql, Object... values) throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement(sql))
        {
            for (int i = 0; i < values.length; i++)
            {
                // JDBC parameters are 1-based, so the values bind in order to placeholders 1
                // through n.
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    private List<String> tasks() throws SQLException
    {
        List<String> rows = new ArrayList<>();
        // Rows are sorted by view then task and formatted as "viewId taskId viewable", so
        // assertions compare stable lists.
        ResultSet rs = con.createStatement().executeQuery(
            "SELECT VIEW_ID, TASK_ID, VIEWABLE FROM appuser.TASKS_VIEWABLE ORDER BY VIEW_ID, TASK_ID");
        while (rs.next())
        {
            rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3));
        }
        return rows;
    }

    @Test
    public void insertsTaskOnlyForViewsThatLackIt() throws SQLException
    {
        for (int id = 1; id <= 8; id++)
        {
            insert("INSERT INTO appuser.VIEW_DEFINITION (ID, NAME) VALUES (?, ?)", id, "view " + id);
        }
        insert("INSERT INTO appuser.TASKS_VIEWABLE (TASK_ID, VIEW_ID, VIEWABLE) VALUES (?, ?, ?)", "OTHER", 3, "Y");
        // At view 7 the task name appears only inside a longer ID, and the expected rows show no
        // plain task row added for view 7.
        insert("INSERT INTO appuser.TASKS_VIEWABLE (TASK_ID, VIEW_ID, VIEWABLE) VALUES (?, ?, ?)", "A-" + TASK + "-B", 7, "Y");

        UpdateTasksViewable.main(new String[0]);
        List<String> afterFirstRun = tasks();
        // The rows are read before this second run so the final assertion can show that a rerun
        // adds nothing.
        UpdateTasksViewable.main(new String[0]);

        assertEquals(List.of("3 OTHER Y", "3 " + TASK + " N", "7 A-" + TASK + "-B Y", "8 " + TASK + " N"), afterFirstRun);
        assertEquals(afterFirstRun, tasks());
    }

    @Test
    public void missingTableIsPrintedAndNothingIsWritten() throws SQLException
    {
        con.createStatement().execute("DROP TABLE appuser.VIEW_DEFINITION");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes the captured text readable right after main returns.
        System.setErr(new PrintStream(captured, true));
        try
        {
            UpdateTasksViewable.main(new String[0]);
        }
        finally
        {
            // Restored in finally so a throw from main does not leave System.err redirected for
            // later tests.
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("SQL exception while executing the SQL commands: Table \"VIEW_DEFINITION\" not found"));
        // An empty list confirms nothing was written before or after the failure.
        assertEquals(List.of(), tasks());
    }
}
