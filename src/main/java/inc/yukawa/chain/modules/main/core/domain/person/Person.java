/*
 * Contact details of one person, all nullable strings; Lombok's @Data supplies accessors, equals,
 * hashCode and toString.
 */
package inc.yukawa.chain.modules.main.core.domain.person;

import lombok.Data;

@Data
public class Person {

  private String firstName;
  private String lastName;
  private String companyName;
  private String shortName;
  private String email;
  private String phoneNumber;
  private String mobile;
  private String role;
}
