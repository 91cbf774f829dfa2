// Stand-in for the SIP/media engine (in-memory, no audio): FYSipCoreListenerAdapter
package com.beltanex.core;

public class FYSipCoreListenerAdapter extends SipCoreListenerBase {
}
