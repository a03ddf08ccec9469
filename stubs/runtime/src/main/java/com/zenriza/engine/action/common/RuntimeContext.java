// Stand-in for the platform's runtime engine: the context an action code runs in.
package com.zenriza.engine.action.common;

public class RuntimeContext {

	/** Fetch size applied to queries; null leaves the driver's own. */
	public Integer DEFAULT_FETCH_SIZE;
	public final int LOG_LEVEL1 = 1;
	public final int LOG_INFO = 0;
}
