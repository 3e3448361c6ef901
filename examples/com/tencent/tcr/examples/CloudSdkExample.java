/*
 * Sends one UDP message through a DataChannel on the loopback interface and reads back the
 * channel's reply. A free port is found first, and the channel listens on it and answers each
 * datagram with "ack " plus its text. A second socket then plays the game: it sends one line to
 * that port and waits for the answer. The channel must be opened before the game sends, and it is
 * closed after the reply is printed.
 */
package com.tencent.tcr.examples;

import com.tencent.tcr.micro.cloudsdk.DataChannel;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cloudsdk part: the host app opens a UDP data channel on 127.0.0.1 and answers whatever the game sends.
 * The game's side is played here by a plain UDP socket.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSdkExample {

    @Test
    public void run() throws Exception {
        // Binding port 0 lets the OS choose a free port. The probe is closed as soon as its number
        // is read, which frees the port for the channel to use.
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // The channel is held in a one-element array so that the anonymous listener can use the
        // channel while it is still being built. A plain local would have to be effectively final
        // and would not yet be assigned.
        final DataChannel[] channel = new DataChannel[1];
        channel[0] = new DataChannel(new DataChannel.Listener() {
            @Override
            public void onReceive(byte[] bytes, int bytesLength) {
                String text = new String(bytes, 0, bytesLength, StandardCharsets.UTF_8);
                System.out.println("[cloudsdk] app got: " + text);
                // The test relies on this reply reaching the game socket. For example, "hello from
                // the game" comes back as "ack hello from the game", which is 23 bytes.
                channel[0].send(("ack " + text).getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void onException(Exception e) {
                System.out.println("[cloudsdk] error: " + e);
            }
        }, port);
        // The channel must be open before the game sends. Otherwise the datagram finds nothing
        // listening, and receive below waits until its timeout.
        channel[0].open();

        try (DatagramSocket game = new DatagramSocket(0)) {
            // With the timeout set, receive throws SocketTimeoutException after 5 s without a
            // reply instead of blocking the test forever.
            game.setSoTimeout(5000);
            byte[] hello = "hello from the game".getBytes(StandardCharsets.UTF_8);
            game.send(new DatagramPacket(hello, hello.length, new InetSocketAddress("127.0.0.1", port)));
            // A reply longer than 256 bytes is cut to the buffer size. getLength then reports only
            // the bytes that were kept.
            DatagramPacket reply = new DatagramPacket(new byte[256], 256);
            game.receive(reply);
            System.out.println("[cloudsdk] game got: "
                    + new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
        }
        channel[0].close();
    }
}
