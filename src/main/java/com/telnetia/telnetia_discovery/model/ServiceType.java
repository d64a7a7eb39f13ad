package com.telnetia.telnetia_discovery.model;

/**
 * The service types the app discovers; toString() gives the DNS-SD type without ".local.".
 */
public enum ServiceType {
    HTTP("_http._tcp"),
    TCP("_tcp._tcp"),
    UDP("_udp._udp"),
    REMTERM("_telnet._tcp"),
    /**
     * NONE has no DNS-SD type, so its toString() is an empty string.
     */
    NONE("");

    private final String dnsSdType;

    ServiceType(String dnsSdType) {
        this.dnsSdType = dnsSdType;
    }

    @Override
    public String toString() {
        return dnsSdType;
    }
}
