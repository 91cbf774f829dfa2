package com.beltanex.sdk;

/**
 * One probe of a SIP server "ip:port"; times are System.nanoTime values.
 */
final class SipServer {
    String ip;
    int port;
    int index;
    long sendTime;
    long receiveTime;
    /** The SIP registration domain, "ip:port". */
    String domain;
    String address;

    SipServer(String ip, int port, int index) {
        this.ip = ip;
        this.port = port;
        this.index = index;
        this.domain = ip + ":" + port;
        this.address = ip;
    }

    /** Round trip in nanoseconds, 0 when no reply arrived. */
    long getDelay() {
        return receiveTime > 0 ? receiveTime - sendTime : 0;
    }

    long getDelayNanos() {
        return getDelay();
    }

    /** Round trip in ms, -1 when no reply arrived. */
    long getDelayInfo() {
        return receiveTime > 0 ? getDelay() / 1000000 : -1;
    }

    long getQualityNum() {
        return getDelay() / 1000000;
    }

    @Override
    public String toString() {
        return domain + "#" + index + " delay:" + getDelayInfo() + "ms";
    }
}
