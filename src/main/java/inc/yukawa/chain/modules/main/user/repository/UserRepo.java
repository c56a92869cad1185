/*
 * Base repository that keeps a user document and that user's security account in step. create,
 * update and insertOrReplace detach the account from the user, write the user through the write
 * DAO, and store the account through AccountRepo. The account's roles are derived from the user's
 * groups via GroupsRepo. mergeUpdate loads the stored user, merges changes in, stamps who changed
 * it from the reactive security context, and writes it back. The synchronize methods recompute
 * every matching user's roles from the current group definitions, using the subclass's
 * userInGroupFilter.
 */
package inc.yukawa.chain.modules.main.user.repository;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.group.GroupFilter;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.modules.main.user.elastic.UserReadDao;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.AccountStatus;
import inc.yukawa.chain.security.domain.Credentials;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;

public abstract class UserRepo<V extends User, F extends UserFilter>
    extends CompositeRepos<String, V, F> {

  private static final Logger LOG = LoggerFactory.getLogger(UserRepo.class);

  private AccountRepo accRepo;
  private GroupsRepo groupsRepo;

  public UserRepo(UserStore<V> loadDao, UserReadDao<V, F> readDao, MonoWriteDao<String, V> writeDao,
      AccountRepo accRepo, GroupsRepo groupsRepo) {
    super(loadDao, readDao, writeDao);
    this.accRepo = accRepo;
    this.groupsRepo = groupsRepo;
  }

  public Mono<V> create(V user) {
    hasUsername(user);
    // extractAccount sets the user's account to null before the user is written, so the stored
    // user document never carries the account. initStatus fills in missing status flags for new
    // accounts only.
    Mono<Account> acc = extractAccount(user).map(this::initStatus);
    String username = user.getUsername();
    // An existing user ends the chain with DuplicateKeyException and nothing is written. The
    // account is stored only after the user write emits, and the returned value is the user.
    return load(username)
        .doOnNext(u -> { throw new DuplicateKeyException(username); })
        .switchIfEmpty(writeDao.put(username, user))
        .zipWhen(u -> acc.zipWhen(accRepo::putAccount))
        .map(Tuple2::getT1);
  }

  public Mono<V> update(V user) {
    hasUsername(user);
    // With neither account nor groups supplied, only the person is merged and the account is not
    // touched.
    if (user.getAccount() == null && user.getGroups() == null) {
      return updateUser(user);
    } else {
      // Groups changed without an account: a bare account for this username is created so that its
      // roles are recomputed from the new groups.
      if (user.getAccount() == null) {
        user.setAccount(new Account(user.getUsername()));
      }
      Mono<Account> acc = extractAccount(user);
      return updateUser(user)
          .zipWhen(u -> acc.zipWhen(accRepo::putAccount))
          .map(Tuple2::getT1);
    }
  }
  
  public Mono<V> insertOrReplace(V user) {
    hasUsername(user);
    Mono<Account> acc = extractAccount(user);
    // zipWith subscribes to the user write and the account write together, so unlike create and
    // update the account write is not ordered after the user write.
    return super.put(user.getUsername(), user)
        .zipWith(acc.zipWhen(accRepo::putAccount))
        .map(Tuple2::getT1);
  }

  private Mono<V> updateUser(V user) {
    hasUsername(user);
    // A person is required here, and the account is cleared so that it never reaches the merged
    // user document.
    Objects.requireNonNull(user.getPerson(), "user.person");
    user.setAccount(null);
    // The merger ignores its second argument and uses the captured user instead.
    return mergeUpdate(user.getUsername(), user, (current, update) -> mergeUser(user, current));
  }

  /**
   * Only non-null fields of the incoming user replace stored ones. For example, an update with
   * groups null keeps the stored groups. All other fields of current are kept as stored.
   */
  protected V mergeUser(V user, V current) {
    if (user.getPerson() != null) {
      current.setPerson(user.getPerson());
    }
    if (user.getGroups() != null) {
      current.setGroups(user.getGroups());
    }
    return current;
  }

  public Mono<Integer> deleteUser(String username) {
    Objects.requireNonNull(username, "username");
    // The account is removed first. If that fails, the user is not deleted. The emitted count
    // comes from the user deletion.
    return accRepo.deleteAccount(username).then(deleteKey(username));
  }

  public Mono<V> mergeUpdate(String key, V value, BiFunction<V, V, V> merger) {
    Objects.requireNonNull(key, "key");
    Objects.requireNonNull(value, "value");
    Objects.requireNonNull(merger, "merger");
    // A missing key fails with DataIntegrityViolationException "not found: <key>". If the
    // subscriber context has no SecurityContext, zipWith completes empty and nothing is written.
    return
        load(key)
            .switchIfEmpty(Mono.error(new DataIntegrityViolationException(
                "not found: " + key)))
            .map(current -> merger.apply(current, value))
            .zipWith(ReactiveSecurityContextHolder.getContext())
            .doOnNext(tuple -> {
              // With no authentication, changedBy is null and the change is still stamped with the
              // current time.
              String changedBy = Optional.ofNullable(tuple.getT2().getAuthentication())
                  .map(Authentication::getPrincipal)
                  .map(Object::toString).orElse(null);
              tuple.getT1().setChange(new Change(changedBy, new Date()));
            })
            .map(Tuple2::getT1)
            .flatMap(updated -> writeDao.put(key, updated));
  }

  public Mono<Group> synchronizeGroup(Group group) {
    LOG.info("synchronizeGroup: {}", group);
    F filter = userInGroupFilter(group);
    // Loads all groups and then overwrites the entry for this group, so users are resynchronized
    // against the definition passed in, even if the store still holds an older one. Emits the
    // group after every account write completes.
    return groupsRepo.map(new GroupFilter())
        .doOnNext(m -> m.put(group.getName(), group))
        .flatMapMany(m -> synchronizeUserGroups(filter, m))
        .then(Mono.just(group));
  }

  protected abstract F userInGroupFilter(Group group);

  public Flux<Account> synchronizeUserGroups(F filter) {
    return groupsRepo.map(new GroupFilter())
        .flatMapMany(m -> synchronizeUserGroups(filter, m));
  }

  /**
   * Each matching user gets a fresh account holding only the username and roles. It carries no
   * password, so AccountRepo does no encoding.
   */
  public Flux<Account> synchronizeUserGroups(F filter, Map<String, Group> allGroups) {
    LOG.info("synchronizeUserGroups: {}", filter);
    return find(filter)
        .map(user -> extractRoles(user, allGroups))
        .flatMap(accRepo::putAccount);
  }

  /**
   * Requires an account and forces its credentials username to the user's username. The account is
   * then detached from the user.
   */
  private Mono<Account> extractAccount(V user) {
    Objects.requireNonNull(user.getAccount(), "user.account");
    Account acc = user.getAccount();
    if (acc.getCredentials() == null) {
      acc.setCredentials(new Credentials());
    }
    acc.getCredentials().setUsername(user.getUsername());
    user.setAccount(null);
    // Roles are replaced only when groups were supplied; with null groups the account keeps its
    // own roles. For example, groups {a, b} granting [r1] and [r1, r2] give roles {r1, r2}.
    return Mono.just(acc).zipWhen(
        a -> groupsRepo.getRoles(user.getGroups()).collectList(),
        (a, roles) -> {
          if (user.getGroups() != null) {
            a.setRoles(new HashSet<>(roles));
          }
          return a;
        });
  }

  private Account extractRoles(V user, Map<String, Group> allGroups) {
    // Null groups give an empty role set. A group name missing from the map falls back to an empty
    // group and adds no roles.
    Set<String> groups = user.getGroups() == null ? new HashSet<>() : user.getGroups();
    Set<String> roles = groups
        .stream()
        .map(group ->
            allGroups.getOrDefault(group, new Group(group, new LinkedList<>())))
        .flatMap(g -> g.getRoles().stream())
        .collect(Collectors.toSet());
    Account account = new Account(user.getUsername());
    account.setRoles(roles);
    return account;
  }

  private void hasUsername(V user) {
    Objects.requireNonNull(user, "user");
    Objects.requireNonNull(user.getUsername(), "user.username");
  }

  /**
   * An existing status keeps only flags that are explicitly FALSE as false, so a null
   * accountNonLocked becomes true. A missing status is replaced by one whose four constructor
   * arguments are all true.
   */
  private Account initStatus(Account account) {
    AccountStatus s = account.getStatus();
    if (s != null) {
      s.setAccountNonExpired(!Boolean.FALSE.equals(s.getAccountNonExpired()));
      s.setAccountNonLocked(!Boolean.FALSE.equals(s.getAccountNonLocked()));
      s.setCredentialsNonExpired(!Boolean.FALSE.equals(s.getCredentialsNonExpired()));
    } else {
      account.setStatus(new AccountStatus(true, true, true, true));
    }
    return account;
  }
}
