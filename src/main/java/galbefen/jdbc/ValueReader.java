/*
 * Encodes values for the packet. Each read method fetches the value with the matching ResultSet
 * getter, then checks wasNull and writes either the null byte or the value. Every write method
 * except writeString first puts a size byte: 1 for byte and bit, 2 for short, 4 for int and float,
 * 8 for double, 6 for date and time, 16 for timestamp, and -1 for byte arrays, which is followed
 * by an int length. ColumnWriter.put calls the same write methods for procedure parameters, so
 * columns and parameters share one encoding.
 */
package galbefen.jdbc;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

// Reads column values into the packet, one method a kind; SQL NULL is the single byte 0
class ValueReader
{
    public void readString(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        // The getter must run before wasNull, which reports only on the last value read.
        String vStr = pResSet.getString(pColNo);

        if(!putNull(pResSet, pPacket))
            writeString(vStr, pPacket);
    }

    public void readClob(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        // A CLOB is read through getString like any text; TypeMapper pairs CLOB columns with
        // ClobValueReader instead of this class.
        readString(pColNo, pResSet, pPacket);
    }

    public void readByte(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        // getByte returns 0 for NULL, so only the wasNull check tells a real 0 from NULL.
        byte vVal = pResSet.getByte(pColNo);

        if(!putNull(pResSet, pPacket))
            writeByte(vVal, pPacket);
    }

    public void readBit(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        boolean vVal = pResSet.getBoolean(pColNo);

        if(!putNull(pResSet, pPacket))
            writeBit(vVal, pPacket);
    }

    public void readShort(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        short vVal = pResSet.getShort(pColNo);

        if(!putNull(pResSet, pPacket))
            writeShort(vVal, pPacket);
    }

    public void readInt(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        int vVal = pResSet.getInt(pColNo);

        if(!putNull(pResSet, pPacket))
            writeInt(vVal, pPacket);
    }

    public void readDouble(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        double vVal = pResSet.getDouble(pColNo);

        if(!putNull(pResSet, pPacket))
            writeDouble(vVal, pPacket);
    }

    public void readFloat(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        float vVal = pResSet.getFloat(pColNo);

        if(!putNull(pResSet, pPacket))
            writeFloat(vVal, pPacket);
    }

    public void readDate(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        Date vVal = pResSet.getDate(pColNo);

        if(!putNull(pResSet, pPacket))
            writeDate(vVal, pPacket);
    }

    public void readTime(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        Time vVal = pResSet.getTime(pColNo);

        if(!putNull(pResSet, pPacket))
            writeTime(vVal, pPacket);
    }

    public void readTimestamp(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        Timestamp vVal = pResSet.getTimestamp(pColNo);

        if(!putNull(pResSet, pPacket))
            writeTimestamp(vVal, pPacket);
    }

    public void readBytes(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        byte[] vVal = pResSet.getBytes(pColNo);

        if(!putNull(pResSet, pPacket))
            writeBytes(vVal, pPacket);
    }

    public void readBlob(int pColNo, ResultSet pResSet, Packet pPacket) throws SQLException
    {
        Blob vBlob = pResSet.getBlob(pColNo);

        // Checks both wasNull and the null reference. Blob positions start at 1, so this reads the
        // whole value.
        if(pResSet.wasNull() || vBlob == null)
            writeNull(pPacket);
        else
            writeBytes(vBlob.getBytes(1, (int)vBlob.length()), pPacket);
    }

    // Puts NULL when the value just read was SQL NULL
    private boolean putNull(ResultSet pResSet, Packet pPacket) throws SQLException
    {
        if(!pResSet.wasNull())
            return false;

        // A null is the single byte 0, with no data after it.
        writeNull(pPacket);
        return true;
    }

    public void writeNull(Packet pPacket)
    {
        pPacket.putByte((byte)0);
    }

    public void writeString(String pStr, Packet pPacket)
    {
        pPacket.putString(pStr, false);
    }

    public void writeByte(byte pVal, Packet pPacket)
    {
        pPacket.putByte((byte)1);
        pPacket.putByte(pVal);
    }

    public void writeBit(boolean pVal, Packet pPacket)
    {
        pPacket.putByte((byte)1);
        pPacket.putByte((byte)(pVal ? 1 : 0));
    }

    public void writeShort(short pVal, Packet pPacket)
    {
        pPacket.putByte((byte)2);
        pPacket.putShort(pVal);
    }

    public void writeInt(int pVal, Packet pPacket)
    {
        pPacket.putByte((byte)4);
        pPacket.putInt(pVal);
    }

    public void writeDouble(double pVal, Packet pPacket)
    {
        pPacket.putByte((byte)8);
        pPacket.putDouble(pVal);
    }

    public void writeFloat(float pVal, Packet pPacket)
    {
        pPacket.putByte((byte)4);
        pPacket.putFloat(pVal);
    }

    // yyyy-mm-dd: three shorts
    public void writeDate(Date pVal, Packet pPacket)
    {
        pPacket.putByte((byte)6);
        // Date text is yyyy-mm-dd, so the three shorts are year, month and day; the 6 is their
        // byte count.
        putFields(pVal.toString(), 3, pPacket);
    }

    // hh:mm:ss: three shorts
    public void writeTime(Time pVal, Packet pPacket)
    {
        pPacket.putByte((byte)6);
        // The text 13:05:09 gives the shorts 13, 5 and 9.
        putFields(pVal.toString(), 3, pPacket);
    }

    // yyyy-mm-dd hh:mm:ss: six shorts, then an int 0 for the fraction
    public void writeTimestamp(Timestamp pVal, Packet pPacket)
    {
        // 16 is six shorts (12 bytes) plus the 4-byte int that follows.
        pPacket.putByte((byte)16);
        putFields(pVal.toString(), 6, pPacket);
        // The fraction is always sent as 0, so sub-second precision is dropped.
        pPacket.putInt(0);
    }

    public void writeBytes(byte[] pVal, Packet pPacket)
    {
        // A 3-byte array is sent as -1, then the int 3, then the three bytes. Callers pass only
        // non-null arrays.
        pPacket.putByte((byte)-1);
        pPacket.putInt(pVal.length);
        pPacket.putBytes(pVal);
    }

    // Puts the first pCount numbers of a date or time text as shorts
    private void putFields(String pText, int pCount, Packet pPacket)
    {
        // Splits on dash, colon, space or dot. Timestamp text ends in .fraction, which gives a
        // seventh field that is never read. parseShort turns "05" into 5.
        String[] vFields = pText.split("[-: .]");

        for(int i = 0; i < pCount; i++)
            pPacket.putShort(Short.parseShort(vFields[i]));
    }
}
