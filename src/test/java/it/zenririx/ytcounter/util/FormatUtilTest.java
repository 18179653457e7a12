/*
 * Checks how FormatUtil pulls a handle out of typed URLs, cleans handles and adds a scheme to
 * URLs.
 */
package it.zenririx.ytcounter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The rules that turn what a sender types into a handle and a URL. */
class FormatUtilTest {

    @Test
    void extractHandleTakesTheLastPathSegment() {
        // Spaces and a trailing slash are dropped before the last path segment is taken.
        assertEquals("name", FormatUtil.extractHandle(" https://www.twitch.tv/name/ "));
        assertEquals("UCabc", FormatUtil.extractHandle("https://www.youtube.com/channel/UCabc#about"));
        // An "@" with nothing after it gives null, as does blank input.
        assertNull(FormatUtil.extractHandle("https://www.tiktok.com/@"));
        assertNull(FormatUtil.extractHandle(" "));
    }

    @Test
    void sanitiseAndNormalise() {
        // Handles are lower-cased and the "!" is dropped.
        assertEquals("my_handle.tv", FormatUtil.sanitiseHandle("My_Handle.TV!"));
        assertEquals("https://youtube.com/@x", FormatUtil.normaliseUrl(" youtube.com/@x"));
        assertEquals("http://twitch.tv/x", FormatUtil.normaliseUrl("http://twitch.tv/x"));
    }
}
