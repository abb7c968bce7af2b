/*
 * Shifts a WGS-84 fix in two stages. First, offsets from transformLat and transformLon, taken at
 * the point's distance from longitude 105 and latitude 35, are turned into degrees by the local
 * curvature radii to give GCJ-02. That point is then nudged in polar form and offset to give
 * BD-09. A new Location is returned, so the caller's fix keeps its coordinates.
 */
package hk.zenrotec.util;

import android.location.Location;

/**
 * Converts WGS-84 fixes to Baidu's BD-09, by way of China's GCJ-02.
 */
public class CoordinateConverter {
	static final double A = 6378245.0;
	static final double EE = 0.00669342162296594323;
	static final double X_PI = Math.PI * 3000.0 / 180.0;

	/**
	 * Returns a copy of the fix with BD-09 latitude and longitude.
	 */
	public static Location convertToBaidu(Location loc) {
		double lat = loc.getLatitude();
		double lon = loc.getLongitude();
		// WGS-84 to GCJ-02
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// Dividing by A(1−EE)/magic^1.5, the meridian radius, times π/180 turns the latitude
		// offset into degrees; the next line does the same with the parallel radius A/√magic·cos.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		// For WGS (39.915, 116.404) this gives about (39.916404, 116.410244), which ends as BD-09
		// (39.922700, 116.416627).
		double gcjLat = lat + dLat;
		double gcjLon = lon + dLon;
		// GCJ-02 to BD-09
		double z = Math.sqrt(gcjLon * gcjLon + gcjLat * gcjLat) + 0.00002 * Math.sin(gcjLat * X_PI);
		double theta = Math.atan2(gcjLat, gcjLon) + 0.000003 * Math.cos(gcjLon * X_PI);
		Location bd = new Location(loc);
		bd.setLatitude(z * Math.sin(theta) + 0.006);
		bd.setLongitude(z * Math.cos(theta) + 0.0065);
		return bd;
	}

	static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
