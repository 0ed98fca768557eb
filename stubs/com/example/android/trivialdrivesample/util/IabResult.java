// Stand-in for Play in-app billing v3's IabResult: a billing response code, 0 being success.
package com.example.android.trivialdrivesample.util;

public class IabResult {

    private final int m_response;

    IabResult(int response) {
        m_response = response;
    }

    public int getResponse() {
        return m_response;
    }

    public boolean isSuccess() {
        return m_response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Prints only the code; the real one prints its message.
        return "IabResult: " + m_response;
    }
}
