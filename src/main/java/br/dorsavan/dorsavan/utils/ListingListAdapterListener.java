package br.dorsavan.dorsavan.utils;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Listing;

/**
 * Interface para responder aos callbacks de carregamento e seleção de listings
 */
public interface ListingListAdapterListener {

    /**
     * Acionado para responder que um listing foi selecionado
     *
     * @param listing listing selecionado
     */
    public void didSelectListing(Listing listing);

    /**
     * Acionado quando uma listagem em rede inicia
     */
    public void didStartLoadingListings();

    /**
     * Acionado quando uma listagem em rede encerra
     *
     * @param error erro de rede, {@code null} se não houve
     */
    public void didEndLoadingListings(ApiError error);

}
