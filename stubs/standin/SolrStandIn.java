/*
 * STAND-IN for a Solr server: not Solr. An HTTP server that answers <core>/select the way
 * SolrJ 4.10's HttpSolrServer asks for it, in javabin written with SolrJ's own JavaBinCodec, from
 * a JSON file holding an array of documents. Each answer is computed from the file: q as
 * field:value (the exact value, * standing for any text; *:* matches all), start, rows, fl and
 * numFound. Every core path serves the same documents.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.SolrStandIn
 *        -Dsolr.docs=path/to/docs.json [-Dsolr.port=8983]
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;

public class SolrStandIn {
    private final HttpServer server;
    private final List<JSONObject> documents;

    public SolrStandIn(int port, String documentsFile) throws IOException {
        documents = JSON.parseArray(new String(Files.readAllBytes(Paths.get(documentsFile)), StandardCharsets.UTF_8),
                JSONObject.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Any path that does not end in /select gets 404, whereas Solr serves its other handlers,
        // such as /update.
        if (!exchange.getRequestURI().getPath().endsWith("/select")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String raw = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        // Only q, start, rows and fl are read; sort, fq and other parameters that Solr applies are
        // ignored, and matches come back in file order.
        String q = params.getOrDefault("q", "*:*");
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        int rows = Integer.parseInt(params.getOrDefault("rows", "10"));
        List<String> fl = params.containsKey("fl") ? Arrays.asList(params.get("fl").split(",")) : null;
        System.out.println("SolrStandIn: q=" + q + " start=" + start + " rows=" + rows + " fl=" + fl);

        String[] term = q.split(":", 2);
        Pattern value = Pattern.compile(("\\Q" + term[1] + "\\E").replace("*", "\\E.*\\Q"));
        SolrDocumentList found = new SolrDocumentList();
        found.setStart(start);
        for (JSONObject document : documents) {
            boolean matches = "*".equals(term[0]) || (document.get(term[0]) != null
                    && value.matcher(document.getString(term[0])).matches());
            if (matches && found.getNumFound() >= start && found.size() < rows) {
                SolrDocument row = new SolrDocument();
                document.forEach((field, fieldValue) -> {
                    if (fl == null || fl.contains(field)) {
                        row.setField(field, fieldValue);
                    }
                });
                found.add(row);
            }
            found.setNumFound(found.getNumFound() + (matches ? 1 : 0));
        }

        NamedList<Object> header = new NamedList<>();
        header.add("status", 0);
        // QTime is fixed at 0, where Solr reports the measured query time.
        header.add("QTime", 0);
        NamedList<Object> response = new NamedList<>();
        response.add("responseHeader", header);
        response.add("response", found);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JavaBinCodec().marshal(response, bytes);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream output = exchange.getResponseBody()) {
            bytes.writeTo(output);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("solr.port", "8983"));
        new SolrStandIn(port, System.getProperty("solr.docs"));
        System.out.println("Solr stand-in listening on http://127.0.0.1:" + port + "/solr/<core>");
    }
}
