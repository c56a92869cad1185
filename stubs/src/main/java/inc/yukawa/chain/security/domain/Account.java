// Stand-in for the maker's library.
package inc.yukawa.chain.security.domain;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Account {

  private Credentials credentials;
  private Set<String> roles;
  private AccountStatus status;

  public Account(String username) {
    this.credentials = new Credentials(username, null);
  }
}
