package galbefen.unicode.jdbc;

/**
 * A stream or LOB parameter: kind 1 binary bytes, anything else text.
 */
class LobParameter {
	int kind;
	byte[] bytes;
	int length;
	String text;
}
