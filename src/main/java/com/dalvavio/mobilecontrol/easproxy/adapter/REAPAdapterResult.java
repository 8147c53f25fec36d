/*
 * Maps the servlet's reapResult XML onto two id sets and a string-to-string settings map using
 * Simple XML annotations. Every element is optional, and the fields start as empty collections, so
 * a missing element leaves an empty set or map instead of null.
 */
package com.dalvavio.mobilecontrol.easproxy.adapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * Answer of the REAP servlet: the allowed and denied ActiveSync ids and the cache settings
 * (maxCacheListTime, refreshListInterval, resolveCacheTime, maxResolveCacheTime in seconds,
 * resolverEnabled).
 */
@Root(name = "reapResult")
public class REAPAdapterResult {

    /**
     * Each id is an "id" child of the "allowedIds" element.
     */
    @ElementList(name = "allowedIds", entry = "id", required = false)
    private HashSet<String> allowedIds = new HashSet<String>();

    @ElementList(name = "deniedIds", entry = "id", required = false)
    private HashSet<String> deniedIds = new HashSet<String>();

    /**
     * Each setting is an "entry" element whose key is held in a "key" attribute; values stay
     * strings for callers to convert.
     */
    @ElementMap(name = "config", entry = "entry", key = "key", attribute = true, required = false)
    private HashMap<String, String> config = new HashMap<String, String>();

    /**
     * Returns the internal sets and map themselves, so changes made by a caller change this
     * result.
     */
    public Set<String> getAllowedIds() {
        return allowedIds;
    }

    public Set<String> getDeniedIds() {
        return deniedIds;
    }

    public Map<String, String> getConfig() {
        return config;
    }
}
