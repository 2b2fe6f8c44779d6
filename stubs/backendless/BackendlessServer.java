/*
 * Stands in for the Backendless server, which cannot be reached here. It holds users and tables
 * in memory and answers, on 127.0.0.1, the calls that the app makes through the real SDK:
 * UserService register, login and logout; PersistenceService save, create, update, find,
 * findById and count. The weborb classes inside the SDK jar read and write the AMF packets.
 */
package backendless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weborb.config.ORBConfig;
import weborb.message.Body;
import weborb.message.Message;
import weborb.reader.MessageDataReader;
import weborb.types.IAdaptingType;
import weborb.util.ThreadContext;
import weborb.util.io.ISerializer;
import weborb.util.io.Serializer;
import weborb.util.log.Log;
import weborb.v3types.AckMessage;
import weborb.v3types.ErrMessage;
import weborb.v3types.ReqMessage;

public class BackendlessServer {
    /** The two where forms the app builds: col='text' and col LIKE'text%', with '' for a quote. */
    private static final Pattern WHERE = Pattern.compile("(\\w+)\\s*(=|LIKE)\\s*'((?:[^']|'')*)'");

    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final HttpServer http;

    public BackendlessServer() throws IOException {
        ORBConfig.getORBConfig();
        Log.removeLogger("default");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The application ID and secret key that the SDK sends are never read here, so any values are
     * accepted; the real Backendless server rejects calls with an unknown application ID or key.
     */
    private void handle(HttpExchange exchange) throws IOException {
        byte[] out;
        try {
            ThreadContext.cleanup();
            Message request = new MessageDataReader().readMessage(exchange.getRequestBody());
            ReqMessage rm = (ReqMessage) ((IAdaptingType) ((Object[]) request.getRequestBodyData())[0]).defaultAdapt();
            Object[] args = (Object[]) ((Object[]) rm.body.body)[0];
            AckMessage reply;
            try {
                reply = new AckMessage(rm.messageId, rm.clientId, call(rm.operation, args), new Hashtable());
            } catch (Fault fault) {
                ErrMessage error = new ErrMessage();
                error.correlationId = rm.messageId;
                error.clientId = rm.clientId;
                error.faultCode = fault.code;
                error.faultString = fault.getMessage();
                error.faultDetail = fault.getMessage();
                reply = error;
            }
            Message response = new Message(3f, null, new Body[]{new Body()});
            response.setResponseBodyData(reply);
            out = Serializer.toBytes(response, ISerializer.AMF3);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-type", "application/x-amf");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized Object call(String operation, Object[] args) throws Exception {
        switch (operation) {
            case "register": {
                Map<String, Object> user = map(args[0]);
                if (row("Users", "email", user.get("email")) != null)
                    throw new Fault("3033", "User already exists.");
                return reply("Users", store("Users", user));
            }
            case "login": {
                Map<String, Object> user = row("Users", "email", text(args[0]));
                if (user == null || !user.get("password").equals(text(args[1])))
                    throw new Fault("3003", "Invalid login or password.");
                user = reply("Users", user);
                user.put("user-token", UUID.randomUUID().toString());
                return user;
            }
            case "logout":
                return null;
            case "save":
            case "create":
            case "update":
                return reply(text(args[0]), store(text(args[0]), map(args[1])));
            case "find": {
                Map<String, Object> query = map(args[1]);
                List<Map<String, Object>> found = find(text(args[0]), (String) query.get("whereClause"));
                int offset = number(query.get("offset"), 0);
                int end = Math.min(found.size(), offset + number(query.get("pageSize"), 10));
                List<Object> page = new ArrayList<>();
                for (int i = offset; i < end; i++)
                    page.add(reply(text(args[0]), found.get(i)));
                return page.toArray();
            }
            case "findById": {
                Map<String, Object> row = row(text(args[0]), "objectId", text(args[1]));
                if (row == null)
                    throw new Fault("1000", "Entity with the specified ID cannot be found");
                return reply(text(args[0]), row);
            }
            case "count":
                return find(text(args[0]), args.length > 1 ? (String) map(args[1]).get("whereClause") : null).size();
            default:
                throw new Fault("0", "Unknown operation " + operation);
        }
    }

    private List<Map<String, Object>> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /** The stored row whose column holds the value, or null. */
    private Map<String, Object> row(String table, String column, Object value) {
        for (Map<String, Object> row : rows(table))
            if (row.get(column).equals(value))
                return row;
        return null;
    }

    /** A new row gets an objectId; a known objectId merges the values into the stored row. */
    private Map<String, Object> store(String table, Map<String, Object> values) {
        values.remove("___class");
        Map<String, Object> row = row(table, "objectId", values.get("objectId"));
        if (row != null) {
            row.putAll(values);
            return row;
        }
        // A new row gets only an objectId; the real server also fills columns such as created,
        // updated and ownerId.
        row = new HashMap<>(values);
        row.put("objectId", UUID.randomUUID().toString());
        rows(table).add(row);
        return row;
    }

    private List<Map<String, Object>> find(String table, String where) throws Fault {
        if (where == null)
            return rows(table);
        // Only a single condition of the form col='text' or col LIKE 'text%' is understood, with
        // the wildcard only at the end; the real server accepts compound clauses, other operators
        // and wildcards anywhere, which fail here with fault 1017.
        Matcher m = WHERE.matcher(where.trim());
        if (!m.matches())
            throw new Fault("1017", "Invalid where clause: " + where);
        String text = m.group(3).replace("''", "'");
        boolean prefix = m.group(2).equals("LIKE") && text.endsWith("%");
        if (prefix)
            text = text.substring(0, text.length() - 1);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows(table)) {
            Object value = row.get(m.group(1));
            if (value != null && (prefix ? value.toString().startsWith(text) : value.toString().equals(text)))
                found.add(row);
        }
        return found;
    }

    private static Map<String, Object> reply(String table, Map<String, Object> row) {
        Map<String, Object> copy = new HashMap<>(row);
        copy.remove("password");
        copy.put("___class", table);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object arg) throws Exception {
        return (Map<String, Object>) ((IAdaptingType) arg).adapt(HashMap.class);
    }

    private static String text(Object arg) {
        return (String) ((IAdaptingType) arg).defaultAdapt();
    }

    private static int number(Object value, int otherwise) {
        return value == null ? otherwise : ((Number) value).intValue();
    }
}
