// Stand-in for ShareSDK's QQ platform (not served): only its name, which OnekeyShare lists.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
