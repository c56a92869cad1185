// Stand-in for the maker's library: who changed a record and when.
package inc.yukawa.chain.base.core.domain.change;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Change {

  private String changedBy;
  private Date changedAt;
}
