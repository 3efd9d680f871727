// Stand-in for the Tencent (QQ) open SDK: an error reported to IUiListener.
package com.tencent.tauth;

public class UiError {
    public String errorMessage;
}
