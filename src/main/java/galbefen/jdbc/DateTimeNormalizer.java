/*
 * Turns loosely written date and time text into fixed-width "yyyy-MM-dd", "HH:mm:ss" and the two
 * joined by a space. Each field is scanned by a loop that copies characters until a separator or a
 * maximum width, then parsed with Integer.valueOf, so a non-digit in a field throws
 * NumberFormatException. Missing fields take defaults and every field is clamped into range.
 * normalizeDateTime splits at the first space and feeds both halves to the other two methods.
 */
package galbefen.jdbc;

// Normalizes and clamps date, time and date-time strings into fixed formats
class DateTimeNormalizer
{
    public DateTimeNormalizer()
    {
    }

    /**
     * The year field ends at '-' or after 4 characters, the month at '-' or after 2, and the day
     * at a space or after 2. For example, "20240315" gives 2024, 03, 15, and "2024-3-5 10:00"
     * gives 2024-03-05.
     */
    public String normalizeDate(String pText)
    {
        if(pText == null)
        {
            return "1900-01-01";
        }

        int vYear = 0;
        int vMon  = 1;
        int vDay  = 1;
        char[] vChars = pText.toCharArray();
        char[] vField = new char[5];
        int vLen = vChars.length;
        int vPos = 0;

        int vFieldLen = 0;
        while(vPos < vLen)
        {
            vField[vFieldLen++] = vChars[vPos++];

            if(vPos < vLen && vChars[vPos] == '-')
            {
                vPos++;
                break;
            }
            else if(vFieldLen == 4)
                break;
        }

        if(vFieldLen > 0)
            vYear = Integer.valueOf(new String(vField, 0, vFieldLen));

        vFieldLen = 0;
        while(vPos < vLen)
        {
            vField[vFieldLen++] = vChars[vPos++];

            if(vPos < vLen && vChars[vPos] == '-')
            {
                vPos++;
                break;
            }
            else if(vFieldLen == 2)
                break;
        }

        if(vFieldLen > 0)
            vMon = Integer.valueOf(new String(vField, 0, vFieldLen));

        vFieldLen = 0;
        while(vPos < vLen && vChars[vPos] != ' ')
        {
            vField[vFieldLen++] = vChars[vPos++];

            if(vFieldLen == 2)
                break;
        }

        if(vFieldLen > 0)
            vDay = Integer.valueOf(new String(vField, 0, vFieldLen));

        // Years below 1900 become 1900, including the 0 left by empty text, so "" yields
        // "1900-01-01" just as null does. The 4-character field keeps the year at most 9999.
        if(vYear < 1900)
            vYear = 1900;

        String vStr = Integer.toString(vYear);

        if(vMon < 1)
            vMon = 1;
        else if(vMon > 12)
            vMon = 12;

        vStr = vStr + '-';

        if(vMon < 10)
            vStr = vStr + "0";

        vStr = vStr + Integer.toString(vMon);

        // The day is clamped only to 1..31, without regard to the month, so "2023-02-31" is
        // returned unchanged.
        if(vDay < 1)
            vDay = 1;
        else if(vDay > 31)
            vDay = 31;

        vStr = vStr + '-';

        if(vDay < 10)
            vStr = vStr + "0";

        vStr = vStr + Integer.toString(vDay);

        return vStr;
    }

    /**
     * Uses the same scanning with ':' as the separator and 2-character fields. For example, "7:5"
     * gives "07:05:00" and "123456" gives "12:34:56".
     */
    public String normalizeTime(String pText)
    {
        if(pText == null || pText.length() == 0)
            return "00:00:00";

        int vHour = 0;
        int vMin = 0;
        int vSec = 0;
        char[] vChars = pText.toCharArray();
        char[] vField = new char[5];
        int vLen = vChars.length;
        int vPos = 0;

        int vFieldLen = 0;
        while(vPos < vLen)
        {
            vField[vFieldLen++] = vChars[vPos++];

            if(vPos < vLen && vChars[vPos] == ':')
            {
                vPos++;
                break;
            }
            else if(vFieldLen == 2)
                break;
        }

        if(vFieldLen > 0)
            vHour = Integer.valueOf(new String(vField, 0, vFieldLen));

        vFieldLen = 0;
        while(vPos < vLen)
        {
            vField[vFieldLen++] = vChars[vPos++];

            if(vPos < vLen && vChars[vPos] == ':')
            {
                vPos++;
                break;
            }
            else if(vFieldLen == 2)
                break;
        }

        if(vFieldLen > 0)
            vMin = Integer.valueOf(new String(vField, 0, vFieldLen));

        vFieldLen = 0;
        while(vPos < vLen)
        {
            vField[vFieldLen++] = vChars[vPos++];

            if(vFieldLen == 2)
                break;
        }

        if(vFieldLen > 0)
            vSec = Integer.valueOf(new String(vField, 0, vFieldLen));

        // Each part is clamped, so "25:61:99" becomes "23:59:59".
        if(vHour < 0)
            vHour = 0;
        else if(vHour > 23)
            vHour = 23;

        String vStr = Integer.toString(vHour);

        if(vHour < 10)
            vStr = "0" + vStr;

        if(vMin < 0)
            vMin = 0;
        else if(vMin > 59)
            vMin = 59;

        vStr = vStr + ':';

        if(vMin < 10)
            vStr = vStr + "0";

        vStr = vStr + Integer.toString(vMin);

        if(vSec < 0)
            vSec = 0;
        else if(vSec > 59)
            vSec = 59;

        vStr = vStr + ':';

        if(vSec < 10)
            vStr = vStr + "0";

        vStr = vStr + Integer.toString(vSec);

        return vStr;
    }

    /**
     * The time is everything after the first space. When there is no space, or it sits at index 0,
     * the time part is empty and comes out as "00:00:00". For example, "2024-03-05 7:5" gives
     * "2024-03-05 07:05:00".
     */
    public String normalizeDateTime(String pText)
    {
        String result = null;
        String vDate = normalizeDate(pText);
        int pos = pText == null ? -1 : pText.indexOf(' ');
        String vTime = "";
        if(pos > 0)
            vTime = pText.substring(pos + 1);
        result = vDate + ' ';
        result += normalizeTime(vTime);
        return result;
    }
}
