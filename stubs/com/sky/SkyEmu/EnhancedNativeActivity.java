// Stand-in for SkyEmu's EnhancedNativeActivity, the emulator that the app bundles as an outside
// program. It emulates nothing: it shows the ROM uri it is started with. pom.xml compiles it for
// the main code to compile against, then keeps it on the test classpath only.
package com.sky.SkyEmu;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class EnhancedNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri romUri = getIntent().getData();
        TextView view = new TextView(this);
        view.setText(romUri == null ? "SkyEmu stand-in: no ROM" : "SkyEmu stand-in: " + romUri);
        setContentView(view);
    }
}
