// Stand-in for ShareSDK's ShortMessage platform (not served): only its name, which OnekeyShare lists.
package cn.sharesdk.system.text;

public class ShortMessage {
    public static final String NAME = "ShortMessage";
}
