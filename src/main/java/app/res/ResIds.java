package app.res;

/**
 * Holds a static attribute ID array only; being abstract, it is never instantiated.
 */
public abstract class ResIds {
    // 样式属性的资源 ID 数组
    public static final int[] attrIds = {2130969683};
}
