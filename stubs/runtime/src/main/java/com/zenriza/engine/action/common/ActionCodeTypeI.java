// Stand-in for the platform's runtime engine: the base of action codes, with the members they call.
package com.zenriza.engine.action.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

public abstract class ActionCodeTypeI {

	protected String connectionName;
	protected String sqlTransName;
	protected String sqlTransType;
	protected Connection jdbcConnection;
	protected String actionTxtCode;
	protected RuntimeContext runtimeContext = new RuntimeContext();
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private final String name;
	private boolean autoCommit;
	/** The runner's settings: "param.NAME" for the action's parameters, "connection.NAME.url|user|password". */
	Properties settings = new Properties();
	private final Map<String, Long> statistics = new LinkedHashMap<>();
	private final Map<String, String> variables = new LinkedHashMap<>();

	protected ActionCodeTypeI(String name, boolean unused) {
		this.name = name;
	}

	public abstract int prepareSimpleExecuteCode() throws EngineExceptionI;

	protected abstract int prepare() throws EngineExceptionI;

	public abstract int executeSimpleCode() throws EngineExceptionI;

	public abstract int finalizeExecuteCode() throws EngineExceptionI;

	protected String getLocalStringBindedParameter(Object context, String parameter) {
		return getLocalStringBindedParameter(context, parameter, null);
	}

	protected String getLocalStringBindedParameter(Object context, String parameter, String defaultValue) {
		return settings.getProperty("param." + parameter, defaultValue);
	}

	protected Integer getLocalIntegerBindedParameter(Object context, String parameter, Integer defaultValue) {
		final String value = getLocalStringBindedParameter(context, parameter);
		return value == null ? defaultValue : Integer.valueOf(value.trim());
	}

	protected void setTransactionAndCommit(String transactionType, boolean autoCommit) {
		this.sqlTransType = transactionType;
		this.autoCommit = autoCommit;
	}

	protected boolean isAutoCommit() {
		return autoCommit;
	}

	/** Opens the named connection from the runner's settings. */
	protected Connection setConnection(String connection, String transactionName, String transactionType) throws EngineExceptionI {
		final String url = settings.getProperty("connection." + connection + ".url");
		if (url == null) {
			throw new EngineExceptionI("Unknown connection: " + connection);
		}
		final Properties info = new Properties();
		for (String key : new String[] { "user", "password" }) {
			final String value = settings.getProperty("connection." + connection + "." + key);
			if (value != null) {
				info.setProperty(key, value);
			}
		}
		try {
			return DriverManager.getConnection(url, info);
		} catch (SQLException e) {
			throw new EngineExceptionI("Cannot open connection " + connection + ": " + e.getMessage(), e);
		}
	}

	protected static void setAutoCommit(Connection connection, boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	protected Statement createResultSetStatement(Connection connection) throws SQLException {
		return connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	protected void publishStatistic(String statistic, long value, boolean last) {
		statistics.put(statistic, value);
	}

	protected void publishVariable(String variable, String value, String type) {
		variables.put(variable, value);
	}

	protected void debugLog(String category, String message, int level, int type) {
		System.out.println("[" + name + "/" + category + "] " + message);
	}

	public Map<String, Long> getStatistics() {
		return statistics;
	}

	public Map<String, String> getVariables() {
		return variables;
	}
}
