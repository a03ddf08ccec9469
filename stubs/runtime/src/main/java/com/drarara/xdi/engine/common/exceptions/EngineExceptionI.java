// Stand-in for the platform's runtime engine: the engine's checked exception.
package com.drarara.xdi.engine.common.exceptions;

public class EngineExceptionI extends Exception {

	private static final long serialVersionUID = 1L;

	public EngineExceptionI(String message) {
		super(message);
	}

	public EngineExceptionI(String message, Throwable cause) {
		super(message, cause);
	}

	public EngineExceptionI(Throwable cause) {
		super(cause);
	}
}
