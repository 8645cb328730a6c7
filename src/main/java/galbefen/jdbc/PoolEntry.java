package galbefen.jdbc;

import java.sql.Connection;

// A pooled connection and the time it was opened
class PoolEntry
{
    Connection connection;
    long lastUsed;
}
