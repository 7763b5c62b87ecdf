package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;

/**
 * Stand-in for Oracle's thin driver and the Oracle server behind it, used for every run and test
 * here. getConnection opens an H2 database in this process, in Oracle mode and in memory, one per
 * databaseName, kept while the process lives; the first connection to a name runs the script
 * stubs/databaseName.sql. serverName and port are not contacted: the stand-in is this machine.
 * The project's SQL goes to H2 unchanged, except three Oracle forms that H2 cannot parse:
 * SET TRANSACTION USE ROLLBACK SEGMENT (answered with an empty result), the (+) outer-join marker
 * (dropped, so that such a join is read as an inner join) and CONVERT(text,'US7ASCII') (handed to
 * oracle.servidor.Rutinas.convert, which drops accents).
 */
public class OracleDataSource {

	private static final Set<String> creadas = new HashSet<String>();
	private String databaseName;
	private String user;
	private String password;

	public void setDriverType(String driverType) {
	}

	public void setServerName(String serverName) {
	}

	public void setPortNumber(int portNumber) {
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + databaseName + ";MODE=Oracle;DB_CLOSE_DELAY=-1", user, password);
		synchronized (creadas) {
			if (creadas.add(databaseName)) {
				Statement stmt = conn.createStatement();
				stmt.execute("RUNSCRIPT FROM 'classpath:/" + databaseName + ".sql' CHARSET 'UTF-8'");
				stmt.close();
			}
		}
		return (Connection) envolver(conn, Connection.class);
	}

	static String traducir(String sql) {
		if (sql.trim().toUpperCase().startsWith("SET TRANSACTION USE ROLLBACK SEGMENT"))
			return "SELECT 1 FROM DUAL WHERE 1=0";
		return sql.replace("(+)", "").replaceAll("(?i)\\bCONVERT\\(", "US7ASCII_CONVERT(");
	}

	/** Wraps a connection or statement so that SQL passes through traducir. */
	private static Object envolver(final Object destino, Class<?> tipo) {
		return Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(), new Class<?>[] { tipo }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("getCLOB"))
					return ((CallableStatement) destino).getClob((Integer) args[0]);
				if (args != null && args.length > 0 && args[0] instanceof String
						&& (m.getName().startsWith("execute") || m.getName().startsWith("prepare") || m.getName().equals("addBatch")))
					args[0] = traducir((String) args[0]);
				Object r;
				try {
					r = m.invoke(destino, args);
				} catch (InvocationTargetException e) {
					// H2 wraps the ThreadDeath of Thread.stop (Cancelar); the thread dies of it as with Oracle's driver
					for (Throwable t = e.getCause(); t != null; t = t.getCause())
						if (t instanceof ThreadDeath)
							throw t;
					throw e.getCause();
				}
				if (r instanceof CallableStatement)
					return envolver(r, OracleCallableStatement.class);
				if (r instanceof PreparedStatement)
					return envolver(r, PreparedStatement.class);
				if (r instanceof Statement)
					return envolver(r, Statement.class);
				return r;
			}
		});
	}
}
