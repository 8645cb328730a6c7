package galbefen.jdbc;

// A stream or LOB parameter: type 1 binary bytes, anything else text
class LobParam
{
    int type;
    byte[] bytes;
    int length;
    String text;
}
