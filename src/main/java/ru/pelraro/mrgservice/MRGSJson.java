/*
 * Converts between org.json objects and the SDK's MRGSMap and MRGSList containers, in both
 * directions. Parsing goes from a string into a JSONObject or JSONArray, then through toMap or
 * toList, which recurse via fromJson and turn JSONObject.NULL into Java null. Serialising goes
 * through _createJSON, which recurses into nested MRGSMap and MRGSList values and passes every
 * other value unchanged to JSONObject or JSONArray. The public string methods catch errors, log
 * them and return null. Null therefore means empty input or a failure.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSJson {
	/**
	 * Map values and list elements are converted recursively. Any object that is neither a Map nor
	 * an Iterable is returned unchanged.
	 */
	public static Object toJSON(Object object) throws JSONException {
	    if (object instanceof Map) {
	        JSONObject json = new JSONObject();
	        Map map = (Map)object;
	        
	        for (Object key : map.keySet()) {
	            // Keys are stringified with toString, so non-string keys become their string form
	            // in the JSON.
	            json.put(key.toString(), toJSON(map.get(key)));
	        }
	        return json;
	    } else if (object instanceof Iterable) {
	        JSONArray json = new JSONArray();
	        for (Object value : ((Iterable)object)) {
	            json.put(toJSON(value));
	        }
	        return json;
	    } else {
	        return object;
	    }
	}

    public static boolean isEmptyObject(JSONObject object) {
        // Android's JSONObject.names() returns null when the object has no mappings, which is what
        // this test relies on.
        return object.names() == null;
    }

	// Json
	public static MRGSMap getMap(JSONObject jo, String name) throws JSONException {
		// getJSONObject throws JSONException when the name is missing or its value is not an
		// object.
		JSONObject jsMap = jo.getJSONObject(name);
		
		return toMap(jsMap);
	}

	public static MRGSMap toMap(JSONObject object) throws JSONException {
	    MRGSMap map = new MRGSMap();

	    Iterator<?> keys = object.keys();
	    while( keys.hasNext() ) {
	        // The cast holds because JSONObject keys are always strings.
	        String key = (String)keys.next();
	        map.put(key, fromJson(object.get(key)));
	    }
	    
	    return map;
	}

	public static MRGSList toList(JSONArray array) throws JSONException {
	    MRGSList list = new MRGSList();
	    
	    for (int i = 0; i < array.length(); i++) {
	        list.add(fromJson(array.get(i)));
	    }
	    
	    return list;
	}

	private static Object fromJson(Object json) throws JSONException {
	    // JSONObject.NULL is a sentinel compared by identity. It becomes a real null entry in the
	    // resulting map or list.
	    if (json == JSONObject.NULL) {
	        return null;
	    } else if (json instanceof JSONObject) {
	        return toMap((JSONObject) json);
	    } else if (json instanceof JSONArray) {
	        return toList((JSONArray) json);
	    } else {
	        return json;
	    }
	}

	// parser
    private static MRGSMap _mapWithString(String string) throws IOException {
        MRGSMap records = null;

        try {
            // A string that is not a JSON object makes the constructor throw. That error is logged
            // and null is returned.
            JSONObject resultsJSON = new JSONObject(string);

            records = toMap(resultsJSON);

        } catch (org.json.JSONException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        return records;
    }

    private static MRGSList _listWithString(String string) throws IOException {
        MRGSList records = null;

        try {
            //получаем корень json
        	JSONArray resultsJSON = new JSONArray(string);
        	
        	records = toList(resultsJSON);

        } catch (org.json.JSONException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        return records;
    }
    
    public static MRGSMap mapWithString(String string) {
    	// Null or empty input returns null without attempting to parse.
    	if (MRGSStringUtils.isEmpty(string)) return null;
    	
        try {
			return _mapWithString(string);
		} catch (IOException e) {
            MRGSLog.error("Error create map from json string");
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		}

		return null;
    }
    
	public static MRGSList listWithString(String string) {
    	if (MRGSStringUtils.isEmpty(string)) return null;

    	try {
			return _listWithString(string);
		} catch (IOException e) {
            MRGSLog.error("Error create list from json string");
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		}

		return null;
    }
    
    // Create json
    private static Object _createJSON(Object json) throws JSONException {
        if ( json instanceof MRGSMap ) {
            JSONObject jo = new JSONObject();
            
            for ( Object key : ((MRGSMap)json).keySet() ) {
                // Nested containers are converted depth first. JSONObject.put can still throw
                // JSONException, for example on a NaN or infinite number, and that aborts the
                // whole conversion.
                jo.put(key.toString(), _createJSON(((MRGSMap)json).get(key)));
            }

            return jo;
        }
        else if ( json instanceof MRGSList ) {
            JSONArray jo = new JSONArray();
            
            for ( Object object : (MRGSList)json ) {
                jo.put(_createJSON(object));
            }

            return jo;
        }
        else {
        	return json;
        }
    }

    public static String stringWithMap(MRGSMap map) {
    	String stringJSON = null;

    	try {
    		// On any conversion error the result stays null rather than being a partial string.
    		stringJSON = _createJSON(map).toString();
		} catch (JSONException je) {
            MRGSLog.error("Error create JSON string");
            Log.e(MRGSLog.LOG_TAG, je.getMessage(), je);
		}
        
        return stringJSON;
    }

    public static String stringWithList(MRGSList list) {
    	String stringJSON = null;

    	try {
    		stringJSON = _createJSON(list).toString();
		} catch (JSONException je) {
            MRGSLog.error("Error create JSON string");
            Log.e(MRGSLog.LOG_TAG, je.getMessage(), je);
		}
        
        return stringJSON;
    }
}
