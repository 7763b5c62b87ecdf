package oracle.jdbc;

import java.sql.Types;

/**
 * Stand-in for Oracle's thin driver: only the type code that the
 * project passes to registerOutParameter, with the value of java.sql.Types.CLOB.
 */
public class OracleTypes {
	public static final int CLOB = Types.CLOB;
}
