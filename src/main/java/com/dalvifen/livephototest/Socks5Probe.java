package com.dalvifen.livephototest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

final class Socks5Probe {
    static final int TIMEOUT = 8000;

    interface Protector { boolean tcp(Socket socket); boolean udp(DatagramSocket socket); }
    static final class Result {
        final String udpAddress; final String dnsServer;
        Result(String udpAddress, String dnsServer) { this.udpAddress = udpAddress; this.dnsServer = dnsServer; }
    }

    static Result check(InetAddress proxy, int port, String user, String password,
                        Protector protector) throws Exception {
        try (Socket probe = authenticate(proxy, port, user, password, protector)) {
            byte[] name = "example.com".getBytes(StandardCharsets.US_ASCII);
            OutputStream o = probe.getOutputStream();
            o.write(new byte[]{5, 1, 0, 3, (byte) name.length});
            o.write(name); o.write(new byte[]{0, 80}); o.flush();
            reply(new DataInputStream(probe.getInputStream()), proxy);
        }
        try (DatagramSocket udp = new DatagramSocket();
             Socket control = authenticate(proxy, port, user, password, protector)) {
            if (!protector.udp(udp)) throw new IOException("");
            int localPort = udp.getLocalPort();
            OutputStream o = control.getOutputStream();
            o.write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, (byte) (localPort >> 8), (byte) localPort});
            o.flush();
            InetSocketAddress relay = ProxyNetworkPolicy.relay(
                    reply(new DataInputStream(control.getInputStream()), proxy), proxy);
            if (relay.getPort() == 0) throw new IOException("");
            udp.connect(relay); udp.setSoTimeout(TIMEOUT);
            IOException last = null;
            // Try each DNS server through the UDP relay until one answers
            for (String dnsServer : ProxyNetworkPolicy.DNS_SERVERS) try {
                int id = new SecureRandom().nextInt(0x10000); ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream dns = new DataOutputStream(b);
                dns.write(new byte[]{0,0,0,1}); dns.write(InetAddress.getByName(dnsServer).getAddress());
                dns.writeShort(53); dns.writeShort(id); dns.writeShort(0x0100);
                dns.writeShort(1); dns.writeShort(0); dns.writeShort(0); dns.writeShort(0);
                for (String label : "example.com".split("\\.")) {
                    byte[] item = label.getBytes(StandardCharsets.US_ASCII);
                    dns.writeByte(item.length); dns.write(item);
                }
                dns.writeByte(0); dns.writeShort(1); dns.writeShort(1);
                byte[] query = b.toByteArray(); udp.send(new DatagramPacket(query, query.length));
                DatagramPacket outer = new DatagramPacket(new byte[2048], 2048); udp.receive(outer);
                byte[] data = outer.getData(); int length = outer.getLength();
                if (length < 10 || data[0] != 0 || data[1] != 0 || data[2] != 0) {
                    throw new IOException("UDP 转发响应无效");
                }
                // Length of the SOCKS5 UDP header, by address type, before the DNS message
                int offset = data[3] == 1 ? 10 : data[3] == 4 ? 22
                        : data[3] == 3 ? 7 + (data[4] & 0xFF) : length;
                if (length < offset + 12 || ((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF)) != id
                        || (data[offset + 2] & 0x80) == 0 || (data[offset + 3] & 0x0F) != 0
                        || ((data[offset + 6] & 0xFF) | (data[offset + 7] & 0xFF)) == 0) {
                    throw new IOException("");
                }
                return new Result(relay.getAddress().getHostAddress(), dnsServer);
            } catch (IOException failure) { last = failure; }
            throw new IOException("", last);
        } catch (Exception e) {
            throw new IOException("代理 UDP/DNS 不可用，未建立手机代理：" + e.getMessage(), e);
        }
    }

    static Socket authenticate(InetAddress proxy, int port, String user, String password,
                               Protector protector) throws Exception {
        Socket socks = new Socket();
        try {
            socks.bind(new InetSocketAddress(0));
            if (!protector.tcp(socks)) throw new IOException("");
            socks.connect(new InetSocketAddress(proxy, port), TIMEOUT); socks.setSoTimeout(TIMEOUT);
            OutputStream output = socks.getOutputStream();
            DataInputStream input = new DataInputStream(socks.getInputStream());
            boolean auth = !user.isEmpty() || !password.isEmpty();
            output.write(new byte[]{5, 1, (byte) (auth ? 2 : 0)}); output.flush();
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != (auth ? 2 : 0)) {
                throw new IOException("SOCKS5 认证方式不匹配");
            }
            if (auth) {
                byte[] u = user.getBytes(StandardCharsets.UTF_8);
                byte[] p = password.getBytes(StandardCharsets.UTF_8);
                if (u.length < 1 || u.length > 255 || p.length < 1 || p.length > 255) {
                    throw new IOException("代理用户名和密码需为 1–255 字节");
                }
                output.write(1); output.write(u.length); output.write(u);
                output.write(p.length); output.write(p); output.flush();
                if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) {
                    throw new IOException("");
                }
            }
            return socks;
        } catch (Exception e) { socks.close(); throw e; }
    }

    static InetSocketAddress reply(DataInputStream in, InetAddress fallback) throws Exception {
        if (in.readUnsignedByte() != 5) throw new IOException("");
        int status = in.readUnsignedByte();
        if (status != 0) throw new IOException("代理不支持所需连接，响应码 " + status);
        if (in.readUnsignedByte() != 0) throw new IOException("");
        InetAddress address; int type = in.readUnsignedByte();
        if (type == 1 || type == 4) {
            byte[] raw = new byte[type == 1 ? 4 : 16]; in.readFully(raw);
            address = InetAddress.getByAddress(raw);
        } else if (type == 3) {
            byte[] raw = new byte[in.readUnsignedByte()]; in.readFully(raw);
            address = InetAddress.getByName(new String(raw, StandardCharsets.US_ASCII));
        } else throw new IOException("");
        int port = in.readUnsignedShort();
        return new InetSocketAddress(address.isAnyLocalAddress() ? fallback : address, port);
    }
}
