/*
 * The constructor starts two daemon loops: one accepts TCP clients and gives each its own session
 * thread, and the other serves the UDP relay socket. A session runs the SOCKS5 greeting, optional
 * username/password auth and one request, and records that request in seen. The relay reads SOCKS5
 * UDP datagrams that wrap DNS queries, records each one, and sends back a built reply. Tests may
 * flip relayPortZero or wrongDnsId at any time to make later replies misbehave, and close ends
 * both loops by closing their sockets.
 */
package com.dalvifen.livephototest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small SOCKS5 server on 127.0.0.1 for tests: optional username/password auth, CONNECT, and UDP
 * ASSOCIATE whose relay answers each DNS A query itself (192.0.2.10) instead of forwarding it.
 */
final class Socks5TestServer implements AutoCloseable {
    /**
     * Port 0 picks a free port and the loopback bind keeps the server local; port() reports the
     * chosen TCP port.
     */
    final ServerSocket tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    final DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    /** What clients asked for, e.g. "CONNECT example.com:80" or "DNS 223.5.5.5 example.com". */
    final List<String> seen = new CopyOnWriteArrayList<>();
    private final String user, password;
    /**
     * relayPortZero makes UDP ASSOCIATE advertise relay port 0; wrongDnsId flips the lowest bit of
     * each DNS reply's transaction id, for example 0x1234 becomes 0x1235. Both are volatile
     * because server threads read them.
     */
    volatile boolean relayPortZero, wrongDnsId;

    Socks5TestServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        // accept throws once tcp is closed, which ends this loop through thread's catch.
        thread(() -> { while (true) { Socket client = tcp.accept(); thread(() -> session(client)); } });
        thread(this::relay);
    }

    int port() {
        return tcp.getLocalPort();
    }

    private interface Work { void run() throws Exception; }

    /**
     * Exceptions are swallowed so that disconnects and close end threads quietly; daemon threads
     * never keep the JVM alive.
     */
    private static void thread(Work work) {
        Thread thread = new Thread(() -> { try { work.run(); } catch (Exception ignored) { } });
        thread.setDaemon(true);
        thread.start();
    }

    private void session(Socket client) throws Exception {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            // Method 0 means no auth and 2 means username/password; only the one matching whether
            // user is set is accepted. ISO-8859-1 maps each byte to one char, so with offered
            // methods {0, 2} and a user set, indexOf(2) finds index 1.
            int wanted = user == null ? 0 : 2;
            if (new String(methods, StandardCharsets.ISO_8859_1).indexOf(wanted) < 0) {
                // 0xFF tells the client that none of its methods is acceptable.
                out.write(new byte[]{5, (byte) 0xFF});
                return;
            }
            out.write(new byte[]{5, (byte) wanted});
            if (user != null) {
                // Skips the auth sub-negotiation version byte.
                in.readUnsignedByte();
                String u = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
                String p = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
                boolean ok = user.equals(u) && password.equals(p);
                // Status 0 accepts the credentials; any other value fails and the session closes.
                out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
                if (!ok) return;
            }
            // Reads version, command, reserved byte and address type; type 3 is a length-prefixed
            // name, 1 is 4 IPv4 bytes, and anything else is read as 16 IPv6 bytes.
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            String host = type == 3 ? new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.US_ASCII)
                    : InetAddress.getByAddress(in.readNBytes(type == 1 ? 4 : 16)).getHostAddress();
            int port = in.readUnsignedShort();
            // Commands other than CONNECT (1) and UDP ASSOCIATE (3) are logged as, for example,
            // CMD2 and answered with reply code 7.
            seen.add((command == 1 ? "CONNECT " : command == 3 ? "UDP " : "CMD" + command + " ") + host + ":" + port);
            // CONNECT reports the control port itself, because no data is ever relayed; UDP
            // reports the relay port unless relayPortZero is set.
            int bound = command == 3 ? (relayPortZero ? 0 : udp.getLocalPort()) : tcp.getLocalPort();
            out.write(new byte[]{5, (byte) (command == 1 || command == 3 ? 0 : 7), 0, 1, 127, 0, 0, 1,
                    (byte) (bound >> 8), (byte) bound});
            out.flush();
            // The association lives as long as its control connection.
            if (command == 3) while (in.read() != -1) { }
        }
    }

    private void relay() throws Exception {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            ByteBuffer request = ByteBuffer.wrap(buffer, 0, packet.getLength());
            // Only datagrams with zero reserved and fragment fields and an IPv4 target (type 1)
            // are handled; others are dropped silently.
            if (request.getShort() != 0 || request.get() != 0 || request.get() != 1) continue;
            byte[] target = new byte[4];
            request.get(target);
            int targetPort = request.getShort() & 0xFFFF;
            // start marks the DNS message; its first two bytes are the id, and the question begins
            // after the 12-byte header.
            int start = request.position();
            int id = request.getShort() & 0xFFFF;
            request.position(start + 12);
            StringBuilder name = new StringBuilder();
            // Reads length-prefixed labels until a zero byte, so 7 "example" 3 "com" 0 gives
            // example.com.
            for (int length = request.get(); length != 0; length = request.get()) {
                byte[] label = new byte[length];
                request.get(label);
                name.append(name.length() == 0 ? "" : ".").append(new String(label, StandardCharsets.US_ASCII));
            }
            // Skips QTYPE and QCLASS; questionEnd marks the end of the question that is copied
            // into the reply.
            request.position(request.position() + 4);
            int questionEnd = request.position();
            seen.add("DNS " + InetAddress.getByAddress(target).getHostAddress() + ":" + targetPort + " " + name);

            ByteBuffer answer = ByteBuffer.allocate(2048);
            // The reply header repeats the target address and port, so the client sees the answer
            // as coming from the DNS server it asked.
            answer.put(new byte[]{0, 0, 0, 1}).put(target).putShort((short) targetPort);
            // 0x8180 is a standard DNS response with recursion desired and available; the counts
            // are one question and one answer.
            answer.putShort((short) (wrongDnsId ? id ^ 1 : id)).putShort((short) 0x8180)
                    .putShort((short) 1).putShort((short) 1).putShort((short) 0).putShort((short) 0);
            answer.put(buffer, start + 12, questionEnd - start - 12);
            // 0xC00C points to the name at offset 12; type A, class IN, TTL 60 seconds, and 4
            // bytes of address data follow.
            answer.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4)
                    .put(new byte[]{(byte) 192, 0, 2, 10});
            // answer.position() is the number of bytes written, so only the built reply is sent,
            // back to the datagram's sender.
            udp.send(new DatagramPacket(answer.array(), answer.position(), packet.getSocketAddress()));
        }
    }

    @Override
    public void close() throws IOException {
        tcp.close();
        udp.close();
    }
}
