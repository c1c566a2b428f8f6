// Stand-in for the TRIP server's SQL engine (TRIPsql): the SQL of the JDBC driver runs in an embedded H2
// database that mirrors standin.Data: a table per database or thesaurus (a column per field, a row per record,
// the record number in the invisible column R) and TDBS.TABLES, TDBS.COLUMNS, TDBS.KEYREFS. A field holding more
// than one value in some record is an ARRAY column; TEXT paragraphs are joined by '\n'; STRING (base64) is
// VARBINARY. The tables are rebuilt when Data changed; what a statement changes is written back into Data.
// Answers are documents in the grammar of the driver's ResponseParser (ResultSet, Success, Fault).
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class Sql {
    /** One answer: the response document and whether more blocks follow. */
    static final class Block {
        Document doc;
        boolean more;
    }

    private final Connection db;
    /** Data.signature of what the tables hold (null: rebuild), and the ARRAY columns as "BASE.FIELD". */
    private String mirrored;
    private final Set<String> arrays = new HashSet<>();

    private Sql() {
        try {
            db = DriverManager.getConnection("jdbc:h2:mem:");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static Sql of(Store s) {
        return s.part(Sql.class, Sql::new);
    }

    /** Runs sql; a result set answers rows (block-1)*perBlock+1 .. block*perBlock (all rows if perBlock < 1). */
    Block exec(Req r, String sql, int perBlock, int block, Map<String, byte[]> lobs) {
        Data d = Data.of(r.store);
        Block b = new Block();
        try {
            mirror(d);
            try (Statement s = db.createStatement()) {
                if (s.execute(sql)) {
                    try (ResultSet rs = s.getResultSet()) {
                        rows(r, d, rs, perBlock, Math.max(block, 1), lobs, b);
                    }
                    return b;
                }
                int count = s.getUpdateCount();
                writeBack(d);
                String kind = sql.trim().split("\\s+")[0].toUpperCase(Locale.ROOT);
                if (Arrays.asList("INSERT", "UPDATE", "DELETE", "MERGE").contains(kind)) {
                    b.doc = Dispatcher.newDocument("ResultSet");
                    Element meta = add(b.doc.getDocumentElement(), "ResultSetMetaData", "rowCount", 1, "statementType", kind, "columnCount", 1);
                    add(meta, "ColumnMetaData", "ID", 1, "columnName", "ROWS", "columnLabel", "ROWS", "tableName", "", "columnType", "INTEGER");
                    Element row = add(add(b.doc.getDocumentElement(), "ResultSetData"), "Row", "rowNumber", 1);
                    add(row, "Column", "ID", 1).setTextContent(String.valueOf(count));
                } else {
                    b.doc = Dispatcher.newDocument("Success");
                    b.doc.getDocumentElement().setTextContent(kind + " done.");
                }
            }
        } catch (SQLException e) {
            b.doc = Dispatcher.newDocument("Fault");
            Element f = b.doc.getDocumentElement();
            f.setAttribute("faultCode", String.valueOf(e.getSQLState()));
            f.setAttribute("faultSource", "TRIPsql");
            f.setAttribute("faultContext", "execsql");
            f.setTextContent(e.getMessage());
        }
        return b;
    }

    private void rows(Req r, Data d, ResultSet rs, int perBlock, int block, Map<String, byte[]> lobs, Block b) throws SQLException {
        ResultSetMetaData m = rs.getMetaData();
        int n = m.getColumnCount();
        String[] types = new String[n + 1];
        b.doc = Dispatcher.newDocument("ResultSet");
        Element root = b.doc.getDocumentElement();
        Element meta = add(root, "ResultSetMetaData", "statementType", "SELECT", "columnCount", n);
        for (int i = 1; i <= n; i++) {
            Data.Base base = d.base(m.getTableName(i));
            Data.Field f = base == null || base.isCluster() ? null : base.field(m.getColumnName(i));
            types[i] = f != null ? sqlType(f.type) : sqlType(m.getColumnTypeName(i).replace(" ARRAY", ""));
            add(meta, "ColumnMetaData", "ID", i, "columnName", m.getColumnName(i), "columnLabel", m.getColumnLabel(i),
                "tableName", m.getTableName(i), "columnType", types[i], "maxLength", size(types[i]),
                "isNullable", m.isNullable(i) != ResultSetMetaData.columnNoNulls);
        }
        Element data = add(root, "ResultSetData");
        long first = perBlock > 0 ? (long) (block - 1) * perBlock + 1 : 1, last = perBlock > 0 ? (long) block * perBlock : Long.MAX_VALUE;
        int count = 0;
        while (rs.next()) {
            if (++count < first || count > last)
                continue;
            Element row = add(data, "Row", "rowNumber", count);
            for (int i = 1; i <= n; i++) {
                Object o = types[i].equals("LONG VARBINARY") ? rs.getBytes(i) : rs.getObject(i);
                if (o == null)
                    continue; // a missing Column is SQL NULL
                Element c = add(row, "Column", "ID", i);
                if (o instanceof byte[]) {
                    String key = String.valueOf(lobs.size() + 1);
                    lobs.put(key, (byte[]) o);
                    c.setAttribute("fetchKey", key);
                } else
                    for (Object v : elements(o))
                        for (String p : types[i].equals("LONG VARCHAR") ? text(r, v).split("\n", -1) : new String[] {text(r, v)})
                            add(c, "P").setTextContent(p);
            }
        }
        meta.setAttribute("rowCount", String.valueOf(count));
        b.more = count > last;
    }

    /** A value as the driver reads it: dates in the session's date form, times HH:mm:ss, numbers plain. */
    private static String text(Req r, Object o) throws SQLException {
        if (o instanceof java.time.LocalDate)
            o = java.sql.Date.valueOf((java.time.LocalDate) o);
        if (o instanceof java.time.LocalTime)
            o = java.sql.Time.valueOf((java.time.LocalTime) o);
        if (o instanceof java.sql.Date) {
            String s = Data.stamp(r, ((java.sql.Date) o).getTime());
            return s.substring(0, s.lastIndexOf(' '));
        }
        if (o instanceof java.sql.Clob)
            return ((java.sql.Clob) o).getSubString(1, (int) ((java.sql.Clob) o).length());
        return string(o);
    }

    private static String string(Object o) {
        if (o instanceof byte[])
            return Base64.getEncoder().encodeToString((byte[]) o);
        if (o instanceof BigDecimal)
            return ((BigDecimal) o).stripTrailingZeros().toPlainString();
        return o.toString();
    }

    private static List<Object> elements(Object o) throws SQLException {
        if (o instanceof java.sql.Array)
            o = ((java.sql.Array) o).getArray();
        List<Object> l = new ArrayList<>();
        if (o instanceof Object[]) {
            for (Object e : (Object[]) o)
                if (e != null)
                    l.add(e);
        } else if (o != null)
            l.add(o);
        return l;
    }

    /** The field values a column value stands for (as Data keeps them). */
    private static List<String> values(Data.Field f, Object o) throws SQLException {
        List<String> l = new ArrayList<>();
        for (Object e : elements(o))
            l.add(string(e));
        return f.type.equals("TEXT") && l.size() == 1 ? new ArrayList<>(Arrays.asList(l.get(0).split("\n", -1))) : l;
    }

    /** The column value of a field's values. */
    private static Object column(Data.Field f, List<String> vals, boolean array) {
        if (vals.isEmpty())
            return null;
        if (f.type.equals("TEXT"))
            return String.join("\n", vals);
        if (!array)
            return value(f, vals.get(0));
        Object[] a = new Object[vals.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = value(f, vals.get(i));
        return a;
    }

    private static Object value(Data.Field f, String v) {
        try {
            switch (f.type) {
                case "INTEGER": return Long.valueOf(v.trim());
                case "NUMBER": return new BigDecimal(v.trim());
                case "DATE": return java.sql.Date.valueOf(v.trim());
                case "TIME": return java.sql.Time.valueOf(v.trim());
                case "STRING": return Base64.getMimeDecoder().decode(v);
                default: return v;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The SQL type of a TRIP field type or of an H2 type name. */
    private static String sqlType(String type) {
        switch (type) {
            case "TEXT": case "CHARACTER LARGE OBJECT": return "LONG VARCHAR";
            case "STRING": case "BINARY VARYING": case "BINARY": case "BINARY LARGE OBJECT": return "LONG VARBINARY";
            case "INTEGER": case "BIGINT": case "SMALLINT": case "TINYINT": return "INTEGER";
            case "NUMBER": case "NUMERIC": case "DECIMAL": case "DECFLOAT": case "DOUBLE PRECISION": case "REAL": return "NUMERIC";
            case "DATE": case "TIME": return type;
            default: return "VARCHAR";
        }
    }

    private static String h2Type(Data.Field f) {
        switch (f.type) {
            case "INTEGER": return "BIGINT";
            case "NUMBER": return "DECFLOAT";
            case "DATE": case "TIME": return f.type;
            case "STRING": return "VARBINARY";
            default: return "CHARACTER VARYING";
        }
    }

    private static int size(String sqlType) {
        switch (sqlType) {
            case "LONG VARCHAR": case "LONG VARBINARY": return Integer.MAX_VALUE;
            case "INTEGER": case "NUMERIC": return 4;
            case "DATE": return 12;
            case "TIME": return 8;
            default: return 255;
        }
    }

    private static List<Data.Base> tables(Data d) {
        List<Data.Base> l = new ArrayList<>();
        for (Data.Base b : d.bases.values())
            if (!b.isCluster())
                l.add(b);
        return l;
    }

    private static String signature(Data d) {
        StringBuilder sb = new StringBuilder();
        for (Data.Base b : tables(d)) {
            sb.append('\1').append(b.name).append(b.type).append(b.comment).append(b.general);
            for (Data.Field f : b.fields)
                sb.append('\2').append(f.name).append(' ').append(f.type).append(f.part).append(f.rid);
            for (Data.Rec r : b.recs) {
                sb.append('\3').append(r.id).append(r.head);
                for (Data.Part p : r.parts)
                    sb.append(p.values);
            }
        }
        return sb.toString();
    }

    private static String q(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** Rebuilds the tables from Data unless they hold it already. */
    private void mirror(Data d) throws SQLException {
        String sig = signature(d);
        if (sig.equals(mirrored))
            return;
        arrays.clear();
        try (Statement s = db.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            s.execute("CREATE SCHEMA TDBS");
            s.execute("CREATE TABLE TDBS.TABLES(NAME VARCHAR, TYPE VARCHAR, OWNER VARCHAR, REMARKS VARCHAR)");
            s.execute("CREATE TABLE TDBS.COLUMNS(TABLENAME VARCHAR, COLNAME VARCHAR, ORDINAL INTEGER, SQLTYPE VARCHAR,"
                + " TRIPTYPE VARCHAR, NULLABLE INTEGER, PRIMARYKEY INTEGER)");
            s.execute("CREATE TABLE TDBS.KEYREFS(PKTABLE_NAME VARCHAR, PKCOLUMN_NAME VARCHAR, FKTABLE_NAME VARCHAR,"
                + " FKCOLUMN_NAME VARCHAR, UPDATE_RULE VARCHAR, DELETE_RULE VARCHAR)");
            for (Data.Base b : tables(d)) {
                StringBuilder ddl = new StringBuilder("CREATE TABLE " + q(b.name) + "(\"R\" BIGINT INVISIBLE"
                    + " GENERATED BY DEFAULT AS IDENTITY (START WITH " + b.nextId + ") PRIMARY KEY");
                StringBuilder ins = new StringBuilder("INSERT INTO " + q(b.name) + "(\"R\""), qs = new StringBuilder("?");
                Data.Field rid = b.recordNameField();
                for (int i = 0; i < b.fields.size(); i++) {
                    Data.Field f = b.fields.get(i);
                    boolean array = false;
                    for (Data.Rec r : b.recs)
                        array |= !f.type.equals("TEXT") && !f.type.equals("STRING") && r.values(f.name).size() > 1;
                    if (array)
                        arrays.add(b.name + "." + f.name);
                    ddl.append(", ").append(q(f.name)).append(' ').append(h2Type(f)).append(array ? " ARRAY" : "");
                    ins.append(", ").append(q(f.name));
                    qs.append(", ?");
                    try (PreparedStatement p = db.prepareStatement("INSERT INTO TDBS.COLUMNS VALUES(?, ?, ?, ?, ?, 1, ?)")) {
                        p.setString(1, b.name);
                        p.setString(2, f.name);
                        p.setInt(3, i + 1);
                        p.setString(4, sqlType(f.type));
                        p.setString(5, f.type);
                        p.setInt(6, f == rid ? 1 : 0);
                        p.executeUpdate();
                    }
                }
                s.execute(ddl.append(')').toString());
                try (PreparedStatement p = db.prepareStatement("INSERT INTO TDBS.TABLES VALUES(?, ?, ?, ?)")) {
                    p.setString(1, b.name);
                    p.setString(2, b.type);
                    p.setString(3, b.owner);
                    p.setString(4, b.general.getOrDefault("COMMENT", b.comment));
                    p.executeUpdate();
                }
                try (PreparedStatement p = db.prepareStatement(ins.append(") VALUES(").append(qs).append(')').toString())) {
                    for (Data.Rec r : b.recs) {
                        p.setLong(1, r.id);
                        for (int i = 0; i < b.fields.size(); i++) {
                            Data.Field f = b.fields.get(i);
                            p.setObject(i + 2, column(f, r.values(f.name), arrays.contains(b.name + "." + f.name)));
                        }
                        p.executeUpdate();
                    }
                }
            }
        }
        mirrored = sig;
    }

    /** Writes the tables' rows back into the Data records: changed values, new records, deleted records. */
    private void writeBack(Data d) throws SQLException {
        boolean rebuild = false;
        long now = System.currentTimeMillis();
        for (Data.Base b : tables(d)) {
            Map<Long, Object[]> rows = new LinkedHashMap<>();
            StringBuilder sel = new StringBuilder("SELECT \"R\"");
            for (Data.Field f : b.fields)
                sel.append(", ").append(q(f.name));
            try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sel + " FROM " + q(b.name))) {
                while (rs.next()) {
                    Object[] row = new Object[b.fields.size()];
                    for (int i = 0; i < row.length; i++)
                        row[i] = rs.getObject(i + 2);
                    rows.put(rs.getLong(1), row);
                }
            } catch (SQLException e) { // the table was dropped or altered: leave the database as it is
                rebuild = true;
                continue;
            }
            boolean changed = false;
            Data.Field rid = b.recordNameField();
            for (Iterator<Data.Rec> it = b.recs.iterator(); it.hasNext();) {
                Data.Rec r = it.next();
                Object[] row = rows.remove((long) r.id);
                if (row == null) {
                    it.remove();
                    changed = true;
                    continue;
                }
                for (int i = 0; i < row.length; i++) {
                    Data.Field f = b.fields.get(i);
                    List<String> v = values(f, row[i]);
                    if (v.equals(values(f, column(f, r.values(f.name), arrays.contains(b.name + "." + f.name)))))
                        continue;
                    put(r, f, v);
                    if (f == rid)
                        r.name = v.isEmpty() ? null : v.get(0);
                    r.stamp = now;
                    changed = true;
                }
            }
            for (Object[] row : rows.values()) {
                Data.Rec r = new Data.Rec();
                for (int i = 0; i < row.length; i++)
                    put(r, b.fields.get(i), values(b.fields.get(i), row[i]));
                b.insert(r);
                changed = rebuild = true;
            }
            if (changed)
                b.updated = now;
        }
        mirrored = rebuild ? null : signature(d);
    }

    private static void put(Data.Rec r, Data.Field f, List<String> v) {
        if (!f.part) {
            if (v.isEmpty())
                r.head.remove(f.name);
            else
                r.head.put(f.name, new ArrayList<>(v));
            return;
        }
        for (Data.Part p : r.parts)
            p.values.remove(f.name);
        if (r.parts.isEmpty() && !v.isEmpty())
            r.newPart(null);
        for (int i = 0; i < v.size(); i++) // one value a part, the rest to the last part
            r.parts.get(Math.min(i, r.parts.size() - 1)).values.computeIfAbsent(f.name, k -> new ArrayList<>()).add(v.get(i));
    }

    private static Element add(Element parent, String name, Object... kv) {
        Element e = parent.getOwnerDocument().createElement(name);
        for (int i = 0; i + 1 < kv.length; i += 2)
            e.setAttribute((String) kv[i], String.valueOf(kv[i + 1]));
        parent.appendChild(e);
        return e;
    }
}
