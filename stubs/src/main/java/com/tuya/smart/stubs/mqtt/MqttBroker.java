/*
 * A STAND-IN FOR THE MQTT BROKER. The SDK's MQTT broker is a server that commands devices and
 * can't be had here, so this small broker on loopback speaks the part of MQTT 3.1.1 that the SDK's
 * channel uses (connect, subscribe, unsubscribe, publish at QoS 0 and 1, ping, disconnect) and
 * passes each published message on to the clients whose subscriptions match its topic, and to the
 * cloud's listeners. It keeps no sessions and no retained messages.
 */
package com.tuya.smart.stubs.mqtt;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;

/**
 * An accept thread starts one reader thread per connection; each reader decodes packets and sends
 * replies, and every PUBLISH a client sends goes through deliver() to the broker's listeners and
 * to each client with a matching filter, all at QoS 0.
 */
public class MqttBroker {
    private final ServerSocket server;
    private final Set<Client> clients = new CopyOnWriteArraySet<>();
    private final List<BiConsumer<String, byte[]>> listeners = new CopyOnWriteArrayList<>();

    private MqttBroker(ServerSocket server) {
        this.server = server;
        Thread accept = new Thread(this::acceptLoop, "mqtt-broker");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Starts a broker on a free port of loopback.
     */
    public static MqttBroker start() throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        return new MqttBroker(server);
    }

    /**
     * The address that MQTT clients connect to.
     */
    public String getUrl() {
        return "tcp://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Client client : clients) {
            client.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Client client = new Client(server.accept());
                clients.add(client);
                Thread reader = new Thread(client::readLoop, "mqtt-broker-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Publishes a message from the broker's own side, as the cloud does when it commands a device.
     */
    public void publish(String topic, byte[] payload) {
        deliver(topic, payload);
    }

    /**
     * Hears every message that passes the broker (topic and payload), as the cloud hears what the
     * devices report.
     */
    public void listen(BiConsumer<String, byte[]> listener) {
        listeners.add(listener);
    }

    private void deliver(String topic, byte[] payload) {
        for (BiConsumer<String, byte[]> listener : listeners) {
            listener.accept(topic, payload);
        }
        for (Client client : clients) {
            if (client.subscribed(topic)) {
                client.send(0x30, concat(string(topic), payload));
            }
        }
    }

    /**
     * MQTT topic filter match: "+" stands for one level, "#" for all the levels that follow.
     */
    static boolean matches(String filter, String topic) {
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            // A filter that starts with "+" or "#" also matches topics beginning with "$" here,
            // whereas MQTT 3.1.1 keeps such filters from matching those topics.
            if (f[i].equals("#")) {
                return true;
            }
            if (i >= t.length || !(f[i].equals("+") || f[i].equals(t[i]))) {
                return false;
            }
        }
        return f.length == t.length;
    }

    private static byte[] string(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return concat(new byte[]{(byte) (bytes.length >> 8), (byte) bytes.length}, bytes);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private class Client {
        private final Socket socket;
        private final Set<String> filters = new CopyOnWriteArraySet<>();

        Client(Socket socket) {
            this.socket = socket;
        }

        boolean subscribed(String topic) {
            for (String filter : filters) {
                if (matches(filter, topic)) {
                    return true;
                }
            }
            return false;
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int header = in.read();
                    if (header < 0) {
                        break;
                    }
                    byte[] body = new byte[remainingLength(in)];
                    in.readFully(body);
                    if (!handle(header, new DataInputStream(new ByteArrayInputStream(body)), body.length)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
            }
        }

        /**
         * Handles one packet; false when the client disconnects.
         */
        private boolean handle(int header, DataInputStream body, int length) throws IOException {
            switch (header >> 4) {
                case 1: // CONNECT: accepted, no session present
                    // The CONNECT flags and payload are never read, so the protocol name and
                    // level, client id, credentials and will are ignored, and the answer is always
                    // return code 0; MQTT 3.1.1 has a server refuse an unsupported protocol level
                    // and publish a client's will when its connection drops without DISCONNECT.
                    send(0x20, new byte[]{0, 0});
                    return true;
                case 3: { // PUBLISH
                    int qos = (header >> 1) & 3;
                    String topic = readString(body);
                    int used = 2 + topic.getBytes(StandardCharsets.UTF_8).length;
                    if (qos > 0) {
                        int id = body.readUnsignedShort();
                        used += 2;
                        send(0x40, new byte[]{(byte) (id >> 8), (byte) id});
                    }
                    byte[] payload = new byte[length - used];
                    body.readFully(payload);
                    deliver(topic, payload);
                    return true;
                }
                case 8: { // SUBSCRIBE: granted at QoS 0
                    int id = body.readUnsignedShort();
                    List<Byte> granted = new ArrayList<>();
                    int left = length - 2;
                    while (left > 0) {
                        String filter = readString(body);
                        body.readUnsignedByte();
                        left -= 3 + filter.getBytes(StandardCharsets.UTF_8).length;
                        filters.add(filter);
                        granted.add((byte) 0);
                    }
                    byte[] ack = new byte[2 + granted.size()];
                    ack[0] = (byte) (id >> 8);
                    ack[1] = (byte) id;
                    for (int i = 0; i < granted.size(); i++) {
                        ack[2 + i] = granted.get(i);
                    }
                    send(0x90, ack);
                    return true;
                }
                case 10: { // UNSUBSCRIBE
                    int id = body.readUnsignedShort();
                    int left = length - 2;
                    while (left > 0) {
                        String filter = readString(body);
                        left -= 2 + filter.getBytes(StandardCharsets.UTF_8).length;
                        filters.remove(filter);
                    }
                    send(0xB0, new byte[]{(byte) (id >> 8), (byte) id});
                    return true;
                }
                case 12: // PINGREQ
                    send(0xD0, new byte[0]);
                    return true;
                case 14: // DISCONNECT
                    return false;
                default: // PUBACK and the rest need no answer here
                    return true;
            }
        }

        synchronized void send(int header, byte[] body) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(header);
                int length = body.length;
                do {
                    int digit = length % 128;
                    length /= 128;
                    out.write(length > 0 ? digit | 0x80 : digit);
                } while (length > 0);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static int remainingLength(DataInputStream in) throws IOException {
        int value = 0;
        int multiplier = 1;
        int digit;
        do {
            digit = in.read();
            if (digit < 0) {
                throw new EOFException();
            }
            value += (digit & 0x7F) * multiplier;
            multiplier *= 128;
        } while ((digit & 0x80) != 0);
        return value;
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
