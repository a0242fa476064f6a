// Stand-in for the outside servers the app talks to: control (TCP 9000), stream (TCP 9001) and
// chat (TCP 9003), on this machine only. It logs users in, opens an event per report, prints what
// arrives, writes each event's video to event-<id>.h264 and takes typed commands for the operator
// and agent side.
// Run: java stubs/StubServer.java [controlPort streamPort chatPort]
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BiConsumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class StubServer {
    static final String HELP = String.join("\n",
            "commands:",
            "  alive <userId>                       SVR2CLI_ALIVE",
            "  agent <eventId> <agentId>            SVR2USR_SET_AGENT (Result OK)",
            "  position <eventId> <lat> <lon>       SVR2USR_SET_AGENT_POSITION of the event's agent",
            "  status <eventId> <status>            SVR2CLI_EVENT_STATUS_CHANGE_RESULT (any status but Wait closes it)",
            "  complete <eventId> <Completed|...>   SVR2CLI_SET_AGENT_COMPLETE (closes it)",
            "  over <userId>                        SVR2USR_OVER_EVENT",
            "  chat <eventId> <text>                SVR2CLI_CHAT_SEND_RESULT from the event's agent",
            "  quit");

    static class Conn {
        final Socket socket;
        String userId;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String command, String... attributes) {
            // The app reads ALIVE and OVER_EVENT on every element, so those go without a Parameter.
            StringBuilder packet = new StringBuilder("<Data Version=\"0.1\" Command=\"" + command + "\">");
            if (attributes.length > 0) {
                packet.append("<Parameter");
                for (int i = 0; i < attributes.length; i += 2) {
                    packet.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
                }
                packet.append("/>");
            }
            packet.append("</Data>\r\n\r\n");
            try {
                OutputStream out = socket.getOutputStream();
                out.write(packet.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                System.out.println("-> " + packet.toString().trim());
            } catch (IOException e) {
                System.out.println("send failed: " + e.getMessage());
            }
        }
    }

    static class User {
        String password;
        int sessionId;
        Conn control;
        Conn chat;
        Integer openEvent;
    }

    static class Event {
        final int id;
        final String userId;
        String agentId = "";

        Event(int id, String userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    static final Map<String, User> users = new HashMap<>();
    static final Map<Integer, Event> events = new HashMap<>();
    static int lastSessionId = 0;
    static int lastEventId = 0;

    public static void main(String[] args) throws Exception {
        int controlPort = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        int streamPort = args.length > 1 ? Integer.parseInt(args[1]) : 9001;
        int chatPort = args.length > 2 ? Integer.parseInt(args[2]) : 9003;
        listen(controlPort, socket -> xmlPackets(socket, StubServer::control));
        listen(chatPort, socket -> xmlPackets(socket, StubServer::chat));
        listen(streamPort, StubServer::stream);
        System.out.println("control " + controlPort + ", stream " + streamPort + ", chat " + chatPort + " on 127.0.0.1");
        System.out.println(HELP);

        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String[] word = in.nextLine().trim().split("\\s+", 4);
            if (word[0].equals("quit")) {
                System.exit(0);
            }
            try {
                command(word);
            } catch (RuntimeException e) {
                System.out.println("? " + e.getMessage() + "\n" + HELP);
            }
        }
    }

    interface SocketTask {
        void run(Socket socket) throws Exception;
    }

    static void listen(int port, SocketTask task) throws IOException {
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket) {
                            task.run(socket);
                        } catch (Exception e) {
                            System.out.println("connection ended: " + e);
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** Splits the stream into packets ending in "\r\n\r\n" and hands each Parameter's attributes on. */
    static void xmlPackets(Socket socket, BiConsumer<Conn, Map<String, String>> handler) throws Exception {
        Conn conn = new Conn(socket);
        InputStream in = socket.getInputStream();
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                for (int end; (end = text.indexOf("\r\n\r\n")) >= 0; text.delete(0, end + 4)) {
                    String packet = text.substring(0, end).trim();
                    System.out.println("<- " + packet);
                    Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(packet.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                    Map<String, String> parameter = new HashMap<>();
                    parameter.put("Command", data.getAttribute("Command"));
                    if (data.getElementsByTagName("Parameter").getLength() > 0) {
                        NamedNodeMap attributes = data.getElementsByTagName("Parameter").item(0).getAttributes();
                        for (int i = 0; i < attributes.getLength(); i++) {
                            parameter.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                        }
                    }
                    synchronized (StubServer.class) {
                        handler.accept(conn, parameter);
                    }
                }
            }
        } finally {
            synchronized (StubServer.class) {
                User user = users.get(conn.userId);
                if (user != null && user.control == conn) {
                    user.control = null;
                }
            }
        }
    }

    static void control(Conn conn, Map<String, String> p) {
        switch (p.get("Command")) {
            case "CLI2SVR_LOGIN": {
                User user = users.get(p.get("Id"));
                if (user == null) {
                    user = new User();
                    user.password = p.get("Password");
                    users.put(p.get("Id"), user);
                }
                if (!user.password.equals(p.get("Password"))) {
                    conn.send("SVR2CLI_LOGIN_RESULT", "Result", "NOK", "SessionId", "0", "Error", "INVALID_PASSWORD");
                } else if (user.control != null && user.control != conn) {
                    conn.send("SVR2CLI_LOGIN_RESULT", "Result", "NOK", "SessionId", "0", "Error", "ALREADY_LOGIN");
                } else {
                    user.control = conn;
                    user.sessionId = ++lastSessionId;
                    conn.userId = p.get("Id");
                    conn.send("SVR2CLI_LOGIN_RESULT", "Result", "OK", "SessionId", String.valueOf(user.sessionId), "Error", "");
                }
                break;
            }
            case "CLI2SVR_USER_REPORT": {
                User user = users.get(p.get("UserId"));
                if (user == null || user.control != conn) {
                    conn.send("SVR2CLI_USER_REPORT_RESULT", "UserId", p.get("UserId"), "EventId", "", "Result", "NOK", "Error", "UNKNOWN_USER_ID");
                } else if (user.openEvent != null) {
                    conn.send("SVR2CLI_USER_REPORT_RESULT", "UserId", p.get("UserId"), "EventId", "", "Result", "NOK", "Error", "ALREADY_EXIST_EVENT");
                } else {
                    Event event = new Event(++lastEventId, p.get("UserId"));
                    events.put(event.id, event);
                    user.openEvent = event.id;
                    System.out.println("event " + event.id + " opened by " + event.userId + " at " + p.get("Latitude") + "," + p.get("Longitude"));
                    conn.send("SVR2CLI_USER_REPORT_RESULT", "UserId", p.get("UserId"), "EventId", String.valueOf(event.id), "Result", "OK", "Error", "");
                }
                break;
            }
            default:
                break;
        }
    }

    static void chat(Conn conn, Map<String, String> p) {
        switch (p.get("Command")) {
            case "CLI2SVR_LOGIN": {
                User user = users.get(p.get("Id"));
                if (user == null || !user.password.equals(p.get("Password"))) {
                    conn.send("SVR2CLI_LOGIN_RESULT", "Result", "NOK", "SessionId", "0", "Error", "UNKNOWN_USER_ID");
                } else {
                    user.chat = conn;
                    conn.userId = p.get("Id");
                    conn.send("SVR2CLI_LOGIN_RESULT", "Result", "OK", "SessionId", String.valueOf(user.sessionId), "Error", "");
                }
                break;
            }
            case "CLI2SVR_CHAT_SEND":
                System.out.println("chat, event " + p.get("EventId") + ", " + p.get("Id") + ": " + p.get("Text"));
                break;
            default:
                break;
        }
    }

    /** Login and video packets: an 8-byte head {cmd, 3 reserved, big-endian length of the whole packet}. */
    static void stream(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            byte[] packet = new byte[8];
            in.readFully(packet);
            int length = ByteBuffer.wrap(packet, 4, 4).getInt();
            packet = java.util.Arrays.copyOf(packet, length);
            in.readFully(packet, 8, length - 8);
            ByteBuffer b = ByteBuffer.wrap(packet);
            String id = text(packet, 8, 64);
            if (packet[0] == 1) {
                System.out.println("stream login id " + id + " session " + b.getInt(136) + " type " + packet[140]);
            } else if (packet[0] == 16) {
                int eventId = b.getInt(145);
                System.out.println("video id " + id + " event " + eventId + " " + b.getShort(133) + "x" + b.getShort(135)
                        + " type " + b.getShort(141) + " index " + b.getShort(143) + " at " + text(packet, 97, 16) + ","
                        + text(packet, 113, 16) + " time " + text(packet, 72, 17) + " bytes " + (length - 149));
                try (FileOutputStream out = new FileOutputStream("event-" + eventId + ".h264", true)) {
                    out.write(packet, 149, length - 149);
                }
            }
        }
    }

    static void command(String[] word) {
        switch (word[0]) {
            case "alive":
                user(word[1]).control.send("SVR2CLI_ALIVE");
                break;
            case "agent": {
                Event event = event(word[1]);
                event.agentId = word[2];
                user(event.userId).control.send("SVR2USR_SET_AGENT", "EventId", word[1], "AgentId", word[2], "Result", "OK");
                break;
            }
            case "position": {
                Event event = event(word[1]);
                user(event.userId).control.send("SVR2USR_SET_AGENT_POSITION", "AgentId", event.agentId, "Latitude", word[2], "Longitude", word[3]);
                break;
            }
            case "status": {
                Event event = event(word[1]);
                if (!word[2].equalsIgnoreCase("Wait")) {
                    close(event);
                }
                user(event.userId).control.send("SVR2CLI_EVENT_STATUS_CHANGE_RESULT", "EventId", word[1], "Status", word[2]);
                break;
            }
            case "complete": {
                Event event = event(word[1]);
                close(event);
                user(event.userId).control.send("SVR2CLI_SET_AGENT_COMPLETE", "EventId", word[1], "UserId", event.userId,
                        "AgentId", event.agentId, "Complete", word[2]);
                break;
            }
            case "over":
                user(word[1]).control.send("SVR2USR_OVER_EVENT");
                break;
            case "chat": {
                Event event = event(word[1]);
                String text = word.length > 3 ? word[2] + " " + word[3] : word[2];
                user(event.userId).chat.send("SVR2CLI_CHAT_SEND_RESULT", "Id", event.agentId, "ClientType", "Agent",
                        "Text", text, "EventId", word[1], "Result", "OK", "Error", "");
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + word[0]);
        }
    }

    static synchronized User user(String id) {
        User user = users.get(id);
        if (user == null) {
            throw new IllegalArgumentException("no user " + id);
        }
        return user;
    }

    static synchronized Event event(String id) {
        Event event = events.get(Integer.valueOf(id));
        if (event == null) {
            throw new IllegalArgumentException("no event " + id);
        }
        return event;
    }

    static synchronized void close(Event event) {
        User user = users.get(event.userId);
        if (user != null && Integer.valueOf(event.id).equals(user.openEvent)) {
            user.openEvent = null;
        }
    }

    static String text(byte[] packet, int from, int length) {
        return new String(packet, from, length, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
