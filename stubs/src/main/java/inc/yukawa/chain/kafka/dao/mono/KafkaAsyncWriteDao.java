// Stand-in for the maker's library: writes to the template's default topic once subscribed.
package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import org.springframework.kafka.core.KafkaTemplate;

import reactor.core.publisher.Mono;

public class KafkaAsyncWriteDao<K, V> implements MonoWriteDao<K, V> {

  private final KafkaTemplate<K, V> template;

  public KafkaAsyncWriteDao(KafkaTemplate<K, V> template) {
    this.template = template;
  }

  @Override
  public Mono<V> put(K key, V value) {
    return Mono.fromFuture(() -> template.sendDefault(key, value).completable()).thenReturn(value);
  }

  @Override
  public Mono<Integer> deleteKey(K key) {
    return Mono.fromFuture(() -> template.sendDefault(key, null).completable()).thenReturn(1);
  }
}
