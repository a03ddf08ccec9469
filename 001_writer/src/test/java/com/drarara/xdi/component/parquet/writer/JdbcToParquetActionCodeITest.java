/*
 * Runs JdbcToParquetActionCodeI through ActionRunner and reads back the Parquet file it writes.
 * Each run builds runner settings that name the action class, a connection and an output file in a
 * temporary folder. The "demo" connection points at an in-memory H2 database that the examples'
 * orders script fills. The tests check the flat, inferred-schema and nested exports value by
 * value, along with the statistics and variables the action publishes. The refusal test checks
 * that bad input fails with a readable message before any database is opened and before the output
 * file is created.
 */
package com.drarara.xdi.component.parquet.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.io.LocalInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.action.common.ActionRunner;

/** Runs the action code through the runtime engine's stand-in on the examples' H2 data. */
class JdbcToParquetActionCodeITest {

	/**
	 * JUnit gives each test a fresh folder, so output files never collide, and the refusal test
	 * can check that x.parquet was never created.
	 */
	@TempDir
	Path dir;

	/** The runner's settings for the action on a named connection, with an output file in the temporary folder. */
	private Properties settings(String connection, String outFile) {
		// Action parameters go under a "param." prefix; a connection's URL is looked up under
		// "connection.<name>.url", which run adds for "demo".
		Properties settings = new Properties();
		settings.setProperty("action.class", JdbcToParquetActionCodeI.class.getName());
		settings.setProperty("param.SQL_CONNECTION", connection);
		// A null outFile leaves OUT_FILE_NAME unset, which is how the refusal test provokes "No
		// output file".
		if (outFile != null) {
			settings.setProperty("param.OUT_FILE_NAME", dir.resolve(outFile).toString());
		}
		return settings;
	}

	private ActionCodeTypeI run(String example, String outFile) throws Exception {
		Properties settings = settings("demo", outFile);
		// An unnamed in-memory H2 database is private to its connection, and INIT runs the script
		// on connect, so every run starts from the same rows.
		settings.setProperty("connection.demo.url", "jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'examples/orders.sql'");
		return ActionRunner.run(settings, readExample(example));
	}

	static List<Group> read(Path file) throws IOException {
		List<Group> groups = new ArrayList<>();
		// The anonymous Builder supplies GroupReadSupport so records come back as example Groups;
		// LocalInputFile reads the local path, and Configuration(false) skips loading Hadoop's
		// default resources.
		try (ParquetReader<Group> reader = new ParquetReader.Builder<Group>(new LocalInputFile(file)) {
			@Override
			protected ReadSupport<Group> getReadSupport() {
				return new GroupReadSupport();
			}
		}.withConf(new Configuration(false)).build()) {
			// ParquetReader.read returns null after the last record, which ends the loop.
			for (Group group; (group = reader.read()) != null;) {
				groups.add(group);
			}
		}
		return groups;
	}

	private static BigDecimal decimal(Group group, String field, int scale) {
		// A binary DECIMAL holds the unscaled value as big-endian two's complement bytes, so 12.00
		// at scale 2 is the unscaled 1200 read back by BigInteger.
		return new BigDecimal(new BigInteger(group.getBinary(field, 0).getBytes()), scale);
	}

	@Test
	void flatExportWritesTheDescriptorSchema() throws Exception {
		ActionCodeTypeI action = run("flat.json", "flat.parquet");
		List<Group> rows = read(dir.resolve("flat.parquet"));
		assertEquals(3, rows.size());
		Group bob = rows.get(1);
		assertEquals(2, bob.getInteger("id", 0));
		assertEquals("Bob", bob.getString("customer", 0));
		// A DATE column is an int32 count of days since the epoch, hence the comparison with
		// toEpochDay.
		assertEquals(LocalDate.of(2024, 2, 1).toEpochDay(), bob.getInteger("order_date", 0));
		assertEquals(new BigDecimal("12.00"), decimal(bob, "total", 2));
		// A null note is written as no value at all, so the optional field has zero repetitions.
		assertEquals(0, bob.getFieldRepetitionCount("note"));
		// SQL_NB_ROWS counts rows read, PARQUET_NB_ROWS counts records written, and OUT_FILE_SIZE
		// must equal the file's size on disk.
		assertEquals(3L, action.getStatistics().get("SQL_NB_ROWS"));
		assertEquals(3L, action.getStatistics().get("PARQUET_NB_ROWS"));
		assertEquals(Files.size(dir.resolve("flat.parquet")), action.getStatistics().get("OUT_FILE_SIZE"));
	}

	@Test
	void inferredExportNamesTheSchemaFromTheFileAndPublishesIt() throws Exception {
		// The message name comes from the file name without its extension: "2024 orders" becomes
		// "_2024_orders".
		ActionCodeTypeI action = run("inferred.json", "2024 orders.parquet");
		String schema = action.getVariables().get("PARQUET_INFERRED_SCHEMA");
		assertTrue(schema.startsWith("message _2024_orders {"), schema);
		// Inferred fields keep the column labels as H2 reports them, in upper case, so the test
		// reads "NOTE" and "TOTAL".
		assertTrue(schema.contains("optional binary TOTAL (DECIMAL(10,2))"), schema);
		List<Group> rows = read(dir.resolve("2024 orders.parquet"));
		assertEquals("gift", rows.get(0).getString("NOTE", 0));
		assertEquals(new BigDecimal("0.99"), decimal(rows.get(2), "TOTAL", 2));
	}

	@Test
	void nestedExportGroupsEachOrdersItems() throws Exception {
		ActionCodeTypeI action = run("nested.json", "nested.parquet");
		List<Group> orders = read(dir.resolve("nested.parquet"));
		assertEquals(3, orders.size());
		// Each order has one "items" group, and its elements are the repetitions of "item" inside
		// that group.
		Group items = orders.get(0).getGroup("items", 0);
		assertEquals(2, items.getFieldRepetitionCount("item"));
		assertEquals("Notebook", items.getGroup("item", 1).getString("product", 0));
		assertEquals(1, items.getGroup("item", 1).getInteger("quantity", 0));
		// Options fill the repeated group inside each item, merged on the item's key.
		assertEquals("gift wrap", items.getGroup("item", 0).getGroup("options", 1).getString("name", 0));
		assertEquals(0, items.getGroup("item", 1).getFieldRepetitionCount("options"));
		Group ink = orders.get(1).getGroup("items", 0).getGroup("item", 0);
		assertEquals(21, ink.getInteger("item_id", 0));
		assertEquals("black", ink.getGroup("options", 0).getString("name", 0));
		// Carol has no items; the orphan item 10 was read and skipped.
		assertEquals(0, orders.get(2).getFieldRepetitionCount("items"));
		// The row count includes every row read from the primary and child result sets, the
		// skipped orphan item too, while only 3 records are written.
		assertEquals(10L, action.getStatistics().get("SQL_NB_ROWS"));
		assertEquals(3L, action.getStatistics().get("PARQUET_NB_ROWS"));
	}

	@Test
	void refusalsComeBeforeTheDatabaseAndTheFile() {
		// The "nowhere" connection has no URL, so each of these failures must come from checking
		// the settings and the descriptor.
		assertRefused("No output file", "flat.json", null);
		assertRefused("needs an explicit Parquet schema",
				"{\"query\": \"SELECT 1\", \"childSourceSets\": [{\"path\": \"items\"}]}", "x.parquet");
		assertRefused("Invalid Parquet schema", "{\"query\": \"SELECT 1\", \"schema\": \"message {\"}", "x.parquet");
		// Truncated JSON fails to parse, and a blank text parses to no descriptor, which is
		// reported as a missing query.
		assertRefused("cannot be read", "{\"query\": ", "x.parquet");
		assertRefused("No SQL query", " ", "x.parquet");
		assertFalse(Files.exists(dir.resolve("x.parquet")));
	}

	private void assertRefused(String message, String descriptor, String outFile) {
		Properties settings = settings("nowhere", outFile);
		// An argument ending in ".json" names an example file; anything else is the descriptor
		// text itself.
		String text = descriptor.endsWith(".json") ? readExample(descriptor) : descriptor;
		EngineExceptionI e = assertThrows(EngineExceptionI.class, () -> ActionRunner.run(settings, text));
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	private static String readExample(String name) {
		try {
			// The examples folder is resolved against the working directory the tests run in.
			return Files.readString(Path.of("examples", name));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
