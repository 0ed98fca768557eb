// Stand-in for Play in-app billing v3's Inventory: the skus owned when it was queried.
package com.example.android.trivialdrivesample.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

    private final Set<String> m_owned;

    Inventory(Set<String> owned) {
        m_owned = new HashSet<String>(owned);
    }

    public boolean hasPurchase(String sku) {
        return m_owned.contains(sku);
    }
}
