/*
 * Adds a group name to the inherited table filter, and equals and hashCode also compare the
 * inherited fields.
 */
package inc.yukawa.chain.modules.main.core.domain.group;

import inc.yukawa.chain.base.core.filter.TableFilter;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GroupFilter extends TableFilter {

  private String groupName;
}
