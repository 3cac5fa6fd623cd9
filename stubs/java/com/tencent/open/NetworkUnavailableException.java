// Stand-in for the QQ sign-in SDK's exception, which no registry serves.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
