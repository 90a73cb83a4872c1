/*
 * Parcelable contract giving an item's in-app code, name, price and wsId.
 */
package com.torritix.myetraining.entities;

import android.os.Parcelable;

public interface RealVideoComponent extends Parcelable {

	String getInAppItemCode();	
	
	String getName();
	
	double getPrice();
	
	long getWsId();

}
