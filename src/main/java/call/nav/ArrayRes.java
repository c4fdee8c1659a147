package call.nav;

/**
 * ArrayRes 类存储了每个array XML文件的资源 ID
 */
public final class ArrayRes {
  /**
   * Type byte 0x03 holds arrays, and this is entry 0 of that type.
   */
  public static final int call_reject_arrays = 0x7f030000;
}
