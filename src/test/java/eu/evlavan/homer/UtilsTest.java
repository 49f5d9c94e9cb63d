/*
 * Checks Utils' conversions between panel cell codes, their displayed text and doubles, and its
 * password rule, by fixed pairs of input and expected output.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void cellValuesAreDecodedByTheirType() {
        assertEquals("23.5°C", Utils.decodeCellValue(0xA0EB));
        assertEquals("-1.5°C", Utils.decodeCellValue(0xB00F));
        assertEquals("50%", Utils.decodeCellValue(0x6032));
        assertEquals("7", Utils.decodeCellValue(0x4007));
        assertEquals("", Utils.decodeCellValue(0x2001));
        // The two double readers differ by a factor of ten on the same code: 23.5 from
        // getDoubleValueOld, 235 from getDoubleValue, which takes the code as a hex string.
        assertEquals(23.5, Utils.getDoubleValueOld(0xA0EB), 1e-9);
        assertEquals(235, Utils.getDoubleValue("0xA0EB"), 1e-9);
    }

    @Test
    public void newValuesAreEncodedInTheCellsType() {
        // Results are lowercase hex strings, and the third argument changes the result besides the
        // value: 0xA0EB with 1 and 2 gives 0x4001.
        assertEquals("0xa0ea", Utils.encodeCellValue(0xA0EB, 23.47, 3));
        assertEquals("0xb019", Utils.encodeCellValue(0xA0EB, -2.5, 4));
        assertEquals("0x4001", Utils.encodeCellValue(0xA0EB, 1, 2));
        assertEquals("0x603c", Utils.encodeCellValue(0x6032, 60, 4));
        assertEquals("0x2001", Utils.encodeCellValue(0x2000, 1, 1));
        assertEquals("0x4002", Utils.encodeCellValue(0x2000, 2, 2));
        assertEquals("0x0", Utils.encodeCellValue(0x8000, 5, 3));
    }

    @Test
    public void passwordStrengthDependsOnItsLength() {
        // The passing cases show the mix asked for falls as length grows: four characters pass
        // with lower, upper, digit and symbol, seven with lower, upper and digit, nine with
        // letters and a digit, twelve with distinct lowercase letters, while twelve equal letters
        // fail.
        assertFalse(Utils.checkPassword("aB1"));
        assertTrue(Utils.checkPassword("aB1!"));
        assertFalse(Utils.checkPassword("abcde1"));
        assertTrue(Utils.checkPassword("abcde1X"));
        assertFalse(Utils.checkPassword("abcdefghi"));
        assertTrue(Utils.checkPassword("abcdefgh1"));
        assertTrue(Utils.checkPassword("abcdefghijkl"));
        assertFalse(Utils.checkPassword("aaaaaaaaaaaa"));
    }
}
