package options;

/**
 * Paging of a list request: how many entries (limit), from which offset, and whether the entries
 * are marked as read on the server.
 */
public class GalleryListRequest {
    private int limit;
    private int offset;
    private boolean markAsRead;
    private boolean highlight;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isMarkAsRead() {
        return markAsRead;
    }

    public void setMarkAsRead(boolean markAsRead) {
        this.markAsRead = markAsRead;
    }

    /**
     * Whether the server marks the new entries for highlighting.
     */
    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }
}
