/*
 * Wires the user module as a reactive Spring Boot application. Users, accounts and groups are
 * written to Kafka topics through asynchronous write DAOs, each backed by a KafkaTemplate with
 * String keys and a value serde built from the shared ObjectMapper. Users are read back through an
 * Elasticsearch-backed read DAO. UserRepo combines the user store, the read and write DAOs and the
 * account and group repos, and a REST controller exposes UserService over that repo. Two Kafka
 * Streams property sets are also published as beans.
 */
package inc.yukawa.chain.modules.main.user;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.kafka.dao.mono.KafkaAsyncWriteDao;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.modules.main.user.elastic.UserReadDao;
import inc.yukawa.chain.modules.main.user.repository.AccountRepo;
import inc.yukawa.chain.modules.main.user.repository.GroupsRepo;
import inc.yukawa.chain.modules.main.user.repository.UserRepo;
import inc.yukawa.chain.modules.main.user.repository.UserStore;
import inc.yukawa.chain.modules.main.user.service.UserService;
import inc.yukawa.chain.security.domain.Account;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.StreamsConfig;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.config.EnableWebFlux;

@SpringBootApplication
@EnableWebFlux
public class UserServiceApp {

	public static void main(String[] args) {
		SpringApplication.run(UserServiceApp.class, args);
	}

	@Bean("user.userWriteDao")
	public MonoWriteDao<String, User> userWriteDao(KafkaTemplate<String, User> template) {
		// Receives the userTemplate bean, so user writes go to the default topic from
		// user.users.topic.
		return new KafkaAsyncWriteDao<>(template);
	}

	@Bean("user.userReadDao")
	public UserReadDao<User, UserFilter> userReadDao(RestHighLevelClient restClient,
			@Value("${user.users.topic}") String topic,
			ObjectMapper mapper
	) {
		// The read DAO gets the same topic property as the writer, and User.class as the type it
		// maps results into.
		return new UserReadDao<>(restClient, topic, mapper, User.class);
	}

	@Bean("user.userSerde")
	public Serde<User> userSerde(ObjectMapper mapper) {
		return KafkaUtil.getSerDes(User.class, false, mapper);
	}

	/**
	 * Only the user template is a bean; the account and group templates below are built inline and
	 * are not injectable.
	 */
	@Bean
	public KafkaTemplate<String, User> userTemplate(KafkaProperties kafka, @Value("${user.users.topic}") String topic,
			@Qualifier("user.userSerde") Serde<User> serde) {
		return template(kafka, topic, serde);
	}

	@Bean("user.accountWriteDao")
	public MonoWriteDao<String, Account> accountWriteDao(KafkaProperties kafka,
			@Value("${user.accounts.topic}") String topic, ObjectMapper mapper) {
		return new KafkaAsyncWriteDao<>(template(kafka, topic, KafkaUtil.getSerDes(Account.class, false, mapper)));
	}

	@Bean("user.groupWriteDao")
	public MonoWriteDao<String, Group> groupWriteDao(KafkaProperties kafka,
			@Value("${user.groups.topic}") String topic, ObjectMapper mapper) {
		return new KafkaAsyncWriteDao<>(template(kafka, topic, KafkaUtil.getSerDes(Group.class, false, mapper)));
	}

	/**
	 * Each call creates its own producer factory from Spring Boot's producer properties, so each
	 * DAO gets a separate producer. Keys use StringSerializer and values use the serde's
	 * serializer. The default topic is the target for sends that name no topic.
	 */
	private static <V> KafkaTemplate<String, V> template(KafkaProperties kafka, String topic, Serde<V> serde) {
		KafkaTemplate<String, V> template = new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(
				kafka.buildProducerProperties(), new StringSerializer(), serde.serializer()));
		template.setDefaultTopic(topic);
		return template;
	}

	@Bean("user.GroupStreamsProps")
	public Properties groupStreamsProps(KafkaProperties kafka) {
		return streamsProps(kafka, "user.groups");
	}

	@Bean("user.RoleStreamsProps")
	public Properties roleStreamsProps(KafkaProperties kafka) {
		return streamsProps(kafka, "user.roles");
	}

	/**
	 * Only the application id and bootstrap servers are set. A server list such as [a:9092,
	 * b:9092] becomes "a:9092,b:9092". The two beans use distinct ids, "user.groups" and
	 * "user.roles", so their streams do not share a consumer group.
	 */
	private static Properties streamsProps(KafkaProperties kafka, String applicationId) {
		Properties props = new Properties();
		props.put(StreamsConfig.APPLICATION_ID_CONFIG, applicationId);
		props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, String.join(",", kafka.getBootstrapServers()));
		return props;
	}

	@Bean("user.userRepo")
	public UserRepo<User, UserFilter> userRepo(
			UserStore<User> userStore,
			UserReadDao<User, UserFilter> readDao,
			@Qualifier("user.userWriteDao") MonoWriteDao<String, User> userWriteDao,
			AccountRepo accountRepo,
			GroupsRepo groupsRepo
	) {
		return new UserRepo<User, UserFilter>(userStore, readDao, userWriteDao, accountRepo, groupsRepo) {
			@Override
			protected UserFilter userInGroupFilter(Group group) {
				UserFilter f = new UserFilter();
				f.setGroup(group.getName());
				return f;
			}

			@Override
			protected User mergeUser(User user, User current) {
				return super.mergeUser(user, current);
				//perform additional merges here
			}
		};
	}

	/**
	 * Static, so Spring can instantiate the nested controller without an enclosing instance; its
	 * constructor receives the userRepo bean.
	 */
	@RestController
	public static class DefaultUserService extends UserService<User, UserFilter> {
		public DefaultUserService(UserRepo<User, UserFilter> repo) {
			super(repo);
		}
	}
}
