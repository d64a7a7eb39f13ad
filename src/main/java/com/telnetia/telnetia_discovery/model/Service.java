/*
 * Describes one discovered service by name, type, host and port; the type text is mapped to a
 * ServiceType, and the service counts as resolved only once it has both a host and a non-zero
 * port.
 */
package com.telnetia.telnetia_discovery.model;

import java.net.InetAddress;

public class Service {
    private String name;
    private ServiceType type;
    private InetAddress host;
    private int port;

    public Service(String name, String type) {
        this.name = name;
        setType(type);
        this.host = null;
        this.port = 0;
    }

    public Service(String name, String type, InetAddress host, int port) {
        this.name = name;
        setType(type);
        this.host = host;
        this.port = port;
    }

    /**
     * Port 0 counts as unresolved even with a host set.
     */
    public boolean isResolved() {
        return ((host != null) && (port != 0));
    }

    /**
     * Matches only when both texts exactly equal the stored name and the type's toString; a null
     * name or type argument throws.
     */
    public boolean isMatch(String name, String type) {
        return ((name.contentEquals(this.name)) &&
                (type.contentEquals(this.type.toString())));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ServiceType getType() {
        return type;
    }

    public void setType(ServiceType type) {
        this.type = type;
    }

    /**
     * Matching is exact and case-sensitive; any text other than the four known type texts becomes
     * NONE, and a null type throws.
     */
    public void setType(String type) {
        if (type.contentEquals(ServiceType.HTTP.toString()))
            this.type = ServiceType.HTTP;
        else if (type.contentEquals(ServiceType.TCP.toString()))
            this.type = ServiceType.TCP;
        else if (type.contentEquals(ServiceType.UDP.toString()))
            this.type = ServiceType.UDP;
        else if (type.contentEquals(ServiceType.REMTERM.toString()))
            this.type = ServiceType.REMTERM;
        else
            this.type = ServiceType.NONE;
    }

    public InetAddress getHost() {
        return host;
    }


    public void setHost(InetAddress host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
