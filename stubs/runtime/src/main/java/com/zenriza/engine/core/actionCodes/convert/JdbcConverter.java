// Stand-in for the platform's runtime engine: the JDBC cell readers.
package com.zenriza.engine.core.actionCodes.convert;

import java.sql.ResultSet;
import java.sql.Types;

import com.zenriza.engine.core.api.impl.CellMapProperties;
import com.zenriza.engine.core.api.impl.jdbc.JdbcReaderProperties;
import com.zenriza.runtime.api.ICellReader;

public final class JdbcConverter {

	private JdbcConverter() {
	}

	/** A reader of the mapped column with the JDBC getter that fits its type; SQL NULL reads as null. */
	public static ICellReader<ResultSet> getResultSetCellReader(CellMapProperties mapping, JdbcReaderProperties properties) {
		final int i = mapping.sourceIndex;
		switch (mapping.sourceType) {
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return rs -> rs.getTimestamp(i);
		case Types.DATE:
			return rs -> rs.getDate(i);
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return rs -> rs.getTime(i);
		case Types.DECIMAL:
		case Types.NUMERIC:
			return rs -> rs.getBigDecimal(i);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return rs -> rs.getBytes(i);
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return rs -> rs.getString(i);
		default:
			return rs -> rs.getObject(i);
		}
	}
}
