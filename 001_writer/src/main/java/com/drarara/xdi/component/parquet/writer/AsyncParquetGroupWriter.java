/*
 * Decouples the caller from Parquet encoding: write only checks for a stored background failure
 * and queues the record, while one daemon thread takes records in queue order and passes them to
 * the base class write. Any failure of that thread is kept in writerFailure and rethrown on the
 * next write or enqueue. Close must end the thread before closing the base writer, so it queues a
 * sentinel, waits for the thread, then closes the base.
 */
package com.drarara.xdi.component.parquet.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.MessageType;

/**
 * {@link ParquetGroupWriter} that hands records to a single background writer
 * thread through a bounded blocking queue.
 */
public class AsyncParquetGroupWriter extends ParquetGroupWriter {

	/**
	 * Used when the requested size is zero or negative, e.g. queueSize 0 gives 512 slots.
	 */
	public static final int DEFAULT_QUEUE_SIZE = 512;

	/**
	 * Compared by identity, so no queued Group can be mistaken for the stop signal.
	 */
	private static final Object POISON_PILL = new Object();
	/**
	 * Bounds each offer wait so enqueue can recheck the thread state instead of blocking forever
	 * on a full queue whose consumer has died.
	 */
	private static final long OFFER_TIMEOUT_MILLIS = 250L;

	private final BlockingQueue<Object> queue;
	private final Thread writerThread;
	private final AtomicReference<IOException> writerFailure = new AtomicReference<>();
	/**
	 * Makes a repeated close return without queueing a second sentinel.
	 */
	private volatile boolean closed;

	public AsyncParquetGroupWriter(final MessageType schema, final OutputStream outputStream,
			final String compressionCodec, final String rowGroupSize, final String pageSize, final int queueSize)
			throws IOException {
		super(schema, outputStream, compressionCodec, rowGroupSize, pageSize);
		final int resolvedQueueSize = queueSize > 0 ? queueSize : DEFAULT_QUEUE_SIZE;
		this.queue = new ArrayBlockingQueue<>(resolvedQueueSize);
		this.writerThread = new Thread(this::runWriterLoop, "parquet-async-writer");
		// The loop catches Exception, so this handler records anything else that escapes it, such
		// as an Error, wrapped as an IOException.
		this.writerThread.setUncaughtExceptionHandler(
				(thread, throwable) -> this.writerFailure.set(toIOException(throwable)));
		// A daemon thread does not keep the JVM alive if the writer is never closed.
		this.writerThread.setDaemon(true);
		this.writerThread.start();
	}

	@Override
	public void write(final Group group) throws IOException {
		// Fails fast rather than queueing a record the dead thread would never write.
		propagateWriterFailureIfAny();
		enqueue(group);
	}

	@Override
	public void close() throws IOException {
		if (this.closed) {
			return;
		}

		this.closed = true;
		IOException closeError = null;

		try {
			enqueue(POISON_PILL);
		} catch (final IOException e) {
			closeError = e;
			// Without the pill the writer thread would wait forever for a record: stop it instead.
			this.writerThread.interrupt();
		}

		try {
			joinWriterThread();
		} catch (final IOException e) {
			closeError = append(closeError, e);
		}

		try {
			super.close();
		} catch (final IOException e) {
			closeError = append(closeError, e);
		}

		// The thread failure is thrown first, with the other close errors attached as suppressed.
		final IOException failure = this.writerFailure.get();
		if (failure != null) {
			// closeError can be this same instance when enqueue rethrew it, and addSuppressed
			// rejects self-suppression, hence the identity check.
			addSuppressedIfDistinct(failure, closeError);
			throw failure;
		}

		if (closeError != null) {
			throw closeError;
		}
	}

	boolean isWriterThreadAlive() {
		return this.writerThread.isAlive();
	}

	private void runWriterLoop() {
		try {
			while (true) {
				// Blocks until a record or the sentinel arrives; records before the sentinel are
				// all written.
				final Object payload = this.queue.take();
				if (payload == POISON_PILL) {
					return;
				}
				super.write((Group) payload);
			}
		} catch (final InterruptedException e) {
			// Restores the interrupt flag after recording the failure for the caller.
			Thread.currentThread().interrupt();
			this.writerFailure.set(new IOException(Messages.getString("AsyncParquetGroupWriter.interrupted"), e)); //$NON-NLS-1$
		} catch (final Exception e) {
			this.writerFailure.set(toIOException(e));
		}
	}

	private void enqueue(final Object payload) throws IOException {
		try {
			while (true) {
				// Rechecked on each timed-out offer, so a failure while the queue is full surfaces
				// within about 250 ms.
				propagateWriterFailureIfAny();
				// A thread that ended without a recorded failure, for example after taking the
				// sentinel, can no longer drain the queue.
				if (!this.writerThread.isAlive()) {
					throw new IOException(Messages.getString("AsyncParquetGroupWriter.threadNotRunning")); //$NON-NLS-1$
				}
				if (this.queue.offer(payload, OFFER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
					return;
				}
			}
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(Messages.getString("AsyncParquetGroupWriter.interruptedEnqueue"), e); //$NON-NLS-1$
		}
	}

	private void joinWriterThread() throws IOException {
		InterruptedException interruption = null;
		// An interrupt does not end the wait: the base writer may be closed only once the thread has ended.
		while (this.writerThread.isAlive()) {
			try {
				// Ending the interrupted wait early would let super.close run while the thread may
				// still be writing.
				this.writerThread.join();
			} catch (final InterruptedException e) {
				interruption = e;
			}
		}
		if (interruption != null) {
			Thread.currentThread().interrupt();
			throw new IOException(Messages.getString("AsyncParquetGroupWriter.interruptedJoin"), interruption); //$NON-NLS-1$
		}
	}

	private void propagateWriterFailureIfAny() throws IOException {
		final IOException failure = this.writerFailure.get();
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Keeps the first error as primary: an enqueue error followed by a join error makes the join
	 * error suppressed.
	 */
	private static IOException append(final IOException current, final IOException toAdd) {
		if (current == null) {
			return toAdd;
		}
		current.addSuppressed(toAdd);
		return current;
	}

	private static void addSuppressedIfDistinct(final Throwable primary, final Throwable secondary) {
		if (secondary != null && secondary != primary) {
			primary.addSuppressed(secondary);
		}
	}

	/**
	 * Reuses an existing IOException instance; anything else is wrapped as its cause.
	 */
	private static IOException toIOException(final Throwable throwable) {
		if (throwable instanceof IOException) {
			return (IOException) throwable;
		}
		return new IOException(throwable);
	}
}
