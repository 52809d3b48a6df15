package com.torsavio.partial;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Utils' password rules: allowed characters, at least two types, no runs. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void passwordNeedsTwoTypesOfAllowedCharactersWithoutRuns() {
        assertEquals("success", Utils.CheckPasswordValid("abc12x9"));
        assertEquals("success", Utils.CheckPasswordValid("12$$!9"));
        // letters of either case are one type, so are digits, so are symbols ('$' too)
        assertEquals("<2", Utils.CheckPasswordValid("abcXYZw"));
        assertEquals("<2", Utils.CheckPasswordValid("2024"));
        assertEquals("<2", Utils.CheckPasswordValid("!?$"));
        assertEquals(" ", Utils.CheckPasswordValid("pass word1"));
        assertEquals("!", Utils.CheckPasswordValid("abc!12", "!"));
        assertEquals("aaaa", Utils.CheckPasswordValid("xaaaa12"));
        assertEquals("$$$$", Utils.CheckPasswordValid("a$$$$1"));
        assertEquals("fail", Utils.CheckContinueNumber("x4321y"));
        assertEquals("success", Utils.CheckContinueNumber("1357"));
    }
}
