// Stand-in for the Facebook SDK (share, invite, app events), which cannot be had here: it only logs what it is handed.
package com.facebook;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
