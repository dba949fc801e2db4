package app.events;

/**
 * Posted on the EventBus when the feature opt-in prompt is confirmed, after its settings are saved,
 * so the map can re-read them.
 */
public class SubFeaturesDismissedEvent {
}
