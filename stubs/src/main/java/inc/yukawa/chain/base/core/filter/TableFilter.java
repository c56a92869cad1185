// Stand-in for the maker's library: base of the filters.
package inc.yukawa.chain.base.core.filter;

import java.util.List;

import lombok.Data;

@Data
public class TableFilter {

  private String keyword;
  private List<String> orderBy;
}
