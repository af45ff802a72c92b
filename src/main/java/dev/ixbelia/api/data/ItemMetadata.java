/*
 * Groups the descriptive fields that the Item metadata constructor copies across, with itemName
 * becoming Item.name. The fields are public and are also exposed through Lombok getters, setters,
 * a builder and an all-args constructor.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@Builder
@AllArgsConstructor
public class ItemMetadata {
    public String itemName;
    public String maintainer;
    public String description;
    public String reportIssueUrl;
    public String reportIssueEmail;
    public Visibility visibility;
    public String[] alertEmails;
}
