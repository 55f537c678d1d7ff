/*
 * Shows the saved addresses in a list, lets the user pick one as the default, and offers an
 * overlay with delete and edit actions for one address. configureView binds the views and calls
 * loadAddresses, which resets the adapter, starts the loader and refills the list from
 * AddressServices. The adapter reports taps through the listener methods. A plain tap stores the
 * address as default and leaves with RESULT_OK. A menu tap stores editAddress and fades in the
 * overlay that deletePressed and editPressed act on. Creating or editing hands data to
 * SelectAddressActivity through its static fields and reloads the list when it returns RESULT_OK.
 */
package br.dorsavan.dorsavan.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.recyclerview.widget.LinearLayoutManager;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.AddressServices;
import br.dorsavan.dorsavan.API.services.callbacks.AddressCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.AddressListAdapter;
import br.dorsavan.dorsavan.customViews.LoadingIndicatorView;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;

import carbon.widget.RecyclerView;

import java.util.ArrayList;

public class AddressListAcitivty extends DorsaVanActivity implements AddressListAdapter.AddressListAdapterListener {

    private AddressListAdapter adapter;

    private LoadingIndicatorView loader;

    private View editLayout;

    private TextView editText;

    /**
     * Address shown in the overlay; set only by didSelectAddressMenu and read by deletePressed and
     * editPressed, so those handlers depend on the menu having been opened first.
     */
    private Address editAddress;

    @Override
    public int getContentView() {
        return R.layout.activity_address_list;
    }

    @Override
    public void configureView(Bundle bundle) {
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AddressListAdapter(this, this);
        recyclerView.setAdapter(adapter);
        loader = findViewById(R.id.loader);
        editLayout = findViewById(R.id.edit_layout);
        editText = findViewById(R.id.edit_address);

        // The first load starts as soon as the views are bound, so the list fills without user
        // action.
        loadAddresses();
    }

    @Override
    public void onBackPressed() {
        // Back dismisses an open edit overlay first and only leaves the screen when the overlay is
        // hidden.
        if (editLayout.getVisibility() == View.VISIBLE) {
            closeEdit(null);
        } else {
            super.onBackPressed();
        }
    }

    private void loadAddresses() {
        // The adapter gets null and the loader starts before the request; both result callbacks
        // stop the loader again.
        adapter.setAddresses(null);
        loader.playAnimation();

        AddressServices.getAddresses(this, new AddressCallback() {
            @Override
            public void onSuccess(ArrayList<Address> addresses) {
                adapter.setAddresses(addresses);
                loader.stopAnimation();
            }

            @Override
            public void onFailure(ApiError error) {
                DialogBuilder.dialogWithMessage(AddressListAcitivty.this, error.getMessage());
                loader.stopAnimation();
            }

            // Left empty because this request is handled through the list form of onSuccess.
            @Override
            public void onSuccess(Address address) {

            }
        });
    }

    /**
     * Goes through onBackPressed, so an open overlay is closed instead of the screen being left.
     */
    public void closePressed(View view) {
        onBackPressed();
    }

    public void deletePressed(View view) {

        // Deletion only runs from the "Sim" button's listener; "Não" is given a null listener.
        DialogBuilder.dialogWithMessage(this, "Deseja mesmo apagar este endereço?", "Sim", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIndicator();
                AddressServices.deleteAddress(AddressListAcitivty.this, editAddress, new SimpleCallback() {
                    @Override
                    public void onSuccess() {
                        // On success the overlay is closed and the list reloaded; on failure the
                        // overlay stays open and editAddress is kept, so the user can retry.
                        closeEdit(null);
                        dismissIndicator();
                        loadAddresses();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        dismissIndicator();
                        DialogBuilder.dialogWithMessage(AddressListAcitivty.this, error.getMessage());
                    }
                });

            }
        }, "Não" ,null);

    }

    public void editPressed(View view) {
        // The overlay is closed before launching, and the address travels through a static field
        // of SelectAddressActivity because the extras passed are null.
        closeEdit(null);

        SelectAddressActivity.editAddress = editAddress;
        callNewActivityForResult(SelectAddressActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                // Only RESULT_OK reloads; any other result leaves the list as it was.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    loadAddresses();
                }
            }
        });
    }


    @Override
    public void didSelectAddress(Address address) {
        // The chosen address becomes the default, statistics are reported with a null callback,
        // and RESULT_OK tells the caller a new default was chosen.
        PreferenceData.setAddressDefault(address);
        AccountServices.updateStatistics(this, address, null);
        setResult(Activity.RESULT_OK);
        onBackPressed();
    }


    @Override
    public void didSelectNewAddress() {
        // The static flag tells SelectAddressActivity to open in create mode; the reload again
        // waits for RESULT_OK.
        SelectAddressActivity.forCreate = true;
        callNewActivityForResult(SelectAddressActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    loadAddresses();
                }
            }
        });
    }

    @Override
    public void didSelectAddressMenu(Address address) {
        editAddress = address;
        // The overlay text joins the address's two lines with a line break.
        editText.setText(String.format("%s\n%s", editAddress.firstLine(), editAddress.secondLine()));
        editLayout.setVisibility(View.VISIBLE);
        editLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
    }

    public void closeEdit(View view) {
        // Visibility is set to GONE before the fade-out starts.
        editLayout.setVisibility(View.GONE);
        editLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
    }
}
