/*
 * Watches the phone's call state and notifies a delegate when a ringing call is picked up.
 * newInstance stores the context that attach and detach use to reach the TelephonyManager. attach
 * registers the single listener for call-state changes, and detach unregisters it with
 * LISTEN_NONE. Each state change is also logged by name through Logging.info.
 */
package com.torritix.myetraining.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class IncomingCallListener {

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // This boolean is used to detect the pattern for an incoming call: RINGING
// followed by OFFHOOK.
        private boolean wasRinging;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            String stateString;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    wasRinging = false;
                    stateString = "IDLE";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // OFFHOOK after RINGING means a ringing call was answered, while a call that
                    // reaches OFFHOOK straight from IDLE does not fire. Because OFFHOOK also sets
                    // the flag, another OFFHOOK before IDLE fires the delegate again.
                    if (delegate != null && wasRinging)
                        delegate.onIncomingCall();
                    wasRinging = true;
                    stateString = "OFFHOOK";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    wasRinging = true;
                    stateString = "RINGING";
                    break;
                default:
                    stateString = "UNKNOWN";
            }
            Logging.info("onCallStateChanged: " + stateString);
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private Context context;
    private Delegate delegate;

    public static IncomingCallListener newInstance(Context context) {
        IncomingCallListener incomingCallListener = new IncomingCallListener();
        incomingCallListener.context = context;
        return incomingCallListener;
    }

    public void attach() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, both attach and detach do nothing.
        if (telephony != null)
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void detach() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    public Delegate getDelegate() {
        return delegate;
    }

    /**
     * The delegate may be null; the listener then only logs.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public interface Delegate
    {
        void onIncomingCall();
    }

}
