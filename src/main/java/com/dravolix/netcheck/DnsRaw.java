package com.dravolix.netcheck;

import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Minimal raw-UDP DNS client. We build the DNS packet by hand and send it
 * through a plain {@link DatagramSocket}, optionally with an explicit IP_TTL
 * on the outgoing query.
 * Deliberately small: one question, UDP only, no compression on the wire,
 * no TCP fallback.
 */
final class DnsRaw {

    static final int A = 1;
    static final int TXT = 16;

    // Source of DNS query IDs. The ID is what ties a response to its query,
    // so it has to be unpredictable.
    private static final Random RND = new SecureRandom();

    private DnsRaw() {}

    static final class Ans {
        final List<String> data = new ArrayList<>();
        long ms;
        String from;
        int rcode = -1;
        boolean ok;
    }

    /**
     * @param ttl IP TTL to stamp on the outgoing query; 0 or less leaves the
     *   socket's default alone.
     */
    static Ans query(String server, String name, int qtype, int ttl, int timeoutMs) {
        Ans ans = new Ans();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            if (ttl > 0) {
                // DatagramSocket doesn't expose its file descriptor; borrow it
                // via a short-lived ParcelFileDescriptor to set IP_TTL.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.fromDatagramSocket(socket);
                try {
                    Os.setsockoptInt(pfd.getFileDescriptor(), OsConstants.IPPROTO_IP,
                        OsConstants.IP_TTL, ttl);
                } finally {
                    pfd.close();
                }
            }
            socket.setSoTimeout(timeoutMs);
            int id = RND.nextInt(0x10000);
            byte[] query = build(id, name, qtype);
            long t0 = System.nanoTime();
            socket.send(
                new DatagramPacket(query, query.length, new InetSocketAddress(InetAddress.getByName(server), 53)));
            byte[] buf = new byte[1500];
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            // Keep listening until we see one with our exact transaction ID —
            // stops a stray/late packet from some other query from being
            // mistaken for this one's answer. setSoTimeout() still bounds each
            // wait: once it fires, receive() throws SocketTimeoutException,
            // which the catch below swallows.
            do {
                socket.receive(resp);
            } while (resp.getLength() < 12 || ((buf[0] & 0xFF) << 8 | (buf[1] & 0xFF)) != id);
            ans.ms = Math.round((System.nanoTime() - t0) / 1e6);
            ans.from = resp.getAddress().getHostAddress();
            parse(buf, resp.getLength(), ans);
            ans.ok = true;
        } catch (Exception e) {
            // timeout or any socket error -> ans.ok stays false
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return ans;
    }

    private static byte[] build(int id, String name, int qtype) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Header: ID, then flags 0x0100 (RD: ask for recursion), then
        // QDCOUNT=1 and the other three counts left at zero.
        os.write(id >> 8);
        os.write(id & 0xFF);
        os.write(0x01);
        os.write(0x00);
        os.write(0x00);
        os.write(0x01);
        os.write(0x00);
        os.write(0x00);
        os.write(0x00);
        os.write(0x00);
        os.write(0x00);
        os.write(0x00);
        // QNAME: each label is length-prefixed, terminated by a zero-length
        // root label.
        for (String label : name.split("\\.")) {
            byte[] b = label.getBytes();
            os.write(b.length);
            os.write(b, 0, b.length);
        }
        os.write(0);
        // QTYPE + QCLASS=IN (1).
        os.write(qtype >> 8);
        os.write(qtype & 0xFF);
        os.write(0x00);
        os.write(0x01);
        return os.toByteArray();
    }

    private static void parse(byte[] p, int len, Ans ans) {
        ans.rcode = p[3] & 0x0F;
        int ancount = (p[6] & 0xFF) << 8 | (p[7] & 0xFF);
        // Skip the echoed question section: walk the QNAME labels, then step
        // over the zero byte, QTYPE and QCLASS to reach the answers.
        int off = 12;
        while (off < len && p[off] != 0) {
            off += (p[off] & 0xFF) + 1;
        }
        off += 5;
        for (int i = 0; i < ancount && off < len; i++) {
            // Answer names are usually a 2-byte compression pointer
            // (0xC0 + offset) at this offset, but a server is free to write
            // label-chain names inline too — handle both so we always land
            // on TYPE.
            if ((p[off] & 0xC0) == 0xC0) {
                off += 2;
            } else {
                while (off < len && p[off] != 0) {
                    off += (p[off] & 0xFF) + 1;
                }
                off += 1;
            }
            if (off + 10 > len) {
                break;
            }
            int type = (p[off] & 0xFF) << 8 | (p[off + 1] & 0xFF);
            int rdlen = (p[off + 8] & 0xFF) << 8 | (p[off + 9] & 0xFF);
            off += 10;
            if (off + rdlen > len) {
                break;
            }
            if (type == A && rdlen == 4) {
                ans.data.add(
                    (p[off] & 0xFF) + "." + (p[off + 1] & 0xFF) + "." + (p[off + 2] & 0xFF) + "." + (p[off + 3] & 0xFF));
            } else if (type == TXT && rdlen >= 1) {
                // TXT RDATA is a sequence of <len><bytes> segments; the first
                // byte is the length of the first segment. Only that first
                // segment is read here.
                int segLen = p[off] & 0xFF;
                if (segLen + 1 <= rdlen) {
                    ans.data.add(new String(p, off + 1, segLen));
                }
            }
            off += rdlen;
        }
    }
}
