// Stand-in for the Composite server's extension API, which ships only with the server.
package com.compositesw.extension;

public class CustomProcedureException extends Exception {

	private static final long serialVersionUID = 1L;

	public CustomProcedureException(Throwable cause) {
		super(cause);
	}
}
