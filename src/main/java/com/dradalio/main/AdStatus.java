package com.dradalio.main;

/** State of the last ad download; 0 when it could not start. */
final class AdStatus {
	static int state;
}
