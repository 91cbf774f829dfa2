// Stand-in for the SIP/media engine (in-memory, no audio): FYSipProxyConfig
package com.beltanex.core;

public class FYSipProxyConfig {
}
