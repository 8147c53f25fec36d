/*
 * Holds the newest access node per device in memory and writes all of them to one XML file.
 * updateNode and commit share the node map under its own lock; commit copies the values under that
 * lock and writes outside it. A daemon timer calls commit every accessLogCommitInterval seconds,
 * and callers may also call commit directly.
 */
package de.selbenor.easproxy.accesslog;

import de.selbenor.easproxy.EASProxyInstanceContext;
import de.selbenor.easproxy.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * Keeps one node a device and writes all of them as XML to the instance's accessLogFile every
 * accessLogCommitInterval seconds and on commit().
 */
public class XmlAccessLog implements AccessLog
{
    private final Log logger;
    private final File file;
    /**
     * Insertion-ordered, so the file lists devices in the order they were first seen; replacing a
     * device's node keeps its position.
     */
    private final Map<String, AccessNode> nodes = new LinkedHashMap<String, AccessNode>();

    /**
     * Wrapper for the root element "accessLog", whose "access" children are written directly under
     * it without an extra list element.
     */
    @Root(name = "accessLog")
    static class Nodes
    {
        @ElementList(entry = "access", inline = true, required = false)
        List<AccessNode> list;
    }

    public XmlAccessLog(final EASProxyInstanceContext context)
    {
        this.logger = LogUtil.createLogger(context, getClass());
        this.file = new File(context.getConfiguration().getAccessLogFile());
        // Seconds to milliseconds in long arithmetic; 60 gives 60000. Zero or a negative value
        // schedules nothing, leaving only explicit commits.
        final long interval = context.getConfiguration().getAccessLogCommitInterval() * 1000L;
        if (interval > 0)
        {
            // A daemon timer does not keep the JVM alive; the first commit runs one interval after
            // construction.
            new Timer("access_log_" + file.getName(), true).schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        commit();
                    } catch (final AccessLogException e)
                    {
                        // Logged instead of thrown, because an exception escaping a TimerTask
                        // would cancel the timer and stop all later commits.
                        logger.warn("could not save access log", e);
                    }
                }
            }, interval, interval);
        }
    }

    @Override
    public boolean updateNode(final AccessNode node)
    {
        synchronized (nodes)
        {
            // String.valueOf maps a null device id to the key "null", so all nodes without an id
            // share one entry.
            nodes.put(String.valueOf(node.getDeviceId()), node);
        }
        // Always returns true, because a put into the map cannot refuse a node.
        return true;
    }

    @Override
    public void commit() throws AccessLogException
    {
        final Nodes out = new Nodes();
        synchronized (nodes)
        {
            // Snapshot under the lock, so updateNode only waits for the copy and not for the file
            // write.
            out.list = new ArrayList<AccessNode>(nodes.values());
        }
        try
        {
            // The absolute path gives a relative file name such as "access.xml" a parent directory
            // to create.
            final File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null)
            {
                parent.mkdirs();
            }
            // Rewrites the whole file from the snapshot each time; nothing is appended.
            new Persister().write(out, file);
        } catch (final Exception e)
        {
            throw new AccessLogException("could not write access log " + file.getAbsolutePath(), e);
        }
    }
}
