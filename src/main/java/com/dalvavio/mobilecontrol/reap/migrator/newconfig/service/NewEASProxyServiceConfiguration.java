/*
 * Root type for the configuration XML: an eas-proxy-service element holding the instance entries,
 * each mapped to NewInstanceDefinition, and one serviceConfiguration element that applies to all
 * of them.
 */
package com.dalvavio.mobilecontrol.reap.migrator.newconfig.service;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "eas-proxy-service")
public class NewEASProxyServiceConfiguration {

    @ElementList(entry = "instance")
    public ArrayList<NewInstanceDefinition> instanceList;

    @Element(name = "serviceConfiguration")
    public NewServiceConfiguration serviceConfiguration;

    public ArrayList<NewInstanceDefinition> getInstanceList() {
        return instanceList;
    }

    public NewServiceConfiguration getServiceConfiguration() {
        return serviceConfiguration;
    }

}
