package cloud.belvitro.commons.logging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the logging library's request information (cloud.belvitro.commons), which no
 * registry serves: only the members that this library calls. The header form is the object's JSON.
 */
public class RequestInformation {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public static RequestInformation fromString(String header) {
        try {
            return OBJECT_MAPPER.readValue(header, RequestInformation.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid request information: " + header, e);
        }
    }
}
