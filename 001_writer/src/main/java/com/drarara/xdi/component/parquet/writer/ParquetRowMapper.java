package com.drarara.xdi.component.parquet.writer;

import com.zenriza.engine.core.actionCodes.convert.JdbcConverter;
import com.zenriza.engine.core.api.impl.CellMapProperties;
import com.zenriza.engine.core.api.impl.jdbc.JdbcReaderProperties;
import com.zenriza.runtime.api.ICellReader;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/**
 * Populates a {@link Group} directly from the current row of a
 * {@link ResultSet}.
 *
 * <p>
 * The Parquet schema is mirrored field-for-field as a tree of bindings:
 * primitive leaves read one column, and STRUCT groups become nested Groups;
 * LIST/MAP groups and repeated fields are skipped. Bind once with
 * {@link #bind}, then call {@link #populate} for every row. The column
 * resolution and the cell reader creation are done at bind time.
 * </p>
 */
final class ParquetRowMapper {

	private final GroupType type;
	/**
	 * Stays null until bind(), so populate() and hasAnyValue() require a prior bind.
	 */
	private Binding[] bindings;

	ParquetRowMapper(GroupType type) {
		this.type = type;
	}

	/** Resolves every field against the statement metadata. */
	void bind(ResultSetMetaData metaData, Map<String, String> columnByField, JdbcReaderProperties readerProperties)
			throws SQLException {
		// Labels are indexed once and shared by every nesting level.
		this.bindings = buildBindings(type, indexByLabel(metaData), columnByField, metaData, readerProperties);
	}

	private static Binding[] buildBindings(GroupType type, Map<String, Integer> indexByLabel,
			Map<String, String> columnByField, ResultSetMetaData metaData, JdbcReaderProperties readerProperties)
			throws SQLException {
		List<Binding> resolved = new ArrayList<>();
		// Each binding keeps its schema field index, so skipped fields leave gaps without shifting
		// the fields after them.
		for (int field = 0; field < type.getFieldCount(); field++) {
			Binding binding = resolveBinding(field, type, indexByLabel, columnByField, metaData, readerProperties);
			if (binding != null) {
				resolved.add(binding);
			}
		}
		return resolved.toArray(new Binding[0]);
	}

	private static Binding resolveBinding(int field, GroupType type, Map<String, Integer> indexByLabel,
			Map<String, String> columnByField, ResultSetMetaData metaData, JdbcReaderProperties readerProperties)
			throws SQLException {
		Type fieldType = type.getType(field);
		if (fieldType.isRepetition(Type.Repetition.REPEATED)) {
			return null; // repeated fields are not representable from one row
		}
		if (!fieldType.isPrimitive()) {
			GroupType group = fieldType.asGroupType();
			// The whole LIST/MAP group is dropped and none of its children are resolved.
			if (isListOrMap(group)) {
				return null;
			}
			// Children resolve against the same flat column set by leaf name only. Two structs
			// with a leaf named "id" therefore read the same column.
			Binding[] children = buildBindings(group, indexByLabel, columnByField, metaData, readerProperties);
			return new GroupBinding(field, group.isRepetition(Type.Repetition.REQUIRED), children);
		}
		// Unmapped fields use their own name as the column. The upper-cased lookup makes "Amount"
		// match a column labelled "AMOUNT".
		String column = columnByField.getOrDefault(fieldType.getName(), fieldType.getName());
		Integer index = indexByLabel.get(column.toUpperCase(Locale.ROOT));
		if (index == null) {
			// A required field with no column fails once at bind time rather than on every row.
			if (fieldType.isRepetition(Type.Repetition.REQUIRED)) {
				throw new SQLException(Messages.getString("ParquetRowMapper.requiredFieldMissing") + column + " / "
						+ fieldType.getName());
			}
			return null; // optional field absent from the result set: leave it null
		}
		return new LeafBinding(field, fieldType.asPrimitiveType(), index,
				createReader(metaData, index, readerProperties));
	}

	/** Writes the current result set row onto the given target record. */
	void populate(Group target, ResultSet rs) throws SQLException {
		for (Binding binding : bindings) {
			binding.apply(target, rs);
		}
	}

	/** Tells whether this group has any value in the current result set row. */
	boolean hasAnyValue(ResultSet rs) throws SQLException {
		for (Binding binding : bindings) {
			if (binding.hasValue(rs)) {
				return true;
			}
		}
		return false;
	}

	/** Tells whether the group is a LIST/MAP logical collection. */
	static boolean isListOrMap(GroupType group) {
		LogicalTypeAnnotation lta = group.getLogicalTypeAnnotation();
		return lta instanceof LogicalTypeAnnotation.ListLogicalTypeAnnotation
				|| lta instanceof LogicalTypeAnnotation.MapLogicalTypeAnnotation
				|| lta instanceof LogicalTypeAnnotation.MapKeyValueTypeAnnotation;
	}

	/**
	 * Maps the (upper-cased) column labels of a result set to their indexes.
	 */
	static Map<String, Integer> indexByLabel(ResultSetMetaData metaData) throws SQLException {
		Map<String, Integer> indexByLabel = new HashMap<>();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			// If two columns share a label, the later index wins.
			indexByLabel.put(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT), i);
		}
		return indexByLabel;
	}

	/**
	 * Builds a per-column cell reader from the result set metadata.
	 */
	static ICellReader<ResultSet> createReader(ResultSetMetaData metaData, int index, JdbcReaderProperties readerProperties)
			throws SQLException {
		CellMapProperties mapping = new CellMapProperties();
		// JDBC column indexes start at 1.
		mapping.sourceIndex = index;
		mapping.sourceType = metaData.getColumnType(index);
		try {
			return JdbcConverter.getResultSetCellReader(mapping, readerProperties);
		} catch (Exception e) {
			// Converter failures are wrapped so bind() reports only SQLException.
			throw new SQLException(e);
		}
	}

	/** Reads a cell from an already bound reader. */
	static Object read(ICellReader<ResultSet> reader, ResultSet rs) throws SQLException {
		try {
			return reader.read(rs);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/** A pre-resolved link between one Parquet field and one result set cell. */
	private interface Binding {

		void apply(Group target, ResultSet rs) throws SQLException;

		boolean hasValue(ResultSet rs) throws SQLException;
	}

	/** Copies one primitive value, coerced to the Parquet logical type. */
	private static final class LeafBinding implements Binding {
		final int field;
		final PrimitiveType type;
		final int columnIndex;
		final ICellReader<ResultSet> reader;

		LeafBinding(int field, PrimitiveType type, int columnIndex, ICellReader<ResultSet> reader) {
			this.field = field;
			this.type = type;
			this.columnIndex = columnIndex;
			this.reader = reader;
		}

		@Override
		public void apply(Group target, ResultSet rs) throws SQLException {
			Object value = read(reader, rs);
			if (value != null) {
				// A null optional value leaves the field unset, which reads back as null.
				ParquetValues.set(target, field, type, value);
			} else if (type.isRepetition(Type.Repetition.REQUIRED)) {
				throw new SQLException(Messages.getString("ParquetRowMapper.requiredFieldNull") + type.getName());
			}
		}

		@Override
		public boolean hasValue(ResultSet rs) throws SQLException {
			// Presence is judged from the raw JDBC value, independently of the converter.
			return rs.getObject(columnIndex) != null;
		}
	}

	/** Populates a nested (struct) group from its child bindings. */
	private static final class GroupBinding implements Binding {
		final int field;
		/**
		 * A required struct is always created, even when all its leaves are null. Any required
		 * leaf inside it then fails on that row.
		 */
		final boolean required;
		final Binding[] children;

		GroupBinding(int field, boolean required, Binding[] children) {
			this.field = field;
			this.required = required;
			this.children = children;
		}

		@Override
		public void apply(Group target, ResultSet rs) throws SQLException {
			// An optional struct is "present" when at least one of its leaves is non
			// null, so a fully null struct stays null.
			if (required || hasValue(rs)) {
				// addGroup appends a new nested Group at this field on every applied row.
				Group sub = target.addGroup(field);
				for (Binding child : children) {
					child.apply(sub, rs);
				}
			}
		}

		@Override
		public boolean hasValue(ResultSet rs) throws SQLException {
			for (Binding child : children) {
				if (child.hasValue(rs)) {
					return true;
				}
			}
			return false;
		}
	}
}
