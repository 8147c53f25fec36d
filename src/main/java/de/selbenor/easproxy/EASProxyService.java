/*
 * Runs a proxy service that either acts as a one-shot command-line tool for keystore password work
 * or starts the proxy instances listed in an XML configuration file. `main` hands multi-argument
 * invocations to the tool handler, which exits the JVM when it recognises a mode flag; otherwise
 * `start` reads the configuration, starts every instance through `startService` and parks the main
 * thread until `stopped` becomes true. `stopService` is reached either from `stop` or from the JVM
 * shutdown hook, and it wakes the parked thread by notifying on the shared `serviceInstance`
 * monitor.
 */
package de.selbenor.easproxy;

import de.selbenor.easproxy.accesslog.AccessLogException;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewEASProxyServiceConfiguration;
import com.dalvavio.mobilecontrol.reap.migrator.newconfig.service.NewInstanceDefinition;
import de.selbenor.easproxy.util.ConfigEncrypter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.bouncycastle.openssl.EncryptionException;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class EASProxyService {
    protected static final Log logger = LogFactory.getLog(EASProxyService.class.getSimpleName());
    private static final String ARGUMENT_GENERATE_KEYSTRORE_PWD = "-generateKeystorePwd";
    private static final String ARGUMENT_ENCRYPT_SSL_PWD = "-encryptSSLPwd";
    private static final String ARGUMENT_INITIAL_SEED = "-initialSeed";
    private static final String ARGUMENT_REAP_URL = "-reapurl";
    private static final String ARGUMENT_SSL_PWD = "-sslPwd";
    /**
     * Holds only the instances whose startup succeeded, so it can be shorter than the configured
     * instance list.
     */
    private NewEASProxyServiceConfiguration serviceConfiguration;
    private List<EASProxyInstance> proxyInstanceList;
    private static EASProxyService serviceInstance;
    private static ShutdownHook shutdownHook;
    /**
     * Guards the wait loop in `start`; it is set true when there are no instances to run or after
     * `stopService` finishes.
     */
    private static boolean stopped;

    public EASProxyService(NewEASProxyServiceConfiguration serviceConfiguration) {
        this.serviceConfiguration = serviceConfiguration;
        this.proxyInstanceList = new ArrayList<EASProxyInstance>();
    }

    public static void main(String[] args) {
        // Tool modes need at least a flag and a value, so a single argument always goes straight
        // to `start` as the configuration path.
        if (args != null && args.length > 1) {
            handleCmdLineArguments(args);
        }
        start(args);
    }

    private static void handleCmdLineArguments(String[] args) {
        // Arguments are joined with spaces and split again, so an argument that itself contains a
        // space becomes several tokens.
        StringBuilder builder = new StringBuilder();
        for (String arg : args) {
            builder.append(arg + " ");
        }
        Scanner scanner = new Scanner(builder.toString()).useDelimiter(" ");
        // The mode flag is recognised only as the first token; any other first token leaves this
        // method without effect and startup continues.
        if (scanner.hasNext(ARGUMENT_GENERATE_KEYSTRORE_PWD)) {
            scanner.next();
            String reapUrl = null;
            Long initialSeed = null;
            while (scanner.hasNext()) {
                if (scanner.hasNext(ARGUMENT_INITIAL_SEED)) {
                    scanner.next();
                    // A non-numeric value after the seed flag is not consumed here; the next
                    // iteration skips it through the else branch, leaving the seed unset. Repeated
                    // flags overwrite earlier values.
                    if (scanner.hasNextLong()) {
                        initialSeed = scanner.nextLong();
                    }
                } else if (scanner.hasNext(ARGUMENT_REAP_URL)) {
                    scanner.next();
                    if (scanner.hasNext()) {
                        reapUrl = scanner.next();
                    }
                } else {
                    scanner.next();
                }
            }
            if (reapUrl == null || reapUrl.isEmpty()) {
                System.err.println("invalid arguments, reap url missing");
                System.exit(-1);
            }
            if (initialSeed == null) {
                System.err.println("invalid arguments, initial seed missing");
                System.exit(-1);
            }
            System.out.print(ConfigEncrypter.generateKeystorePassword(reapUrl, initialSeed));
            System.exit(0);

        } else if (scanner.hasNext(ARGUMENT_ENCRYPT_SSL_PWD)) {
            scanner.next();
            String sslPwd = null;
            Long initialSeed = null;
            while (scanner.hasNext()) {
                if (scanner.hasNext(ARGUMENT_INITIAL_SEED)) {
                    scanner.next();
                    if (scanner.hasNextLong()) {
                        initialSeed = scanner.nextLong();
                    }
                } else if (scanner.hasNext(ARGUMENT_SSL_PWD)) {
                    scanner.next();
                    if (scanner.hasNext()) {
                        sslPwd = scanner.next();
                    }
                } else {
                    scanner.next();
                }
            }
            if (sslPwd == null || sslPwd.isEmpty()) {
                System.err.println("invalid arguments, ssl password missing");
                System.exit(-1);
            }
            if (initialSeed == null) {
                System.err.println("invalid arguments, initial seed missing");
                System.exit(-1);
            }
            try {
                System.out.print(ConfigEncrypter.encryptKeystorePwd(sslPwd, initialSeed));
            } catch (EncryptionException e) {
                e.printStackTrace();
                System.exit(-1);
            }
            System.exit(0);
        }
    }

    public static void start(String[] args) {
        initLogger();
        logger.info("EAS Proxy - Version v" + Version.getFullVersion());
        File file = new File("easproxy.conf.xml");
        // With no argument, `easproxy.conf.xml` is resolved against the working directory.
        if (args.length >= 1) {
            file = new File(args[0]);
        }
        logger.info("reading configuration file " + file.getAbsolutePath());
        NewEASProxyServiceConfiguration serviceConfiguration = null;
        Serializer serializer = new Persister();
        try {
            // Simple XML deserialises the whole file; any parse or I/O failure ends the process
            // with -1 before an instance is created.
            serviceConfiguration = serializer.read(NewEASProxyServiceConfiguration.class, file);
        } catch (Exception e) {
            logger.error("could not read configuration file: " + e.getMessage(), e);
            System.exit(-1);
        }
        logger.info(serviceConfiguration.getServiceConfiguration());
        serviceInstance = new EASProxyService(serviceConfiguration);
        // The hook is registered before instances start, so a JVM exit during or after startup
        // still shuts the instances down and commits their access logs.
        shutdownHook = new ShutdownHook(serviceInstance);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        serviceInstance.startService();
        stopped = false;

        // If no instance started, exiting here runs the hook's `stopService` over an empty list.
        if (serviceInstance.proxyInstanceList.isEmpty()) {
            stopped = true;
            System.exit(-1);
        }
        while (!stopped) {
        	synchronized (serviceInstance) {
        		try {
        			// `wait` releases the monitor so `stop` and `stopService` can enter it; the
        			// 60-second timeout makes the loop re-check `stopped` even without a notify.
        			serviceInstance.wait(60*1000);
				} catch (InterruptedException e) {}
        	}
        }
    }

    public static void stop(String[] args) {
        logger.info("ordinary stop requested");
        logger.debug("removing shutdown hook");
        // Removing the hook keeps `stopService` from running a second time when the JVM later
        // exits.
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
        synchronized (serviceInstance) {
        	serviceInstance.stopService();
		}
		logger.info("service stopped");
    }

    private void startService() {
        logger.info("starting EAS proxy service...");
        List<NewInstanceDefinition> instanceDefinitions = serviceConfiguration.getInstanceList();
        // Each definition is started independently; an exception skips only that instance and is
        // logged.
        for (NewInstanceDefinition instanceDefinition : instanceDefinitions) {
            try {
                logger.info("reading configuration for configured instance " + instanceDefinition);
                InstanceConfiguration instanceConfiguration = new InstanceConfiguration(instanceDefinition, this.serviceConfiguration.getServiceConfiguration());
                EASProxyInstance proxyInstance = new EASProxyInstance(instanceConfiguration, this.serviceConfiguration.getServiceConfiguration());
                proxyInstance.startupInstance();

                this.proxyInstanceList.add(proxyInstance);
            }
            catch (Exception e) {
                logger.error(String.format("could not start proxy instance %s: %s", instanceDefinition, e.getMessage()), e);
            }
        }
        // Example: three definitions with one failure leave two instances in the list and trigger
        // this warning.
        if (proxyInstanceList.size() < instanceDefinitions.size()) {
            logger.warn("some of the configured instances could not be started!");
        }
    }

    private void stopService() {
        logger.info("stopping service...");
        List<ChannelGroupFuture> futureList = new ArrayList<ChannelGroupFuture>();
        for (EASProxyInstance proxyInstance : proxyInstanceList) {
            // Shutdown is started for every instance before any future is awaited, so the channel
            // groups close in parallel.
            futureList.add(proxyInstance.shutdownInstance());
            try {
				// A failed access-log commit is only logged and does not stop the remaining
				// instances from shutting down.
				proxyInstance.getAccessLog().commit();
			} catch (AccessLogException e) {
				logger.warn("could not save access log", e);
			}
        }
        logger.debug("ensuring all channels are closed...");
        for (ChannelGroupFuture future : futureList) {
            // Blocks until each channel group has closed, ignoring interrupts, so the service is
            // reported as stopped only after all connections are closed.
            future.awaitUninterruptibly();
        }
        logger.debug("channels closed.");
        synchronized (serviceInstance) {
        	// The monitor is reentrant, so this nested block still succeeds when `stop` already
        	// holds it.
        	stopped = true;
			serviceInstance.notify();
		}
    }

    private static void initLogger() {
        final String log4jxml = "log4j.xml";
        if (new File(log4jxml).exists()) {
            // The file is watched, so edits to `log4j.xml` are reloaded while the service runs;
            // without the file, log4j falls back to basic console output.
            DOMConfigurator.configureAndWatch(log4jxml);
        } else {
            BasicConfigurator.configure();
        }
    }

    private static class ShutdownHook extends Thread {
        private EASProxyService service;
        public ShutdownHook(EASProxyService service) {
            this.service = service;
        }

        @Override
        public void run() {
        	logger.debug("ShutdownHook called.");
            // Runs on JVM termination, including `System.exit` and signals, but only while the
            // hook is still registered.
            service.stopService();
        }
    }
}
