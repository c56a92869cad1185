/*
 * Integration tests of GroupsRepo and RoleRepo against the Kafka broker that Hosts runs on
 * localhost:9092. Repo writes reach the stores behind load and map only later, so each test polls
 * with Awaitility until the change is visible and only then asserts. The group tests cover refused
 * inserts, replacing puts, deletes, exact versus keyword search, and collecting roles. The role
 * test publishes raw JSON to the roles topic with its own producer, to check that RoleRepo reads
 * records written outside the app.
 */
package inc.yukawa.chain.modules.main.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.group.GroupFilter;
import inc.yukawa.chain.modules.main.user.repository.GroupsRepo;
import inc.yukawa.chain.modules.main.user.repository.RoleRepo;
import inc.yukawa.chain.security.domain.RoleInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;

class GroupRoleRepoTest extends HostsTest {

  @Autowired
  private GroupsRepo groups;
  @Autowired
  private RoleRepo roles;

  @Test
  void insertRefusesExistingAndEmptyNames() {
    groups.insert(new Group("ins", List.of("R1"))).block();
    // Waits until load sees the group, so the second insert meets a group that is already visible.
    await().until(() -> groups.load("ins").block() != null);
    // Counts the groups topic records now, so the check below can prove that the refused insert
    // wrote nothing.
    int written = records("groups").size();
    // Inserting the same name again must fail with DuplicateKeyException even with different
    // roles, and block is what makes the error surface.
    assertThatThrownBy(() -> groups.insert(new Group("ins", List.of())).block()).isInstanceOf(DuplicateKeyException.class);
    assertThat(records("groups")).hasSize(written);
    // There is no block here: an empty name must make insert throw at once with the message name,
    // not fail through the returned Mono.
    assertThatThrownBy(() -> groups.insert(new Group("", List.of()))).hasMessage("name");
  }

  @Test
  void putReplacesAndDeleteRemoves() {
    groups.put(new Group("pd", List.of("A"))).block();
    // Put overwrites, so after the second put, load must report exactly [B].
    groups.put(new Group("pd", List.of("B"))).block();
    await().until(() -> List.of("B").equals(groups.load("pd").map(Group::getRoles).block()));
    // Delete is given only the name, with null roles.
    groups.delete(new Group("pd", null)).block();
    await().until(() -> groups.load("pd").block() == null);
  }

  @Test
  void findsGroupsAsGroupStoreMatchesAndCollectsRoles() {
    groups.put(new Group("MatchAlpha", List.of("X"))).block();
    groups.put(new Group("matchbeta", List.of("Y", "Z"))).block();
    // A null filter asks map for every stored group keyed by name; the test waits until both new
    // groups appear.
    await().until(() -> groups.map(null).block().keySet().containsAll(List.of("MatchAlpha", "matchbeta")));
    // groupName matches the whole name and case-sensitively, so 'MatchAlpha' finds one group and
    // 'matchalpha' finds none.
    assertThat(groups.find(json("{'groupName':'MatchAlpha'}", GroupFilter.class)).collectList().block())
        .extracting(Group::getName).containsExactly("MatchAlpha");
    assertThat(groups.find(json("{'groupName':'matchalpha'}", GroupFilter.class)).collectList().block()).isEmpty();
    // keyword ignores case, so 'MATCH' finds both groups and no group from the other tests.
    assertThat(groups.map(json("{'keyword':'MATCH'}", GroupFilter.class)).block())
        .containsOnlyKeys("MatchAlpha", "matchbeta");
    // getRoles returns the union of the named groups' roles: X from MatchAlpha, plus Y and Z from
    // matchbeta.
    assertThat(groups.getRoles(Set.of("MatchAlpha", "matchbeta")).collectList().block())
        .containsExactlyInAnyOrder("X", "Y", "Z");
    // Both an empty set and a null set give an empty Flux rather than an error; the cast selects
    // the Set overload.
    assertThat(groups.getRoles(Set.of()).collectList().block()).isEmpty();
    assertThat(groups.getRoles((Set<String>) null).collectList().block()).isEmpty();
  }

  @Test
  void readsRolesOtherServicesWrite() {
    // Closing the producer in try-with-resources waits until both sends are complete.
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(
        Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092"), new StringSerializer(), new StringSerializer())) {
      producer.send(new ProducerRecord<>("roles", "r1", "{'id':'r1','name':'Reader','shortName':'RD','desc':'reads'}"
          .replace('\'', '"')));
      producer.send(new ProducerRecord<>("roles", "r2", "{'id':'r2','name':'Writer','shortName':'WR','desc':'writes'}"
          .replace('\'', '"')));
    }
    // The roles topic has one partition, so once r2 can be loaded, r1, which was sent before it,
    // can be loaded too.
    await().until(() -> roles.load("r2").block() != null);
    assertThat(roles.load("r1").block().getName()).isEqualTo("Reader");
    // Each filter on its own must find only r2: id exactly, 'RIT' inside 'Writer' ignoring case,
    // 'w' inside 'WR', and desc given in full.
    for (String filter : List.of("{'id':'r2'}", "{'name':'RIT'}", "{'shortName':'w'}", "{'desc':'writes'}")) {
      assertThat(roles.find(json(filter, RoleInfo.class)).collectList().block()).extracting(RoleInfo::getId)
          .containsExactly("r2");
    }
    // 'write' is only part of 'writes', and it finds nothing, so desc must match the whole value.
    assertThat(roles.find(json("{'desc':'write'}", RoleInfo.class)).collectList().block()).isEmpty();
  }
}
