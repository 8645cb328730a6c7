/*
 * Describes one procedure parameter and hands itself, with its index, to its writer, which binds
 * it to a callable statement or writes its output value into the buffer.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * One procedure parameter: direction 1 in, 2 in-out, 4 out, 5 return value.
 */
class ColumnInfo {
	int direction;
	int sqlType;
	int precision;
	byte scale;
	int length;
	String name;
	String value;
	ColumnWriter writer;

	public void bindInput(int idx, CallableStatement stmt) throws SQLException {
		writer.bindParameter(idx, stmt, this);
	}

	public void readOutput(int idx, CallableStatement stmt, OutputBuffer buf) throws SQLException {
		writer.writeFromStatement(idx, stmt, buf, this);
	}
}
