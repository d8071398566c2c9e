/*
 * Exposes strings from the native library controljni through static native getters. The
 * application and the GCM service read them for the GCM sender id, the API client setup and the
 * PayPal setup values.
 */
package co.obvolio;

public class Control {
	static {
		// Runs once when the class initializes, so every getter below has its library loaded. A
		// missing library fails here with UnsatisfiedLinkError.
		System.loadLibrary("controljni");
	}

	public static native String getString001();
	
	public static native String getString002();

	public static native String getString01();	

	public static native String getString02();	
	
	public static native String getString04();

	public static native String getString05();

	public static native String getString10();

	public static native String getString11();

	public static native String getString12();

	public static native String getString20();

	public static native String getString21();

	public static native String getString22();

	public static native String getString23();

	public static native String getString24();

	public static native String getString30();

	public static native String getString31();

	public static native String getString32();

	public static native String getString33();
	
	public static native String getString34();
	
	public static native String getString35();

	public static native String getString36();
	
	public static native String getString4242();
}
