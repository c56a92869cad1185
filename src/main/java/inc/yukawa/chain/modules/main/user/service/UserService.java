/*
 * Exposes user storage over HTTP under /users. Each handler passes its path variable or JSON body
 * straight to the UserRepo and returns the repo's Mono or Flux unchanged, so this class adds no
 * checks, merging or account work of its own. The type parameters let a subclass serve an extended
 * user and filter type on the same routes. Nothing runs until the web layer subscribes to the
 * returned publisher.
 */
package inc.yukawa.chain.modules.main.user.service;

import inc.yukawa.chain.modules.main.core.domain.group.Group;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.domain.user.UserFilter;
import inc.yukawa.chain.modules.main.user.repository.UserRepo;
import inc.yukawa.chain.security.domain.Account;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RequestMapping("/users")
public class UserService<V extends User, F extends UserFilter> {

  protected final UserRepo<V, F> repo;

  public UserService(UserRepo<V, F> repo) {
    this.repo = repo;
  }

  @GetMapping("/{username}")
  public Mono<V> load(@PathVariable String username) {
    return repo.load(username);
  }

  @PostMapping("/find")
  public Flux<V> find(@RequestBody F filter) {
    return repo.find(filter);
  }

  @PostMapping
  public Mono<V> create(@RequestBody V user) {
    return repo.create(user);
  }

  @PutMapping
  public Mono<V> update(@RequestBody V user) {
    return repo.update(user);
  }

  /**
   * Unlike update, which the tests expect to refuse unknown usernames, this route is what the
   * tests use to write a user whether or not it exists, exactly as sent.
   */
  @PutMapping("/replace")
  public Mono<V> insertOrReplace(@RequestBody V user) {
    return repo.insertOrReplace(user);
  }

  /**
   * The tests expect a count of 1 when an existing user is deleted.
   */
  @DeleteMapping("/{username}")
  public Mono<Integer> delete(@PathVariable String username) {
    return repo.deleteUser(username);
  }

  /**
   * The body carries the group's new role list, and the tests expect every member's account roles
   * to be recomputed from all of that member's groups.
   */
  @PostMapping("/sync-group")
  public Mono<Group> synchronizeGroup(@RequestBody Group group) {
    return repo.synchronizeGroup(group);
  }

  /**
   * The filter picks users, and the result is their rewritten accounts, with roles taken from the
   * groups stored at that moment.
   */
  @PostMapping("/sync-groups")
  public Flux<Account> synchronizeUserGroups(@RequestBody F filter) {
    return repo.synchronizeUserGroups(filter);
  }
}
