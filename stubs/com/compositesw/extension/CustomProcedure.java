// Stand-in for the Composite server's extension API, which ships only with the server.
// It holds just the members that ResourceSearch and the stand-in host call.
package com.compositesw.extension;

import java.sql.SQLException;

public interface CustomProcedure {

	void initialize(ExecutionEnvironment qenv) throws SQLException;

	ParameterInfo[] getParameterInfo();

	void invoke(Object[] inputValues) throws CustomProcedureException, SQLException;

	int getNumAffectedRows();

	Object[] getOutputValues();

	String getName();

	String getDescription();

	boolean canCommit();

	void commit() throws SQLException;

	void rollback() throws SQLException;

	boolean canCompensate();

	void compensate(ExecutionEnvironment qenv) throws SQLException;

	void close() throws CustomProcedureException, SQLException;
}
