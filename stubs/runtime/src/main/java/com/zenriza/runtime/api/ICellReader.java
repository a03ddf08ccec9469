// Stand-in for the platform's runtime engine: reads one cell from a source row.
package com.zenriza.runtime.api;

public interface ICellReader<T> {

	Object read(T source) throws Exception;
}
