/*
 * Checks how SupplierMetadataValidator and ItemMetadataValidator turn annotations on small nested
 * classes into metadata objects. A supplier needs an annotation with a name that is not blank. An
 * item keeps the values it sets and takes the fields it leaves out from the supplier. The supplier
 * metadata built from PeopleSupplier serves as that fallback in every item test.
 */
package dev.ixbelia.generator.annotation;

import dev.ixbelia.api.data.Visibility;
import dev.ixbelia.api.exception.IxbeliaFatalException;
import dev.ixbelia.generator.ItemName;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MetadataValidatorTest {

    /**
     * Sets every field that the item tests read back, so each inherited value can be traced to
     * this class.
     */
    @SupplierMetadata(name = "people", maintainer = "team", reportIssueUrl = "https://issues.example", reportIssueEmail = "issues@example.com", alertEmails = "alerts@example.com")
    static class PeopleSupplier {
    }

    /**
     * A name made only of a space counts as no name, so validating this class must throw.
     */
    @SupplierMetadata(name = " ")
    static class BlankSupplier {
    }

    /**
     * Sets no issue-reporting or alert fields, so those must come from SUPPLIER, while its own
     * maintainer "ada" must win over the supplier's "team".
     */
    @ItemMetadata(name = "PERSON", maintainer = "ada", description = "One person", visibility = Visibility.PRIVATE)
    static class PersonItem {
    }

    /**
     * The suppression keeps the deprecated ItemName usable here; with no maintainer given, the
     * supplier's "team" is expected.
     */
    @SuppressWarnings("deprecation")
    @ItemName("LEGACY")
    static class LegacyItem {
    }

    /**
     * Built once in the static initialiser, so if PeopleSupplier failed validation, every test in
     * the class would error before running.
     */
    private static final dev.ixbelia.api.data.SupplierMetadata SUPPLIER = SupplierMetadataValidator.validateAndGetMetadata(PeopleSupplier.class);

    @Test
    void supplierNeedsANamedAnnotation() {
        assertEquals("people", SUPPLIER.getSupplierName());
        assertEquals("team", SUPPLIER.getMaintainer());
        assertThrows(IxbeliaFatalException.class, () -> SupplierMetadataValidator.validateAndGetMetadata(BlankSupplier.class));
        // Object carries no supplier annotation at all, which is as fatal as a blank name.
        assertThrows(IxbeliaFatalException.class, () -> SupplierMetadataValidator.validateAndGetMetadata(Object.class));
    }

    @Test
    void itemKeepsItsOwnFieldsAndTakesBlankOnesFromTheSupplier() {
        var item = ItemMetadataValidator.validateAndGetMetadata(PersonItem.class, SUPPLIER);
        assertEquals("PERSON", item.getItemName());
        assertEquals("ada", item.getMaintainer());
        assertEquals("One person", item.getDescription());
        assertEquals(Visibility.PRIVATE, item.getVisibility());
        assertEquals("https://issues.example", item.getReportIssueUrl());
        assertEquals("issues@example.com", item.getReportIssueEmail());
        // The single string given for alertEmails in the supplier annotation comes back as a
        // one-element array.
        assertArrayEquals(new String[]{"alerts@example.com"}, item.getAlertEmails());
    }

    @Test
    void deprecatedItemNameStillNamesTheItemAndNoNameIsFatal() {
        var legacy = ItemMetadataValidator.validateAndGetMetadata(LegacyItem.class, SUPPLIER);
        assertEquals("LEGACY", legacy.getItemName());
        assertEquals("team", legacy.getMaintainer());
        // Object has neither item annotation, so no item name can be found.
        assertThrows(IxbeliaFatalException.class, () -> ItemMetadataValidator.validateAndGetMetadata(Object.class, SUPPLIER));
    }
}
