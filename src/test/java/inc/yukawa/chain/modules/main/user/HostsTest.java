/*
 * Base class for the integration tests: it starts the Hosts broker and node, boots the Spring Boot
 * app on a random port, and offers helpers that read single-quoted JSON and read back a topic's
 * records.
 */
package inc.yukawa.chain.modules.main.user;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.stubs.Hosts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import lombok.SneakyThrows;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class HostsTest {

  @Autowired
  protected ObjectMapper mapper;

  /**
   * Hosts.start returns at once after its first call in the JVM, so every test class shares one
   * broker and one node.
   */
  @BeforeAll
  static void startHosts() throws Exception {
    Hosts.start();
  }

  /** JSON with single quotes. */
  @SneakyThrows
  protected <T> T json(String json, Class<T> type) {
    // Uses the app's own ObjectMapper after turning each single quote into a double quote, so
    // values must not contain single quotes.
    return mapper.readValue(json.replace('\'', '"'), type);
  }

  protected static List<ConsumerRecord<String, String>> records(String topic) {
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(
        Map.of(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092"),
        new StringDeserializer(), new StringDeserializer())) {
      // Only partition 0 is read, which covers the whole topic because Hosts creates each topic
      // with one partition.
      List<TopicPartition> partitions = List.of(new TopicPartition(topic, 0));
      consumer.assign(partitions);
      consumer.seekToBeginning(partitions);
      // The end offset is fixed before reading, so records written during the read are left out
      // and the loop is sure to finish; deletions come back as records with a null value.
      long end = consumer.endOffsets(partitions).get(partitions.get(0));
      List<ConsumerRecord<String, String>> all = new ArrayList<>();
      // The loop tests the position rather than stopping at an empty poll, because a poll can
      // return nothing while records remain.
      while (consumer.position(partitions.get(0)) < end) {
        consumer.poll(Duration.ofMillis(100)).forEach(all::add);
      }
      return all;
    }
  }
}
