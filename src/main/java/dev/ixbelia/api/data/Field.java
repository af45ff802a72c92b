/*
 * One field of a Schema; values lists the allowed constants of a Select field.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder(builderMethodName = "inputBuilder")
public class Field {
    private String name;
    private FieldType type;
    private List<String> values;
    private String description;
    private String nullDescription;
    private boolean required;
}
