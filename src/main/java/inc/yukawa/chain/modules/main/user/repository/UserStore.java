/*
 * Keeps a load-only in-memory copy of the users topic. buildStreams reads the topic as a Kafka
 * Streams global table into an in-memory key-value store named "users", keyed by username strings.
 * The value serde is injected rather than built here, so whichever bean carries the
 * "user.userSerde" qualifier decides how the generic user type V is decoded.
 */
package inc.yukawa.chain.modules.main.user.repository;

import inc.yukawa.chain.kafka.dao.mono.KafkaStoreLoadDao;
import inc.yukawa.chain.modules.main.core.domain.user.User;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.streams.state.Stores;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class UserStore<V extends User> extends KafkaStoreLoadDao<String, V> {

  private static final String USERS_STORE = "users";

  @Value("${user.users.topic}")
  private String topic;

  /**
   * Used both to consume the topic and to materialize the store, so records and stored values
   * share one encoding.
   */
  private Serde<V> userSerDes;

  @Autowired
  public UserStore(@Qualifier("user.RoleStreamsProps") Properties streamProps,
      @Qualifier("user.userSerde") Serde<V> userSerDes) {
    super(USERS_STORE, streamProps);
    this.userSerDes = userSerDes;
  }

  /**
   * Reads topic, which is field-injected after construction, so the topology is only correct once
   * injection has finished.
   */
  protected StreamsBuilder buildStreams() {
    final StreamsBuilder builder = new StreamsBuilder();
    Materialized<String, V, KeyValueStore<Bytes, byte[]>> m =
        Materialized.<String, V>as(Stores.inMemoryKeyValueStore(storeName))
          .withKeySerde(Serdes.String()).withValueSerde(userSerDes);
    builder.globalTable(topic, Consumed.with(Serdes.String(), userSerDes), m);
    return builder;
  }
}
