/*
 * Contract for a source that returns one Long reading per getValue call.
 */
package com.lorvavel.talkingbat.android.client;

public interface ICurrentReader {
	public Long getValue();
}
