package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The base of the converters: a type code, a value from a result set or a statement, a bound
 * parameter. The base bodies of the two value writers write NULL, the single byte 0.
 */
abstract class ColumnWriter {
	public abstract void writeTypeCode(OutputBuffer buf);

	public void writeFromResultSet(int position, ResultSet rs, OutputBuffer buf) throws SQLException {
		buf.writeByte((byte)0);
	}

	public void writeFromStatement(int position, CallableStatement stmt, OutputBuffer buf, ColumnInfo c) throws SQLException {
		buf.writeByte((byte)0);
	}

	public abstract void bindParameter(int position, CallableStatement stmt, ColumnInfo c) throws SQLException;

	// Directions 1 in and 2 in-out carry a value in
	boolean isIn(int direction) {
		return direction == 1 || direction == 2;
	}

	// Directions 2 in-out, 4 out and 5 return value are read back
	boolean isOut(int direction) {
		return direction == 2 || direction == 4 || direction == 5;
	}
}
