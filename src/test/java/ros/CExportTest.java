/*
 * Checks flow export end to end: an in-process Kafka broker and the Kinetica stub listen on
 * loopback ports, and web actions on the shared test server turn on Kafka export and the Kinetica
 * integration. Flows sent with CFlowsOverUDP are then read back through a consumer and the stub's
 * records, both gathered by sources. After the integration is stopped and the Kafka settings are
 * saved again without kafkaEnabled, one more flow is sent. The test waits until the device has
 * counted that flow, then expects neither sink to gain a record. The finally block stops the stub
 * and the broker whatever the outcome.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;
import ros.kinetica.CKineticaStub;

/**
 * Flows received over UDP reach a real Kafka broker (KRaft, loopback) and the Kinetica stand-in while their
 * exports are started through the web settings, and none after they are stopped.
 */
public class CExportTest {

    /**
     * Binding port 0 lets the OS choose a port; the socket is closed before returning, so the port
     * is only likely to be free when the caller binds it, not reserved.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Builds a single-node KRaft setup in which node 1 is both the broker and the only controller
     * voter, with each role on its own loopback port. The properties are stored to a file because
     * the format step reads its configuration from a path.
     */
    static KafkaRaftServer startBroker(int port) throws Exception {
        Path dir = Files.createTempDirectory("kraft");
        int controller = freePort();
        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
        p.put("log.dirs", dir.toString());
        // With a single broker, the offsets topic cannot be replicated more than once, and a zero
        // rebalance delay lets the consumer group get its assignment without the default wait.
        p.put("offsets.topic.replication.factor", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        try (Writer w = Files.newBufferedWriter(dir.resolve("server.properties"))) {
            p.store(w, null);
        }
        // The log directory must be formatted with a cluster id before startup, otherwise the
        // KRaft server refuses to start on it.
        StorageTool.execute(new String[]{"format", "-t", Uuid.randomUuid().toString(), "-c", dir.resolve("server.properties").toString()}, System.out);
        KafkaRaftServer server = new KafkaRaftServer(new KafkaConfig(p), Time.SYSTEM);
        server.startup();
        return server;
    }

    /**
     * Polls until Kafka and the stub have each reached wanted records or waitMs runs out; each
     * poll blocks at most 200 ms, so the overshoot stays small. The caller owns fromKafka, which
     * keeps growing across calls, while the stub's source addresses are read fresh and returned.
     * If a sink never reaches wanted, the call simply runs for the whole waitMs.
     */
    static List<String> sources(KafkaConsumer<String, String> c, CKineticaStub stub, List<String> fromKafka, int wanted, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end && (fromKafka.size() < wanted || stub.records.size() < wanted)) {
            for (ConsumerRecord<String, String> r : c.poll(Duration.ofMillis(200))) {
                fromKafka.add(new JSONObject(r.value()).getString("srcadd"));
            }
        }
        List<String> fromStub = new ArrayList<>();
        stub.records.forEach(j -> fromStub.add(j.getString("srcadd")));
        return fromStub;
    }

    @Test
    public void flowsReachKafkaAndKineticaUntilStopped() throws Exception {
        int port = freePort();
        KafkaRaftServer broker = startBroker(port);
        CKineticaStub stub = new CKineticaStub(0);
        Properties cp = new Properties();
        cp.put("bootstrap.servers", "127.0.0.1:" + port);
        cp.put("group.id", "test");
        cp.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(cp, new StringDeserializer(), new StringDeserializer())) {
            CTestServer.get();
            String cookie = CTestServer.login("admin@test", "secret");
            CTestServer.action(cookie, "action", "Save Kafka Settings", "kafkaEnabled", "true", "kafkaBrokers", "127.0.0.1:" + port,
                    "kafkaTopic", "flows", "PTCCacheSize", "2", "PTCExpireDuration", "200");
            CTestServer.action(cookie, "action", "Save Kinetica Settings", "kineticaURL", "http://127.0.0.1:" + stub.getPort() + "/", "kineticaTable", "netflows");
            CTestServer.action(cookie, "action", "Start Kinetica integration");
            // Subscribing after the settings are saved still sees the earliest records, because
            // auto.offset.reset is earliest for this new group.
            consumer.subscribe(List.of("flows"));

            CFlowsOverUDP.send(2, "192.0.2.31", "198.51.100.1", 80, 500, 2, 1, 2);
            List<String> fromKafka = new ArrayList<>();
            assertEquals(List.of("192.0.2.31", "192.0.2.31"), sources(consumer, stub, fromKafka, 2, 20000));
            assertEquals(List.of("192.0.2.31", "192.0.2.31"), fromKafka);
            assertEquals("netflows", stub.records.get(0).getString("table_name"));
            assertEquals(500, stub.records.get(0).getLong("bytes"));

            CTestServer.action(cookie, "action", "Stop Kinetica integration");
            // The Kafka settings are saved with only the broker list and no kafkaEnabled field;
            // the rest of the test expects no further Kafka records after this.
            CTestServer.action(cookie, "action", "Save Kafka Settings", "kafkaBrokers", "127.0.0.1:" + port);
            CDevice device = ROS.customerData.getDevice("127.0.0.1");
            long flows = device.flowCount;
            CFlowsOverUDP.send(1, "192.0.2.32", "198.51.100.1", 80, 500, 2, 1, 2);
            // Waits at most 100 × 50 ms = 5 s for the device to count the new flow, which shows
            // the flow arrived, so a missing export afterwards is not just a late packet.
            for (int i = 0; i < 100 && device.flowCount == flows; i++) {
                Thread.sleep(50);
            }
            assertEquals(flows + 1, device.flowCount);
            // Asking for 3 records cannot succeed once the exports are off, so the call waits the
            // full 1500 ms; both sinks should still hold 2.
            assertEquals(2, sources(consumer, stub, fromKafka, 3, 1500).size());
            assertEquals(2, fromKafka.size());
        } finally {
            stub.server.stop(0);
            broker.shutdown();
        }
    }
}
