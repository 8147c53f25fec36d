/*
 * Proxies each accepted client HTTP connection to one configured destination host and decides for
 * each request whether to forward it. messageReceived picks a handler by HTTP method. When
 * verification is on, that handler extracts a device id and a user name, asks the context for a
 * TrafficPermission and records the outcome in the access log. Allowed requests go to an outbound
 * channel that is opened lazily and reused. Rejected ones get a configured status and the
 * connection closes. OutboundHandler relays the destination's bytes back, and both sides pause and
 * resume each other's reading under trafficLock.
 */
package de.selbenor.easproxy;

import de.selbenor.easproxy.accesslog.AccessNode;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.instance.InstanceConfiguration;
import de.selbenor.easproxy.http.ExtendedHttpRequest;
import de.selbenor.base64.BASE64Decoder;
import de.selbenor.easproxy.util.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.channels.ClosedChannelException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import javax.net.ssl.SSLEngine;

import org.apache.commons.logging.Log;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * handles incoming EAS connections and redirects them to the configured EAS host.
 */
public class InboundHandler extends SimpleChannelUpstreamHandler {

/* constants *******************************************************************************************************/

    private static final String THREAD_NAME = "EAS_PROXY";

    /**
     * Prefix for thread names that carry a device id; the id is appended as it stands, so a null
     * id yields the suffix "null".
     */
    private static final String THREAD_NAME_SHORT = "EASP_";

    private static final String DISPLAY_NAME = "Exchange ActiveSync Proxy";

    private static final String REQUEST_HEADER_ACTIVESYNC_PROTO_VERSION = "ms-asprotocolversion";

    private static final String REQUEST_HEADER_USERAGENT = "user-agent";

    private static final String REQUEST_HEADER_AUTHORIZATION = "authorization";

    private static final String BASIC_AUTHORIZATION = "Basic";

    private static final String USERNAME_PASSWORD_SEPERATOR = ":";

    private static final String REQUEST_PARAMETER_USER = "User";

    private static final String REQUEST_PARAMETER_DEVICETYPE = "DeviceType";

    private static final String REQUEST_PARAM_DEVICEID = "DeviceId";

    private static final String REQUEST_PARAM_DEVICEID_2 = "deviceId";

    /**
     * When this header is present and non-empty, its value is taken verbatim as the device id,
     * ahead of every other source.
     */
    private static final String REQUEST_HEADER_APPLE_MAGIC_HEADER = "x-apple-config-magic";

    /**
     * Offset of the single length byte inside the Base64-decoded lone query parameter; the id
     * itself starts at BASE64_POSITION_DEVICEID, right after it.
     */
    private static final int BASE64_POSITION_DEVICEID_LENGTH = 4;
    
    private static final int BASE64_POSITION_DEVICEID = 5;

    /**
     * Built once at class load. handleGet uses it as the body of the error response for a GET
     * whose device id cannot be extracted.
     */
    private static final String DO_GET_TEST_MSG = "<html><head><title>"
        + DISPLAY_NAME
        + "</title></head><body>"
        + DISPLAY_NAME
        + " [" 
        + Version.getFullVersion()
        + "] running.</body></html>";

    /**
     * Device id that getTrafficPermission accepts without asking the context, and only for OPTIONS
     * requests.
     */
    private static final String ACTIVESYNCID_VALIDATE = "validate";
    
    /**
     * Upper-case hex digits indexed by a nibble value 0 to 15 in getHexString.
     */
    private static final char[] HEX_ALPHABET = "0123456789ABCDEF".toCharArray();

/* instance variables **********************************************************************************************/

    /**
     * logging
     */
    protected final Log logger;

    /**
     * exclusive concurrency for incoming and outgoing traffic
     */
    final Object trafficLock = new Object();

    /**
     * open outbound channel
     * note: a connection channel per inbound channel is established
     */
    private volatile Channel outboundChannel;

    /**
     * the context of this instance
     */
    protected final EASProxyInstanceContext context;

    /**
     * used to set a return content for do get
     */
    private ChannelBuffer responseBuffer;
    
    /**
     * Identifier of the client, taken from the last request received
     * on the current inbound channel.
     * 
     * The value may be the HTTP parameter "DeviceId". 
     */
    private String activeSyncId;

/* constructors ****************************************************************************************************/

    public InboundHandler(final EASProxyInstanceContext context) {
        super();
        // The handler keeps per-connection state (outbound channel, device id, response body), so
        // InboundPipelineFactory creates a new instance for every accepted channel.
        logger = LogUtil.createLogger(context, this.getClass());
        this.context = context;
    }

/* methods *********************************************************************************************************/

    /**
     * initializes the outbound channel
     * 
     * @param inboundChannel 
     *  the corresponding inbound channel of the other end
     * @param deviceId
     *  this parameter is used for the thread name
     */
    private void openOutboundChannel(final Channel inboundChannel, final String deviceId) 
        throws KeyManagementException, NoSuchAlgorithmException {
        
        // Called from messageReceived while trafficLock is held. It starts an asynchronous connect
        // and then blocks the calling thread until the connect listener either sees the channel
        // connected or resets outboundChannel to null.
        logger.debug("opening outbound channel to redirect host...");

        final InstanceConfiguration configuration = context.getConfiguration();
        
        // The pipeline carries an OutboundHandler bound to this inbound channel, so whatever the
        // destination sends flows back to this client.
        final ClientBootstrap bootstrap = 
            new ClientBootstrap(context.getOutboundChannelFactory());
        bootstrap.setPipeline(createOutboundPipeline(inboundChannel));
        final ChannelFuture future = bootstrap
            .connect(new InetSocketAddress(
                configuration.getDestinationHost(), configuration.getDestinationPort()));
        // Assigned before the connect finishes so the wait loop below has a non-null, not yet
        // connected channel to test.
        outboundChannel = future.getChannel();
        
        future.addListener(new ChannelFutureListener(){
            public void operationComplete(final ChannelFuture future) 
                throws Exception {
                
                // Runs on whichever thread completes the future, so that thread is renamed after
                // the device id.
                Thread.currentThread().setName(THREAD_NAME_SHORT + deviceId);
                synchronized (trafficLock) {
                    if (future.isSuccess()) {
                        // Client reading is switched on once the destination can take data.
                        inboundChannel.setReadable(true);
                        context.addOutboundChannel(future.getChannel());
                        logger.debug(
                            "outbound channel to redirect host is open");
                    } else {
                        // On failure the client connection is closed and outboundChannel is
                        // cleared; that null ends the wait loop, and messageReceived then skips
                        // the write.
                        inboundChannel.close();
                        final Throwable cause = future.getCause();
                        String message = "failed to open channel to redirect host";
                        if (cause != null) {
                            message = message + ": " + cause.getMessage();
                        }
                        logger.warn(message);
                        outboundChannel = null;
                    }
                    // Wakes the waiter below; notify must run inside the same monitor that wait()
                    // uses.
                    trafficLock.notify();
                }
            }
        });
        
        // wait for the channel future to finish
        synchronized (trafficLock) {
            // The loop guards against spurious wake-ups. wait() releases trafficLock, which the
            // listener needs in order to signal, because the caller already holds it. If the
            // future finished before this point, the condition is already false and no waiting
            // happens.
            while (outboundChannel != null && !outboundChannel.isConnected()) {
                try {
                    trafficLock.wait();
                } catch (final InterruptedException e) {
                    // Interruption is only logged, and the loop keeps waiting until the connect
                    // attempt resolves.
                    logger.warn("wait on traffic lock was interrupted: " 
                        + e.getMessage());
                }
            }
        }
    }

    /**
     * @return
     *  The pipeline of the outbound connection.
     * @throws KeyManagementException 
     * @throws NoSuchAlgorithmException 
     */
    private ChannelPipeline createOutboundPipeline(final Channel inboundChannel) 
        throws KeyManagementException, NoSuchAlgorithmException {
        
        // Downstream writes pass the encoder before SSL, so HttpRequest objects become bytes
        // before encryption. Upstream data is only decrypted and reaches OutboundHandler as plain
        // buffers.
        final ChannelPipeline pipeline = Channels.pipeline();
        // add ssl handler if ssl for the outbound is desired
        if (context.getConfiguration().isDestinationSSLEnabled()) {
            // A new client-mode engine is created per connection because an SSLEngine holds the
            // state of a single session.
            final SSLEngine engine = context
                .getSslContextFactory().createClientContext().createSSLEngine();
            engine.setUseClientMode(true);
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        // only encode the http requests
        pipeline.addLast("encoder", new HttpRequestEncoder());
        pipeline.addLast("handler", 
            new OutboundHandler(inboundChannel));
        return pipeline;
    }
    
    /**
     * The inbound pipeline decodes and aggregates, so each event carries one complete HttpRequest;
     * the wrapper adds the parameter and header access used below.
     */
    @Override
    public void messageReceived(
        final ChannelHandlerContext context, 
        final MessageEvent event) 
        throws Exception {
        
        final ExtendedHttpRequest easHttpRequest = new ExtendedHttpRequest(
            (HttpRequest) event.getMessage());
        if (this.context.getConfiguration().isRequestDumpEnabled()) {
            logger.debug(easHttpRequest);
        }
        // Any method other than OPTIONS, GET or POST keeps this default and gets the access-denied
        // status.
        TrafficPermission permission = TrafficPermission.TrafficDenied;
        /*
         * decide which traffic handler is responsible and
         * get the traffic permission
         */
        final HttpMethod method = easHttpRequest.getMethod();
        if (method.equals(HttpMethod.OPTIONS)) {
            permission = handleOptions(easHttpRequest);
        } else if (method.equals(HttpMethod.GET)) {
            permission = handleGet(easHttpRequest);
        } else if (method.equals(HttpMethod.POST)) {
            permission = handlePost(easHttpRequest);
        }
        
        // activeSyncId is set as a side effect of extractDeviceIdFromRequest. With verification
        // disabled it still holds the value from an earlier request on this channel, or null.
        final String permissionMessage = 
            String.format("active sync id '%s' has permission %s"
                , activeSyncId
                , permission);
        // Every outcome other than allowed is logged at info level.
        if (permission != TrafficPermission.TrafficAllowed) {
            logger.info(permissionMessage);
        } else {
            logger.debug(permissionMessage);
        }
        
        logger.debug("Permission: " + permission);
        
        // The lock serialises request forwarding with the outbound relay and the readability
        // toggles of both channels.
        synchronized (trafficLock) {
            // if traffic is allowed, open the outbound channel and write the request
            if (permission == TrafficPermission.TrafficAllowed) {
                // At most one outbound connection exists per inbound channel and it is reused for
                // later requests; a new one is opened only if none exists yet or the destination
                // closed it.
                if (outboundChannel == null || !outboundChannel.isOpen()) {
                    openOutboundChannel(event.getChannel(), activeSyncId);
                }
                // write this message into outbound channel
                if (outboundChannel != null) {
                    // The outbound pipeline's HttpRequestEncoder turns the request object into
                    // bytes.
                    outboundChannel.write(easHttpRequest);
                    // disable the reading in the receiving channel
                    // if the writing channel is not writable anymore
                    if (!outboundChannel.isWritable()) {
                        // Back-pressure: client reading stays off until
                        // OutboundHandler.channelInterestChanged sees the destination writable
                        // again.
                        event.getChannel().setReadable(false);
                    }
                }
            } else { 
                HttpResponseStatus status;
                // InternalError maps to its own configured status; every other non-allowed value,
                // such as denied or an unknown id, maps to the access-denied status.
                if (permission.equals(TrafficPermission.InternalError)) {
                    status = HttpResponseStatus
                        .valueOf(this.context.getConfiguration().getResponseCodeInternalError());
                } else {
                    status = HttpResponseStatus
                        .valueOf(this.context.getConfiguration().getResponseCodeAccessDenied());
                }
                final HttpResponse outboundResponse = 
                    new DefaultHttpResponse(HttpVersion.HTTP_1_0, status);
                // responseBuffer is set only in handleGet, for a GET without an extractable device
                // id; while it is null the response has no body.
                if (responseBuffer != null) {
                    outboundResponse.setContent(responseBuffer);
                    outboundResponse.headers().set(
                        HttpHeaders.Names.CONTENT_TYPE
                        , "text/html; charset=UTF-8");
                }
                // The inbound pipeline has no response encoder, so one is appended at the tail,
                // where a channel write reaches it first on the way down.
                event.getChannel().getPipeline().addLast("temp-http-response-encoder", 
                    new HttpResponseEncoder());
                logger.debug("sending HTTP Response...");
                logger.debug(outboundResponse);
                // write back the response before closing channel
                event.getChannel().write(outboundResponse).awaitUninterruptibly()
                    .addListener(ChannelFutureListener.CLOSE);
                // The write has already completed because of awaitUninterruptibly, and a CLOSE
                // listener added to a finished future runs at once, so the channel is closing by
                // now.
                logger.debug("HTTP Response sent.");
                // The temporary encoder is taken out again after the single response write.
                event.getChannel().getPipeline().remove("temp-http-response-encoder");
            }
        }
    }

    private TrafficPermission handleGet(final ExtendedHttpRequest easHttpRequest) {

        // With verification off, every GET is allowed. A failed id extraction yields InternalError
        // and prepares the HTML status page as the error body.
        Thread.currentThread().setName(THREAD_NAME);
        logger.debug("handleGet()");
        TrafficPermission permission = TrafficPermission.TrafficAllowed;
        if (context.getConfiguration().isVerificationEnabled()) {
            String aSyncId = null;
            try {
                aSyncId = extractDeviceIdFromRequest(easHttpRequest);
            } catch (final DeviceIdNotFoundException e) {
                logger.warn("could not extract deviceId from request");
                logger.debug(easHttpRequest);
                responseBuffer = ChannelBuffers.dynamicBuffer();
                responseBuffer.writeBytes(DO_GET_TEST_MSG.getBytes());
                return TrafficPermission.InternalError;
            }
            permission = getTrafficPermission(aSyncId, easHttpRequest);
        }
        return permission;
    }

    private TrafficPermission handleOptions(final ExtendedHttpRequest easHttpRequest) {

        // Unlike GET and POST, an OPTIONS request without a device id is allowed; only an
        // extracted id gets checked.
        Thread.currentThread().setName(THREAD_NAME);
        logger.debug("doOptions()");
        TrafficPermission permission = TrafficPermission.TrafficAllowed;
        if (context.getConfiguration().isVerificationEnabled()) {
            String aSyncId = null;
            try {
                aSyncId = extractDeviceIdFromRequest(easHttpRequest);
            } catch (final DeviceIdNotFoundException e) { }
            if (aSyncId != null) {
                permission = getTrafficPermission(aSyncId, easHttpRequest);
            }
        }
        return permission;
    }

    private TrafficPermission handlePost(final ExtendedHttpRequest easHttpRequest) {

        // Follows handleGet, but a failed extraction returns InternalError without preparing a
        // response body.
        Thread.currentThread().setName(THREAD_NAME);
        logger.debug("doPost()");
        TrafficPermission permission = TrafficPermission.TrafficAllowed;
        if (context.getConfiguration().isVerificationEnabled()) {
            String aSyncId = null;
            try {
                aSyncId = extractDeviceIdFromRequest(easHttpRequest);
            } catch (final DeviceIdNotFoundException e) {
                logger.warn("could not extract deviceId from request");
                logger.debug(easHttpRequest);
                return TrafficPermission.InternalError;
            }
            permission = getTrafficPermission(aSyncId, easHttpRequest);
        }
        return permission;
    }

    /**
     * @return
     *  The deviceId from the request.
     * @throws DeviceIdNotFoundException
     */
    private String extractDeviceIdFromRequest(final ExtendedHttpRequest request) 
        throws DeviceIdNotFoundException {
        /* 
         * The Active Sync ID value may be present in the following HTTP header.
         */
    	final String magicHeaderValue = 
    	        request.headers().get(REQUEST_HEADER_APPLE_MAGIC_HEADER);
        // Sources in priority order: the magic header, a hex id from a Base64 query parameter, a
        // plain id parameter, then DeviceId or deviceId in a form-encoded body. The result is also
        // stored in activeSyncId, and null means nothing matched.
        if (magicHeaderValue != null &&
            !magicHeaderValue.isEmpty()) {
            logger.debug(
                "found apple magic header in request, using apple magic header as active sync id");
            return magicHeaderValue;
        }

        // With exactly one query parameter, both helpers decode that same parameter and a
        // non-empty hex form replaces the string form. With zero or several parameters, only the
        // named DeviceId or deviceId lookup can produce a value.
        String deviceId = extractDeviceIdAsString(request);
    	final String deviceIdAsHex = extractDeviceIdAsHex(request);
        if (deviceIdAsHex != null && deviceIdAsHex.length() > 0) {
    	    deviceId = deviceIdAsHex;
        }

        // The body is searched only for form-encoded content; startsWith allows a charset suffix
        // after the media type.
        if (deviceId == null || deviceId.length() == 0) {
            final String contentType = request.headers().get(HttpHeaders.Names.CONTENT_TYPE);
            if (contentType != null &&
                contentType.startsWith(HttpHeaders.Values.APPLICATION_X_WWW_FORM_URLENCODED)) {
                String contentString = "";
                try {
                    contentString = new String(
                        request.getContent().array(),
                        "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 were unsupported, the platform default charset would decode the
                    // body instead.
                    contentString = new String(request.getContent().array());
                }
                final Properties contentProperties = 
                    decodeUrlEncodedFormContent(contentString);
                // Upper-case DeviceId takes precedence over deviceId when both appear in the body.
                deviceId = contentProperties.getProperty(REQUEST_PARAM_DEVICEID);
                if (deviceId == null) {
                    deviceId = contentProperties.getProperty(REQUEST_PARAM_DEVICEID_2);
                }
            }
        }
        if (deviceId != null) {
            Thread.currentThread().setName(THREAD_NAME_SHORT + deviceId);
        }
        // Overwritten on every extraction, including with null, so it always reflects the latest
        // request that went through extraction.
        activeSyncId = deviceId;
        return deviceId;
    }
    
    private String extractDeviceIdAsHex(final ExtendedHttpRequest request) {
        // Returns null unless the query has exactly one parameter. That parameter's name, not its
        // value, is treated as Base64 data.
        String result = null;
        // base64 encoded is just one parameter present
        if (request.getParameterMap().size() == 1) {
            final String base64EncodedParam = 
                request.getParameterNames().iterator().next();
            String parameter = null;
            if (base64EncodedParam != null) {
                // '+' is part of the Base64 alphabet but stands for a space in URL-encoded text,
                // so spaces are turned back into '+'.
                parameter = base64EncodedParam.replaceAll(
                    Matcher.quoteReplacement(" "), 
                    Matcher.quoteReplacement("+"));
                // Pads to a multiple of four characters, e.g. a 10-character name gets "==" to
                // reach 12.
                while (parameter.length() % 4 != 0) {
                    parameter += '=';
                }
                try {
                    final BASE64Decoder decoder = new BASE64Decoder();
                    final byte[] encoded = decoder.decodeBuffer(parameter);
                    // Byte 4 holds the id length n, and the id occupies the n bytes from offset 5;
                    // e.g. n = 3 with bytes 0A FF 10 gives "0AFF10". A negative length (stored
                    // value of 128 or more) or one beyond the decoded data throws, and the catch
                    // leaves result null.
                    final byte activeSyncIdLength = encoded[BASE64_POSITION_DEVICEID_LENGTH];
                    final byte[] retval = new byte[activeSyncIdLength];
                    System.arraycopy(encoded, BASE64_POSITION_DEVICEID, retval, 0, activeSyncIdLength);
                    result = getHexString(retval);
                } catch (final Throwable easProxyError) {
                    logger.error(String.format(
                        "could not get hexadecimal deviceid from base64 encoded request parameter: '%s'"
                        , parameter), easProxyError);
                }
            }
        }
        return result;
    }
    
    private String getHexString(final byte[]b) {
        // Produces two hex digits per byte, high nibble first. Masking with 0xf0 before the shift
        // strips sign extension: (byte) -1 gives 0xF0 >> 4 = 15 and 0x0F = 15, so "FF".
        if (b == null) {
            return null;
        }
        final StringBuilder stringBuilder = new StringBuilder(2 * b.length);
        for (final byte byteValue : b) {
            stringBuilder
                .append(HEX_ALPHABET[(byteValue & 0xf0) >> 4])
                .append(HEX_ALPHABET[byteValue & 0x0f]);
        }
        return stringBuilder.toString();
    }

    private String extractDeviceIdAsString(final ExtendedHttpRequest request) {
        // With zero or several query parameters, the id is looked up by name, DeviceId before
        // deviceId. With exactly one, its name is decoded as Base64 using the same layout as in
        // extractDeviceIdAsHex, but returned as characters.
        String result = null;
        /* see if we have deviceId as a parameter.
         * if not check if the parameter is base64 encoded */
        if (request.getParameterMap().size() != 1) {
            result = request.getParameter(REQUEST_PARAM_DEVICEID);
            if (result == null) {
                result = request.getParameter(REQUEST_PARAM_DEVICEID_2);
            }
        } else {
            final String base64EncodedParam = 
                request.getParameterNames().iterator().next();
            String parameter = null;
            if (base64EncodedParam != null) {
                parameter = base64EncodedParam.replaceAll(
                    Matcher.quoteReplacement(" "), 
                    Matcher.quoteReplacement("+"));
                while (parameter.length() % 4 != 0) {
                    parameter += '=';
                }
                try {
                    final BASE64Decoder decoder = new BASE64Decoder();
                    final String decodedParameter = new String(
                        decoder.decodeBuffer(parameter));
                    // The char at index 4 is used as the number n, and the id is the n chars
                    // starting at index 5. Decoding uses the platform default charset, and any
                    // out-of-range value throws into the catch, leaving result null.
                    result = decodedParameter.substring(
                        BASE64_POSITION_DEVICEID
                        , BASE64_POSITION_DEVICEID + 
                          decodedParameter.charAt(BASE64_POSITION_DEVICEID_LENGTH));
                } catch (final Throwable easProxyError) {
                    logger.error(String.format(
                        "could not get device id from base64 encoded request parameter: '%s'"
                        , parameter), easProxyError);
                }
            }
        }
        return result;
    }
    
    private Properties decodeUrlEncodedFormContent(final String urlEncoded) {
    	// Splits on '&', then each pair on '='; only the text between the first and second '='
    	// becomes the value. For example, "DeviceId=ab%2Bc&flag" gives DeviceId=ab+c and flag="".
    	// Duplicate keys keep the last value, and an empty body yields one entry with an empty
    	// key.
    	final Properties properties = new Properties();
    	try {
        	final String[] parameters = urlEncoded.split("\\&");
        	for (int i = 0; i < parameters.length; i++) {
        		final String[] keyValuePairs = parameters[i].split("=");
        		// a key without a value is stored with an empty value
        		properties.put(
        			URLDecoder.decode(keyValuePairs[0], "UTF-8")
        			, keyValuePairs.length > 1 ? URLDecoder.decode(keyValuePairs[1], "UTF-8") : "");
        	}
    	} catch (final UnsupportedEncodingException e) {
    		// An encoding failure stops decoding and returns the pairs collected so far.
    		logger.warn("could not decode x-www-form-urlencoded content");
    	}
    	return properties;
    }

    /**
     * @param deviceId
     *  The deviceId.
     * @param easHttpRequest
     *  The request.
     * @return
     *  The traffic permission of the user/deviceId
     */
    private TrafficPermission getTrafficPermission(final String deviceId, final ExtendedHttpRequest easHttpRequest) {
        // A missing id is let through only when traveler support is on and the URI path lacks the
        // ActiveSync server path; an unparsable URI is denied.
        if (deviceId == null && context.getConfiguration().isTravelerSupportEnabled()) {
            try {
                URI uri = new URI(easHttpRequest.getUri());
                if (!uri.getPath().contains("Microsoft-Server-ActiveSync")) {
                    logger.debug("no deviceId present in non EAS traffic, maybe Lotus Traveler traffic. returning TrafficAllowed");
                    return TrafficPermission.TrafficAllowed;
                }
            } catch (final URISyntaxException e) {
                return TrafficPermission.TrafficDenied;
            }
        }
        
        String userName = null;
        
        // allow an OPTIONS request that uses validate as device id; any other request is verified
        if (ACTIVESYNCID_VALIDATE.equals(deviceId) && HttpMethod.OPTIONS.equals(easHttpRequest.getMethod())) {
            // This shortcut returns before any access log entry is written.
            logger.debug("returning traffic allowed for active sync id '" + deviceId + "'");
            return TrafficPermission.TrafficAllowed;
        }
        
        /*
         * retrieve the needed data from the request for further processing
         */
        userName = extractUserNameFromRequest(easHttpRequest);
        
        /*
         * log request parameters if debug is enabled
         */
        String dtype = easHttpRequest.getParameter(REQUEST_PARAMETER_DEVICETYPE);
        // DeviceType, protocol version and user agent are read only for the debug line below.
        String asproto = easHttpRequest.headers().get(REQUEST_HEADER_ACTIVESYNC_PROTO_VERSION);
        String userAgent = easHttpRequest.headers().get(REQUEST_HEADER_USERAGENT);
        logger.debug("verify user '" + userName + "' with active sync id '" + deviceId + 
            "', deviceType is '" + dtype + "', user-agent is '" + userAgent + 
            "', protocol version is '" + asproto + "', request method is '" + 
            easHttpRequest.getMethod() + "'");
        
        // The decision comes from the context; this method only gathers the inputs and records the
        // outcome.
        final TrafficPermission trafficPermission = 
            context.getTrafficPermissionForActiveSyncId(deviceId, userName);
        // Denials carry a reason, while unexpected values carry an error message instead; an
        // allowed request carries neither.
        if (trafficPermission.equals(TrafficPermission.TrafficAllowed)) {
        	writeAccessLog(deviceId, userName, trafficPermission.name(), null, null);
        } else if (trafficPermission.equals(TrafficPermission.UnknownActiveSyncId)) {
            writeAccessLog(deviceId, userName, trafficPermission.name(), 
                "unknown active sync id", null);
        } else if (trafficPermission.equals(TrafficPermission.TrafficDenied)) {
        	writeAccessLog(deviceId, userName, trafficPermission.name(), 
        	    "eas traffic is forbidden", null);
        } else {
        	writeAccessLog(deviceId, userName, trafficPermission.name(), 
        	    null, "failed to verify active sync id");
        }
        return trafficPermission;
    }

    private String extractUserNameFromRequest(final ExtendedHttpRequest easHttpRequest) {
        // Uses the User query parameter when it is non-blank, otherwise the user part of a Basic
        // authorization header, and finally strips a backslash-separated domain prefix.
        String userName = null;
        
        // try to get username from User parameter
        logger.debug("try to get username from " + REQUEST_PARAMETER_USER 
        		+ " parameter");
        userName = easHttpRequest.getParameter(REQUEST_PARAMETER_USER);
        
        // try to get the username from the authorization header if no username is given
        if (userName == null ||
            userName.trim().length() == 0) {
            logger.debug("try to get username from authorization header");
            final String authorizationHeader = 
                easHttpRequest.headers().get(REQUEST_HEADER_AUTHORIZATION);
            if (authorizationHeader != null && 
                authorizationHeader.contains(BASIC_AUTHORIZATION)) {
                try {
                    // The first occurrence of "Basic" is removed and the rest trimmed, leaving the
                    // Base64 credentials; the contains check above is case-sensitive.
                    final String base64EncodedCredentials =
                        authorizationHeader
                        .replaceFirst(BASIC_AUTHORIZATION, "").trim();
                    final BASE64Decoder decoder = new BASE64Decoder();
                    final String credentials = new String(
                        decoder.decodeBuffer(base64EncodedCredentials));
                    // For example, "user:pw" splits to [user, pw] and "user" is kept, ":pw" gives
                    // an empty user name, and further colons in the password do not change the
                    // first element.
                    if (credentials.contains(USERNAME_PASSWORD_SEPERATOR)) {
                        final String[] seperatedUserPass = 
                            credentials.split(USERNAME_PASSWORD_SEPERATOR);
                        if (seperatedUserPass != null && 
                            seperatedUserPass.length >= 1) {
                            userName = seperatedUserPass[0];
                        } else {
                            throw new Exception(
                                "failed to seperate username and password");
                        }
                    } else {
                        throw new IllegalArgumentException(
                            "authorization header does not contain " +
                        	"username and password seperator");
                    }
                } catch (final Throwable e) {
                    // Any failure, including bad Base64, is only logged and leaves userName as it
                    // was: null or the blank User parameter.
                    logger.error("failed to extract username from authorization header", e);
                }
            } else {
                logger.error("could not retrieve username from authorization header");
            }
        }
        
        if (userName != null &&
            userName.contains("\\")) {
            final String[] splittedUsernameAndDomain = 
                userName.split("\\\\");
            if (splittedUsernameAndDomain != null &&
                splittedUsernameAndDomain.length == 2) {
                userName = splittedUsernameAndDomain[1];
            } else {
                logger.error("failed to remove domain from username");
                userName = null;
            }
        }
        return userName;
    }

    /**
     * @param deviceId
     * @param userName
     * @param trafficPermission
     */
    private void writeAccessLog(final String deviceId, final String userName,
    		final String trafficPermission, final String denialReason, final String errorMessage) {
        // The timestamp is Date.toString() in the default time zone; a false result from
        // updateNode is only logged.
        final AccessNode accessNode = 
            new AccessNode(deviceId, userName, new Date().toString(), 
                trafficPermission, denialReason, errorMessage);
        
        if (!context.getAccessLog().updateNode(accessNode)) {
            logger.warn("could not update access log; node: " + accessNode);
        }
    }

    @Override
    public void channelInterestChanged(final ChannelHandlerContext context, 
        final ChannelStateEvent event)  
        throws Exception {
        
        // Counterpart to OutboundHandler.messageReceived pausing the destination side: once the
        // client channel can take data again, reading from the destination resumes.
        synchronized (trafficLock) {
            if (event.getChannel().isWritable()) {
                outboundChannel.setReadable(true);
            }
        }
    }

    @Override
    public void channelOpen(final ChannelHandlerContext context, 
        final ChannelStateEvent event) throws Exception {

        // Every client channel is registered with the context here and removed again in
        // channelClosed or exceptionCaught.
        this.context.addInboundChannel(event.getChannel());
    }

    @Override
    public void channelClosed(ChannelHandlerContext context, ChannelStateEvent event)
    	throws Exception {

        this.context.removeInboundChannel(event.getChannel());
        // if the inbound connection closed, also close the outbound connection
        if (outboundChannel != null) {
            closeOnFlush(outboundChannel);
        }
    }

    @Override
    public void exceptionCaught(
        final ChannelHandlerContext context, 
        final ExceptionEvent event) 
        throws Exception {
        
        // The channel is deregistered first. Closing it below also fires channelClosed, which
        // removes it again and closes the outbound side.
        this.context.removeInboundChannel(event.getChannel());
        
        final Throwable cause = event.getCause();
        final Channel channel = event.getChannel();
        // A closed-channel error is logged without a stack trace, and other I/O errors with one.
        if (cause instanceof ClosedChannelException) {
            logger.warn(
                "ClosedChannelException occured on inbound channel: "
                + cause.getMessage());
        } else if (cause instanceof IOException) {
            logger.warn(
                "IOException occured on inbound channel: "
                + cause.getMessage(), cause);
        } else {
            logger.warn("Exception occured on inbound channel", cause);
        }
        closeOnFlush(channel);
    }

    /**
     * Closes the channel on flushing the empty buffer. If the channel is not
     * connected, it will do nothing
     */
    static void closeOnFlush(final Channel ch) {
    	
        // The empty write queues behind any pending writes, so the close runs only after earlier
        // data has been flushed.
        if (ch.isConnected()) {
            ch.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }
    
    /**
     *  handles outgoing EAS connections from the proxy to the server
     *
     */
    private class OutboundHandler 
        extends SimpleChannelUpstreamHandler {
        
        private final Log logger;
        
        /**
         * The client channel that this handler writes destination data to, fixed for the handler's
         * lifetime.
         */
        private final Channel inboundChannel;
        
        OutboundHandler(final Channel inboundChannel) {
            super();
            this.inboundChannel = inboundChannel;
            logger = LogUtil.createLogger(
                InboundHandler.this.context, this.getClass());
        }

        @Override
        public void messageReceived(
            final ChannelHandlerContext context, 
            final MessageEvent event) 
            throws Exception {
            
            // The outbound pipeline has no decoder, so the destination's reply arrives as raw
            // bytes and is passed to the client unchanged.
            final ChannelBuffer msg = (ChannelBuffer) event.getMessage();

            synchronized (trafficLock) {
                inboundChannel.write(msg);
                // If inboundChannel is saturated, stop reading from the outbound channel.
                if (!inboundChannel.isWritable()) {
                    event.getChannel().setReadable(false);
                }
            }
        }
        
        @Override
        public void channelInterestChanged(final ChannelHandlerContext context, 
            final ChannelStateEvent event)
            throws Exception {
            
            synchronized (trafficLock) {
                // Lifts the client-side pause set in InboundHandler.messageReceived once the
                // destination accepts writes again.
                if (event.getChannel().isWritable()) {
                    inboundChannel.setReadable(true);
                }
            }
        }

        @Override
        public void channelOpen(final ChannelHandlerContext context, 
            final ChannelStateEvent event) 
            throws Exception {
            
            // Registered as soon as the channel opens, before the connect has completed.
            InboundHandler.this.context.addOutboundChannel(event.getChannel());
        }

        @Override
        public void channelClosed(final ChannelHandlerContext context, 
            final ChannelStateEvent event) 
            throws Exception {
            
            InboundHandler.this.context.removeOutboundChannel(event.getChannel());
            // When the destination closes, the client connection is closed too, after its pending
            // data is flushed.
            closeOnFlush(inboundChannel);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext context, ExceptionEvent event) 
            throws Exception {
            
            InboundHandler.this.context.removeOutboundChannel(event.getChannel());
            
            final Throwable cause = event.getCause();
            final Channel channel = event.getChannel();
            // Unlike the inbound side, I/O errors here are logged without a stack trace.
            if (cause instanceof ClosedChannelException) {
                logger.warn("ClosedChannelException occured on outbound channel: "
                    + cause.getMessage());
            } else if (cause instanceof IOException) {
                logger.warn("IOException occured on outbound channel: "
                    + cause.getMessage());
            } else {
                logger.warn("Exception occured on outbound channel", cause);
            }
            closeOnFlush(channel);
        }
    }
}
