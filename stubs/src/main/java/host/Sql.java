/*
 * One in-memory H2 connection stands in for the platform's database. Every caller shares it under
 * the class lock, and so shares its transaction state. begin and end calls nest as savepoints, and
 * only the outermost end commits and turns auto-commit back on.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.db.ResultSetHandler;

/**
 * Host stand-in (Kingdee Cosmic platform): the SQL database, an in-memory H2 in PostgreSQL mode whose tables come from
 * schema.sql on the class path. Statements keep their "?" parameters.
 */
public final class Sql {
    public static final String URL = "jdbc:h2:mem:bdtaxr;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
    private static Connection conn;
    private static int txDepth;

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            // A closed or dropped database is rebuilt here by re-running schema.sql, so rows from
            // before a reset never come back.
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection(URL, "sa", "");
                try (InputStream in = Sql.class.getClassLoader().getResourceAsStream("schema.sql")) {
                    if (in != null) {
                        script(new String(readAll(in), StandardCharsets.UTF_8));
                    }
                }
            }
            return conn;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("SQL database: " + e.getMessage(), e);
        }
    }

    /** Drops the database; the next use makes it anew from schema.sql (so each scenario starts from the schema). */
    public static synchronized void reset() {
        if (conn != null) {
            try (Statement st = conn.createStatement()) {
                st.execute("DROP ALL OBJECTS");
                conn.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            conn = null;
            txDepth = 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs statements separated by ";" (outside quotes); "--" comment lines are skipped. */
    public static synchronized void script(String text) throws SQLException {
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (String line : text.split("\n")) {
            if (!quoted && line.trim().startsWith("--")) {
                continue;
            }
            for (char c : (line + "\n").toCharArray()) {
                if (c == '\'') {
                    quoted = !quoted;
                }
                if (c == ';' && !quoted) {
                    run(cur.toString());
                    cur.setLength(0);
                } else {
                    cur.append(c);
                }
            }
        }
        run(cur.toString());
    }

    private static void run(String stmt) throws SQLException {
        if (!stmt.trim().isEmpty()) {
            try (Statement st = connection().createStatement()) {
                st.execute(stmt);
            }
        }
    }

    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static synchronized int[] executeBatch(String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static synchronized <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    /** The rows of a query as a DataSet (field names in lower case, as PostgreSQL gives them). */
    public static DataSet queryDataSet(String sql, Object[] params) {
        return query(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(names, null), rows);
        });
    }

    /** The column names of a table, in lower case. */
    public static synchronized List<String> columns(String table) {
        return query("SELECT * FROM " + table + " WHERE 1 = 0", null, rs -> {
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                names.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
            }
            return names;
        });
    }

    public static synchronized boolean tableExists(String table) {
        return query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)",
            new Object[]{table}, rs -> rs.next() && rs.getLong(1) > 0);
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
        }
    }

    /** Opens a transaction level (a savepoint); the outermost one turns auto-commit off. */
    public static synchronized Savepoint begin() {
        try {
            // The nesting depth is counted across all callers, not per thread, because the single
            // connection carries only one transaction.
            if (txDepth++ == 0) {
                connection().setAutoCommit(false);
            }
            return connection().setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes a transaction level, rolling back to its savepoint when asked; the outermost one commits. */
    public static synchronized void end(Savepoint sp, boolean rollback) {
        try {
            if (rollback) {
                conn.rollback(sp);
            }
            if (--txDepth == 0) {
                conn.commit();
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
