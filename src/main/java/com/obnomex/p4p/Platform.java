package com.obnomex.p4p;

/**
 * Calls to the content platform.
 */
public class Platform {

	/**
	 * The result of a platform call: comStatus is false when the communication failed, result
	 * holds what the call produced.
	 */
	public static class PlatformResult<T> {
		public boolean comStatus = true;
		public T result;
	}
}
