package app.timelimit;

/**
 * Utility class for styleable attribute ids.
 */
public final class AttrIds {
  /**
   * Styled-attribute lookups index this array by position, so keep the order.
   */
  public static final int[] attrs = new int[] {
      2130968972, 2130968992
  };
}
