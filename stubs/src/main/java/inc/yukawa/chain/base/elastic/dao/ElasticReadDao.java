// Stand-in for the maker's library: reads by filter from an Elasticsearch index.
package inc.yukawa.chain.base.elastic.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.filter.TableFilter;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public abstract class ElasticReadDao<K, V, F extends TableFilter> implements MonoReadDao<K, V, F> {

  /** Elasticsearch's max_result_window. */
  private static final int MAX_HITS = 10000;

  protected final String index;
  protected final RestHighLevelClient restClient;
  protected final ObjectMapper mapper;
  protected final Class<V> clazz;

  protected ElasticReadDao(String index, RestHighLevelClient restClient, ObjectMapper mapper, Class<V> clazz) {
    this.index = index;
    this.restClient = restClient;
    this.mapper = mapper;
    this.clazz = clazz;
  }

  protected abstract BoolQueryBuilder findQueryBuilder(F filter);

  protected String mapOrderBy(String field) {
    return field;
  }

  @Override
  public Flux<V> find(F filter) {
    return search(filter).flatMapIterable(SearchResponse::getHits).map(this::read);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Mono<Map<K, V>> map(F filter) {
    return search(filter).flatMapIterable(SearchResponse::getHits)
        .collect(HashMap::new, (m, hit) -> m.put((K) hit.getId(), read(hit)));
  }

  private Mono<SearchResponse> search(F filter) {
    SearchSourceBuilder source = new SearchSourceBuilder().query(findQueryBuilder(filter)).size(MAX_HITS);
    if (filter.getOrderBy() != null) {
      filter.getOrderBy().forEach(field -> source.sort(mapOrderBy(field)));
    }
    SearchRequest request = new SearchRequest(index).source(source);
    return Mono.create(sink -> restClient.searchAsync(request, RequestOptions.DEFAULT,
        ActionListener.wrap(sink::success, sink::error)));
  }

  private V read(SearchHit hit) {
    return mapper.convertValue(hit.getSourceAsMap(), clazz);
  }

  protected void termsQueryOn(BoolQueryBuilder builder, Supplier<?> value, String field) {
    mustOn(builder, value, v -> QueryBuilders.termsQuery(field, v));
  }

  protected void matchQueryOn(BoolQueryBuilder builder, Supplier<?> value, String field) {
    mustOn(builder, value, v -> QueryBuilders.matchQuery(field, v));
  }

  protected void multiMatchQueryOn(BoolQueryBuilder builder, Supplier<?> value, String... fields) {
    mustOn(builder, value, v -> QueryBuilders.multiMatchQuery(v, fields));
  }

  private static void mustOn(BoolQueryBuilder builder, Supplier<?> value, Function<Object, QueryBuilder> query) {
    Optional.ofNullable(value.get()).map(query).ifPresent(builder::must);
  }
}
