/*
 * Ties a one-byte type code to the matching ValueReader calls in both directions. writeValue
 * copies a result-set column; bindText, together with outType for registerOutParameter, prepares a
 * procedure parameter; writeParam and writeText send a parameter back. writeParam and writeText
 * both go through put, which turns null into writeNull. The type code must lie between 0 and 12,
 * because the constructor indexes OUT_TYPES with it.
 */
package galbefen.jdbc;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

// Writes one column or parameter of a kind: its type code, then its values through its ValueReader
class ColumnWriter
{
    // The type an out parameter is registered as, by type code
    private static final int[] OUT_TYPES = {Types.LONGVARCHAR, Types.LONGVARCHAR, Types.TINYINT, Types.BIT,
        Types.SMALLINT, Types.INTEGER, Types.DOUBLE, Types.REAL, Types.LONGVARCHAR, Types.DATE, Types.TIME,
        Types.TIMESTAMP, Types.LONGVARBINARY};

    /**
     * Sent alone as the column header; also picks the branch in every switch below.
     */
    byte typeCode;
    /**
     * Kept so code 12 can tell BLOB from other binary types, and the text code can tell CLOB from
     * other text.
     */
    int sqlType;
    int outType;
    ValueReader reader;

    public ColumnWriter(int pTypeCode, int pSqlType, ValueReader pReader)
    {
        typeCode = (byte)pTypeCode;
        sqlType = pSqlType;
        // A code outside 0 to 12 throws ArrayIndexOutOfBoundsException here.
        outType = OUT_TYPES[pTypeCode];
        reader = pReader;
    }

    public void writeHeader(Packet pPacket)
    {
        pPacket.putByte(typeCode);
    }

    public void writeValue(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        // Codes 0, 1 and 8, and any code without a case, fall to the text branch.
        switch(typeCode)
        {
            case 2: reader.readByte(pColNo, pResSet, pPacket); break;
            case 3: reader.readBit(pColNo, pResSet, pPacket); break;
            case 4: reader.readShort(pColNo, pResSet, pPacket); break;
            case 5: reader.readInt(pColNo, pResSet, pPacket); break;
            case 6: reader.readDouble(pColNo, pResSet, pPacket); break;
            case 7: reader.readFloat(pColNo, pResSet, pPacket); break;
            case 9: reader.readDate(pColNo, pResSet, pPacket); break;
            case 10: reader.readTime(pColNo, pResSet, pPacket); break;
            case 11: reader.readTimestamp(pColNo, pResSet, pPacket); break;
            case 12:
                // BLOB columns are read through a Blob object; other binary columns are read with
                // getBytes.
                if(sqlType == Types.BLOB)
                    reader.readBlob(pColNo, pResSet, pPacket);
                else
                    reader.readBytes(pColNo, pResSet, pPacket);
                break;
            default:
                if(sqlType == Types.CLOB)
                    reader.readClob(pColNo, pResSet, pPacket);
                else
                    reader.readString(pColNo, pResSet, pPacket);
        }
    }

    // Binds a parameter's text; a null binds as 0, false, or the normalizer's earliest date and time
    public void bindText(int pIndex, CallableStatement pStmt, String pText) throws SQLException
    {
        // Codes 1 and 12 bind the raw text, so a null stays SQL NULL; code 12 binds text, not
        // bytes.
        if(typeCode == 1 || typeCode == 12)
            pStmt.setString(pIndex, pText);
        else
            pStmt.setObject(pIndex, parse(pText == null ? "0" : pText));
    }

    // Echoes an in-only parameter's text as a value of this kind
    public void writeText(String pText, Packet pPacket)
    {
        // A null is echoed as NULL; otherwise the text is parsed first, so the echo has the same
        // encoding as a value read back.
        put(pText == null ? null : parse(pText), pPacket);
    }

    // Writes an out parameter's value
    public void writeParam(int pIndex, CallableStatement pStmt, Packet pPacket) throws SQLException
    {
        Object vVal;

        switch(typeCode)
        {
            case 2: vVal = pStmt.getByte(pIndex); break;
            case 3: vVal = pStmt.getBoolean(pIndex); break;
            case 4: vVal = pStmt.getShort(pIndex); break;
            case 5: vVal = pStmt.getInt(pIndex); break;
            case 6: vVal = pStmt.getDouble(pIndex); break;
            case 7: vVal = pStmt.getFloat(pIndex); break;
            case 9: vVal = pStmt.getDate(pIndex); break;
            case 10: vVal = pStmt.getTime(pIndex); break;
            case 11: vVal = pStmt.getTimestamp(pIndex); break;
            case 12: vVal = pStmt.getBytes(pIndex); break;
            default: vVal = pStmt.getString(pIndex);
        }

        // wasNull must follow the getter: a NULL int out parameter reads as 0, wasNull is true,
        // and the single null byte is sent.
        put(pStmt.wasNull() ? null : vVal, pPacket);
    }

    private Object parse(String pText)
    {
        // A new normalizer is made on each call; it is used only by the three date and time codes.
        DateTimeNormalizer vNorm = new DateTimeNormalizer();

        switch(typeCode)
        {
            case 2: return Byte.valueOf(pText);
            // Any text other than "0" is true, so "1" and "2" both bind true.
            case 3: return Boolean.valueOf(!pText.equals("0"));
            case 4: return Short.valueOf(pText);
            case 5: return Integer.valueOf(pText);
            case 6: return Double.valueOf(pText);
            case 7: return Float.valueOf(pText);
            case 9: return Date.valueOf(vNorm.normalizeDate(pText));
            case 10: return Time.valueOf(vNorm.normalizeTime(pText));
            case 11: return Timestamp.valueOf(vNorm.normalizeDateTime(pText));
            // Uses the platform default charset.
            case 12: return pText.getBytes();
            default: return pText;
        }
    }

    private void put(Object pVal, Packet pPacket)
    {
        // Each cast below matches the boxed type that parse and writeParam produce for the same
        // code.
        if(pVal == null)
        {
            reader.writeNull(pPacket);
            return;
        }

        switch(typeCode)
        {
            case 2: reader.writeByte((Byte)pVal, pPacket); break;
            case 3: reader.writeBit((Boolean)pVal, pPacket); break;
            case 4: reader.writeShort((Short)pVal, pPacket); break;
            case 5: reader.writeInt((Integer)pVal, pPacket); break;
            case 6: reader.writeDouble((Double)pVal, pPacket); break;
            case 7: reader.writeFloat((Float)pVal, pPacket); break;
            case 9: reader.writeDate((Date)pVal, pPacket); break;
            case 10: reader.writeTime((Time)pVal, pPacket); break;
            case 11: reader.writeTimestamp((Timestamp)pVal, pPacket); break;
            case 12: reader.writeBytes((byte[])pVal, pPacket); break;
            default: reader.writeString((String)pVal, pPacket);
        }
    }
}
