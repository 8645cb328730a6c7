/*
 * Holds one row of string values, sized by allocate to the column count.
 */
package galbefen.extquery;

class ResultRow
{
    String[] values;

    void allocate( int columns )
    {
        values = new String[columns];
    }
}
