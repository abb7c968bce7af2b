/*
 * Reads every preference element of the config XML resource into a static name-to-value map when
 * init runs, then serves lookups from it; get returns null for any name never loaded, including
 * every name asked for before init.
 */
package hk.zenrotec.ZenroTecDriver;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's settings: each <preference name="..." value="..."/> of res/xml/config.xml.
 */
public class Configuration {
	static final HashMap<String,String> settings = new HashMap<String,String>();

	public static void init(Context context) throws XmlPullParserException, IOException {
		XmlResourceParser xml = context.getResources().getXml(R.xml.config);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "preference".equals(xml.getName())) {
					// A repeated name keeps its last value, and a missing attribute is stored as
					// null.
					settings.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} finally {
			xml.close();
		}
	}

	public static String get(String name) {
		return settings.get(name);
	}
}
