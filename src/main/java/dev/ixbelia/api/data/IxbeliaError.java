/*
 * Error body of the request API.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Jackson skips unknown properties when it reads an error body. httpCode is kept as a string, for
 * example "401".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IxbeliaError {
    private String message;
    private String httpCode;
}
