/*
 * Lets the user choose how the cart is delivered: a pickup row when the listing offers pickup, one
 * of the user's addresses, or a row that creates a new address. Addresses are fetched by
 * loadAddresses into the addresses field, which the inner adapter reads directly. Its row
 * positions are mapped to list indexes by shifting one place when the pickup row is present. Taps
 * come back to onClick, which reads the position stored in each view's tag and updates
 * selectedAddress or pickup. The row menu opens an edit panel whose delete and edit actions act on
 * editAddress. confirmPressed writes the choice into Cart and closes the screen.
 */
package br.dorsavan.dorsavan.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.services.AddressServices;
import br.dorsavan.dorsavan.API.services.callbacks.AddressCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.viewholders.AddViewHolder;
import br.dorsavan.dorsavan.adapters.viewholders.SelectableViewHolder;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class CartAddressActivity extends DorsaVanActivity implements View.OnClickListener {
    private RecyclerView recycler;
    private CartAddressAdapter adapter;
    /**
     * The address highlighted in the list; it is null while pickup is chosen or before anything is
     * picked.
     */
    private Address selectedAddress;
    private boolean pickup;
    /**
     * Stays null until the first fetch succeeds, so the adapter reports zero rows until then.
     */
    private ArrayList<Address> addresses;

    private View bottomView;
    private View editLayout;
    private TextView editText;
    /**
     * The address whose edit panel is open; deletePressed and editPressed both act on it.
     */
    private Address editAddress;
    /**
     * An address id to select after the next load, with -1 meaning none. It is seeded from the
     * cart or from a newly created address and cleared once used.
     */
    private long preselect = -1;
    private LoadingListView loader;

    @Override
    public int getContentView() {
        return R.layout.activity_cart_address;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CartAddressAdapter();
        recycler.setAdapter(adapter);

        bottomView = findViewById(R.id.bottom_view);
        editLayout = findViewById(R.id.edit_layout);
        editText = (TextView) findViewById(R.id.edit_address);

        loader = (LoadingListView) findViewById(R.id.loader);

        // An id of -1 is skipped because it would read as "no preselection".
        if (Cart.getAddress() != null && Cart.getAddress().id != -1)
            preselect = Cart.getAddress().id;

        loadAddresses();
    }

    @Override
    public void onBackPressed() {
        // While the edit panel is open, back only closes the panel and keeps the screen open.
        if (editLayout.getVisibility() == View.VISIBLE) {
            closeEdit(null);
        } else {
            super.onBackPressed();
        }
    }

    public void closePressed(View view) {
        onBackPressed();
    }

    public void confirmPressed(View view) {
        // Pickup counts as a complete choice without an address, so only the non-pickup case needs
        // a selection.
        if (!pickup && selectedAddress == null) {
            DialogBuilder.dialogWithMessage(this, "Selecione um endereço antes de continuar");
            return;
        }

        if (pickup)
            Cart.setShippingType(Cart.ShippingType.Pickup);
        else
            Cart.setAddress(selectedAddress);

        // super is called directly so the override's edit-panel check is bypassed and the screen
        // always closes here.
        super.onBackPressed();
    }


    private void loadAddresses() {
        // The list and bottom bar stay hidden during the request. On failure they stay hidden and
        // only the error dialog appears.
        recycler.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
        loader.show();
        AddressServices.getAddresses(this, new AddressCallback() {
            @Override
            public void onSuccess(ArrayList<Address> arrayList) {
                loader.dismiss();
                addresses = arrayList;

                // The preselected id is selected only if that address is served (shippingValue not
                // -1). Otherwise the previous selection remains. Setting i to the list size stops
                // the loop at the first match.
                if (preselect != -1) {
                    for (int i = 0; i < arrayList.size(); i++) {
                        Address ad = arrayList.get(i);
                        if (ad.id == preselect) {
                            if (ad.shippingValue != -1) {
                                selectedAddress = ad;
                                pickup = false;
                            }

                            i = arrayList.size();
                        }
                    }
                    // Cleared so that later reloads, after an edit or delete, do not force this
                    // selection again.
                    preselect = -1;
                }

                adapter.notifyDataSetChanged();
                recycler.setVisibility(View.VISIBLE);
                recycler.startAnimation(AnimationUtils.loadAnimation(CartAddressActivity.this, R.anim.fade_in));
                bottomView.setVisibility(View.VISIBLE);
                bottomView.startAnimation(AnimationUtils.loadAnimation(CartAddressActivity.this, R.anim.enter_from_bottom));
            }

            @Override
            public void onSuccess(Address address) {

            }

            @Override
            public void onFailure(ApiError error) {
                loader.dismiss();
                DialogBuilder.dialogWithMessage(CartAddressActivity.this, error.getMessage());
            }
        });
    }

    @Override
    public void onClick(View view) {
        // For the item view this tag is the adapter position. For the menu button it is already
        // shifted to an address index.
        int pos = (Integer) view.getTag();

        // the menu tag already holds the index into addresses
        if (view.getId() == R.id.menu) {
            editAddress = addresses.get(pos);
            editText.setText(String.format("%s\n%s", editAddress.firstLine(), editAddress.secondLine()));
            editLayout.setVisibility(View.VISIBLE);
            editLayout.startAnimation(AnimationUtils.loadAnimation(CartAddressActivity.this, R.anim.fade_in));
            return;
        }

        // Position 0 is the pickup row only when the listing has pickup. Otherwise it is the first
        // address and falls through to the address branch below.
        if (pos == 0) {
            if (Cart.getListing().hasPickUp) {
                pickup = true;
                selectedAddress = null;
                adapter.notifyDataSetChanged();
                return;
            }
        }
        // The last row always opens address creation. For example, with pickup and 3 addresses
        // there are 5 rows and position 4 is this row.
        if (pos == adapter.getItemCount() - 1) {
            SelectAddressActivity.forCreate = true;
            callNewActivityForResult(SelectAddressActivity.class, null, new ActivityResultListener() {
                @Override
                public void onResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        // The new address's id, returned as the "address" extra, becomes the
                        // preselection, so the reload selects it if it is served.
                        preselect = result.getData().getLongExtra("address", -1);
                        loadAddresses();
                    }
                }
            });
            return;
        }

        // This turns the adapter position into a list index. With pickup, position 2 maps to
        // addresses.get(1); without pickup, position 2 maps to addresses.get(2).
        int index = Cart.getListing().hasPickUp ? pos - 1 : pos;
        Address addr = addresses.get(index);
        // Taps on addresses with shippingValue -1 are ignored and leave the selection unchanged.
        if (addr.shippingValue != -1) {
            selectedAddress = addr;
            pickup = false;
            adapter.notifyDataSetChanged();
        }
    }

    public void closeEdit(View view) {
        editLayout.setVisibility(View.GONE);
        editLayout.startAnimation(AnimationUtils.loadAnimation(CartAddressActivity.this, R.anim.fade_out));
    }

    public void deletePressed(View view) {
        DialogBuilder.dialogWithMessage(this, "Deseja mesmo apagar este endereço?", "Sim", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIndicator();
                // The delete request uses editAddress, which stays set while the confirmation
                // dialog is open.
                AddressServices.deleteAddress(CartAddressActivity.this, editAddress, new SimpleCallback() {
                    @Override
                    public void onSuccess() {
                        closeEdit(null);
                        dismissIndicator();
                        // After the server confirms, the address is removed from the local list by
                        // id and the list is redrawn without refetching. A selection pointing at
                        // it is dropped.
                        for (int i = 0; i < addresses.size(); i++) {
                            if (addresses.get(i).id == editAddress.id) {
                                addresses.remove(i);
                                if (selectedAddress != null && selectedAddress.id == editAddress.id)
                                    selectedAddress = null;
                                i = addresses.size();
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        dismissIndicator();
                        DialogBuilder.dialogWithMessage(CartAddressActivity.this, error.getMessage());
                    }
                });
            }
        }, "Não", null);
    }

    public void editPressed(View view) {
        closeEdit(null);
        // The address is handed to SelectAddressActivity through a static field, which must be set
        // before the launch.
        SelectAddressActivity.editAddress = editAddress;
        callNewActivityForResult(SelectAddressActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    loadAddresses();
                }
            }
        });
    }

    /**
     * Uses three view types: -1 for the pickup row at position 0, 1 for the trailing "Novo
     * endereço" row, and 0 for every address row between them.
     */
    class CartAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                if (Cart.getListing().hasPickUp)
                    return -1;
            }
            // This test runs after the pickup test, so with pickup and no addresses, position 0 is
            // pickup and position 1 is the add row. Without pickup and with no addresses, the
            // single row is the add row.
            if (position == getItemCount() - 1) {
                return 1;
            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Pickup and address rows use the same holder and listeners; only their binding
            // differs.
            if (viewType == -1) {
                SelectableViewHolder holder = new SelectableViewHolder(CartAddressActivity.this);
                holder.itemView.setClickable(true);
                holder.itemView.setOnClickListener(CartAddressActivity.this);
                holder.menu.setOnClickListener(CartAddressActivity.this);
                return holder;
            } else if (viewType == 1) {
                AddViewHolder holder = new AddViewHolder(CartAddressActivity.this);
                holder.itemView.setClickable(true);
                holder.itemView.setOnClickListener(CartAddressActivity.this);
                return holder;
            } else {
                SelectableViewHolder holder = new SelectableViewHolder(CartAddressActivity.this);
                holder.itemView.setClickable(true);
                holder.itemView.setOnClickListener(CartAddressActivity.this);
                holder.menu.setOnClickListener(CartAddressActivity.this);
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The item tag keeps the raw position for onClick. The menu tag gets position plus
            // offset, which is -1 on the pickup row, where the menu is hidden.
            holder.itemView.setTag(position);
            int offset = 0;
            if (Cart.getListing().hasPickUp) {
                offset = -1;
            }

            if (holder instanceof SelectableViewHolder) {
                SelectableViewHolder selectable = (SelectableViewHolder) holder;
                selectable.menu.setTag(position + offset);
                if (position + offset == -1) {
                    selectable.title.setText("Retirada no local");
                    selectable.description.setText(Cart.getListing().address);
                    selectable.other.setText("");
                    selectable.menu.setVisibility(View.GONE);
                    selectable.setEnabled(true);
                    selectable.setSelected(pickup);
                } else {
                    selectable.menu.setVisibility(View.VISIBLE);
                    Address addr = addresses.get(position + offset);

                    // Any non-negative shippingValue is enabled: 0 shows "Grátis" and positive
                    // values are formatted as cents. Negative values are shown in red as "Não
                    // atendido" and disabled.
                    if (addr.shippingValue >= 0) {
                        selectable.setEnabled(true);
                        selectable.other.setTextColor(ContextCompat.getColor(CartAddressActivity.this, R.color.appGreen));
                        if (addr.shippingValue == 0)
                            selectable.other.setText("Grátis");
                        else
                            selectable.other.setText(Utils.stringForMoneyInCents(addr.shippingValue));
                    } else {
                        selectable.setEnabled(false);
                        selectable.other.setTextColor(ContextCompat.getColor(CartAddressActivity.this, R.color.appRed));
                        selectable.other.setText("Não atendido");
                    }

                    // Selection is matched by id rather than by reference, so the highlight
                    // survives when addresses are reloaded into new objects.
                    if (selectedAddress != null && selectedAddress.id == addr.id) {
                        selectable.setSelected(true);
                    } else {
                        selectable.setSelected(false);
                    }

                    selectable.title.setText(addr.firstLine());
                    selectable.description.setText(addr.secondLine());
                }
            } else if (holder instanceof AddViewHolder) {
                AddViewHolder add = (AddViewHolder) holder;
                add.text.setText("Novo endereço");
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows before the first successful load. After that, one extra row for "new
            // address" plus one for pickup when offered, for example 3 addresses with pickup give
            // 5 rows.
            if (addresses == null)
                return 0;

            if (Cart.getListing().hasPickUp)
                return addresses.size() + 2;
            else
                return addresses.size() + 1;
        }
    }
}
