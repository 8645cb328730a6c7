package galbefen.jdbc;

// A batch row: values[0] is the key of its statements, the others fill the template
class ResultRow
{
    String[] values;
}
