/*
 * Queries an NTP server once over UDP and keeps the result as a corrected clock reading paired
 * with a monotonic reference. requestTime sends a 48-byte client packet stamped with the local
 * send time, reads the reply into the same buffer, and uses the reply's timestamps to compute
 * round-trip time and the corrected time at reception. The getters return those fields, which
 * change only on success: they read zero before the first success and keep old values after a
 * failure.
 */
package sg.com.norreto.skylink.sdk.rtc;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple NTP (Network Time Protocol) client implementation.
 */
final class NtpTimeClient {

    private long ntpTime;
    /**
     * The elapsedRealtime() value taken when the response arrived, the moment that ntpTime
     * describes.
     */
    private long ntpTimeReference;
    private long roundTripTime;

    /**
     * Sends an NTP request to the given host and processes the response.
     *
     * @param ntpHost host name of the server.
     * @param timeout network timeout in milliseconds.
     * @return true if the transaction was successful.
     */
    public final boolean requestTime(String ntpHost, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(ntpHost);

            // The reply is received into this same buffer, so the offsets read after receive hold
            // the server's fields.
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // Leap indicator 0, version 3, mode 3 (client).
            buffer[0] = 0x1B;

            long requestTicks = System.currentTimeMillis();
            long requestTicksReference = SystemClock.elapsedRealtime();
            long seconds = requestTicks / 1000L;
            long fraction = requestTicks - seconds * 1000L;
            // Offset between 1900 (NTP epoch) and 1970 (Unix epoch) in seconds.
            seconds += 0x83AA7E80L;
            buffer[40] = (byte) (seconds >> 24);
            buffer[41] = (byte) (seconds >> 16);
            buffer[42] = (byte) (seconds >> 8);
            buffer[43] = (byte) seconds;
            // Converts milliseconds to a 32-bit binary fraction, e.g. 500 ms gives 500 * 2^32 /
            // 1000 = 0x80000000; only its top three bytes are written.
            fraction = (fraction * 0x100000000L) / 1000L;
            buffer[44] = (byte) (fraction >> 24);
            buffer[45] = (byte) (fraction >> 16);
            buffer[46] = (byte) (fraction >> 8);
            buffer[47] = (byte) (Math.random() * 255.0);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicksReference = SystemClock.elapsedRealtime();
            // Wall-clock send time plus monotonic elapsed time, so a clock change during the
            // exchange does not skew it.
            long responseTicks = requestTicks + (responseTicksReference - requestTicksReference);

            seconds = readInt32(buffer, 24);
            fraction = readInt32(buffer, 28);
            long originateTicks = ((seconds - 0x83AA7E80L) * 1000) + ((fraction * 1000L) / 0x100000000L);

            seconds = readInt32(buffer, 32);
            fraction = readInt32(buffer, 36);
            long receiveTicks = ((seconds - 0x83AA7E80L) * 1000) + ((fraction * 1000L) / 0x100000000L);

            seconds = readInt32(buffer, 40);
            fraction = readInt32(buffer, 44);
            long transmitTicks = ((seconds - 0x83AA7E80L) * 1000) + ((fraction * 1000L) / 0x100000000L);

            // Example: sent at 1000, server received at 1600 and transmitted at 1610, reply after
            // 20 ms elapsed (local 1020): round trip is 20 - 10 = 10.
            roundTripTime = responseTicksReference - requestTicksReference - (transmitTicks - receiveTicks);
            // Same example: offset is ((1600 - 1000) + (1610 - 1020)) / 2 = 595, so ntpTime = 1020
            // + 595 = 1615.
            ntpTime = responseTicks + ((receiveTicks - originateTicks) + (transmitTicks - responseTicks)) / 2;
            ntpTimeReference = responseTicksReference;
            return true;
        } catch (Exception e) {
            // An unknown host, receive timeout or I/O error all land here.
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public final long getNtpTime() {
        return ntpTime;
    }

    public final long getNtpTimeReference() {
        return ntpTimeReference;
    }

    public final long getRoundTripTime() {
        return roundTripTime;
    }

    /**
     * Reads four bytes big-endian as an unsigned value; each negative byte is mapped back to
     * 128..255, e.g. (byte) 0xFF, which is -1, becomes 255.
     */
    private static long readInt32(byte[] buffer, int offset) {
        long b1 = buffer[offset];
        if ((b1 & 0x80) == 0x80) {
            b1 = 0x80 + (b1 & 0x7F);
        }
        long b2 = buffer[offset + 1];
        if ((b2 & 0x80) == 0x80) {
            b2 = 0x80 + (b2 & 0x7F);
        }
        long b3 = buffer[offset + 2];
        if ((b3 & 0x80) == 0x80) {
            b3 = 0x80 + (b3 & 0x7F);
        }
        long b4 = buffer[offset + 3];
        if ((b4 & 0x80) == 0x80) {
            b4 = 0x80 + (b4 & 0x7F);
        }
        return (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
    }
}
