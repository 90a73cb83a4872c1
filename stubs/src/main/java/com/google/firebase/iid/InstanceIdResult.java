// Stand-in for Firebase's instance id result (not served whole): the id and token of this install.
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getId();

	String getToken();
}
