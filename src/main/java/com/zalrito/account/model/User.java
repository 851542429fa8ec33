package com.zalrito.account.model;

import com.zalrito.account.JsonConvertible;
import com.zalrito.utils.Constants;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.ixvovo.commons.json.JsonUtils;

import java.io.IOException;
import java.util.Date;

/**
 * The signed-in user, kept as JSON in the "account" dataset. Jackson reads and writes the fields.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class User extends JsonConvertible {

	private String firstname;
	private String lastname;
	private String displayName;
	private String email;
	private Date birthday;
	private Date subscribed;
	private Date lastLoggedIn;
	private String country;
	private String language;
	private String locale;

	private User() {
	}

	public User(String firstname, String lastname, String displayName, String email, Date birthday) {
		this.firstname = firstname;
		this.lastname = lastname;
		this.displayName = displayName;
		this.email = email;
		this.birthday = birthday;
	}

	public static User initFromJson(String jsonUser) throws IOException {
		return JsonUtils.convertJsonToObject(jsonUser, User.class, null, "yyyy-MM-dd HH:mm:ss", Constants.UTC_TIME_ZONE);
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Date getSubscribed() {
		return subscribed;
	}

	public void setSubscribed(Date subscribed) {
		this.subscribed = subscribed;
	}

	public Date getLastLoggedIn() {
		return lastLoggedIn;
	}

	public void setLastLoggedIn(Date lastLoggedIn) {
		this.lastLoggedIn = lastLoggedIn;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

}
