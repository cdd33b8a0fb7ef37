package com.briravex.utilities;

/**
 * Tracks outstanding operations and ORs their results until all have finished.
 */
public class Counter {
	private int iCount;
	private boolean iResult;

	public Counter() {
		iCount = 0;
		iResult = false;
	}
	
	public synchronized void increase() {iCount += 1;}
	
	// Accumulates results and returns the combined one only when the count drops to zero
	public synchronized boolean decrease(boolean result) {
		iCount--;
		iResult |= result;
		if (iCount == 0) {
			result = iResult;
			// Reset so the next round starts from false.
			iResult = false;
			return(result);
		}
		return(false);
	}
}
