// Stand-in for the maker's library: JSON serdes.
package inc.yukawa.chain.kafka.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.kafka.common.serialization.Serde;
import org.springframework.kafka.support.serializer.JsonSerde;

public final class KafkaUtil {

  private KafkaUtil() {
  }

  /** A JSON Serde of {@code clazz} with that mapper; null stays null (tombstones). The same for keys and values. */
  public static <T> Serde<T> getSerDes(Class<T> clazz, boolean isKey, ObjectMapper mapper) {
    return new JsonSerde<>(clazz, mapper);
  }
}
