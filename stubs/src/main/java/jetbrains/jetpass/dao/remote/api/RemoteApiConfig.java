// Stand-in for the Hub client library's remote API settings: event poll interval and an optional scheduler to poll on.
package jetbrains.jetpass.dao.remote.api;

import java.util.concurrent.ScheduledExecutorService;

public class RemoteApiConfig {
    private final long syncInterval;
    private final ScheduledExecutorService scheduler;

    public RemoteApiConfig(long syncInterval, ScheduledExecutorService scheduler) {
        this.syncInterval = syncInterval;
        this.scheduler = scheduler;
    }

    public long getSyncInterval() { return syncInterval; }

    public ScheduledExecutorService getScheduler() { return scheduler; }
}
