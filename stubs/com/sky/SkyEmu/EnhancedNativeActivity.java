// Stand-in for SkyEmu's EnhancedNativeActivity, the emulator that the app bundles as an outside
// program. It emulates nothing: it takes the ROM uri it is started with and shows it. pom.xml compiles it for the main
// code to compile against, then keeps it on the test classpath only.
package com.sky.SkyEmu;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class EnhancedNativeActivity extends Activity {
    /** The ROM this run was started with, or null without one. */
    public Uri romUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        romUri = getIntent().getData();
        TextView view = new TextView(this);
        view.setText(romUri == null ? "SkyEmu stand-in: no ROM" : "SkyEmu stand-in: " + romUri);
        setContentView(view);
    }
}
