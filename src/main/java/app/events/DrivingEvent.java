package app.events;

/**
 * Multi-flag update event posted on the EventBus: driving detected, a feature switched on, crowd
 * sales updated, driving mode active, a sale added, the subscription unlocked.
 */
public class DrivingEvent {
    private boolean driving;
    private boolean enabled;
    private boolean updated;
    private boolean drivingActive;
    private boolean saleAdded;
    private boolean subscriptionUnlocked;

    public void setDriving(boolean driving) { this.driving = driving; }
    public boolean isDriving() { return driving; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setUpdated(boolean updated) { this.updated = updated; }
    public boolean isUpdated() { return updated; }
    public void setDrivingActive(boolean drivingActive) { this.drivingActive = drivingActive; }
    public boolean isDrivingActive() { return drivingActive; }
    public void setSaleAdded(boolean saleAdded) { this.saleAdded = saleAdded; }
    public boolean isSaleAdded() { return saleAdded; }
    public void setSubscriptionUnlocked(boolean subscriptionUnlocked) { this.subscriptionUnlocked = subscriptionUnlocked; }
    public boolean isSubscriptionUnlocked() { return subscriptionUnlocked; }
}
