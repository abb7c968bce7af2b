/*
 * Converts one WGS-84 point and checks the BD-09 result within 1e-6, that accuracy and time carry
 * over to the copy, and that the input keeps its latitude.
 */
package hk.zenrotec.util;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateConverterTest {
	@Test
	public void convertsWgs84ToBd09AndKeepsTheFix() {
		Location wgs = new Location("network");
		wgs.setLatitude(39.915);
		wgs.setLongitude(116.404);
		wgs.setAccuracy(25f);
		wgs.setTime(1234567L);
		Location bd = CoordinateConverter.convertToBaidu(wgs);
		// GCJ-02 (39.916404, 116.410244), then BD-09
		assertEquals(39.922700, bd.getLatitude(), 1e-6);
		assertEquals(116.416627, bd.getLongitude(), 1e-6);
		assertEquals(25f, bd.getAccuracy(), 0f);
		assertEquals(1234567L, bd.getTime());
		assertEquals(39.915, wgs.getLatitude(), 0);
	}
}
