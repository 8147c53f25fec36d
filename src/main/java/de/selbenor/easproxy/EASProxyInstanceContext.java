/*
 * Services an instance offers to the code it hands itself to: its configurations, the outbound
 * channel factory and SSL factory, a permission lookup by ActiveSync id and user name,
 * registration of open channels, and the access log.
 */
package de.selbenor.easproxy;

import de.selbenor.easproxy.accesslog.AccessLog;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewServiceConfiguration;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;

public interface EASProxyInstanceContext
{
    public NewServiceConfiguration getServiceConfiguration();

    public InstanceConfiguration getConfiguration();

    public ChannelFactory getOutboundChannelFactory();

    public SslContextFactory getSslContextFactory();

    /**
     * EASProxyInstance answers InternalError instead of throwing when the lookup fails.
     */
    public TrafficPermission getTrafficPermissionForActiveSyncId(String activeSyncId, String userName);

    public void addInboundChannel(Channel channel);

    public void removeInboundChannel(Channel channel);

    public void addOutboundChannel(Channel channel);

    public void removeOutboundChannel(Channel channel);

    public AccessLog getAccessLog();
}
