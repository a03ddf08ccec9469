/*
 * Checks the lower-level rules directly, without the action. Values are coerced into a group's
 * logical types through ParquetValues.set, and schemas are inferred from H2 query metadata. The
 * asynchronous writer must report failures and end its thread on close, and an unknown compression
 * codec must be rejected.
 */
package com.drarara.xdi.component.parquet.writer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.Test;

/** The coercion, inference and writer rules that the exports rest on. */
class ParquetRulesTest {

	/**
	 * One column each for a binary decimal, a fixed-length decimal, a date, and a microsecond and
	 * a millisecond timestamp.
	 */
	private static final MessageType VALUES = MessageTypeParser.parseMessageType("message v {"
			+ " optional binary amount (DECIMAL(10,2)); optional fixed_len_byte_array(4) fixed (DECIMAL(9,2));"
			+ " optional int32 day (DATE); optional int64 micros (TIMESTAMP(MICROS,true));"
			+ " optional int64 millis (TIMESTAMP(MILLIS,true)); }");

	@Test
	void valuesAreCoercedToTheColumnsLogicalType() throws SQLException {
		Group group = new SimpleGroup(VALUES);
		ParquetValues.set(group, 0, VALUES.getType(0).asPrimitiveType(), new BigDecimal("1.2"));
		// 1.2 is rescaled to 1.20, the unscaled 120, which fits in a single two's-complement byte.
		assertArrayEquals(new byte[] { 120 }, group.getBinary(0, 0).getBytes());
		ParquetValues.set(group, 1, VALUES.getType(1).asPrimitiveType(), -1);
		// -1.00 is the unscaled -100, sign-extended to the fixed length.
		assertArrayEquals(new byte[] { -1, -1, -1, -100 }, group.getBinary(1, 0).getBytes());
		ParquetValues.set(group, 2, VALUES.getType(2).asPrimitiveType(), Date.valueOf("2024-02-01"));
		assertEquals(LocalDate.of(2024, 2, 1).toEpochDay(), group.getInteger(2, 0));
		// Timestamp(1500) is 1.5 s, and setNanos replaces the fraction, giving 1.500123456 s:
		// 1_500_123 in micros with the last 456 ns dropped, and 1_500 in millis.
		Timestamp ts = new Timestamp(1_500L);
		ts.setNanos(500_123_456);
		ParquetValues.set(group, 3, VALUES.getType(3).asPrimitiveType(), ts);
		assertEquals(1_500_123L, group.getLong(3, 0));
		ParquetValues.set(group, 4, VALUES.getType(4).asPrimitiveType(), ts);
		assertEquals(1_500L, group.getLong(4, 0));

		// 1.234 cannot be held at scale 2 without losing a digit, so it is refused rather than
		// rounded.
		SQLException e = assertThrows(SQLException.class,
				() -> ParquetValues.set(group, 0, VALUES.getType(0).asPrimitiveType(), new BigDecimal("1.234")));
		assertTrue(e.getMessage().startsWith("Cannot convert value for amount"), e.getMessage());
	}

	@Test
	void schemaIsInferredFromTheQueryMetadata() throws SQLException {
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:");
				ResultSet rs = connection.createStatement().executeQuery("SELECT CAST(1 AS TINYINT) a,"
						+ " CAST(1 AS DECIMAL(5,2)) b, TRUE c, X'01' d, CAST(1 AS BIGINT) e, 'x' f")) {
			// With a null name the message is named inferred_schema; every field is optional,
			// TINYINT is widened to int32, and only the character column gets STRING.
			MessageType schema = ResultSetSchemaInference.infer(rs.getMetaData(), null);
			assertEquals(MessageTypeParser.parseMessageType("message inferred_schema { optional int32 A;"
					+ " optional binary B (DECIMAL(5,2)); optional boolean C; optional binary D; optional int64 E;"
					+ " optional binary F (STRING); }"), schema);
		}
		// The name is trimmed, spaces and dots become underscores, and a leading digit is prefixed
		// with an underscore.
		assertEquals("_9_lives_v2", ResultSetSchemaInference.toMessageName(" 9 lives.v2 "));
	}

	@Test
	void writerFailuresReachTheCaller() throws IOException {
		MessageType schema = MessageTypeParser.parseMessageType("message m { required int32 id; }");
		AsyncParquetGroupWriter writer = new AsyncParquetGroupWriter(schema, new ByteArrayOutputStream(), null,
				null, null, 1);
		// The group's id is binary while the writer expects int32, so the record is rejected, and
		// the failure is only reported by close.
		writer.write(new SimpleGroup(MessageTypeParser.parseMessageType("message m { required binary id; }"))
				.append("id", "not an int"));
		IOException e = assertThrows(IOException.class, writer::close);
		assertTrue(e.getMessage().startsWith("Parquet record rejected"), e.getMessage());

		// An interrupted close still ends the writer thread before the base writer is closed.
		AsyncParquetGroupWriter interrupted = new AsyncParquetGroupWriter(schema, new ByteArrayOutputStream(), null,
				null, null, 1);
		// With the interrupt flag already set, close throws, leaves the flag set
		// (Thread.interrupted returns true and clears it), and still stops the writer thread.
		Thread.currentThread().interrupt();
		assertThrows(IOException.class, interrupted::close);
		assertTrue(Thread.interrupted());
		assertFalse(interrupted.isWriterThreadAlive());

		e = assertThrows(IOException.class,
				() -> new ParquetGroupWriter(schema, new ByteArrayOutputStream(), "ZIPPY", null, null));
		assertEquals("Unsupported compression codec: ZIPPY", e.getMessage());
	}
}
