package com.example.myapp.DataServices.DataModel;

import android.view.View;

import java.util.ArrayList;

/**
 * One payment method card of the checkout: its texts, icon (a drawable or an address), the
 * payment method key, and whether a product of this method is on sale.
 */
public class PaymentCard {
    private String title;
    private String description;
    private int image_resource;
    private String iconUrl;
    private String paymentMethod;
    private boolean enabled;
    private boolean chosen;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getImage_resource() {
        return image_resource;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChosen() {
        return chosen;
    }
    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }

    private boolean hasSaleProduct;

    public PaymentCard(String title, String description, int image_resource, String iconUrl, String paymentMethod) {
        this(title, description, image_resource, iconUrl, paymentMethod, true);
    }

    public PaymentCard(String title, String description, int image_resource, String iconUrl, String paymentMethod, boolean enabled) {
        this.title = title;
        this.description = description;
        this.image_resource = image_resource;
        this.iconUrl = iconUrl;
        this.paymentMethod = paymentMethod;
        this.enabled = enabled;
    }

    /**
     * Notes whether one of the method's products is on sale.
     */
    public void setHasSaleProduct(ArrayList<CatlopProduct> products) {
        hasSaleProduct = false;
        if (products != null) {
            for (CatlopProduct product : products) {
                if (product != null && product.isSaleProduct()) {
                    hasSaleProduct = true;
                    break;
                }
            }
        }
    }

    public boolean hasSaleProduct() {
        return hasSaleProduct;
    }

    /**
     * The special-offer title and divider show only on a card with a product on sale.
     */
    public int getSpecialOfferdividerVisibility() {
        return hasSaleProduct ? View.VISIBLE : View.GONE;
    }

}
