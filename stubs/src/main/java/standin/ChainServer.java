// Stand-in for the blockchain explorer (blockchain.info) and the BTC/USD price feed (CoinGecko),
// for local runs and tests. Not a real chain: blocks, transactions and the price live in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Serves, on the loopback address only, an in-memory block explorer and price feed: GET requests
 * read the chain height, the price or an address's transactions, while POST requests to /send,
 * /mine and /price change that state. Both handlers are synchronized on the instance, so HTTP
 * threads always see one consistent chain. A sent transaction has no block height until a mine
 * call puts every unconfirmed one into the next block.
 */
public final class ChainServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private record Output(String address, long sats) {
    }

    private static final class Transaction {
        private final String hash;
        private final List<Output> outputs;
        // When it was sent, in seconds.
        private final long time = System.currentTimeMillis() / 1000L;
        // Null while unconfirmed.
        private Integer blockHeight;

        private Transaction(String hash, List<Output> outputs) {
            this.hash = hash;
            this.outputs = outputs;
        }
    }

    private final HttpServer server;
    // Oldest first; all state is guarded by this.
    private final List<Transaction> transactions = new ArrayList<>();
    private int height;
    private double priceUsd;

    private ChainServer(int port, int startHeight, double priceUsd) throws IOException {
        this.height = startHeight;
        this.priceUsd = priceUsd;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static ChainServer start(int port, int startHeight, double priceUsd) throws IOException {
        ChainServer chain = new ChainServer(port, startHeight, priceUsd);
        chain.server.start();
        return chain;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        boolean post = exchange.getRequestMethod().equals("POST");
        String body;
        int status = 200;
        try {
            body = post ? drive(path, query == null ? "" : query) : read(path);
        } catch (IllegalArgumentException ex) {
            status = 400;
            body = "bad request: " + ex.getMessage();
        }
        if (body == null) {
            status = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", post || status != 200 ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String read(String path) {
        if (path.equals("/latestblock")) {
            return "{\"height\": " + height + "}";
        }
        if (path.equals("/api/v3/simple/price")) {
            // The query is ignored, so this path always answers with the bitcoin price in USD,
            // whatever coins or currencies it asks for, unlike CoinGecko, which answers for the
            // requested ids and currencies.
            return "{\"bitcoin\": {\"usd\": " + BigDecimal.valueOf(priceUsd).toPlainString() + "}}";
        }
        if (!path.startsWith("/rawaddr/")) {
            return null;
        }
        String address = path.substring("/rawaddr/".length());
        List<String> found = new ArrayList<>();
        // Newest first, as the explorer lists them.
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Transaction tx = transactions.get(i);
            if (tx.outputs.stream().anyMatch(output -> output.address().equals(address))) {
                // Each transaction carries only hash, time, an optional block_height and its
                // outputs, with no inputs, fees or the other fields the real explorer returns.
                found.add("{\"hash\": \"" + tx.hash + "\", \"time\": " + tx.time
                        + (tx.blockHeight == null ? "" : ", \"block_height\": " + tx.blockHeight)
                        + ", \"out\": [" + tx.outputs.stream()
                        .map(output -> "{\"addr\": \"" + output.address() + "\", \"value\": " + output.sats() + "}")
                        .collect(Collectors.joining(", ")) + "]}");
            }
        }
        return "{\"txs\": [" + String.join(", ", found) + "]}";
    }

    private synchronized String drive(String path, String query) {
        List<String> values = new ArrayList<>();
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                values.add(URLDecoder.decode(parts[0], StandardCharsets.UTF_8) + "=" + URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        switch (path) {
            case "/send" -> {
                List<Output> outputs = new ArrayList<>();
                for (String value : values) {
                    int colon = value.lastIndexOf(':');
                    if (value.startsWith("to=") && colon > 3) {
                        outputs.add(new Output(value.substring(3, colon), Long.parseLong(value.substring(colon + 1))));
                    }
                }
                if (outputs.isEmpty()) {
                    throw new IllegalArgumentException("send needs to=ADDRESS:SATS");
                }
                byte[] hash = new byte[32];
                RANDOM.nextBytes(hash);
                Transaction tx = new Transaction(HexFormat.of().formatHex(hash), outputs);
                transactions.add(tx);
                return tx.hash;
            }
            case "/mine" -> {
                int blocks = Integer.parseInt(single(values, "blocks", "1"));
                // Everything unconfirmed goes into the first new block.
                transactions.stream().filter(tx -> tx.blockHeight == null).forEach(tx -> tx.blockHeight = height + 1);
                height += blocks;
                return String.valueOf(height);
            }
            case "/price" -> {
                priceUsd = Double.parseDouble(single(values, "usd", null));
                return String.valueOf(priceUsd);
            }
            default -> {
                return null;
            }
        }
    }

    private static String single(List<String> values, String key, String fallback) {
        for (String value : values) {
            if (value.startsWith(key + "=")) {
                return value.substring(key.length() + 1);
            }
        }
        if (fallback == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return fallback;
    }

    /**
     * Arguments: port, starting block height, BTC price in USD.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8332;
        int startHeight = args.length > 1 ? Integer.parseInt(args[1]) : 800000;
        double price = args.length > 2 ? Double.parseDouble(args[2]) : 50000;
        ChainServer chain = start(port, startHeight, price);
        System.out.println("Chain stand-in on http://127.0.0.1:" + chain.getPort() + " (height " + startHeight + ", " + price + " USD/BTC)");
    }
}
