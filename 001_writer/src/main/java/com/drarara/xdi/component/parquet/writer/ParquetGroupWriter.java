package com.drarara.xdi.component.parquet.writer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.hadoop.example.GroupWriteSupport;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;
import org.apache.parquet.schema.MessageType;

/**
 * Writes {@link Group} records to Parquet onto an arbitrary
 * {@link OutputStream}. The row->{@link Group} population is delegated to the
 * caller, keeping this class focused solely on the Parquet file mechanics.
 *
 * <p>
 * The OutputStream is handed to parquet-mr through a minimal
 * {@link OutputFile} adapter, decoupling the writer from the local file system.
 * </p>
 */
public class ParquetGroupWriter implements AutoCloseable {

	/**
	 * Row group sizes are given in megabytes: "128" becomes 134,217,728 bytes.
	 */
	private static final long BYTES_PER_MB = 1024L * 1024L;
	/**
	 * Page sizes are given in kilobytes: "64" becomes 65,536 bytes.
	 */
	private static final int BYTES_PER_KB = 1024;

	private final ParquetWriter<Group> parquetWriter;

	/** Minimal {@link ParquetWriter.Builder} wired to a {@link GroupWriteSupport}. */
	private static final class GroupWriteBuilder extends ParquetWriter.Builder<Group, GroupWriteBuilder> {
		private GroupWriteBuilder(OutputFile outputFile) {
			super(outputFile);
		}

		@Override
		protected GroupWriteBuilder self() {
			return this;
		}

		@Override
		protected WriteSupport<Group> getWriteSupport(Configuration conf) {
			return new GroupWriteSupport();
		}
	}

	private final AtomicLong recordCount = new AtomicLong();

	/**
	 * @param schema           the Parquet message type
	 * @param outputStream     the target stream receiving the encoded bytes
	 * @param compressionCodec a {@link CompressionCodecName} name (e.g.
	 *                         {@code GZIP}); null/empty resolves to
	 *                         {@link CompressionCodecName#UNCOMPRESSED}
	 * @param rowGroupSize     the target row group size in megabytes, or null for
	 *                         the default
	 * @param pageSize         the target page size in kilobytes, or null for the
	 *                         default
	 */
	public ParquetGroupWriter(MessageType schema, OutputStream outputStream, String compressionCodec,
			String rowGroupSize, String pageSize) throws IOException {
		// Passing false skips Hadoop's default resource files, so only the settings made here
		// apply.
		Configuration conf = new Configuration(false);
		// GroupWriteSupport reads the schema from this configuration, so it must be set before
		// build().
		GroupWriteSupport.setSchema(schema, conf);
		ParquetWriter.Builder<Group, ?> builder = new GroupWriteBuilder(new StreamOutputFile(outputStream))
				.withConf(conf).withCompressionCodec(resolveCompressionCodec(compressionCodec));
		if (rowGroupSize != null && !rowGroupSize.trim().isEmpty()) {
			// Non-numeric text throws NumberFormatException from the constructor.
			builder.withRowGroupSize(Long.parseLong(rowGroupSize.trim()) * BYTES_PER_MB);
		}
		if (pageSize != null && !pageSize.trim().isEmpty()) {
			builder.withPageSize(Integer.parseInt(pageSize.trim()) * BYTES_PER_KB);
		}
		parquetWriter = builder.build();
	}

	/** Writes one record. */
	public void write(Group group) throws IOException {
		try {
			parquetWriter.write(group);
			// Counted only after parquet-mr accepts the record, so failed writes are not included.
			recordCount.incrementAndGet();
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			// Runtime failures from parquet-mr, such as a Group that does not match the schema,
			// reach callers as IOException.
			throw new IOException(Messages.getString("ParquetGroupWriter.writeFailed") + e.getMessage(), e);
		}
	}

	/** Returns the number of records written so far. */
	public long getRecordCount() {
		return recordCount.get();
	}

	@Override
	public void close() throws IOException {
		if (parquetWriter != null) {
			// Closing flushes the last row group and the footer, then closes the caller's stream
			// through the adapter chain.
			parquetWriter.close();
		}
	}

	/** Maps a configuration value to a {@link CompressionCodecName}. */
	private static CompressionCodecName resolveCompressionCodec(String codec) throws IOException {
		if (codec == null || codec.trim().isEmpty()) {
			return CompressionCodecName.UNCOMPRESSED;
		}
		try {
			// Matching ignores case, so "gzip" resolves to GZIP. Any value that fails both lookups
			// becomes an IOException naming the raw value.
			return CompressionCodecName.valueOf(codec.trim().toUpperCase());
		} catch (IllegalArgumentException ex) {
			try {
				return CompressionCodecName.fromConf(codec.trim());
			} catch (Exception e) {
				throw new IOException(Messages.getString("ParquetGroupWriter.unsupportedCodec") + codec, e);
			}
		}
	}

	/** Adapts an {@link OutputStream} to Parquet's {@link OutputFile}. */
	private static final class StreamOutputFile implements OutputFile {
		private final OutputStream outputStream;

		private StreamOutputFile(OutputStream outputStream) {
			this.outputStream = outputStream;
		}

		@Override
		public PositionOutputStream create(long blockSizeHint) throws IOException {
			// A stream has no existing file to collide with, so create and overwrite behave the
			// same.
			return createOrOverwrite(blockSizeHint);
		}

		@Override
		public PositionOutputStream createOrOverwrite(long blockSizeHint) throws IOException {
			// Each call wraps the same stream in a new buffer and counter starting at zero.
			// Positions are therefore relative to where the stream stood at that moment.
			return new CountingPositionOutputStream(new BufferedOutputStream(outputStream));
		}

		@Override
		public boolean supportsBlockSize() {
			// With block size unsupported, the value from defaultBlockSize is not used for
			// alignment.
			return false;
		}

		@Override
		public long defaultBlockSize() {
			return 0L;
		}
	}

	/**
	 * Tracks the number of bytes written so Parquet can report stream positions.
	 */
	private static final class CountingPositionOutputStream extends PositionOutputStream {
		private final OutputStream delegate;
		/**
		 * Parquet records column chunk and footer offsets from getPos(), so every write overload
		 * must add exactly the bytes it forwards.
		 */
		private long position;

		private CountingPositionOutputStream(OutputStream delegate) {
			this.delegate = delegate;
		}

		@Override
		public long getPos() throws IOException {
			// Bytes still held in the buffer are already counted, which matches the logical file
			// offset.
			return position;
		}

		@Override
		public void write(int b) throws IOException {
			delegate.write(b);
			position++;
		}

		@Override
		public void write(byte[] b) throws IOException {
			delegate.write(b);
			position += b.length;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			delegate.write(b, off, len);
			position += len;
		}

		@Override
		public void flush() throws IOException {
			delegate.flush();
		}

		@Override
		public void close() throws IOException {
			delegate.close();
		}
	}
}
