/*
 * Holds one received row's cells; setColumnCount allocates them and discards earlier values.
 */
package galbefen.unicode.extquery;

// 受信テーブルの1行分のセル
class Row {

	String cells[];

	void setColumnCount(int columns) {
		cells = new String[columns];
	}
}
