package requests;

import java.util.Objects;

/**
 * Pending-request key of a match game vote; equal for the same profile and verdict.
 */
public class HotOrNotRatingRequest {
    private String slug;
    private boolean rating;

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setRating(boolean rating) {
        this.rating = rating;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HotOrNotRatingRequest that = (HotOrNotRatingRequest) o;
        return Objects.equals(slug, that.slug) && rating == that.rating;
    }

    @Override
    public int hashCode() {
        return Objects.hash(slug, rating);
    }
}
