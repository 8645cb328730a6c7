package galbefen.unicode.jdbc;

/**
 * A batch row: values[0] is the key of its statements, the others fill the template.
 */
class ParamRow {
	String[] values;
}
