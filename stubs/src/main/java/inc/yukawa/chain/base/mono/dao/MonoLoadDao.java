// Stand-in for the maker's library: loads by key.
package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Mono;

public interface MonoLoadDao<K, V> {

  Mono<V> load(K key);
}
