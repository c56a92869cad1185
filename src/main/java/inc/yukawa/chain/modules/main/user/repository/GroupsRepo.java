/*
 * Repository for groups keyed by their name. GroupStore serves both loading and finding, and a
 * separate DAO handles writes. It also resolves group names into the role names those groups
 * grant.
 */
package inc.yukawa.chain.modules.main.user.repository;

import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.group.GroupFilter;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
public class GroupsRepo extends CompositeRepos<String, Group, GroupFilter> {

  public GroupsRepo(GroupStore groupStore, MonoWriteDao<String, Group> writeDao) {
    super(groupStore, groupStore, writeDao);
  }

  /**
   * A null or empty set yields no roles without touching the store. Otherwise each group is looked
   * up, and the results are merged as they arrive. Order is therefore not fixed, and a role
   * granted by two groups is emitted twice.
   */
  public Flux<String> getRoles(Set<String> groups) {
    if (groups == null || groups.isEmpty()) {
      return Flux.empty();
    }
    List<Flux<String>> fluxes = groups.stream().map(this::getRoles).collect(Collectors.toList());
    return Flux.merge(fluxes);
  }

  public Flux<String> getRoles(String group) {
    return loadDao.load(group).flatMapIterable(Group::getRoles);
  }

  public Mono<Group> insert(Group group) {
    Assert.hasText(group.getName(), "name");
    // If a group with this name already exists, the thrown DuplicateKeyException becomes the error
    // signal and nothing is written. The put runs only when the load comes back empty.
    return
        load(group.getName()).doOnNext(u -> {throw new DuplicateKeyException(group.getName());})
        .switchIfEmpty(writeDao.put(group.getName(), group));
  }

  public Mono<Group> delete(Group group) {
    Assert.hasText(group.getName(), "name");
    // Emits the given group once the delete completes, whatever count the DAO reports.
    return writeDao.deleteKey(group.getName()).thenReturn(group);
  }

  public Mono<Group> put(Group group) {
    Assert.hasText(group.getName(), "name");
    return writeDao.put(group.getName(), group);
  }
}
