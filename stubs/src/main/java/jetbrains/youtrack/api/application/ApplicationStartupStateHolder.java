// Stand-in for the host's start-up state: whether this start created the database (set by the launcher).
package jetbrains.youtrack.api.application;

public class ApplicationStartupStateHolder {
    private volatile boolean applicationFirstRun = !Boolean.getBoolean("jetbrains.youtrack.notFirstRun");

    public boolean isApplicationFirstRun() { return applicationFirstRun; }

    public void setApplicationFirstRun(boolean firstRun) { applicationFirstRun = firstRun; }
}
