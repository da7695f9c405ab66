/*
 * Single-method callback that hands an untyped result object back to its caller.
 */
package com.ixneren.reader.ui.util;

public interface ResultCallback {
	
	public void onResult(Object result);

}
