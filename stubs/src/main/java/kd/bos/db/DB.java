/*
 * 平台替身（stand-in for the platform）：DB 访问，基于嵌入式 H2，每个路由一个数据库。
 * 路由的 JDBC URL 取系统属性 kd.bos.db.url.<路由>，缺省为内存库；首次连接时执行类路径下 dbschema/<路由>/ 中的建表脚本。
 */
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DB {

    private static final Set<String> INITIALIZED = ConcurrentHashMap.newKeySet();

    private DB() {
    }

    private interface SqlWork<T> {
        T run(Connection conn) throws SQLException;
    }

    /**
     * 打开路由对应数据库的新连接
     */
    public static synchronized Connection connect(DBRoute route) throws SQLException {
        String key = route.getRouteKey();
        String url = System.getProperty("kd.bos.db.url." + key, "jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1");
        Connection conn = DriverManager.getConnection(url);
        if (INITIALIZED.add(key)) {
            try (Statement st = conn.createStatement()) {
                for (String script : schemaScripts(key)) {
                    for (String sql : script.split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        }
        return conn;
    }

    private static List<String> schemaScripts(String key) throws SQLException {
        List<String> scripts = new ArrayList<>();
        try {
            Enumeration<URL> dirs = DB.class.getClassLoader().getResources("dbschema/" + key);
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles();
                Arrays.sort(files);
                for (File file : files) {
                    scripts.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new SQLException("cannot read dbschema/" + key, e);
        }
        return scripts;
    }

    private static <T> T run(DBRoute route, SqlWork<T> work) {
        try {
            TXHandle tx = TX.current();
            if (tx != null) {
                return work.run(tx.connection(route));
            }
            try (Connection conn = connect(route)) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql.getSql(), sql.getParams());
    }

    private static DataSet query(DBRoute route, String sql, Object[] params) {
        return run(route, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    String[] names = new String[meta.getColumnCount()];
                    for (int c = 1; c <= names.length; c++) {
                        names[c - 1] = meta.getColumnLabel(c);
                    }
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= names.length; c++) {
                            row.put(names[c - 1], rs.getObject(c));
                        }
                        rows.add(row);
                    }
                    return new DataSet(new RowMeta(names), rows);
                }
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return run(route, conn -> {
            try (Statement st = conn.createStatement()) {
                return st.execute(sql);
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, params[i]);
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        return run(route, conn -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = conn.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
                while (rs.next()) {
                    names.add(rs.getString("COLUMN_NAME"));
                }
            }
            return names;
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return run(route, conn -> {
            DatabaseMetaData meta = conn.getMetaData();
            try (ResultSet rs = meta.getTables(null, null, table.toUpperCase(), null)) {
                return rs.next();
            }
        });
    }
}
