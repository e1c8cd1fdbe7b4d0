package com.prirovan.connector.sdk.ntp.mutime;

import com.prirovan.connector.sdk.logging.C1Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An SNTP client (RFC 4330). The servers asked are the given host names, or, when the system
 * property {@value #SETTING} is set, the servers it lists instead ("host:port", several separated
 * by commas; the port defaults to 123).
 */
public final class Ntp {

    public static final String SETTING = "dailynews.ntp";

    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private static final Map<InetAddress, Integer> ports = new ConcurrentHashMap<>();

    private Ntp() {
    }

    /**
     * Resolves the servers in parallel; the ones not resolved within the timeout are left out.
     */
    public static InetAddress[] resolveMultipleNtpHosts(int timeoutMillis, String[] hosts) {
        String setting = System.getProperty(SETTING);
        String[] servers = setting != null && !setting.trim().isEmpty() ? setting.split(",") : hosts;

        ExecutorService resolver = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ntp-resolve");
            thread.setDaemon(true);
            return thread;
        });
        List<Future<InetAddress>> lookups = new ArrayList<>();
        List<Integer> lookupPorts = new ArrayList<>();
        for (String server : servers) {
            String host = server.trim();
            int port = NTP_PORT;
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(':') == colon) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            final String name = host;
            lookups.add(resolver.submit(() -> InetAddress.getByName(name)));
            lookupPorts.add(port);
        }

        long deadline = System.currentTimeMillis() + timeoutMillis;
        List<InetAddress> addresses = new ArrayList<>();
        for (int i = 0; i < lookups.size(); i++) {
            try {
                long left = Math.max(1, deadline - System.currentTimeMillis());
                InetAddress address = lookups.get(i).get(left, TimeUnit.MILLISECONDS);
                ports.put(address, lookupPorts.get(i));
                addresses.add(address);
            } catch (Exception e) {
                C1Logger.warn("[ntp] could not resolve " + servers[i].trim() + ": " + e);
            }
        }
        resolver.shutdownNow();
        return addresses.toArray(new InetAddress[0]);
    }

    /**
     * Asks every server once and keeps the answer with the shortest round trip in MuTime.
     *
     * @return true when at least one server gave a valid answer
     */
    public static boolean performNtpAlgorithm(int timeoutMillis, InetAddress[] addresses) {
        long bestDelay = Long.MAX_VALUE;
        long bestOffset = 0;
        for (InetAddress address : addresses) {
            Integer port = ports.get(address);
            try {
                long[] result = requestTime(address, port != null ? port : NTP_PORT, timeoutMillis);
                if (result[1] < bestDelay) {
                    bestOffset = result[0];
                    bestDelay = result[1];
                }
            } catch (IOException e) {
                C1Logger.warn("[ntp] no valid answer from " + address + ": " + e);
            }
        }
        if (bestDelay == Long.MAX_VALUE) {
            return false;
        }
        MuTime.saveSync(bestOffset);
        return true;
    }

    /**
     * One SNTP exchange.
     *
     * @return the clock offset (server minus local) and the round-trip delay, in milliseconds
     */
    static long[] requestTime(InetAddress address, int port, int timeoutMillis) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMillis);
            byte[] request = new byte[PACKET_SIZE];
            request[0] = 0x1B; // leap indicator 0, version 3, mode 3 (client)
            long originate = System.currentTimeMillis();
            writeTimestamp(request, 40, originate);
            socket.send(new DatagramPacket(request, request.length, address, port));

            byte[] response = new byte[PACKET_SIZE];
            DatagramPacket packet = new DatagramPacket(response, response.length);
            socket.receive(packet);
            long arrival = System.currentTimeMillis();

            int leap = (response[0] >> 6) & 0x3;
            int mode = response[0] & 0x7;
            int stratum = response[1] & 0xff;
            if (packet.getLength() < PACKET_SIZE || leap == 3 || (mode != 4 && mode != 5)
                    || stratum < 1 || stratum > 15) {
                throw new IOException("invalid answer (leap " + leap + ", mode " + mode + ", stratum " + stratum + ")");
            }
            // the server copies our transmit time into its originate field
            if (ByteBuffer.wrap(response, 24, 8).getLong() != ByteBuffer.wrap(request, 40, 8).getLong()) {
                throw new IOException("answer to another request");
            }
            long receive = readTimestamp(response, 32);
            long transmit = readTimestamp(response, 40);
            if (transmit == 0) {
                throw new IOException("answer without time");
            }
            long offset = ((receive - originate) + (transmit - arrival)) / 2;
            long delay = (arrival - originate) - (transmit - receive);
            return new long[]{offset, delay};
        }
    }

    /** Epoch milliseconds as a 64-bit NTP timestamp. */
    static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        ByteBuffer.wrap(buffer, offset, 8).putInt((int) seconds).putInt((int) fraction);
    }

    /** A 64-bit NTP timestamp as epoch milliseconds. */
    static long readTimestamp(byte[] buffer, int offset) {
        ByteBuffer in = ByteBuffer.wrap(buffer, offset, 8);
        long seconds = in.getInt() & 0xffffffffL;
        long fraction = in.getInt() & 0xffffffffL;
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }
}
