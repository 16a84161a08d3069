package uk.co.welvavel.common.tracking;

import androidx.annotation.NonNull;

/**
 * Records screens, events and campaign details with an analytics service.
 */
public interface ITracker {
    void recordScreen(@NonNull String screenName);
    void recordEvent(@NonNull String category, @NonNull String action, @NonNull String label);
    void setCampaign(@NonNull String source, @NonNull String medium, @NonNull String name);
}
