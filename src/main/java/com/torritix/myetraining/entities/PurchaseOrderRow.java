/*
 * Describes one line of a purchase order: the item by id, type and code, its quantity and price,
 * and a set of software, trainer and computer strings plus a counter. It is a plain bean with no
 * behavior beyond getters and setters.
 */
package com.torritix.myetraining.entities;

/**
 * One item bought in a PurchaseOrder.
 */
public class PurchaseOrderRow {

	private long id;
	private long itemId;
	private String itemType;
	private String itemCode;
	/**
	 * Quantity is a double, not an int, so fractional amounts are accepted.
	 */
	private double quantity;
	private double price;
	private String softwareVersion;
	private String trainerUnitType;
	private String trainerSerialNumber;
	private String computerFootprint;
	/**
	 * Plain int counter; no bounds are enforced here.
	 */
	private int licenseCounter;

	public PurchaseOrderRow() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getItemCode() {
		return itemCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public void setTrainerUnitType(String trainerUnitType) {
		this.trainerUnitType = trainerUnitType;
	}

	public void setTrainerSerialNumber(String trainerSerialNumber) {
		this.trainerSerialNumber = trainerSerialNumber;
	}

	public void setComputerFootprint(String computerFootprint) {
		this.computerFootprint = computerFootprint;
	}

	public void setLicenseCounter(int licenseCounter) {
		this.licenseCounter = licenseCounter;
	}
}
