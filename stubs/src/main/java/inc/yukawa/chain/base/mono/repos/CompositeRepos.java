// Stand-in for the maker's library: a repository joined from a load, a read and a write DAO.
package inc.yukawa.chain.base.mono.repos;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class CompositeRepos<K, V, F> {

  protected final MonoLoadDao<K, V> loadDao;
  protected final MonoReadDao<K, V, F> readDao;
  protected final MonoWriteDao<K, V> writeDao;

  public CompositeRepos(MonoLoadDao<K, V> loadDao, MonoReadDao<K, V, F> readDao, MonoWriteDao<K, V> writeDao) {
    this.loadDao = loadDao;
    this.readDao = readDao;
    this.writeDao = writeDao;
  }

  public Mono<V> load(K key) {
    return loadDao.load(key);
  }

  public Flux<V> find(F filter) {
    return readDao.find(filter);
  }

  public Mono<Map<K, V>> map(F filter) {
    return readDao.map(filter);
  }

  public Mono<V> put(K key, V value) {
    return writeDao.put(key, value);
  }

  public Mono<Integer> deleteKey(K key) {
    return writeDao.deleteKey(key);
  }
}
