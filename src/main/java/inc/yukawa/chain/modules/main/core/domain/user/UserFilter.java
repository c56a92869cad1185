/*
 * User search criteria by username, by one group name and by nested person fields; equals and
 * hashCode include the inherited filter fields.
 */
package inc.yukawa.chain.modules.main.core.domain.user;

import inc.yukawa.chain.base.core.filter.TableFilter;
import inc.yukawa.chain.modules.main.core.domain.person.PersonFilter;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class UserFilter extends TableFilter {

  private String username;
  private String group;
  private PersonFilter personFilter;
}
