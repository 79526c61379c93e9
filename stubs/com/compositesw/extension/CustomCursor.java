// Stand-in for the Composite server's extension API, which ships only with the server.
package com.compositesw.extension;

import java.sql.SQLException;

public interface CustomCursor {

	ParameterInfo[] getColumnInfo();

	// Returns the next row, or null once the cursor is exhausted.
	Object[] next() throws CustomProcedureException, SQLException;

	void close() throws CustomProcedureException, SQLException;
}
