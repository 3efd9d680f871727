// Stand-in for the Tencent (QQ) open SDK: the app's login token.
package com.tencent.connect.auth;

public class QQToken {
}
