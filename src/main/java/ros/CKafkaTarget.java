package ros;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Kafka export: each stored flow becomes one JSON message, keyed by the device address, on the saved topic.
 */
public class CKafkaTarget extends CFlowExporter {
    private static final Logger log = Logger.getLogger("CKafkaTarget");
    static CKafkaTarget current;
    final KafkaProducer<String, String> producer;
    final String topic;

    CKafkaTarget(CCustomerData cd, String brokers, String topic) {
        super(cd);
        Properties p = new Properties();
        p.put("bootstrap.servers", brokers);
        p.put("client.id", "ros");
        p.put("max.block.ms", "10000");
        producer = new KafkaProducer<>(p, new StringSerializer(), new StringSerializer());
        this.topic = topic;
    }

    /**
     * Stops the running producer, then starts one from the saved settings when the export is enabled.
     */
    static synchronized void restart(CCustomerData cd) {
        if (current != null) {
            current.stopExport();
            current = null;
        }
        String brokers = cd.getSettingSingle("kafkaBrokers", "");
        if (CROSUtils.getTruth(cd.getSettingSingle("kafkaEnabled", "false")) && !brokers.isEmpty()) {
            try {
                current = new CKafkaTarget(cd, brokers, cd.getSettingSingle("kafkaTopic", "flows"));
            } catch (Exception e) {
                log.warn("Kafka export not started: " + e);
                return;
            }
            current.startExport("CKafkaTarget");
            log.warn("Kafka export to " + brokers + " topic " + current.topic);
        }
    }

    @Override
    protected void send(List<JSONObject> batch) throws Exception {
        List<Future<RecordMetadata>> results = new ArrayList<>();
        for (JSONObject j : batch) {
            Future<RecordMetadata> f = producer.send(new ProducerRecord<>(topic, j.getString("device"), j.toString()));
            if (f.isDone()) {
                // failed at once (no broker within max.block.ms): the rest of the batch would wait as long
                f.get();
            }
            results.add(f);
        }
        for (Future<RecordMetadata> f : results) {
            f.get();
        }
    }

    @Override
    protected void close() {
        producer.close(Duration.ofSeconds(10));
    }
}
