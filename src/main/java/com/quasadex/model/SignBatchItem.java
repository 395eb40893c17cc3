/*
 * Immutable value for one seal of a batch: its page number, position text and content.
 * RemoteSignTest passes a list of them to RemoteSign.pdfSealBatch.
 */
package com.quasadex.model;

/**
 * 批量签章中的一个印章：页码、位置与内容
 */
public class SignBatchItem {

	private final int page;

	private final String position;

	private final String content;

	public SignBatchItem(int page, String position, String content) {
		this.page = page;
		this.position = position;
		this.content = content;
	}

	public int getPage() {
		return page;
	}

	public String getPosition() {
		return position;
	}

	public String getContent() {
		return content;
	}

}
