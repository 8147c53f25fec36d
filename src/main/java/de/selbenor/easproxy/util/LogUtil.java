/*
 * Builds commons-logging loggers whose names extend the class name with the instance's id and
 * name, so one class logs separately per proxy instance.
 */
package de.selbenor.easproxy.util;

import com.dalvavio.mobilecontrol.reap.migrator.newconfig.instance.InstanceConfiguration;

import de.selbenor.easproxy.EASProxyInstanceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates loggers whose name carries the instance, e.g. "de.selbenor.easproxy.InboundHandler.1_main",
 * so each instance's lines can be told apart and configured below the class's logger.
 */
public final class LogUtil {

	private LogUtil() {
	}

	public static Log createLogger(InstanceConfiguration configuration, Class<?> clazz) {
		// The name is the class name, a dot, the instance id, an underscore and the instance name.
		return LogFactory.getLog(String.format("%s.%d_%s", clazz.getName(),
				configuration.getInstanceDefinition().getInstanceId(),
				configuration.getInstanceDefinition().getInstanceName()));
	}

	/**
	 * Convenience overload that takes the configuration from the instance context.
	 */
	public static Log createLogger(EASProxyInstanceContext context, Class<?> clazz) {
		return createLogger(context.getConfiguration(), clazz);
	}
}
