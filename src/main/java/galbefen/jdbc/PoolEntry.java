package galbefen.jdbc;

import java.sql.Connection;

// A pooled connection and the time it was opened or last handed back
class PoolEntry
{
    Connection connection;
    long lastUsed;
}
