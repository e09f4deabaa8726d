/*
 * Plain JUnit checks, run without Robolectric, of bearing rounding, line matching and vehicle type
 * parsing.
 */
package niki.maps.tamperebusradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test
    public void bearingSnapsToTheNearestTenDegreeStep() {
        // Steps are 10 degrees and wrap to 0..350: 5 rounds up to 10, 356 and 360 give 0, -90
        // gives 270, and 736, which is 720 plus 16, gives 20.
        assertEquals(350, MathHelper.getNearestBearingStep(354.6f));
        assertEquals(10, MathHelper.getNearestBearingStep(5f));
        assertEquals(0, MathHelper.getNearestBearingStep(356f));
        assertEquals(0, MathHelper.getNearestBearingStep(360f));
        assertEquals(270, MathHelper.getNearestBearingStep(-90f));
        assertEquals(20, MathHelper.getNearestBearingStep(736f));
    }

    @Test
    public void lineMatchesExactlyOrByItsDigits() {
        // A line matches exactly or by its digits, so 3A matches 3, while Y, without digits,
        // matches only a listed Y.
        BusNumberContainer lines = new BusNumberContainer("1,3,12");
        assertTrue(lines.hasValues());
        assertTrue(lines.contains("12"));
        assertTrue(lines.contains("3A"));
        assertFalse(lines.contains("2"));
        assertFalse(lines.contains("Y"));
        assertTrue(new BusNumberContainer("Y,3").contains("Y"));
    }

    @Test
    public void onlyTramInAnyCaseIsATram() {
        assertEquals(VehicleType.TRAM, VehicleType.fromString("TRAM"));
        assertEquals(VehicleType.BUS, VehicleType.fromString("bus"));
        assertEquals(VehicleType.BUS, VehicleType.fromString("ferry"));
    }
}
