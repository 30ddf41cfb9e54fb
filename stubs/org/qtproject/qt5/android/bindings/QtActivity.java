// Stand-in for Qt's host activity (the Qt program itself is not part of this project): a plain
// Activity, so that MainActivity runs as an Android activity.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
