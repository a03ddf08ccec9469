package com.drarara.xdi.component.parquet.writer;

import com.zenriza.engine.core.api.impl.jdbc.JdbcReaderProperties;
import com.zenriza.runtime.api.ICellReader;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

/**
 * Assembles one {@link Group} per row of the primary result set (key "") from the child source sets, each
 * filling the repeated field at its dotted path: a repeated group, or the repeated group inside a LIST/MAP
 * group. Every query is ordered by its key, so each child result set is merged in one pass: child rows whose
 * key sorts before the current parent's are skipped, and a child row without any value adds no element.
 */
public final class NestedResultSetToGroupBuilder {

	private final MessageType schema;
	private final Level root;
	private long rowsRead;

	public NestedResultSetToGroupBuilder(MessageType schema, ParquetDescriptor descriptor, Map<String, ResultSet> resultSets)
			throws SQLException {
		this.schema = schema;
		JdbcReaderProperties readerProperties = new JdbcReaderProperties();
		Map<String, String> columnByField = descriptor.getColumnByField();
		this.root = new Level("", schema, resultSets.get(""), columnByField, readerProperties);
		List<ParquetDescriptor.SourceSet> sourceSets = new ArrayList<>(descriptor.getChildSourceSets());
		// Parents before their children, so a path through another source set finds its level built.
		sourceSets.sort(Comparator.comparingInt(s -> s.getPath().split("\\.").length));
		List<Level> levels = new ArrayList<>(List.of(root));
		for (ParquetDescriptor.SourceSet sourceSet : sourceSets) {
			Level parent = root;
			for (Level level : levels) {
				if (sourceSet.getPath().startsWith(level.path + ".") && level.path.length() > parent.path.length()) {
					parent = level;
				}
			}
			String relative = parent == root ? sourceSet.getPath() : sourceSet.getPath().substring(parent.path.length() + 1);
			Level level = parent.addChild(sourceSet, relative, resultSets.get(sourceSet.getPath()), columnByField,
					readerProperties);
			levels.add(level);
		}
	}

	/** Builds the record of the next primary row, or returns null after the last one. */
	public Group buildNext() throws SQLException {
		if (!root.rs.next()) {
			return null;
		}
		rowsRead++;
		Group group = new SimpleGroup(schema);
		root.mapper.populate(group, root.rs);
		fillChildren(root, group);
		return group;
	}

	/** Rows read so far from every result set. */
	public long getRowsRead() {
		return rowsRead;
	}

	private void fillChildren(Level parent, Group target) throws SQLException {
		for (Level child : parent.children) {
			Object parentKey = ParquetRowMapper.read(child.parentKeyReader, parent.rs);
			if (parentKey == null) {
				continue;
			}
			while (child.advance()) {
				Object key = ParquetRowMapper.read(child.keyReader, child.rs);
				int order = key == null ? -1 : compare(key, parentKey);
				if (order > 0) {
					break; // belongs to a later parent
				}
				child.pending = false;
				if (order == 0 && child.mapper.hasAnyValue(child.rs)) {
					Group element = child.addElement(target);
					child.mapper.populate(element, child.rs);
					fillChildren(child, element);
				}
			}
		}
	}

	/** Numbers compare by value, anything else by its text. */
	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		return a.toString().compareTo(b.toString());
	}

	private static ICellReader<ResultSet> keyReader(ResultSet rs, String label, JdbcReaderProperties readerProperties)
			throws SQLException {
		Integer index = ParquetRowMapper.indexByLabel(rs.getMetaData()).get(label.toUpperCase(Locale.ROOT));
		if (index == null) {
			throw new SQLException(Messages.getString("ParquetRowMapper.requiredFieldMissing") + label);
		}
		return ParquetRowMapper.createReader(rs.getMetaData(), index, readerProperties);
	}

	/** The result set of one source set, merged into the elements of its parent level. */
	private final class Level {
		final String path;
		final ResultSet rs;
		final ParquetRowMapper mapper;
		final GroupType elementType;
		final List<Level> children = new ArrayList<>();
		/** Field indexes from the parent element down to the group that takes the elements. */
		int[] containerPath = new int[0];
		int elementField;
		ICellReader<ResultSet> keyReader;
		ICellReader<ResultSet> parentKeyReader;
		/** The result set stands on a row that is not merged yet. */
		boolean pending;
		boolean exhausted;

		Level(String path, GroupType elementType, ResultSet rs, Map<String, String> columnByField,
				JdbcReaderProperties readerProperties) throws SQLException {
			this.path = path;
			this.elementType = elementType;
			this.rs = rs;
			this.mapper = new ParquetRowMapper(elementType);
			mapper.bind(rs.getMetaData(), columnByField, readerProperties);
		}

		Level addChild(ParquetDescriptor.SourceSet sourceSet, String relativePath, ResultSet childRs,
				Map<String, String> columnByField, JdbcReaderProperties readerProperties) throws SQLException {
			String[] names = relativePath.split("\\.");
			int[] indexes = new int[names.length];
			GroupType type = elementType;
			for (int i = 0; i < names.length; i++) {
				indexes[i] = type.getFieldIndex(names[i]);
				type = type.getType(indexes[i]).asGroupType();
			}
			boolean wrapped = !type.isRepetition(Type.Repetition.REPEATED) && ParquetRowMapper.isListOrMap(type);
			Level child = new Level(sourceSet.getPath(), wrapped ? type.getType(0).asGroupType() : type, childRs,
					columnByField, readerProperties);
			child.containerPath = wrapped ? indexes : Arrays.copyOf(indexes, indexes.length - 1);
			child.elementField = wrapped ? 0 : indexes[indexes.length - 1];
			child.keyReader = keyReader(childRs, sourceSet.getKey(), readerProperties);
			child.parentKeyReader = keyReader(rs, sourceSet.getParentKey(), readerProperties);
			children.add(child);
			return child;
		}

		/** Stands on the next row not merged yet; false after the last. */
		boolean advance() throws SQLException {
			if (!pending && !exhausted) {
				pending = rs.next();
				exhausted = !pending;
				if (pending) {
					rowsRead++;
				}
			}
			return pending;
		}

		Group addElement(Group parent) {
			Group group = parent;
			for (int field : containerPath) {
				group = group.getFieldRepetitionCount(field) > 0 ? group.getGroup(field, 0) : group.addGroup(field);
			}
			return group.addGroup(elementField);
		}
	}
}
