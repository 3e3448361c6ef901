package com.tencent.tcr.sdk.plugin.impl;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.plugin.bean.ConnectResponse;
import com.tencent.tcr.sdk.plugin.bean.UdpTrans;
import com.tencent.tcr.utils.GsonUtils;
import com.tencent.tcr.utils.StandardCharsets;

import java.nio.ByteBuffer;

/**
 * 数据通道DataChannel实现类<p>
 * @see CustomDataChannel
 */
public class DataChannelImpl implements CustomDataChannel
{
    @NonNull
    private final TcrSessionImpl session;
    private final int port;
    @NonNull
    private final ChannelListener listener;
    private final String label;
    /**
     * started turns true only after the cloud accepts the connect request. restarting marks a
     * reconnect whose success must not report onConnected a second time.
     */
    private boolean started;
    private boolean restarting;

    public static final String TAG = "DataChannelImpl";
    public static final String CUSTOM_TRANS_PREFIX = "custom_trans_";

    public interface ChannelListener extends CustomDataChannel.Observer
    {
        void onChannelClosed(int port, String label);
    }

    public DataChannelImpl(@NonNull TcrSessionImpl session, int port, String label, @NonNull ChannelListener listener)
    {
        this.session = session;
        this.port = port;
        this.listener = listener;
        this.label = label;
        started = false;
        restarting = false;
    }

    /**
     * 向云端发送WebRTC建立数据连接请求
     */
    private void requestConnection()
    {
        LogUtils.i(TAG, "requestWebRTCToCloudAppConnection() mPort=" + port + " label=" + label);

        TcrSessionImpl.SendCallback sendCallback = new TcrSessionImpl.SendCallback()
        {
            @Override
            public void onResponse(final String answerJson, String request)
            {
                final ConnectResponse resp = GsonUtils.fromJson(answerJson, ConnectResponse.class);
                if (resp == null)
                {
                    LogUtils.i(TAG, "requestWebRTCToCloudAppConnection() onResponse() fromJson fail.");
                    listener.onError(port, TcrCode.ERR_CREATE_FAILURE, "parse rsp fail");
                    return;
                }
                // Any nonzero code is a creation failure. started stays false, so start can be
                // tried again.
                if (resp.code != 0)
                {
                    LogUtils.e(TAG, "requestWebRTCToCloudAppConnection() onResponse() resp.code=" + resp.code);
                    listener.onError(port, TcrCode.ERR_CREATE_FAILURE, "rsp.code=" + resp.code);
                    return;
                }
                // On a restart, success only clears the flag, because the listener already got
                // onConnected from the first start.
                started = true;
                if (restarting) {
                    restarting = false;
                    return;
                }
                LogUtils.i(TAG, "requestWebRTCToCloudAppConnection() onResponse() success. label=" + label);

                // 对ChannelPlugin回调
                listener.onConnected(port);
            }

            @Override
            public void onTimeout()
            {
                LogUtils.i(TAG, "connect DataChannel " + port + " timeout!");
                listener.onError(port, TcrCode.ERR_CREATE_FAILURE, "create DataChannel timeout.");
            }
        };

        // WebRTC方案2使用UdpTrans消息
        if (session.getWebRtcPlan() == 2)
        {
            UdpTrans udpTrans = new UdpTrans(port, label);
            session.ackSend(udpTrans, sendCallback);
        }
        else
        {
            // 请求打开端口，二进制协议：11字节头部（类型、端口低/高字节），其后为label
            byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
            // The frame is an 11-byte header plus the UTF-8 label, and bytes 1 to 8 stay zero.
            // Example: label "ab" and port 6000 (0x1770) give 13 bytes, with bytes[9]=0x70 and
            // bytes[10]=0x17.
            int length = labelBytes.length + 11;
            byte[] bytes = new byte[length];
            bytes[0] = (byte) 89;
            bytes[9] = (byte) (port & 0xff);
            // Only the low 16 bits of port are sent, little-endian.
            bytes[10] = (byte) (port >> 8 & 0xff);
            for (int i = 11; i < length; i++)
            {
                bytes[i] = labelBytes[i - 11];
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            session.cgSend(byteBuffer, sendCallback);
        }            
    }

    public void restart()
    {
        LogUtils.i(TAG, "restart  DataChannel " + port);
        // started is cleared first, or start would return at once without reopening.
        restarting = true;
        started = false;
        start();
    }

    /**
     * Returns false with no listener call when already started. If openChannel fails,
     * CREATE_FAILURE is reported and false is returned. The cloud request is sent only after the
     * channel opens.
     */
    public boolean start()
    {
        if (started)
        {
            LogUtils.w(TAG, "start() mPort=" + port + " mStarted=true");
            return false;
        }

        LogUtils.i(TAG, "start() mPort=" + port);

        boolean ret = session.openChannel(label, new TcrSessionImpl.ChannelStateListener()
        {
            @Override
            public void onOpen()
            {
                LogUtils.i(TAG, "start() onOpen() mLabel=" + label);
                // 在 WebRTC 通道打开时，请云端打开 data app
                requestConnection();
            }

            @Override
            public void onClosed()
            {
                LogUtils.w(TAG, "start() onClosed() mLabel=" + label);
                listener.onError(port, TcrCode.ERR_CLOSED,  "DataChannel is closed.");
            }
        });
        if (!ret)
        {
            LogUtils.e(TAG, "start() failed mPort=" + port + " mLabel=" + label);
            listener.onError(port, TcrCode.ERR_CREATE_FAILURE, "create DataChannel failed.");
        }
        return ret;
    }

    public void onReceive(ByteBuffer buffer)
    {
        LogUtils.d(TAG, "onReceive() mPort=" + port);

        // 收到的数据（云端）
        listener.onMessage(port, buffer);
    }

    /**
     * 发送数据
     * @param data 发送数据字节序列
     * @return 成功返回true，失败返回false
     */
    @Override
    public boolean send(ByteBuffer data)
    {
        LogUtils.d(TAG, "send data for label:" + label);
        // The size is the bytes left to send, from position() to limit(). Over 1200 returns false
        // and sends nothing.
        if(data.remaining() > 1200)
        {
            LogUtils.e(TAG, "Send data failed, due to Max data length is 1200");
            return false;
        }
        session.send(label, data);
        return true;
    }

    /**
     * 关闭Channel
     */
    @Override
    public void close()
    {
        boolean result = session.closeChannel(label);
        LogUtils.i(TAG, "close port:" + port + " result:" + result);
        // The listener is told the channel closed whatever closeChannel returned. Clearing started
        // lets a later start reopen it.
        listener.onChannelClosed(port, label);
        started = false;
    }

    /**
     * 获取数据通道的Label
     * @return label值
     */
    public String getLabel()
    {
        return label;
    }
}
