/*
 * Records one purchase as reported by a web service: ids for the record and the user, a date,
 * store and in-app item codes, a source, a receipt string, a video id and name, and a transaction
 * id. It is a plain bean, not Parcelable, and holds the date as a mutable Date reference.
 */
package com.torritix.myetraining.entities;

import java.util.Date;

/**
 * A purchase of the user as listed by the web service.
 */
public class WsTransaction {

	private long id;
	private long userId;
	/**
	 * The Date is stored by reference, so changing it after setDate also changes what getDate
	 * returns.
	 */
	private Date date;
	private String itemCode;
	private String inAppItemCode;
	private String source;
	private String receipt;
	private long videoId;
	private String videoName;
	private String transactionId;

	public WsTransaction() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getItemCode() {
		return itemCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public String getInAppItemCode() {
		return inAppItemCode;
	}

	public void setInAppItemCode(String inAppItemCode) {
		this.inAppItemCode = inAppItemCode;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public long getVideoId() {
		return videoId;
	}

	public void setVideoId(long videoId) {
		this.videoId = videoId;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
