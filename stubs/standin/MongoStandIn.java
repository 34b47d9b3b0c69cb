/*
 * STAND-IN for a MongoDB server, for tests, the example and runs by hand: not MongoDB itself.
 * It is mongo-java-server 1.41.0's in-memory backend (Maven Central), whose wire protocol still
 * includes the OP_GET_MORE and OP_KILL_CURSORS messages that mongo-java-driver 2.14.3 sends,
 * plus the two commands that backend lacks and the library sends: group (DBCollection.group)
 * and mapReduce with inline output. Their JavaScript runs in the Nashorn
 * engine; documents cross into it as JSON, so dates reach the functions as epoch millis.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=standin.MongoStandIn [-Dmongo.port=27017]
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.ValueFilter;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.netty.channel.Channel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class MongoStandIn extends MemoryBackend {

    /**
     * The helper __mapReduce calls reduce once per key with every emitted value and never on
     * values already reduced, while MongoDB may reduce partial results again.
     */
    private static final String SCRIPT =
            "function __group(docs, keys, initial, reduce) {\n"
          + "  reduce = eval(reduce); docs = JSON.parse(docs); keys = JSON.parse(keys); var groups = {}, out = [];\n"
          + "  docs.forEach(function(doc) {\n"
          + "    var key = {}; keys.forEach(function(k) { key[k] = doc[k] === undefined ? null : doc[k]; });\n"
          + "    var id = JSON.stringify(key);\n"
          + "    if (!groups[id]) { groups[id] = {key: key, prev: JSON.parse(initial)}; out.push(groups[id]); }\n"
          + "    reduce(doc, groups[id].prev);\n"
          + "  });\n"
          + "  return JSON.stringify(out.map(function(g) {\n"
          + "    for (var k in g.prev) g.key[k] = g.prev[k]; return g.key; }));\n"
          + "}\n"
          + "function __mapReduce(docs, map, reduce) {\n"
          + "  map = eval(map); reduce = eval(reduce); docs = JSON.parse(docs); var groups = {}, ids = [], emits = 0, reduces = 0;\n"
          + "  emit = function(key, value) {\n"
          + "    var id = JSON.stringify(key); emits++;\n"
          + "    if (!groups[id]) { groups[id] = {key: key, values: []}; ids.push(id); }\n"
          + "    groups[id].values.push(value);\n"
          + "  };\n"
          + "  docs.forEach(function(doc) { map.call(doc); });\n"
          + "  ids.sort();\n"
          + "  var results = ids.map(function(id) {\n"
          + "    var g = groups[id];\n"
          + "    if (g.values.length < 2) return {_id: g.key, value: g.values[0]};\n"
          + "    reduces++; return {_id: g.key, value: reduce(g.key, g.values)};\n"
          + "  });\n"
          + "  return JSON.stringify({results: results, counts: {input: docs.length, emit: emits,\n"
          + "    reduce: reduces, output: results.length}});\n"
          + "}\n";

    private static final SerializeFilter BSON_VALUES = (ValueFilter) (object, name, value) ->
            value instanceof ObjectId ? value.toString() : value;

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if ("group".equalsIgnoreCase(command)) {
            Document spec = (Document) query.get("group");
            // Only key, initial, cond, ns and $reduce are read; MongoDB's group also applies keyf
            // and finalize.
            List<String> keys = new ArrayList<>(((Document) spec.get("key")).keySet());
            Object initial = spec.get("initial") == null ? new Document() : spec.get("initial");
            Object result = run(databaseName, (String) spec.get("ns"), (Document) spec.get("cond"), "__group",
                    JSON.toJSONString(keys), JSON.toJSONString(initial, BSON_VALUES), function(spec.get("$reduce")));
            List<?> retval = (List<?>) result;
            // Here count equals the number of groups, like keys; MongoDB's group reports in count
            // the number of documents it scanned.
            return new Document("retval", retval).append("count", retval.size()).append("keys", retval.size())
                    .append("ok", 1.0);
        }
        if ("mapreduce".equalsIgnoreCase(command)) {
            // The out, finalize, sort, limit and scope options are ignored and results always come
            // back inline; MongoDB honours them.
            Document result = (Document) run(databaseName, (String) query.get(command), (Document) query.get("query"),
                    "__mapReduce", function(query.get("map")), function(query.get("reduce")));
            // timeMillis is fixed at 0 rather than measured.
            return result.append("timeMillis", 0).append("ok", 1.0);
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    /** The wire handler sends commands here: group and mapReduce go to handleCommand above. */
    @Override
    public CompletionStage<Document> handleCommandAsync(Channel channel, String databaseName, String command,
                                                        Document query) {
        if ("group".equalsIgnoreCase(command) || "mapreduce".equalsIgnoreCase(command)) {
            return CompletableFuture.completedFuture(handleCommand(channel, databaseName, command, query));
        }
        return super.handleCommandAsync(channel, databaseName, command, query);
    }

    private static String function(Object code) {
        return "(" + (code instanceof BsonJavaScript ? ((BsonJavaScript) code).getCode() : code.toString()) + ")";
    }

    /** Runs a helper of SCRIPT over the documents of the collection that match the filter. */
    private Object run(String databaseName, String collectionName, Document filter, String helper, String... args) {
        MongoCollection<?> collection = resolveDatabase(databaseName).resolveCollection(collectionName, false);
        List<Document> docs = new ArrayList<>();
        if (collection != null) {
            collection.handleQuery(filter == null ? new Document() : filter).forEach(docs::add);
        }
        try {
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
            engine.eval(SCRIPT);
            Object[] params = new Object[args.length + 1];
            params[0] = JSON.toJSONString(docs, BSON_VALUES);
            System.arraycopy(args, 0, params, 1, args.length);
            return toBson(JSON.parse((String) ((Invocable) engine).invokeFunction(helper, params)));
        } catch (Exception e) {
            throw new IllegalStateException(helper.substring(2) + " failed: " + e.getMessage(), e);
        }
    }

    /** fastjson's maps, lists and decimals as the BSON types the wire encoder writes. */
    private static Object toBson(Object value) {
        if (value instanceof Map) {
            Document document = new Document();
            ((Map<?, ?>) value).forEach((k, v) -> document.put(k.toString(), toBson(v)));
            return document;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(toBson(v)));
            return list;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : value;
    }

    /** Starts a server on this machine's loopback address. */
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MongoStandIn());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(System.getProperty("mongo.port", "27017"));
        start(port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }
}
