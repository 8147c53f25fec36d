/*
 * Runs one proxy instance. startupInstance builds the SSL context factory and the id cache, whose
 * first fetch can fail startup, then binds a Netty server socket whose pipeline factory gets this
 * object as its context. Channels are registered and removed through the add and remove methods;
 * the statistics task counts them and shutdownInstance closes them. Permission lookups go to the
 * cache, and any failure becomes InternalError. startupInstance must run before shutdownInstance
 * or any getter of a field it sets.
 */
package de.selbenor.easproxy;

import de.selbenor.easproxy.accesslog.AccessLog;
import de.selbenor.easproxy.accesslog.XmlAccessLog;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewServiceConfiguration;
import de.selbenor.easproxy.util.LogUtil;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.ChannelGroupFutureListener;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class EASProxyInstance implements EASProxyInstanceContext
{
    private final Log logger;
    private final InstanceConfiguration configuration;
    /**
     * The configurations and access log are set in the constructor; this and the fields below are
     * set only by startupInstance and are null before it.
     */
    private ChannelFactory channelFactory;
    private ClientSocketChannelFactory outboundChannelFactory;
    private ChannelGroup inboundChannels;
    private ChannelGroup outboundChannels;
    private Channel bindChannel;
    private SslContextFactory sslContextFactory;
    private AccessLog accessLog;

    private ActiveSyncIdCache activeSyncIdCache;

    private NewServiceConfiguration serviceConfiguration;

    /**
     * Static, so a single timer thread runs the statistics tasks of every instance in this JVM. It
     * is a daemon thread, so it never keeps the JVM alive after the service stopped.
     */
    private static final Timer timer = new Timer(true);

    private TimerTask statsLogTask;

    /**
     * Periodically logs connection and memory statistics.
     */
    private final class ConnectionStatsLogTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Sizes are bytes divided twice by 1024, e.g. 268435456 gives 256.00 MB; Locale.US
            // fixes the decimal point whatever the JVM's default locale.
            final Runtime rt = Runtime.getRuntime();

            logger.info(String.format(Locale.US, "Connection statistics for instance '%d:%s': inbound: %d, outbound: %d",
                    configuration.getInstanceDefinition().getInstanceId(),
                    configuration.getInstanceDefinition().getInstanceName(), inboundChannels.size(),
                    outboundChannels.size()));

            logger.info(String.format(Locale.US, "Memory statistics: free: %.2f MB, max: %.2f MB, total: %.2f MB",
                    rt.freeMemory() / 1024.0 / 1024.0, rt.maxMemory() / 1024.0 / 1024.0, rt.totalMemory() / 1024.0
                            / 1024.0));
        }
    }

    public EASProxyInstance(final InstanceConfiguration configuration, final NewServiceConfiguration serviceConfiguration)
    {
        this.logger = LogUtil.createLogger(configuration, getClass());
        this.configuration = configuration;
        this.serviceConfiguration = serviceConfiguration;
        this.accessLog = new XmlAccessLog(this);
    }

    public void startupInstance() throws ActiveSyncIdCacheException
    {
        logger.info("starting EASP instance " + configuration.getInstanceDefinition() + "...");

        sslContextFactory = new SslContextFactory(this);

        // Built before binding, so a failed first fetch stops startup before any port is opened.
        activeSyncIdCache = new ActiveSyncIdCache(this);

        // One unbounded cached pool serves as boss and worker executor for both the server factory
        // and the client factory.
        ExecutorService workerCachedThreadPool = Executors.newCachedThreadPool();
        channelFactory = new NioServerSocketChannelFactory(workerCachedThreadPool, workerCachedThreadPool);

        final ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
        outboundChannelFactory = new NioClientSocketChannelFactory(workerCachedThreadPool, workerCachedThreadPool);

        bootstrap.setPipelineFactory(new InboundPipelineFactory(this));

        final InetSocketAddress bindAddr =
                new InetSocketAddress(configuration.getBindHost(), configuration.getBindPort());
        // Netty fails this with a ChannelException if the address can't be bound.
        bindChannel = bootstrap.bind(bindAddr);

        // Group names combine id and name, e.g. instance 3 named "main" gives
        // inbound_channels_3_main.
        final String groupId =
                String.format("%d_%s", configuration.getInstanceDefinition().getInstanceId(), configuration
                        .getInstanceDefinition().getInstanceName());

        inboundChannels = new DefaultChannelGroup("inbound_channels_" + groupId);
        outboundChannels = new DefaultChannelGroup("outbound_channels_" + groupId);

        scheduleConnectionStatsLogTask();

        logger.info(String.format("EASP instance started, listening on %s", bindAddr.toString()));
    }

    private void scheduleConnectionStatsLogTask()
    {
        statsLogTask = new ConnectionStatsLogTask();
        // First run at once, then every 60000 ms on the shared timer thread.
        timer.schedule(statsLogTask, 0, 60 * 1000);
    }

    public ChannelGroupFuture shutdownInstance()
    {
        logger.info("stopping EASP instance...");
        // statsLogTask and the channel fields are set only by startupInstance, so this needs it to
        // have run.
        statsLogTask.cancel();

        // Inbound, outbound and listening channels are closed as one group. The factories are
        // released only after all of them have closed, so no channel loses its threads mid-close,
        // and in a thread of their own, since the last channel may close on an I/O thread of the
        // factories, which can't release them.
        final ChannelGroup chGroup = new DefaultChannelGroup();
        chGroup.addAll(inboundChannels);
        chGroup.addAll(outboundChannels);
        chGroup.add(bindChannel);
        final ChannelGroupFuture closeFuture = chGroup.close();
        closeFuture.addListener(new ChannelGroupFutureListener()
        {
            @Override
            public void operationComplete(final ChannelGroupFuture future) throws Exception
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        channelFactory.releaseExternalResources();
                        outboundChannelFactory.releaseExternalResources();
                    }
                }).start();
                // Logged as soon as the release thread starts, not when the release has finished.
                logger.info("EASP instance has stopped.");
            }
        });

        // Callers can wait on this future for the channels to close, but not for the factory
        // release that follows on its own thread.
        return closeFuture;
    }

    @Override
    public TrafficPermission getTrafficPermissionForActiveSyncId(final String activeSyncId, final String userName)
    {
        try
        {
            // Any cache failure, such as an expired list or an unauthorized proxy, is logged
            // without its cause and answered with InternalError, so callers never get the
            // exception.
            return activeSyncIdCache.getTrafficPermissionForActiveSyncId(activeSyncId, userName);
        } catch (final ActiveSyncIdCacheException e)
        {
            logger.error("could not get traffic permission for activesync id \"" + activeSyncId + "\"");
        }

        return TrafficPermission.InternalError;
    }

    @Override
    public InstanceConfiguration getConfiguration()
    {
        return configuration;
    }

    @Override
    public ChannelFactory getOutboundChannelFactory()
    {
        return outboundChannelFactory;
    }

    @Override
    public SslContextFactory getSslContextFactory()
    {
        return sslContextFactory;
    }

    @Override
    public void addInboundChannel(final Channel channel)
    {
        // Each group is locked on itself, so adds and removes from different threads are
        // serialized per group.
        synchronized (inboundChannels)
        {
            inboundChannels.add(channel);
        }
    }

    @Override
    public void removeInboundChannel(final Channel channel)
    {
        synchronized (inboundChannels)
        {
            if (inboundChannels.contains(channel))
                inboundChannels.remove(channel);
        }
    }

    @Override
    public void addOutboundChannel(final Channel channel)
    {
        synchronized (outboundChannels)
        {
            outboundChannels.add(channel);
        }
    }

    @Override
    public void removeOutboundChannel(final Channel channel)
    {
        synchronized (outboundChannels)
        {
            if (outboundChannels.contains(channel))
                outboundChannels.remove(channel);
        }
    }

    @Override
    public AccessLog getAccessLog()
    {
        return accessLog;
    }

    @Override
    public NewServiceConfiguration getServiceConfiguration()
    {
        return serviceConfiguration;
    }
}
