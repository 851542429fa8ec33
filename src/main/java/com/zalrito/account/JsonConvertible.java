package com.zalrito.account;

import com.zalrito.utils.Constants;
import com.ixvovo.commons.json.JsonUtils;

import java.io.IOException;

/**
 * All classes that should be JSON convertable must inherit from this class and implement a static initFromJson method
 */
public abstract class JsonConvertible {

	/**
	 * Dates are written with second precision in UTC, so milliseconds are lost.
	 */
	public String toJsonString() throws IOException {
		return JsonUtils.convertObjectToJson(this, null, "yyyy-MM-dd HH:mm:ss", Constants.UTC_TIME_ZONE, "UTF-8");
	}

}
