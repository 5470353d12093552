/*
 * Stand-in JDBC driver for the log database (a SQL Server holding the log service's procedures).
 * It serves the URLs jdbc:logdb://host:port/base, turns each "exec NAME a,b" into
 * "select * from NAME(a,b)" and hands the work to PostgreSQL's JDBC driver, against the database
 * that stubs/logdb.sh starts. PostgreSQL's executeUpdate refuses a call that returns rows, so
 * here executeUpdate runs the call with execute.
 */
package logdb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

  private static final String PREFIXO = "jdbc:logdb:";

  static {
    try {
      DriverManager.registerDriver(new Driver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    final Connection conexao = DriverManager.getConnection("jdbc:postgresql:" + url.substring(PREFIXO.length()), info);
    return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[] { Connection.class },
        (proxy, metodo, args) -> {
          if (metodo.getName().equals("prepareStatement")) {
            args[0] = ((String) args[0]).trim().replaceFirst("^(?i)exec\\s+(\\w+)\\s*(.*)$", "select * from $1($2)");
            return comando((PreparedStatement) invoca(conexao, metodo, args));
          }
          return invoca(conexao, metodo, args);
        });
  }

  // Cada chamada de procedimento devolve linhas: executeUpdate a executa com execute e nao conta linhas
  private static PreparedStatement comando(final PreparedStatement pstmt) {
    return (PreparedStatement) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[] { PreparedStatement.class },
        (proxy, metodo, args) -> {
          if (metodo.getName().equals("executeUpdate") && args == null) {
            pstmt.execute();
            return 0;
          }
          return invoca(pstmt, metodo, args);
        });
  }

  private static Object invoca(Object alvo, Method metodo, Object[] args) throws Throwable {
    try {
      return metodo.invoke(alvo, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIXO);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
