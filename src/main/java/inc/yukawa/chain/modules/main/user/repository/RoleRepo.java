/*
 * Read-only role repository in which RoleStore serves both loading and finding, and null is passed
 * as the write DAO.
 */
package inc.yukawa.chain.modules.main.user.repository;

import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.security.domain.RoleInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class RoleRepo extends CompositeRepos<String, RoleInfo, RoleInfo> {

  @Autowired
  public RoleRepo(RoleStore loadDao) {
    super(loadDao, loadDao, null);
  }
}
