package galbefen.unicode.jdbc;

import java.sql.Connection;

/**
 * A pooled connection and the time it was opened or last handed back.
 */
class PooledConnection {
	Connection connection;
	long lastUsed;
}
