// Stand-in for the social share SDK's message from the Yixin client (the SDK is not served here).
package cn.sharesdk.yixin.utils;

public class YXMessage {
}
