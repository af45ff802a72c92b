/*
 * One generation request for an item: its input and the persisted context values.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Request {
    private String itemName;
    private Configuration input;
    private JMap contextMap;
}
