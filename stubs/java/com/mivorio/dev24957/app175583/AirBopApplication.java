// Stand-in for the AirBop push-notification SDK's Application base class (not served by any registry).
// It registers for no pushes; it is only the plain Application the app extends.
package com.mivorio.dev24957.app175583;

import android.app.Application;

public class AirBopApplication extends Application {
}
