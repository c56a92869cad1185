// Stand-in for the maker's library: reads by filter from the Kafka Streams store.
package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.mono.dao.MonoReadDao;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.state.KeyValueIterator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public abstract class KafkaStoreReadDao<K, V, F> extends KafkaStoreLoadDao<K, V> implements MonoReadDao<K, V, F> {

  protected KafkaStoreReadDao(String storeName, Properties streamsProps) {
    super(storeName, streamsProps);
  }

  public abstract boolean matches(V value, F filter);

  protected boolean matches(String value, String filter) {
    return filter == null || filter.equals(value);
  }

  protected boolean contains(String value, String filter) {
    return filter == null || value != null && value.toLowerCase().contains(filter.toLowerCase());
  }

  @Override
  public Flux<V> find(F filter) {
    return map(filter).flatMapIterable(Map::values);
  }

  @Override
  public Mono<Map<K, V>> map(F filter) {
    return Mono.fromSupplier(() -> {
      Map<K, V> found = new HashMap<>();
      try (KeyValueIterator<K, V> all = store().all()) {
        all.forEachRemaining((KeyValue<K, V> kv) -> {
          if (matches(kv.value, filter)) {
            found.put(kv.key, kv.value);
          }
        });
      }
      return found;
    });
  }
}
