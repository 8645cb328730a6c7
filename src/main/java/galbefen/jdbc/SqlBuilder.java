/*
 * init stores the column count and apply stores the row, and both must be called before build.
 * build copies the template one character at a time, and each placeholder takes the row's next
 * value.
 */
package galbefen.jdbc;

// Fills a batch template: each '?' in order becomes the row's next value as a quoted literal, or NULL
class SqlBuilder
{
    int columns = 0;
    ResultRow row;

    public void init(ConnectionInfo pInfo, int pColumns)
    {
        columns = pColumns;
    }

    public void apply(KeyedStatement pStmt, ResultRow pRow)
    {
        row = pRow;
    }

    public String build(String pTemplate)
    {
        StringBuffer vSql = new StringBuffer();
        int vNext = 1;

        for(int i = 0; i < pTemplate.length(); i++)
        {
            char ch = pTemplate.charAt(i);

            if(ch != '?')
            {
                vSql.append(ch);
                continue;
            }

            // Numbering starts at 1 because values[0] is the key. With 3 columns, "? ? ?" gives
            // values[1], values[2] and NULL. Doubling quotes turns it's into 'it''s'.
            String vVal = vNext < columns ? row.values[vNext] : null;
            vNext++;

            if(vVal == null)
                vSql.append("NULL");
            else
                vSql.append('\'').append(vVal.replace("'", "''")).append('\'');
        }

        return vSql.toString();
    }
}
