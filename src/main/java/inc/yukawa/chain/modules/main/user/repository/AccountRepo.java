/*
 * Writes and deletes security accounts keyed by username. Before an account is stored, any
 * password it carries is replaced with the injected PasswordEncoder's encoding.
 */
package inc.yukawa.chain.modules.main.user.repository;

import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.security.domain.Account;
import inc.yukawa.chain.security.domain.Credentials;

import io.jsonwebtoken.lang.Assert;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

@Repository
public class AccountRepo {

  private MonoWriteDao<String, Account> accountWriteDao;
  private PasswordEncoder encoder;

  @Autowired
  public AccountRepo(MonoWriteDao<String, Account> accountWriteDao, PasswordEncoder encoder) {
    this.accountWriteDao = accountWriteDao;
    this.encoder = encoder;
  }

  public Mono<Account> putAccount(Account account) {
    Credentials credentials = account.getCredentials();
    // Fails before anything is written if credentials or the username are missing or blank.
    Assert.notNull(credentials, "credentials");
    Assert.hasText(credentials.getUsername(), "username");
    String username = credentials.getUsername();
    // The encoded value is written back into the caller's Credentials object. A null password
    // leaves the credentials as they are.
    if (credentials.getPassword() != null) {
      credentials.setPassword(encoder.encode(credentials.getPassword()));
    }
    return accountWriteDao.put(username, account);
  }

  /**
   * Returns whatever count the write DAO reports for the removed key.
   */
  public Mono<Integer> deleteAccount(String username) {
    return accountWriteDao.deleteKey(username);
  }

}
