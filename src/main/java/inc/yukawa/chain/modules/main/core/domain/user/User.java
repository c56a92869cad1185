/*
 * A user looked up by username, with person details, a set of group names (so duplicates
 * collapse), a sign-in account, and who last changed it and when.
 */
package inc.yukawa.chain.modules.main.core.domain.user;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.modules.main.core.domain.person.Person;
import inc.yukawa.chain.security.domain.Account;

import java.util.Set;

import lombok.Data;

@Data
public class User {

  private String username;
  private Person person;
  private Set<String> groups;
  private Account account;
  private Change change;
}
