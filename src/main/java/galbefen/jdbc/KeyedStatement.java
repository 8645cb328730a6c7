package galbefen.jdbc;

// A batch statement: the key of the rows it runs against, and its template
class KeyedStatement
{
    String key;
    String text;
}
