// Stand-in for the Composite server's extension API, which ships only with the server.
package com.compositesw.extension;

public class ParameterInfo {

	private final String name;
	private final int type;
	private final int direction;

	public ParameterInfo(String name, int type, int direction) {
		this(name, type, direction, null);
	}

	// columns describes the rows of a cursor parameter; the stand-in host does not read them.
	public ParameterInfo(String name, int type, int direction, ParameterInfo[] columns) {
		this.name = name;
		this.type = type;
		this.direction = direction;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getDirection() {
		return direction;
	}
}
