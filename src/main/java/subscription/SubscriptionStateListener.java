package subscription;

/**
 * Told by SubscriptionManager whenever the subscription state may have changed.
 */
public interface SubscriptionStateListener {
    void onSubscriptionStateChanged(boolean hasAccess);
}
