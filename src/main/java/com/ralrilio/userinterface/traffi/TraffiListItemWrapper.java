/*
 * Holds one list row, either a traffi or a group of adverts tagged with a row index. It is built
 * through the two factory methods. Each getter throws IllegalStateException when the wrapper holds
 * the other kind. A wrapper made from a null traffi or a null advert list is neither kind, and
 * both getters then return null.
 */
package com.ralrilio.userinterface.traffi;

import com.ralrilio.model.Advert;
import com.ralrilio.model.traffi.Traffi;

import java.util.ArrayList;

public class TraffiListItemWrapper {

    /**
     * Stays -1 for traffi rows; only advert rows set it.
     */
    private int                  row         = -1;
    private Traffi               traffi;
    private ArrayList<Advert> advertsForRow;

    private TraffiListItemWrapper(Traffi traffi) {
        this.traffi = traffi;
    }

    private TraffiListItemWrapper(ArrayList<Advert> advertsForRow, int row) {
        this.advertsForRow = advertsForRow;
        this.row           = row;
    }

    /**
     * A null advert list yields a wrapper for which isAdvert and isTraffi are both false.
     */
    public static TraffiListItemWrapper traffiListItemOf(ArrayList<Advert> advertsForRow, int row) {
        return new TraffiListItemWrapper(advertsForRow, row);
    }

    public static TraffiListItemWrapper traffiListItemOf(Traffi traffi) {
        return new TraffiListItemWrapper(traffi);
    }

    public boolean isTraffi() {
        return (traffi != null);
    }

    public boolean isAdvert() {
        return (advertsForRow != null);
    }

    public Traffi getTraffi() {
        // Throws only for advert rows; an empty wrapper returns null instead.
        if (isAdvert()) {
            throw new IllegalStateException("This is not a Traffi object!");
        }

        return traffi;
    }

    public ArrayList<Advert> getAdverts() {
        // Throws only for traffi rows; an empty wrapper returns null instead.
        if (isTraffi()) {
            throw new IllegalStateException("This is not an Advert object!");
        }

        return advertsForRow;
    }

}
