/*
 * Checks Dictionary42.tagToName: a tag number it knows gives that field's name, and one it does
 * not know, such as 9999, gives CUSTOM_ followed by the number.
 */
package com.brivavel.analytics.quickfix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Dictionary42Test {

    @Test
    public void tagToNameNamesKnownTagsAndMarksOthersCustom() {
        assertEquals("MsgType", Dictionary42.tagToName(35));
        assertEquals("CUSTOM_9999", Dictionary42.tagToName(9999));
        assertEquals("Rule80A", Dictionary42.tagToName(47));
        assertEquals("ValidUntilTime", Dictionary42.tagToName(62));
        assertEquals("DKReason", Dictionary42.tagToName(127));
        assertEquals("DeliverToCompID", Dictionary42.tagToName(128));
    }
}
