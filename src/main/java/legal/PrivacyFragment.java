/*
 * Privacy page; it also turns on the terms link switch in the web client.
 */
package legal;

public class PrivacyFragment extends LegalFragmentBase
{
}
