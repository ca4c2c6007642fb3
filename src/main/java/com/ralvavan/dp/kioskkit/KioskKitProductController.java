/*
 * Formats stored prices for display and refreshes them from the store. The two format methods
 * share one rule: the default locale's currency symbol is appended only to a price that starts and
 * ends with a digit. The two update methods ask KioskKitController to retrieve prices for a set of
 * SKUs. In the asynchronous callback, they write the returned prices into the matching products or
 * issues and save them. Nothing is written unless the error type is NoError.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class KioskKitProductController {

    private static final String UNDEFINED_PRICE_STRING = "";

    private static KioskKitProductController _instance;

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static KioskKitProductController getInstance() {
        if (_instance == null) {
            _instance = new KioskKitProductController();
        }

        return _instance;
    }

    public String getFormatedPriceForIssue(final Context c, final Issue issue) {
        String price = issue.getPrice();
        String formattedPrice = "";

        // Only a price that passes the StringUtils check is formatted; otherwise the method
        // returns the initial empty string.
        if (!StringUtils.isNullOrEmpty(price)) {
            formattedPrice = price;

            // A currency symbol is appended only when the price begins and ends in a digit. For
            // example, "4.99" gets a space and then the default locale's symbol, while "$4.99" and
            // "4.99$" are left as they are.
            if (formattedPrice.length() >= 1) {
                if (TextUtils.isDigitsOnly(formattedPrice.substring(formattedPrice.length() - 1,
                        formattedPrice.length())) && TextUtils.isDigitsOnly(formattedPrice.substring(0, 1))) {
                    try {
                        formattedPrice += " ";
                        // Currency.getInstance throws IllegalArgumentException for a locale whose
                        // country has no supported currency; here that exception is caught and
                        // printed.
                        formattedPrice += Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return formattedPrice;
    }

    public String getFormatedPriceForProduct(final Context c, final Product p) {
        String price = p.getPrice();
        String formattedPrice = "";

        if (!StringUtils.isNullOrEmpty(price)) {
            formattedPrice = price;

            // The flag starts true for a non-empty price. It is cleared if the last character is
            // not a digit, and then cleared if the first is not. For example, "€3" passes the
            // first check and fails the second, so it is left as it is.
            boolean needsCurrencySymbol = false;
            if (formattedPrice.length() >= 1) {
                needsCurrencySymbol = true;
            }

            if (needsCurrencySymbol) {
                if (needsCurrencySymbol
                        && TextUtils.isDigitsOnly(formattedPrice.substring(formattedPrice.length() - 1,
                                formattedPrice.length()))) {
                    needsCurrencySymbol = true;
                } else {
                    needsCurrencySymbol = false;
                }

                if (needsCurrencySymbol && TextUtils.isDigitsOnly(formattedPrice.substring(0, 1))) {
                    needsCurrencySymbol = true;
                } else {
                    needsCurrencySymbol = false;
                }
            }

            if (needsCurrencySymbol) {
                try {
                    formattedPrice += " ";
                    formattedPrice += Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
                } catch (Exception e) {
                }
            }
        }

        return formattedPrice;
    }

    public void updatePricesForProducts(final Context context, final Set<String> skus) {
        KioskKitController.getInstance(context).retrievePrice(skus, new KioskKitRetrievePriceListener() {

            @Override
            public void onPricesRetrieved(List<ItemData> datas, ConnectionError error) {
                // Any error type other than NoError leaves every product unchanged.
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                    for (int i = 0; i < datas.size(); i++) {
                        ItemData item = datas.get(i);
                        // Each returned item is looked up by its own SKU; items with no stored
                        // product are skipped, and each match is saved on its own.
                        Product p = KioskKitController.getInstance(context).getProductWithSku(item.getSku());
                        if (p != null) {
                            p.setPrice(item.getPrice());
                            KioskKitController.getInstance(context).saveProduct(p);
                        }

                    }
                }
            }

        });
    }

    public void updatePricesForIssues(final Context context, final Set<String> skus) {
        KioskKitController.getInstance(context).retrievePrice(skus, new KioskKitRetrievePriceListener() {

            @Override
            public void onPricesRetrieved(List<ItemData> itemDatas, ConnectionError error) {
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                    Map<String, String> itemsSkuPrice = new HashMap<String, String>();
                    ItemData item;
                    for (int i = 0; i < itemDatas.size(); i++) {
                        item = itemDatas.get(i);
                        // Null items and null SKUs are skipped; a SKU returned twice keeps the
                        // price of its last item.
                        if (item != null && item.getSku() != null) {
                            itemsSkuPrice.put(item.getSku(), item.getPrice());
                        }
                    }

                    // Issues are loaded by the requested SKUs, not the returned ones. An issue
                    // whose SKU got no price, or got a null price, is neither changed nor saved.
                    // For example, if SKUs A and B are requested and only A returns a price, only
                    // issue A is saved.
                    List<Issue> issues = KioskKitController.getInstance(context).getIssuesWithSkus(skus);
                    List<Issue> issuesToSave = new ArrayList<Issue>();

                    String itemPrice;
                    if (issues.size() > 0) {
                        for (Issue issue : issues) {
                            if (issue != null && issue.getSku() != null) {
                                itemPrice = itemsSkuPrice.get(issue.getSku());
                                if (itemPrice != null) {
                                    issue.setPrice(itemPrice);
                                    issuesToSave.add(issue);
                                }
                            }
                        }
                    }

                    // The matched issues are saved in one call, which still runs when the list is
                    // empty.
                    KioskKitController.getInstance(context).saveIssues(issuesToSave);

                }
            }
        });
    }

}
