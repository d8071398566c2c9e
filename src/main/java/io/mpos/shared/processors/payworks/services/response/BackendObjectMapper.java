package io.mpos.shared.processors.payworks.services.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON mapper for backend bodies and SDK assets: skips properties the DTOs don't know and leaves
 * null values out of what it writes.
 */
public class BackendObjectMapper extends ObjectMapper {

	public BackendObjectMapper() {
		// Without this, a field that a response has but the DTO lacks would make reading throw.
		configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Unset fields are left out of written bodies instead of being sent as null.
		setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}
}
