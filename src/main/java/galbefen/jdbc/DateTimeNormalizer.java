package galbefen.jdbc;

// Normalizes and clamps date, time and date-time strings into fixed formats
class DateTimeNormalizer
{
    public DateTimeNormalizer()
    {
    }

    public String normalizeDate(String pColl)
    {
        String vColl;

        if(pColl != null)
            vColl = pColl;
        else
        {
            return new String("1900-01-01");
        }

        int vYear = 0;
        int vMon  = 1;
        int vDay  = 1;
        char[] ved = vColl.toCharArray();
        char[] vrd = new char[5];
        int vlen = ved.length;
        int vptr = 0;

        int vrptr = 0;
        while(vptr < vlen)
        {
            vrd[vrptr++] = ved[vptr++];

            if(vptr < vlen && ved[vptr] == '-')
            {
                vptr++;
                break;
            }
            else if(vrptr == 4)
                break;
        }

        if(vrptr > 0)
            vYear = Integer.valueOf(new String(vrd, 0, vrptr));

        vrptr = 0;
        while(vptr < vlen)
        {
            vrd[vrptr++] = ved[vptr++];

            if(vptr < vlen && ved[vptr] == '-')
            {
                vptr++;
                break;
            }
            else if(vrptr == 2)
                break;
        }

        if(vrptr > 0)
            vMon = Integer.valueOf(new String(vrd, 0, vrptr));

        vrptr = 0;
        while(vptr < vlen && ved[vptr] != ' ')
        {
            vrd[vrptr++] = ved[vptr++];

            if(vrptr == 2)
                break;
        }

        if(vrptr > 0)
            vDay = Integer.valueOf(new String(vrd, 0, vrptr));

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

    public String normalizeTime(String pColl)
    {
        if(pColl == null || pColl.length() == 0)
            return new String("00:00:00");

        int vHour = 0;
        int vMin = 0;
        int vSec = 0;
        char[] ved = pColl.toCharArray();
        char[] vrd = new char[5];
        int vlen = ved.length;
        int vptr = 0;

        int vrptr = 0;
        while(vptr < vlen)
        {
            vrd[vrptr++] = ved[vptr++];

            if(vptr < vlen && ved[vptr] == ':')
            {
                vptr++;
                break;
            }
            else if(vrptr == 2)
                break;
        }

        if(vrptr > 0)
            vHour = Integer.valueOf(new String(vrd, 0, vrptr));

        vrptr = 0;
        while(vptr < vlen)
        {
            vrd[vrptr++] = ved[vptr++];

            if(vptr < vlen && ved[vptr] == ':')
            {
                vptr++;
                break;
            }
            else if(vrptr == 2)
                break;
        }

        if(vrptr > 0)
            vMin = Integer.valueOf(new String(vrd, 0, vrptr));

        vrptr = 0;
        while(vptr < vlen)
        {
            vrd[vrptr++] = ved[vptr++];

            if(vrptr == 2)
                break;
        }

        if(vrptr > 0)
            vSec = Integer.valueOf(new String(vrd, 0, vrptr));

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

    public String normalizeDateTime(String pColl)
    {
        String vColl = pColl;
        String result = null;
        String vDate = normalizeDate(vColl);
        int pos = pColl == null ? -1 : pColl.indexOf(' ');
        String vTime = "";
        if(pos > 0)
            vTime = pColl.substring(pos + 1);
        result = vDate + ' ';
        result += normalizeTime(vTime);
        return result;
    }
}
