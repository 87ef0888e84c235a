package options;

import java.util.Objects;

/**
 * Options of a profile request: which profile (slug) and whether opening it counts as a visit;
 * for the match-game list, how many profiles and the page size, and whether the counters are
 * refreshed. DataService also uses it as the key of the pending request, hence equals/hashCode.
 */
public class UserProfileOptions {
    private String slug;
    private boolean triggerVisitEvent;
    private int listSize;
    private int pageSize;
    private boolean refreshCounter;

    public UserProfileOptions() {
        // Left blank intentionally
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public boolean isTriggerVisitEvent() {
        return triggerVisitEvent;
    }

    public void setTriggerVisitEvent(boolean triggerVisitEvent) {
        this.triggerVisitEvent = triggerVisitEvent;
    }

    public int getListSize() {
        return listSize;
    }

    public void setListSize(int listSize) {
        this.listSize = listSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isRefreshCounter() {
        return refreshCounter;
    }

    public void setRefreshCounter(boolean refreshCounter) {
        this.refreshCounter = refreshCounter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserProfileOptions that = (UserProfileOptions) o;
        return triggerVisitEvent == that.triggerVisitEvent && listSize == that.listSize
                && pageSize == that.pageSize && refreshCounter == that.refreshCounter
                && Objects.equals(slug, that.slug);
    }

    @Override
    public int hashCode() {
        return Objects.hash(slug, triggerVisitEvent, listSize, pageSize, refreshCounter);
    }
}
