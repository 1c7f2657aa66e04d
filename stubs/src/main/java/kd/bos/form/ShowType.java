/*
 * 平台替身（stand-in for the platform）：界面打开方式。
 */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
