// Stand-in for ShareSDK's Email platform (not served): only its name, which OnekeyShare lists.
package cn.sharesdk.system.email;

public class Email {
    public static final String NAME = "Email";
}
