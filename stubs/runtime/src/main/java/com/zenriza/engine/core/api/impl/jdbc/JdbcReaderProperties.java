// Stand-in for the platform's runtime engine: options of the JDBC cell readers (none in the stand-in).
package com.zenriza.engine.core.api.impl.jdbc;

public class JdbcReaderProperties {
}
