/*
 * Reads a backend error body with Jackson into BackendErrorDTO, writes it back to JSON and reads
 * that again. This checks that errorCode and errorDescription inside the nested error object
 * survive both directions.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class BackendErrorDTOTest {

    @Test
    public void errorBodyRoundTripsThroughJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        BackendErrorDTO dto = mapper.readValue("{\"error\":{\"errorCode\":\"5541\",\"errorDescription\":\"reader deactivated\"}}", BackendErrorDTO.class);
        assertEquals("5541", dto.getError().getErrorCode());
        assertEquals("reader deactivated", dto.getError().getErrorDescription());

        BackendErrorDTO again = mapper.readValue(mapper.writeValueAsString(dto), BackendErrorDTO.class);
        assertEquals("5541", again.getError().getErrorCode());
        assertEquals("reader deactivated", again.getError().getErrorDescription());
    }
}
