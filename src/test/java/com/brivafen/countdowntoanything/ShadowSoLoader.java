package com.brivafen.countdowntoanything;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: on a device SoLoader.init unpacks the app's native libraries, which Robolectric
 * has none of (its nativeLibraryDir is null), so it stands in and loads nothing.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {}
}
