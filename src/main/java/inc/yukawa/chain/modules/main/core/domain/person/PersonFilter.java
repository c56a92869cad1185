/*
 * Person fields that a user search can be narrowed by, nested in UserFilter.
 */
package inc.yukawa.chain.modules.main.core.domain.person;

import lombok.Data;

@Data
public class PersonFilter {

  private String firstName;
  private String lastName;
  private String companyName;
  private String email;
  private String phoneNumber;
}
