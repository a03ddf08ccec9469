package com.drarara.xdi.component.parquet.writer;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;

/**
 * ActionCode that writes the result of a SQL query into a single Parquet file, using the schema
 * from the {@code ParquetDescriptor} or, when none is given, a schema inferred from the query
 * metadata.
 */
public class JdbcToParquetActionCodeI extends ActionCodeTypeI{

	// Parameters related to the Parquet file generation
	public static final String PARAM_COMPRESSION_CODEC = "PARQUET_COMPRESSION_CODEC"; //$NON-NLS-1$
	public static final String PARAM_ROW_GROUP_SIZE = "PARQUET_ROW_GROUP_SIZE"; //$NON-NLS-1$
	public static final String PARAM_PAGE_SIZE = "PARQUET_PAGE_SIZE"; //$NON-NLS-1$
	public static final String PARAM_ASYNC_QUEUE_SIZE = "PARQUET_ASYNC_QUEUE_SIZE"; //$NON-NLS-1$
	public static final String PARAM_SQL_FETCH_SIZE = "SQL_FETCH_SIZE"; //$NON-NLS-1$
	/** Optional Parquet schema name for inferred schemas; defaults to the output file name. */
	public static final String PARAM_SCHEMA_NAME = "PARQUET_SCHEMA_NAME"; //$NON-NLS-1$

	public static final String VAR_PARQUET_NB_ROWS = "PARQUET_NB_ROWS"; //$NON-NLS-1$

	/** Variable holding the inferred Parquet schema. */
	public static final String VAR_PARQUET_INFERRED_SCHEMA = "PARQUET_INFERRED_SCHEMA"; //$NON-NLS-1$

	/** Frequency (in number of rows) at which progress statistics are published. */
	private static final long STATISTIC_FREQUENCY = 100_000;

	private static final String LOG_CATEGORY = "JdbcToParquet"; //$NON-NLS-1$

	// Descriptor and SQL parameters
	private ParquetDescriptor descriptor;
	private Integer fetchSize;

	// Output and Parquet parameters
	private String outFileName;
	private String schemaName;
	private String compressionCodec;
	private String rowGroupSize;
	private String pageSize;
	private int asyncQueueSize;

	// Statistics
	private long sqlRowCount;
	private long parquetRowCount;
	private long outFileSize;
	private long totalQueryTime;
	private long totalWriteTime;

	public JdbcToParquetActionCodeI() {
		super("Java Jdbc to Parquet Class", false); //$NON-NLS-1$
	}

	@Override
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		// Simple execution uses the same parameter binding as regular preparation.
		return prepare();
	}


	@Override
	protected int prepare() throws EngineExceptionI {
		connectionName = getLocalStringBindedParameter(null, "SQL_CONNECTION", ""); //$NON-NLS-1$ //$NON-NLS-2$
		sqlTransName = getLocalStringBindedParameter(null, "SQL_TRANSACTION_NAME", "T1"); //$NON-NLS-1$ //$NON-NLS-2$
		this.setTransactionAndCommit(getLocalStringBindedParameter(null, "SQL_TRANSACTION_TYPE", null), true); //$NON-NLS-1$

		// The ActionCode text holds the ParquetDescriptor
		try {
			this.descriptor = ParquetDescriptorParser.parse(this.actionTxtCode);
		} catch (final IOException e) {
			throw new EngineExceptionI(Messages.getString("JdbcToParquetActionCodeI.descriptorParseFailed"), e); //$NON-NLS-1$
		}

		// Retrieve fetch size, output file name and Parquet settings
		fetchSize = getLocalIntegerBindedParameter(null, PARAM_SQL_FETCH_SIZE, this.runtimeContext.DEFAULT_FETCH_SIZE);
		outFileName = getLocalStringBindedParameter(null, "OUT_FILE_NAME"); //$NON-NLS-1$
		schemaName = getLocalStringBindedParameter(null, PARAM_SCHEMA_NAME, null);
		compressionCodec = getLocalStringBindedParameter(null, PARAM_COMPRESSION_CODEC, null);
		rowGroupSize = getLocalStringBindedParameter(null, PARAM_ROW_GROUP_SIZE, null);
		pageSize = getLocalStringBindedParameter(null, PARAM_PAGE_SIZE, null);
		// A value of zero or less makes the writer fall back to its default size.
		asyncQueueSize = getLocalIntegerBindedParameter(null, PARAM_ASYNC_QUEUE_SIZE, AsyncParquetGroupWriter.DEFAULT_QUEUE_SIZE);

		return 0;
	}


	@Override
	public int executeSimpleCode() throws EngineExceptionI {

		validate();

		// Parsed before any connection is opened, so an invalid schema fails without touching the
		// database.
		final MessageType schema = isSchemaProvided() ? parseSchema() : null;

		this.jdbcConnection = this.setConnection(connectionName, sqlTransName, sqlTransType);
		try {
			ActionCodeTypeI.setAutoCommit(this.jdbcConnection, this.isAutoCommit());
		} catch (final SQLException e) {
			// Only logged; execution continues with the connection's current commit mode.
			logger.error("Failed to set autoCommit", e); //$NON-NLS-1$
		}

		try {
			if (schema != null) {
				// SQL query insert into a Parquet file according to the schema from the descriptor
				try (OutputStream out = openOutputStream();
						ParquetGroupWriter writer = createWriter(schema, out)) {
					// Resources close in reverse order, so the writer finishes the file into the
					// stream before the stream itself is closed.
					parquetRowCount = descriptor.isNested()
							? writeNestedRows(schema, writer)
							: writeFlatRows(schema, writer);
				}
			} else {
				// No schema in the descriptor: infer it from the query ResultSet.
				parquetRowCount = writeFlatRowsWithInferredSchema();
			}
		} catch (final SQLException | IOException e) {
			// SQL and I/O failures get the message prefix; any other exception is wrapped
			// unchanged.
			throw new EngineExceptionI(Messages.getString("JdbcToParquetActionCodeI.writeFailed") + e.getMessage(), e); //$NON-NLS-1$
		} catch (final Exception e) {
			throw new EngineExceptionI(e);
		}

		// Read after the writer is closed so the full file is counted; a missing file gives 0.
		outFileSize = new File(outFileName).length();
		// Publish the statistics
		publishStatistics();

		return 0;
	}

	private boolean isSchemaProvided() {
		return descriptor != null && descriptor.getSchema() != null && !descriptor.getSchema().isEmpty();
	}

	private MessageType parseSchema() throws EngineExceptionI {
		try {
			return MessageTypeParser.parseMessageType(descriptor.getSchema());
		} catch (final RuntimeException e) {
			throw new EngineExceptionI(Messages.getString("JdbcToParquetActionCodeI.invalidSchema") + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	private void publishStatistics() {
		publishStatistic("SQL_NB_ROWS", sqlRowCount, true); //$NON-NLS-1$
		publishStatistic(VAR_PARQUET_NB_ROWS, parquetRowCount, true);
		publishStatistic("OUT_FILE_SIZE", outFileSize, true); //$NON-NLS-1$
	}

	/** Writes one Parquet Group per SQL row for the flat (single-level) case. */
	private long writeFlatRows(final MessageType schema, final ParquetGroupWriter writer) throws SQLException, IOException {
		long nbRows = 0;
		final long t0 = System.currentTimeMillis();
		try (final Statement statement = createResultSetStatement(this.jdbcConnection);
				final ResultSet rs = executeQuery(statement, descriptor.getQuery())) {
			// Covers statement creation and query execution only; reading rows is counted as write
			// time.
			totalQueryTime += System.currentTimeMillis() - t0;

			final ResultSetToGroupConverter converter = new ResultSetToGroupConverter(schema);
			converter.bind(rs.getMetaData(), descriptor.getColumnByField());

			final long tWrite0 = System.currentTimeMillis();
			while (rs.next()) {
				writer.write(converter.convert(rs));
				nbRows++;
				// Progress is published at 100000, 200000 and so on; a run of 99999 rows publishes
				// none.
				if (nbRows % STATISTIC_FREQUENCY == 0) {
					publishProgress(nbRows, nbRows);
				}
			}
			totalWriteTime += System.currentTimeMillis() - tWrite0;
		}
		// In the flat case every SQL row yields exactly one record, so both counts match.
		sqlRowCount = nbRows;
		return nbRows;
	}

	/**
	 * Infers the Parquet schema from the query ResultSet metadata, then writes the rows
	 * with it. Used when no schema is given in the ParquetDescriptor. Flat case only — the
	 * nested pipeline needs an explicit schema (checked in {@link #validate()}).
	 */
	private long writeFlatRowsWithInferredSchema() throws SQLException, IOException {
		long nbRows = 0;
		final long t0 = System.currentTimeMillis();
		try (final Statement statement = createResultSetStatement(this.jdbcConnection);
				final ResultSet rs = executeQuery(statement, descriptor.getQuery())) {
			totalQueryTime += System.currentTimeMillis() - t0;

			// Inferred before the output file is opened, so a failing inference leaves any
			// existing file untouched.
			final MessageType schema = ResultSetSchemaInference.infer(rs.getMetaData(), inferredSchemaName());
			// Expose the inferred schema as a variable.
			publishVariable(VAR_PARQUET_INFERRED_SCHEMA, schema.toString(), "String"); //$NON-NLS-1$
			// Nested inside the query resources, so the writer is closed before the result set and
			// statement.
			try (OutputStream out = openOutputStream();
					ParquetGroupWriter writer = createWriter(schema, out)) {
				final ResultSetToGroupConverter converter = new ResultSetToGroupConverter(schema);
				converter.bind(rs.getMetaData(), descriptor.getColumnByField());

				final long tWrite0 = System.currentTimeMillis();
				while (rs.next()) {
					writer.write(converter.convert(rs));
					nbRows++;
					if (nbRows % STATISTIC_FREQUENCY == 0) {
						publishProgress(nbRows, nbRows);
					}
				}
				totalWriteTime += System.currentTimeMillis() - tWrite0;
			}
		}
		sqlRowCount = nbRows;
		return nbRows;
	}

	/** Schema name for inference: explicit parameter, else the output file name without extension, else null. */
	private String inferredSchemaName() {
		if (schemaName != null && !schemaName.trim().isEmpty()) {
			return schemaName.trim();
		}
		if (outFileName != null && !outFileName.isEmpty()) {
			final String base = new File(outFileName).getName();
			final int dot = base.lastIndexOf('.');
			// "orders.parquet" gives "orders", "a.b.parquet" gives "a.b", and ".data" keeps the
			// whole name because dot > 0 is required.
			return dot > 0 ? base.substring(0, dot) : base;
		}
		return null;
	}

	/**
	 * Assembles one Parquet Group per parent row from the parent query and every child
	 * source set, driven by {@link NestedResultSetToGroupBuilder}.
	 */
	private long writeNestedRows(final MessageType schema, final ParquetGroupWriter writer) throws SQLException, IOException {
		long nbRows = 0;
		final List<Statement> statements = new ArrayList<>();
		// Each statement is registered before its query runs, so those opened before a failing
		// query are still closed in the finally block.
		try {
			final long t0 = System.currentTimeMillis();
			final Map<String, ResultSet> resultSets = new HashMap<>();
			// Key "" maps the primary result set; child source sets are keyed by their path.
			resultSets.put("", openQuery(descriptor.getQuery(), statements)); //$NON-NLS-1$
			for (final ParquetDescriptor.SourceSet sourceSet : descriptor.getChildSourceSets()) {
				resultSets.put(sourceSet.getPath(), openQuery(sourceSet.getQuery(), statements));
			}
			totalQueryTime += System.currentTimeMillis() - t0;

			final NestedResultSetToGroupBuilder builder =
					new NestedResultSetToGroupBuilder(schema, descriptor, resultSets);
			final long tWrite0 = System.currentTimeMillis();
			Group group;
			while ((group = builder.buildNext()) != null) {
				writer.write(group);
				nbRows++;
				if (nbRows % STATISTIC_FREQUENCY == 0) {
					publishProgress(builder.getRowsRead(), nbRows);
				}
			}
			totalWriteTime += System.currentTimeMillis() - tWrite0;

			// Counts rows read across all result sets, so it can exceed the number of records
			// written.
			sqlRowCount = builder.getRowsRead();
		} finally {
			for (final Statement statement : statements) {
				try {
					statement.close();
				} catch (final SQLException e) {
					logger.warn("Failed to close statement", e); //$NON-NLS-1$
				}
			}
		}
		return nbRows;
	}

	private ResultSet openQuery(final String query, final List<Statement> statements) throws SQLException {
		final Statement statement = createResultSetStatement(this.jdbcConnection);
		statements.add(statement);
		return executeQuery(statement, query);
	}

	/** Applies the configured fetch size, if any, before executing the source query. */
	private ResultSet executeQuery(final Statement statement, final String query) throws SQLException {
		// Without this parameter the driver's own fetch size applies.
		if (fetchSize != null) {
			statement.setFetchSize(fetchSize.intValue());
		}
		return statement.executeQuery(query);
	}

	/** Publishes the running row statistics. */
	private void publishProgress(final long sqlRows, final long parquetRows) {
		publishStatistic("SQL_NB_ROWS", sqlRows, false); //$NON-NLS-1$
		publishStatistic(VAR_PARQUET_NB_ROWS, parquetRows, false);
	}

	private ParquetGroupWriter createWriter(final MessageType schema, final OutputStream out) throws IOException {
		return new AsyncParquetGroupWriter(schema, out, compressionCodec, rowGroupSize, pageSize, asyncQueueSize);
	}

	private OutputStream openOutputStream() throws IOException {
		final File outFile = new File(outFileName);
		final File parent = outFile.getParentFile();
		if (parent != null && !parent.exists()) {
			// If creation fails, the stream opening below throws.
			parent.mkdirs();
		}
		// Default open options create the file or truncate an existing one.
		return new BufferedOutputStream(Files.newOutputStream(outFile.toPath()));
	}

	/** Validates the parameters before any connection is opened or file written. */
	private void validate() throws EngineExceptionI {
		// Must run first because the later checks dereference the descriptor.
		if (descriptor == null || descriptor.getQuery() == null || descriptor.getQuery().isEmpty()) {
			throw new EngineExceptionI(Messages.getString("JdbcToParquetActionCodeI.missingQuery")); //$NON-NLS-1$
		}
		if (outFileName == null || outFileName.isEmpty()) {
			throw new EngineExceptionI(Messages.getString("JdbcToParquetActionCodeI.missingOutFile")); //$NON-NLS-1$
		}
		if (connectionName == null || connectionName.isEmpty()) {
			throw new EngineExceptionI(Messages.getString("JdbcToParquetActionCodeI.missingConnection")); //$NON-NLS-1$
		}
		// A nested layout can only be built from an explicit schema.
		if (!isSchemaProvided() && descriptor.isNested()) {
			throw new EngineExceptionI(Messages.getString("JdbcToParquetActionCodeI.inferenceNestedUnsupported")); //$NON-NLS-1$
		}
	}

	/**
	 * Use finalize method to trace the statistics.
	 */
	@Override
	public int finalizeExecuteCode() throws EngineExceptionI {
		// Reports totals accumulated during execution; counters left at 0 mean nothing was
		// written.
		debugLog(LOG_CATEGORY, "SQL rows read: " + sqlRowCount, this.runtimeContext.LOG_LEVEL1, this.runtimeContext.LOG_INFO); //$NON-NLS-1$
		debugLog(LOG_CATEGORY, "Parquet records written: " + parquetRowCount, this.runtimeContext.LOG_LEVEL1, this.runtimeContext.LOG_INFO); //$NON-NLS-1$
		debugLog(LOG_CATEGORY, "Output file size (bytes): " + outFileSize, this.runtimeContext.LOG_LEVEL1, this.runtimeContext.LOG_INFO); //$NON-NLS-1$
		debugLog(LOG_CATEGORY, "Query time (ms): " + totalQueryTime, this.runtimeContext.LOG_LEVEL1, this.runtimeContext.LOG_INFO); //$NON-NLS-1$
		debugLog(LOG_CATEGORY, "Write time (ms): " + totalWriteTime, this.runtimeContext.LOG_LEVEL1, this.runtimeContext.LOG_INFO); //$NON-NLS-1$

		return 0;
	}
}
