// Stand-in for the Flutter engine's ActivityPluginBinding: the activity and its result listeners,
// plus onActivityResult, the host's way to hand an activity result to them.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<ActivityResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addActivityResultListener(ActivityResultListener listener) {
    listeners.add(listener);
  }

  public void removeActivityResultListener(ActivityResultListener listener) {
    listeners.remove(listener);
  }

  /** Offers the result to each listener until one claims it; true when one did. */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Stops at the first listener that claims the result, unlike Flutter's engine, which offers it
    // to every listener.
    for (ActivityResultListener listener : new ArrayList<>(listeners)) {
      if (listener.onActivityResult(requestCode, resultCode, data)) {
        return true;
      }
    }
    return false;
  }
}
