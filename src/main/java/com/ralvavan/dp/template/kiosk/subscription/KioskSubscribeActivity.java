/*
 * Builds a scrolling list with one row per kit subscription product, showing its name, formatted
 * store price and buy button, or a single message when there are none. refreshUI enables the buy
 * buttons only while the base dialog's interface is enabled and the device is online. A buy
 * disables the interface and shows the spinner. It then either reports the purchase to the kiosk
 * controller and finishes with RESULT_OK, or restores the interface and shows an error. The
 * product list is read once, when the content view is built.
 */
package com.ralvavan.dp.template.kiosk.subscription;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.template.kiosk.activities.KioskBaseDialogActivity;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.Pixels;
import com.bibliotecanacional.ebooks.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the titles' subscription products with their store prices and buys the chosen one
 * through the kit; a bought subscription ends the screen with RESULT_OK.
 */
public class KioskSubscribeActivity extends KioskBaseDialogActivity {

    /**
     * Buy buttons of the rows, kept so refreshUI can enable them; if it is still empty after the
     * loop, no product was listed.
     */
    private List<Button> _buyButtons = new ArrayList<Button>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // buildUI reads the title
        setTitle(R.string.app_subscribe_title);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View buildContentView() {
        // 12 dp of padding around the list and on each side of the price; rows get half of it
        // above and below.
        int padding = Pixels.convertDipsToPixels(this, 12);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);

        for (final Product product : KioskKitController.getInstance(this).getSubscriptionProducts()) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, padding / 2, 0, padding / 2);

            TextView name = new TextView(this);
            // Zero width with weight 1 lets the name take the row's leftover width, pushing price
            // and button to the right.
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            name.setTextSize(18);
            name.setText(product.getName());

            TextView price = new TextView(this);
            price.setPadding(padding, 0, padding, 0);
            price.setText(KioskKitProductController.getInstance().getFormatedPriceForProduct(this, product));

            Button buy = new Button(this);
            buy.setText(com.ralvavan.stats.R.string.buy);
            buy.setBackgroundResource(R.drawable.afdptek_app_btn_selector);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button buys the product of its own row, captured as final by the loop.
                    buy(product);
                }
            });
            _buyButtons.add(buy);

            row.addView(name);
            row.addView(price);
            row.addView(buy);
            list.addView(row);
        }
        if (_buyButtons.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.app_subscribe_none);
            list.addView(none);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        return scrollView;
    }

    @Override
    protected void refreshUI() {
        boolean online = Internet.checkInternetConnection(this);
        for (Button buy : _buyButtons) {
            buy.setEnabled(interfaceEnable && online);
        }
    }

    private void buy(Product product) {
        setInterfaceEnable(false);
        setSpinnerVisibility(true);
        // buySubscription can fail at once by returning an error; otherwise the outcome arrives
        // later through the listener.
        ConnectionError error = KioskKitController.getInstance(this).buySubscription(this, product, new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String requestId, String productId) {
                // The kiosk controller gets the request id before the screen closes.
                KioskController.getInstance(KioskSubscribeActivity.this).performSubscriptionBought(requestId);
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
                KioskController.getInstance(KioskSubscribeActivity.this).performSubscriptionFailed(requestId, error);
                setSpinnerVisibility(false);
                setInterfaceEnable(true);
                // A user cancel, or an error the kit already showed, brings no dialog; the
                // interface is restored in every failure.
                if (!errorMessageAlreadyShown && error.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError) {
                    showError(error);
                }
            }
        });
        // Any returned type other than NoError means the purchase did not start, so the lock taken
        // above is undone here.
        if (error.getType() != ConnectionError.ConnectionErrorType.NoError) {
            setSpinnerVisibility(false);
            setInterfaceEnable(true);
            showError(error);
        }
    }

    private void showError(ConnectionError error) {
        // No dialog is opened on an activity that is already finishing.
        if (!isFinishing()) {
            DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getString(R.string.afdpreaderengine_dialog_title_error), error.getMessage(), null);
        }
    }
}
