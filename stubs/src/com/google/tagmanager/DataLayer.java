// Stand-in for Google Tag Manager's DataLayer (not served by any registry): logs each pushed event
// that the real one would hand to the tags of the container.
package com.google.tagmanager;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

	public static Map<String, Object> mapOf(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return map;
	}

	public void push(Map<String, Object> update) {
		Log.i("DataLayer", "push " + update);
	}
}
