package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EDLEFCOM implements Serializable {

  /**
   * Fixed serialization version; renaming a field also breaks reading old serialized forms.
   */
  private static final long serialVersionUID = 993715L;
  private String LDSVersion;
  /**
   * list of Data Group identifiers or EFs that will be present in the LDS.
   */
  private String tagList;
}
