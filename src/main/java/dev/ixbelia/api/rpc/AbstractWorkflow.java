package dev.ixbelia.api.rpc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract workflow used by suppliers.
 */
public abstract class AbstractWorkflow {

    /**
     * The logger is named after the concrete subclass, so each workflow logs under its own class.
     */
    final protected Logger RAW_LOGGER = LoggerFactory.getLogger(this.getClass());
}
