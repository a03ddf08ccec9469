package com.drarara.xdi.component.parquet.writer;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Reads the {@link ParquetDescriptor} written as JSON in the action's text. */
public final class ParquetDescriptorParser {

	private static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

	private ParquetDescriptorParser() {
	}

	/** Returns null for a blank text; malformed JSON throws. */
	public static ParquetDescriptor parse(String text) throws IOException {
		if (text == null || text.isBlank()) {
			return null;
		}
		return MAPPER.readValue(text, ParquetDescriptor.class);
	}
}
