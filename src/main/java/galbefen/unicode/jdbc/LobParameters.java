package galbefen.unicode.jdbc;

/**
 * A stream or LOB update's parameters: the kind, the SELECT of the LOB columns, the values.
 */
class LobParameters {
	int kind;
	String sql;
	int count;
	LobParameter[] params;
}
