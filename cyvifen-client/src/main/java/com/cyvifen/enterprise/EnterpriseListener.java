/*
 * Callback invoked on each registered listener after an asynchronous response or failure arrives.
 */
package com.cyvifen.enterprise;

public interface EnterpriseListener {
	public void executeCompleted(Enterprise sender);
}
