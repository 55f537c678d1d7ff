/*
 * Declares an empty final class with no members.
 */
package br.dorsavan.dorsavan.adapters;

public final class BannerListingAdapter$$ExternalSyntheticBackport0 {}
