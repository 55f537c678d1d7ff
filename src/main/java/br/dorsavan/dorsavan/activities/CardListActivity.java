/*
 * Lists the user's saved online payment cards and lets them add a card through
 * RegisterCardActivity or remove one after a confirmation dialog. configureView wires the recycler
 * to a CardListAdapter and calls loadCards, which fetches the cards from
 * OnlinePaymentMethodServices and fills the adapter or shows the error. The adapter reports taps
 * through didSelectNewCard and didSelectRemoveCard. Adding reloads the list only when the register
 * screen returns RESULT_OK. A successful removal first clears the card from the stored last
 * payment method and from the cart, then reloads.
 */
package br.dorsavan.dorsavan.activities;

import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.recyclerview.widget.LinearLayoutManager;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.services.OnlinePaymentMethodServices;
import br.dorsavan.dorsavan.API.services.callbacks.OnlinePaymentMethodCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.CardListAdapter;
import br.dorsavan.dorsavan.customViews.LoadingIndicatorView;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;

import carbon.widget.RecyclerView;

import java.util.ArrayList;

public class CardListActivity extends DorsaVanActivity implements CardListAdapter.CardListAdapterListener {
    private CardListAdapter adapter;
    private LoadingIndicatorView loader;

    @Override
    public int getContentView() {
        return R.layout.activity_card_list;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed twice, presumably as the context and as the
        // CardListAdapterListener that receives add and remove taps.
        adapter = new CardListAdapter(this, this);
        recycler.setAdapter(adapter);
        loader = (LoadingIndicatorView) findViewById(R.id.loader);
        loadCards();
    }

    private void loadCards() {
        // Emptying the adapter before each fetch means a reload after adding or removing shows no
        // stale rows while the animation plays.
        adapter.setCards(null);
        loader.playAnimation();
        OnlinePaymentMethodServices.getOnlinePaymentMethods(this, new OnlinePaymentMethodCallback() {
            @Override
            public void onSuccess(ArrayList<OnlinePaymentMethod> methods) {
                adapter.setCards(methods);
                loader.stopAnimation();
            }

            @Override
            public void onFailure(ApiError error) {
                // On failure the list stays empty, because it was cleared before the request.
                DialogBuilder.dialogWithMessage(CardListActivity.this,error.getMessage());
                loader.stopAnimation();
            }
        });
    }

    public void closePressed(View view) {
        onBackPressed();
    }

    @Override
    public void didSelectNewCard() {
        callNewActivityForResult(RegisterCardActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                // A cancelled or failed registration leaves the current list untouched, with no
                // extra request.
                if (result.getResultCode() == RESULT_OK)
                    loadCards();
            }
        });
    }

    @Override
    public void didSelectRemoveCard(OnlinePaymentMethod card) {
        // Removal runs only from the "Sim" button; "Não" has no listener, so it just closes the
        // dialog.
        DialogBuilder.dialogWithMessage(this, String.format("Deseha mesmo remover o cartão %s?", card.fullName()), "Sim", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeCard(card);
            }
        }, "Não", null);
    }

    private void removeCard(final OnlinePaymentMethod card) {
        // This indicator is separate from the list loader and covers the delete request; both
        // callbacks dismiss it.
        showIndicator();
        OnlinePaymentMethodServices.removeCard(this, card.id, new SimpleCallback() {
            @Override
            public void onSuccess() {
                PaymentMethod pay = PreferenceData.lastPaymentMethod();
                // If the remembered last payment method used the deleted card, it is cleared so it
                // is not offered again.
                if (pay != null && pay.card != null && pay.card.id == card.id)
                    PreferenceData.setLastPaymentMethod(null);

                // The cart's current payment method is likewise reset when it points to the
                // deleted card.
                if (Cart.getPaymentMethod() != null && Cart.getPaymentMethod().card != null && Cart.getPaymentMethod().card.id == card.id)
                    Cart.setPaymentMethod(null, 0);

                dismissIndicator();
                // The list is fetched again rather than edited locally, so it matches the server
                // after deletion.
                loadCards();
            }

            @Override
            public void onFailure(ApiError error) {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(CardListActivity.this, error.getMessage());
            }
        });
    }
}
