package com.drarara.xdi.component.parquet.writer;

import com.zenriza.engine.core.api.impl.jdbc.JdbcReaderProperties;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.schema.MessageType;

/**
 * Converts a single row of a JDBC ResultSet into a Parquet {@link Group}
 * matching a supplied {@link MessageType}. Value extraction is delegated to
 * {@link ParquetRowMapper}.
 */
public final class ResultSetToGroupConverter {

  private final MessageType schema;
  private final ParquetRowMapper mapper;
  /**
   * This is set only after mapper.bind returns. If binding throws, convert keeps refusing.
   */
  private boolean bound;

  public ResultSetToGroupConverter(MessageType schema) {
    this.schema = schema;
    this.mapper = new ParquetRowMapper(schema);
  }

  /**
   * Bind the ResultSet shape (column metadata + field-to-column mapping).
   * Must be called before {@link #convert(ResultSet)}.
   */
  public void bind(ResultSetMetaData metaData, Map<String, String> columnByField)
      throws SQLException {
    // Every call uses new default reader properties, and a repeated bind replaces the earlier
    // mapping.
    mapper.bind(metaData, columnByField, new JdbcReaderProperties());
    bound = true;
  }

  /**
   * Build a fresh {@link Group} for the current row and return it.
   */
  public Group convert(ResultSet rs) throws SQLException {
    if (!bound) {
      throw new IllegalStateException("bind(...) must be called before convert(...)");
    }
    // A new group is built on every call, so one row's values never land in a group returned
    // earlier.
    Group group = new SimpleGroup(schema);
    mapper.populate(group, rs);
    return group;
  }
}
