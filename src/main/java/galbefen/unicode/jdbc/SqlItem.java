package galbefen.unicode.jdbc;

/**
 * A batch statement: the key of the rows it runs against, and its template.
 */
class SqlItem {
	String key;
	String template;
}
