/*
 * Receives two NewsLetter lists together, newsLetters and newsLettersSpecial, or an ApiError on
 * failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.NewsLetter;

import java.util.ArrayList;

public interface NewsLetterCallback {

    void onSuccess(ArrayList<NewsLetter> newsLetters, ArrayList<NewsLetter> newsLettersSpecial);

    void onFailure(ApiError apiError);

}
