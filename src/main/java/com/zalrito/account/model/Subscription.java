package com.zalrito.account.model;

import com.zalrito.account.JsonConvertible;
import com.zalrito.utils.Constants;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.ixvovo.commons.json.JsonUtils;

import java.io.IOException;
import java.util.Date;

/**
 * A subscription of the account, kept as JSON in the "subscriptions" dataset under its id. It is
 * valid from validFrom until validTo (null: no end); of the valid ones the highest priority wins.
 * Jackson reads and writes the fields.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Subscription extends JsonConvertible {

	public static final String DEFAULT_ID = "default";

	private String id;
	private boolean cloudSync;
	private Date validFrom;
	private Date validTo;
	private int priority;

	/**
	 * The default subscription every account has: valid from now on, lowest priority, without
	 * cloud synchronisation.
	 */
	public Subscription() {
		this.id = DEFAULT_ID;
		this.cloudSync = false;
		this.validFrom = new Date();
		this.validTo = null;
		this.priority = 0;
	}

	public static Subscription initFromJson(String jsonSubscription) throws IOException {
		return JsonUtils.convertJsonToObject(jsonSubscription, Subscription.class, null, "yyyy-MM-dd HH:mm:ss", Constants.UTC_TIME_ZONE);
	}

	public String getId() {
		return id;
	}

	public boolean allowsCloudSync() {
		return cloudSync;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public int getPriority() {
		return priority;
	}

}
