/*
 * Measures round-trip time to candidate SIP servers over UDP and reports the best one. startProber
 * expands each ip:port entry into three probe targets, binds a random local port and starts a
 * receive thread. That thread sends one packet per target, each on its own thread, and matches
 * replies back by IP, port and index. Probing ends when as many replies as targets have arrived or
 * when a two-second timer fires. selectBestServer then closes the socket and calls
 * proberSuccessful or proberFailed once, for whichever path comes first.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

final class SipProber {
    /**
     * Probe and reply size in bytes. The receive buffer uses the same length, so longer replies
     * are truncated.
     */
    static int packetSize = 16;
    // 每个主机的请求发送探针数量
    private static int serversPerDomain = 3;

    /**
     * Written unchanged as the first four bytes of every probe.
     */
    byte[] probeHeader = { (byte) 0x81, 0, 0, 1};
    private String sipDomains[];
    private ArrayList<SipServer> servers = new ArrayList<>();
    private Context context;
    private SipProber.ReceiveThread receiveThread = null;
    /**
     * Replies still expected. buildServers sets it to the target count, each received packet
     * decrements it, and the timeout forces it to zero.
     */
    private int pendingCount = 0;
    DatagramSocket socket = null;
    private FYSipServerProberListener listener;
    private Handler handler;
    private Timer timer;
    /**
     * Set by selectBestServer so that the timeout path and the all-replies path report only once.
     */
    private boolean selected = false;

    public SipProber(FYSipServerProberListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        // Message 1 comes from the timeout task; handling it on the main looper nulls the timer
        // and runs selection there.
        handler = new Handler(this.context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        timer = null;
                        selectBestServer();
                        break;
                    default:
                        break;
                }
            }
        };
    }


    private void buildServers(String[] domains) {
        Logger.debug();
        sipDomains = domains;
        for (String s : domains) {
            if (!TextUtils.isEmpty(s)) {
                // Only entries with exactly one colon are used. Each yields serversPerDomain
                // targets with indices 1 to 3, so two domains give six targets. A non-numeric port
                // throws out of startProber and becomes failure 300200.
                String[] infos = s.split(":");
                if (infos.length == 2) {
                    String ip = infos[0];
                    String port = infos[1];
                    for (int i = 1; i <= serversPerDomain; i++) {
                        servers.add(new SipServer(ip, Integer.valueOf(port), i));
                    }
                }
            }
        }
        pendingCount = servers.size();
    }

    public final void startProber(String[] domains) {
        try {
            selected = false;
            timer = new Timer();
            ProbeTimeoutTask task = new ProbeTimeoutTask();
            // The 2000 ms timeout is armed first, so selection still happens when few or no
            // replies come back.
            timer.schedule(task, 2000);
            buildServers(domains);
            Random r = new Random();
            int i = 1;
            while (true) {
                // Local ports are drawn from 5000 to 8999. Four binds are tried: failures one to
                // three only log and retry, and the fourth cancels the timer and reports 300201.
                int port = 5000 + r.nextInt(4000);
                try {
                    socket = new DatagramSocket(port);
                    String s1 = "###Get UDP random port:" + port;
                    Logger.debug();
                    break;
                } catch (Exception e) {
                    if (i <= 3) {
                        String s2 = "###Get UDP random port count:" + i;
                        Logger.verbose();
                        i++;
                    } else {
                        Logger.exception("prober", "init prober socket error", e);
                        timer.cancel();
                        listener.proberFailed(300201);
                        break;
                    }
                }
            }
            receiveThread = new ReceiveThread();
            receiveThread.start();
        } catch (Exception e) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            Logger.exception("prober", "startProber error", e);
            listener.proberFailed(300200);
        }
    }

    /**
     * 选择最佳线路
     */
    private synchronized void selectBestServer() {
        // Being synchronized, together with the selected flag, makes the first caller win; a later
        // caller returns without reporting.
        if (selected) {
            return;
        }
        selected = true;
        // Closing the socket also unblocks the receive thread if it is waiting in receive. That
        // thread then throws and ends through its catch.
        if (socket != null && !socket.isClosed()) {
            socket.close();
            socket = null;
        }
        long preClt = Long.MAX_VALUE;
        SipServer sipServer = null;
        // Servers are grouped by rebuilding their ip:port text and matching it to each original
        // entry. Each group is scored by its largest positive getDelay value, and the group with
        // the smallest score wins; a group with no positive delay scores 0 and is skipped.
        // Example: delays 40, 55, 0 and 30, 35, 38 score 55 and 38, so the server with 38 is
        // chosen.
        for (String domain : sipDomains) {
            ArrayList<SipServer> ss = new ArrayList<>();
            for (SipServer s : servers) {
                if ((s.ip + ":" + s.port).equals(domain)) {
                    ss.add(s);
                }
            }
            long latency = 0;
            SipServer currentServer = null;
            for (SipServer s : ss) {
                long clt = s.getDelay();
                if (clt > 0 && clt > latency) {
                    latency = clt;
                    currentServer = s;
                }
            }
            if (latency > 0 && latency < preClt) {
                preClt = latency;
                sipServer = currentServer;
            }
        }
        String msg = "############ get best server:" + sipServer;
        Logger.debug();
        // If no group has a positive delay, the result is failure 300204. Otherwise the listener
        // gets the chosen server and the whole target list.
        if(sipServer == null){
            Logger.record(1, "prober", "Best server not found");
            listener.proberFailed(300204);
        }else{
            Logger.record(2, "prober", "Found best server:" + sipServer + ", qualityNum:" + sipServer.getQualityNum());
            listener.proberSuccessful(sipServer, servers);
        }
    }

    private final class ReceiveThread extends Thread {
        private boolean running = true;

        private ReceiveThread() {
        }

        @Override
        public final void run() {
            byte[] buffer = new byte[SipProber.packetSize];

            try {
                int count = servers.size();
                // 向每个服务器发送探测数据包
                for (int i = 0; i < count; i++) {
                    // Each probe goes out on its own short-lived thread while this thread moves on
                    // to the receive loop.
                    final SipServer server = servers.get(i);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // 报文：头部4字节 + IP 4字节 + 端口2字节 + 序号1字节，其余补0
                                ByteBuffer data = ByteBuffer.allocate(packetSize);
                                // Bytes 4 to 7 hold the IP octets, 8 and 9 the port in big-endian
                                // order, and byte 10 the index, followed by four zero bytes; the
                                // last byte stays zero from allocate. Example: octet 200 is
                                // written as byte -56, and the receiver turns it back into 200
                                // with & 0xFF.
                                data.put(probeHeader);
                                String[] ips = server.ip.split("\\.");
                                for (String ip : ips) {
                                    if (ip != null && ip.length() > 0) {
                                        data.put((new Integer(ip)).byteValue());
                                    }
                                }
                                data.putShort((short) server.port);
                                data.put(new Integer(server.index).byteValue());
                                for (int i = 0; i < packetSize - 11 - 1; i++) {
                                    data.put((byte) 0);
                                }
                                DatagramPacket packet = new DatagramPacket(data.array(), packetSize, InetAddress.getByName(server.ip), server.port);
                                // sendTime is stamped just before send, so the measured time
                                // excludes building the packet.
                                server.sendTime = System.nanoTime();
                                socket.send(packet);
                            } catch (Exception e) {
                                Logger.exception("prober", "Prober udp send error", e);
                            }
                        }

                    }.start();
                }

                do {
                    if (!running) {
                        return;
                    }
                    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                    socket.receive(dp);
                    ByteBuffer packet = ByteBuffer.wrap(buffer);
                    // The reply is read at the same offsets as the probe, so it must carry back
                    // the target it answers. A match needs the same IP text, port and index.
                    String ip = (packet.get(4) & 0xFF) + "." + (packet.get(5) & 0xFF) + "." + (packet.get(6) & 0xFF) + "." + (packet.get(7) & 0xFF);
                    int port = packet.getShort(8);
                    int index = packet.get(10) & 0xFF;
                    SipServer server = null;
                    Iterator<SipServer> iterator = servers.iterator();
                    while (iterator.hasNext()) {
                        SipServer next = iterator.next();
                        if (next.ip.compareTo(ip) == 0 && next.port == port && next.index == index) {
                            server = next;
                            break;
                        }
                    }
                    if (server != null) {
                        server.receiveTime = System.nanoTime();
                        Logger.record(2, "prober", "SipServer:" + server);
                    }

                    // The buffer is zeroed between replies, and every received packet counts down
                    // pendingCount even when it matches no target.
                    Arrays.fill(buffer, (byte) 0);
                    pendingCount--;
                } while (pendingCount > 0);
                // Reaching here means pendingCount hit zero, so the pending timeout is cancelled
                // before selecting. This path runs selection on the receive thread, while the
                // timeout path runs it on the main looper.
                if (timer != null) {
                    timer.cancel();
                }
                selectBestServer();
            } catch (Throwable e) {
                Logger.record(1, "prober", "receive udp error" + e);
            }
        }
    }

    private final class ProbeTimeoutTask extends TimerTask {

        private ProbeTimeoutTask() {
        }

        @Override
        public final void run() {
            // Zeroing pendingCount ends the receive loop after its next packet, and the posted
            // message starts selection on the main looper.
            pendingCount = 0;
            handler.sendEmptyMessage(1);
        }
    }
}
