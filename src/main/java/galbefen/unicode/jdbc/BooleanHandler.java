/*
 * Writes boolean column values and callable-statement parameters to the output buffer as two
 * bytes, a 1 followed by 1 or 0, and leaves SQL NULLs to the ColumnWriter superclass.
 * bindParameter registers out parameters as BIT, and writeFromStatement reads them back with
 * getBoolean. For input-only parameters the value comes from the info string instead.
 */
package galbefen.unicode.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

class BooleanHandler extends ColumnWriter {
	public void writeFromResultSet(int col, ResultSet rs, OutputBuffer out) throws SQLException {
		boolean v;

		v = rs.getBoolean(col);
		if (rs.wasNull()) {
			super.writeFromResultSet(col, rs, out);
			return;
		}
		writeBoolean(v, out);
	}

	public void writeFromStatement(int col, CallableStatement cs, OutputBuffer out, ColumnInfo info) throws SQLException {
		boolean v;

		if (isOut(info.direction)) {
			v = cs.getBoolean(col);
			if (cs.wasNull()) {
				super.writeFromStatement(col, cs, out, info);
				return;
			}
		} else {
			// Any string except null or "0" counts as true, so "1" and "no" both give true.
			v = info.value != null && !info.value.equals("0");
		}
		writeBoolean(v, out);
	}

	public void bindParameter(int col, CallableStatement cs, ColumnInfo info) throws SQLException {
		if (isIn(info.direction)) {
			cs.setBoolean(col, info.value != null && !info.value.equals("0"));
		}
		if (isOut(info.direction)) {
			cs.registerOutParameter(col, Types.BIT);
		}
	}

	private void writeBoolean(boolean v, OutputBuffer out) {
		out.writeByte((byte)1);
		if (v) {
			out.writeByte((byte)1);
		} else {
			out.writeByte((byte)0);
		}
	}

	public void writeTypeCode(OutputBuffer out) {
		out.writeByte((byte)3);
	}
}
