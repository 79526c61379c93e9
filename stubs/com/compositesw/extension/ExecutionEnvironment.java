// Stand-in for the Composite server's extension API, which ships only with the server.
package com.compositesw.extension;

public interface ExecutionEnvironment {

	void log(int level, String message);
}
