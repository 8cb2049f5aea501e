package com.brivavel.util;

import net.minidev.json.JSONObject;

/**
 * An object with a JSON form.
 */
public interface JSONic {

	JSONObject json();

}
