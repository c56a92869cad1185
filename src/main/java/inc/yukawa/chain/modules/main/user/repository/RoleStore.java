/*
 * Keeps a queryable in-memory copy of the roles topic. buildStreams reads the topic as a Kafka
 * Streams global table into an in-memory key-value store named "roles". Keys use String serdes,
 * and values use a RoleInfo serde built from the injected ObjectMapper. RoleInfo also serves as
 * its own filter type, so a partially filled RoleInfo is the query that matches tests.
 */
package inc.yukawa.chain.modules.main.user.repository;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.kafka.dao.mono.KafkaStoreReadDao;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.security.domain.RoleInfo;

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
public class RoleStore extends KafkaStoreReadDao<String, RoleInfo, RoleInfo> {

  private static final String ROLES_STORE = "roles";

  @Value("${user.roles.topic}")
  private String topic;

  private Serde<RoleInfo> infoSerDes;

  @Autowired
  public RoleStore(ObjectMapper mapper, @Qualifier("user.RoleStreamsProps") Properties streamProps) {
    super(ROLES_STORE, streamProps);
    // buildStreams depends on this serde and on the field-injected topic, so the topology is only
    // complete after construction and injection.
    infoSerDes = KafkaUtil.getSerDes(RoleInfo.class, false, mapper);
  }

  protected StreamsBuilder buildStreams() {
    final StreamsBuilder builder = new StreamsBuilder();
    Materialized<String, RoleInfo, KeyValueStore<Bytes, byte[]>>  m =
        Materialized.<String, RoleInfo>as(Stores.inMemoryKeyValueStore(storeName))
        .withKeySerde(Serdes.String()).withValueSerde(infoSerDes);
    // Reads and materializes the topic with the same key and value serdes, so both the store and
    // the consumed records decode the same way.
    builder.globalTable(topic, Consumed.with(Serdes.String(), infoSerDes), m);

    return builder;
  }

  @Override
  public boolean matches(RoleInfo value, RoleInfo filter) {
    // A null filter accepts every role. Otherwise all four tests must pass: id and desc use
    // matches, while name and shortName use contains.
    return filter == null || value != null
        && matches(value.getId(), filter.getId())
        && contains(value.getName(), filter.getName())
        && contains(value.getShortName(), filter.getShortName())
        && matches(value.getDesc(), filter.getDesc());
  }
}
