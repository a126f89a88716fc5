/*
 * Holds a social network user's profile and access token in public fields, and toBundle copies
 * them into a Bundle under fixed keys.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import java.util.Locale;

public class MRGSSocialUserInfo {
	public String socialNetwork;
	public String userId;

	public String accessToken;
	public String tokenSecret;
	public long expirationDate;
	
	public String name;
	public String nick;
	public String avatarUrl;
	public int birthDateDay;
	public int birthDateMonth;
	public int birthDateYear;
	public String gender;
	
	Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("social", this.socialNetwork);
		bundle.putString("userId", this.userId);
		bundle.putString("name", this.name);
		bundle.putString("nick", this.nick);
		bundle.putString("avatarUrl", this.avatarUrl);
		// Locale.US keeps ASCII digits; there is no zero padding, so day 5, month 3, year 1990
		// gives "5/3/1990", and unset fields give "0/0/0".
		bundle.putString("birthDate", String.format(Locale.US, "%d/%d/%d", birthDateDay, birthDateMonth, birthDateYear));
		bundle.putString("gender", this.gender);
		bundle.putString("accessToken", this.accessToken);
		bundle.putString("tokenSecret", this.tokenSecret);
		bundle.putLong("expirationDate", this.expirationDate);
		return bundle;
	}
}
