package app.ui.main;

/**
 * Told which promo tile item was clicked, by its position in the adapter.
 */
public interface PromoTileCallback {
    void onItemClicked(int position);
}
