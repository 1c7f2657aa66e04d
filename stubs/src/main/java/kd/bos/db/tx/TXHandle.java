/*
 * 平台替身（stand-in for the platform）：事务句柄；close 时提交，标记回滚时回滚。
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TXHandle implements AutoCloseable {

    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    /**
     * 本事务在该路由上的连接
     */
    public Connection connection(DBRoute route) throws SQLException {
        Connection conn = connections.get(route.getRouteKey());
        if (conn == null) {
            conn = DB.connect(route);
            conn.setAutoCommit(false);
            connections.put(route.getRouteKey(), conn);
        }
        return conn;
    }

    @Override
    public void close() {
        TX.end(this);
        try {
            for (Connection conn : connections.values()) {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
