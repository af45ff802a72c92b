/*
 * Outcome of a generation request or of its configure and cleanup steps, with the exceptions of
 * the failed tries.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Result {
    private ResultStatus resultStatus;
    private String message;
    private JMap contextMap;
    private Instant nextIterationDate;
    private Object output;
    private Instant date;
    private List<ExceptionData> exceptions;
}
