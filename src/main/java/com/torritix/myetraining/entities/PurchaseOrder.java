/*
 * Groups the rows of one shop order under its id, owning user id and date, as a plain bean with no
 * Parcel support.
 */
package com.torritix.myetraining.entities;

import java.util.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * An order placed by the user in the web shop, with its rows.
 */
public class PurchaseOrder {

	private long id;
	private long userId;
	private Date date;
	/**
	 * Starts as an empty ArrayList, so getRows is non-null unless someone passes null to setRows.
	 */
	private List<PurchaseOrderRow> rows = new ArrayList<PurchaseOrderRow>();

	public PurchaseOrder() {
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

	public List<PurchaseOrderRow> getRows() {
		return rows;
	}

	public void setRows(List<PurchaseOrderRow> rows) {
		this.rows = rows;
	}
}
