/*
 * Imprint page; LegalFragmentBase picks the imprint URL for this type.
 */
package legal;

public class ImprintFragment extends LegalFragmentBase
{
}
