package galbefen.unicode.jdbc;

/**
 * Fills a batch template: each '?' in order becomes the row's next value as a quoted literal, or
 * NULL.
 */
class SqlBuilder {
	private int columns;
	private ParamRow row;

	public void setup(ParamRows batch, int batchColumns) {
		columns = batchColumns;
	}

	public void bind(SqlItem item, ParamRow row) {
		this.row = row;
	}

	public String build(String template) {
		StringBuffer sql = new StringBuffer();
		int next = 1;
		for (int i = 0; i < template.length(); i++) {
			char ch = template.charAt(i);
			if (ch != '?') {
				sql.append(ch);
				continue;
			}
			String value = next < columns ? row.values[next] : null;
			next++;
			if (value == null)
				sql.append("NULL");
			else
				sql.append('\'').append(value.replace("'", "''")).append('\'');
		}
		return sql.toString();
	}
}
