/*
 * Turns a column's java.sql.Types code into a ColumnWriter type code. CLOB columns get a
 * ClobValueReader; every other type gets a new ValueReader.
 */
package galbefen.jdbc;

import java.sql.Types;

// Picks the writer of a column from its java.sql.Types code (or the legacy codes 9, 10 and 11); never null
class TypeMapper
{
    public ColumnWriter forSqlType(int pSqlType)
    {
        int vCode;

        // FLOAT and DOUBLE both map to 6. BIGINT, NUMERIC, DECIMAL, CHAR, VARCHAR and any other
        // unlisted type fall to 1 and travel as text.
        switch(pSqlType)
        {
            case Types.TINYINT: vCode = 2; break;
            case Types.BIT: vCode = 3; break;
            case Types.SMALLINT: vCode = 4; break;
            case Types.INTEGER: vCode = 5; break;
            case Types.FLOAT:
            case Types.DOUBLE: vCode = 6; break;
            case Types.REAL: vCode = 7; break;
            case 9:
            case Types.DATE: vCode = 9; break;
            case 10:
            case Types.TIME: vCode = 10; break;
            case 11:
            case Types.TIMESTAMP: vCode = 11; break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB: vCode = 12; break;
            // CLOB keeps text code 1, but its sqlType makes writeValue call readClob.
            case Types.CLOB: return new ColumnWriter(1, pSqlType, new ClobValueReader());
            default: vCode = 1;
        }

        return new ColumnWriter(vCode, pSqlType, new ValueReader());
    }
}
