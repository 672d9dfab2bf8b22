package torvilix.common.xml;

import java.io.Serializable;

/**
 * Marks the page classes. The beans return them across their remote interfaces and the gateway
 * renders them by reflection, so they only hold data.
 */
public interface XMLizable extends Serializable
{
}
