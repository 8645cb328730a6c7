package galbefen.unicode.jdbc;

/**
 * The rows of a batch request.
 */
class ParamRows {
	int rowCount;
	ParamRow[] rows;
}
