package galbefen.unicode.jdbc;

import java.util.Vector;

/**
 * A procedure call as the client describes it: quote character, result set flag, schema, name
 * and parameters.
 */
class ProcedureDef {
	char quoteChar;
	char cursorFlag;
	String schema;
	String procedureName;
	Vector columns = new Vector();

	public void addColumn(ColumnInfo column) {
		columns.addElement(column);
	}
}
