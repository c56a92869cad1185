/*
 * Named group holding a list of role names; Lombok adds accessors, equality and both constructors.
 */
package inc.yukawa.chain.modules.main.core.domain.group;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Group {

  private String name;
  private List<String> roles;
}
