/*
 * Mutable holder for one page of query results plus its paging counters, filled through setters.
 * Both iteration and isEmpty read the records list, and the counters are stored as given without
 * any check against it.
 */
package com.torritix.myetraining.entities;

import java.util.Iterator;
import java.util.List;

/**
 * Page object, that could represent a query result.
 *
 * @param <T> The type of the pagination
 */
public class Page<T> implements Iterable<T> {

	private long currentPage;
	private int elementsPerPage;
	private List<T> records;
	private long totalElements;
	private long totalPages;

	public long getCurrentPage() {
		return currentPage;
	}

	public int getElementsPerPage() {
		return elementsPerPage;
	}

	public List<T> getRecords() {
		return records;
	}

	public long getTotalElements() {
		return totalElements;
	}

	public long getTotalPages() {
		return totalPages;
	}

	public boolean isEmpty() {
		// Treats an unset list the same as an empty one, so callers can check this before
		// iterating.
		return records == null || records.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		// Delegates to the records list, so setRecords must have been given a non-null list first,
		// or this throws NullPointerException.
		return records.iterator();
	}

	public void setCurrentPage(long currentPage) {
		this.currentPage = currentPage;
	}

	public void setElementsPerPage(int elementsPerPage) {
		this.elementsPerPage = elementsPerPage;
	}

	public void setRecords(List<T> records) {
		this.records = records;
	}

	public void setTotalElements(long totalElements) {
		this.totalElements = totalElements;
	}

	public void setTotalPages(long totalPages) {
		this.totalPages = totalPages;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Records are rendered with the list's own toString, so every element appears in the
		// output.
		builder.append("Page [currentPage=").append(currentPage).append(", elementsPerPage=").append(elementsPerPage).append(", records=").append(records).append(", totalElements=")
				.append(totalElements).append(", totalPages=").append(totalPages).append("]");
		return builder.toString();
	}
}
