package com.drarara.xdi.component.parquet.writer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the action's text describes: the primary query, an optional Parquet schema, the mapping of Parquet
 * fields to column labels and, for a nested export, the child source sets.
 */
public class ParquetDescriptor {

	private String query;
	private String schema;
	private Map<String, String> columnByField = new HashMap<>();
	private List<SourceSet> childSourceSets = new ArrayList<>();

	public String getQuery() {
		return query;
	}

	/** The Parquet message type as text, or null when the schema is to be inferred. */
	public String getSchema() {
		return schema;
	}

	/** Parquet field name to column label; never null. */
	public Map<String, String> getColumnByField() {
		return columnByField == null ? Map.of() : columnByField;
	}

	public List<SourceSet> getChildSourceSets() {
		return childSourceSets == null ? List.of() : childSourceSets;
	}

	public boolean isNested() {
		return !getChildSourceSets().isEmpty();
	}

	/**
	 * A child query filling the repeated field at {@code path}: its rows belong to the parent row whose
	 * {@code parentKey} column equals their {@code key} column.
	 */
	public static class SourceSet {
		private String path;
		private String query;
		private String key;
		private String parentKey;

		public String getPath() {
			return path;
		}

		public String getQuery() {
			return query;
		}

		public String getKey() {
			return key;
		}

		public String getParentKey() {
			return parentKey;
		}
	}
}
