package com.weldaria.ninja.reader.contract;

/**
 * What the card reader reports back to the home screen.
 */
public interface ReaderStateListener {
    void setLoading(boolean loading);

    /**
     * Messages are passed as string resource ids; only showResponse carries raw text.
     */
    void showMessage(int messageResId);

    void setButtonState(int buttonId, int state);

    void updateReaderState(int state);

    void resetConnection();

    void showAuthFailed();

    void showResponse(String response);
}
