package app.decoration;

/**
 * Receives the click on the footer button of a users list (FooterViewHolder); the lists open the
 * search page.
 */
public interface FooterActionListener {
    void openSearchPage();
}
