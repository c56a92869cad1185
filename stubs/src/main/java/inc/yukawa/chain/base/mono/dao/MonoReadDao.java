// Stand-in for the maker's library: reads by filter.
package inc.yukawa.chain.base.mono.dao;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MonoReadDao<K, V, F> {

  Flux<V> find(F filter);

  Mono<Map<K, V>> map(F filter);
}
