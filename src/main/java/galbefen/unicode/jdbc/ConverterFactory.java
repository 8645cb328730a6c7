/*
 * Maps a java.sql.Types code to a new ColumnWriter subclass that writes and binds values of that
 * type. Each call returns a fresh instance. Any code not listed falls back to StringConverter,
 * which carries the value as text.
 */
package galbefen.unicode.jdbc;

import java.sql.Types;

class ConverterFactory {
 public ColumnWriter converterFor (int jdbcType) {
  ColumnWriter writer = null;
  switch(jdbcType) {
   case Types.BIT :
    writer = new BooleanHandler();
    break;
   case Types.TINYINT :
    writer = new ByteConverter();
    break;        
   case Types.SMALLINT : 
    writer = new ShortConverter();
    break;
   // INTEGER uses LongConverter, which reads a long but writes it in four bytes.
   case Types.INTEGER : 
    writer = new LongConverter();
    break;
   case Types.REAL : 
    writer = new FloatConverter();
    break; 
   case Types.FLOAT : 
   case Types.DOUBLE : 
    writer = new DoubleConverter();
    break;

   case Types.BINARY : 
   case Types.VARBINARY : 
   case Types.LONGVARBINARY :
    writer = new BytesConverter();
    break;
   // The numeric codes 9, 10 and 11 are matched together with the Types date, time and timestamp
   // constants and get the same converters.
   case 9 :    // legacy date type code
   case Types.DATE : 
    writer = new DateConverter();
    break;
   case 10 :   // legacy time type code
   case Types.TIME : 
    writer = new TimeConverter();
    break;
   case 11 :   // legacy timestamp type code
   case Types.TIMESTAMP : 
    writer = new TimestampConverter();
    break;

   case Types.BLOB : 
    writer = new BlobConverter();
    break;
     
   case Types.CLOB : 
    writer = new ClobConverter();
    break;     
   case Types.LONGVARCHAR :
    writer = new LongVarcharConverter();
    break; 

   // These explicit cases give the same result as the default branch.
   case Types.BIGINT : 
   case Types.CHAR : 
   case Types.NUMERIC : 
   case Types.DECIMAL : 
   case Types.VARCHAR : 
    writer = new StringConverter();
    break;     
   default :
    writer = new StringConverter();
    break;
  }  
  return writer;
 }

}
