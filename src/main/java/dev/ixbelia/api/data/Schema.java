/*
 * A named list of fields describing an item's input or output class.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Schema {
    private String name;
    private List<Field> fields;
}
