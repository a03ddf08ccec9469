// Stand-in for the platform's runtime engine: where a cell comes from in the source row.
package com.zenriza.engine.core.api.impl;

public class CellMapProperties {

	/** JDBC column index, from 1. */
	public int sourceIndex;
	/** java.sql.Types code of the column. */
	public int sourceType;
}
