package com.telnetia.telnetia_discovery.model;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Ages lost services on one background thread and reports each whose cooldown runs out, keyed by
 * service name and type.
 */
public class CooldownServiceList {

    private CooldownListener listener;
    private ConcurrentHashMap<String, CooldownService> services;
    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture timerFuture;
    private int cooldownMs; // Cooldown timeout in milliseconds
    private Runnable expiryTask;

    public interface  CooldownServiceListCallbacks {
        void onCooldownExpired(Service svc);
    }

    public abstract static class CooldownListener implements CooldownServiceListCallbacks {
        @Override
        public abstract void onCooldownExpired(Service svc);
    };

    /**
     * cooldownMs is the delay per tick; a service with cooldown 100 at 100 ms expires after about
     * ten seconds.
     */
    public CooldownServiceList(CooldownListener listener, int cooldownMs) {
        this.listener = listener;
        this.cooldownMs = cooldownMs;
        this.services = new ConcurrentHashMap<String, CooldownService>();
        this.executor = new ScheduledThreadPoolExecutor(1);
        // Runs on the executor thread, so the listener is called off the thread that added the
        // service.
        expiryTask = new Runnable() {
            @Override
            public void run() {
                int i;
                // Snapshot of the services, so removals below don't shift the indices.
                Object[] snapshot = services.values().toArray();

                // Decrement the cooldown of each service.
                for (i = 0; i < snapshot.length; i++) {
                    CooldownService svc = (CooldownService)snapshot[i];
                    svc.dec_lost_cooldown();
                    // The listener is told before removal, so it still sees the service while the
                    // entry is present.
                    if (svc.cooldown_expired()) {
                        listener.onCooldownExpired(svc.getService());
                        remove(svc);
                    }
                }

                // The timer is one-shot; it only re-arms while entries remain, so an empty list
                // stops ticking. This tick's own future is not done yet, so it schedules directly.
                if (services.size() > 0) {
                    // Continue timer.
                    timerFuture = executor.schedule(this, cooldownMs, TimeUnit.MILLISECONDS);
                }
            }
        };
    }

    /**
     * A service already present keeps its existing cooldown; the new entry is dropped rather than
     * resetting the count.
     */
    public void add(CooldownService s) {
        if (get(s.getService()) == null)
            services.put(key(s.getService()), s);
    }

    public void remove(CooldownService s) {
        services.remove(key(s.getService()));
    }

    public void clear() {
        services.clear();
    }

    public CooldownService get(Service svc) {
        return services.get(key(svc));
    }

    private static String key(Service svc) {
        return svc.getName() + "|" + svc.getType();
    }

    /**
     * Only one pending tick at a time; calling this while a tick is scheduled does nothing.
     */
    public void startCooldownTimer() {
        if ((timerFuture == null) || (timerFuture.isDone())) {
            timerFuture = executor.schedule(expiryTask, cooldownMs, TimeUnit.MILLISECONDS);
        }
    }
}
