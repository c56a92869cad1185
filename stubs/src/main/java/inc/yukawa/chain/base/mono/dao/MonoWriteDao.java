// Stand-in for the maker's library: writes by key.
package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Mono;

public interface MonoWriteDao<K, V> {

  Mono<V> put(K key, V value);

  Mono<Integer> deleteKey(K key);
}
