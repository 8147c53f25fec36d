/*
 * Builds a fresh pipeline for each accepted client connection: optional server-side SSL, then
 * request decoding, chunk aggregation into one full request, response compression and a new
 * InboundHandler, whose per-connection state needs one instance per channel.
 */
package de.selbenor.easproxy;

import de.selbenor.easproxy.util.LogUtil;

import javax.net.ssl.SSLEngine;

import org.apache.commons.logging.Log;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 *  This factory creates the pipeline for the accepted
 *  incoming connections, if SSL is enabled, the SSL engine is added to the pipeline.
 */
public class InboundPipelineFactory
    implements ChannelPipelineFactory {
    
    private final Log logger;
    
    private EASProxyInstanceContext context;

    public InboundPipelineFactory(final EASProxyInstanceContext context) {
        super();
        this.context = context;
        logger = LogUtil.createLogger(context, this.getClass());
    }

    public ChannelPipeline getPipeline() throws Exception {

        final ChannelPipeline pipeline = Channels.pipeline();
        // The protocols come from configuration. Client certificates are demanded only when
        // inbound authentication is available and required, and a trust store path is set.
        if (context.getConfiguration().isBindSSLEnabled()) {
            final SSLEngine engine = context
                .getSslContextFactory().createServerContext().createSSLEngine();
            engine.setEnabledProtocols(context.getConfiguration().getEnabledSSLProtocols());
            // check if inbound authentication is required
            if (context.getConfiguration().isInboundAuthAvailable()) {
                if (context.getConfiguration().isInboundAuthRequired()) {
                    // check if trust store for inbound authentication is given
                    if (context.getServiceConfiguration().getSslInboundTrustStorePath() != null &&
                        !context.getServiceConfiguration().getSslInboundTrustStorePath().isEmpty()) {
                        engine.setNeedClientAuth(true);
                    } else {
                        // Required authentication without a trust store is fatal: System.exit ends
                        // the whole process, not just this connection, when the first client
                        // connects.
                        logger.fatal("inbound authentication is set to required for instance \"" + 
                            context.getConfiguration().getInstanceDefinition().getInstanceName() + 
                            "\" but no inbound trust store is configured");
                        System.exit(-1);
                    }
                }
            }
            // Server mode, so this side answers the client's handshake.
            engine.setUseClientMode(false);
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        pipeline.addLast("decoder", new HttpRequestDecoder());
        // Chunks are merged so InboundHandler always receives one complete HttpRequest; the
        // argument is the largest merged content length, in bytes, that is accepted.
        pipeline.addLast("aggregator", new HttpChunkAggregator(1073741824));
        pipeline.addLast("compressor", new HttpContentCompressor());
        
        // Placed last, so it sees only fully decoded and aggregated requests.
        pipeline.addLast("handler", new InboundHandler(context));

        return pipeline;
    }
}
