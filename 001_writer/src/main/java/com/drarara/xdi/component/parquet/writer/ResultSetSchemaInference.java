/*
 * Builds a Parquet message schema from JDBC result-set metadata, all through static methods with
 * no shared state. infer walks the columns in order and turns each one into a field. field picks
 * the physical type and logical annotation from the SQL type code, sending decimals to
 * decimalField. primitive sets repetition from nullability, and toMessageName makes the message
 * identifier.
 */
package com.drarara.xdi.component.parquet.writer;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.LogicalTypeAnnotation.TimeUnit;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;

/**
 * Infers a Parquet MessageType from a JDBC ResultSetMetaData. Every JDBC type
 * maps to one of the primitives Parquet supports, with logical-type
 * annotations for strings, dates, timestamps, and decimals. A column is
 * OPTIONAL unless ResultSetMetaData reports columnNoNulls.
 */
final class ResultSetSchemaInference {

  /**
   * Precision used for DECIMAL/NUMERIC columns whose driver reports a precision of zero or less.
   */
  private static final int DEFAULT_DECIMAL_PRECISION = 38;
  /**
   * Fallback message name, returned when the requested name is null or blank.
   */
  static final String INFERRED_MESSAGE_NAME = "inferred_schema";

  private ResultSetSchemaInference() {
  }

  static MessageType infer(ResultSetMetaData meta, String messageName) throws SQLException {
    Types.MessageTypeBuilder builder = Types.buildMessage();
    int colCount = meta.getColumnCount();
    // JDBC column indexes are 1-based, so the loop runs from 1 to colCount inclusive.
    for (int i = 1; i <= colCount; i++) {
      // columnNullableUnknown also counts as nullable, so only an explicit columnNoNulls yields a
      // REQUIRED field.
      boolean nullable = meta.isNullable(i) != ResultSetMetaData.columnNoNulls;
      // Uses the label rather than the column name, so a SELECT alias becomes the Parquet field
      // name.
      String label = meta.getColumnLabel(i);
      int sqlType = meta.getColumnType(i);
      int precision = meta.getPrecision(i);
      int scale = meta.getScale(i);
      builder.addField(field(label, sqlType, nullable, precision, scale));
    }
    return builder.named(toMessageName(messageName));
  }

  /**
   * Sanitize a target/object name into a Parquet message identifier: anything
   * other than alphanumerics and underscore is replaced with an underscore,
   * and a leading digit is prefixed with an underscore.
   */
  static String toMessageName(String requested) {
    if (requested == null || requested.trim().isEmpty()) {
      return INFERRED_MESSAGE_NAME;
    }
    // Replaces each disallowed character one by one, so " sales.order-1 " becomes "sales_order_1".
    String cleaned = requested.trim().replaceAll("[^A-Za-z0-9_]", "_");
    if (cleaned.isEmpty()) {
      return INFERRED_MESSAGE_NAME;
    }
    // A name such as "9lives" becomes "_9lives".
    if (Character.isDigit(cleaned.charAt(0))) {
      cleaned = "_" + cleaned;
    }
    return cleaned;
  }

  private static Type field(String name, int sqlType, boolean nullable, int precision, int scale) {
    // Any type code not listed below falls through to default and becomes a UTF-8 string field.
    switch (sqlType) {
      case java.sql.Types.BIT:
      case java.sql.Types.BOOLEAN:
        return primitive(nullable, PrimitiveTypeName.BOOLEAN).named(name);
      case java.sql.Types.TINYINT:
      case java.sql.Types.SMALLINT:
      case java.sql.Types.INTEGER:
        return primitive(nullable, PrimitiveTypeName.INT32).named(name);
      case java.sql.Types.BIGINT:
        return primitive(nullable, PrimitiveTypeName.INT64).named(name);
      case java.sql.Types.DECIMAL:
      case java.sql.Types.NUMERIC:
        return decimalField(name, nullable, precision, scale);
      case java.sql.Types.FLOAT:
      case java.sql.Types.REAL:
        return primitive(nullable, PrimitiveTypeName.FLOAT).named(name);
      case java.sql.Types.DOUBLE:
        return primitive(nullable, PrimitiveTypeName.DOUBLE).named(name);
      // A DATE is stored as an INT32 with the date annotation, which Parquet counts as days since
      // the epoch.
      case java.sql.Types.DATE:
        return primitive(nullable, PrimitiveTypeName.INT32)
            .as(LogicalTypeAnnotation.dateType()).named(name);
      // A TIMESTAMP is stored as an INT64 in milliseconds and annotated as adjusted to UTC.
      case java.sql.Types.TIMESTAMP:
        return primitive(nullable, PrimitiveTypeName.INT64)
            .as(LogicalTypeAnnotation.timestampType(true, TimeUnit.MILLIS)).named(name);
      case java.sql.Types.BINARY:
      case java.sql.Types.VARBINARY:
      case java.sql.Types.LONGVARBINARY:
      case java.sql.Types.BLOB:
        return primitive(nullable, PrimitiveTypeName.BINARY).named(name);
      case java.sql.Types.CHAR:
      case java.sql.Types.VARCHAR:
      case java.sql.Types.LONGVARCHAR:
      case java.sql.Types.CLOB:
      default:
        // Default to string for any type we don't have a precise mapping for.
        return primitive(nullable, PrimitiveTypeName.BINARY)
            .as(LogicalTypeAnnotation.stringType()).named(name);
    }
  }

  private static Type decimalField(String name, boolean nullable, int precision, int scale) {
    // For example, precision 0 with scale -127 becomes precision 38 and scale 0.
    int effectivePrecision = precision <= 0 ? DEFAULT_DECIMAL_PRECISION : precision;
    // The scale is clamped into [0, precision], so precision 5 with scale 7 gives scale 5.
    int effectiveScale = scale < 0 ? 0 : Math.min(scale, effectivePrecision);
    return primitive(nullable, PrimitiveTypeName.BINARY)
        .as(LogicalTypeAnnotation.decimalType(effectiveScale, effectivePrecision))
        .named(name);
  }

  private static Types.PrimitiveBuilder<PrimitiveType> primitive(boolean nullable,
      PrimitiveTypeName typeName) {
    // OPTIONAL fields can hold nulls, while REQUIRED fields cannot.
    return nullable ? Types.optional(typeName) : Types.required(typeName);
  }
}
