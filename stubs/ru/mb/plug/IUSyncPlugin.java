// Stand-in for the connection to the separately installed sync plug-in app: the plug-in's calls.
package ru.mb.plug;

import android.os.RemoteException;

public interface IUSyncPlugin
{
    /** The plug-in shows its settings screen. */
    void checkActivity(String path) throws RemoteException;

    /** The plug-in uploads the content of uri under fileName. */
    void uploadFile(String uri, String fileName) throws RemoteException;
}
