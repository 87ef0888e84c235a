/*
 * Plain unit tests of the Identifiers constants that need no Android runtime: looking up a page
 * identifier from a name, rejecting unknown and empty names, and the names of enum constants.
 */
package com.example.myapp.constants;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The page lookup by fragment name, and the fragment argument keys.
 */
public class IdentifiersTest {

    @Test
    public void pageLookupIgnoresTheQueryPart() {
        assertEquals(Identifiers.PageIdentifier.PAGE_LOGIN, Identifiers.PageIdentifier.pageIdentifierOf("LoginFragment"));
        // Everything from "?" on plays no part in the lookup, so this name maps like the bare one
        // above.
        assertEquals(Identifiers.PageIdentifier.PAGE_LOGIN, Identifiers.PageIdentifier.pageIdentifierOf("LoginFragment?x=1"));
        assertEquals(Identifiers.PageIdentifier.SOURCE_CONTROL, Identifiers.PageIdentifier.pageIdentifierOf("MainActivity"));
    }

    @Test
    public void unknownOrEmptyNamesThrow() {
        // Both names run through the same check. Any RuntimeException counts, so the exact
        // exception type is not pinned.
        for (String name : new String[]{"NoSuchFragment", ""}) {
            try {
                Identifiers.PageIdentifier.pageIdentifierOf(name);
                fail("expected an exception for '" + name + "'");
            } catch (RuntimeException expected) {
                // expected
            }
        }
    }

    @Test
    public void argumentKeysAreTheConstantNames() {
        // An enum constant's name() is its declared identifier, so these asserts tie the argument
        // keys to the spelling of the constants.
        assertEquals("param1", Identifiers.ParameterKeysIdentifiers.param1.name());
        assertEquals("param2", Identifiers.ParameterKeysIdentifiers.param2.name());
        assertEquals(Identifiers.NotificationIdentifier.Unspecified, Identifiers.NotificationIdentifier.valueOf("Unspecified"));
    }
}
