/*
 * Lets the user search for, pick or finish an address, then saves it to the server or stores it as
 * the default. configureView wires a debounced search box, a dialog that asks for a missing street
 * number, and a completion form. Place lookups go through PlaceServices, and its did* callbacks
 * either feed the adapter or open the completion form. The static editAddress and forCreate
 * fields, set before launch, choose one of three modes: edit an existing address, create a new
 * one, or select a default. searchAddress holds the address in progress, which openCompleteView
 * reads and confirmPressed and proceedConfirm write back.
 */
package br.dorsavan.dorsavan.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.RobinPlace;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.AddressServices;
import br.dorsavan.dorsavan.API.services.PlaceServices;
import br.dorsavan.dorsavan.API.services.callbacks.AddressCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.SelectAddressAdapter;
import br.dorsavan.dorsavan.customViews.EmptyView;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.customViews.LoadingIndicatorView;
import br.dorsavan.dorsavan.customViews.TitleView;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.LogUtil;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class SelectAddressActivity extends DorsaVanActivity implements PlaceServices.PlaceServicesListener, SelectAddressAdapter.SelectAddressAdapterListener {

    /**
     * Set by the caller before starting. When non-null, the screen opens straight on the
     * completion form, and confirming sends an edit to the server.
     */
    public static Address editAddress;
    /**
     * When true and editAddress is null, saved addresses are not loaded and confirming creates a
     * new address on the server.
     */
    public static boolean forCreate;

    private static final int PERMISSIONS = 0;
    /**
     * Used only to debounce typing through searchRunnable.
     */
    private final Handler handler = new Handler();

    private View searchLayout;
    private View completeView;
    private EditText searchText;
    private SelectAddressAdapter adapter;
    private LoadingIndicatorView loadingIndicator;
    private EmptyView emptyView;
    private TitleView titleView;

    private PlaceServices placeServices;
    /**
     * A place result whose number came back as -1, kept while the dialog asks for the number.
     */
    private Address noNumberAddress;
    /**
     * The address being completed: openCompleteView shows it, and confirmPressed fills it before
     * proceedConfirm uses it.
     */
    private Address searchAddress;

    private Dialog noNumberDialog;
    private FormView noNumberForm;

    private TextView completeAddress;
    private FormView formBairro;
    private FormView formNumber;
    private FormView formComplement;
    private FormView formReferencia;

    /**
     * Posted 500 ms after the latest keystroke, so a query runs only once the user pauses.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.log("SelectAddress", "searchRunnable()");
            searchText();
        }
    };

    @Override
    public int getContentView() {
        return R.layout.activity_select_address;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        searchLayout = findViewById(R.id.search_layout);
        searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending run before posting again means only the last edit in a 500
                // ms window searches, e.g. typing "Rua" quickly gives one query for "Rua", not
                // three.
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 500);

                emptyView.dismiss();
                // Non-empty text switches the adapter to place results and starts the spinner,
                // which didFoundPlaces stops. Clearing the text returns to the saved and GPS list.
                if (s.toString().length() > 0) {
                    adapter.setShowPlaces(true);
                    loadingIndicator.playAnimation();
                } else {
                    adapter.setShowPlaces(false);
                    loadingIndicator.stopAnimation();
                }
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard action searches at once instead of waiting for the debounce.
                Utils.closeKeyboard(SelectAddressActivity.this);
                searchText();
                return true;
            }
        });

        loadingIndicator = (LoadingIndicatorView) findViewById(R.id.loading_indicator);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        titleView = (TitleView) findViewById(R.id.title);
        // The close button appears only once a default address exists, because onBackPressed will
        // not leave the search screen without one.
        titleView.showCloseButton(PreferenceData.getAddressDefault() != null);

        // This activity is both context and listener, so all place results arrive in the did*
        // callbacks below.
        placeServices = PlaceServices.instance(this, this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reports choices back through didSelectGPS, didSelectPlace and
        // didSelectAddress.
        recyclerView.setAdapter(adapter = new SelectAddressAdapter(this, this));

        // Alert setup (Problem with number)
        DialogBuilder builder = new DialogBuilder(this);
        View numberView = View.inflate(this, R.layout.dialog_no_number, null);
        noNumberForm = (FormView) numberView.findViewById(R.id.no_number);
        builder.setContent(numberView);
        builder.setConfirmButton("Confirmar");
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.closeKeyboard(SelectAddressActivity.this);
                String typedNumber = noNumberForm.getText().toString();
                if (typedNumber == null || typedNumber.length() == 0) {
                    DialogBuilder.dialogWithMessage(SelectAddressActivity.this, "Insira o número do endereço");
                    Utils.beginEdit(noNumberForm);
                } else {
                    showIndicator();
                    // The typed number is written into the pending address before it is searched
                    // again by full string. The null listener sends the result to didFoundAddress.
                    noNumberAddress.number = Integer.valueOf(typedNumber);
                    noNumberDialog.dismiss();
                    placeServices.findAddressWithString(noNumberAddress.fullSearchString(), null);
                }
            }
        });
        builder.setCancelButton("Cancelar");
        builder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel drops the pending address and leaves the user on the search screen.
                noNumberAddress = null;
                noNumberDialog.dismiss();
            }
        });
        noNumberDialog = builder.create();
        // Not cancelable, so only the two buttons close it and noNumberAddress is always either
        // used or cleared.
        noNumberDialog.setCancelable(false);
        noNumberDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utils.beginEdit(noNumberForm);
            }
        });

        // Conclude address view
        completeView = findViewById(R.id.complete_layout);
        completeAddress = (TextView) findViewById(R.id.complete_address);
        formBairro = (FormView) findViewById(R.id.form_bairro);
        // Enter in the bairro field moves focus on to the number field.
        formBairro.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                Utils.beginEdit(formNumber);
                return true;
            }
        });
        formNumber = (FormView) findViewById(R.id.form_number);
        formComplement = (FormView) findViewById(R.id.form_complemento);
        formReferencia = (FormView) findViewById(R.id.form_referencia);
        // Enter in the last field acts as the confirm button.
        formReferencia.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                confirmPressed(null);
                return true;
            }
        });

        // Edit mode builds a new Address from editAddress and opens the form without the slide
        // animation. Otherwise, saved addresses load unless creating, and the current place is
        // requested for the GPS row.
        if (editAddress != null) {
            searchAddress = new Address(editAddress);
            openCompleteView(false);
        } else {
            if (!forCreate) adapter.loadAddresses();
            placeServices.findCurrentPlace();
        }
    }

    /**
     * On the search screen, back closes only if a default address exists and otherwise does
     * nothing. On the form, edit mode exits entirely; the other modes slide back to the search
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (completeView.getVisibility() == View.GONE) {
            if (PreferenceData.getAddressDefault() != null) {
                closeActivity();
            }
        } else {
            if (editAddress != null) {
                closeActivity();
            } else {
                titleView.showCloseButton(PreferenceData.getAddressDefault() != null);

                completeView.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);

                completeView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_right));
                searchLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_left));
            }
        }
    }

    /**
     * Resets the static mode fields so the next launch starts in default-selection mode. Every
     * exit path goes through here.
     */
    private void closeActivity() {
        editAddress = null;
        forCreate = false;
        super.onBackPressed();
    }

    public void closePressed(View view) { onBackPressed(); }

    public void searchText() {
        String s = searchText.getText().toString();
        if (s != null && s.length() > 0) {
            placeServices.findPlacesWithText(s);
        }
    }

    @Override
    public void askPermission() {
        // Asks for fine location when PlaceServices requests it, under request code 0.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS);
    }

    @Override
    public void didFoundCurrentPlace(RobinPlace place) {
        adapter.setGpsPlace(place);
    }

    /**
     * Stops the spinner started in afterTextChanged. An empty list also shows the empty-result
     * message.
     */
    @Override
    public void didFoundPlaces(ArrayList<RobinPlace> list) {
        loadingIndicator.stopAnimation();
        adapter.setPlaces(list);
        if (list.size() == 0) {
            emptyView.show("Nenhum endereço encontrado com a busca digitada");
        }
    }

    /**
     * Result of didSelectPlace. A number of -1 diverts to the number dialog. An address that is
     * not isEnough is dropped once the indicator is dismissed.
     */
    @Override
    public void didFoundAddressWithPlace(Address address) {
        Utils.dismissIndicator();
        // -1 means the place has no street number
        if (address.number == -1) {
            noNumberAddress = address;
            noNumberDialog.show();
            Utils.beginEdit(noNumberForm);
        } else if (address.isEnough()) {
            searchAddress = address;
            openCompleteView(true);
        }
    }

    /**
     * Reached from the number dialog's string search. If the result still has no number, the
     * number typed in that dialog is applied before the form opens.
     */
    @Override
    public void didFoundAddress(Address address) {
        Utils.dismissIndicator();
        if (address.isEnough()) {
            if (address.number == -1) {
                if (noNumberForm.getText().toString() != null) {
                    address.number = Integer.valueOf(noNumberForm.getText().toString());
                } else {
                    address.number = 0;
                }
            }
            searchAddress = address;
            openCompleteView(true);
        }
    }

    @Override
    public void didFail(String message) {
        Utils.dismissIndicator();
        DialogBuilder.dialogWithMessage(this, message);
    }

    @Override
    public void didSelectGPS(RobinPlace place) {
        // A null GPS place means none is known yet, so the current place is requested again.
        if (place != null) {
            didSelectPlace(place);
        } else {
            placeServices.findCurrentPlace();
        }
    }

    @Override
    public void didSelectPlace(RobinPlace place) {
        Utils.showIndicator(this);
        placeServices.findAddressWithPlace(place.id);
    }

    /**
     * A saved address skips the completion form and goes straight to proceedConfirm.
     */
    @Override
    public void didSelectAddress(Address address) {
        searchAddress = address;
        proceedConfirm();
    }

    /**
     * Validates the number and the bairro, then copies the free-text fields into searchAddress. If
     * the number differs from the stored one, the address is looked up again before confirming so
     * its location matches; e.g. shown 120, typed 125 triggers a query.
     */
    public void confirmPressed(View view) {
        Utils.closeKeyboard(this);

        String number = formNumber.getText().toString();

        // Only the bairro is trimmed; a number made of spaces passes this check.
        if (number.length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Insira o número do endereço");
            Utils.beginEdit(formNumber);
        } else if (formBairro.getText().toString().trim().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Insira o nome do bairro");
            Utils.beginEdit(formBairro);
        } else {
            searchAddress.complement = formComplement.getText().toString();
            searchAddress.reference = formReferencia.getText().toString();
            searchAddress.bairro = formBairro.getText().toString();

            if (Integer.parseInt(number) != searchAddress.number) {
                showIndicator();
                searchAddress.number = Integer.parseInt(number);
                placeServices.findAddressWithString(searchAddress.fullSearchString(), new PlaceServices.PlaceAddressListener() {
                    @Override
                    public void didFoundAddress(Address address) {
                        dismissIndicator();
                        // A null result keeps the old location but still confirms. A null bairro
                        // in the result leaves the typed one in place.
                        if (address != null) {
                            searchAddress.location = address.location;
                            if (address.bairro != null) searchAddress.bairro = address.bairro;
                        }
                        proceedConfirm();
                    }
                });
            } else {
                // Number unchanged: the location stands, with the bairro typed or shown in the
                // form, taken above.
                proceedConfirm();
            }
        }
    }

    /**
     * Edit and create modes write to the server and return the saved id under "address" with
     * RESULT_OK. Default mode returns searchAddress.id without a server write, stores it as the
     * default and reports statistics.
     */
    private void proceedConfirm() {
        if (editAddress != null) {
            showIndicator();
            AddressServices.editAddress(this, searchAddress, new AddressCallback() {
                @Override
                public void onSuccess(Address address) {
                    dismissIndicator();
                    Intent data = new Intent();
                    data.putExtra("address", address.id);
                    setResult(RESULT_OK, data);
                    closeActivity();
                }

                @Override
                public void onSuccess(ArrayList<Address> addresses) { }

                @Override
                public void onFailure(ApiError apiError) {
                    dismissIndicator();
                    DialogBuilder.dialogWithMessage(SelectAddressActivity.this, apiError.getMessage());
                }
            });
        } else if (forCreate) {
            showIndicator();
            AddressServices.createAddress(this, searchAddress, new AddressCallback() {
                @Override
                public void onSuccess(Address address) {
                    dismissIndicator();
                    Intent data = new Intent();
                    data.putExtra("address", address.id);
                    setResult(RESULT_OK, data);
                    closeActivity();
                }

                @Override
                public void onSuccess(ArrayList<Address> addresses) { }

                @Override
                public void onFailure(ApiError apiError) {
                    dismissIndicator();
                    DialogBuilder.dialogWithMessage(SelectAddressActivity.this, apiError.getMessage());
                }
            });
        } else {
            Intent data = new Intent();
            data.putExtra("address", searchAddress.id);
            setResult(RESULT_OK, data);
            PreferenceData.setAddressDefault(searchAddress);
            AccountServices.updateStatistics(this, searchAddress, null);
            closeActivity();
        }
    }

    /**
     * Fills the form from searchAddress and swaps the two layouts. permit controls the slide
     * animation and is false when edit mode opens the form first.
     */
    public void openCompleteView(boolean permit) {
        Utils.closeKeyboard(this);
        // Always shown here, because back from the form leads to the search screen and is never
        // blocked.
        titleView.showCloseButton(true);

        completeView.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);

        completeAddress.setText(searchAddress.completeLine());
        // A known bairro is locked; a null one leaves the field empty and editable, which
        // confirmPressed then requires.
        if (searchAddress.bairro != null) {
            formBairro.setText(searchAddress.bairro);
            formBairro.setEnabled(false);
        } else {
            formBairro.setText("");
            formBairro.setEnabled(true);
        }
        // The number is shown as text, e.g. 120 becomes "120". confirmPressed compares it against
        // the stored value to decide whether to search again.
        formNumber.setText(searchAddress.number + "");
        formComplement.setText(searchAddress.complement);
        formReferencia.setText(searchAddress.reference);

        if (permit) {
            completeView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_right));
            searchLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_left));
        }
    }
}
