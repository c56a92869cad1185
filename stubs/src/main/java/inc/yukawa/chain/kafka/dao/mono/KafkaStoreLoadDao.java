// Stand-in for the maker's library: loads by key from the Kafka Streams store that the subclass's topology builds.
package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StoreQueryParameters;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;

import reactor.core.publisher.Mono;

public abstract class KafkaStoreLoadDao<K, V> implements MonoLoadDao<K, V> {

  protected final String storeName;
  private final Properties streamsProps;
  private KafkaStreams streams;

  protected KafkaStoreLoadDao(String storeName, Properties streamsProps) {
    this.storeName = storeName;
    this.streamsProps = streamsProps;
  }

  protected abstract StreamsBuilder buildStreams();

  @PostConstruct
  public void start() throws InterruptedException {
    streams = new KafkaStreams(buildStreams().build(), streamsProps);
    streams.start();
    long end = System.currentTimeMillis() + 60_000;
    while (streams.state() != KafkaStreams.State.RUNNING && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
  }

  @PreDestroy
  public void stop() {
    streams.close();
  }

  protected ReadOnlyKeyValueStore<K, V> store() {
    return streams.store(StoreQueryParameters.fromNameAndType(storeName, QueryableStoreTypes.keyValueStore()));
  }

  @Override
  public Mono<V> load(K key) {
    return Mono.fromSupplier(() -> store().get(key));
  }
}
