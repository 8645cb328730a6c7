package galbefen.jdbc;

import java.util.Vector;

// A procedure call as the client describes it: quote character, result set flag, owner, name, parameters
class ProcedureSignature
{
    char quoteChar;
    char hasResultSet;
    String owner;
    String name;
    Vector params = new Vector();

    public void addParam(ProcedureParam pParam)
    {
        params.addElement(pParam);
    }
}
