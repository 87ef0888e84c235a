/*
 * Round trips loop over every constant for the larger enums and pin single numbers where the exact
 * value matters, such as gender 0 and 1. The fallback test probes numbers above, below and just
 * past each enum's range.
 */
package com.example.myapp.DataServices.DataModel.NumericIdentifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The server's numbers map to the identifiers and back (the number is the ordinal); numbers the
 * app does not know give NotStated, or null where there is no NotStated.
 */
public class NumericIdentifierMappingTest {

    @Test
    public void numbersMapBothWays() {
        // Looping over values() also covers any constant added later, and it fails for any
        // constant whose fromInt does not use the ordinal.
        for (BodyIdentifier id : BodyIdentifier.values()) {
            assertEquals(id, BodyIdentifier.fromInt(id.ordinal()));
        }
        for (IntentionIdentifier id : IntentionIdentifier.values()) {
            assertEquals(id, IntentionIdentifier.fromInt(id.ordinal()));
        }
        assertEquals(GenderIdentifier.MALE, GenderIdentifier.fromInt(0));
        assertEquals(GenderIdentifier.FEMALE, GenderIdentifier.fromInt(1));
        // Pins FEMALE at ordinal 1: reordering the GenderIdentifier constants would change the
        // number that maps to it.
        assertEquals(1, GenderIdentifier.FEMALE.ordinal());
        assertEquals(SearchGenderIdentifier.BOTH, SearchGenderIdentifier.fromInt(SearchGenderIdentifier.BOTH.ordinal()));
        assertEquals(ChatMessageTypeIdentifier.MARKETING_MESSAGE,
                ChatMessageTypeIdentifier.fromInt(ChatMessageTypeIdentifier.MARKETING_MESSAGE.ordinal()));
    }

    @Test
    public void unknownNumbersFallBack() {
        assertEquals(BodyIdentifier.NotStated, BodyIdentifier.fromInt(99));
        assertEquals(HousingIdentifier.NotStated, HousingIdentifier.fromInt(-1));
        // values().length is the first number past the last ordinal, the edge just outside the
        // range.
        assertEquals(IntentionIdentifier.NotStated, IntentionIdentifier.fromInt(IntentionIdentifier.values().length));
        assertEquals(KidsIdentifier.NotStated, KidsIdentifier.fromInt(42));
        assertEquals(ProfessionIdentifier.NotStated, ProfessionIdentifier.fromInt(42));
        assertEquals(RelationshipIdentifier.NotStated, RelationshipIdentifier.fromInt(42));
        assertEquals(SportIdentifier.NotStated, SportIdentifier.fromInt(42));
        // LeaIntentionIdentifier spells its fallback NOT_STATED, unlike the other enums.
        assertEquals(LeaIntentionIdentifier.NOT_STATED, LeaIntentionIdentifier.fromInt(42));
        assertNull(GenderIdentifier.fromInt(-1));
        // 3 is not one of SearchGenderIdentifier's numbers, so it gives null rather than a
        // fallback constant.
        assertNull(SearchGenderIdentifier.fromInt(3));
        assertNull(ChatMessageTypeIdentifier.fromInt(99));
    }
}
