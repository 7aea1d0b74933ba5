// Stand-in for the Facebook SDK (share, invite, app events), which cannot be had here: it only logs what it is handed.
package com.facebook.appevents;

public class AppEventsConstants {
	public static final String EVENT_NAME_ADDED_PAYMENT_INFO = "fb_mobile_add_payment_info";
}
