package app.ads.core.common.base.data;

/**
 * The size asked for an ad load.
 */
public final class AdSizeSpec {
}
