// Stand-in MongoDB server for the example and for tries by hand: it is not MongoDB, but
// mongo-java-server with its memory backend, bound to 127.0.0.1. It keeps nothing once stopped.
//
// Usage: MongoStandIn <port> <database> <file.json>...
// Each file is loaded into the collection named after it (orders.json into "orders"), one JSON
// document a line. The server runs until it is stopped.

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.BsonDocument;

public class MongoStandIn {
    public static void main(String[] args) throws Exception {
        MongoServer server= new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", Integer.parseInt(args[0]));
        try (MongoClient client= MongoClients.create("mongodb://127.0.0.1:" + args[0])) {
            for (int i= 2; i < args.length; i++) {
                Path file= Path.of(args[i]);
                String collection= file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
                for (String line : Files.readAllLines(file)) {
                    if (!line.isBlank())
                        client.getDatabase(args[1]).getCollection(collection, BsonDocument.class).insertOne(BsonDocument.parse(line));
                }
            }
        }
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0] + "; stop it with Ctrl+C");
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        Thread.currentThread().join();
    }
}
