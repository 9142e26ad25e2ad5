// Stands in for ExoPlayer's RTMP extension (com.google.android.exoplayer2.ext.rtmp), which Maven
// does not serve. A small RTMP client: handshake, connect, createStream and play, then hands out
// the received audio, video and data messages as an FLV stream for ExoPlayer's FlvExtractor.
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class RtmpDataSource extends BaseDataSource {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Uri uri;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private int inChunkSize = 128;
    private long windowAckSize = 2500000;
    private long received;
    private long lastAck;
    private int streamId;
    private byte[] pending = new byte[0];
    private int pendingPos;
    private final Map<Integer, ChunkState> chunkStates = new HashMap<>();

    /** What a chunk stream remembers from its previous header and the message being assembled. */
    private static final class ChunkState {
        long timestamp;
        long delta;
        int length;
        int type;
        int messageStreamId;
        boolean extended;
        ByteArrayOutputStream payload;
    }

    public RtmpDataSource() {
        super(true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        uri = dataSpec.uri;
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        int slash = path.indexOf('/');
        String app = slash < 0 ? path : path.substring(0, slash);
        String stream = slash < 0 ? "" : path.substring(slash + 1);
        if (uri.getQuery() != null) stream += "?" + uri.getQuery();
        int port = uri.getPort() > 0 ? uri.getPort() : 1935;
        String tcUrl = "rtmp://" + uri.getHost() + ":" + port + "/" + app;

        socket = new Socket();
        socket.connect(new InetSocketAddress(uri.getHost(), port), 10000);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        handshake();

        Map<String, Object> params = new HashMap<>();
        params.put("app", app);
        params.put("flashVer", "LNX 9,0,124,2");
        params.put("tcUrl", tcUrl);
        params.put("fpad", false);
        params.put("capabilities", 15.0);
        params.put("audioCodecs", 3191.0);
        params.put("videoCodecs", 252.0);
        params.put("videoFunction", 1.0);
        sendCommand(3, 0, "connect", 1.0, params);
        awaitResult(1.0);
        sendCommand(3, 0, "createStream", 2.0, null);
        List<Object> result = awaitResult(2.0);
        streamId = result.size() > 3 && result.get(3) instanceof Double ? ((Double) result.get(3)).intValue() : 1;
        // User control: set buffer length of 3 s for the stream.
        byte[] buffer = new byte[10];
        putInt(buffer, 0, 3, 2);
        putInt(buffer, 2, streamId, 4);
        putInt(buffer, 6, 3000, 4);
        sendMessage(2, 4, 0, buffer);
        sendCommand(8, streamId, "play", 0.0, null, stream, -2.0);

        // FLV header with audio and video, then PreviousTagSize0.
        pending = new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
        pendingPos = 0;
        transferStarted(dataSpec);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) return 0;
        while (pendingPos >= pending.length) {
            ChunkState message;
            try {
                message = readMessage();
            } catch (EOFException e) {
                return C.RESULT_END_OF_INPUT;
            }
            handleMessage(message);
        }
        int count = Math.min(readLength, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, buffer, offset, count);
        pendingPos += count;
        bytesTransferred(count);
        return count;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
            transferEnded();
        }
        uri = null;
    }

    private void handshake() throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        for (int i = 0; i < 8; i++) c1[i] = 0;
        out.write(3);
        out.write(c1);
        out.flush();
        if (in.readUnsignedByte() != 3) throw new IOException("RTMP: unsupported server version");
        byte[] s1 = new byte[1536];
        in.readFully(s1);
        out.write(s1);
        out.flush();
        in.readFully(new byte[1536]);
    }

    /** Waits for the _result of a command; an _error or a failed onStatus ends the open. */
    private List<Object> awaitResult(double transaction) throws IOException {
        while (true) {
            ChunkState message = readMessage();
            if (message.type != 20) {
                handleMessage(message);
                continue;
            }
            List<Object> values = readAmf(message.payload.toByteArray());
            Object name = values.isEmpty() ? null : values.get(0);
            Object id = values.size() > 1 ? values.get(1) : null;
            if ("_error".equals(name)) throw new IOException("RTMP: command failed " + values);
            if ("_result".equals(name) && id instanceof Double && (Double) id == transaction) return values;
        }
    }

    /** Protocol control messages are applied; media becomes FLV tags in the pending buffer. */
    private void handleMessage(ChunkState message) throws IOException {
        byte[] data = message.payload.toByteArray();
        switch (message.type) {
            case 1:
                inChunkSize = (int) (getUInt(data, 0, 4) & 0x7FFFFFFF);
                break;
            case 5:
                windowAckSize = getUInt(data, 0, 4);
                break;
            case 6:
                byte[] ack = new byte[4];
                putInt(ack, 0, (int) windowAckSize, 4);
                sendMessage(2, 5, 0, ack);
                break;
            case 4:
                if (data.length >= 6 && getUInt(data, 0, 2) == 6) {
                    // Ping request: answer with a pong carrying the same time.
                    byte[] pong = new byte[6];
                    putInt(pong, 0, 7, 2);
                    System.arraycopy(data, 2, pong, 2, 4);
                    sendMessage(2, 4, 0, pong);
                }
                break;
            case 20:
                List<Object> values = readAmf(data);
                if ("onStatus".equals(values.isEmpty() ? null : values.get(0))) {
                    Object info = values.size() > 3 ? values.get(3) : null;
                    if (info instanceof Map && "error".equals(((Map<?, ?>) info).get("level"))) {
                        throw new IOException("RTMP: " + ((Map<?, ?>) info).get("code"));
                    }
                }
                break;
            case 8:
            case 9:
            case 18:
                appendTags(flvTag(message.type, message.timestamp, data, 0, data.length));
                break;
            case 22:
                // Aggregate: already FLV tags, each followed by its previous tag size.
                appendTags(data);
                break;
            default:
                break;
        }
    }

    private void appendTags(byte[] tags) {
        byte[] rest = new byte[pending.length - pendingPos + tags.length];
        System.arraycopy(pending, pendingPos, rest, 0, pending.length - pendingPos);
        System.arraycopy(tags, 0, rest, pending.length - pendingPos, tags.length);
        pending = rest;
        pendingPos = 0;
    }

    private static byte[] flvTag(int type, long timestamp, byte[] data, int offset, int length) {
        byte[] tag = new byte[11 + length + 4];
        tag[0] = (byte) type;
        putInt(tag, 1, length, 3);
        putInt(tag, 4, (int) (timestamp & 0xFFFFFF), 3);
        tag[7] = (byte) (timestamp >> 24);
        System.arraycopy(data, offset, tag, 11, length);
        putInt(tag, 11 + length, 11 + length, 4);
        return tag;
    }

    /** Reads chunks until one message is complete. */
    private ChunkState readMessage() throws IOException {
        while (true) {
            int basic = readByte();
            int fmt = basic >> 6;
            int csid = basic & 0x3F;
            if (csid == 0) csid = 64 + readByte();
            else if (csid == 1) csid = 64 + readByte() + readByte() * 256;
            ChunkState state = chunkStates.get(csid);
            if (state == null) {
                state = new ChunkState();
                chunkStates.put(csid, state);
            }
            boolean newMessage = state.payload == null;
            if (fmt <= 2) {
                long time = readUInt(3);
                if (fmt <= 1) {
                    state.length = (int) readUInt(3);
                    state.type = readByte();
                }
                if (fmt == 0) {
                    byte[] sid = readBytes(4);
                    state.messageStreamId = (sid[0] & 0xFF) | (sid[1] & 0xFF) << 8 | (sid[2] & 0xFF) << 16 | (sid[3] & 0xFF) << 24;
                }
                state.extended = time == 0xFFFFFF;
                if (state.extended) time = readUInt(4);
                if (fmt == 0) {
                    state.timestamp = time;
                    state.delta = 0;
                } else {
                    state.delta = time;
                    state.timestamp += time;
                }
                newMessage = true;
            } else {
                if (state.extended) readUInt(4);
                if (newMessage) state.timestamp += state.delta;
            }
            if (newMessage && state.payload == null) state.payload = new ByteArrayOutputStream(state.length);
            int remaining = state.length - state.payload.size();
            byte[] part = readBytes(Math.min(inChunkSize, remaining));
            state.payload.write(part, 0, part.length);
            if (state.payload.size() >= state.length) {
                ChunkState message = new ChunkState();
                message.timestamp = state.timestamp;
                message.type = state.type;
                message.length = state.length;
                message.messageStreamId = state.messageStreamId;
                message.payload = state.payload;
                state.payload = null;
                return message;
            }
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        countReceived(1);
        return b;
    }

    private byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        in.readFully(bytes);
        countReceived(count);
        return bytes;
    }

    private long readUInt(int size) throws IOException {
        return getUInt(readBytes(size), 0, size);
    }

    /** Acknowledges received bytes once per window, as the server asked. */
    private void countReceived(int count) throws IOException {
        received += count;
        if (received - lastAck >= windowAckSize / 2) {
            lastAck = received;
            byte[] ack = new byte[4];
            putInt(ack, 0, (int) received, 4);
            sendMessage(2, 3, 0, ack);
        }
    }

    private void sendCommand(int csid, int messageStreamId, String name, Object... args) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeAmf(body, name);
        for (Object arg : args) writeAmf(body, arg);
        sendMessage(csid, 20, messageStreamId, body.toByteArray());
    }

    /** Sends one message as a type 0 chunk followed by type 3 chunks of 128 bytes. */
    private void sendMessage(int csid, int type, int messageStreamId, byte[] payload) throws IOException {
        ByteArrayOutputStream chunked = new ByteArrayOutputStream();
        byte[] header = new byte[12];
        header[0] = (byte) csid;
        putInt(header, 4, payload.length, 3);
        header[7] = (byte) type;
        header[8] = (byte) messageStreamId;
        header[9] = (byte) (messageStreamId >> 8);
        header[10] = (byte) (messageStreamId >> 16);
        header[11] = (byte) (messageStreamId >> 24);
        chunked.write(header, 0, 12);
        for (int pos = 0; pos < payload.length; pos += 128) {
            if (pos > 0) chunked.write(0xC0 | csid);
            chunked.write(payload, pos, Math.min(128, payload.length - pos));
        }
        out.write(chunked.toByteArray());
        out.flush();
    }

    private static void writeAmf(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(5);
        } else if (value instanceof Double) {
            out.write(0);
            long bits = Double.doubleToLongBits((Double) value);
            for (int i = 7; i >= 0; i--) out.write((int) (bits >> (i * 8)));
        } else if (value instanceof Boolean) {
            out.write(1);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            out.write(2);
            writeAmfString(out, (String) value);
        } else if (value instanceof Map) {
            out.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeAmfString(out, (String) entry.getKey());
                writeAmf(out, entry.getValue());
            }
            out.write(0);
            out.write(0);
            out.write(9);
        }
    }

    private static void writeAmfString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(UTF8);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static List<Object> readAmf(byte[] data) {
        List<Object> values = new ArrayList<>();
        int[] pos = {0};
        try {
            while (pos[0] < data.length) values.add(readAmfValue(data, pos));
        } catch (RuntimeException e) {
            // A value this reader does not know ends the list.
        }
        return values;
    }

    private static Object readAmfValue(byte[] data, int[] pos) {
        int type = data[pos[0]++] & 0xFF;
        switch (type) {
            case 0:
                double number = Double.longBitsToDouble(getUInt(data, pos[0], 4) << 32 | getUInt(data, pos[0] + 4, 4));
                pos[0] += 8;
                return number;
            case 1:
                return data[pos[0]++] != 0;
            case 2:
                return readAmfString(data, pos);
            case 3:
            case 8:
                if (type == 8) pos[0] += 4;
                Map<String, Object> map = new HashMap<>();
                while (true) {
                    String key = readAmfString(data, pos);
                    if (key.isEmpty() && (data[pos[0]] & 0xFF) == 9) {
                        pos[0]++;
                        return map;
                    }
                    map.put(key, readAmfValue(data, pos));
                }
            case 5:
            case 6:
                return null;
            case 10:
                int count = (int) getUInt(data, pos[0], 4);
                pos[0] += 4;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) list.add(readAmfValue(data, pos));
                return list;
            case 11:
                pos[0] += 10;
                return null;
            default:
                throw new IllegalStateException("AMF0 type " + type);
        }
    }

    private static String readAmfString(byte[] data, int[] pos) {
        int length = (int) getUInt(data, pos[0], 2);
        String value = new String(data, pos[0] + 2, length, UTF8);
        pos[0] += 2 + length;
        return value;
    }

    private static long getUInt(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) value = value << 8 | (data[offset + i] & 0xFF);
        return value;
    }

    private static void putInt(byte[] data, int offset, int value, int size) {
        for (int i = 0; i < size; i++) data[offset + i] = (byte) (value >> ((size - 1 - i) * 8));
    }
}
