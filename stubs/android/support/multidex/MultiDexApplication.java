// Stand-in for android.support.multidex.MultiDexApplication: a plain Application (no multidex on the JVM).
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
