/*
 * Reads the SDK settings from the asset "MRGService.xml" with a pull parser and keeps them in
 * fields that getOptions and getExtSdkOptions turn into Bundles. The root element must be
 * MRGService, followed by an Options element and then an ExternalSDK element, in that order.
 * Options children set booleans and strings by tag name. ExternalSDK children become one Bundle
 * each, built from their attributes. readSettingFile must run first for the getters to return file
 * values rather than the defaults.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class MRGSSettings {
	
	private boolean _debug = false; 
	private boolean _testDevice = false;
	private boolean _crashReports = false;
	private boolean _localPushNotification = false;
	private boolean _locations = false;
	
	private String _pushNotification = null;
	private String _pushIcon = null;
	private String _pushLargeIcon = null;
	private String _billingType = "google";
	private String _utmSource = null;
	
	private Bundle sdkOptions = new Bundle();
	
	/**
	 * A null namespace makes XmlPullParser.require skip the namespace check, so only the event
	 * type and tag name are matched.
	 */
	private static final String ns = null;
	
	String getPushNotification() {
		return _pushNotification;
	}
	
	private String readText(XmlPullParser xpp) throws IOException, XmlPullParserException {
	    String result = "";
	    // If the element is empty, the next event is already its end tag and "" is returned;
	    // otherwise the parser is moved past the text to the end tag that the callers then
	    // require.
	    if (xpp.next() == XmlPullParser.TEXT) {
	        result = xpp.getText();
	        xpp.nextTag();
	    }
	    return result;
	}
	
	private boolean readBoolean(XmlPullParser xpp, String name) throws XmlPullParserException, IOException {
		xpp.require(XmlPullParser.START_TAG, ns, name);
		String res = readText(xpp);
		xpp.require(XmlPullParser.END_TAG, ns, name);
		// Only the exact, case-sensitive text "true" gives true; "True" or " true " read as false.
		return res.equals("true");
	}
	
	private String readString(XmlPullParser xpp, String name) throws XmlPullParserException, IOException {
		xpp.require(XmlPullParser.START_TAG, ns, name);
		String res = readText(xpp);
		xpp.require(XmlPullParser.END_TAG, ns, name);
		// The value is trimmed, so surrounding whitespace and line breaks in the XML are dropped.
		return res.trim();
	}
	
	private void readOptions(XmlPullParser xpp)	throws XmlPullParserException, IOException {
		final String tagName = "Options";
		xpp.require(XmlPullParser.START_TAG, ns, tagName);
		// The loop stops at the first end tag; each handled child is read through its own end tag,
		// so the end tag reached here should be the end of Options.
		while (xpp.next() != XmlPullParser.END_TAG
				&& !tagName.equals(xpp.getName())
				&& xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
			if (xpp.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (xpp.getName().equals("debug")) {
				_debug = readBoolean(xpp, "debug");
			} else if (xpp.getName().equals("testDevice")) {
				_testDevice = readBoolean(xpp, "testDevice");
			} else if (xpp.getName().equals("crashReports")) {
				_crashReports = readBoolean(xpp, "crashReports");
			} else if (xpp.getName().equals("localPushNotifications")) {
				_localPushNotification = readBoolean(xpp, "localPushNotifications");
			} else if (xpp.getName().equals("locations")) {
				_locations = readBoolean(xpp, "locations");
			} else if (xpp.getName().equals("pushNotifications")) {
				_pushNotification = readString(xpp, "pushNotifications");
			} else if (xpp.getName().equals("pushIcon")) {
				_pushIcon = readString(xpp, "pushIcon");
			} else if (xpp.getName().equals("pushLargeIcon")) {
				_pushLargeIcon = readString(xpp, "pushLargeIcon");
			} else if (xpp.getName().equals("billing")) {
				_billingType = readString(xpp, "billing");
			} else if (xpp.getName().equals("utmSource")) {
				_utmSource = readString(xpp, "utmSource");
			}
		}
		xpp.require(XmlPullParser.END_TAG, ns, tagName);

		// Moves to the next start tag, which readSDKs requires to be ExternalSDK.
		xpp.nextTag();
	}

	private void readSDKs(XmlPullParser xpp) throws XmlPullParserException, IOException {
		final String tagName = "ExternalSDK";
		xpp.require(XmlPullParser.START_TAG, ns, tagName);
		
		// Clearing first means a second read replaces the SDK entries instead of merging with
		// them.
		sdkOptions.clear();
		while (xpp.next() != XmlPullParser.END_TAG 
				&& !tagName.equals(xpp.getName())
				&& xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
			if (xpp.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// The child's tag name is the key, so a repeated tag name replaces the earlier Bundle.
			sdkOptions.putBundle(xpp.getName(), readSettingsIntoBundle(xpp, xpp.getName()));
		}
		xpp.require(XmlPullParser.END_TAG, ns, tagName);
	}

	private Bundle readSettingsIntoBundle(XmlPullParser xpp, final String tag)
			throws XmlPullParserException, IOException {
		if (xpp == null) {
			return null;
		}
		final Bundle bundle = new Bundle();
		xpp.require(XmlPullParser.START_TAG, ns, tag);
		
		// Every attribute becomes a trimmed string entry; for example, <Sdk key=" abc "/> gives a
		// Bundle holding key "abc".
		for (int i = 0, count = xpp.getAttributeCount(); i < count; i++) {
			String name = xpp.getAttributeName(i);
			String val = xpp.getAttributeValue(i);
			bundle.putString(name.trim(), val.trim());
		}
		// The element must be empty: the next tag has to be its own end tag, or require throws.
		xpp.nextTag();
		xpp.require(XmlPullParser.END_TAG, ns, tag);

		return bundle;
	}
	
	private boolean parse(InputStream is) throws XmlPullParserException, IOException {
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		// The reader uses the platform default charset.
		xpp.setInput(new InputStreamReader(is));
		try {
			xpp.nextTag();
			xpp.require(XmlPullParser.START_TAG, ns, "MRGService");
			xpp.nextTag();
			readOptions(xpp);
			readSDKs(xpp);
		} catch (Exception e) {
			// A parse error is logged and true is still returned, keeping whatever values were
			// read before the error.
			MRGSLog.error(e);
			return true;
		} finally {
			is.close();
		}
		return true;
	}
	
	boolean readSettingFile(final Context context) {
		String path = "MRGService.xml";
        try {
            // Returns false when the asset can't be opened or the parser factory fails; parse
            // itself returns true in both of its paths.
            return parse(context.getAssets().open(path));
        } catch (final XmlPullParserException e) {
            MRGSLog.error(path + " can not parse file - " + e.getMessage());
        } catch (final IOException e) {
            MRGSLog.d(path + " can not read file - " + e.getMessage());
        } catch (final Throwable e) {
            MRGSLog.error("MRGService.sml other error - " + e.getMessage());
        }
		return false;
	}
	
	/**
	 * The five flags are always present; string options are added only when not null, so "billing"
	 * carries "google" until the file sets it.
	 */
	Bundle getOptions() {
		final Bundle opt = new Bundle();
		opt.putBoolean("debug", _debug);
		opt.putBoolean("locations", _locations);
		opt.putBoolean("testDevice", _testDevice);
		opt.putBoolean("crashReports", _crashReports);
		opt.putBoolean("localPushNotifications", _localPushNotification);
		
		if (_pushIcon != null)
			opt.putString("pushIcon", _pushIcon);
		
		if (_pushLargeIcon != null) 
			opt.putString("pushLargeIcon", _pushLargeIcon);
		
		if (_billingType != null)
			opt.putString("billing", _billingType);
	
		if (_pushNotification != null)
			opt.putString("pushNotifications", _pushNotification);

		if (_utmSource != null)
			opt.putString("utmSource", _utmSource);
		
		return opt;
	}
	
	Bundle getExtSdkOptions() {
		return sdkOptions;
	}
}
