/*
 * Stand-in for the gateway's realtime endpoint, which cannot be had here: socket.io on the gateway's
 * own port, served by netty-socketio (Engine.IO v4, the protocol of the app's socket.io client).
 * A connection's handshake must carry a known application key, the tenant and a live bearer token;
 * the server then says connection_ready. "subscribe" with a room "<path>/<id>" of a known collection
 * and any stored object's id joins that room (answered "subscribed", or "subscribe_error"),
 * "unsubscribe" leaves it. Each change the gateway makes to an object stored at path P (a save
 * through the REST API, a command) is sent to P/<its id> and to P/<id> of each object it refers to,
 * as an event named after the room: {command, result} for om_create and om_update,
 * {command, receiver} for om_delete, {command} for any other command.
 *
 * The gateway's port takes both: a small front on it hands each connection whose request line asks
 * for /socket.io/ to the socket.io server and every other one to the REST server, byte for byte.
 */
package com.melvonix.tpg.gateway;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class Realtime {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Gateway gateway;
    private final int restPort;
    private final ServerSocket front = new ServerSocket();
    private final SocketIOServer io;
    private final ExecutorService pipes = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gateway-front");
        t.setDaemon(true);
        return t;
    });

    Realtime(Gateway gateway, int port, int restPort) throws IOException {
        this.gateway = gateway;
        this.restPort = restPort;
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            config.setPort(free.getLocalPort());
        }
        config.setAuthorizationListener(this::admits);
        io = new SocketIOServer(config);
        io.addConnectListener(client -> client.sendEvent("connection_ready"));
        io.addEventListener("subscribe", String.class, (client, room, ack) -> {
            String[] parts = room.split("/");
            boolean known;
            synchronized (gateway.store) {
                known = parts.length == 2 && gateway.store.get(parts[1]) != null && !gateway.store.all(parts[0]).isEmpty();
            }
            if (!known) {
                client.sendEvent("subscribe_error", "There is no " + room + " to subscribe to.");
                return;
            }
            client.joinRoom(room);
            client.sendEvent("subscribed", room);
        });
        io.addEventListener("unsubscribe", String.class, (client, room, ack) -> client.leaveRoom(room));
        io.start();
        pipes.execute(this::accept);
    }

    int port() {
        return front.getLocalPort();
    }

    /** Frees the port at once; netty's graceful shutdown of the socket.io server goes on in the background. */
    void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        pipes.shutdownNow();
        Thread stopping = new Thread(io::stop, "gateway-realtime-stop");
        stopping.setDaemon(true);
        stopping.start();
    }

    /** How many connections have joined a room (e.g. "tpg_dispatch_orders/<id>"). */
    public int members(String room) {
        return io.getRoomOperations(room).getClients().size();
    }

    private AuthorizationResult admits(HandshakeData handshake) {
        String key = handshake.getSingleUrlParam("X-Harbour-Application-Key");
        String authorization = handshake.getSingleUrlParam("Authorization");
        boolean admitted = key != null && gateway.applicationKeys.contains(key)
            && gateway.tenant.equals(handshake.getSingleUrlParam("Tenant"))
            && authorization != null && authorization.startsWith("Bearer ");
        if (admitted) {
            synchronized (gateway.store) {
                try {
                    gateway.verifyToken(authorization.substring(7).trim(), "access");
                } catch (Gateway.ApiException e) {
                    admitted = false;
                }
            }
        }
        Gateway.log("realtime handshake " + (admitted ? "admitted" : "refused"));
        return admitted ? AuthorizationResult.SUCCESSFUL_AUTHORIZATION : AuthorizationResult.FAILED_AUTHORIZATION;
    }

    /** om_create, om_update or om_delete of a stored object, sent to its room. */
    void change(String type, JSONObject obj) {
        JSONObject attributes = new JSONObject().put("createdAt", Store.now()).put("permissions", 755)
            .put("receiverUuid", obj.getString("id"));
        JSONObject command = new JSONObject().put("id", UUID.randomUUID().toString()).put("type", type)
            .put("attributes", attributes).put("relationships", new JSONObject());
        send(obj, new JSONObject().put("command", command).put(type.equals("om_delete") ? "receiver" : "result", gateway.store.resource(obj)));
    }

    /** A command (the resource the gateway answers with), sent to its receiver's room. */
    void command(JSONObject receiver, JSONObject command) {
        send(receiver, new JSONObject().put("command", command));
    }

    /** To the object's room and to the room under its path of each object it refers to, once each. */
    private void send(JSONObject obj, JSONObject event) {
        String path = obj.getString("_path");
        Set<String> rooms = new LinkedHashSet<>();
        rooms.add(path + "/" + obj.getString("id"));
        for (String k : obj.keySet()) {
            for (JSONObject target : gateway.store.follow(obj.get(k))) rooms.add(path + "/" + target.getString("id"));
        }
        try {
            JsonNode payload = JSON.readTree(event.toString());
            for (String room : rooms) io.getRoomOperations(room).sendEvent(room, payload);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the front on the gateway's port ----

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pipes.execute(() -> route(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the request line, then joins the connection to the server it asks for, each way until it ends. */
    private void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                line.write(b);
                if (b == '\n') break;
            }
            int port = line.toString(StandardCharsets.ISO_8859_1).contains(" /socket.io/") ? io.getConfiguration().getPort() : restPort;
            Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
            server.getOutputStream().write(line.toByteArray());
            pipes.execute(() -> {
                pipe(server, client);
                close(server);
                close(client);
            });
            pipe(client, server);
        } catch (IOException | RuntimeException e) {
            close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
