/*
 * STAND-IN: stands in for an Oracle database behind Oracle's JDBC types (oracle.jdbc and
 * oracle.sql), which no server here can answer. It is not Oracle's driver: a JDBC Driver for
 * URLs "jdbc:oracle-standin:" followed by an HSQLDB URL, handing every call on to the HSQLDB
 * connection beneath and wrapping only what elsjdbc's ref cursor and LOB update commands touch.
 * HSQLDB does the real work. Built with the tests and the example only.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;

public class OracleStandIn implements Driver
{
    public static final String PREFIX = "jdbc:oracle-standin:";

    static
    {
        try
        {
            DriverManager.registerDriver(new OracleStandIn());
        }
        catch(SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Hands each call on to the target, unless {@link #call} answers it. */
    private abstract static class Wrapper implements InvocationHandler
    {
        final Object target;

        Wrapper(Object pTarget)
        {
            target = pTarget;
        }

        /** Answers a call itself, or returns this to hand it on. */
        abstract Object call(Method pMethod, Object[] pArgs) throws Exception;

        public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable
        {
            try
            {
                Object vResult = call(pMethod, pArgs);
                return vResult != this ? vResult : pMethod.invoke(target, pArgs);
            }
            catch(InvocationTargetException e)
            {
                throw e.getCause();
            }
        }

        Object as(Class<?> pType)
        {
            return Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] {pType}, this);
        }
    }

    public Connection connect(String pUrl, Properties pInfo) throws SQLException
    {
        if(!acceptsURL(pUrl))
            return null;
        Connection vConn = DriverManager.getConnection(pUrl.substring(PREFIX.length()), pInfo);
        return (Connection)new Wrapper(vConn)
        {
            Object call(Method pMethod, Object[] pArgs) throws Exception
            {
                if(pMethod.getName().equals("prepareCall") && pArgs.length == 1)
                    return callable(vConn.prepareCall((String)pArgs[0]));
                if(pMethod.getName().equals("prepareStatement") && pArgs.length == 1)
                    return prepared(vConn.prepareStatement((String)pArgs[0], ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_UPDATABLE));
                return this;
            }
        }.as(Connection.class);
    }

    /** registerOutParameter(n, CURSOR) is kept here; getCursor(n) is the result set the call produced. */
    static OracleCallableStatement callable(CallableStatement pStmt)
    {
        return (OracleCallableStatement)new Wrapper(pStmt)
        {
            Object call(Method pMethod, Object[] pArgs) throws Exception
            {
                if(pMethod.getName().equals("registerOutParameter") && pArgs.length == 2
                    && Integer.valueOf(OracleTypes.CURSOR).equals(pArgs[1]))
                    return null;
                if(pMethod.getName().equals("getCursor"))
                    return pStmt.getResultSet();
                return this;
            }
        }.as(OracleCallableStatement.class);
    }

    /** Its queries answer an updatable OracleResultSet. */
    static PreparedStatement prepared(PreparedStatement pStmt)
    {
        return (PreparedStatement)new Wrapper(pStmt)
        {
            Object call(Method pMethod, Object[] pArgs) throws Exception
            {
                if(pMethod.getName().equals("executeQuery") && pArgs == null)
                    return resultSet(pStmt.executeQuery());
                return this;
            }
        }.as(PreparedStatement.class);
    }

    /** getBLOB(i) and getCLOB(i) write into column i of the current row. */
    static OracleResultSet resultSet(ResultSet pRs)
    {
        return (OracleResultSet)new Wrapper(pRs)
        {
            Object call(Method pMethod, Object[] pArgs) throws Exception
            {
                if(pMethod.getName().equals("getBLOB") && pArgs[0] instanceof Integer)
                    return new StandInBlob(pRs, (Integer)pArgs[0]);
                if(pMethod.getName().equals("getCLOB") && pArgs[0] instanceof Integer)
                    return new StandInClob(pRs, (Integer)pArgs[0]);
                return this;
            }
        }.as(OracleResultSet.class);
    }

    public boolean acceptsURL(String pUrl)
    {
        return pUrl != null && pUrl.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String pUrl, Properties pInfo)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger()
    {
        return Logger.getGlobal();
    }
}
