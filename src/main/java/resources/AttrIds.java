/*
 * Two attribute id arrays, of two and seven entries; only the references are final, so elements
 * stay writable.
 */
package resources;

/**
 * Resource IDs for styleable attributes.
 */
public abstract class AttrIds {
  public static final int[] colorAttrIds = { 0x7f04028d, 0x7f040442 };
  public static final int[] textAttrIds = { 0x010100b3, 0x7f04029d, 0x7f04029e, 0x7f04029f, 0x7f0402d0, 0x7f0402da, 0x7f0402db };
}
