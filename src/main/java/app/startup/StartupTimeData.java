/*
 * Immutable value that holds three millisecond readings behind the StartupTime getters, with
 * equality, hashing and text all built from the same three fields.
 */
package app.startup;

final class StartupTimeData extends StartupTime {
    private final long epochMillis;
    private final long elapsedRealtime;
    private final long uptimeMillis;

    StartupTimeData(long epochMillis, long elapsedRealtime, long uptimeMillis) {
        this.epochMillis = epochMillis;
        this.elapsedRealtime = elapsedRealtime;
        this.uptimeMillis = uptimeMillis;
    }

    @Override
    public long getElapsedRealtime() {
        return elapsedRealtime;
    }

    @Override
    public long getEpochMillis() {
        return epochMillis;
    }

    @Override
    public long getUptimeMillis() {
        return uptimeMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any StartupTime, not only this class, and compares through its getters, so
        // another implementation holding the same three values counts as equal.
        if (o instanceof StartupTime) {
            StartupTime that = (StartupTime) o;
            return epochMillis == that.getEpochMillis()
                && elapsedRealtime == that.getElapsedRealtime()
                && uptimeMillis == that.getUptimeMillis();
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1000003;
        // Each long is folded to an int by XORing its high and low 32 bits, then mixed in with a
        // multiply and XOR by 1000003; for example 1L<<32 folds to 1.
        h ^= (int) ((epochMillis >>> 32) ^ epochMillis);
        h *= 1000003;
        h ^= (int) ((elapsedRealtime >>> 32) ^ elapsedRealtime);
        h *= 1000003;
        h ^= (int) ((uptimeMillis >>> 32) ^ uptimeMillis);
        return h;
    }

    @Override
    public String toString() {
        return "StartupTime{epochMillis=" + epochMillis + ", elapsedRealtime=" + elapsedRealtime + ", uptimeMillis=" + uptimeMillis + "}";
    }
}
