// Stand-in for the SIP/media engine (in-memory, no audio): FYSipCoreFactoryImpl
package com.beltanex.core;

public class FYSipCoreFactoryImpl {
	/** Nothing to load: the stand-in engine is plain Java. */
	public static void init() {
	}
}
