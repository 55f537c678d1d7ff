/*
 * Callbacks for a banner being pressed and banners being read.
 */
package br.dorsavan.dorsavan.utils;

import br.dorsavan.dorsavan.API.models.BannerSearch;

public interface BannerViewListener {

    public void didPressedBanner(BannerSearch banner);

    public void bannersRead();
}
