// Stand-in for the platform's runtime engine: does the engine's part for one action.
// Usage: ActionRunner <settings.properties>, the settings holding action.class, action.file (the action's text,
// relative to the settings file), param.NAME=value for the action's parameters, connection.NAME.url (and .user,
// .password) for each named connection and, optionally, runtime.DEFAULT_FETCH_SIZE.
package com.zenriza.engine.action.common;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

public final class ActionRunner {

	private ActionRunner() {
	}

	/** Creates the action code named in the settings and runs its lifecycle on the given text. */
	public static ActionCodeTypeI run(Properties settings, String actionText) throws Exception {
		final ActionCodeTypeI action = (ActionCodeTypeI) Class.forName(settings.getProperty("action.class"))
				.getDeclaredConstructor().newInstance();
		action.settings = settings;
		action.actionTxtCode = actionText;
		final String fetchSize = settings.getProperty("runtime.DEFAULT_FETCH_SIZE");
		action.runtimeContext.DEFAULT_FETCH_SIZE = fetchSize == null ? null : Integer.valueOf(fetchSize);
		try {
			action.prepareSimpleExecuteCode();
			action.executeSimpleCode();
			action.finalizeExecuteCode();
		} finally {
			if (action.jdbcConnection != null) {
				action.jdbcConnection.close();
			}
		}
		return action;
	}

	public static void main(String[] args) throws Exception {
		final Path file = Path.of(args[0]);
		final Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			settings.load(reader);
		}
		final String text = Files.readString(file.toAbsolutePath().getParent().resolve(settings.getProperty("action.file")));
		final ActionCodeTypeI action;
		try {
			action = run(settings, text);
		} catch (EngineExceptionI e) {
			System.err.println("EngineExceptionI: " + e.getMessage());
			System.exit(1);
			return;
		}
		action.getStatistics().forEach((name, value) -> System.out.println("statistic " + name + " = " + value));
		action.getVariables().forEach((name, value) -> System.out.println("variable " + name + " = " + value));
	}
}
