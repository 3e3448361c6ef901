package com.tencent.tcr.micro.cloudsdk;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * This class provides implementation of data-channel based on UDP socket.
 * After the method {@link #open} is called the channel should be working.
 *
 * Received data will be forwarded to the implementation of {@link Listener}.
 */
public class DataChannel extends Thread {
    private static final String TAG = "DataChannel";
    private final DatagramSocket mDatagramSocket;
    private volatile SocketAddress mRemoteAddress;
    private final Listener mListener;

    /**
     * This interface is to be implemented for the reception of data.
     */
    public interface Listener {
        /**
         * Callback to receive data from other endpoint.
         * Executed in thread, could be a BLOCK operation.
         *
         * @param bytes       Received data buffer.
         * @param bytesLength Received data length.
         */
        void onReceive(byte[] bytes, int bytesLength);

        /**
         * Callback to encounter an exception.
         * Executed in thread, could be a BLOCK operation.
         *
         * @param e Exception.
         */
        void onException(Exception e);
    }

    /**
     * Constructor of {@link DataChannel}, could throw SocketException if creating or binding the socket failed.
     *
     * @param listener Implementation for receiving data.
     * @param localPort Local udp port to bind.
     * @throws SocketException Thrown if creating or binding the DatagramSocket failed.
     */
    public DataChannel(Listener listener, int localPort) throws SocketException {
        mListener = listener;
        // Created unbound so that address reuse can be set before binding. Binding to loopback
        // means only local peers can reach this channel.
        mDatagramSocket = new DatagramSocket(null);
        mDatagramSocket.setReuseAddress(true);
        mDatagramSocket.bind(new InetSocketAddress("127.0.0.1", localPort));
    }

    /**
     * Send data to other endpoint.
     *
     * @param bytes bytes to send.
     * @return      Send result.
     */
    public boolean send(byte[] bytes) {
        // Read the volatile field once so the null check and the send use the same address.
        SocketAddress remoteAddress = mRemoteAddress;
        // The peer is learned only from received packets, so sending fails until the first
        // datagram arrives.
        if (remoteAddress == null) {
            Log.w(TAG, "sendData() remoteAddress=null");
            return false;
        } else {
            try {
                DatagramPacket dp = new DatagramPacket(bytes, bytes.length, remoteAddress);
                mDatagramSocket.send(dp);
                Log.v(TAG, "sendData() len=" + bytes.length);
            } catch (Throwable t) {
                // Rethrows IOException from the socket unchecked, so callers of send must catch it
                // themselves.
                throw sneakyThrow(t);
            }
            return true;
        }
    }

    /**
     * Start this channel, should be called after {@link #DataChannel(Listener, int)} to trigger the run.
     */
    public void open() {
        Log.i(TAG, "open()");
        super.start();
    }

    /**
     * Thread running.
     */
    @Override
    public void run() {
        Log.i(TAG, "run() start");
        // One buffer is reused for every packet. The array handed to onReceive is overwritten by
        // the next receive, so the listener must copy what it keeps. Datagrams longer than 4096
        // bytes are truncated.
        byte[] recvBuffer = new byte[4096];
        while (true) {
            DatagramPacket datagramPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
            IOException exception = null;
            try {
                mDatagramSocket.receive(datagramPacket);
            } catch (SocketException e) {
                Log.w(TAG, "run() e=" + e.getMessage());
                break;
            } catch (IOException e) {
                exception = e;
                Log.e(TAG, "run() e=" + e.getMessage());
            }
            if (exception != null) {
                try {
                    mListener.onException(exception);
                } catch (Throwable t) {
                    Log.w(TAG, "run() catch mListener.onException=" + t.getMessage());
                }
            } else if (!isInterrupted()) {
                // The sender of the latest packet becomes the target for send().
                mRemoteAddress = datagramPacket.getSocketAddress();
                try {
                    Log.v(TAG, "run() onReceive len=" + datagramPacket.getLength());
                    mListener.onReceive(datagramPacket.getData(), datagramPacket.getLength());
                } catch (Throwable t) {
                    Log.w(TAG, "run() catch mListener.onReceive=" + t.getMessage());
                }
            } else {
                Log.i(TAG, "run() thread interrupted.");
                break;
            }
        }
        close();
        Log.i(TAG, "run() end");
    }

    /**
     * Close this channel.
     */
    public void close() {
        Log.i(TAG, "close()");
        mDatagramSocket.close();
    }

    /**
     * Rethrows the given throwable unchanged, even if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
