package galbefen.unicode.jdbc;

/**
 * The statements of a batch request.
 */
class SqlItems {
	int count;
	SqlItem[] list;
}
