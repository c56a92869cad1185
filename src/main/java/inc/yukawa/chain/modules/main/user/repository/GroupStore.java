/*
 * Keeps a queryable in-memory copy of the groups topic. buildStreams reads the topic as a Kafka
 * Streams global table and materializes it into an in-memory key-value store named "groups". Keys
 * use String serdes, and values use a Group serde built from the injected ObjectMapper. matches is
 * the predicate the base read DAO uses to test stored groups against a GroupFilter.
 */
package inc.yukawa.chain.modules.main.user.repository;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.kafka.dao.mono.KafkaStoreReadDao;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.group.GroupFilter;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.streams.state.Stores;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class GroupStore extends KafkaStoreReadDao<String, Group, GroupFilter> {

  private static final String GROUPS_STORE = "groups";

  @Value("${user.groups.topic}")
  private String topic;

  /**
   * Built once in the constructor and reused for both reading the topic and materializing the
   * store.
   */
  private Serde<Group> groupSerDes;

  public GroupStore(ObjectMapper mapper, @Qualifier("user.GroupStreamsProps") Properties streamProps) {
    super(GROUPS_STORE, streamProps);
    groupSerDes = KafkaUtil.getSerDes(Group.class, false, mapper);
  }

  /**
   * Reads topic, which is field-injected after construction, and groupSerDes, so the topology can
   * only be built once the bean is fully initialized.
   */
  protected StreamsBuilder buildStreams() {
    final StreamsBuilder builder = new StreamsBuilder();
    Materialized<String, Group, KeyValueStore<Bytes, byte[]>>  m =
        Materialized.<String, Group>as(Stores.inMemoryKeyValueStore(storeName))
        .withKeySerde(Serdes.String()).withValueSerde(groupSerDes);
    builder.globalTable(topic, Consumed.with(Serdes.String(), groupSerDes), m);
    return builder;
  }

  @Override
  public boolean matches(Group value, GroupFilter filter) {
    // && binds tighter than ||, so a null filter accepts every group, including a null value.
    // Otherwise the group must exist, its name must match groupName, and its name must contain the
    // keyword.
    return filter == null || value != null
        && matches(value.getName(), filter.getGroupName())
        && contains(value.getName(), filter.getKeyword());
  }
}
