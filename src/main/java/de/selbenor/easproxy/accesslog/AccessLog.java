package de.selbenor.easproxy.accesslog;

/**
 * The last access of each device.
 */
public interface AccessLog
{
    /**
     * Replaces the node of the node's device.
     * 
     * @return false when the node could not be taken
     */
    public boolean updateNode(AccessNode node);

    /**
     * Writes all nodes out.
     */
    public void commit() throws AccessLogException;
}
