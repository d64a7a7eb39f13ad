/*
 * Holds a lost service with a countdown of timer ticks, and the entry counts as expired once the
 * count is zero.
 */
package com.telnetia.telnetia_discovery.model;

public class CooldownService {
    private Service service;
    private int  cooldown;  // Number of intervals left before the cooldown is over.
    private boolean resolveRequested = false;

    public CooldownService(Service service, int cooldown) {
        this.service = service;
        this.cooldown = cooldown;
    }

    public boolean cooldown_expired() {
        return (cooldown == 0);
    }

    /**
     * It stops at zero, so extra ticks keep the entry expired; a negative start value is never
     * lowered and so never expires.
     */
    public void dec_lost_cooldown() {
        if (cooldown > 0)
            cooldown--;
    }

    public void requestResolve() {
        resolveRequested = true;
    }

    public boolean isResolveRequested() {
        return resolveRequested;
    }

    public Service getService() {
        return service;
    }
}
