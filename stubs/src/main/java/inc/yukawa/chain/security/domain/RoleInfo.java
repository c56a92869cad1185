// Stand-in for the maker's library.
package inc.yukawa.chain.security.domain;

import lombok.Data;

@Data
public class RoleInfo {

  private String id;
  private String name;
  private String shortName;
  private String desc;
}
