/*
 * Holds one in-app purchase notification record (its receipt, payload, order data, state and type
 * codes) and moves it between Android components as a Parcel. Identity rests on id alone: equals
 * and hashCode look only at id, so two records with the same id but different contents count as
 * the same key in sets and maps. writeToParcel produces the parcel, and CREATOR rebuilds the
 * object through the private from method.
 */
package com.torritix.myetraining.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

@SuppressWarnings("serial")
public class FailedTransaction implements Parcelable{
	
	/**
	 * Groups the int codes for the state field; the private constructor means the class only ever
	 * serves as a holder of constants.
	 */
	public static class State{
		
		public static final int NONE = -1;
		public static final int CREATED = 0;
		public static final int CONSUMED = 1;
		
		private State(){}
		
		
	}
	
	/**
	 * Groups the int codes for the type field, kept as plain ints so they go into the parcel with
	 * writeInt.
	 */
	public static class Type{
		
		public static final int NOTIFY_PURCHASE_REALVIDEO = 0;
		public static final int NOTIFY_PURCHASE_SUBSCRIPTION = 1;
		public static final int NOTIFY_PURCHASE_PACKAGE = 2;
		public static final int NOTIFY_PURCHASE_ORDER = 3;
		
		private Type(){}
	}
	
	private long id;
	private String inAppItemCode;
	private String developerPayload;
	private String orderId;
	private long itemWsId;
	
	private long itemId;
	
	private String receipt;
	/**
	 * Expected to be one of the State constants, but setState accepts any int without checking.
	 */
	private int state;
	/**
	 * Expected to be one of the Type constants; setType does no range check either.
	 */
	private int type;
	private boolean uploadFailed;
	private String itemCode;
	private Date date;
	
	public Date getDate() {
		return date;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public long getId() {
		return id;
	}

	public String getInAppItemCode() {
		return inAppItemCode;
	}

	public long getItemId() {
		return itemId;
	}

	public long getItemWsId() {
		return itemWsId;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getReceipt() {
		return receipt;
	}

	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}

	public boolean isUploadFailed() {
		return uploadFailed;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setInAppItemCode(String inAppItemCode) {
		this.inAppItemCode = inAppItemCode;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public void setItemWsId(long itemWsId) {
		this.itemWsId = itemWsId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUploadFailed(boolean uploadFailed) {
		this.uploadFailed = uploadFailed;
	}
	
	public String getItemCode() {
		return itemCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by XORing its high and low halves; for id 5 the fold
		// gives 5, so the hash is 31*1+5 = 36.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof lets subclasses compare equal when their id matches.
		if (!(obj instanceof FailedTransaction))
			return false;
		FailedTransaction other = (FailedTransaction) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// The write order here must match the read order in from(Parcel)
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Date goes through Java serialization because Parcel has no dedicated Date writer.
		dest.writeSerializable(date);
		dest.writeLong(id);
		dest.writeString(inAppItemCode);
		dest.writeString(developerPayload);
		dest.writeString(orderId);
		dest.writeLong(itemId);
		dest.writeString(receipt);
		dest.writeInt(state);
		dest.writeInt(type);
		// The boolean is stored as one byte, 1 for true and 0 for false; from treats any nonzero
		// byte as true.
		dest.writeByte(uploadFailed ? (byte)1 : (byte)0);
		dest.writeString(itemCode);
	}
	
	public static final Parcelable.Creator<FailedTransaction> CREATOR = new Creator<FailedTransaction>() {
		
		@Override
		public FailedTransaction[] newArray(int size) {
			return new FailedTransaction[size];
		}
		
		@Override
		public FailedTransaction createFromParcel(Parcel source) {
			return FailedTransaction.from(source);
		}
	};
	
	private static FailedTransaction from(Parcel src) {
		// Built with the no-argument constructor and filled field by field, so no setter runs
		// while reading.
		FailedTransaction ft = new FailedTransaction();
		ft.date = (Date) src.readSerializable();
		ft.id = src.readLong();
		ft.inAppItemCode = src.readString();
		ft.developerPayload = src.readString();
		ft.orderId = src.readString();
		ft.itemId = src.readLong();
		ft.receipt = src.readString();
		ft.state = src.readInt();
		ft.type = src.readInt();
		ft.uploadFailed = src.readByte() != 0;
		ft.itemCode = src.readString();
		return ft;
	}

}
