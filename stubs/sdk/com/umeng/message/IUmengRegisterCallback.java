// Stand-in for the Umeng push SDK: registration result callback.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
