/*
 * Builds the cart screen as a sectioned list with four sections in a fixed order: the ordered
 * products, the delivery or pickup address, a payment summary and a login prompt. The adapter
 * listens to the product and address sections and to taps on the payment row's cashback and coupon
 * cells, and it passes every user action to a single CartAdapterListener. Each row reads its
 * content from the static Cart and PreferenceData state when it binds, so callers change Cart and
 * then call update() to redraw. The cashback balances start from stored values, and service
 * responses replace them when a user is logged in.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.OrderProduct;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.services.CashbackServices;
import br.dorsavan.dorsavan.API.services.callbacks.CashbackAmountCallback;
import br.dorsavan.dorsavan.API.services.callbacks.CashbackAmountForListingCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.sections.OrderAddressSection;
import br.dorsavan.dorsavan.adapters.sections.OrderProductSection;
import br.dorsavan.dorsavan.customViews.PaymentSpecialCellView;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.DocumentMask;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.Utils;

/**
 * Implements three listener interfaces so that one object receives both the section callbacks and
 * the view clicks. The nested section classes reach listener and context through the enclosing
 * instance.
 */
public class CartAdapter extends SectionedRecyclerViewAdapter implements OrderProductSection.OrderProductSectionListener, OrderAddressSection.OrderAddressSectionListener, View.OnClickListener {
    private Context context;
    private CartAdapterListener listener;

    private OrderProductSection productSection;
    private OrderAddressSection addressSection;

    /**
     * These are the available balances in cents, shown when nothing has been applied to the cart.
     * They are public so callers can read or overwrite them, and each service response replaces
     * them and redraws.
     */
    public int cashbackRobin;
    public int cashbackSpecial;

    public CartAdapter(Context context, CartAdapterListener listener) {
        super();
        this.context = context;
        this.listener = listener;

        // Starts from the stored Robin balance so the payment row has a value before the network
        // call, or without it.
        this.cashbackRobin = PreferenceData.getCashbackRobin();
        // A value of -1 marks an unknown special amount on the listing. In that case
        // cashbackSpecial keeps its default of 0, which hides the special cell until
        // loadCashbackSpecial reports a positive amount.
        if (Cart.getListing().cashbackSpecialAmountInCents != -1) {
            this.cashbackSpecial = Cart.getListing().cashbackSpecialAmountInCents;
        }

        // Sections are added in display order. The payment and login sections check login state
        // each time they are counted, so only one of them shows a row.
        productSection = new OrderProductSection(context, true);
        productSection.setListener(this);
        addSection(productSection);

        addressSection = new OrderAddressSection(context);
        addressSection.setListener(this);
        addSection(addressSection);

        addSection(new CartPaymentSection());
        addSection(new CartLoginSection());

        // Balances are fetched only for a logged-in user, because otherwise the payment section
        // has no rows and the values would never be shown.
        if (PreferenceData.isUserLogedIn()) {
            loadCashbackRobin();
            loadCashbackSpecial();
        }
    }

    /**
     * Fetches the Robin balance and keeps only the amount, ignoring the level thresholds. On
     * failure the earlier value, taken from preferences, stays on screen.
     */
    public void loadCashbackRobin() {
        CashbackServices.getCashbackRobin(context, new CashbackAmountCallback() {
            @Override
            public void onSuccess(int amount, int toNextBronze, int toNextSilver, int toNextGold, int toNextDiamond, int level) {
                cashbackRobin = amount;
                dataSetChanged();
            }

            @Override
            public void onFailure(ApiError e) {

            }
        });
    }

    /**
     * Fetches the special cashback for the cart listing's id. A failure leaves the
     * listing-provided value, or zero, in place.
     */
    public void loadCashbackSpecial() {
        CashbackServices.getCashbackSpecialForListing(context, Cart.getListing().id, new CashbackAmountForListingCallback() {
            @Override
            public void onSuccess(int amount) {
                cashbackSpecial = amount;
                dataSetChanged();
            }

            @Override
            public void onFailure(ApiError e) {

            }
        });
    }

    /**
     * Pushes the current Cart products and address into their sections and then redraws the whole
     * adapter. Call it after any change to Cart made outside this adapter.
     */
    public void update() {
        productSection.setProducts(Cart.getProducts());

        String address = null, title = null, extraValue = null;
        // For delivery with no address chosen yet, the title is set but address and extra value
        // stay null, so the section gets only the heading. Pickup shows the listing's own address
        // with no shipping value.
        if (Cart.getShippingType() == Cart.ShippingType.Delivery) {
            Address cartAddress = Cart.getAddress();
            title = "Endereço de entrega";
            if (cartAddress != null) {
                address = Cart.getAddress().cartAddress();
                // A shipping cost of exactly 0 shows as free; any other value is formatted as
                // money from cents.
                extraValue = Cart.shipping() == 0 ? "Grátis" : Utils.stringForMoneyInCents(Cart.shipping());
            }
        }
        else {
            address = Cart.getListing().address;
            title = "Retirada no local";
        }
        addressSection.setAddress(title, address, extraValue);

        dataSetChanged();
    }

    /**
     * The three section callbacks pass straight through to the screen listener.
     */
    @Override
    public void didSelectProduct(OrderProduct product) {
        listener.didSelectProduct(product);
    }

    @Override
    public void didRemoveProduct(OrderProduct product) {
        listener.didRemoveProduct(product);
    }

    @Override
    public void didSelectAddress() {
        listener.didSelectAddress();
    }

    /**
     * Dispatches taps from the four cells of the payment row by view id, and ignores any other id.
     * Taps on the rest of the payment row go through onItemClick instead.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cashback_robin) {
            listener.didSelectCashbackRobin();
        }
        else if (v.getId() == R.id.cashback_special) {
            listener.didSelectCashbackSpecial();
        }
        else if (v.getId() == R.id.cupom) {
            listener.didSelectCupom();
        }
        else if (v.getId() == R.id.cupom_listing) {
            listener.didSelectListingCupom();
        }
    }

    public interface CartAdapterListener {
        void didRemoveProduct(OrderProduct product);
        void didSelectProduct(OrderProduct product);
        void didSelectAddress();
        void didSelectPaymentMethod();

        void didSelectLogin();

        void didSelectCashbackRobin();
        void didSelectCashbackSpecial();
        void didSelectCupom();
        void didSelectListingCupom();
    }

    /**
     * A single payment summary row, present only while the user is logged in. Tapping the body of
     * the row opens payment method selection.
     */
    class CartPaymentSection extends RecyclerViewAdapterSection<CartPaymentViewHolder> {
        @Override
        public void onItemClick(int position) {
            listener.didSelectPaymentMethod();
        }

        @Override
        public CartPaymentViewHolder onCreateViewHolder() {
            // The four cells are wired once per holder to the outer adapter, whose onClick tells
            // them apart by id.
            CartPaymentViewHolder holder = new CartPaymentViewHolder();
            holder.cashbackRobin.setOnClickListener(CartAdapter.this);
            holder.cashbackSpecial.setOnClickListener(CartAdapter.this);
            holder.cupomListing.setOnClickListener(CartAdapter.this);
            holder.cupom.setOnClickListener(CartAdapter.this);

            return holder;
        }

        @Override
        public void onBindViewHolder(CartPaymentViewHolder holder, int position) {
            // With a method chosen the text is light. PIX shows the masked document, online shows
            // the card name, and any other type is treated as pay on delivery.
            if (Cart.getPaymentMethod() != null) {
                holder.description.setTextColor(ContextCompat.getColor(context, R.color.textLight));
                if (Cart.getPaymentMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix) {
                    holder.description.setText(String.format("Pagar pelo app - PIX\nCPF/CNPJ: %s", DocumentMask.mask(Cart.getDocument())));
                }
                else if (Cart.getPaymentMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline) {
                    holder.description.setText(String.format("Pagar pelo app - %s", Cart.getPaymentMethod().card.simpleName()));
                }
                else {
                    // Change is mentioned only for cash with a positive change amount; for
                    // example, cash with change 0 shows just the method name.
                    if (Cart.getPaymentMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney && Cart.getChange() > 0) {
                        holder.description.setText(String.format("Pagar na entrega - %s, Troco para %s", Cart.getPaymentMethod().fullName, Utils.stringForMoneyInCents(Cart.getChange())));
                    } else {
                        holder.description.setText(String.format("Pagar na entrega - %s", Cart.getPaymentMethod().fullName));
                    }
                }
            }
            else {
                // With no method chosen, a total of zero or less is shown in green as not needed.
                // A positive total needs a method and is shown in red.
                if (Cart.total() <= 0) {
                    holder.description.setText("Método de pagamento não necessário");
                    holder.description.setTextColor(ContextCompat.getColor(context, R.color.appGreen));
                }
                else {
                    holder.description.setText("Escolha um método de pagamento");
                    holder.description.setTextColor(ContextCompat.getColor(context, R.color.appRed));
                }
            }

            // Each cell shows the amount applied in Cart when it is positive, with the last flag
            // true; otherwise it shows the available balance with the flag false. The Robin cell
            // always stays visible, even at a zero balance.
            if (Cart.getCashbackRobin() > 0) {
                holder.cashbackRobin.show("Cashback Robin", Utils.stringForMoneyInCents(Cart.getCashbackRobin()), ContextCompat.getColor(context, R.color.appGreen), true);
            } else {
                holder.cashbackRobin.show("Cashback Robin", Utils.stringForMoneyInCents(cashbackRobin), ContextCompat.getColor(context, R.color.appGreen), false);
            }
            if (Cart.getCashbackSpecial() > 0) {
                holder.cashbackSpecial.setVisibility(View.VISIBLE);
                holder.cashbackSpecial.show("Cashback Especial", Utils.stringForMoneyInCents(Cart.getCashbackSpecial()), ContextCompat.getColor(context, R.color.appOrange), true);
            } else if (cashbackSpecial > 0) {
                holder.cashbackSpecial.setVisibility(View.VISIBLE);
                holder.cashbackSpecial.show("Cashback Especial", Utils.stringForMoneyInCents(cashbackSpecial), ContextCompat.getColor(context, R.color.appOrange), false);
            } else {
                holder.cashbackSpecial.setVisibility(View.GONE);
            }

            if (Cart.getCupomListing() > 0) {
                holder.cupomListing.setVisibility(View.VISIBLE);
                holder.cupomListing.show("Cupom Estabelecimento", Utils.stringForMoneyInCents(Cart.getCupomListing()), ContextCompat.getColor(context, R.color.appOrangeDark), ContextCompat.getColor(context, R.color.appOrange), true);
            }
            else if (Cart.getListing().cupom != null) {
                holder.cupomListing.setVisibility(View.VISIBLE);
                holder.cupomListing.show("Cupom Estabelecimento", Utils.stringForMoneyInCents(Cart.getListing().cupom.valueInCents), ContextCompat.getColor(context, R.color.appOrangeDark), ContextCompat.getColor(context, R.color.appOrange), false);
            }
            else {
                holder.cupomListing.setVisibility(View.GONE);
            }

            // The general coupon cell is always visible. Once a code is set it shows the code and
            // Cart's discount; before that it shows a prompt with no value.
            if (Cart.getCupom() != null) {
                holder.cupom.show(String.format("Cupom: %s", Cart.getCupom()), Utils.stringForMoneyInCents(Cart.getDiscount()), ContextCompat.getColor(context, R.color.appGreenDark), true);
            }
            else {
                holder.cupom.show("Cupom desconto", null, ContextCompat.getColor(context, R.color.appGreenDark), false);
            }
        }

        @Override
        public int getItemCount() {
            // The count is checked again on each query, so a login change appears after the next
            // redraw.
            return PreferenceData.isUserLogedIn() ? 1 : 0;
        }
    }

    /**
     * Holds the payment row views, inflated without a parent from the enclosing adapter's context.
     */
    class CartPaymentViewHolder extends RecyclerView.ViewHolder {
        TextView description;

        PaymentSpecialCellView cashbackRobin;
        PaymentSpecialCellView cashbackSpecial;
        PaymentSpecialCellView cupomListing;
        PaymentSpecialCellView cupom;

        public CartPaymentViewHolder() {
            super(View.inflate(context, R.layout.row_order_payment, null));

            description = itemView.findViewById(R.id.description);

            cashbackRobin = itemView.findViewById(R.id.cashback_robin);
            cashbackSpecial = itemView.findViewById(R.id.cashback_special);
            cupomListing = itemView.findViewById(R.id.cupom_listing);
            cupom = itemView.findViewById(R.id.cupom);
        }
    }

    /**
     * The login prompt row is the complement of the payment section: it has one row only when the
     * user is logged out.
     */
    class CartLoginSection extends RecyclerViewAdapterSection<CartLoginViewHolder> implements View.OnClickListener {
        @Override
        public CartLoginViewHolder onCreateViewHolder() {
            CartLoginViewHolder holder = new CartLoginViewHolder();
            holder.loginButton.setOnClickListener(this);

            return holder;
        }

        /**
         * Nothing to bind, because the row content comes entirely from the layout.
         */
        @Override
        public void onBindViewHolder(CartLoginViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return PreferenceData.isUserLogedIn() ? 0 : 1;
        }

        @Override
        public void onClick(View v) {
            listener.didSelectLogin();
        }
    }

    class CartLoginViewHolder extends RecyclerView.ViewHolder {
        private View loginButton;

        public CartLoginViewHolder() {
            super(View.inflate(context, R.layout.row_cart_login, null));

            loginButton = itemView.findViewById(R.id.login_button);
        }
    }
}
