/*
 * Tests DataChannel over real UDP on localhost. A channel opens on a free port with a listener
 * that queues a copy of each received payload. A peer socket then sends to the channel and waits
 * for its reply. The test expects the channel to learn its peer from the first datagram, send back
 * to that address, and end its receive thread once closed.
 */
package com.tencent.tcr.micro.cloudsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {

    /**
     * Holds at most 4 payloads; add throws if a fifth arrives before the test polls.
     */
    private final BlockingQueue<byte[]> mReceived = new ArrayBlockingQueue<>(4);

    private DataChannel openChannel(int port) throws Exception {
        DataChannel channel = new DataChannel(new DataChannel.Listener() {
            @Override
            public void onReceive(byte[] bytes, int bytesLength) {
                // Copies only the first bytesLength bytes, so the queued array equals the sent
                // payload even when the listener's array is longer.
                mReceived.add(Arrays.copyOf(bytes, bytesLength));
            }

            @Override
            public void onException(Exception e) {
            }
        }, port);
        channel.open();
        return channel;
    }

    @Test
    public void receivesFromPeerAndRepliesToIt() throws Exception {
        int port = freePort();
        DataChannel channel = openChannel(port);
        try (DatagramSocket peer = new DatagramSocket(0)) {
            peer.setSoTimeout(5000);
            // send returns false here because no datagram has arrived yet to give the channel a
            // peer address.
            assertFalse("no peer is known before a datagram arrives", channel.send(new byte[]{1}));

            byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
            peer.send(new DatagramPacket(hello, hello.length, new InetSocketAddress("127.0.0.1", port)));
            // poll waits up to 5 seconds and yields null on timeout, which fails the comparison.
            assertArrayEquals(hello, mReceived.poll(5, TimeUnit.SECONDS));

            assertTrue(channel.send("pong".getBytes(StandardCharsets.UTF_8)));
            DatagramPacket reply = new DatagramPacket(new byte[16], 16);
            // The peer blocks on receive for at most the 5-second socket timeout; 16 bytes is
            // enough to hold "pong".
            peer.receive(reply);
            assertEquals("pong", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
        } finally {
            channel.close();
        }
        // The channel is a thread: join waits up to 5 seconds for its receive loop to end after
        // close.
        channel.join(5000);
        assertFalse("close ends the receive thread", channel.isAlive());
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket closes on return so the
     * channel can bind that port.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
