package com.drarara.xdi.component.parquet.writer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;

/**
 * Coerces a JDBC-typed value to the representation expected by a Parquet
 * primitive type and writes it onto a {@link Group}, assuming only the generic
 * JDBC contract (Boolean, Number, BigDecimal, String, byte[], Date family,
 * {@link Blob}, {@link Clob}).
 */
final class ParquetValues {

	private ParquetValues() {
	}

	/** Writes one value onto the group, coerced to the primitive type. */
	static void set(Group group, int fieldIndex, PrimitiveType type, Object value) throws SQLException {
		LogicalTypeAnnotation lta = type.getLogicalTypeAnnotation();
		try {
			// The physical type chooses the slot; the logical annotation then refines how the
			// value is encoded.
			switch (type.getPrimitiveTypeName()) {
			case INT64:
				group.add(fieldIndex, asLong(value, lta));
				break;

			case INT32:
				group.add(fieldIndex, asInt(value, lta));
				break;

			case BOOLEAN:
				group.add(fieldIndex, asBoolean(value));
				break;

			case BINARY:
			case FIXED_LEN_BYTE_ARRAY:
				setBinary(group, fieldIndex, type, lta, value);
				break;

			case FLOAT:
				group.add(fieldIndex, asNumber(value).floatValue());
				break;

			case DOUBLE:
				group.add(fieldIndex, asNumber(value).doubleValue());
				break;

			case INT96:
				// INT96 columns are not supported: reject them.
				throw new SQLException(
						Messages.getString("ResultSetToGroupConverter.int96Unsupported") + type.getName());

			default:
				throw new SQLException(Messages.getString("ResultSetToGroupConverter.unsupportedType")
						+ type.getPrimitiveTypeName());
			}
		} catch (NumberFormatException | ArithmeticException e) {
			throw new SQLException(Messages.getString("ParquetValues.coercionFailed") + describe(type) + " <- "
					+ describeValue(value) + ": " + e.getMessage(), e);
		}
	}

	private static String describe(PrimitiveType type) {
		LogicalTypeAnnotation lta = type.getLogicalTypeAnnotation();
		return type.getName() + " (" + type.getPrimitiveTypeName() + (lta != null ? " " + lta : "") + ")";
	}

	/**
	 * Describes the received value together with its class name.
	 */
	private static String describeValue(Object value) {
		if (value == null) {
			return "null";
		}
		return "'" + value + "' [" + value.getClass().getName() + "]";
	}

	/**
	 * INT32-backed logical types: DATE is days since epoch, TIME is a time of day
	 * in the column unit, DECIMAL is the unscaled value.
	 */
	private static int asInt(Object value, LogicalTypeAnnotation lta) {
		if (lta instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation) {
			// Epoch days always fit in an int.
			return (int) asEpochDay(value);
		}
		if (lta instanceof LogicalTypeAnnotation.TimeLogicalTypeAnnotation timeLta) {
			// MILLIS time of day fits in an int: one day is 86,400,000 ms.
			return (int) asTimeOfDay(value, timeLta.getUnit());
		}
		if (lta instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation decimalLta) {
			// Throws ArithmeticException when the unscaled value exceeds the int range.
			return unscaled(value, decimalLta).intValueExact();
		}
		// intValue truncates fractions and wraps on overflow without an error: 3.7 becomes 3.
		return asNumber(value).intValue();
	}

	/**
	 * INT64-backed logical types: TIMESTAMP is an epoch, TIME is a time of day in
	 * the column unit, DECIMAL is the unscaled value.
	 */
	private static long asLong(Object value, LogicalTypeAnnotation lta) {
		if (lta instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation timestampLta) {
			return asEpochTimestamp(value, timestampLta.getUnit());
		}
		if (lta instanceof LogicalTypeAnnotation.TimeLogicalTypeAnnotation timeLta) {
			return asTimeOfDay(value, timeLta.getUnit());
		}
		if (lta instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation decimalLta) {
			return unscaled(value, decimalLta).longValueExact();
		}
		return asNumber(value).longValue();
	}

	/** Epoch {@code value} with the granularity required by the column. */
	private static long asEpochTimestamp(Object value, LogicalTypeAnnotation.TimeUnit unit) {
		return switch (unit) {
		case MILLIS -> asEpochMillis(value);
		case MICROS -> asEpochMicros(value);
		// The default branch covers NANOS.
		default -> asEpochNanos(value);
		};
	}

	/** Nanos-of-day converted to the granularity of the column. */
	private static long asTimeOfDay(Object value, LogicalTypeAnnotation.TimeUnit unit) {
		long nanoOfDay = asNanoOfDay(value);
		return switch (unit) {
		// Division truncates: 12:00:00.123456789 becomes 43,200,123 ms.
		case MILLIS -> nanoOfDay / 1_000_000L;
		case MICROS -> nanoOfDay / 1_000L;
		default -> nanoOfDay;
		};
	}

	/**
	 * BINARY / FIXED_LEN_BYTE_ARRAY logical types: DECIMAL is the big-endian
	 * two's-complement unscaled value (sign-extended to the fixed length when
	 * needed), otherwise the raw bytes of binaries and blobs, or the text of the
	 * value.
	 */
	private static void setBinary(Group group, int field, PrimitiveType type, LogicalTypeAnnotation lta, Object value)
			throws SQLException {
		if (lta instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation decimalLta) {
			// toByteArray gives the minimal two's-complement form: 12.34 at scale 2 gives 1234,
			// written as 0x04 0xD2.
			byte[] bytes = unscaled(value, decimalLta).toByteArray();
			group.add(field, Binary.fromConstantByteArray(fitFixed(bytes, type)));
		} else if (value instanceof byte[] bytes) {
			group.add(field, Binary.fromConstantByteArray(bytes));
		} else if (value instanceof Blob blob) {
			// Blob positions start at 1, and the length is cast to int.
			group.add(field, Binary.fromConstantByteArray(blob.getBytes(1L, (int) blob.length())));
		} else if (value instanceof Clob clob) {
			group.add(field, clob.getSubString(1L, (int) clob.length()));
		} else if (value instanceof String string) {
			group.add(field, string);
		} else {
			group.add(field, value.toString());
		}
	}

	private static boolean asBoolean(Object value) {
		if (value instanceof Boolean b) {
			return b;
		}
		if (value instanceof Number n) {
			// Any non-zero number is true, including 0.5.
			return n.doubleValue() != 0d;
		}
		// Only "true", in any case, parses as true, so "1" and "yes" as text are false.
		return Boolean.parseBoolean(value.toString());
	}

	/** Generic numeric view of the value, parsing strings and booleans. */
	private static Number asNumber(Object value) {
		if (value instanceof Number n) {
			return n;
		}
		if (value instanceof Boolean b) {
			return b ? 1 : 0;
		}
		return new BigDecimal(value.toString().trim());
	}

	private static BigDecimal asBigDecimal(Object value) {
		if (value instanceof BigDecimal bd) {
			return bd;
		}
		if (value instanceof Number n) {
			// Going through toString keeps the printed digits, so the Double 0.1 becomes 0.1
			// rather than its binary expansion.
			return new BigDecimal(n.toString());
		}
		return new BigDecimal(value.toString().trim());
	}

	/** The unscaled DECIMAL value of the source at the column scale. */
	private static BigInteger unscaled(Object value, LogicalTypeAnnotation.DecimalLogicalTypeAnnotation decimalLta) {
		// setScale without a rounding mode throws ArithmeticException when digits would be lost.
		// At scale 2, 1.2 gives 120, but 1.234 fails.
		return asBigDecimal(value).setScale(decimalLta.getScale()).unscaledValue();
	}

	private static long asEpochDay(Object value) {
		if (value instanceof Date d) {
			// java.sql.Date and Timestamp use their local date fields. Other java.util.Date values
			// are interpreted in the JVM default zone.
			return d.toLocalDate().toEpochDay();
		}
		if (value instanceof Timestamp ts) {
			return ts.toLocalDateTime().toLocalDate().toEpochDay();
		}
		return ((java.util.Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
	}

	private static long asEpochMillis(Object value) {
		// Only milliseconds are kept, so sub-millisecond Timestamp nanos are dropped.
		return ((java.util.Date) value).getTime();
	}

	private static long asEpochMicros(Object value) {
		Instant instant = toInstant(value);
		// 1.5 s past the epoch gives 1,500,000. Overflow raises ArithmeticException, which is
		// reported as a coercion failure.
		return Math.multiplyExact(instant.getEpochSecond(), 1_000_000L) + instant.getNano() / 1_000L;
	}

	private static long asEpochNanos(Object value) {
		Instant instant = toInstant(value);
		// Nanosecond epochs overflow a long about 292 years from the epoch.
		return Math.addExact(Math.multiplyExact(instant.getEpochSecond(), 1_000_000_000L), instant.getNano());
	}

	private static Instant toInstant(Object value) {
		// Only Timestamp carries sub-millisecond precision; other dates are whole milliseconds.
		return value instanceof Timestamp ts ? ts.toInstant() : Instant.ofEpochMilli(((java.util.Date) value).getTime());
	}

	/** Nanos since midnight of the source, whatever its temporal type. */
	private static long asNanoOfDay(Object value) {
		if (value instanceof Time t) {
			return t.toLocalTime().toNanoOfDay();
		}
		if (value instanceof Timestamp ts) {
			return ts.toLocalDateTime().toLocalTime().toNanoOfDay();
		}
		// Plain java.util.Date values take their time of day in the JVM default zone.
		return ((java.util.Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalTime().toNanoOfDay();
	}

	/** Left-pads a big-endian two's-complement value to a fixed length. */
	private static byte[] fitFixed(byte[] unscaled, PrimitiveType type) {
		if (type.getPrimitiveTypeName() != PrimitiveType.PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY) {
			// BINARY decimals are variable length and need no padding.
			return unscaled;
		}
		int length = type.getTypeLength();
		// The minimal encoding must be no longer than the fixed length; a longer one is a coercion error.
		if (unscaled.length > length) {
			throw new ArithmeticException(Messages.getString("ParquetValues.decimalTooLong") + length);
		}
		if (unscaled.length == length) {
			return unscaled;
		}
		byte[] padded = new byte[length];
		// Sign extension keeps the value: -1 ([0xFF]) at length 4 becomes FF FF FF FF, and 255
		// ([0x00 0xFF]) becomes 00 00 00 FF.
		byte sign = unscaled.length > 0 && unscaled[0] < 0 ? (byte) 0xFF : 0;
		int offset = length - unscaled.length;
		for (int i = 0; i < offset; i++) {
			padded[i] = sign;
		}
		System.arraycopy(unscaled, 0, padded, offset, unscaled.length);
		return padded;
	}
}
