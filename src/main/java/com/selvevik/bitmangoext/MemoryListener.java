package com.selvevik.bitmangoext;

/**
 * Receives memory reports from NativeInterfaceApplication; the game's scripts implement it.
 */
public interface MemoryListener {
	/** pssMB is this process's PSS in MB, as text. */
	void onTrimMemory(int level, String pssMB);

	/**
	 * Passed on even when no game activity exists, unlike onTrimMemory.
	 */
	void onLowMemory();
}
