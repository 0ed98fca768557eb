// Stand-in for Play in-app billing v3's Purchase: the sku bought and the payload it was bought with.
package com.example.android.trivialdrivesample.util;

public class Purchase {

    private final String m_sku;
    private final String m_developerPayload;

    Purchase(String sku, String developerPayload) {
        m_sku = sku;
        m_developerPayload = developerPayload;
    }

    public String getSku() {
        return m_sku;
    }

    public String getDeveloperPayload() {
        return m_developerPayload;
    }
}
