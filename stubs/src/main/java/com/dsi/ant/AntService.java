// Stand-in for the ANT Radio library: binds the ANT Radio Service, whose binder is an AntRadio.
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannelProvider;

public class AntService {

    private final IBinder binder;

    public AntService(IBinder binder) {
        this.binder = binder;
    }

    public static boolean bindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent().setComponent(AntRadio.SERVICE_COMPONENT);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public AntChannelProvider getChannelProvider() throws RemoteException {
        // Only an AntRadio binder works in this stub; any other binder fails here.
        if (!(binder instanceof AntRadio))
            throw new RemoteException("ANT Radio Service not available");
        return ((AntRadio) binder).getChannelProvider();
    }
}
