/*
 * Builds Elasticsearch queries and sort fields for reading users, passing the users topic to the
 * base read DAO. findQueryBuilder turns a UserFilter and its optional PersonFilter into one bool
 * query. mapOrderBy rewrites sort field names before the base mapping sees them. The two protected
 * getters let subclasses change the field lists used by sorting and keyword search.
 */
package inc.yukawa.chain.modules.main.user.elastic;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.filter.TableFilter;
import inc.yukawa.chain.base.elastic.dao.ElasticReadDao;
import inc.yukawa.chain.modules.main.core.domain.person.PersonFilter;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Value;

public class UserReadDao<V extends User, F extends UserFilter> extends ElasticReadDao<String, V, F> {

  /**
   * Text fields whose sorting goes to their ".keyword" subfield in mapOrderBy.
   */
  protected static final List<String> FULL_TEXT_FIELDS = Arrays.asList("groups",
      "person.firstName", "person.lastName", "person.companyName", "person.shortName",
      "person.email", "person.phoneNumber", "person.mobile", "person.role");

  /**
   * Fields searched together by the free-text keyword of the filter.
   */
  protected static final String[] KEYWORD_FIELDS = new String[] {"_id", "username",
      "person.firstName", "person.lastName",
      "person.companyName", "person.shortName",
      "person.email"};


  public UserReadDao(RestHighLevelClient restClient,
      @Value("${user.users.topic}") String topic,
      ObjectMapper mapper,
      Class<V> clazz) {
    super(topic, restClient, mapper, clazz);
  }

  @Override
  protected BoolQueryBuilder findQueryBuilder(UserFilter filter) {
    BoolQueryBuilder builder = QueryBuilders.boolQuery();
    // The username filter targets the document id rather than a username field; mapOrderBy makes
    // the same substitution when sorting by "username".
    termsQueryOn(builder, filter::getUsername, "_id");
    matchQueryOn(builder, filter::getGroup, "groups");
    // Person criteria are added only when a person filter is present, so a filter with only
    // username, group or keyword skips this block.
    PersonFilter pf = filter.getPersonFilter();
    if (pf != null) {
      matchQueryOn(builder, pf::getFirstName, "person.firstName");
      matchQueryOn(builder, pf::getLastName, "person.lastName");
      matchQueryOn(builder, pf::getCompanyName, "person.companyName");
      matchQueryOn(builder, pf::getEmail, "person.email");
      // A single phone value is searched in both the phone and the mobile field.
      multiMatchQueryOn(builder, pf::getPhoneNumber, new String[] {"person.phoneNumber", "person.mobile"});
    }
    // Uses the getter rather than the constant, so a subclass overriding getKeywordFields changes
    // the keyword search.
    multiMatchQueryOn(builder, filter::getKeyword, getKeywordFields());
    return builder;
  }

  @Override
  protected String mapOrderBy(String field) {
    // The "username" check runs first, so "username" becomes "_id" and not "username.keyword". For
    // example, "person.email" is in the full-text list and becomes "person.email.keyword". Names
    // in neither case go to the base mapping.
    if ("username".equals(field)) {
      return "_id";
    } else if (getFullTextFields().contains(field)) {
      return field + ".keyword";
    } else {
      return super.mapOrderBy(field);
    }
  }

  protected List<String> getFullTextFields() {
    return FULL_TEXT_FIELDS;
  }

  protected String[] getKeywordFields() {
    return KEYWORD_FIELDS;
  }
}
