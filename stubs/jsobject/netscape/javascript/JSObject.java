/*
 * 替身：浏览器 Java 插件提供的 JSObject（页面窗口），这里只有本项目调用的成员。
 * getWindow 返回的窗口把每段脚本原样打印到标准输出，一行一段。
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
	public abstract Object eval(String s);

	@SuppressWarnings("removal")
	public static JSObject getWindow(Applet applet) {
		// The plug-in's window runs each script in the page and returns its result; this one only
		// prints it and returns null.
		return new JSObject() {
			@Override
			public Object eval(String s) {
				System.out.println(s);
				return null;
			}
		};
	}
}
