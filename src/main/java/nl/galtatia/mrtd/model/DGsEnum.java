/*
 * Names a fixed set of data groups and maps each one to an integer identifier and back through two
 * unmodifiable lookup tables, which must be kept in step by hand. The static helpers turn a set of
 * constants into a set of their names or a set of their identifiers. Both return null for null
 * input and a new empty set for empty input.
 */
package nl.galtatia.mrtd.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum DGsEnum {
  DG1, DG2, DG5, DG6, DG7, DG8, DG9, DG10, DG11, DG12, DG13, DG16;

  /**
   * Each table is built in an anonymous HashMap subclass with an instance initializer, then
   * wrapped so callers cannot modify it. DG_ENUMS must stay the exact inverse of DG_IDS.
   */
  public static final Map<DGsEnum, Integer> DG_IDS = Collections.unmodifiableMap(new HashMap<DGsEnum, Integer>() {
    {
      put(DG1, 0x101);
      put(DG2, 0x102);
      put(DG5, 0x105);
      put(DG6, 0x106);
      put(DG7, 0x107);
      put(DG8, 0x108);
      put(DG9, 0x109);
      put(DG10, 0x10A);
      put(DG11, 0x10B);
      put(DG12, 0x10C);
      put(DG13, 0x10D);
      put(DG16, 0x110);
    }
  });
  public static final Map<Integer, DGsEnum> DG_ENUMS = Collections.unmodifiableMap(new HashMap<Integer, DGsEnum>() {
    {
      put(0x101, DG1);
      put(0x102, DG2);
      put(0x105, DG5);
      put(0x106, DG6);
      put(0x107, DG7);
      put(0x108, DG8);
      put(0x109, DG9);
      put(0x10A, DG10);
      put(0x10B, DG11);
      put(0x10C, DG12);
      put(0x10D, DG13);
      put(0x110, DG16);
    }
  });

  public static Set<String> convertToStringSet(Set<DGsEnum> dgsToStringify) {
    if (dgsToStringify == null) {
      return null;
    }
    if (dgsToStringify.isEmpty()) {
      return new HashSet<String>();
    }
    Set<String> dgsToReturnInfoOn = new HashSet<String>();
    for (DGsEnum dgToStringify : dgsToStringify) {
      dgsToReturnInfoOn.add(dgToStringify.name());
    }
    return dgsToReturnInfoOn;
  }

  public static Set<Integer> convertToIdSet(Set<DGsEnum> dgsToIdify) {
    if (dgsToIdify == null) {
      return null;
    }
    if (dgsToIdify.isEmpty()) {
      return new HashSet<Integer>();
    }
    Set<Integer> dgsToRead = new HashSet<Integer>();
    for (DGsEnum dgEnum : dgsToIdify) {
      // A constant with no entry in DG_IDS would add null to the result set.
      Integer dg = DG_IDS.get(dgEnum);
      dgsToRead.add(dg);
    }
    return dgsToRead;
  }

}
