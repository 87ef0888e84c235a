/*
 * Terms page, the only one that takes an anchor to add to its URL.
 */
package legal;

public class TermsFragment extends LegalFragmentBase
{
    /* Constructors and Initializers */
    public TermsFragment(final String anchor) {
        super(anchor);
    }

    public TermsFragment() {
        super();
    }
}
