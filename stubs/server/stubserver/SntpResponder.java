// Stand-in for the NTP time servers: an SNTP responder (RFC 4330) on a local UDP port.
package stubserver;

import com.prirovan.connector.sdk.ntp.mutime.Ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Answers SNTP requests on a free loopback UDP port with its clock: the system clock, or that
 * clock moved by the offset a test set. start() points the connector's NTP setting, the system
 * property {@value Ntp#SETTING}, at it.
 */
public final class SntpResponder {

    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private static SntpResponder running;

    private final DatagramSocket socket;
    private volatile long clockOffsetMillis;

    private SntpResponder() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "sntp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the responder once per JVM and sets the setting; returns the running instance. */
    public static synchronized SntpResponder start() throws IOException {
        if (running == null) {
            running = new SntpResponder();
        }
        System.setProperty(Ntp.SETTING, "127.0.0.1:" + running.socket.getLocalPort());
        return running;
    }

    /** For tests: the responder's clock runs this many milliseconds ahead of the system clock. */
    public void setClockOffset(long millis) {
        clockOffsetMillis = millis;
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + clockOffsetMillis;
                if (request.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue; // not a client request
                }
                byte[] answer = new byte[48];
                answer[0] = (byte) ((buffer[0] & 0x38) | 4); // leap 0, the client's version, mode 4 (server)
                answer[1] = 1; // stratum 1: a reference clock
                answer[2] = buffer[2];
                answer[3] = (byte) -20; // precision about a microsecond
                System.arraycopy("LOCL".getBytes(), 0, answer, 12, 4);
                writeTimestamp(answer, 16, received);
                System.arraycopy(buffer, 40, answer, 24, 8); // originate = the client's transmit time
                writeTimestamp(answer, 32, received);
                writeTimestamp(answer, 40, System.currentTimeMillis() + clockOffsetMillis);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                // a broken request: wait for the next one
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        ByteBuffer.wrap(buffer, offset, 8).putInt((int) seconds).putInt((int) fraction);
    }
}
