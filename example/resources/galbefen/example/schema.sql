-- The example's HSQLDB database: statements apart by blank lines.

CREATE TABLE item (id INTEGER PRIMARY KEY, name VARCHAR(40), tiny TINYINT, flag BIT(1), small SMALLINT,
  price DOUBLE, amount DECIMAL(8,2), born DATE, wakes TIME, seen TIMESTAMP, data VARBINARY(100), notes CLOB,
  pic BLOB)

INSERT INTO item VALUES (1, 'kim', 7, B'1', 300, 2.5, 12.34, DATE '2001-02-03', TIME '04:05:06',
  TIMESTAMP '2001-02-03 04:05:06', X'0102ff', 'long text', X'cafe')

INSERT INTO item (id, name, tiny, flag) VALUES (2, 'lee', -3, B'0')

INSERT INTO item (id) VALUES (3)

CREATE PROCEDURE adjust(IN p_id INTEGER, IN p_flag BOOLEAN, INOUT p_qty INTEGER, OUT p_name VARCHAR(40))
  READS SQL DATA DYNAMIC RESULT SETS 1
  BEGIN ATOMIC
    DECLARE cur CURSOR WITH RETURN FOR SELECT id, name FROM item WHERE id >= p_id ORDER BY id;
    SET p_qty = CASE WHEN p_flag THEN p_qty * 2 ELSE p_qty + 1 END;
    SET p_name = (SELECT name FROM item WHERE id = p_id);
    OPEN cur;
  END

CREATE TABLE doc (id INTEGER PRIMARY KEY, body BLOB, text CLOB)

CREATE PROCEDURE item_cursor(OUT p_cursor INTEGER)
  READS SQL DATA DYNAMIC RESULT SETS 1
  BEGIN ATOMIC
    DECLARE cur CURSOR WITH RETURN FOR SELECT id, name FROM item ORDER BY id;
    OPEN cur;
  END
