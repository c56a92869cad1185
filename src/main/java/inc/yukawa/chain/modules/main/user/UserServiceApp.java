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

import org.apache.kafka.common.serialization.Serde;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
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
		return new KafkaAsyncWriteDao<>(template);
	}

	@Bean("user.userReadDao")
	public UserReadDao<User, UserFilter> userReadDao(RestHighLevelClient restClient,
			@Value("${user.users.topic}") String topic,
			ObjectMapper mapper
	) {
		return new UserReadDao<>(restClient, topic, mapper, User.class);
	}

	@Bean("user.userSerde")
	public Serde<User> userSerde(ObjectMapper mapper) {
		return KafkaUtil.getSerDes(User.class, false, mapper);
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

	@RestController
	public static class DefaultUserService extends UserService<User, UserFilter> {
		public DefaultUserService(UserRepo<User, UserFilter> repo) {
			super(repo);
		}
	}
}
