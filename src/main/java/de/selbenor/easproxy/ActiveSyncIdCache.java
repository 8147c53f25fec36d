/*
 * Decides whether an ActiveSync id may pass, using allowed and denied id lists fetched from a
 * remote server through the adapter and held in one result. The constructor fetches the first
 * list. Each lookup fetches a new one once the refresh interval has passed, and fails once the
 * list is older than its maximum validity. An id in neither list may be resolved on the server one
 * id at a time, with a growing, capped wait between tries per id. Every timing value is read from
 * the config map of the latest result.
 */
package de.selbenor.easproxy;

import com.dalvavio.mobilecontrol.easproxy.adapter.REAPAdapter;
import com.dalvavio.mobilecontrol.easproxy.adapter.REAPAdapterException;
import com.dalvavio.mobilecontrol.easproxy.adapter.REAPAdapterResult;
import com.dalvavio.mobilecontrol.easproxy.adapter.REAPUnauthorizedException;

import com.dalvavio.mobilecontrol.reap.migrator.newconfig.instance.InstanceConfiguration;
import de.selbenor.easproxy.util.ConfigEncrypter;
import de.selbenor.easproxy.util.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;

public class ActiveSyncIdCache
{
    private final Log logger;

    /**
     * Keys read by reloadConfig from each result's config map; the numeric values count seconds,
     * and resolverEnabled is a boolean string.
     */
    private final static String REAP_CONFIG_KEY_MAX_CACHE_LIST_TIME = "maxCacheListTime";
    private final static String REAP_CONFIG_KEY_REFRESH_LIST_INTERVAL = "refreshListInterval";
    private final static String REAP_CONFIG_KEY_RESOLVE_CACHE_TIME = "resolveCacheTime";
    private final static String REAP_CONFIG_KEY_MAX_RESOLVE_CACHE_TIME = "maxResolveCacheTime";
    private final static String REAP_CONFIG_KEY_RESOLVE_ENABLED = "resolverEnabled";

    /**
     * Epoch milliseconds, set after each successful fetch or resolve: passing nextRefresh triggers
     * a new fetch, passing listValidUntil makes every lookup throw.
     */
    private long nextRefresh = 0;
    private long listValidUntil = 0;

    /**
     * Milliseconds, copied from the latest result's config by reloadConfig.
     */
    private long refreshListInterval = 0;
    private long maxListCacheTime = 0;
    private long maxResovleCacheTime = 0;
    private long resolveCacheTime = 0;
    private boolean resolveEnabled = false;

    private REAPAdapter adapter;
    /**
     * Latest lists and config; each fetch and each successful resolve replaces the whole result
     * instead of merging into it.
     */
    private REAPAdapterResult result;

    /**
     * Backoff per id found in neither list; a fetch drops the entries of ids it now lists.
     */
    private Map<String, UnknownActiveSyncIdIntervalContainer> unknownActiveSyncIds;

    private InstanceConfiguration config;

    private Lock lock = new ReentrantLock();

    public ActiveSyncIdCache(final EASProxyInstanceContext context) throws ActiveSyncIdCacheException
    {
        this.logger = LogUtil.createLogger(context, getClass());

        config = context.getConfiguration();

        unknownActiveSyncIds = new HashMap<String, UnknownActiveSyncIdIntervalContainer>();

        InputStream adminKeystoreStream = null;

        try
        {
            // Keystore read from the configured certificate path and handed to the adapter
            // together with its derived password.
            adminKeystoreStream = new FileInputStream(config.getRemoteEasServletCertPath());

            final char[] adminKeystorePwd =
                    ConfigEncrypter.generateKeystorePassword(config.getRemoteEasServletUrl(),
                            config.getInitialKeystorePwdSeed());

            adapter = new REAPAdapter(config.getRemoteEasServletUrl(), adminKeystoreStream, adminKeystorePwd,
                    context.getSslContextFactory().createClientContext());

            // The derived password is overwritten once the adapter has it, so it stays in memory
            // only as long as it is needed; every adapter call below repeats this.
            Arrays.fill(adminKeystorePwd, 'X');

            // The first fetch happens here, so a built cache always holds a result and its config;
            // any failure, including a bad keystore, aborts construction.
            refreshAdapterResult();

        } catch (final Exception e)
        {
            throw new ActiveSyncIdCacheException("could not request initial active sync id list", e);
        } finally
        {

            if (adminKeystoreStream != null)
            {
                try
                {
                    adminKeystoreStream.close();
                } catch (final IOException e)
                {
                    logger.warn("could not close input stream", e);
                }
            }
        }
    }

    public TrafficPermission getTrafficPermissionForActiveSyncId(final String activeSyncId, final String userName)
            throws ActiveSyncIdCacheException
    {
        logger.debug("getTrafficPermissionForActiveSyncId()");

        // The unlocked check keeps the common path free of the lock; the second check under the
        // lock stops threads that queued meanwhile from fetching again.
        if (nextRefresh <= System.currentTimeMillis())
        {
            try
            {
                lock.lock();

                if (nextRefresh <= System.currentTimeMillis())
                {
                    logger.info("cache needs to be refreshed");

                    refreshAdapterResult();
                }
            } catch (final REAPUnauthorizedException rue)
            {
                throw new ActiveSyncIdCacheException(
                        "could not refresh active sync id list, remote eas proxy is unauthorized", rue);
            } catch (final REAPAdapterException e)
            {
                // After a failed fetch the old list stays in use and nextRefresh is not advanced,
                // so every later call retries until listValidUntil passes.
                logger.error("could not refresh active sync id list", e);
                logger.warn("result cache will exipere at " + new Date(listValidUntil));
            } finally
            {
                lock.unlock();
            }
        }

        // With maxCacheListTime "3600", a list fetched at time t serves lookups only until t +
        // 3600000 ms, even if every fetch since then failed.
        if (listValidUntil <= System.currentTimeMillis())
        {
            throw new ActiveSyncIdCacheException("the cache list is expired");
        }

        if (result.getAllowedIds().contains(activeSyncId))
        {
            return TrafficPermission.TrafficAllowed;
        }

        if (result.getDeniedIds().contains(activeSyncId))
        {
            return TrafficPermission.TrafficDenied;
        }

        // The backoff map is read and written only under the lock, so two threads never resolve
        // the same id at once.
        lock.lock();
        try
        {
            // Checked again under the lock, since a resolve of another thread may have classified
            // the id meanwhile.
            if (result.getAllowedIds().contains(activeSyncId))
            {
                return TrafficPermission.TrafficAllowed;
            }

            if (result.getDeniedIds().contains(activeSyncId))
            {
                return TrafficPermission.TrafficDenied;
            }

            UnknownActiveSyncIdIntervalContainer intervalContainer = unknownActiveSyncIds.get(activeSyncId);

            // A resolve runs only if the resolver is enabled and the id has no backoff entry or
            // its wait has ended; otherwise the id stays unknown and the server is not asked.
            if (resolveEnabled
                    && (intervalContainer == null || intervalContainer.getNextTry() <= System.currentTimeMillis()))
            {
                try
                {
                    // The entry is removed first; the local container keeps the backoff so far and
                    // is put back if the id is still unknown.
                    unknownActiveSyncIds.remove(activeSyncId);

                    logger.info("try to resolve active sync id \"" + activeSyncId + "\" with username '" + userName + "'");

                    final char[] adminKeystorePwd =
                            ConfigEncrypter.generateKeystorePassword(config.getRemoteEasServletUrl(),
                                    config.getInitialKeystorePwdSeed());

                    // A resolve returns a whole new result, config included, so it also counts as
                    // a fetch and resets both deadlines below.
                    result =
                            adapter.resolveActiveSyncId(activeSyncId, userName, adminKeystorePwd,
                                    config.isTravelerSupportEnabled());

                    Arrays.fill(adminKeystorePwd, 'X');

                    reloadConfig();

                    nextRefresh = System.currentTimeMillis() + refreshListInterval;

                    listValidUntil = System.currentTimeMillis() + maxListCacheTime;

                    logger.info("active sync id list refreshed, next refresh at " + new Date(nextRefresh)
                            + ", max valid until " + new Date(listValidUntil));

                } catch (final REAPUnauthorizedException rue)
                {
                    throw new ActiveSyncIdCacheException(
                            "could not resolve active sync id list, remote eas proxy is unauthorized", rue);
                } catch (final REAPAdapterException e)
                {
                    // After a failed resolve the previous result stays, and the id is treated as
                    // unresolved, so its wait still grows.
                    logger.error("could not resolve active sync id \"" + activeSyncId + "\"", e);
                    logger.warn("result cache will exipere at " + new Date(listValidUntil));
                }

                if (result.getAllowedIds().contains(activeSyncId))
                {
                    return TrafficPermission.TrafficAllowed;
                }

                if (result.getDeniedIds().contains(activeSyncId))
                {
                    return TrafficPermission.TrafficDenied;
                }

                if (intervalContainer == null)
                {
                    intervalContainer = new UnknownActiveSyncIdIntervalContainer();
                }

                // The wait grows by resolveCacheTime per failed try, capped at
                // maxResolveCacheTime. With 60 s and 300 s the waits are 60, 120, 180, 240, 300 s,
                // then 300 s for each further failure.
                long cacheTime = this.resolveCacheTime + intervalContainer.getLastCacheTime();

                if (cacheTime > this.maxResovleCacheTime)
                {
                    cacheTime = this.maxResovleCacheTime;
                }

                intervalContainer.setLastCacheTime(cacheTime);

                intervalContainer.setNextTry(System.currentTimeMillis() + intervalContainer.getLastCacheTime());

                unknownActiveSyncIds.put(activeSyncId, intervalContainer);

                logger.info("smc server could not resolve active sync id \"" + activeSyncId + "\", next resolve will be at "
                        + new Date(intervalContainer.getNextTry()));
            }
        } finally
        {
            lock.unlock();
        }

        // Reached when the id is unknown: the resolver is off, the wait is still running, or the
        // resolve did not list the id.
        return TrafficPermission.UnknownActiveSyncId;
    }

    private void refreshAdapterResult() throws REAPUnauthorizedException, REAPAdapterException
    {
        logger.debug("refreshAdapterResult()");

        final char[] adminKeystorePwd =
                ConfigEncrypter.generateKeystorePassword(config.getRemoteEasServletUrl(),
                        config.getInitialKeystorePwdSeed());

        result = adapter.listActiveSyncIds(adminKeystorePwd);

        Arrays.fill(adminKeystorePwd, 'X');

        logger.info("cache list successfully refreshed");

        // Ids now in either list lose their backoff, so if a later list drops them again they can
        // be resolved at once.
        if (!unknownActiveSyncIds.isEmpty())
        {
            unknownActiveSyncIds.keySet().removeAll(result.getAllowedIds());
            unknownActiveSyncIds.keySet().removeAll(result.getDeniedIds());
        }

        // The config is read from the new result before the deadlines are computed from it.
        reloadConfig();

        nextRefresh = System.currentTimeMillis() + refreshListInterval;

        listValidUntil = System.currentTimeMillis() + maxListCacheTime;

        logger.info("active sync id list refreshed, next refresh at " + new Date(nextRefresh) + ", max valid until "
                + new Date(listValidUntil));
    }

    private void reloadConfig()
    {
        logger.debug("reloadConfig()");

        // Seconds become milliseconds, e.g. "300" gives 300000. A missing or non-numeric value
        // throws NumberFormatException, which the constructor wraps and the lookup lets escape; a
        // missing resolverEnabled reads as false.
        refreshListInterval = Long.parseLong(result.getConfig().get(REAP_CONFIG_KEY_REFRESH_LIST_INTERVAL)) * 1000;
        logger.debug("setting refreshListInterval to " + refreshListInterval);

        maxResovleCacheTime =
                Long.parseLong(result.getConfig().get(REAP_CONFIG_KEY_MAX_RESOLVE_CACHE_TIME)) * 1000;
        logger.debug("setting maxResolveCacheTime to " + maxResovleCacheTime);

        resolveCacheTime = Long.parseLong(result.getConfig().get(REAP_CONFIG_KEY_RESOLVE_CACHE_TIME)) * 1000;
        logger.debug("setting resolveCacheTime to " + resolveCacheTime);

        resolveEnabled = Boolean.parseBoolean(result.getConfig().get(REAP_CONFIG_KEY_RESOLVE_ENABLED));
        logger.debug("setting resolverEnabled to " + resolveEnabled);

        maxListCacheTime = Long.parseLong(result.getConfig().get(REAP_CONFIG_KEY_MAX_CACHE_LIST_TIME)) * 1000;
        logger.debug("setting maxCacheListTime to " + maxListCacheTime);
    }

    /**
     * Backoff of one unresolved id: the earliest time of the next resolve, and the last wait in
     * ms, which the next failure extends.
     */
    private static class UnknownActiveSyncIdIntervalContainer
    {
        private long nextTry = 0;
        private long lastCacheTime = 0;

        public UnknownActiveSyncIdIntervalContainer()
        {

        }

        public long getNextTry()
        {
            return nextTry;
        }

        public void setNextTry(final long nextTry)
        {
            this.nextTry = nextTry;
        }

        public long getLastCacheTime()
        {
            return lastCacheTime;
        }

        public void setLastCacheTime(final long lastCacheTime)
        {
            this.lastCacheTime = lastCacheTime;
        }
    }
}
