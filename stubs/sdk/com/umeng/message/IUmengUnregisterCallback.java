// Stand-in for the Umeng push SDK: unregistration result callback.
package com.umeng.message;

public interface IUmengUnregisterCallback {
    void onUnregistered(String registrationId);
}
