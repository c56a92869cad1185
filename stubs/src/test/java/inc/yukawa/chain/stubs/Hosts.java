// The hosts, for a try or the tests: a real Kafka broker (localhost:9092), a real Elasticsearch node
// (localhost:9200), and a stand-in for the Kafka-to-Elasticsearch sink that indexes the users topic.
package inc.yukawa.chain.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.elasticsearch.action.support.WriteRequest.RefreshPolicy;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.xcontent.XContentType;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.util.FileSystemUtils;

public final class Hosts {

  public static final String USERS = "users";

  private static boolean started;

  private Hosts() {
  }

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("Hosts up: Kafka on localhost:9092, Elasticsearch on localhost:9200");
    Thread.currentThread().join();
  }

  /** Starts the hosts once a JVM. */
  public static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    started = true;
    System.setProperty("es.set.netty.runtime.available.processors", "false");
    EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1, false, 1, USERS, "accounts", "groups", "roles")
        .kafkaPorts(9092);
    kafka.afterPropertiesSet();
    Path home = Files.createTempDirectory("es-home");
    Settings settings = Settings.builder().put("path.home", home.toString())
        .put("path.data", home.resolve("data").toString())
        .put("cluster.name", "hosts").put("node.name", "node").put("discovery.type", "single-node")
        .put("http.port", 9200).put("transport.type", "netty4").put("http.type", "netty4").build();
    Node es = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "node"),
        List.of(Netty4Plugin.class), true) {
    };
    es.start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        es.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      kafka.destroy();
      FileSystemUtils.deleteRecursively(home.toFile());
    }));
    es.client().admin().indices().prepareCreate(USERS).get();
    Thread sink = new Thread(() -> sink(es.client()), "users-sink");
    sink.setDaemon(true);
    sink.start();
  }

  /** Stand-in for the sink: each record of the users topic by its key as id; a tombstone deletes. */
  private static void sink(Client client) {
    Map<String, Object> props = Map.of(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092",
        ConsumerConfig.GROUP_ID_CONFIG, "users-sink", ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    try (KafkaConsumer<String, String> consumer =
        new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
      consumer.subscribe(List.of(USERS));
      while (true) {
        for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(100))) {
          if (r.value() == null) {
            client.prepareDelete(USERS, "_doc", r.key()).setRefreshPolicy(RefreshPolicy.IMMEDIATE).get();
          } else {
            client.prepareIndex(USERS, "_doc", r.key()).setSource(r.value(), XContentType.JSON)
                .setRefreshPolicy(RefreshPolicy.IMMEDIATE).get();
          }
        }
      }
    }
  }
}
