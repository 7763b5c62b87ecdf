package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Stand-in for Oracle's thin driver: the callable statement that prepareCall hands back, with the
 * one Oracle member that the project calls. The stand-in connection answers it with getClob.
 */
public interface OracleCallableStatement extends CallableStatement {
	Clob getCLOB(int parameterIndex) throws SQLException;
}
