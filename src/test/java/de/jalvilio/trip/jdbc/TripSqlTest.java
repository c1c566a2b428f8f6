/*
 * Tests the JDBC driver, opening connections through DriverManager with a URL carrying host, port,
 * user and password, or through a DataSource built from a JNDI Reference. Queries across fetch
 * blocks, updates, metadata, errors, and array and blob columns are checked. The update test
 * writes a chapter title, verifies it both through SQL and directly in the server's store, then
 * writes another title to the same record afterwards.
 */
package de.jalvilio.trip.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.talsatro.trip.jxp.StandIn;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.jupiter.api.Test;

import standin.Data;

/** The JDBC driver through DriverManager against the stand-in server (SQL in H2 over standin.Data). */
class TripSqlTest
{
    private static Connection connect(String password) throws Exception
    {
        // Options follow host and port after semicolons; a wrong password makes this call throw,
        // as tested below.
        return DriverManager.getConnection("jdbc:jalvilio:trip://localhost:" + StandIn.server().netPort()
            + ";user=" + StandIn.MANAGER + ";password=" + password);
    }

    /**
     * Returns the first column of each row as a string; the try closes the result set but leaves
     * the statement open.
     */
    private static List<String> column(Statement s, String sql) throws SQLException
    {
        List<String> l = new ArrayList<>();
        try (ResultSet rs = s.executeQuery(sql))
        {
            while (rs.next())
                l.add(rs.getString(1));
        }
        return l;
    }

    @Test
    void selectReadsRowsOverSeveralBlocks() throws Exception
    {
        try (Connection c = connect(StandIn.PASSWORD); Statement s = c.createStatement())
        {
            // With a fetch size of 2, the six chapters take three fetches, so reading moves from
            // block to block.
            s.setFetchSize(2);
            assertEquals(List.of("1", "2", "6", "7", "8", "12"), column(s, "SELECT CHAPTNR FROM ALICE ORDER BY CHAPTNR"));
            c.close(); // and again at the end of the try
        }
    }

    @Test
    void updateIsCountedAndWrittenToTheDatabase() throws Exception
    {
        try (Connection c = connect(StandIn.PASSWORD); Statement s = c.createStatement())
        {
            // Only the record LG01 matches, so one row is counted.
            assertEquals(1, s.executeUpdate("UPDATE CARROLL SET CHAPTER='MIRROR HOUSE' WHERE RNAME='LG01'"));
            assertEquals(List.of("MIRROR HOUSE"), column(s, "SELECT CHAPTER FROM CARROLL WHERE CHAPTNR=1"));
            // Reads the record straight from the server's store to check that the update reached
            // it.
            Data.Rec rec = Data.of(StandIn.server().store).base("CARROLL").record("LG01");
            assertEquals(List.of("MIRROR HOUSE"), rec.values("CHAPTER"));
            // Writes LOOKING-GLASS HOUSE to the record after the checks so it is not left at
            // MIRROR HOUSE.
            s.executeUpdate("UPDATE CARROLL SET CHAPTER='LOOKING-GLASS HOUSE' WHERE RNAME='LG01'");
        }
    }

    @Test
    void metaDataListsTablesAndColumns() throws Exception
    {
        try (Connection c = connect(StandIn.PASSWORD))
        {
            ResultSet t = c.getMetaData().getTables(null, null, "ALICE", null);
            assertTrue(t.next());
            assertEquals("ALICE", t.getString("TABLE_NAME"));
            ResultSet cols = c.getMetaData().getColumns(null, null, "ALICE", null);
            List<String> names = new ArrayList<>();
            while (cols.next())
                names.add(cols.getString("COLUMN_NAME") + ":" + cols.getInt("DATA_TYPE"));
            // Type codes follow java.sql.Types: 4 is INTEGER, 12 VARCHAR and -1 LONGVARCHAR.
            assertEquals(List.of("CHAPTNR:4", "CHAPTER:12", "PERSON:12", "SPEAKER:12", "SHORT:12", "TXT:-1", "SCENE:12",
                "QUOTE:-1"), names);
            // The pattern % matches every table, so at least one row comes back.
            assertTrue(c.getMetaData().getTables(null, null, "%", null).next());
            cols = c.getMetaData().getColumns(null, null, "ALICE", "CHAPT%");
            // CHAPT% matches exactly two columns, CHAPTNR and CHAPTER.
            assertTrue(cols.next() && cols.next() && !cols.next());
            ResultSet types = c.getMetaData().getTypeInfo();
            // Reads the type info to its end; a fresh call must then still return rows.
            while (types.next())
                ;
            assertTrue(c.getMetaData().getTypeInfo().next());
        }
    }

    @Test
    void badSqlRaisesTheServersMessage() throws Exception
    {
        try (Connection c = connect(StandIn.PASSWORD); Statement s = c.createStatement())
        {
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM NOSUCHBASE"));
            // The message is also the assertion text, so a failure shows what the server sent.
            assertTrue(e.getMessage().contains("NOSUCHBASE"), e.getMessage());
        }
    }

    @Test
    void wrongPasswordFailsToConnect() throws Exception
    {
        SQLException e = assertThrows(SQLException.class, () -> connect("wrong" + StandIn.PASSWORD));
        // SQL state 08004 is the standard code for the server rejecting the connection.
        assertEquals("08004", e.getSQLState());
    }

    @Test
    void dataSourceFromJndiReferenceConnects() throws Exception
    {
        // The reference names the DataSource class and its factory; the factory builds the source
        // from the four string addresses added next.
        Reference ref = new Reference(DataSource.class.getName(), DataSourceFactory.class.getName(), null);
        ref.add(new StringRefAddr("serverName", "localhost"));
        ref.add(new StringRefAddr("portNumber", String.valueOf(StandIn.server().netPort())));
        ref.add(new StringRefAddr("user", StandIn.MANAGER));
        ref.add(new StringRefAddr("password", StandIn.PASSWORD));
        // Only the reference is passed; name, context and environment are null.
        javax.sql.DataSource ds = (javax.sql.DataSource) new DataSourceFactory().getObjectInstance(ref, null, null, null);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement())
        {
            assertEquals(List.of("LG01", "LG02", "LG04", "LG06"), column(s, "SELECT RNAME FROM CARROLL ORDER BY RNAME"));
        }
    }

    @Test
    void blobAndArrayValuesRead() throws Exception
    {
        try (Connection c = connect(StandIn.PASSWORD); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT PERSON, STRINGTOUTF8(CHAPTER) FROM ALICE WHERE CHAPTNR=6"))
        {
            assertTrue(rs.next());
            assertArrayEquals(new String[] {"ALICE", "DUCHESS", "CHESHIRE CAT"}, (String[]) rs.getArray(1).getArray());
            // getArray(2, 2) takes two elements starting at the 1-based index 2, dropping ALICE.
            assertArrayEquals(new String[] {"DUCHESS", "CHESHIRE CAT"}, (String[]) rs.getArray(1).getArray(2, 2));
            java.sql.Blob b = rs.getBlob(2);
            // Blob positions are 1-based, so getBytes(1, length) reads the whole value, which
            // STRINGTOUTF8 produced as UTF-8 bytes.
            assertEquals("PIG AND PEPPER", new String(b.getBytes(1, (int) b.length()), StandardCharsets.UTF_8));
        }
    }
}
